/*
 * Replaces DialogFragment.show with an add transaction that still commits after the host has saved
 * its state. The flags set first are the ones the superclass show sets.
 */
package android.support.v4.app;

/**
 * A DialogFragment whose show() commits allowing state loss, so showing it after the host saved
 * its state does not throw. In this package to keep DialogFragment's own shown/dismissed state.
 */
public class AllowingStateLossDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        // These are set before committing so that the superclass's own dismiss and detach logic
        // treats this fragment as shown by show().
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
