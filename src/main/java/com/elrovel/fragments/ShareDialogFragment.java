/*
 * Shows an alert dialog for sharing a resource, in which a checkbox turns sharing on or off and a
 * password field is visible only while the box is checked. Both the resource item and its share
 * item come from the arguments Bundle. If the share item already has a password, the box starts
 * checked and the field is prefilled with it. OK sends the trimmed password, the checkbox state
 * and both items to the listener, and Cancel sends the dialog and both items. The enabled state
 * and label of the positive button depend on the checkbox and on whether the share item has a
 * path: they are set when the dialog is shown and again on each toggle.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;

public class ShareDialogFragment extends DialogFragment {

	private static final String SHARE_RESOURCE_ITEM = "share_resource_item";

	private static final String RESOURCE_ITEM = "resource_item";


	/**
	 * Not saved in the arguments, so it is null after the framework rebuilds the fragment until
	 * setShareDialogListener is called again; both buttons then only close the dialog.
	 */
	private OnShareDialogFragmentListener listener;

	public static ShareDialogFragment newInstance(ResourceItem resourceItem, ShareResourceItem shareResourceItem) {

		ShareDialogFragment shareDialogFragment = new ShareDialogFragment();
		final Bundle args = new Bundle();
		args.putParcelable(RESOURCE_ITEM, resourceItem);
		args.putParcelable(SHARE_RESOURCE_ITEM, shareResourceItem);
		shareDialogFragment.setArguments(args);
		return shareDialogFragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onDestroyView,retain:" + getRetainInstance());
		// Clearing the dismiss message keeps a retained fragment's dialog open across the view
		// teardown of a configuration change.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {


		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
			android.R.style.Theme_Holo_Light_Dialog));
		alertDialogBuilder.setTitle(R.string.share_dialog_title);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching; setView below places the layout inside the alert dialog.
		View layout = inflater.inflate(R.layout.share_dialog, (ViewGroup) getView(), false);

		final EditText passwordEditText = (EditText) layout.findViewById(R.id.share_password_input);

		final CheckBox shareIsOnCheckbox = (CheckBox) layout.findViewById(R.id.checkbox);
		final ShareResourceItem shareResourceItem = getArguments().getParcelable(SHARE_RESOURCE_ITEM);
		final ResourceItem resourceItem = getArguments().getParcelable(RESOURCE_ITEM);


		// The initial state comes from the share item alone: a stored password means sharing is
		// on, and anything else, including a null share item, starts unchecked with the field
		// hidden.
		if (shareResourceItem != null && shareResourceItem.getPassword() != null) {
				passwordEditText.setVisibility(View.VISIBLE);
				shareIsOnCheckbox.setChecked(true);
				passwordEditText.setText(shareResourceItem.getPassword());
		} else {
			passwordEditText.setVisibility(View.GONE);
			shareIsOnCheckbox.setChecked(false);
		}

		alertDialogBuilder.setView(layout);

		alertDialogBuilder.setPositiveButton(R.string.share_dialog_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						// Trimmed, so a password of only spaces arrives as an empty string; it is
						// read even when the box is unchecked.
						String password = passwordEditText.getText().toString().trim();
						listener.onShareDialog(password, shareIsOnCheckbox.isChecked(), resourceItem, shareResourceItem);
					}
				}
			});

		alertDialogBuilder.setNegativeButton(R.string.share_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancelShareDialog(dialog, resourceItem, shareResourceItem);
				}
			}
		});

		// The dialog is created before the listeners below because each one needs this reference
		// to reach its buttons through getButton.
		final AlertDialog shareDialog = alertDialogBuilder.create();
		shareIsOnCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordEditText.setVisibility(View.VISIBLE);
					shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.share_dialog_ok);
					shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

				}
				else {
					passwordEditText.setVisibility(View.GONE);
					// When the box is unchecked and the share item has a path, the button stays
					// enabled with the share_dialog_ok_share_disable label; without a path there
					// is nothing to submit, so it is disabled.
					if (shareResourceItem != null && shareResourceItem.getPath() != null) {
						shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
						shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.share_dialog_ok_share_disable);
					}else {
						shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}
			}
		});

		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// The Done action submits through the positive button, but only with a non-blank
				// password. Returning false leaves the default handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE && passwordEditText.getText().toString().trim().length() > 0) {
					// performClick runs the positive handler above, which calls the listener, and
					// the alert dialog then closes as on a normal tap.
					shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				}
				return false;
			}
		});


		shareDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				// At show time the button is enabled exactly when the share item has a path,
				// whatever the checkbox says; later toggles recompute the state in the
				// checked-change listener.
				if (shareResourceItem != null && shareResourceItem.getPath() != null) {
					shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});

		if (shareIsOnCheckbox.isChecked()) {
			// An AlertDialog's buttons exist only once its content is set up, so the null check
			// guards this call made before the dialog is shown.
			if (shareDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
				shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.share_dialog_ok);
				shareDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		}
		return shareDialog;
	}

	/**
	 * Must be called again after each recreation of the fragment, because the listener is not
	 * restored.
	 */
	public void setShareDialogListener(final OnShareDialogFragmentListener listener) {
		this.listener = listener;
	}


	public interface OnShareDialogFragmentListener {

		/**
		 * The password is already trimmed and may be empty; shareIsOnChecked is the checkbox state
		 * at the moment OK is pressed.
		 */
		void onShareDialog(String password, boolean shareIsOnChecked, ResourceItem resourceItem, ShareResourceItem shareResourceItem);

		void onCancelShareDialog(DialogInterface dialog, ResourceItem resourceItem, ShareResourceItem shareResourceItem);
	}


}
