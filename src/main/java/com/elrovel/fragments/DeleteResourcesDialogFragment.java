/*
 * Shows a light-themed confirmation dialog for deleting resources. The message comes from the
 * fragment arguments, or a fixed one-file message when no arguments were set. OK calls
 * onDeleteResources and Cancel calls onCancelDeleteResourcesDialog, each only when a listener is
 * set.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.elrovel.dev.R;

/**
 * Asks the user to confirm a delete. Without a message it asks about one file. The listener is not
 * kept across recreation; callers set it again in onResume.
 */
public class DeleteResourcesDialogFragment extends DialogFragment {

	/**
	 * Argument key for the custom message. Stored in the arguments Bundle, the message survives
	 * recreation, unlike the listener field.
	 */
	private static final String MESSAGE = "message";

	private OnDeleteResourcesDialogListener listener;

	public static DeleteResourcesDialogFragment newInstance() {
		return new DeleteResourcesDialogFragment();
	}

	public static DeleteResourcesDialogFragment newInstance(String message) {
		DeleteResourcesDialogFragment fragment = new DeleteResourcesDialogFragment();
		final Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
			android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.delete_resources_alert_title);
		// The test is on the arguments, not the string: newInstance(null) still sets arguments, so
		// the fixed one-file text is not used.
		if (getArguments() != null) {
			builder.setMessage(getArguments().getString(MESSAGE));
		} else {
			builder.setMessage(R.string.delete_resources_alert_delete_file);
		}
		builder.setPositiveButton(R.string.delete_resources_alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onDeleteResources();
				}
			}
		});
		builder.setNegativeButton(R.string.delete_resources_alert_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancelDeleteResourcesDialog();
				}
			}
		});
		return builder.create();
	}

	/**
	 * Replaces any earlier listener; the handlers read this field when a button is pressed, not
	 * when the dialog is built.
	 */
	public void setOnDeleteResourcesDialogListener(final OnDeleteResourcesDialogListener listener) {
		this.listener = listener;
	}

	public interface OnDeleteResourcesDialogListener {

		void onDeleteResources();

		void onCancelDeleteResourcesDialog();
	}
}
