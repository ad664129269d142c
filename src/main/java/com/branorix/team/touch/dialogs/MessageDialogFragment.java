/*
 * Builds non-cancelable alert dialogs in one of two modes: a simple message with an OK button, or
 * a message with retry and cancel buttons. The static factories look up an existing fragment by
 * tag and reuse it, or create one through getMessageDialog and record the mode as a Serializable
 * in the arguments, where onCreateDialog reads it. Message, title and button labels are stored in
 * the arguments, while the listeners and the Request live in fields of a retained instance. The
 * retry path hands the stored Request back to its listener.
 */
package com.branorix.team.touch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

import com.branorix.android.team.touch.R;
import com.branorix.team.touch.server.communication.Request;

public class MessageDialogFragment extends DialogFragment {

    private static final String KEY_CANCEL = "cancel_message";
    private static final String KEY_RETRY = "retry_message";
    private static final String KEY_MESSAGE = "message_key";
    private static final String KEY_DIALOG_MODE = "dialog_mode_key";
    private static final String KEY_TITLE = "message_title";
    protected static final String TAG = MessageDialogFragment.class.getName();
    /**
     * The retry listener is cleared in onDetach, so it must be set again after the fragment
     * re-attaches.
     */
    private OnRetryClickListener retryLisener;
    /**
     * Passed unchanged to onRetry; it stays null unless setRequest was called.
     */
    private Request request;
    private onCancelButtonClickListener onCancelButtonClickedListener;
    private onOkButtonClickListener onOkButtonClickedListener;

    public static MessageDialogFragment getSimpleMessageDialog(FragmentActivity activity, String message, String tag) {
        MessageDialogFragment msgDlg = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Only a newly created fragment gets SIMPLE mode; a reused one keeps its mode, while the
        // message and non-cancelable flag are applied either way.
        if (msgDlg == null) {
            msgDlg = getMessageDialog(activity, message, tag);
            msgDlg.getArguments().putSerializable(KEY_DIALOG_MODE, DialogMode.DIALOG_MODE_SIMPLE);
        }
        msgDlg.setMessage(message);
        msgDlg.setCancelable(false);
        return msgDlg;
    }

    public static MessageDialogFragment getSimpleMessageDialog(FragmentActivity activity, int messageResId, String tag) {
        String message = activity.getResources().getString(messageResId);
        return getSimpleMessageDialog(activity, message, tag);
    }

    public static MessageDialogFragment getRetryMessageDialog(FragmentActivity activity, String message, String tag) {
        MessageDialogFragment msgDlg = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A reused fragment only gets the new message; a new one is put in RETRY mode.
        if (msgDlg != null) {
            msgDlg.setMessage(message);
        } else {
            msgDlg = getMessageDialog(activity, message, tag);
            msgDlg.getArguments().putSerializable(KEY_DIALOG_MODE, DialogMode.DIALOG_MODE_RETRY);
        }
        return msgDlg;
    }

