// Stand-in for the obfuscated process-list library's process entry.
package com.b.a.a.a;

import com.processinfo.lib.core.model.ProcessEntry;

// c_3 package name, c().a() scheduling priority (/proc/<pid>/stat), d().a() resident memory in
// bytes (/proc/<pid>/statm).
public class a_2 extends ProcessEntry {
    public final String c_3;

    public a_2(int pid, String name) {
        super(pid, name);
        c_3 = getPackageName();
    }

    public Stat c() {
        String stat = read(pid, "stat");
        int priority = 0;
        if (stat != null) {
            // Fields after the ")" that closes the command name start at field 3; priority is field 18.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+");
            if (fields.length > 15) priority = Integer.parseInt(fields[15]);
        }
        return new Stat(priority);
    }

    public Statm d() {
        String statm = read(pid, "statm");
        long size = 0;
        if (statm != null) {
            String[] fields = statm.trim().split("\\s+");
            if (fields.length > 1) size = Long.parseLong(fields[1]) * 4096; // pages of 4 KiB
        }
        return new Statm(size);
    }

    public static final class Stat {
        private final int priority;

        Stat(int priority) {
            this.priority = priority;
        }

        public int a() {
            return priority;
        }
    }

    public static final class Statm {
        private final long residentBytes;

        Statm(long residentBytes) {
            this.residentBytes = residentBytes;
        }

        public long a() {
            return residentBytes;
        }
    }
}
