// Stand-in for the process-info library's ProcessList.
package com.processinfo.lib.core;

import android.content.Context;

import com.processinfo.lib.core.model.ProcessEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// Lists the running app processes by reading /proc/<pid>/cmdline (readable for other apps'
// processes below Android N).
public final class ProcessList {
    private ProcessList() {
    }

    public static List<ProcessEntry> getRunningProcesses(Context context) {
        List<ProcessEntry> list = new ArrayList<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) return list;
        for (File dir : dirs) {
            int pid;
            try {
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String name = ProcessEntry.read(pid, "cmdline");
            if (name == null) continue;
            int end = name.indexOf('\0');
            name = (end < 0 ? name : name.substring(0, end)).trim();
            // App processes are named after their package; native daemons have a path or a plain name.
            if (name.isEmpty() || name.startsWith("/") || name.indexOf('.') < 0) continue;
            list.add(new ProcessEntry(pid, name));
        }
        return list;
    }
}
