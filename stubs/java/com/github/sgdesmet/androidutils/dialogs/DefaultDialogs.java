/*
 * Stand-in for the android-utils library's DefaultDialogs (not served by any registry), written
 * from RedButton's callers: an error dialog with a message and OK, and one progress dialog at a
 * time, shown through a support FragmentManager.
 */
package com.github.sgdesmet.androidutils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class DefaultDialogs {

    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_PROGRESS = "progress";

    private static DefaultDialogs instance;

    private FragmentManager lastManager;
    private MessageDialogFragment progress;

    public static synchronized DefaultDialogs getInstance() {
        if (instance == null)
            instance = new DefaultDialogs();
        return instance;
    }

    /**
     * Shows the message with an OK button, in place of the progress dialog if one shows. A null
     * manager shows it on the last manager used.
     */
    public void showErrorDialog(int messageResId, FragmentManager fragmentManager) {
        dismiss();
        show(messageResId, false, true, fragmentManager);
    }

    public void showProgressDialog(int messageResId, FragmentManager fragmentManager) {
        showProgressDialog(messageResId, false, fragmentManager);
    }

    /**
     * Replaces the progress dialog shown before, if any.
     */
    public void showProgressDialog(int messageResId, boolean cancelable, FragmentManager fragmentManager) {
        dismiss();
        progress = show(messageResId, true, cancelable, fragmentManager);
    }

    /**
     * Closes the progress dialog.
     */
    public void dismiss() {
        if (progress != null && progress.getFragmentManager() != null)
            progress.dismiss();
        progress = null;
    }

    private MessageDialogFragment show(int messageResId, boolean isProgress, boolean cancelable, FragmentManager fragmentManager) {
        if (fragmentManager != null)
            lastManager = fragmentManager;
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_MESSAGE, messageResId);
        arguments.putBoolean(ARGUMENT_PROGRESS, isProgress);
        fragment.setArguments(arguments);
        fragment.setCancelable(cancelable);
        lastManager.beginTransaction().add(fragment, isProgress ? "progress" : "error").commitAllowingStateLoss();
        return fragment;
    }

    public static class MessageDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getString(getArguments().getInt(ARGUMENT_MESSAGE));
            if (getArguments().getBoolean(ARGUMENT_PROGRESS)) {
                ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.setIndeterminate(true);
                dialog.setMessage(message);
                return dialog;
            }
            return new AlertDialog.Builder(getActivity()).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
    }
}
