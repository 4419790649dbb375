/*
 * Shows an alert with a title, a message and an OK button, in a light dialog theme applied on top
 * of the host activity. It calls an optional listener's onDismiss each time its view is destroyed.
 * For a retained instance, the dialog's dismiss message is cleared first, so tearing down the view
 * does not dismiss the fragment.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.elrovel.config.Config;
import com.elrovel.dev.R;

public class InvalidTokenDialogFragment extends DialogFragment {

    /**
     * Set through setOnInvalidTokenDialogListener; it may stay null.
     */
    private OnInvalidTokenDialogListener listener;

    public static InvalidTokenDialogFragment newInstance() {
        return new InvalidTokenDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        if (Config.NEED_LOG)
            Log.d(getClass().getName(), "onDestroyView,retain:" + getRetainInstance());

        // Without this step, destroying the view of a retained instance would send the dialog's
        // dismiss message and remove the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        if (listener != null) {
            // This runs on every view teardown, including a retained instance being rebuilt, and
            // not only when the user closes the dialog.
            listener.onDismiss();
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The theme wrapper fixes the dialog's look whatever theme the activity uses.
        Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.dialog_invalid_token_title);
        builder.setMessage(R.string.dialog_invalid_token_message);
        // A null click listener is given, so OK only closes the dialog.
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    public void setOnInvalidTokenDialogListener(OnInvalidTokenDialogListener listener) {
        this.listener = listener;
    }

    public interface OnInvalidTokenDialogListener {

        public void onDismiss();
    }
}
