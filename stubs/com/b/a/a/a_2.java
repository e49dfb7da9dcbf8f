// Stand-in for the obfuscated process-list library's entry point; delegates to ProcessList.
package com.b.a.a;

import com.processinfo.lib.core.ProcessList;
import com.processinfo.lib.core.model.ProcessEntry;

import java.util.ArrayList;
import java.util.List;

// a() = the running app processes.
public final class a_2 {
    private a_2() {
    }

    public static List<com.b.a.a.a.a_2> a() {
        List<com.b.a.a.a.a_2> list = new ArrayList<>();
        for (ProcessEntry entry : ProcessList.getRunningProcesses(null)) {
            list.add(new com.b.a.a.a.a_2(entry.pid, entry.name));
        }
        return list;
    }
}
