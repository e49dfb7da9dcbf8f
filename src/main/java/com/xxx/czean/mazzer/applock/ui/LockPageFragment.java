/*
 * Gives each action lock page one click handler on the "actionTV" view. A tap first runs
 * onPageComplete, which hides the action and which subclasses extend, and then starts
 * AppLockOptimizeActivity with the page's id.
 */
package com.xxx.czean.mazzer.applock.ui;

import android.os.Bundle;
import android.view.View;

import com.xxx.czean.mazzer.R;

/**
 * Lock page with an action (boost, clean or cool). The action completes the page and opens
 * AppLockOptimizeActivity of the same type.
 */
public abstract class LockPageFragment extends AppLockBaseFragment {

    protected View actionView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // actionView stays null until onViewCreated, so onPageComplete must not run before the
        // view exists.
        actionView = view.findViewById(R.id.actionTV);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageComplete();
                AppLockOptimizeActivity.startOptimize(getContext(), getPageId());
            }
        });
    }

    /** 1 boost, 2 clean, 3 cool: the AppLockOptimizeActivity type. */
    protected abstract int getPageId();

    /** Subclasses hide their page and store when it was done. */
    protected void onPageComplete() {
        // Subclasses that override this should call super so the action view is hidden.
        actionView.setVisibility(View.GONE);
    }
}