    public static MessageDialogFragment getRetryMessageDialog(FragmentActivity activity, String message, String retryButtonMessage, String cancelButtonMessage, String tag) {
        MessageDialogFragment msgDlg = (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The custom labels are applied to both new and reused fragments; if a dialog is already
        // showing, its buttons are relabelled at once.
        if (msgDlg == null) {
            msgDlg = getRetryMessageDialog(activity, message, tag);
        }
        msgDlg.setCancelButtonMessage(cancelButtonMessage);
        msgDlg.setRetryButtonMessage(retryButtonMessage);
        return msgDlg;
    }

    public static MessageDialogFragment getRetryMessageDialog(FragmentActivity activity, int messageResId, String tag) {
        String message = activity.getResources().getString(messageResId);
        return getRetryMessageDialog(activity, message, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The mode comes from the arguments, which the factories set for each fragment they
        // create.
        DialogMode mode = (DialogMode) getArguments().getSerializable(KEY_DIALOG_MODE);
        switch (mode) {
            case DIALOG_MODE_SIMPLE: {
                // AlertDialog dismisses itself after this listener returns, so the OK path needs
                // no dismiss call.
                builder.setMessage(getArguments().getString(KEY_MESSAGE)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (onOkButtonClickedListener != null) {
                            onOkButtonClickedListener.onOkButtonClicked();
                        }
                    }
                });
                break;
            }
            case DIALOG_MODE_RETRY: {
                String retryMessage = getArguments().getString(KEY_RETRY);
                // Without custom labels, the buttons fall back to R.string.retry and
                // R.string.cancel.
                if (retryMessage == null) {
                    retryMessage = getActivity().getResources().getString(R.string.retry);
                }
                String cancelMessage = getArguments().getString(KEY_CANCEL);
                if (cancelMessage == null) {
                    cancelMessage = getActivity().getResources().getString(R.string.cancel);
                }
                builder.setMessage(getArguments().getString(KEY_MESSAGE)).setPositiveButton(retryMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (retryLisener != null) {
                            // The listener runs before dismiss.
                            retryLisener.onRetry(request);
                        }
                        dismiss();
                        // Runs the removal queued by dismiss immediately instead of waiting for
                        // the next main-thread pass.
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                    }
                }).setNegativeButton(cancelMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCancelButtonClickedListener != null) {
                            onCancelButtonClickedListener.onCancelButtonClicked();
                        }
                        dismiss();
                    }
                });
                break;
            }
        }
        // The title is present only if setTitle was called.
        String title = getArguments().getString(KEY_TITLE);
        builder.setTitle(title);
        return builder.create();
    }

    public interface OnRetryClickListener {
        public void onRetry(Request request);
    }

    /**
     * Shared setup for both modes: the message goes into fresh arguments, the dialog is
     * non-cancelable, and the instance is retained across activity recreation. Callers add the
     * mode.
     */
    private static MessageDialogFragment getMessageDialog(FragmentActivity activity, String message, String tag) {
        MessageDialogFragment messageDialog = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        messageDialog.setArguments(bundle);
        messageDialog.setCancelable(false);
        messageDialog.setRetainInstance(true);
        return messageDialog;
    }

    /**
     * Like the other setters, this updates the live dialog if any and always stores the value in
     * the arguments so a rebuilt dialog shows it.
     */
    public void setMessage(String message) {
        if (getDialog() != null) {
            ((AlertDialog) getDialog()).setMessage(message);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_MESSAGE, message);
    }

    public void setTitle(String title) {
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_TITLE, title);
    }

    /**
     * Changes the live positive button's text and stores the label under KEY_RETRY, which
     * onCreateDialog reads in retry mode.
     */
    public void setRetryButtonMessage(String retryButtonMessage) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setText(retryButtonMessage);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_RETRY, retryButtonMessage);
    }

    /**
     * Same as setRetryButtonMessage, for the negative button and KEY_CANCEL.
     */
    public void setCancelButtonMessage(String cancelButtonMessage) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setText(cancelButtonMessage);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_CANCEL, cancelButtonMessage);
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setRetryLisener(OnRetryClickListener retryLisener) {
        this.retryLisener = retryLisener;
    }

    public void setOnCancelButtonClickedListener(onCancelButtonClickListener onCancelButtonClickedListener) {
        this.onCancelButtonClickedListener = onCancelButtonClickedListener;
    }

    public void setOnOkButtonClickedListener(onOkButtonClickListener onOkButtonClickedListener) {
        this.onOkButtonClickedListener = onOkButtonClickedListener;
    }

    @Override
    public void onDetach() {
        // Only the retry listener is cleared; the OK and cancel listeners stay set.
        retryLisener = null;
        super.onDetach();
    }

    public interface onCancelButtonClickListener {
        void onCancelButtonClicked();
    }

    public interface onOkButtonClickListener {
        void onOkButtonClicked();
    }

    /**
     * Stored with putSerializable, which works because enums are Serializable.
     */
    private enum DialogMode {
        DIALOG_MODE_SIMPLE,
        DIALOG_MODE_RETRY
    }
}
