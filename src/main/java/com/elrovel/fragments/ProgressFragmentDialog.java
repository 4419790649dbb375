/*
 * Wraps a ProgressDialog in a support DialogFragment and keeps its settings in the arguments
 * Bundle, so the dialog can be rebuilt from them when the fragment is recreated. newInstance
 * stores the title, message, maximum, number format, the cancelable and retain flags, and a tag.
 * onCreate applies the two flags, and onCreateDialog reads the rest to build either a determinate
 * bar or a spinner. setMessage, setTitle and setProgress forward to the live dialog. A cancel is
 * passed to an optional listener together with the stored tag.
 */
package com.elrovel.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.elrovel.config.Config;
import com.elrovel.dev.R;

public class ProgressFragmentDialog extends DialogFragment {

	private static final String IS_RETAIN = "is_retain";

	private static final String IS_CANCELABLE = "is_cancelable";

	private static final String PROGRESS_NUMBER_FORMAT_KEY = "progress_number_format_key";

	private static final String MAX_SIZE_KEY = "max_size_key";

	private static final String MESSAGE_KEY = "message_key";

	private static final String TITLE_KEY = "title_key";

	private static final String TAG = "tag";

	/**
	 * Kept only in this field, not in the arguments, so a fragment rebuilt by the framework has no
	 * listener until setOnCancelListener is called again; while it is null, cancels are not
	 * reported.
	 */
	private OnCancelDialogListener listener;

	public static ProgressFragmentDialog newInstance(final String title, final String message, String tag, final int maxSize, final String progressNumberFormat, boolean isCancelable, boolean isRetain) {

		ProgressFragmentDialog progressFragmentDialog = new ProgressFragmentDialog();
		final Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MESSAGE_KEY, message);
		args.putInt(MAX_SIZE_KEY, maxSize);
		args.putString(PROGRESS_NUMBER_FORMAT_KEY, progressNumberFormat);
		args.putBoolean(IS_CANCELABLE, isCancelable);
		args.putBoolean(IS_RETAIN, isRetain);
		args.putString(TAG, tag);
		progressFragmentDialog.setArguments(args);
		return progressFragmentDialog;
	}

	/**
	 * The framework re-creates fragments through this empty constructor, so every setting must
	 * travel through newInstance and the arguments.
	 */
	public ProgressFragmentDialog() {
		super();
	}

	public void setOnCancelListener(final OnCancelDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments set as newInstance sets them, because getArguments() is used without
		// a null check.
		setCancelable(getArguments().getBoolean(IS_CANCELABLE));
		setRetainInstance(getArguments().getBoolean(IS_RETAIN));
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onCreateDialog");
		String title = getArguments().getString(TITLE_KEY);
		String message = getArguments().getString(MESSAGE_KEY);
		int maxSize = getArguments().getInt(MAX_SIZE_KEY);
		String progressNumberFormat = getArguments().getString(PROGRESS_NUMBER_FORMAT_KEY);
		ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
		dialog.setTitle(title);
		dialog.setMessage(message);
		// A non-null format selects the horizontal bar with maxSize as its maximum; for example,
		// format "%1d/%2d" with max 10 shows "3/10" after setProgress(3). A null format gives an
		// indeterminate spinner, and maxSize is ignored.
		if (progressNumberFormat != null) {
			dialog.setIndeterminate(false);
			dialog.setMax(maxSize);
			dialog.setProgressNumberFormat(progressNumberFormat);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgressDrawable(getActivity().getResources().getDrawable(R.drawable.progress));
		} else {
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		return dialog;
	}

	public void setMessage(final String message) {
		// getDialog() is null before onCreateDialog has run and after the dialog is gone, so calls
		// made then are dropped, not queued.
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setMessage(message);
		}

	}

	public void setTitle(String title) {
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setTitle(title);
		}
	}

	public void setProgress(int progress) {
		if (getDialog() != null) {
			((ProgressDialog) getDialog()).setProgress(progress);
		}
	}

	@Override
	public void onDestroyView() {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onDestroyView,retain:" + getRetainInstance());
		// For a retained fragment, clearing the dismiss message stops the view teardown during a
		// configuration change from dismissing the dialog, so it is still showing afterwards.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			// The tag from newInstance is passed along so one listener can tell several progress
			// dialogs apart.
			listener.onCancel(dialog, getArguments().getString(TAG));
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onDismiss");
	}

	public interface OnCancelDialogListener {
		void onCancel(DialogInterface dialog, String tag);
	}

}
