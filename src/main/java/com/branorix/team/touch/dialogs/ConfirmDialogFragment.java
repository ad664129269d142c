/*
 * Provides a two-button confirmation dialog with an optional checkbox. Every text, the tag and the
 * checkbox flag are kept in the fragment's arguments Bundle, so onCreateDialog can rebuild the
 * dialog from them. getInstance reuses a fragment already registered under the tag or creates one,
 * and show(manager) re-registers it under that tag. onStart replaces the buttons' click handling
 * so that the dialog closes only when the listener approves. The listener lives only in a field
 * and is not stored in the arguments, so it has to be set again on any newly created instance.
 */
package com.branorix.team.touch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.branorix.android.team.touch.R;

public class ConfirmDialogFragment extends DialogFragment {

    public interface ConfirmDialogListener {
        boolean onCancel();

        boolean onConfirm();
    }

    private static final String KEY_MESSAGE_CHECKBOX = "key_message_checkbox";

    private static final String KEY_SHOW_CHECKBOX = "key_show_checkbox";

    private static final String KEY_CANCEL = "key_cancel";

    private static final String KEY_CONFIRM = "key_confirm";

    private static final String KEY_MESSAGE = "key_message";

    private static final String KEY_TAG = "key_tag";

    private static final String KEY_TITLE = "key_title";

    private static final String TAG = ConfirmDialogFragment.class.getName();

    /**
     * Delegates with showCheckBox false, which also resets the flag on a reused fragment.
     */
    public static ConfirmDialogFragment getInstance(FragmentManager fragmentManager, String tag) {
        return getInstance(fragmentManager, tag, false);
    }

    public static ConfirmDialogFragment getInstance(FragmentManager fragmentManager, String tag, boolean showCheckBox) {
        // Reusing a fragment already registered under the tag avoids a second copy after the
        // activity is recreated. Only a new instance needs its tag stored.
        ConfirmDialogFragment confirmDialog = (ConfirmDialogFragment) fragmentManager.findFragmentByTag(tag);
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setTag(tag);
        }
        // Applies to both new and reused instances, but it affects only the next dialog built by
        // onCreateDialog.
        confirmDialog.setShowCheckBox(showCheckBox);
        return confirmDialog;
    }

    public void show(FragmentManager manager) {
        // Reads the tag stored by setTag, so the instance must come from getInstance; without
        // arguments, getArguments() here returns null.
        super.show(manager, getArguments().getString(KEY_TAG));
    }

    @Override
    public void onStart() {
        super.onStart();
        // In onStart the dialog has been built and shown, so getButton returns the real buttons.
        // Setting a View listener replaces AlertDialog's built-in handler, which would otherwise
        // dismiss the dialog after every click.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, onConfirm's return value decides whether to close: false keeps
                // the dialog open. Without a listener, the dialog always closes.
                if (confirmDialogListener != null) {
                    if (confirmDialogListener.onConfirm()) {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the confirm button, using onCancel's result.
                if (confirmDialogListener != null) {
                    if (confirmDialogListener.onCancel()) {
                        dismiss();
                    }
                } else {
                    dismiss();
                }
            }
        });
    }

    private ConfirmDialogListener confirmDialogListener;
    /**
     * Non-null only when the dialog was built with KEY_SHOW_CHECKBOX true.
     */
    private CheckBox checkbox;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The checkbox layout becomes the builder's custom view. Its text is replaced only if a
        // checkbox message was stored; otherwise the layout's own text stays.
        if (getArguments().getBoolean(KEY_SHOW_CHECKBOX)) {
            View checkBoxView = View.inflate(getActivity(), R.layout.checkbox_dialog, null);
            builder.setView(checkBoxView);
            checkbox = (CheckBox) checkBoxView.findViewById(R.id.dialog_checkbox);
            String checkBoxMessage = getArguments().getString(KEY_MESSAGE_CHECKBOX);
            if (checkBoxMessage != null) {
                checkbox.setText(checkBoxMessage);
            }
        }
        builder.setMessage(getArguments().getString(KEY_MESSAGE));
        builder.setTitle(getArguments().getString(KEY_TITLE));
        builder.setMessage(getArguments().getString(KEY_MESSAGE));

        // The no-op listeners make the builder create the buttons; clicks are handled by the
        // listeners set in onStart.
        builder.setPositiveButton(getArguments().getString(KEY_CONFIRM),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(getArguments().getString(KEY_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Updates the live dialog if one exists, then always stores the value in the arguments,
     * creating the Bundle if needed, so the dialog is rebuilt with the same value.
     */
    public void setMessage(String message) {
        if (getDialog() != null)
            ((AlertDialog) getDialog()).setMessage(message);
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_MESSAGE, message);
    }

    public void setTitle(String title) {
        if (getDialog() != null)
            ((AlertDialog) getDialog()).setTitle(title);
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_TITLE, title);
    }

    public void setCancelLabel(String cancelLabel) {
        if (getDialog() != null) {
            // android.R.id.button2 is AlertDialog's negative button; the null check covers a
            // dialog without that button.
            Button cancelButton = (Button) getDialog().findViewById(android.R.id.button2);
            if (cancelButton != null)
                cancelButton.setText(cancelLabel);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_CANCEL, cancelLabel);
    }

    public void setConfirmLabel(String confirmLabel) {
        if (getDialog() != null) {
            // android.R.id.button1 is AlertDialog's positive button.
            Button confirmButton = (Button) getDialog().findViewById(
                    android.R.id.button1);
            if (confirmButton != null)
                confirmButton.setText(confirmLabel);
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_CONFIRM, confirmLabel);
    }

    /**
     * Called only from getInstance; show reads the stored tag back.
     */
    private void setTag(String tag) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_TAG, tag);
    }

    /**
     * Only stores the flag; a dialog already created keeps whatever it was built with.
     */
    public void setShowCheckBox(boolean showCheckBox) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putBoolean(KEY_SHOW_CHECKBOX, showCheckBox);
    }

    public void setCheckBoxMessage(String message) {
        if (getDialog() != null) {
            // Once the dialog exists, a missing checkbox means it was built without one, so the
            // message has nowhere to go. Before creation, the message is only stored.
            if (checkbox == null) {
                throw new IllegalStateException("This dialog doesn't show checkbox and was already created.");
            } else {
                checkbox.setText(message);
            }
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_MESSAGE_CHECKBOX, message);
    }

    public boolean isCheckBoxChecked() {
        // Reports false whenever no checkbox was built.
        return checkbox == null ? false : checkbox.isChecked();
    }

    public ConfirmDialogListener getConfirmDialogListener() {
        return confirmDialogListener;
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.confirmDialogListener = confirmDialogListener;
    }
}
