// Stand-in for patternlockview's PatternLockViewListener (callers' short names).
package com.andrognito.patternlockview.a;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

// a() started, a(List) progress, b(List) complete, b() cleared.
public interface a_2 {
    void a();

    void a(List<PatternLockView.a_2> progressPattern);

    void b(List<PatternLockView.a_2> pattern);

    void b();
}
