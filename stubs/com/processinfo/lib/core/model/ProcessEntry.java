// Stand-in for the process-info library's ProcessEntry: one running app process found in /proc.
package com.processinfo.lib.core.model;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProcessEntry {
    public final int pid;
    /** The process name, e.g. "com.example" or "com.example:remote". */
    public final String name;

    public ProcessEntry(int pid, String name) {
        this.pid = pid;
        this.name = name;
    }

    public String getPackageName() {
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    /** The text of /proc/&lt;pid&gt;/&lt;file&gt;, or null when it cannot be read. */
    public static String read(int pid, String file) {
        try (InputStream in = new FileInputStream("/proc/" + pid + "/" + file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
