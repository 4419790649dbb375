/*
 * Builds a light-themed alert dialog with a text field for a folder name. OK passes the trimmed,
 * non-blank name to the listener, and Cancel calls the listener's cancel method. The dialog itself
 * only collects input; creating the folder is left to whoever implements the listener.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrovel.dev.R;

/**
 * Asks for the name of a new folder and reports it, trimmed, through the listener. The listener is
 * not kept across recreation; callers set it again in onResume.
 */
public class CreateFolderDialogFragment extends DialogFragment {

	/**
	 * Null until set; both button handlers check it, so clicks made while it is null do nothing.
	 */
	private OnCreateFolderDialogListener listener;

	public static CreateFolderDialogFragment newInstance() {
		return new CreateFolderDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
			android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.create_folder_dialog_title);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Not attached here, since builder.setView places the layout in the dialog; the parent
		// argument only informs layout parameters.
		View layout = inflater.inflate(R.layout.create_folder_dialog, (ViewGroup) getView(), false);
		final EditText nameEditText = (EditText) layout.findViewById(R.id.create_folder_input);
		builder.setView(layout);

		builder.setPositiveButton(R.string.create_folder_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// For example, "  Photos " becomes "Photos", while "   " becomes an empty string
				// and is dropped by the check below.
				String folderName = nameEditText.getText().toString().trim();
				// A blank name creates nothing.
				if (listener != null && folderName.length() > 0) {
					listener.onCreateDialog(folderName);
				}
			}
		});
		builder.setNegativeButton(R.string.create_folder_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancelCreateDialog();
				}
			}
		});
		return builder.create();
	}

	/**
	 * The button handlers read this field at click time, so the listener can be set or replaced
	 * after the dialog is built.
	 */
	public void setCreateFolderDialogListener(final OnCreateFolderDialogListener listener) {
		this.listener = listener;
	}

	public interface OnCreateFolderDialogListener {

		void onCreateDialog(String folderName);

		void onCancelCreateDialog();
	}
}
