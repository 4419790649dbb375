/*
 * Lets the user pick a directory on external storage, one level per fragment instance. The DIR
 * argument names the directory to show; without it the external storage root is shown. Opening a
 * subfolder pushes a new instance onto the back stack, so back returns to the parent level. Saving
 * finishes the activity with RESULT_OK and the chosen path under DIR. Creating a folder goes
 * through CreateFolderDialogFragment and then opens the new folder.
 */
package com.elrovel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrovel.adapter.PickFolderAdapter;
import com.elrovel.dev.R;
import com.elrovel.model.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * currentDir and isRoot are set in onViewCreated and must be set before fill runs, since the title
 * and the listing both read them.
 */
public class PickFolderFragment extends ListFragment implements CreateFolderDialogFragment.OnCreateFolderDialogListener {

	public static final String DIR = "dir";

	private TextView emptyFolder;
	private ImageButton saveButton;
	private ImageButton createFolderButton;

	private boolean isRoot = false;
	private PickFolderAdapter adapter;
	private File currentDir;

	private static final String CREATE_FOLDER_DIALOG_TAG = "create_folder_fragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Required for this fragment's onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.pick_folder_fragment, container, false);
		this.emptyFolder = (TextView) v.findViewById(R.id.text_empty);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the first instance, with no DIR argument, counts as root and shows the fixed page
		// title; deeper levels show the directory name.
		if (getArguments() != null && getArguments().containsKey(DIR)) {
			currentDir = new File(getArguments().getString(DIR));
			this.isRoot = false;
		} else {
			currentDir = Environment.getExternalStorageDirectory();
			this.isRoot = true;
		}

		fill(currentDir);

		ImageButton btnCancel = (ImageButton) view.findViewById(R.id.btn_cancel);
		// Each button is wired only if the inflated layout contains it; the same actions are also
		// reachable from the options menu.
		if (btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getActivity().finish();
				}
			});
		}
		this.saveButton = (ImageButton) view.findViewById(R.id.btn_save);
		if (this.saveButton != null) {
			this.saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					handleOnClickSave();
				}
			});
		}
		this.createFolderButton = (ImageButton) view.findViewById(R.id.btn_create_folder);
		if (this.createFolderButton != null) {
			this.createFolderButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handleOnClickCreateFolder();
				}
			});
		}
	}

	/**
	 * Lists currentDir again after a folder has been created and adds the result to the existing
	 * adapter. The item to select is found with an Option built only from the path, so the match
	 * depends on Option's equality. If it is found, the list scrolls to it and opens it after the
	 * list view has been laid out.
	 */
	private void updateDirectoriesAndOpenFolder(final String path) {

		File[] files = currentDir.listFiles();
		List<Option> folders = new ArrayList<Option>();

		try {
			for (File file : files) {
				if (file.getName().startsWith(".") == false && file.isDirectory()) {
					Option option = new Option(file.getName(), "is_folder", file.getAbsolutePath());
					folders.add(option);
				}
			}
		} catch (Exception e) {
		}

		// An empty list, including a directory whose listing failed and was swallowed above, shows
		// the empty-folder text.
		if (folders.size() == 0) {
			this.emptyFolder.setVisibility(View.VISIBLE);
		} else {
			this.emptyFolder.setVisibility(View.GONE);
		}

		Collections.sort(folders);
		adapter.addItems(folders);

		final int scrollIndex = folders.indexOf(new Option("", "", path));
		if (scrollIndex >= 0) {
			getListView().post(new Runnable() {

				@Override
				public void run() {
					if (getListView() != null) {
						getListView().setSelection(scrollIndex);
						openPath(path);
					}
				}
			});
		}
	}

	/**
	 * Builds a new adapter from the visible subdirectories of f, sorted by Option's ordering.
	 * Names starting with '.' and plain files are skipped. If listFiles returns null, the loop
	 * throws and the catch leaves the list empty.
	 */
	private void fill(File f) {

		updateTitle();
		File[] files = f.listFiles();
		List<Option> folders = new ArrayList<Option>();

		try {
			for (File file : files) {
				if (file.getName().startsWith(".") == false && file.isDirectory()) {
					Option option = new Option(file.getName(), "is_folder", file.getAbsolutePath());
					folders.add(option);
				}
			}
		} catch (Exception e) {
		}

		if (folders.size() == 0) {
			this.emptyFolder.setVisibility(View.VISIBLE);
		} else {
			this.emptyFolder.setVisibility(View.GONE);
		}

		Collections.sort(folders);

		this.adapter = new PickFolderAdapter(getActivity(), folders);

		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Option item = adapter.getItem(position);
				// Folder and parent-directory entries open that path as a new level; any other
				// entry only toggles its checkbox.
				if (item.getData().equalsIgnoreCase("is_folder") || item.getData().equalsIgnoreCase("Parent Directory")) {
					openPath(item.getPath());
				} else {
					CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
					checkbox.setChecked(!checkbox.isChecked());
				}
			}
		});
	}

	private void openPath(String path) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Added to the back stack so back and the home button pop to the previous level instead of
		// leaving the activity.
		transaction.addToBackStack(null);

		PickFolderFragment fragment = new PickFolderFragment();
		Bundle args = new Bundle();
		args.putString(PickFolderFragment.DIR, path);
		fragment.setArguments(args);
		transaction.replace(R.id.details, fragment, "pick_folder");

		transaction.commit();
	}

	private void updateTitle() {
		String title = (this.isRoot ? getString(R.string.pick_folder_page_title) : currentDir.getName());
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.pick_folder_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.cancel:
				// Sets RESULT_CANCELED explicitly. The cancel button in the layout only finishes,
				// which also leaves the activity's result at its default of RESULT_CANCELED.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				return true;
			case R.id.save:
				handleOnClickSave();
				return true;
			case R.id.create_folder:
				handleOnClickCreateFolder();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returns the directory currently shown, not the selected list row.
	 */
	private void handleOnClickSave() {
		Intent intent = new Intent();
		intent.putExtra(DIR, currentDir.getAbsolutePath());
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	private void handleOnClickCreateFolder() {
		if (this.getActivity() != null) {

			CreateFolderDialogFragment createFolderDialogFragment = CreateFolderDialogFragment.newInstance();
			createFolderDialogFragment.setCreateFolderDialogListener(this);
			// Shown under a fixed tag so onResume can find the dialog again after recreation.
			createFolderDialogFragment.show(getFragmentManager(), CREATE_FOLDER_DIALOG_TAG);
		}
	}

	@Override
	public void onCreateDialog(String folderName) {
		// The name typed in the dialog is resolved under currentDir. mkdirs returns false when the
		// folder already exists, so nothing is refreshed then.
		File newDir = new File(currentDir, folderName);
		// If mkdirs fails, or the name resolves to an existing folder, nothing changes. For
		// example, currentDir /sdcard/Docs with the name New creates /sdcard/Docs/New and then
		// opens it.
		if (newDir.mkdirs() && newDir.exists()) {
			updateDirectoriesAndOpenFolder(newDir.getAbsolutePath());
		}
	}

	@Override
	public void onCancelCreateDialog() {
		// DO NOTHING
	}

	@Override
	public void onResume() {
		super.onResume();
		// A dialog restored by the fragment manager gets its listener only from code, so this
		// fragment sets itself as the listener again.
		Fragment fragment = getFragmentManager().findFragmentByTag(CREATE_FOLDER_DIALOG_TAG);
		if (fragment != null && fragment instanceof CreateFolderDialogFragment) {
			((CreateFolderDialogFragment) fragment).setCreateFolderDialogListener(this);
		}
		
	}

}
