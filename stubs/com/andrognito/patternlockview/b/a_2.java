// Stand-in for patternlockview's PatternLockUtils (a = patternToString).
package com.andrognito.patternlockview.b;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

// The dots' indices in order, row * 3 + column, e.g. "0124".
public final class a_2 {
    private a_2() {
    }

    public static String a(PatternLockView view, List<PatternLockView.a_2> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (PatternLockView.a_2 dot : pattern) sb.append(dot.getId());
        }
        return sb.toString();
    }
}
