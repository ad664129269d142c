/*
 * Shows a non-cancelable, indeterminate spinner dialog whose message is kept in the fragment's
 * argument Bundle, so the text survives until the dialog is built. getInstance first looks the
 * fragment up by tag in the FragmentManager, so repeated calls return the same instance while it
 * is added. setMessage updates any visible dialog and stores the text for onCreateDialog.
 */
package com.branorix.team.touch.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class SpinnerDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "message_key";
    private static final String TAG = SpinnerDialogFragment.class.getName();

    private transient ProgressDialog dialog;

    /**
     * This overload uses the same default tag as show(FragmentActivity), so a spinner shown that
     * way is found again here.
     */
    public static SpinnerDialogFragment getInstance(FragmentManager fragmentManager) {
        return getInstance(fragmentManager, TAG);
    }

    public static SpinnerDialogFragment getInstance(FragmentManager fragmentManager,
            String tag) {
        SpinnerDialogFragment fragment = (SpinnerDialogFragment) fragmentManager
                .findFragmentByTag(tag);

        // Only a newly built fragment gets an empty Bundle and is made non-cancelable; a found
        // fragment keeps its arguments, including any stored message.
        if (fragment == null) {
            fragment = new SpinnerDialogFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            fragment.setCancelable(false);
        }
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Reads the text stored by setMessage; if no message was stored, Bundle.getString returns
        // null.
        dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        return dialog;
    }

    public void setMessage(String message) {
        // Before the dialog exists only the Bundle is updated, and onCreateDialog picks the text
        // up from there.
        if (getDialog() != null)
            ((ProgressDialog) getDialog()).setMessage(message);
        Bundle args = getArguments();
        // Covers a fragment that has no arguments yet.
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(KEY_MESSAGE, message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The spinner is added at once, not on a later pass of the main loop: a request that fails
     * straight away must find it added, or it would never be dismissed, and showing it again would
     * add it twice.
     */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), TAG);
        activity.getSupportFragmentManager().executePendingTransactions();
    }
}
