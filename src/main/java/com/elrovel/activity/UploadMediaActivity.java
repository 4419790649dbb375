/*
 * Lets an authorized user pick media items from a grid and passes their paths to the backup helper
 * for a manual upload into the folder named by the launching intent's extras. The selectedFiles
 * list is filled from saved state, the adapter's selection callback and the select-all menu item.
 * After each change the upload button, the menu and the title are recomputed from that list. Grid
 * scrolling sets a flag shared with the adapter, and when scrolling goes idle the thumbnails still
 * pending on visible cells are requested. Backup service results refresh the adapter while a
 * backup session runs.
 */
package com.elrovel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elrovel.adapter.UploadMediaAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.FileItem;
import com.elrovel.model.MediaItem;
import com.elrovel.model.RootFolder;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ActionBarUtils;
import com.elrovel.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadMediaActivity extends BaseActivity implements UploadMediaAdapter.OnMediaItemSelected {

	/**
	 * Bundle key for the selected items, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SELECTED_MEDIA_LIST_KEY = "selected_media_list_key";

	private static final String ALL_SELECTED_FILES_PRESSED = "all_selected_files_pressed";

	private UploadMediaAdapter mediaAdapter;

	private GridView grid;
	
	private ImageButton uploadButton;

	/**
	 * The same instance is handed to the adapter, so it sees each change. It is true while
	 * touch-scrolling or flinging and false once the grid is idle.
	 */
	private AtomicBoolean skipLoadImage = new AtomicBoolean(false);

	/**
	 * Replaced from saved state in onCreate before initViews, because initViews enables the upload
	 * button from its size.
	 */
	private ArrayList<MediaItem> selectedFiles = new ArrayList<>();

	// previous number of backup files
	private int prevCurrentNumberFile = 0;

	/**
	 * Set by the select-all toggle and cleared when any selected item is deselected; it picks the
	 * select or deselect icon and title in the menu.
	 */
	private boolean allSelectedPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When unauthorized, the activity finishes before any view or adapter exists, which is why
		// onDestroy checks mediaAdapter and grid for null.
		if (!Settings.isUserAuthorized(this)) {
			finish();
			return;
		}
		
		setContentView(R.layout.upload_media_activity);
		
		if (savedInstanceState != null) {
			selectedFiles = savedInstanceState.getParcelableArrayList(SELECTED_MEDIA_LIST_KEY);
			allSelectedPressed = savedInstanceState.getBoolean(ALL_SELECTED_FILES_PRESSED);
		}

		initViews();

		ActionBarUtils.initActionBarCustomView(this, getSupportActionBar(), R.string.upload_media_page_title,
				true);
		// The adapter may still be empty here, so the count in the title is set again from
		// onMediaLoadFinished.
		updateTitle();
		mediaAdapter.load();
	}

	private void initViews() {
		final ElrovelApplication app = (ElrovelApplication) getApplication();
		uploadButton = (ImageButton) findViewById(R.id.btn_upload);
		if (uploadButton != null) {
			uploadButton.setEnabled(selectedFiles.size() > 0);
			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOnClickUpload();
				}
			});
		}
		final ImageButton cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		grid = (GridView) findViewById(R.id.grid);

		// The adapter is created once and kept, so initViews from onConfigurationChanged attaches
		// the loaded items to the new grid.
		if (mediaAdapter == null) {
			mediaAdapter = new UploadMediaAdapter(this, skipLoadImage, this);
		}

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A visible image whose tag still holds a path gets its thumbnail requested, with
				// a file-type drawable as the placeholder. The tag is then cleared so the next
				// idle state does not request it again.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					skipLoadImage.set(false);
					if (Config.NEED_LOG) Log.d(UploadMediaActivity.this.getClass().getName(), "scroll idle state");
					// download the images visible
					int count = view.getChildCount();
					for (int i = 0; i < count; i++) {
						final ImageView image = ((UploadMediaAdapter.ViewHolder) view.getChildAt(i).getTag()).image;
						final String path = (String) image.getTag();
						if (path != null) {
							app.getThumbDownloader().download(path, image,
									Utils.getDrawableForFile(UploadMediaActivity.this, path));
							image.setTag(null);
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					skipLoadImage.set(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					skipLoadImage.set(true);
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		grid.setAdapter(mediaAdapter);
	}

	/**
	 * Stops adapter loading and all thumbnail downloads, and clears the image views of the visible
	 * cells before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		final ElrovelApplication app = (ElrovelApplication) getApplication();
		if (mediaAdapter != null) {
			mediaAdapter.cancelLoad();
		}
		app.getThumbDownloader().cancelAll();

		if (grid != null) {
			int count = grid.getChildCount();
			for (int i = 0; i < count; i++) {
				Utils.clearImageViews(grid.getChildAt(i));
			}
		}
		super.onDestroy();
	}

	@Override
	public void onServiceResult(long id, Intent intent, int result, Bundle data) {
		super.onServiceResult(id, intent, result, data);
		ElrovelApplication application = ElrovelApplication.getApplication();
		if ((intent != null) && (intent.getAction() != null) && (intent.getAction().equals("action.BACKUP"))) {
			switch (result) {
			case Command.RESULT_PROGRESS: {
				List<FileItem> files = application.getBackupHelper().getFilesInCurrentBackupSession();
				// Refreshes when the session's file count differs from the adapter's count.
				// Otherwise it refreshes only when the backed-up count has moved: with 10 and 10
				// and a count going 3 to 4, it refreshes once, and further progress at 4 does
				// nothing.
				if (files != null && mediaAdapter.getCount() != files.size()) {
					// refresh on each new file
					mediaAdapter.refresh();
				} else {
					int current = application.getBackupHelper().getCurrentNumberBackupFiles();
					if (prevCurrentNumberFile != current) {
						prevCurrentNumberFile = current;
						mediaAdapter.refresh();
					}
				}
				break;
			}
			case Command.RESULT_SUCCESSFUL:
				mediaAdapter.refresh();
				break;
			case Command.RESULT_PAUSED:
				mediaAdapter.refresh();
				break;
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.upload_media_acitivity_menu, menu);
		final MenuItem uploadBtn = menu.findItem(R.id.upload);
		if (uploadBtn != null) {
			if ((selectedFiles != null) && (selectedFiles.size() > 0)) {
				uploadBtn.setEnabled(true);
			} else {
				uploadBtn.setEnabled(false);
			}
		}

		final MenuItem selectAll = menu.findItem(R.id.select_all);
		// After select-all the same item offers deselect-all.
		if (allSelectedPressed) {
			selectAll.setIcon(R.drawable.deselect_all);
			selectAll.setTitle(R.string.action_button_deselect_all);
		} else {
			selectAll.setIcon(R.drawable.select_all);
			selectAll.setTitle(R.string.action_button_select_all);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (itemId == R.id.cancel) {
			finish();
			return true;
		} else if (itemId == R.id.select_all) {
			// Toggle. When not yet pressed, every item is added and marked selected; when pressed,
			// every item is unmarked and the cleared list stays empty. With 5 items, one press
			// gives 5 selected, and a second press gives 0.
			selectedFiles.clear();
			MediaItem media;
			for (int i = 0; i < mediaAdapter.getCount(); i++) {
				media = (MediaItem) mediaAdapter.getItem(i);
				if (!allSelectedPressed) {
					selectedFiles.add(media);
				}
				media.selected = !allSelectedPressed;
			}
			allSelectedPressed = !allSelectedPressed;
			mediaAdapter.notifyDataSetChanged();
			
			// Rebuilds the menu through onCreateOptionsMenu so the icon, title and upload item
			// match the new state.
			invalidateOptionsMenu();
			
			updateStateButtons();
			updateTitle();
			return true;
		} else if (itemId == R.id.upload) {
			handleOnClickUpload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects the paths in selection order and reads the target folder path and id from the
	 * launching intent. It queues them as a manual upload, then returns RESULT_OK and closes.
	 */
	private void handleOnClickUpload() {
		final ElrovelApplication app = (ElrovelApplication) getApplication();
		List<String> filePathsList = new ArrayList<>();
		for (MediaItem item : selectedFiles) {
			filePathsList.add(item.path);
		}
		String uploadFolderPath = getIntent().getStringExtra("upload_path_key");
		String uploadFolderId = getIntent().getStringExtra("upload_folder_id_key");
		app.getBackupHelper().upload(Utils.getListFileInfo(this, filePathsList), uploadFolderPath, uploadFolderId,
				FileItem.FILE_UPLOAD_MANUALLY_TYPE);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onMediaItemChangeSelectedState(MediaItem item) {

		if (item.selected) {
			// indexOf depends on MediaItem equality and keeps duplicates out of the list.
			if (selectedFiles.indexOf(item) < 0) {
				selectedFiles.add(item);
			}
		} else {
			if (selectedFiles.indexOf(item) >= 0) {
				selectedFiles.remove(item);
				// Deselecting any item means not everything is selected, so the menu offers
				// select-all again.
				allSelectedPressed = false;
			}
		}

		updateStateButtons();

		invalidateOptionsMenu();

		updateTitle();
	}

	private void updateStateButtons() {
		if (uploadButton != null) {
			if (selectedFiles.size() > 0) {
				uploadButton.setEnabled(true);
			} else {
				uploadButton.setEnabled(false);
			}
		}
	}

	private void updateTitle() {
		// With 3 of 20 items selected, page_title_selected is formatted with 3 and 20.
		if (selectedFiles.size() > 0) {
			getSupportActionBar()
					.setTitle(getString(R.string.page_title_selected, selectedFiles.size(), mediaAdapter.getCount()));
		} else {
			getSupportActionBar().setTitle(getString(R.string.upload_media_page_title));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Read from the old grid before the layout is inflated again.
		int firstVisiblePosition = grid.getFirstVisiblePosition();

		((ViewGroup) findViewById(R.id.layout_upload_media)).removeAllViews();
		// Re-inflating and running initViews again binds the new views to the kept adapter.
		// Scrolling back to the saved position then keeps the same items in view.
		setContentView(R.layout.upload_media_activity);

		initViews();
		
		grid.setSelection(firstVisiblePosition);
		
		invalidateOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(SELECTED_MEDIA_LIST_KEY, selectedFiles);
		outState.putBoolean(ALL_SELECTED_FILES_PRESSED, allSelectedPressed);
	}

	/**
	 * Items equal to an entry in selectedFiles get their selected flag set, so a selection
	 * restored from saved state shows on the newly loaded items.
	 */
	@Override
	public void onMediaLoadFinished() {
		updateTitle();
		updateStateButtons();
		invalidateOptionsMenu();

		if (selectedFiles.size() > 0) {
			for (int i = 0; i < mediaAdapter.getCount(); i++) {
				if (selectedFiles.indexOf(mediaAdapter.getItem(i)) >= 0) {
					((MediaItem) mediaAdapter.getItem(i)).selected = true;
				}
			}
			mediaAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Informational dialog about several large files; the OK listener does nothing beyond the
	 * button's default dismissal.
	 */
	private void showLargeFilesNotSelectedDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(R.string.selected_large_files_dialog_body);
		alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	/**
	 * Single-file form of the dialog above, with the same OK behaviour.
	 */
	private void showLargeFileNotSelectedDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		alertDialog.setTitle(R.string.app_name);
		alertDialog.setMessage(R.string.selected_large_file_dialog_body);
		alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<RootFolder> rootFolders = getRootFolders();
		// A null or empty root folder list sends the user to the login page and closes this
		// screen.
		if(rootFolders == null || rootFolders.isEmpty()) {
			startLoginPage();
			finish();
		}
	}
}
