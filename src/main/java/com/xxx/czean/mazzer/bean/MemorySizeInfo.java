/*
 * Turns a byte count into display text by dividing by 1024 until the value drops below 1024 or the
 * largest unit is reached. It then formats the result with at most one decimal digit.
 */
package com.xxx.czean.mazzer.bean;

import java.text.DecimalFormat;

/**
 * A byte count split for display into a number and a unit (1024 steps), e.g. 1572864 -> "1.5", "MB".
 */
public class MemorySizeInfo {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public final String number;
    public final String unit;

    private MemorySizeInfo(String number, String unit) {
        this.number = number;
        this.unit = unit;
    }

    public static MemorySizeInfo fromSize(long size) {
        double value = size;
        int i = 0;
        // The i bound stops the loop at TB, so 2048 TB prints "2048" "TB"; negative sizes never
        // enter the loop and stay in B. Example: 1572864 / 1024 = 1536, / 1024 = 1.5, with i = 2
        // giving MB.
        while (value >= 1024 && i < UNITS.length - 1) {
            value /= 1024;
            i++;
        }
        // "0.#" keeps one fractional digit and drops a trailing zero, so 1.0 prints "1" and 1.25
        // prints "1.2" under DecimalFormat's default half-even rounding; the decimal separator
        // follows the default locale.
        return new MemorySizeInfo(new DecimalFormat("0.#").format(value), UNITS[i]);
    }

    public static String formatSize(long size) {
        MemorySizeInfo info = fromSize(size);
        return info.number + " " + info.unit;
    }
}
