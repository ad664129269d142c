/*
 * Shows a non-cancelable horizontal progress bar out of 100, registered under one fixed tag. The
 * factories return the fragment already registered under that tag or create one, optionally with a
 * message in the arguments. The current progress is kept in a field, saved in onSaveInstanceState
 * and restored in onCreate, and it is applied whenever the dialog is built. show resets the
 * progress to 0 before displaying.
 */
package com.branorix.team.touch.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Every lookup and show call uses this one tag, so the factories return whichever instance is
     * registered under it.
     */
    private static final String TAG = ProgressDialogFragment.class.getName();
    private static final String KEY_PROGRESS = "progress_key";
    private static final String KEY_MESSAGE = "message_key";
    private int progress;

    public static ProgressDialogFragment getInstance(FragmentActivity activity, String message) {
        ProgressDialogFragment progrDlg = (ProgressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG);
        // A reused fragment gets only the new message and keeps its current progress.
        if (progrDlg != null) {
            progrDlg.setMessage(message);
            return progrDlg;
        } else {
            progrDlg = new ProgressDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_MESSAGE, message);
            progrDlg.setArguments(bundle);
            progrDlg.setCancelable(false);
            progrDlg.progress = 0;
            return progrDlg;
        }
    }

    public static ProgressDialogFragment getInstance(FragmentActivity activity, int resId) {
        String message = activity.getResources().getString(resId);
        return getInstance(activity, message);
    }

    /**
     * Creates no arguments, which is why onCreateDialog checks them for null.
     */
    public static ProgressDialogFragment getInstance(FragmentActivity activity) {
        ProgressDialogFragment progressDlg = (ProgressDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG);
        if (progressDlg != null) {
            return progressDlg;
        } else {
            progressDlg = new ProgressDialogFragment();
            progressDlg.setCancelable(false);
            return progressDlg;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved progress is restored, defaulting to 0, so a recreated dialog shows the same
        // fill.
        if (savedInstanceState != null)
            progress = savedInstanceState.getInt(KEY_PROGRESS, 0);
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Instances created without a message have no arguments
        if (getArguments() != null) {
            dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        }
        dialog.setProgress(progress);
        // A null format hides the current/max count text; the call exists only from Honeycomb on,
        // hence the version check and the lint suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog.setProgressNumberFormat(null);
        }
        // With a maximum of 100, progress reads as a percentage: setProgress(40) fills 40 of 100.
        dialog.setMax(100);
        return dialog;
    }

    public void setProgress(int progress) {
        // Stored even when no dialog exists yet, so onCreateDialog and onSaveInstanceState use the
        // latest value.
        this.progress = progress;
        if (getDialog() != null) {
            ((ProgressDialog) getDialog()).setProgress(progress);
        }
    }

    public void setMessage(String message) {
        if (getDialog() != null)
            ((ProgressDialog) getDialog()).setMessage(message);
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        // The message is kept in the arguments so a rebuilt dialog shows it.
        arguments.putString(KEY_MESSAGE, message);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(KEY_PROGRESS, progress);
    }

    public void show(FragmentActivity activity) {
        // Any progress set before show is discarded, so a reused instance starts empty.
        progress = 0;
        show(activity.getSupportFragmentManager(), TAG);
    }
}
