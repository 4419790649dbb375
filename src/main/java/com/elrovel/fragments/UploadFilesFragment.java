/*
 * Lists one directory so the user can pick files to upload: the directory given by the DIR
 * argument, or else the external storage root. Hidden entries are skipped, and folders come first,
 * then files, each group sorted. Tapping a folder pushes a new instance for it onto the back
 * stack, and that instance starts with an empty selection. Tapping a file flips its checkbox. The
 * adapter reports selection changes to onFileOptionItemChangeSelectedState, which maintains
 * selectedFiles, and the title, upload button and menu are refreshed from that list. The
 * selection, directory, root flag, select-all state and scroll position are kept in saved instance
 * state. Upload hands the selected paths, plus destination values read from the activity's intent,
 * to the application's backup helper and finishes the activity with RESULT_OK.
 */
package com.elrovel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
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

import com.elrovel.adapter.UploadFilesAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.FileItem;
import com.elrovel.model.Option;
import com.elrovel.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadFilesFragment extends ListFragment implements UploadFilesAdapter.OnFileOptionItemSelected {

	private static final String ALL_SELECTED_FILES_PRESSED = "all_selected_files_pressed";
	private File currentDir;
	private UploadFilesAdapter adapter;
	/**
	 * Counts from the last fill, taken before folders and files are merged; filesInCurrentDir is
	 * also the total shown in the title.
	 */
	private int foldersInCurrentDir;
	private int filesInCurrentDir;
	private TextView emptyFolder;
	private static final String SELECTED_FILES  = "selected_files";
	private static final String CURRENT_DIR = "current_dir";
	private static final String DIR = "dir";
	private static final String FIRST_VISIBLE_POSITION = "first_visible_position";
	private static final String TOP = "top";
	/**
	 * Membership is tested with contains and indexOf, so matching relies on Option equality, not
	 * on object identity.
	 */
	private ArrayList<Option> selectedFiles = new ArrayList<Option>();
	private ImageButton uploadButton;

	//this is set to true if the current folder is the root folder
	private boolean isRoot = false;

	/**
	 * True after select-all has selected every file, which switches the menu item to its deselect
	 * form; removing any single file resets it.
	 */
	private boolean allSelectedPressed = false;

	private static final String IS_ROOT = "is_root";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return initViews(inflater, container);
	}

	private View initViews(final LayoutInflater inflater, final ViewGroup container) {
		View view = inflater.inflate(R.layout.upload_files_fragment, container, false);
		emptyFolder = (TextView) view.findViewById(R.id.text_empty);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A DIR argument marks a subfolder; without one, the external storage root is shown and
		// isRoot makes the title the fixed page title.
		if (getArguments() != null && getArguments().containsKey(DIR)) {
			currentDir = new File(getArguments().getString(DIR));
			isRoot = false;
		} else {
			currentDir = Environment.getExternalStorageDirectory();
			isRoot = true;
		}

		ImageButton cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}

		uploadButton = (ImageButton) view.findViewById(R.id.btn_upload);
		if (uploadButton != null) {
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOnClickUpload();
				}
			});
		}

		// Saved state overrides the arguments and must be read before fill, so that the restored
		// selection marks the matching rows as selected.
		if (savedInstanceState != null) {
			selectedFiles = savedInstanceState.getParcelableArrayList(SELECTED_FILES);
			isRoot = savedInstanceState.getBoolean(IS_ROOT, isRoot);
			String currentDirName = savedInstanceState.getString(CURRENT_DIR);
			if (!TextUtils.isEmpty(currentDirName)) {
				currentDir = new File(currentDirName);
			}
			allSelectedPressed = savedInstanceState.getBoolean(ALL_SELECTED_FILES_PRESSED);
		}

		fill(currentDir);

		// The scroll position is restored only after fill has set the adapter, because
		// setSelectionFromTop needs a populated list; TOP is saved only when a view existed.
		if (savedInstanceState != null && savedInstanceState.containsKey(TOP)) {
			int position = savedInstanceState.getInt(FIRST_VISIBLE_POSITION, 0);
			int top = savedInstanceState.getInt(TOP, 0);
			getListView().setSelectionFromTop(position, top);
		}
	}

	/**
	 * Used by both the upload button and the upload menu item. Paths are taken in selection order,
	 * and the destination path and folder id are intent extras, which are null when the caller did
	 * not supply them.
	 */
	private void handleOnClickUpload() {
		List<String> paths = new ArrayList<>();
		for (Option o: selectedFiles) {
			paths.add(o.getPath());
		}
		ElrovelApplication.getApplication().getBackupHelper()
							.upload(Utils.getListFileInfo(getActivity(), paths), getActivity()
									.getIntent()
									.getStringExtra("upload_path_key"), getActivity()
									.getIntent()
									.getStringExtra("upload_folder_id_key"), FileItem.FILE_UPLOAD_MANUALLY_TYPE);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	private void fill(File f) {
		// listFiles returns null when f cannot be listed; the loop then throws, the catch below
		// ends the scan, and an empty result shows the empty-folder text.
		File[] dirs = f.listFiles();
		List<Option> folders = new ArrayList<>();
		List<Option> files = new ArrayList<>();
		try {
			for (File ff : dirs) {
				// Names starting with a dot, such as ".cache", are treated as hidden and skipped.
				if (!ff.getName().startsWith(".")) {
					if (ff.isDirectory()) {
						// Folders carry the data marker "is_folder", which the item-click and
						// select-all code test; files carry their size in bytes as text, so a
						// 2048-byte file has data "2048".
						Option option = new Option(ff.getName(), "is_folder", ff.getAbsolutePath());
						if (selectedFiles != null && selectedFiles.size() > 0) {
							if (selectedFiles.indexOf(option) >=0) {
								option.setSelected(true);
							}
						}
						folders.add(option);
					}
					else {
						Option option = new Option(ff.getName(), String.valueOf(ff.length()), ff.getAbsolutePath());
						if (selectedFiles != null && selectedFiles.size() > 0) {
							if (selectedFiles.indexOf(option) >=0) {
								option.setSelected(true);
							}
						}
						files.add(option);
					}
				}
			}
		} catch (Exception e) {
		}

		foldersInCurrentDir = folders.size();
		filesInCurrentDir = files.size();

		// Each group is sorted by Option's own ordering, then the files are appended after the
		// folders, so the list shows all folders first.
		Collections.sort(folders);
		Collections.sort(files);
		folders.addAll(files);
		// A new adapter is built on each fill, with this fragment as its selection callback.
		adapter = new UploadFilesAdapter(getActivity(), folders, this);
		updateData();
		updateTitle();
	}

	private void updateData () {
		if (foldersInCurrentDir == 0 && filesInCurrentDir == 0) {
			emptyFolder.setVisibility(View.VISIBLE);
		} else {
			emptyFolder.setVisibility(View.GONE);
		}
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Option option = adapter.getItem(position);
				// Either data value opens the option's path as a new directory page.
				if (option.getData().equalsIgnoreCase("is_folder")
						|| option.getData().equalsIgnoreCase("Parent Directory")) {
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// Added to the back stack so that Back returns to this directory's page.
					ft.addToBackStack(null);
					Fragment fragment = new UploadFilesFragment();
					Bundle args = new Bundle();
					args.putString(DIR, option.getPath());
					fragment.setArguments(args);
					ft.replace(R.id.details, fragment, "uploadFiles");
					ft.commit();
				}
				else {
					// A file row toggles its checkbox instead of opening anything.
					CheckBox chk = (CheckBox) v.findViewById(R.id.checkbox);
					chk.setChecked(!chk.isChecked());
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.upload_files_fragment_menu, menu);
		MenuItem menuItem = menu.findItem(R.id.upload);
		if (menuItem != null) {
			// Upload is enabled only while at least one file is selected; invalidateOptionsMenu
			// re-runs this method to refresh it.
			if (selectedFiles != null && selectedFiles.size() > 0 ) {
				menuItem.setEnabled(true);
			} else {
				menuItem.setEnabled(false);
			}
		}
		MenuItem selectAll = menu.findItem(R.id.select_all);
		if (allSelectedPressed) {
			selectAll.setIcon(R.drawable.deselect_all);
			selectAll.setTitle(R.string.action_button_deselect_all);
		} else {
			selectAll.setIcon(R.drawable.select_all);
			selectAll.setTitle(R.string.action_button_select_all);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onFileOptionItemChangeSelectedState(final Option option) {
		if (option.isSelected()) {
			// The contains check prevents duplicates when the same option is reported as selected
			// twice.
			if (!selectedFiles.contains(option)) {
				selectedFiles.add(option);
			}
		} else {
			if (selectedFiles.indexOf(option) >=0) {
				selectedFiles.remove(option);
				// Any deselection clears the select-all flag, so the next press of select_all
				// selects files again rather than clearing them.
				allSelectedPressed = false;
			}
		}
		updateTitle();
		getActivity().invalidateOptionsMenu();
	}

	private void updateTitle() {
		if (selectedFiles.size() > 0) {
			// Shows the selected count against the file count of this directory; for example, 3
			// selected out of 10 files formats page_title_selected with 3 and 10.
			String title = getString(R.string.page_title_selected, selectedFiles.size(), filesInCurrentDir);
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
			if (uploadButton != null) {
				uploadButton.setEnabled(true);
			}
		} else {
			String title;
			if (isRoot) {
				title = getString(R.string.upload_files_page_title);
			} else {
				title = currentDir.getName();
			}
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
			if (uploadButton != null) {
				uploadButton.setEnabled(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home: {
				getActivity().onBackPressed();
				return true;
			}
			case R.id.upload: {
				handleOnClickUpload();
				return true;
			}case R.id.select_all : {
				// The selection is rebuilt from scratch. With the flag false, every non-folder row
				// is selected; with it true, every row is deselected. For example, with 2 folders
				// and 5 files, the first press selects 5 and the second press selects 0.
				selectedFiles.clear();
				for (int i = 0; i < adapter.getCount(); i++) {
					Option option = adapter.getItem(i);
					if(!"is_folder".equals(option.getData())) {
						option.setSelected(!allSelectedPressed);
						if (!allSelectedPressed) {
							selectedFiles.add(option);
						}
					}
				}
				// Flipped only after the loop, because the loop reads the old value to decide
				// between selecting and clearing.
				allSelectedPressed = !allSelectedPressed;
				// Redraws the rows so their checkboxes match the new selection.
				adapter.notifyDataSetChanged();
				getActivity().invalidateOptionsMenu();
				updateTitle();
				return true;
			}
			case R.id.cancel: {
					getActivity().finish();
					return true;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds and shows an information dialog whose single OK button only closes it.
	 */
	private void showLargeFilesNotSelectedDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
			android.R.style.Theme_Holo_Light_Dialog));
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setMessage(R.string.selected_large_files_dialog_body);
		alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ignore
			}
		});
		alertDialogBuilder.show();
	}

	private void showLargeFileNotSelectedDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
			android.R.style.Theme_Holo_Light_Dialog));
		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setMessage(R.string.selected_large_file_dialog_body);
		alertDialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// ignore
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selection, root flag and directory path are written only when the list exists; the
		// select-all flag is always written.
		if (selectedFiles != null) {
			outState.putParcelableArrayList(SELECTED_FILES, selectedFiles);
			outState.putBoolean(IS_ROOT, isRoot);
			if (currentDir != null) {
				outState.putString(CURRENT_DIR, currentDir.getAbsolutePath());
			}
		}
		outState.putBoolean(ALL_SELECTED_FILES_PRESSED, allSelectedPressed);
		// getListView needs the content view, so the scroll position is saved only while a view
		// exists. It is stored as the first visible row and that row's top offset in pixels; for
		// example, row 12 scrolled 30 px up saves 12 and -30.
		if (getView() != null && getListView() != null) {
			int position = getListView().getFirstVisiblePosition();
			View view = getListView().getChildAt(0);
			int top = (view == null) ? 0 : view.getTop();
			outState.putInt(FIRST_VISIBLE_POSITION, position);
			outState.putInt(TOP, top);
		}
	}
}
