/*
 * Shows one remote folder, or the results of a search, as a flat or kind-grouped list or grid, and
 * runs create-folder, upload, move, rename, delete, share, open, save and offline actions on the
 * items the user selects. onCreateView resolves the current folder from the root folder argument
 * and from the paths the application object keeps for each root type. onViewCreated then either
 * rebuilds the view from contents cached under the hash of the folder path, or builds adapters and
 * sends a request through fetchResources. Each request id field is -1 while idle, and answers
 * reach onServiceResult, matched by id and action, only between onResume and onPause.
 * selectedItems drives the action mode, the two footers and which buttons and menu items are
 * enabled.
 */
package com.elrovel.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshNiceGridView;
import com.handmark.pulltorefresh.library.PullToRefreshStickyListView;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elrovel.activity.ChooseDestinationActivity;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.PickFolderActivity;
import com.elrovel.activity.SearchActivity;
import com.elrovel.activity.UploadFilesActivity;
import com.elrovel.activity.UploadMediaActivity;
import com.elrovel.adapter.EndlessAdapterImpl;
import com.elrovel.adapter.GridAdapter;
import com.elrovel.adapter.ListAdapter;
import com.elrovel.adapter.SectionedGridAdapter;
import com.elrovel.adapter.SectionedListAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.customview.ActionButton;
import com.elrovel.customview.GridNiceHeadersGridView;
import com.elrovel.dev.R;
import com.elrovel.model.Folder;
import com.elrovel.model.IItemsReadyListener;
import com.elrovel.model.OrderedResourceFilter;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ResourcesContent;
import com.elrovel.model.RootFolder;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutorHelper;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.service.ShareHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.PermissionUtils;
import com.elrovel.utils.Utils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the listener for several sources: service results, selection changes reported by the
 * list adapters, page requests from the endless adapter, and the callbacks of the create-folder,
 * share and delete-confirmation dialogs. One instance therefore owns the whole cycle from user
 * action to request to handled result.
 */
public class RootFolderFragment extends OpenResourceItemFragment implements View.OnClickListener, OnServiceResultListener, ListAdapter.OnResourceItemSelected
		, EndlessAdapterImpl.NeedMoreItemsListener, CreateFolderDialogFragment.OnCreateFolderDialogListener, ShareDialogFragment.OnShareDialogFragmentListener
		, DeleteResourcesDialogFragment.OnDeleteResourcesDialogListener {
	/**
	 * CUSTOM_TAG is both an argument key and the tag each instance is placed under in
	 * R.id.details. The later public keys name intent extras for the image viewer and upload
	 * screens, and the argument that holds the root folder.
	 */
	public static final String CUSTOM_TAG = "custom_tag";
	/**
	 * Each of these request keys does two jobs. It names the saved request id in
	 * onSaveInstanceState, and it is the fragment tag of that request's progress dialog. The tag
	 * lets onResume find a dialog left by an earlier instance and dismiss it if its request is no
	 * longer outstanding.
	 */
	private static final String GET_RESOURCES_REQUEST_ID = "get_resource_request_id";
	private static final String CREATE_FOLDER_REQUEST_ID = "create_folder_request_id";
	private static final String MOVE_REQUEST_ID = "move_request_id";
	private static final String RENAME_REQUEST_ID = "rename_request_id";
	private static final String DELETE_REQUEST_ID = "delete_request_id";
	private static final String SEARCH_REQUEST_ID = "search_request_id";
	private static final String GET_SHARE_INFO_REQUEST_ID = "get_share_info_request_id";
	private static final String UPDATE_SHARE_INFO_REQUEST_ID = "update_share_info_request_id";
	private static final String CREATE_SHARE_REQUEST_ID = "create_share_request_id";
	private static final String DELETE_SHARE_REQUEST_ID = "delete_share_request_id";
	public static final String PATH = "path";
	public static final String TYPE = "type";
	public static final String RESOURCES_KEY = "resources_key";
	public static final String GRID = "grid";
	public static final String LIST = "list";
	public static final String SORT_TYPE = "sort_type";
	public static final String SORT_ASC = "sort_asc";
	public static final String UPLOAD_PATH_KEY = "upload_path_key";
	public static final String UPLOAD_FOLDER_ID_KEY = "upload_folder_id_key";
	public static final String ROOT_FOLDER_NAME = "root_folder_name";
	public static final String ROOT_PATH = "root_path";
	public static final String RESOURCE_ITEM_POSITION = "resource_item_position";
	/**
	 * Request codes for startActivityForResult, routed in onActivityResult. A result for
	 * UPLOAD_REQUEST is received but does nothing there; the refresh after an upload comes from
	 * the action.BACKUP branch of onServiceResult instead.
	 */
	public static final int MOVE_REQUEST = 1;
	public static final int UPLOAD_REQUEST = 3;
	public static final int IMAGEVIEWER_REQUEST = 4;
	public static final int PICK_FOLDER_REQUEST = 5;
	/**
	 * Page size for flat listings and searches. The page index sent is allResourceItems.size() /
	 * PAGE_SIZE: with 60 items loaded page 2 is asked for, and with 45 loaded integer division
	 * gives 1. Grouped listings do not use it and ask for up to 500 items at once.
	 */
	public static final int PAGE_SIZE = 30;

	/**
	 * Tags of the three dialogs whose listener is set again in onResume. A dialog fragment
	 * restored by the framework after recreation is a new object, and its listener field starts
	 * unset.
	 */
	private static final String CREATE_FOLDER_DIALOG_TAG = "create_folder_fragment";
	private static final String DELETE_RESOURCES_DIALOG_TAG = "delete_resources_dialog_tag";
	private static final String SHARE_DIALOG_TAG = "share_dialog_tag";
	private static final String RESOURCE_ITEM_TO_SHARE = "resource_item_to_share";
	private static final String SELECTED_ITEMS = "selectedItems";


	/**
	 * Four refreshable views, one per mode. initViews only looks up the grid pair or the list
	 * pair, depending on viewType. The prepare methods then show one view of that pair and hide
	 * the other.
	 */
	private PullToRefreshListView listView;
	private PullToRefreshStickyListView listViewGroupByKind;
	private PullToRefreshGridView gridView;
	private PullToRefreshNiceGridView gridViewGroupByKind;
	/**
	 * updateActionMode shows footer while nothing is selected and footer2 while at least one item
	 * is selected, never both at once.
	 */
	private LinearLayout footer;
	private LinearLayout footer2;
	private ActionMode actionMode;
	private UserSettings userSettings;
	/**
	 * Items by section for the grouped adapters, keyed by OrderedResourceFilter.getOrderedType; in
	 * flat mode updateFileBrowserData puts every item under key 0. The map is passed to the
	 * sectioned adapters when they are built. It is only ever cleared and refilled, never
	 * replaced, so the field keeps naming the object those adapters were given.
	 */
	private SparseArray<List<ResourceItem>> map = new SparseArray<>();
	private ListAdapter listNoGroupAdapter;
	private GridAdapter gridNoGroupAdapter;
	private SectionedListAdapter listGroupByKindAdapter;
	private SectionedGridAdapter gridGroupByKindAdapter;
	/**
	 * resources is the latest folder listing, whether it came from the cache or from the service.
	 * Its root path is also used to build the full path of listing items that carry only a name.
	 * searchResources plays the same part for search results.
	 */
	private ResourcesContent resources;
	private PathResourcesContent searchResources;
	private Dao<UserSettings, Integer> userSettingsDao;
	/**
	 * allResourceItems holds every item loaded so far, in order, and is the list given to the flat
	 * adapters, so it is cleared and refilled in place. tempResourceItems holds only the latest
	 * batch: callers clear it before updateFileBrowserData or updateSearchFileBrowserData append
	 * to it, and those methods then append it to allResourceItems.
	 */
	private List<ResourceItem> allResourceItems = new ArrayList<>();
	private List<ResourceItem> tempResourceItems = new ArrayList<>();
	/**
	 * Copies of the user settings taken in initSortFilterSettings. isGroupByKind is forced off in
	 * SearchActivity, and fetchResources turns the four file-type flags into one filter value.
	 */
	private boolean isGroupByKind;
	private boolean isShowFileTypesAll;
	private boolean isShowFileTypesDocuments;
	private boolean isShowFileTypesImages;
	private boolean isShowFileTypesVideos;
	/**
	 * Sort choice in effect for this view. onResume compares it with the settings row refreshed
	 * from the database and reloads the folder when they differ.
	 */
	private UserSettings.SortType sortType;
	private boolean isSortAsc;
	/**
	 * GRID or LIST. The initial GRID is overwritten from the settings in initSortFilterSettings
	 * before initViews chooses a layout.
	 */
	private String viewType = GRID;
	/**
	 * Set only in SearchActivity, where initViews reads it from the "query" argument. When
	 * non-empty it selects search mode in onViewCreated, the reset and refresh paths, and the
	 * cache key for search results.
	 */
	private String query;
	/**
	 * Root of the tree the current folder belongs to. It is read from the ROOT_PATH argument and
	 * recomputed by path prefix in SearchActivity and when a folder is opened. It is passed on as
	 * ROOT_PATH to each new instance.
	 */
	private Folder rootFolderPathItem;
	private ActionBar actionBar;
	/**
	 * Holds only the latest permission subscription. Each new request overwrites the field, and
	 * onDestroy disposes whatever it holds at that time.
	 */
	private Disposable permissionRequest;
	private RxPermissions rxPermissions;

	public String getType() {
		return viewType;
	}

	public Folder getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * Ids of outstanding service requests, -1 when none is outstanding. Create, move, rename and
	 * delete are only sent while their id is negative, so a second tap during a pending request
	 * sends nothing; share requests instead cancel the earlier one. All ids are saved in
	 * onSaveInstanceState and checked against the executor in onCreateView.
	 */
	private long getResourcesRequestId = -1;
	private long createFolderRequestId = -1;
	private long moveRequestId = -1;
	private long renameRequestId = -1;
	private long deleteRequestId = -1;
	private long searchResourcesRequestId = -1;
	private long getShareInfoRequestId = -1;
	private long updateShareInfoRequestId = -1;
	private long createShareRequestId = -1;
	private long deleteShareRequestId = -1;
	/**
	 * The EndlessAdapterImpl of the flat view in use; onItemsReady(isMore) tells it whether
	 * another page may be asked for. The grouped prepare methods do not set it, so in grouped mode
	 * it may still point at an adapter built earlier, or be null.
	 */
	private IItemsReadyListener itemsReadyListener;
	private ImageButton sortButton;
	private ImageButton uploadButton;
	private ImageButton createFolderButton;
	private ImageButton moveButton;
	private ImageButton renameButton;
	private ImageButton deleteButton;
	private ImageButton shareButton;
	private ImageButton offlineButton;
	/**
	 * Whether the next grouped listing request shows a progress dialog; only
	 * fetchResourcesForFileBrowserGroupByKind reads it. It is set true where one large grouped
	 * request is expected and false for pull-to-refresh and page requests.
	 */
	private boolean showDialog = false;
	/**
	 * The one progress dialog owned by this fragment. Every path calls dismissDialog before
	 * creating the next one, so at most one is shown.
	 */
	private ProgressFragmentDialog dialog;
	/**
	 * Current selection; a non-empty list means the action mode is open. contains, remove and
	 * indexOf on this list and on the item lists use ResourceItem.equals, so an equal item from
	 * another list counts as the same item.
	 */
	private ArrayList<ResourceItem> selectedItems = new ArrayList<>();
	private Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
	/**
	 * Set false when a listing or search fails, so setMenuItemsEnabled disables the menu items
	 * that follow it until a later listing succeeds.
	 */
	private boolean menuEnabled;
	/**
	 * Item whose share request is in flight. It outlives recreation through the saved state. It is
	 * cleared when a create, update or delete share result is handled, or in onCreateView when no
	 * share request is still pending.
	 */
	private ResourceItem resourceItemToShare;

	public String getCustomTag() {
		return customTag;
	}

	/**
	 * Tag from the arguments, reused as the fragment tag for every replacement. The value
	 * "COMPUTER_BACKUP_FRAGMENT_TAG" switches off rename, move, upload, create folder and delete,
	 * and turns office-file handling off.
	 */
	private String customTag;

	public Folder getRootFolder() {
		return rootFolderPathItem;
	}

	public boolean getIsRoot() {
		return isRoot;
	}

	/**
	 * True when the current folder is the root folder itself. The drop-down then shows no folder
	 * name, and the image viewer may be given the root folder's display name.
	 */
	private boolean isRoot;
	/**
	 * Pauses image loading while the user scrolls or flings. The refresh listeners call resume on
	 * the same loader before refetching.
	 */
	private PauseOnScrollListener scrollListener = new PauseOnScrollListener(MediaImageLoader.getInstance(), true, true);
	/**
	 * Click handling shared by all four views. The item comes from whichever adapter's view holder
	 * is the row's tag. Then folders open a new fragment, clicks in action mode toggle selection,
	 * and any other item is opened.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		// Collects the image items of allResourceItems in order, plus the clicked item's index
		// within them. For example, items [doc, A, folder, B] and a click on B give [A, B] and
		// index 1. The index stays -1 if the clicked item is not in the list.
		private void openImage(ResourceItem currentResourceItem) {
			List<ResourceItem> imageItems = new ArrayList<>();
			int positionImage = -1;
			for (int i = 0; i < allResourceItems.size(); i++) {
				if (allResourceItems.get(i).getType() == ResourceFilter.IMAGE) {//image
					imageItems.add(allResourceItems.get(i));
					if (allResourceItems.get(i).equals(currentResourceItem)) {
						positionImage = imageItems.size() - 1;
					}
				}
			}
			// The image list goes to the application object under the returned key rather than
			// into the intent; the viewer receives only that key, as RESOURCES_KEY.
			ElrovelApplication app = ElrovelApplication.getApplication();
			Long key = app.addData(imageItems);
			Intent intent = new Intent(getActivity().getApplicationContext(), ImageViewerActivity.class);
			intent.putExtra(RESOURCE_ITEM_POSITION, positionImage);
			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "positionImage:" + positionImage);
				if (currentResourceItem != null) Log.d(this.getClass().getName(), "currentResourceItem name:" + currentResourceItem.getName());
			}
			intent.putExtra(RESOURCES_KEY, key);
			intent.putExtra(CUSTOM_TAG, customTag);
			// The root folder's display name is looked up only at the root, with a signed-in user,
			// by comparing each known root path with this root's path. If several roots match, the
			// last one's name is the extra that remains.
			if (isRoot && rootFolderPathItem != null && Settings.isUserAuthorized(RootFolderFragment.this.getActivity())) {
				ArrayList<RootFolder> rootFolders = app.getRootFolders();
				if (rootFolders != null && rootFolders.size() > 0) {
					LOG.trace("RootFolderFragment openImage getRootFolders size:" + rootFolders.size());

					for (RootFolder rootFolder : rootFolders) {
						if (rootFolder.getPath().equals(rootFolderPathItem.getFolderPath())) {
							intent.putExtra(ROOT_FOLDER_NAME, rootFolder.getName());
						}
					}
				}
			}
			if (currentFolder != null) {
				intent.putExtra(PATH, currentFolder.getFolderPath());
			}
			intent.putExtra(SORT_TYPE, sortType);
			intent.putExtra(SORT_ASC, isSortAsc);
			// The result comes back as IMAGEVIEWER_REQUEST, where deletions made in the viewer
			// lead to a reload.
			startActivityForResult(intent, IMAGEVIEWER_REQUEST);
		}

		// Non-image items go to openResourceItemHandler as a Message whose obj is the item. For
		// office documents, with office features on, a local copy is looked for under the user's
		// temp directory, in a subfolder named by the hash of the folder path, e.g.
		// temp/<hash>/report.docx. If that file exists and isNeedToShowDialog agrees, the conflict
		// dialog is shown and opening is left to it.
		private void openNoImage(ResourceItem item) {
			Message msg = new Message();
			msg.obj = item;
			if (Utils.isMsOfficeFeaturesEnabled() && currentFolder != null) {
				String ext = item.getExtension();
				String name = item.getName();

				String filePathTemp = Utils.getTempPathForUser(getActivity()) + "/" + Utils.generatePathHash(currentFolder.getFolderPath());
				String filePath = filePathTemp + "/" + name;

				if (Utils.fileExtIsOfficeDocument("." + ext)) {
					File file = new File(filePath);
					if (file.exists() && isNeedToShowDialog(file)) {
						updateFileConflictMSOfficeDialog(msg, file);
						return;
					}
				}
			}
			openResourceItemHandler.sendMessage(msg);
		}

		// Null items are ignored. Images go to the viewer together with the other images in the
		// folder; everything else goes through openNoImage.
		private void openResourceItem(ResourceItem item) {
			if (item != null && item.getType() == ResourceFilter.IMAGE) {
				openImage(item);

			} else if (item != null) {
				openNoImage(item);
			}
		}

		// In list mode only the row's checkbox is flipped, and the selection list is not changed
		// here. In grid mode the item's flag is flipped, the holder redrawn, and the change
		// reported to onResourceItemChangeSelectedState, which updates selectedItems and the
		// action mode.
		private void onClickInActionMode(View v) {
			if (LIST.equals(viewType)) {
				CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
				if (checkBox != null) {
					checkBox.setChecked(!(checkBox.isChecked()));
				}
			} else {
				if (v.getTag() != null ) {
					if (v.getTag() instanceof GridAdapter.ViewHolder) {
						GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(!(holder.getResourceItem().isSelected()));
							holder.update();
							onResourceItemChangeSelectedState(item);
						}
					} else if (v.getTag() instanceof SectionedGridAdapter.ViewHolder) {
						SectionedGridAdapter.ViewHolder holder = (SectionedGridAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(!(holder.getResourceItem().isSelected()));
							holder.update();
							onResourceItemChangeSelectedState(item);
						}
					}
				}
			}
		}

		// Opens a folder by replacing this fragment with a new instance. First it stores the new
		// folder in the application object under the right path type, which the new instance's
		// onCreateView reads back as its current folder. It also passes the matching root as
		// ROOT_PATH.
		private void onFolderClick(final ResourceItem item) {
			final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			final Fragment rootFolderFragment = new RootFolderFragment();
			Bundle args = new Bundle();
			ElrovelApplication app = ((ElrovelApplication)getActivity().getApplication());
			// Search results carry their full path, so here the clicked folder itself becomes
			// currentFolder and the root is found from its path. The root chosen is the first of
			// the files, common and backup roots whose path is a prefix of the folder path.
			if (item instanceof PathResourceItem) {
				PathResourceItem pathResourceItem = (PathResourceItem)item;
				currentFolder = new Folder(pathResourceItem.getName(), pathResourceItem.getPath(), pathResourceItem.getId(), currentFolder);

				String filesRootPath = null;
				RootFolder rootFolderFiles = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles);
				if (rootFolderFiles != null) {
					filesRootPath = rootFolderFiles.getPath();
				}
				String commonRootPath = null;
				RootFolder rootFolderCommon = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon);
				if (rootFolderCommon != null) {
					commonRootPath = rootFolderCommon.getPath();
				}
				String backupRootPath = null;
				RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
				if (rootFolderBackup != null) {
					backupRootPath = rootFolderBackup.getPath();
				}

				if (filesRootPath != null && currentFolder.getFolderPath().startsWith(filesRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getId()
							, null);
				} else if (commonRootPath != null && currentFolder.getFolderPath().startsWith(commonRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getId()
							, null);
				} else if (backupRootPath != null && currentFolder.getFolderPath().startsWith(backupRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getId()
							, null);
				}
				if (getActivity() instanceof SearchActivity) {
					app.setPath(PathType.PathTypeSearch, currentFolder);
					SearchActivity sa = (SearchActivity)getActivity();
					sa.setSearchString(null);
					sa.updateSearchView();
				} else if (filesRootPath != null && currentFolder.getFolderPath().startsWith(filesRootPath)) {
					app.setPath(PathType.PathTypeFiles, currentFolder);
				} else if (commonRootPath != null && currentFolder.getFolderPath().startsWith(commonRootPath)) {
					app.setPath(PathType.PathTypeCommon, currentFolder);
				} else if (backupRootPath != null && currentFolder.getFolderPath().startsWith(backupRootPath)) {
					app.setPath(PathType.PathTypeBackup, currentFolder);
				}
			} else {
				// Plain listing items carry only a name. The root is therefore worked out from the
				// folder being left, and the new folder's path is the listing's root path plus "/"
				// plus the name, e.g. /docs and reports give /docs/reports, with currentFolder as
				// the parent.
				String filesRootPath = null;
				RootFolder rootFolderFiles = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles);
				if (rootFolderFiles != null) {
					filesRootPath = rootFolderFiles.getPath();
				}
				String commonRootPath = null;
				RootFolder rootFolderCommon = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon);
				if (rootFolderCommon != null) {
					commonRootPath = rootFolderCommon.getPath();
				}
				String backupRootPath = null;
				RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
				if (rootFolderBackup != null) {
					backupRootPath = rootFolderBackup.getPath();
				}

				if (filesRootPath != null && currentFolder.getFolderPath().startsWith(filesRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getId()
							, null);
				} else if (commonRootPath != null && currentFolder.getFolderPath().startsWith(commonRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getId()
							, null);
				} else if (backupRootPath != null && currentFolder.getFolderPath().startsWith(backupRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getId()
							, null);
				}

				String itemNewPath = resources.getRootPath();
				itemNewPath += "/" + item.getName();
				Folder newFolder = new Folder(item.getName(), itemNewPath, item.getId(), currentFolder);
				// In SearchActivity the new folder replaces the search path and the search string
				// is cleared, so the next instance browses instead of searching. Elsewhere, the
				// prefix of the folder being left chooses the path type.
				if (getActivity() instanceof SearchActivity) {
					app.setPath(PathType.PathTypeSearch, newFolder);
					SearchActivity sa = (SearchActivity)getActivity();
					sa.setSearchString(null);
					sa.updateSearchView();
				} else if (filesRootPath != null && currentFolder.getFolderPath().startsWith(filesRootPath)) {
					app.setPath(PathType.PathTypeFiles, newFolder);
				} else if (commonRootPath != null && currentFolder.getFolderPath().startsWith(commonRootPath)) {
					app.setPath(PathType.PathTypeCommon, newFolder);
				} else if (backupRootPath != null && currentFolder.getFolderPath().startsWith(backupRootPath)) {
					app.setPath(PathType.PathTypeBackup, newFolder);
				}
			}
			args.putParcelable(ROOT_PATH, rootFolderPathItem);
			args.putString(RootFolderFragment.CUSTOM_TAG, getCustomTag());
			rootFolderFragment.setArguments(args);
			ft.replace(R.id.details, rootFolderFragment, getCustomTag());
			// Only in SearchActivity is the replacement added to the back stack, so Back can
			// return to the previous folder there.
			if (getActivity() instanceof SearchActivity) {
				ft.addToBackStack(null);
			}
			ft.commit();
		}

		// Resolves the item from the four possible holder types; a row without a holder or item is
		// ignored. Folders open only outside the action mode; inside it, any click toggles
		// selection.
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ResourceItem item = null;
			if (v != null && v.getTag() != null) {
				if (v.getTag() instanceof SectionedGridAdapter.ViewHolder) {
					SectionedGridAdapter.ViewHolder holder = (SectionedGridAdapter.ViewHolder)v.getTag();
					item = holder.getResourceItem();
				} else if (v.getTag() instanceof GridAdapter.ViewHolder) {
					GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder)v.getTag();
					item = holder.getResourceItem();
				} else if (v.getTag() instanceof ListAdapter.ViewHolder) {
					ListAdapter.ViewHolder holder = (ListAdapter.ViewHolder)v.getTag();
					item = holder.getResourceItem();
				} else if (v.getTag() instanceof SectionedListAdapter.ViewHolder) {
					SectionedListAdapter.ViewHolder holder = (SectionedListAdapter.ViewHolder)v.getTag();
					item = holder.getResourceItem();
				}
			}
			if (item == null) {
				return;
			}

			if (actionMode == null && item.getType() == ResourceFilter.FOLDER) {
				onFolderClick(item);
			} else if (actionMode != null) {
				onClickInActionMode(v);
			} else {
				openResourceItem(item);
			}
		}
	};
	/**
	 * A long press with no action mode open marks the item selected and consumes the event. Grid
	 * holders also report the change to onResourceItemChangeSelectedState, while for list holders
	 * only the holder is redrawn. With an action mode already open, the press is not consumed.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if (actionMode == null) {
				if (v.getTag() != null) {
					if (v.getTag() instanceof GridAdapter.ViewHolder) {
						GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(true);

							holder.update();
							onResourceItemChangeSelectedState(item);
						}
					} else if (v.getTag() instanceof SectionedGridAdapter.ViewHolder) {
						SectionedGridAdapter.ViewHolder holder = (SectionedGridAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(true);

							holder.update();
							onResourceItemChangeSelectedState(item);
						}
					} else if (v.getTag() instanceof ListAdapter.ViewHolder) {
						ListAdapter.ViewHolder holder = (ListAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(true);

							holder.update();
						}
					} else if (v.getTag() instanceof SectionedListAdapter.ViewHolder) {
						SectionedListAdapter.ViewHolder holder = (SectionedListAdapter.ViewHolder)v.getTag();
						ResourceItem item = holder.getResourceItem();
						if (item != null) {
							item.setSelected(true);

							holder.update();
						}
					}
				}
				return true;
			}
			return false;
		}

	};

	@Override
	public void onAttach(Activity activity) {
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onAttach");
		}
		super.onAttach(activity);
	}


	/**
	 * For a signed-out user the activity is finished and nothing else is set up. Otherwise the
	 * action bar shows an up arrow, handled as Back in onOptionsItemSelected, and this fragment
	 * adds options menu items.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onCreate");
		}
		super.onCreate(savedInstanceState);

		if ( !Settings.isUserAuthorized(getActivity())) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return;
		}

		menuEnabled = true;
		actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);
	}

	/**
	 * Nulling the field after dismissing makes a second call do nothing, and lets onResume adopt a
	 * different dialog.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Stores the first visible position into the cached contents of this folder, so a later
	 * instance can scroll back there in initFileBrowser or initSearchFileBrowser. In
	 * SearchActivity the cache key is the folder path followed by the query, e.g. "/docs" and
	 * "tax" hash "/docstax", the same key used when search results are cached. Elsewhere the key
	 * is the folder path alone, and which view is measured depends on grouping and view type.
	 */
	@Override
	public void onDestroy() {
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onDestroy");
		}
		int firstVisiblePosition = 0;
		ElrovelApplication app = ElrovelApplication.getApplication();
		if (getActivity() instanceof SearchActivity) {
			String key = null;
			if (currentFolder != null && currentFolder.getFolderPath() != null) {
				key = currentFolder.getFolderPath();
			}
			if (!TextUtils.isEmpty(query)) {
				if (key != null) {
					key += query;
				} else {
					key = query;
				}
			}
			if (!TextUtils.isEmpty(query)) {
				PathResourcesContent resourcesContent = ((PathResourcesContent)app.getData(key.hashCode(), false));
				if (resourcesContent != null) {
					if (gridView != null && viewType.equals(GRID)) {
						firstVisiblePosition = gridView.getRefreshableView().getFirstVisiblePosition();
					} else if (listView != null) {
						firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
					}
					resourcesContent.setVisiblePosition(firstVisiblePosition);
				}
			} else {
				if (key != null) {
					ResourcesContent resourcesContent = ((ResourcesContent)app.getData(key.hashCode(), false));
					if (resourcesContent != null) {
						if (gridView != null && viewType.equals(GRID)) {
							firstVisiblePosition = gridView.getRefreshableView().getFirstVisiblePosition();
						} else if (listView != null) {
							firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
						}
						resourcesContent.setVisiblePosition(firstVisiblePosition);
					}
				}
			}
		} else {
			if (currentFolder != null) {
				ResourcesContent resourcesContent = ((ResourcesContent)app.getData(currentFolder.getFolderPath().hashCode(), false));
				if (resourcesContent != null) {
					if (viewType.equals(GRID)) {
						if (isGroupByKind) {
							if (gridViewGroupByKind != null) {
								firstVisiblePosition = gridViewGroupByKind.getRefreshableView().getFirstVisiblePosition();
							}
						} else {
							if (gridView != null) {
								firstVisiblePosition = gridView.getRefreshableView().getFirstVisiblePosition();
							}
						}
					} else {
						if (isGroupByKind) {
							if (listViewGroupByKind != null) {
								firstVisiblePosition = listViewGroupByKind.getRefreshableView().getFirstVisiblePosition();
							}
						} else {
							if (listView != null) {
								firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
							}
						}
					}
					resourcesContent.setVisiblePosition(firstVisiblePosition);
				}
			}
		}
		super.onDestroy();

		// Disposing the last permission subscription keeps its result from reaching a fragment
		// that is being destroyed.
		if (permissionRequest != null) {
			permissionRequest.dispose();
		}
	}

	/**
	 * Sets up state before inflating: hides the keyboard, loads the user settings, resolves the
	 * root and current folder and restores request ids, then builds the views. For a signed-out
	 * user it finishes the activity and returns null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			if (getActivity().getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onCreateView");
		}
		// Must run before initViews, which picks the layout from the viewType set here.
		initSortFilterSettings();

		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "viewType:" + viewType);
		}

		// Outside SearchActivity, the path of this argument selects which remembered path is
		// restored, so it must be present there.
		rootFolderPathItem = (Folder)getArguments().getParcelable(ROOT_PATH);
		if (Config.NEED_LOG && rootFolderPathItem != null && rootFolderPathItem.getFolderPath() != null) {
			Log.d(this.getClass().getName(), "rootFolderPath:" + rootFolderPathItem.getFolderPath());
		}

		ElrovelApplication app = ElrovelApplication.getApplication();
		if ( !Settings.isUserAuthorized(getActivity())) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return null;
		}

		String filesRootPath = null;
		RootFolder rootFolderFiles = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles);
		if (rootFolderFiles != null) {
			filesRootPath = rootFolderFiles.getPath();
		}
		String commonRootPath = null;
		RootFolder rootFolderCommon = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon);
		if (rootFolderCommon != null) {
			commonRootPath = rootFolderCommon.getPath();
		}
		String backupRootPath = null;
		RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
		if (rootFolderBackup != null) {
			backupRootPath = rootFolderBackup.getPath();
		}

		// In SearchActivity the current folder is the remembered search path, and the root is
		// recomputed by prefix. Elsewhere, the exact path of the root argument decides whether the
		// files, common or backup path is restored.
		if (getActivity() instanceof SearchActivity) {
			currentFolder = app.getPath(PathType.PathTypeSearch);
			if (currentFolder != null && currentFolder.getFolderPath() != null) {
				if (filesRootPath != null && currentFolder.getFolderPath().startsWith(filesRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles).getId()
							, null);
				} else if (commonRootPath != null && currentFolder.getFolderPath().startsWith(commonRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon).getId()
							, null);
				} else if (backupRootPath != null && currentFolder.getFolderPath().startsWith(backupRootPath)) {
					rootFolderPathItem = new Folder(app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getName()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getPath()
							, app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup).getId()
							, null);
				}
			}
		} else {
			if (rootFolderPathItem.getFolderPath().equals(filesRootPath)) {
				currentFolder = app.getPath(PathType.PathTypeFiles);
			} else if (rootFolderPathItem.getFolderPath().equals(commonRootPath)) {
				currentFolder = app.getPath(PathType.PathTypeCommon);
			} else if (rootFolderPathItem.getFolderPath().equals(backupRootPath)) {
				currentFolder = app.getPath(PathType.PathTypeBackup);
			}
		}
		if (Config.NEED_LOG && currentFolder != null) {
			Log.d(this.getClass().getName(), "path:" + currentFolder);
		}
		// With nothing remembered, or with a remembered path equal to the root's, the view opens
		// at the root, and the root Folder object itself becomes currentFolder.
		if (currentFolder == null
				|| (currentFolder != null && currentFolder.getFolderPath() != null && currentFolder.getFolderPath().equals(rootFolderPathItem.getFolderPath()))) {
			currentFolder = rootFolderPathItem;
			isRoot = true;
		} else {
			isRoot = false;
		}

		// Writes the resolved folder back, so the remembered path matches what is on screen. In
		// SearchActivity the search box is also filled from the "query" argument.
		if (getActivity() instanceof SearchActivity) {
			app.setPath(PathType.PathTypeSearch, currentFolder);
			SearchActivity sa = (SearchActivity)getActivity();
			if (getArguments() != null) {
				sa.setSearchString(getArguments().getString("query"));
				sa.updateSearchView();
			}
		} else {
			if (rootFolderPathItem.getFolderPath().equals(filesRootPath)) {
				app.setPath(PathType.PathTypeFiles, currentFolder);
			} else if (rootFolderPathItem.getFolderPath().equals(commonRootPath)) {
				app.setPath(PathType.PathTypeCommon, currentFolder);
			} else if (rootFolderPathItem.getFolderPath().equals(backupRootPath)) {
				app.setPath(PathType.PathTypeBackup, currentFolder);
			}
		}

		// The tag is read from the arguments on every creation, so it survives recreation without
		// saved state.
		customTag = this.getArguments().getString(RootFolderFragment.CUSTOM_TAG);
		// Restores request ids from before recreation. An id the executor no longer reports as
		// pending is set to -1, and the folder's cached contents are dropped so the listing is
		// fetched fresh. A listing request drops the cache whether or not it is still pending; if
		// it is pending, fetchResources will not send another and its answer is awaited instead.
		if (savedInstanceState != null) {
			getResourcesRequestId = savedInstanceState.getLong(GET_RESOURCES_REQUEST_ID, -1);
			createFolderRequestId = savedInstanceState.getLong(CREATE_FOLDER_REQUEST_ID, -1);
			moveRequestId = savedInstanceState.getLong(MOVE_REQUEST_ID, -1);
			renameRequestId = savedInstanceState.getLong(RENAME_REQUEST_ID, -1);
			deleteRequestId = savedInstanceState.getLong(DELETE_REQUEST_ID, -1);
			searchResourcesRequestId = savedInstanceState.getLong(SEARCH_REQUEST_ID, -1);
			getShareInfoRequestId = savedInstanceState.getLong(GET_SHARE_INFO_REQUEST_ID, -1);
			updateShareInfoRequestId = savedInstanceState.getLong(UPDATE_SHARE_INFO_REQUEST_ID, -1);
			createShareRequestId = savedInstanceState.getLong(CREATE_SHARE_REQUEST_ID, -1);
			deleteShareRequestId = savedInstanceState.getLong(DELETE_SHARE_REQUEST_ID, -1);
			resourceItemToShare = savedInstanceState.getParcelable(RESOURCE_ITEM_TO_SHARE);

			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "moveRequestId:" + moveRequestId + ",getResourcesRequestId:" + getResourcesRequestId);
			}
			if (getResourcesRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(getResourcesRequestId)) {
					getResourcesRequestId = -1;
					if (Config.NEED_LOG) {
						Log.d(this.getClass().getName(), "getResourcesRequestId not pending:" + getResourcesRequestId);
					}
					app.removeData(currentFolder.getFolderPath().hashCode());
				} else {
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (createFolderRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(createFolderRequestId)) {
					createFolderRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (moveRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(moveRequestId)) {
					moveRequestId = -1;
					if (Config.NEED_LOG) {
						Log.d(this.getClass().getName(), "moveRequestId not pending:" + moveRequestId);
					}
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (renameRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(renameRequestId)) {
					renameRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (deleteRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(deleteRequestId)) {
					deleteRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (searchResourcesRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(searchResourcesRequestId)) {
					searchResourcesRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (getShareInfoRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(getShareInfoRequestId)) {
					getShareInfoRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (updateShareInfoRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(updateShareInfoRequestId)) {
					updateShareInfoRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (createShareRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(createShareRequestId)) {
					createShareRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			if (deleteShareRequestId != -1) {
				if ( !app.getCommandProcessExecutorHelper().isPending(deleteShareRequestId)) {
					deleteShareRequestId = -1;
					app.removeData(currentFolder.getFolderPath().hashCode());
				}
			}
			// The share item is kept only while some share request may still answer.
			if (getShareInfoRequestId == -1
					&& updateShareInfoRequestId == -1
					&& createShareRequestId == -1
					&& deleteShareRequestId == -1) {
				resourceItemToShare = null;
			}
		}

		return initViews(inflater, container);
	}

	/**
	 * Inflates the layout for viewType and wires the buttons it contains. Each lookup is
	 * null-checked, since it may find nothing in a layout. populateViewForOrientation also calls
	 * this to rebuild the view in place.
	 */
	private View initViews(LayoutInflater inflater, ViewGroup container) {
		ElrovelApplication app = ElrovelApplication.getApplication();
		View v;

		if (GRID.equalsIgnoreCase(viewType)) {
			v = inflater.inflate(R.layout.root_folder_fragment_type_grid, container, false);
			// The toggle shows the mode it switches to: the list icon in the grid layout and the
			// grid icon in the list layout.
			ActionButton actionButtonListMode = (ActionButton)v.findViewById(R.id.btn_change_list_mode);
			if (actionButtonListMode != null) {
				actionButtonListMode.setOnClickListener(this);
				actionButtonListMode.setImageResource(R.drawable.action_button_list);
				actionButtonListMode.setToastText(R.string.action_button_list);
			}
			footer = (LinearLayout)v.findViewById(R.id.footer);
			footer2 = (LinearLayout)v.findViewById(R.id.footer2);
			gridView = (PullToRefreshGridView)v.findViewById(R.id.grid);
			gridViewGroupByKind = (PullToRefreshNiceGridView)v.findViewById(R.id.grid_group_by_kind);
		} else {
			v = inflater.inflate(R.layout.root_folder_fragment_type_list, container, false);
			ActionButton actionButtonListMode = (ActionButton)v.findViewById(R.id.btn_change_list_mode);
			if (actionButtonListMode != null) {
				actionButtonListMode.setOnClickListener(this);
				actionButtonListMode.setImageResource(R.drawable.action_button_grid);
				actionButtonListMode.setToastText(R.string.action_button_grid);
			}
			footer = (LinearLayout)v.findViewById(R.id.footer);
			footer2 = (LinearLayout)v.findViewById(R.id.footer2);
			listView = (PullToRefreshListView)v.findViewById(R.id.list);
			listViewGroupByKind = (PullToRefreshStickyListView)v.findViewById(R.id.list_group_by_kind);
		}
		uploadButton = (ImageButton)v.findViewById(R.id.btn_upload);
		// In MainPageActivity, uploading into a folder under the backup upload path is off.
		// indexOf(...) == 0 is a prefix test, so with upload path /B the folder /B/photos counts
		// as under it.
		if (uploadButton != null && getActivity() instanceof MainPageActivity) {
			if (app.getBackupHelper().getUploadPath() != null
					&& currentFolder.getFolderPath().indexOf(app.getBackupHelper().getUploadPath()) == 0) {
				uploadButton.setEnabled(false);
			} else {
				uploadButton.setEnabled(true);
				uploadButton.setOnClickListener(this);
			}
		}

		createFolderButton = (ImageButton)v.findViewById(R.id.btn_create_folder);
		if (createFolderButton != null) {
			createFolderButton.setOnClickListener(this);
		}
		if (createFolderButton != null && getActivity() instanceof MainPageActivity) {
			if (app.getBackupHelper().getUploadPath() != null
					&& currentFolder.getFolderPath().indexOf(app.getBackupHelper().getUploadPath()) == 0) {
				createFolderButton.setEnabled(false);
			} else {
				createFolderButton.setEnabled(true);
				uploadButton.setOnClickListener(this);
			}
		}

		moveButton = (ImageButton)v.findViewById(R.id.btn_move);
		if (moveButton != null) {
			moveButton.setOnClickListener(this);
		}

		renameButton = (ImageButton)v.findViewById(R.id.btn_rename);
		if (renameButton != null) {
			renameButton.setOnClickListener(this);
		}

		deleteButton = (ImageButton)v.findViewById(R.id.btn_delete);
		if (deleteButton != null) {
			deleteButton.setOnClickListener(this);
		}

		shareButton = (ImageButton)v.findViewById(R.id.btn_share);
		if (shareButton != null) {
			shareButton.setOnClickListener(this);
		}

		offlineButton = (ImageButton)v.findViewById(R.id.btn_add_to_offline);
		if (offlineButton != null) {
			offlineButton.setOnClickListener(this);
		}

		// Tells the activity which drop-down entry and folder name to show; the root shows no
		// name. position stays -1 for any tag not listed.
		if (getActivity() instanceof MainPageActivity) {
			MainPageActivity ma = (MainPageActivity)getActivity();
			int position = -1;
			if ("ONLINE_DRIVE_FRAGMENT_TAG".equals(customTag)) {
				position = 5;
			} else if ("COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
				position = MainPageActivity.indexOfComputerBackup;
				if (renameButton != null) {
					renameButton.setEnabled(false);
				}
				if (moveButton != null) {
					moveButton.setEnabled(false);
				}
				if (createFolderButton != null) {
					createFolderButton.setEnabled(false);
				}
				if (uploadButton != null) {
					uploadButton.setEnabled(false);
				}
				if (deleteButton != null) {
					deleteButton.setEnabled(false);
				}
			} else if ("COMMON_FRAGMENT_TAG".equals(customTag)) {
				position = MainPageActivity.indexOfCommon;
			}
			if (isRoot) {
				ma.updateDropDown(position, null);
			} else {
				ma.updateDropDown(position, currentFolder.getFolderName());
			}
		} else if (getActivity() instanceof SearchActivity) {
			SearchActivity sa = (SearchActivity)getActivity();
			if (currentFolder != null) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(currentFolder.getFolderName());
			} else {
				sa.updateTitle();
			}
			if (getArguments() != null) {
				query = getArguments().getString("query");
			}
			if (createFolderButton != null) {
				createFolderButton.setVisibility(View.GONE);
			}
			if (currentFolder != null && query == null) {
				if (uploadButton != null) {
					uploadButton.setVisibility(View.VISIBLE);
					uploadButton.setEnabled(true);
					uploadButton.setOnClickListener(this);
				}
			} else {
				if (uploadButton != null) {
					uploadButton.setVisibility(View.GONE);
				}
			}
		}

		sortButton = (ImageButton)v.findViewById(R.id.btn_sort);
		if (sortButton != null) {
			sortButton.setOnClickListener(this);
		}
		return v;
	}

	/**
	 * Chooses between cached and fresh contents once the view exists. The selection is reset, then
	 * replaced by the saved selection after recreation, and updateActionMode reopens the action
	 * mode for it. Search mode and folder mode each try the cache first; on a miss the adapters
	 * are built and the first request is sent.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		allResourceItems.clear();
		selectedItems.clear();

		if (savedInstanceState != null) {
			selectedItems = savedInstanceState.getParcelableArrayList(SELECTED_ITEMS);
		}
		updateActionMode();

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		showDialog = false;

		if ( !TextUtils.isEmpty(query)) {
			if ( !initSearchFileBrowser()) {
				prepareSearchFileBrowser();
				fetchResources();
			}
		} else {
			if ( !initFileBrowser()) {
				// Grouped listings arrive as one large request, so only they set showDialog and
				// show a progress dialog here.
				if (isGroupByKind) {
					showDialog = true;
					prepareFileBrowserGroupByKind();
				} else {
					prepareFileBrowserNoGroup();
				}
				fetchResources();
			}
		}
	}

	/**
	 * Adds the normal menu only while no action mode is open; the action mode builds its own menu
	 * in onPrepareActionMode. Items are enabled through setMenuItemsEnabled, so a failed listing
	 * disables them too.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (actionMode == null) {
			inflater.inflate(R.menu.root_folder_fragment_menu_normal, menu);

			MenuItem changeViewTypeMenuItem = menu.findItem(R.id.change_list_mode);
			if (changeViewTypeMenuItem != null) {
				if (GRID.equals(viewType)) {
					changeViewTypeMenuItem.setIcon(R.drawable.action_button_list);
				} else {
					changeViewTypeMenuItem.setIcon(R.drawable.action_button_grid);
				}
			}

			// Search mode never offers create folder. It offers upload only when browsing a folder
			// without a query, matching the footer buttons set in initViews.
			if (getActivity() instanceof SearchActivity) {
				MenuItem ci = menu.findItem(R.id.create_folder);
				if (ci != null) {
					menu.removeItem(ci.getItemId());
				}
				if (currentFolder == null || query != null) {
					MenuItem ui = menu.findItem(R.id.upload);
					if (ui != null) {
						menu.removeItem(ui.getItemId());
					}
				}
			}

			setMenuItemsEnabled(menu, menuEnabled);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Up is treated as Back, so the activity's back handling decides where it leads. The other
	 * items share their handlers with the footer buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.change_list_mode:
				if (GRID.equals(viewType)) {
					handleOnClickShowList();
				} else {
					handleOnClickShowGrid();
				}
				return true;
			case R.id.create_folder:
				handleOnClickCreateFolder();
				return true;
			case R.id.sort:
				handleOnClickSort();
				return true;
			case R.id.upload:
				handleOnClickUpload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Only RESULT_OK results are handled, so a cancelled picker or viewer changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case MOVE_REQUEST:
					// Every selected item is moved into the chosen folder under its own name,
					// using three parallel lists. For example, items a and b with folder F give
					// ids [a, b], names [name of a, name of b] and folders [F, F]. Nothing is sent
					// while an earlier move is pending.
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("folder_id")) {
						String folderId = data.getExtras().getString("folder_id");
						if (moveRequestId < 0) {
							ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
							ArrayList<String> itemIds = new ArrayList<>();
							ArrayList<String> newFolders = new ArrayList<>();
							ArrayList<String> newNames = new ArrayList<>();
							for (ResourceItem item:selectedItems) {
								itemIds.add(item.getId());
								newFolders.add(folderId);
								newNames.add(item.getName());
							}
							moveRequestId = ResourceContentsHelper.moveResources(app.getApplicationContext(), itemIds, newNames, newFolders);
							showDialog = true;
							if (showDialog) {
								dismissDialog();
								dialog = Utils.createProgressDialog(getActivity(), MOVE_REQUEST_ID);
								if (dialog != null) {
									dialog.show(getActivity().getSupportFragmentManager(), MOVE_REQUEST_ID);
								}
							}
						}
					}
					break;
				case UPLOAD_REQUEST:
					break;
				// The viewer returns its deletions in "delete_items". Any non-empty list clears
				// the view and reloads the folder, through the endless adapter in flat mode.
				case IMAGEVIEWER_REQUEST:
					if (data != null) {
						ArrayList<String> deleteItems = data.getStringArrayListExtra("delete_items");
						if (deleteItems != null && deleteItems.size() > 0) {
							if ( !clearAndUpdateEmptyAdapters()) {
								fetchResources();
							}
						}
					}
					break;
				// Saving to a local folder sends the first selected item to the open handler, with
				// the chosen directory under "path_to_folder". handleDownloadFile checks that same
				// key before leaving edit mode and scanning the saved file into the gallery.
				case PICK_FOLDER_REQUEST:
					if (data != null && data.getExtras() != null && data.getExtras().containsKey("dir")) {
						String pathToFolder = data.getStringExtra("dir");
						Message msg = new Message();
						msg.obj = selectedItems.get(0);
						Bundle b = new Bundle();
						b.putString("path_to_folder", pathToFolder);
						msg.setData(b);
						openResourceItemHandler.sendMessage(msg);
					}
					break;
			}
		}
	}

	/**
	 * Rebuilds the view from cached contents for the current folder and returns true. It returns
	 * false when nothing is cached, or when the cache was built with another sort type, direction
	 * or grouping; in that case the stale entry is removed and the caller fetches. The check
	 * compares against userSettings, not the fields.
	 */
	private boolean initFileBrowser() {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		resources = ((ResourcesContent)app.getData(currentFolder.getFolderPath().hashCode(), false));
		if (resources == null) {
			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "initFileBrowser == null");
			}
			return false;
		}
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "initFileBrowser != null");
		}
		if (resources.getSortType() != userSettings.getSortType() || resources.isSortAsc() != userSettings.isSortAsc()
				|| resources.isGroupByKind() != userSettings.isGroupByKind()) {
			app.removeData(currentFolder.getFolderPath().hashCode());
			return false;
		}

		setButtonsEnabled(footer, true);
		setButtonsEnabled(footer2, true);
		menuEnabled = true;
		map.clear();
		tempResourceItems.clear();
		allResourceItems.clear();
		if (isGroupByKind) {
			prepareFileBrowserGroupByKind();
		} else {
			prepareFileBrowserNoGroup();
		}
		updateFileBrowserData();
		updateActionMode();
		// Scroll position is restored from the cache. The pull mode is set to manual-only around
		// setSelection, and a posted runnable puts it back to pull-from-start on a later pass of
		// the main thread's message loop.
		if (viewType.equals(GRID)) {
			if (isGroupByKind) {
				if (gridViewGroupByKind != null) {
					gridViewGroupByKind.getRefreshableView().setSelection(resources.getVisiblePosition());
					gridViewGroupByKind.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
					gridViewGroupByKind.post(new Runnable() {
						@Override
						public void run() {
							gridViewGroupByKind.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					});
				}
			} else {
				if (gridView != null) {
					gridView.getRefreshableView().setSelection(resources.getVisiblePosition());
					gridView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
					gridView.post(new Runnable() {
						@Override
						public void run() {
							gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					});
				}
			}
		} else {
			if (isGroupByKind) {
				if (listViewGroupByKind != null) {
					listViewGroupByKind.getRefreshableView().setSelection(resources.getVisiblePosition());
					listViewGroupByKind.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
					listViewGroupByKind.post(new Runnable() {
						@Override
						public void run() {
							listViewGroupByKind.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					});
				}
			} else {
				if (listView != null) {
					listView.getRefreshableView().setSelection(resources.getVisiblePosition());
					listView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					});
				}
			}
		}
		return true;
	}

	/**
	 * Works like initFileBrowser but for search results, keyed by the folder path followed by the
	 * query. Grouping is not compared, because search mode never groups.
	 */
	private boolean initSearchFileBrowser() {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		String key = null;
		if (currentFolder != null && currentFolder.getFolderPath() != null) {
			key = currentFolder.getFolderPath();
			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "initSearchFileBrowser path:" + currentFolder);
			}
		}
		if ( !TextUtils.isEmpty(query)) {
			if (key != null) {
				key = key + query;
			} else {
				key = query;
			}
			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "initSearchFileBrowser query:" + query);
			}
		}
		searchResources = ((PathResourcesContent)app.getData(key.hashCode(), false));
		if (searchResources == null) {
			return false;
		}
		if (searchResources.getSortType() != userSettings.getSortType() || searchResources.isSortAsc() != userSettings.isSortAsc()) {
			app.removeData(key.hashCode());
			return false;
		}

		setButtonsEnabled(footer, true);
		setButtonsEnabled(footer2, true);
		menuEnabled = true;
		tempResourceItems.clear();
		allResourceItems.clear();
		prepareSearchFileBrowser();
		updateSearchFileBrowserData();
		updateActionMode();
		if (gridView != null && viewType.equals(GRID)) {
			gridView.getRefreshableView().setSelection(searchResources.getVisiblePosition());
			gridView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
			gridView.post(new Runnable() {
				@Override
				public void run() {
					gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			});
		} else if (listView != null) {
			listView.getRefreshableView().setSelection(searchResources.getVisiblePosition());
			listView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			});
		}
		return true;
	}

	/**
	 * Appends the items of resources to map, to tempResourceItems and then to allResourceItems.
	 * Callers clear tempResourceItems first; otherwise the earlier batch would be added again.
	 * Grouped mode only refreshes the sectioned adapter, while flat mode tells the endless adapter
	 * whether more rows exist.
	 */
	private void updateFileBrowserData() {
		if (resources.getResourceItems() != null && resources.getResourceItems().size() > 0) {
			for (ResourceItem item:resources.getResourceItems()) {
				if (isGroupByKind) {
					// Items are bucketed by ordered type, one section per kind, and each bucket is
					// created on first use.
					int type = OrderedResourceFilter.getOrderedType(item.getType());
					if (map.indexOfKey(type) < 0) {
						map.put(type, new ArrayList<ResourceItem>());
					}
					map.get(type).add(item);
				} else {
					if (map.size() == 0) {
						map.put(0, new ArrayList<ResourceItem>());
					}
					map.get(0).add(item);
				}
				tempResourceItems.add(item);
			}
		}
		allResourceItems.addAll(tempResourceItems);
		updateEmptyView();
		if (isGroupByKind) {
			if (GRID.equalsIgnoreCase(viewType)) {
				gridGroupByKindAdapter.notifyDataSetChanged();
			} else {
				listGroupByKindAdapter.notifyDataSetChanged();
			}
		} else {
			// For example, 30 items loaded out of 75 gives isMore true, so a further page can be
			// requested; 75 out of 75 gives false.
			boolean isMore = (allResourceItems.size() < resources.getTotalRowCount());
			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "isMore:" + isMore + ",allResourceItems.size():" + allResourceItems.size() + ",total row count:"
						+ resources.getTotalRowCount());
			}
			itemsReadyListener.onItemsReady(isMore);
		}
	}

	/**
	 * A new empty-folder text is inflated on each call and set on the view in use. When items are
	 * present, the empty view is removed.
	 */
	private void updateEmptyView() {
		if (allResourceItems.size() == 0) {
			TextView emptyTextView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.empty_folder, (ViewGroup)getView(), false);
			if (LIST.equals(viewType)) {
				if (isGroupByKind) {
					listViewGroupByKind.setEmptyView(emptyTextView);
				} else {
					listView.setEmptyView(emptyTextView);
				}
			} else {
				if (isGroupByKind) {
					gridViewGroupByKind.setEmptyView(emptyTextView);
				} else {
					gridView.setEmptyView(emptyTextView);
				}
			}
		} else {
			if (LIST.equals(viewType)) {
				if (isGroupByKind) {
					listViewGroupByKind.setEmptyView(null);
				} else {
					listView.setEmptyView(null);
				}
			} else {
				if (isGroupByKind) {
					gridViewGroupByKind.setEmptyView(null);
				} else {
					gridView.setEmptyView(null);
				}
			}
		}
	}

	/**
	 * Search results are always flat, so the items only go to the lists, and isMore is computed
	 * from the search total.
	 */
	private void updateSearchFileBrowserData() {
		if (searchResources.getResourceItems() != null && searchResources.getResourceItems().size() > 0) {
			for (PathResourceItem item:searchResources.getResourceItems()) {
				tempResourceItems.add(item);
			}
		}
		allResourceItems.addAll(tempResourceItems);
		updateEmptyView();
		boolean isMore = (allResourceItems.size() < searchResources.getTotalRowCount());
		itemsReadyListener.onItemsReady(isMore);
	}

	/**
	 * Switches to list view by saving the choice in the settings row and replacing this fragment
	 * with a new instance, which reads the setting in initSortFilterSettings. A failed database
	 * update is printed only when logging is on, and the replacement still goes ahead.
	 */
	private void handleOnClickShowList() {
		if (getActivity() == null) {
			return;
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		// In SearchActivity the top back stack entry is popped first. The replacement is added to
		// the back stack only when the manager still reports entries.
		if (getActivity() instanceof SearchActivity) {
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			}
		}
		FragmentTransaction ft = fm.beginTransaction();
		Fragment rootFolderFragment = new RootFolderFragment();
		try {
			userSettings.setViewTypeIsList(true);
			userSettingsDao.update(userSettings);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
			}
		}
		Bundle args = new Bundle();
		args.putParcelable(ROOT_PATH, rootFolderPathItem);
		args.putString(RootFolderFragment.CUSTOM_TAG, getCustomTag());
		// The FILTER and query arguments are carried over, so a search keeps its filter and search
		// terms in the new view type.
		if (getArguments() != null && getArguments().containsKey("FILTER")) {
			args.putInt("FILTER", getArguments().getInt("FILTER"));
		}
		if (getActivity() instanceof SearchActivity) {
			args.putString("query", query);
		}
		rootFolderFragment.setArguments(args);
		ft.replace(R.id.details, rootFolderFragment, getCustomTag());
		if (getActivity() instanceof SearchActivity) {
			if (fm.getBackStackEntryCount() > 0) {
				ft.addToBackStack(null);
			}
		}
		ft.commit();
	}

	/**
	 * Mirror of handleOnClickShowList, with the list flag stored as false.
	 */
	private void handleOnClickShowGrid() {
		if (getActivity() == null) {
			return;
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (getActivity() instanceof SearchActivity) {
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			}
		}
		FragmentTransaction ft = fm.beginTransaction();
		Fragment rootFolderFragment = new RootFolderFragment();
		try {
			userSettings.setViewTypeIsList(false);
			userSettingsDao.update(userSettings);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
			}
		}
		Bundle args = new Bundle();
		args.putParcelable(ROOT_PATH, rootFolderPathItem);
		args.putString(RootFolderFragment.CUSTOM_TAG, getCustomTag());
		if (getArguments() != null && getArguments().containsKey("FILTER")) {
			args.putInt("FILTER", getArguments().getInt("FILTER"));
		}
		if (getActivity() instanceof SearchActivity) {
			args.putString("query", query);
		}
		rootFolderFragment.setArguments(args);
		ft.replace(R.id.details, rootFolderFragment, getCustomTag());
		if (getActivity() instanceof SearchActivity) {
			if (fm.getBackStackEntryCount() > 0) {
				ft.addToBackStack(null);
			}
		}
		ft.commit();
	}

	/**
	 * Asks for the storage permissions first, and the upload chooser opens only when all are
	 * granted. A permanent denial shows a settings dialog; a denial that may still be explained
	 * shows nothing.
	 */
	private void handleOnClickUpload() {
		if (getActivity() == null) {
			return;
		}

		permissionRequest = rxPermissions
				.requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
				.subscribe(permission -> {
					// will emit 1 Permission object if all permissions are granted or 1 Permission object with
					// granted == false if permissions are denied permanently.
					if (permission.granted) {
						AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("")
								.setItems(R.array.upload_file_dialog, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Choice 0 starts media upload and choice 1 file upload,
										// both into the current folder's path and id. Their
										// UPLOAD_REQUEST results are not used.
										switch (which) {
											case 0: {
												Intent intent = new Intent(getActivity().getApplicationContext(), UploadMediaActivity.class);
												intent.putExtra(UPLOAD_PATH_KEY, currentFolder.getFolderPath());
												intent.putExtra(UPLOAD_FOLDER_ID_KEY, currentFolder.getFolderId());
												startActivityForResult(intent, UPLOAD_REQUEST);
												break;
											}
											case 1: {
												Intent intent = new Intent(getActivity().getApplicationContext(), UploadFilesActivity.class);
												intent.putExtra(UPLOAD_PATH_KEY, currentFolder.getFolderPath());
												intent.putExtra(UPLOAD_FOLDER_ID_KEY, currentFolder.getFolderId());
												startActivityForResult(intent, UPLOAD_REQUEST);
												break;
											}
										}
									}
								}).create();
						dialog.show();
					} else if (!permission.shouldShowRequestPermissionRationale) {
						PermissionUtils.showSettingsAlertDialog(getContext(),
								getString(R.string.app_name),
								getString(R.string.storage_permission_denied_rationale));
					}
				});
	}

	/**
	 * The new name comes back through onCreateDialog, which sends the request.
	 */
	private void handleOnClickCreateFolder() {
		if (getActivity() == null) {
			return;
		}
		CreateFolderDialogFragment dialog = CreateFolderDialogFragment.newInstance();
		dialog.setCreateFolderDialogListener(this);
		dialog.show(getFragmentManager(), CREATE_FOLDER_DIALOG_TAG);
	}

	/**
	 * Nothing happens without a selection. The message distinguishes one folder, one file and
	 * several items; confirming calls onDeleteResources.
	 */
	private void handleOnClickDelete() {
		if (getActivity() == null) {
			return;
		}

		if (selectedItems == null || selectedItems.size() <= 0) {
			return;
		}
		String message;
		if (selectedItems.size() == 1) {
			if (selectedItems.get(0).getType() == ResourceFilter.FOLDER) {
				message = getString(R.string.delete_resources_alert_delete_folder);
			} else {
				message = getString(R.string.delete_resources_alert_delete_file);
			}
		} else {
			message = getString(R.string.delete_resources_alert_delete_resources);
		}
		DeleteResourcesDialogFragment dialog = DeleteResourcesDialogFragment.newInstance(message);
		dialog.setOnDeleteResourcesDialogListener(this);
		dialog.show(getFragmentManager(), DELETE_RESOURCES_DIALOG_TAG);
	}

	/**
	 * The chosen folder id returns under MOVE_REQUEST, and onActivityResult then sends the move.
	 */
	private void handleOnClickMove() {
		if (getActivity() == null) {
			return;
		}

		if (getActivity() != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ChooseDestinationActivity.class);
			startActivityForResult(intent, MOVE_REQUEST);
		}
	}

	/**
	 * The helper gets a copy of the selection, so clearing selectedItems afterwards does not empty
	 * the list it was given. The items are deselected and the action mode closes once the download
	 * is handed over.
	 */
	private void handleOnClickOffline() {
		if (getActivity() == null) {
			return;
		}

		if (selectedItems == null || selectedItems.size() <= 0) {
			return;
		}
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		ArrayList<ResourceItem> items = new ArrayList<>();
		items.addAll(selectedItems);
		app.getOfflineHelper().downloadOfflineItems(getActivity(), items, currentFolder != null ? currentFolder.getFolderPath() : null);
		for (ResourceItem item:selectedItems) {
			item.setSelected(false);
		}
		selectedItems.clear();
		updateActionMode();
		updateAdapters();
	}

	/**
	 * Needs a selection and the storage permissions. A local folder is then picked, and the result
	 * is handled as PICK_FOLDER_REQUEST.
	 */
	private void handleOnClickSave() {
		if (getActivity() == null) {
			return;
		}

		if (selectedItems == null || selectedItems.size() <= 0) {
			return;
		}
		permissionRequest = rxPermissions
				.requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
				.subscribe(permission -> {
			if (permission.granted) {
				startActivityForResult(new Intent(getActivity().getApplicationContext(), PickFolderActivity.class), PICK_FOLDER_REQUEST);
			} else if ( !permission.shouldShowRequestPermissionRationale) {
				PermissionUtils.showSettingsAlertDialog(getContext(),
						getString(R.string.app_name),
						getString(R.string.storage_permission_denied_rationale));
			}
		});
	}

	/**
	 * The radio button ids and the text label ids map to the same sort; for example,
	 * sort_size_desc and sort_text_size_desc both set SIZE descending, which fetchResources sends
	 * as "size desc". Both the settings row and the fields are updated, and a database failure is
	 * ignored. The list is then cleared and reloaded, even for an id that matches no case.
	 */
	private void handleOnClickSortOption(int id) {
		if (getActivity() == null) {
			return;
		}

		try {
			switch (id) {
				case R.id.sort_date_asc:
				case R.id.sort_text_date_asc:
					userSettings.setSortType(UserSettings.SortType.DATE);
					userSettings.setSortAsc(true);
					sortType = UserSettings.SortType.DATE;
					isSortAsc = true;
					break;
				case R.id.sort_date_desc:
				case R.id.sort_text_date_desc:
					userSettings.setSortType(UserSettings.SortType.DATE);
					userSettings.setSortAsc(false);
					sortType = UserSettings.SortType.DATE;
					isSortAsc = false;
					break;
				case R.id.sort_name_asc:
				case R.id.sort_text_name_asc:
					userSettings.setSortType(UserSettings.SortType.NAME);
					userSettings.setSortAsc(true);
					sortType = UserSettings.SortType.NAME;
					isSortAsc = true;
					break;
				case R.id.sort_name_desc:
				case R.id.sort_text_name_desc:
					userSettings.setSortType(UserSettings.SortType.NAME);
					userSettings.setSortAsc(false);
					sortType = UserSettings.SortType.NAME;
					isSortAsc = false;
					break;
				case R.id.sort_size_asc:
				case R.id.sort_text_size_asc:
					userSettings.setSortType(UserSettings.SortType.SIZE);
					userSettings.setSortAsc(true);
					sortType = UserSettings.SortType.SIZE;
					isSortAsc = true;
					break;
				case R.id.sort_size_desc:
				case R.id.sort_text_size_desc:
					userSettings.setSortType(UserSettings.SortType.SIZE);
					userSettings.setSortAsc(false);
					sortType = UserSettings.SortType.SIZE;
					isSortAsc = false;
					break;
			}
			userSettingsDao.update(userSettings);
		} catch (SQLException e) {
		}
		if ( !clearAndUpdateEmptyAdapters()) {
			fetchResources();
		}
	}

	/**
	 * Builds the sort dialog with the current choice checked. The check is set before the radio
	 * group listener is attached and before the labels are wired, so preselecting does not itself
	 * apply a sort.
	 */
	private void handleOnClickSort() {
		if (getActivity() == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(null);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_sort, (ViewGroup)getView(), false);
		builder.setView(layout);
		RadioButton rb = null;
		switch (userSettings.getSortType()) {
			case NAME:
				if (userSettings.isSortAsc()) {
					rb = (RadioButton)layout.findViewById(R.id.sort_name_asc);
				} else {
					rb = (RadioButton)layout.findViewById(R.id.sort_name_desc);
				}
				break;
			case DATE:
				if (userSettings.isSortAsc()) {
					rb = (RadioButton)layout.findViewById(R.id.sort_date_asc);
				} else {
					rb = (RadioButton)layout.findViewById(R.id.sort_date_desc);
				}
				break;
			case SIZE:
				if (userSettings.isSortAsc()) {
					rb = (RadioButton)layout.findViewById(R.id.sort_size_asc);
				} else {
					rb = (RadioButton)layout.findViewById(R.id.sort_size_desc);
				}
				break;
		}
		if (rb != null) {
			rb.setChecked(true);
		}

		final AlertDialog alertDialog = builder.show();

		// Tapping a label applies its sort and closes the dialog, the same as checking its radio
		// button.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleOnClickSortOption(v.getId());
				alertDialog.cancel();
			}

		};
		TextView sortDateAscTV = (TextView)layout.findViewById(R.id.sort_text_date_asc);
		sortDateAscTV.setOnClickListener(onClickListener);

		TextView sortDateDescTV = (TextView)layout.findViewById(R.id.sort_text_date_desc);
		sortDateDescTV.setOnClickListener(onClickListener);

		TextView sortNameAscTV = (TextView)layout.findViewById(R.id.sort_text_name_asc);
		sortNameAscTV.setOnClickListener(onClickListener);

		TextView sortNameDescTV = (TextView)layout.findViewById(R.id.sort_text_name_desc);
		sortNameDescTV.setOnClickListener(onClickListener);

		TextView sortSizeAscTV = (TextView)layout.findViewById(R.id.sort_text_size_asc);
		sortSizeAscTV.setOnClickListener(onClickListener);

		TextView sortSizeDescTV = (TextView)layout.findViewById(R.id.sort_text_size_desc);
		sortSizeDescTV.setOnClickListener(onClickListener);

		RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
				if (checkedButton.isChecked()) {
					handleOnClickSortOption(checkedId);
				}
				alertDialog.cancel();
			}
		});
	}

	/**
	 * The user's choice in this dialog comes back through onShareDialog or onCancelShareDialog.
	 */
	private void showShareDialog(ResourceItem resourceItem, ShareResourceItem shareInfo) {
		if (getActivity() == null) {
			return;
		}

		ShareDialogFragment dialog = ShareDialogFragment.newInstance(resourceItem, shareInfo);
		dialog.setShareDialogListener(this);
		dialog.show(getFragmentManager(), SHARE_DIALOG_TAG);
	}

	/**
	 * Shares the first selected item. An item that is already shared needs its current share info
	 * first, so that info is requested and the dialog opens from handleGetShareInfoRequest. An
	 * earlier info request is cancelled, so only one answer is awaited. An unshared item opens the
	 * dialog directly with no share info.
	 */
	private void handleOnClickShare() {
		if (getActivity() == null) {
			return;
		}

		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		ResourceItem resourceItem = selectedItems.get(0);
		resourceItemToShare = resourceItem;
		if (resourceItem.isShared()) {
			if (getShareInfoRequestId != -1) {
				app.getCommandProcessExecutorHelper().cancelRequest(getShareInfoRequestId);
			}
			getShareInfoRequestId = ShareHelper.getSharedItem(getActivity(), resourceItem.getId());
			dismissDialog();
			dialog = Utils.createProgressDialog(getActivity(), GET_SHARE_INFO_REQUEST_ID);
			if (dialog != null) {
				dialog.show(getActivity().getSupportFragmentManager(), GET_SHARE_INFO_REQUEST_ID);
			}
		} else {
			showShareDialog(resourceItem, null);
		}
	}

	/**
	 * Renames the first selected item. The rename is sent through moveResources with the current
	 * folder's id and the trimmed new name. Nothing is sent while an earlier rename is pending.
	 */
	private void handleOnClickRename() {
		if (getActivity() == null) {
			return;
		}

		final ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.rename_alert_title);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rename_alert_content_layout, (ViewGroup)getView(), false);
		final EditText input = (EditText)layout.findViewById(R.id.rename_input);
		input.setText(selectedItems.get(0).getName());
		input.clearFocus();
		builder.setView(layout);

		builder.setPositiveButton(R.string.rename_alert_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				String value = input.getText().toString().trim();
				if (renameRequestId < 0) {
					ArrayList<String> oldResourceIds = new ArrayList<>();
					ArrayList<String> folderIds = new ArrayList<>();
					ArrayList<String> newNames = new ArrayList<>();
					oldResourceIds.add(selectedItems.get(0).getId());
					newNames.add(value);
					folderIds.add(currentFolder.getFolderId());
					renameRequestId = ResourceContentsHelper.moveResources(getActivity(), oldResourceIds, newNames, folderIds);
					showDialog = true;
					if (showDialog) {
						dismissDialog();
						dialog = Utils.createProgressDialog(getActivity(), RENAME_REQUEST_ID);
						if (dialog != null) {
							dialog.show(getActivity().getSupportFragmentManager(), RENAME_REQUEST_ID);
						}
					}
				}
			}
		});
		builder.setNegativeButton(R.string.rename_alert_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// The dialog is created rather than shown here, so its window can be set to keep the
		// keyboard visible. AlertDialog.getButton returns buttons only after the dialog is shown,
		// which is why the initial enabled state is set in the show listener.
		final AlertDialog renameDialog = builder.create();
		Window window = renameDialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			// OK is disabled while the trimmed text is empty, so a name made only of spaces cannot
			// be sent.
			@Override
			public void afterTextChanged(Editable s) {
				String value = input.getText().toString().trim();
				if (TextUtils.isEmpty(value)) {
					renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done key presses OK when the trimmed name is not empty. Returning
				// false lets the default editor action still run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String value = input.getText().toString().trim();
					if ( !TextUtils.isEmpty(value)) {
						renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					}
				}
				return false;
			}
		});
		renameDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				if (input.getText().toString().length() == 0) {
					((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					((AlertDialog)dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
		renameDialog.show();
	}

	/**
	 * Routes the footer buttons; the toggle switches to whichever view type is not current.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_change_list_mode) {
			if (LIST.equals(viewType)) {
				handleOnClickShowGrid();
			} else {
				handleOnClickShowList();
			}
		} else if (id == R.id.btn_upload) {
			handleOnClickUpload();
		} else if (id == R.id.btn_create_folder) {
			handleOnClickCreateFolder();
		} else if (id == R.id.btn_move) {
			handleOnClickMove();
		} else if (id == R.id.btn_rename) {
			handleOnClickRename();
		} else if (id == R.id.btn_share) {
			handleOnClickShare();
		} else if (id == R.id.btn_add_to_offline) {
			handleOnClickOffline();
		} else if (id == R.id.btn_delete) {
			handleOnClickDelete();
		} else if (id == R.id.btn_sort) {
			handleOnClickSort();
		}
	}

	/**
	 * On success, the share info is taken from the application object and the dialog opens for
	 * resourceItemToShare; nothing opens if no info was stored. A failure reports the error and
	 * ends the selection. The id is cleared after any result code.
	 */
	private void handleGetShareInfoRequest(int resultCode, Intent intent, Bundle data) {
		dismissDialog();
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		ShareResourceItem shareInfo;
		switch(resultCode) {
			case Command.RESULT_FAILURE:
				app.handleErrors(getActivity(), "action.GET_SHARE_ITEM", data);
				leaveEditMode();
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				shareInfo = (ShareResourceItem)app.getData(getShareInfoRequestId, true);
				if (shareInfo != null)
					showShareDialog(resourceItemToShare, shareInfo);
				break;
		}
		getShareInfoRequestId = -1;
	}

	/**
	 * On success, the new link is offered through a share chooser, and the item is marked shared
	 * by setting FLAGS_SHARED in its flags before the selection ends. The id and the item are
	 * cleared whatever the result.
	 */
	private void handleCreateShareRequest(int resultCode, Intent intent, Bundle data) {
		dismissDialog();
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		Intent sendIntent;
		ShareResourceItem shareInfo;
		switch(resultCode) {
			case Command.RESULT_FAILURE:
				app.handleErrors(getActivity(), "action.CREATE_SHARE_ITEM", data);
				leaveEditMode();
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				shareInfo = (ShareResourceItem)app.getData(createShareRequestId, true);
				if (shareInfo != null) {
					sendIntent = Utils.prepareSendShareChooserIntent(getActivity(), shareInfo.getName(), shareInfo.getItemId(), shareInfo.getUrl());
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				ResourceItem item = resourceItemToShare;
				if (item != null) {
					item.setFlags(item.getFlags() | ResourceItem.FLAGS_SHARED);
					leaveEditMode();
				}
				break;
		}
		createShareRequestId = -1;
		resourceItemToShare = null;
	}

	/**
	 * After a password update, the link is offered again only when the returned info has a path;
	 * the item's flags are not touched.
	 */
	private void handleUpdateShareRequest(int resultCode, Intent intent, Bundle data) {
		dismissDialog();
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		Intent sendIntent;
		ShareResourceItem shareInfo;
		switch(resultCode) {
			case Command.RESULT_FAILURE:
				app.handleErrors(getActivity(), "action.UPDATE_SHARE_ITEM", data);
				leaveEditMode();
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				shareInfo = (ShareResourceItem)app.getData(updateShareInfoRequestId, true);
				if (shareInfo != null) {
					if (shareInfo.getPath() != null) {
						sendIntent = Utils.prepareSendShareChooserIntent(getActivity(), shareInfo.getName(), shareInfo.getId(), shareInfo.getUrl());
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
						leaveEditMode();
					}
				}
				break;
		}
		updateShareInfoRequestId = -1;
		resourceItemToShare = null;
	}

	/**
	 * Removing a share clears FLAGS_SHARED with a bitwise AND of its complement, which leaves the
	 * other flags set. The id is cleared before the dialog is dismissed, and the item is cleared
	 * afterwards.
	 */
	private void handleDeleteShareRequest(int resultCode, Intent intent, Bundle data) {
		deleteShareRequestId = -1;
		dismissDialog();
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		switch(resultCode) {
			case Command.RESULT_FAILURE:
				app.handleErrors(getActivity(), "action.DELETE_SHARE_ITEM", data);
				leaveEditMode();
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				ResourceItem item = resourceItemToShare;
				if (item != null && item.isShared()) {
					item.setFlags(item.getFlags() & ~ResourceItem.FLAGS_SHARED);
					leaveEditMode();
				}
				break;
		}
		resourceItemToShare = null;
	}

	/**
	 * Deselects every selected item, together with any equal entries in allResourceItems and
	 * tempResourceItems, which may be distinct objects. It then clears the selection, which closes
	 * the action mode, and redraws the adapter in use.
	 */
	private void leaveEditMode() {
		for (ResourceItem item: selectedItems) {
			item.setSelected(false);
			int indexOfItemInAllItems = allResourceItems.indexOf(item);
			if (indexOfItemInAllItems >= 0) {
				allResourceItems.get(indexOfItemInAllItems).setSelected(false);
			}
			int indexOfItemTempItems = tempResourceItems.indexOf(item);
			if (indexOfItemTempItems >= 0) {
				tempResourceItems.get(indexOfItemTempItems).setSelected(false);
			}
		}
		selectedItems.clear();
		updateActionMode();
		updateAdapters();
	}

	/**
	 * The superclass sees each result first. A result matching none of this fragment's ids and
	 * actions is otherwise ignored here, except for a successful backup.
	 */
	@Override
	public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {
		super.onServiceResult(requestId, intent, resultCode, data);
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getSimpleName(), "onServiceResult requestId:" + requestId + ",resultCode:" + resultCode);
			if (intent != null) {
				Log.d(this.getClass().getSimpleName(), "onServiceResult action:" + intent.getAction());
			}
		}

		// showDialog is reset on every result: grouped mode keeps the progress dialog for a
		// follow-up listing, and flat mode does not.
		if (isGroupByKind) {
			showDialog = true;
		} else {
			showDialog = false;
		}

		// Results are matched by request ID and by action name. Move and rename both run as
		// "action.MOVE", so only the ID tells them apart. In every handler RESULT_FAILURE carries an
		// error for handleErrors. RESULT_SUCCESSFUL is success, with any payload stored in the
		// application under the request ID.
		if (requestId == createFolderRequestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.CREATE_FOLDER"))) {
			handleCreateFolderRequest(resultCode, data);
		} else if (requestId == moveRequestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.MOVE"))) {
			handleMoveRequest(resultCode, data);
		} else if (requestId == renameRequestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.MOVE"))) {
			handleRenameRequest(resultCode, data);
		} else if (requestId == deleteRequestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.DELETE"))) {
			handleDeleteRequest(resultCode, data);
		} else if (getResourcesRequestId == requestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.GET_RESOURCE_CONTENTS"))) {
			handleGetResourcesRequest(resultCode, data);
			// A listing or search answer also stops any pull-to-refresh spinner, whatever its
			// result code.
			onRefreshComplete();
		} else if (searchResourcesRequestId == requestId && (intent != null && intent.getAction() != null && intent.getAction().equals("action.SEARCH_RESOURCE_CONTENTS"))) {
			handleSearchResourcesRequest(resultCode, data);
			onRefreshComplete();
		} else if (requestDownloadFile == requestId && (intent.getAction() != null && intent.getAction().equals("action.DOWNLOAD"))) {
			handleDownloadFile(resultCode, intent, data);
		} else if (getShareInfoRequestId == requestId && (intent.getAction() != null && intent.getAction().equals("action.GET_SHARE_ITEM"))) {
			handleGetShareInfoRequest(resultCode, intent, data);
		} else if (createShareRequestId == requestId && (intent.getAction() != null && intent.getAction().equals("action.CREATE_SHARE_ITEM"))) {
			handleCreateShareRequest(resultCode, intent, data);
		} else if (updateShareInfoRequestId == requestId && (intent.getAction() != null && intent.getAction().equals("action.UPDATE_SHARE_ITEM"))) {
			handleUpdateShareRequest(resultCode, intent, data);
		} else if (deleteShareRequestId == requestId && (intent.getAction() != null && intent.getAction().equals("action.DELETE_SHARE_ITEM"))) {
			handleDeleteShareRequest(resultCode, intent, data);
		} else if (resultCode == Command.RESULT_SUCCESSFUL && intent != null && "action.BACKUP".equals(intent.getAction())) {
			// An upload has ended, so the folder is listed again with the new files.
			if (!clearAndUpdateEmptyAdapters()) {
				fetchResources();
			}
		}
	}

	/**
	 * After the superclass handles a download, a successful save to a chosen local folder, marked
	 * by "path_to_folder", ends the selection and asks the gallery to scan the saved file.
	 */
	@Override
	protected void handleDownloadFile(int resultCode, Intent intent, Bundle data) {
		super.handleDownloadFile(resultCode, intent, data);
		if (intent.getExtras() != null && intent.getExtras().containsKey("path_to_folder") && resultCode == Command.RESULT_SUCCESSFUL) {
			leaveEditMode();
			String filePath = intent.getExtras().getString("extra.FILE_PATH");
			refreshGallery(getActivity(), filePath);
		}
	}

	/**
	 * Stops the spinner on whichever views are refreshing; views that were never looked up are
	 * null and skipped.
	 */
	private void onRefreshComplete() {
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getSimpleName(), "onRefreshComplete");
		}
		if (listView != null) {
			if (listView.isRefreshing()) {
				listView.onRefreshComplete();
			}
		}
		if (listViewGroupByKind != null) {
			if (listViewGroupByKind.isRefreshing()) {
				listViewGroupByKind.onRefreshComplete();
			}
		}
		if (gridView != null) {
			if (gridView.isRefreshing()) {
				gridView.onRefreshComplete();
			}
		}
		if (gridViewGroupByKind != null) {
			if (gridViewGroupByKind.isRefreshing()) {
				gridViewGroupByKind.onRefreshComplete();
			}
		}
	}

	/**
	 * Clears the id before acting, so another folder can be requested right after. A failure tells
	 * the endless adapter there is nothing more to load, then reports the error; a success reloads
	 * the folder.
	 */
	private void handleCreateFolderRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		createFolderRequestId = -1;
		switch (resultCode) {
			case Command.RESULT_FAILURE:
				if (itemsReadyListener != null) {
					itemsReadyListener.onItemsReady(false);
				}
				app.handleErrors(getActivity(), "action.CREATE_FOLDER", data);
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				if ( !clearAndUpdateEmptyAdapters()) {
					fetchResources();
				}
				break;
		}
	}

	/**
	 * Resets the view before a reload. It deselects items, empties map, allResourceItems and the
	 * selection, closes the action mode, and rebuilds adapters that are missing or hidden. It
	 * returns true only in flat mode with an endless adapter, after telling that adapter more
	 * items exist; callers then leave the first request to needMoreItems and call fetchResources
	 * themselves only on false. Grouped mode always returns false.
	 */
	private boolean clearAndUpdateEmptyAdapters() {
		boolean result = false;
		for (ResourceItem item: selectedItems) {
			int indexOfItemInAllItems = allResourceItems.indexOf(item);
			if (indexOfItemInAllItems >= 0) {
				allResourceItems.get(indexOfItemInAllItems).setSelected(false);
			}
			int indexOfItemTempItems = tempResourceItems.indexOf(item);
			if (indexOfItemTempItems >= 0) {
				tempResourceItems.get(indexOfItemTempItems).setSelected(false);
			}
		}
		map.clear();
		allResourceItems.clear();
		selectedItems.clear();
		updateActionMode();
		if (isGroupByKind) {
			showDialog = true;
			// Adapters are rebuilt only when missing or hidden, for example after grouping was
			// switched in the settings. A visible adapter keeps the list objects it already holds.
			if (TextUtils.isEmpty(query) && ((LIST.equalsIgnoreCase(viewType) && (listGroupByKindAdapter == null || listViewGroupByKind.getVisibility() == View.GONE))
					|| (GRID.equalsIgnoreCase(viewType) && (gridGroupByKindAdapter == null || gridViewGroupByKind.getVisibility() == View.GONE)))) {
				prepareFileBrowserGroupByKind();
			}
		} else {
			showDialog = false;
			if (TextUtils.isEmpty(query) && ((LIST.equalsIgnoreCase(viewType) && (listNoGroupAdapter == null || listView.getVisibility() == View.GONE))
					|| (GRID.equalsIgnoreCase(viewType) && (gridNoGroupAdapter == null || gridView.getVisibility() == View.GONE)))) {
				prepareFileBrowserNoGroup();
			}
			if (itemsReadyListener != null) {
				itemsReadyListener.onItemsReady(true);
				result = true;
			}
		}
		// In search mode the flat adapters are rebuilt under the same rule, this time testing the
		// visibility of the inner list or grid.
		if (( !TextUtils.isEmpty(query)) && ((LIST.equalsIgnoreCase(viewType) && (listNoGroupAdapter == null || listView.getRefreshableView().getVisibility() == View.GONE))
				|| (GRID.equalsIgnoreCase(viewType) && (gridNoGroupAdapter == null || gridView.getRefreshableView().getVisibility() == View.GONE)))) {
			prepareSearchFileBrowser();
		}
		return result;
	}

	/**
	 * Clears renameRequestId first, so another rename can be sent; otherwise the handling matches
	 * a create-folder result.
	 */
	private void handleRenameRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		renameRequestId = -1;
		switch (resultCode) {
			case Command.RESULT_FAILURE:
				if (itemsReadyListener != null) {
					itemsReadyListener.onItemsReady(false);
				}
				app.handleErrors(getActivity(), "action.MOVE", data);
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				if ( !clearAndUpdateEmptyAdapters()) {
					fetchResources();
				}
				break;
		}
	}

	/**
	 * Redraws only the adapter of the view in use, e.g. the sectioned grid adapter in grouped grid
	 * mode.
	 */
	private void updateAdapters() {
		if (LIST.equals(viewType)) {
			if (isGroupByKind) {
				if (listGroupByKindAdapter != null) {
					listGroupByKindAdapter.notifyDataSetChanged();
				}
			} else {
				if (listNoGroupAdapter != null) {
					listNoGroupAdapter.notifyDataSetChanged();
				}
			}
		} else {
			if (isGroupByKind) {
				if (gridGroupByKindAdapter != null) {
					gridGroupByKindAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridNoGroupAdapter != null) {
					gridNoGroupAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On failure the view is cleared and a fetch is asked for regardless of the return value, and
	 * then the error is shown. fetchResources itself drops the call if a listing request is
	 * already out.
	 */
	private void handleDeleteRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		deleteRequestId = -1;
		switch (resultCode) {
			case Command.RESULT_FAILURE:
				clearAndUpdateEmptyAdapters();
				fetchResources();
				app.handleErrors(getActivity(), "action.DELETE", data);
				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				if ( !clearAndUpdateEmptyAdapters()) {
					fetchResources();
				}
				break;
		}
	}

	/**
	 * The folder is reloaded on failure as well as on success, and a failure also reports the
	 * error. A success shows a short confirmation toast.
	 */
	private void handleMoveRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		moveRequestId = -1;
		switch (resultCode) {
			case Command.RESULT_FAILURE:
				if ( !clearAndUpdateEmptyAdapters()) {
					fetchResources();
				}
				app.handleErrors(getActivity(), "action.MOVE", data);

				break;
			case Command.RESULT_PROGRESS:
				break;
			case Command.RESULT_SUCCESSFUL:
				if (Config.NEED_LOG)
					Log.d(this.getClass().getName(), "handleMoveRequest");
				if ( !clearAndUpdateEmptyAdapters()) {
					fetchResources();
				}
				Toast.makeText(getActivity(), R.string.selected_items_moved, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Applies the enabling rules to every item of a menu, whether the options menu or the action
	 * mode's. Later rules override earlier ones for the same item. With the backup tag, the five
	 * content-changing items are always off; under the backup upload path, upload and create
	 * folder are off; otherwise items follow enabled.
	 */
	private void setMenuItemsEnabled(Menu menu, boolean enabled) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if ("COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
				if (menuItem.getItemId() != R.id.rename
						&& menuItem.getItemId() != R.id.move
						&& menuItem.getItemId() != R.id.upload
						&& menuItem.getItemId() != R.id.create_folder
						&& menuItem.getItemId() != R.id.delete){
					menuItem.setEnabled(enabled);
				}
				if (menuItem.getItemId() == R.id.upload
						|| menuItem.getItemId() == R.id.create_folder
						|| menuItem.getItemId() == R.id.move
						|| menuItem.getItemId() == R.id.delete
						|| menuItem.getItemId() == R.id.rename) {
					menuItem.setEnabled(false);
				}
			} else if (currentFolder != null && app.getBackupHelper().getUploadPath() != null
					&& currentFolder.getFolderPath().indexOf(app.getBackupHelper().getUploadPath()) == 0) {
				if (menuItem.getItemId() != R.id.upload && menuItem.getItemId() != R.id.create_folder) {
					menuItem.setEnabled(enabled);
				} else {
					menuItem.setEnabled(false);
				}
			} else {
				menuItem.setEnabled(enabled);
			}

			// In SearchActivity, rename, move and delete are off when any selected item lies under
			// the backup root. The loop stops at the first such item; items before it set the
			// enabled state, and the hit then overrides it. For example, with backup root /B, the
			// selection [/docs/a, /B/x] ends disabled.
			if (getActivity() instanceof SearchActivity
					&& (menuItem.getItemId() == R.id.rename
					|| menuItem.getItemId() == R.id.move
					|| menuItem.getItemId() == R.id.delete)
					&& selectedItems != null && selectedItems.size() > 0
					&& Settings.isUserAuthorized(getActivity())) {
				RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
				if (rootFolderBackup != null) {
					String backupRootPath = rootFolderBackup.getPath();
					if (backupRootPath != null) {
						for (ResourceItem selectedItem:selectedItems) {
							String selectedItemPath = null;
							if (selectedItem instanceof PathResourceItem) {
								selectedItemPath = ((PathResourceItem)selectedItem).getPath();
							} else {
								// Listing items carry only a name, so their path is the listing
								// root plus "/" plus the name.
								if (resources != null && resources.getRootPath() != null)
									selectedItemPath = resources.getRootPath() + "/" + selectedItem.getName();
							}
							if (selectedItemPath != null && selectedItemPath.startsWith(backupRootPath)) {
								menuItem.setEnabled(false);
								break;
							} else {
								menuItem.setEnabled(enabled);
							}
						}
					}
				}
			}

			// Offline is off if any selected item is a folder. With an empty selection, the item
			// keeps the state set above.
			if (menuItem.getItemId() == R.id.add_to_offline && selectedItems != null) {
				for (ResourceItem item:selectedItems) {
					if (item.getType() == ResourceFilter.FOLDER) {
						menuItem.setEnabled(false);
						break;
					} else {
						menuItem.setEnabled(enabled);
					}
				}
			}
			// Share needs exactly one selected item and does not look at enabled.
			if (menuItem.getItemId() == R.id.share) {
				if (selectedItems != null) {
					if (selectedItems.size() == 1) {
						menuItem.setEnabled(true);
					} else {
						menuItem.setEnabled(false);
					}
				}
			}
			// Open and save need exactly one selected item that is not a folder.
			if (menuItem.getItemId() == R.id.open) {
				if (selectedItems != null) {
					if (selectedItems.size() == 1) {
						if (selectedItems.get(0).getType() == ResourceFilter.FOLDER) {
							menuItem.setEnabled(false);
						} else {
							menuItem.setEnabled(enabled);
						}
					} else {
						menuItem.setEnabled(false);
					}
				}
			}
			if (menuItem.getItemId() == R.id.save) {
				if (selectedItems != null) {
					if (selectedItems.size() == 1) {
						if (selectedItems.get(0).getType() == ResourceFilter.FOLDER) {
							menuItem.setEnabled(false);
						} else {
							menuItem.setEnabled(enabled);
						}
					} else {
						menuItem.setEnabled(false);
					}
				}
			}
		}
	}

	/**
	 * Walks the view tree depth-first and applies to each ImageButton the same rules that
	 * setMenuItemsEnabled applies to menu items, so the footer buttons and the menu entries stay
	 * in step.
	 */
	private void setButtonsEnabled(View view, boolean enabled) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
					setButtonsEnabled(((ViewGroup)view).getChildAt(i), enabled);
				}
			} else if (view instanceof ImageButton) {
				ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
				if ("COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
					if (view != renameButton
							&& view != moveButton
							&& view != uploadButton
							&& view != createFolderButton
							&& view != deleteButton) {
						view.setEnabled(enabled);
					}
				} else if (currentFolder != null && app.getBackupHelper().getUploadPath() != null
						&& currentFolder.getFolderPath().indexOf(app.getBackupHelper().getUploadPath()) == 0) {
					if (view != uploadButton && view != createFolderButton) {
						view.setEnabled(enabled);
					} else {
						view.setEnabled(false);
					}
				} else {
					view.setEnabled(enabled);
				}

				if (getActivity() instanceof SearchActivity
						&& (view == renameButton
						|| view == moveButton
						|| view == deleteButton)
						&& selectedItems != null && selectedItems.size() > 0
						&& Settings.isUserAuthorized(getActivity())) {
					RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
					if (rootFolderBackup != null) {
						String backupRootPath = rootFolderBackup.getPath();
						if (backupRootPath != null) {
							for (ResourceItem selectedItem:selectedItems) {
								String selectedItemPath = null;
								if (selectedItem instanceof PathResourceItem) {
									selectedItemPath = ((PathResourceItem)selectedItem).getPath();
								} else {
									if (resources != null && resources.getRootPath() != null)
										selectedItemPath = resources.getRootPath() + "/" + selectedItem.getName();
								}
								if (selectedItemPath != null && selectedItemPath.startsWith(backupRootPath)) {
									view.setEnabled(false);
									break;
								} else {
									view.setEnabled(enabled);
								}
							}
						}

					}
				}
				// Share again depends only on there being exactly one selected item.
				if (view == shareButton) {
					if (selectedItems != null) {
						if (selectedItems.size() == 1) {
							shareButton.setEnabled(true);
						} else {
							shareButton.setEnabled(false);
						}
					}
				}
			}
		}
	}

	/**
	 * On success, appends the new page of search results and caches everything loaded so far,
	 * under the hash of the folder path followed by the query and with the sort used, so
	 * initSearchFileBrowser can restore all pages at once. On failure, the empty view is shown,
	 * buttons and menus are disabled and the endless adapter is told there is nothing more.
	 */
	private void handleSearchResourcesRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		switch (resultCode) {
			case Command.RESULT_FAILURE :
				updateEmptyView();
				setButtonsEnabled(footer, false);
				setButtonsEnabled(footer2, false);
				menuEnabled = false;
				getActivity().invalidateOptionsMenu();
				if (actionMode != null) {
					actionMode.invalidate();
				}
				if (itemsReadyListener != null) {
					itemsReadyListener.onItemsReady(false);
				}
				app.handleErrors(getActivity(), "action.GET_RESOURCE_CONTENTS", data);
				break;
			case Command.RESULT_PROGRESS :
				break;
			case Command.RESULT_SUCCESSFUL :
				setButtonsEnabled(footer, true);
				setButtonsEnabled(footer2, true);
				menuEnabled = true;
				searchResources = ((PathResourcesContent)app.getData(searchResourcesRequestId, true));
				tempResourceItems.clear();
				updateSearchFileBrowserData();
				// The cached copy is a new object holding the total and every item loaded so far,
				// so it is independent of this view's lists.
				PathResourcesContent cachedContent = new PathResourcesContent();
				cachedContent.setTotalRowCount(searchResources.getTotalRowCount());
				ArrayList<PathResourceItem> resourceItems = new ArrayList<>();
				for (ResourceItem item:allResourceItems) {
					resourceItems.add((PathResourceItem)item);
				}
				cachedContent.setResourceItems(resourceItems);
				String key = null;
				if (currentFolder != null && currentFolder.getFolderPath() != null) {
					key = currentFolder.getFolderPath();
				}
				if ( !TextUtils.isEmpty(query)) {
					if (key != null) {
						key += query;
					} else {
						key = query;
					}
				}
				cachedContent.setSortType(userSettings.getSortType());
				cachedContent.setSortAsc(userSettings.isSortAsc());
				app.addData((long)key.hashCode(), cachedContent);
				updateActionMode();
				break;
		}
		searchResourcesRequestId = -1;
	}

	/**
	 * Handles a page of a folder listing. A success takes the payload, appends the page and caches
	 * all items loaded so far, together with the total count, paths, parent, and the sort and
	 * grouping used, under the hash of the folder path. initFileBrowser later rejects the entry if
	 * those settings differ. A failure is handled as in the search case.
	 */
	private void handleGetResourcesRequest(int resultCode, Bundle data) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		dismissDialog();
		switch (resultCode) {
			case Command.RESULT_FAILURE :
				updateEmptyView();
				setButtonsEnabled(footer, false);
				setButtonsEnabled(footer2, false);
				menuEnabled = false;
				getActivity().invalidateOptionsMenu();
				if (actionMode != null) {
					actionMode.invalidate();
				}
				if (itemsReadyListener != null) {
					itemsReadyListener.onItemsReady(false);
				}
				app.handleErrors(getActivity(), "action.GET_RESOURCE_CONTENTS", data);
				break;
			case Command.RESULT_PROGRESS :
				break;
			case Command.RESULT_SUCCESSFUL :
				setButtonsEnabled(footer, true);
				setButtonsEnabled(footer2, true);
				menuEnabled = true;
				resources = ((ResourcesContent)app.getData(getResourcesRequestId, true));
				// The current folder's path is replaced with the listing's root path, so the cache
				// key and later requests use the path as the service reports it.
				currentFolder.setFolderPath(resources.getRootPath());
				map.clear();
				tempResourceItems.clear();
				updateFileBrowserData();
				ResourcesContent cachedContent = new ResourcesContent();
				cachedContent.setTotalRowCount(resources.getTotalRowCount());
				cachedContent.setRootPath(resources.getRootPath());
				cachedContent.setVirtualRootPath(resources.getVirtualRootPath());
				cachedContent.setParent(resources.getParent());
				ArrayList<ResourceItem> resourceItems = new ArrayList<>();
				resourceItems.addAll(allResourceItems);
				cachedContent.setResourceItems(resourceItems);
				cachedContent.setSortType(userSettings.getSortType());
				cachedContent.setSortAsc(userSettings.isSortAsc());
				cachedContent.setGroupByKind(userSettings.isGroupByKind());
				app.addData((long)currentFolder.getFolderPath().hashCode(), cachedContent);
				updateActionMode();
				break;
		}
		// Cleared after any result code, which lets fetchResources send the next page.
		getResourcesRequestId = -1;
	}

	/**
	 * Called by the endless adapter for the next flat page; page requests show no progress dialog.
	 */
	@Override
	public void needMoreItems() {
		showDialog = false;
		fetchResources();
	}

	/**
	 * init sort, filter settings
	 */
	private void initSortFilterSettings() {
		// Reads the settings row whose user name matches the stored user, using query-by-example,
		// and takes the first match. It then copies grouping, sort, file-type filters and view
		// type into the fields; grouping is always off in SearchActivity. A database error is
		// printed, and the fields keep their earlier values.
		ElrovelApplication app = ElrovelApplication.getApplication();

		try {
			userSettingsDao = app.getDatabaseHelper().getUserSettingsDao();
			UserSettings userSettingsQ = new UserSettings();
			userSettingsQ.setUserName(Settings.get(getActivity(), "_usersub"));
			List<UserSettings> data = userSettingsDao.queryForMatchingArgs(userSettingsQ);
			if (data != null && data.size() > 0) {
				userSettings = data.get(0);
			}
			if (getActivity() instanceof SearchActivity) {
				isGroupByKind = false;
			} else {
				isGroupByKind = userSettings.isGroupByKind();
			}
			sortType = userSettings.getSortType();
			isSortAsc = userSettings.isSortAsc();
			isShowFileTypesAll = userSettings.isShowFileTypesAll();
			isShowFileTypesDocuments = userSettings.isShowFileTypesDocuments();
			isShowFileTypesImages = userSettings.isShowFileTypesImages();
			isShowFileTypesVideos = userSettings.isShowFileTypesVideos();
			if (userSettings.isViewTypeIsList()) {
				viewType = LIST;
			} else {
				viewType = GRID;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registration lasts from onResume to onPause, the only window in which onServiceResult is
	 * called for this fragment.
	 */
	private void subscribe() {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		app.getCommandProcessExecutorHelper().addWeakListener(this);
	}

	private void unsubscribe() {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		app.getCommandProcessExecutorHelper().removeWeakListener(this);
	}

	// query == null
	private void fetchResourcesForFileBrowser(String sort, int filterType) {
		// Grouped listings are fetched whole in one request, flat ones page by page.
		if (isGroupByKind) {
			fetchResourcesForFileBrowserGroupByKind(sort, filterType);
		} else {
			fetchResourcesForFileBrowserNoGroup(sort, filterType);
		}
	}

	// query == null
	private void fetchResourcesForFileBrowserGroupByKind(String sort, int filterType) {
		// Asks for page 0 with up to 500 items in one request. Grouped mode has no endless
		// adapter, so no later page is requested. The progress dialog is shown only when
		// showDialog is set, e.g. on first load but not on pull-to-refresh.
		getResourcesRequestId = ResourceContentsHelper
				.getResources(getActivity(), currentFolder.getFolderPath(), 0, 500, sort, filterType, true);
		if (showDialog) {
			dismissDialog();
			dialog = Utils.createProgressDialog(getActivity(), GET_RESOURCES_REQUEST_ID);
			if (dialog != null) {
				dialog.show(getActivity().getSupportFragmentManager(), GET_RESOURCES_REQUEST_ID);
			}
		}
	}

	// query == null
	private void fetchResourcesForFileBrowserNoGroup(String sort, int filterType) {
		// Asks for the next page: with 30 items loaded the index is 1, and with none it is 0.
		getResourcesRequestId = ResourceContentsHelper
				.getResources(getActivity(), currentFolder.getFolderPath(), allResourceItems.size() / PAGE_SIZE, PAGE_SIZE, sort, filterType, true);
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getSimpleName(), "fetchResourcesForFileBrowserNoGroup, getResourcesRequestId:" + getResourcesRequestId);
		}
	}

	// query == null
	private void prepareFileBrowserGroupByKind() {
		// Shows the grouped view of the current type, hides the flat one, and gives a new
		// sectioned adapter the shared map. Pull-to-refresh empties the items, the selection and
		// the sections, removes the empty view, resumes image loading, closes the action mode and
		// fetches again without a dialog.
		if (LIST.equalsIgnoreCase(viewType)) {
			listViewGroupByKind.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			listGroupByKindAdapter = new SectionedListAdapter(getActivity(), map, currentFolder.getFolderPath(), this);
			listViewGroupByKind.getRefreshableView().setDrawingListUnderStickyHeader(true);
			listViewGroupByKind.setAdapter(listGroupByKindAdapter);
			listViewGroupByKind.getRefreshableView().setOnItemClickListener(itemClickListener);
			listViewGroupByKind.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			listViewGroupByKind.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listViewGroupByKind.getRefreshableView().setItemsCanFocus(false);
			listViewGroupByKind.setOnScrollListener(scrollListener);

			listViewGroupByKind.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					listViewGroupByKind.setEmptyView(null);
					if (listGroupByKindAdapter != null) {
						listGroupByKindAdapter.notifyDataSetChanged();
					}
					if (itemsReadyListener != null) {
						itemsReadyListener.onItemsReady(false);
					}
					MediaImageLoader.getInstance().resume();
					updateActionMode();
					fetchResources();
				}
			});
		} else if (GRID.equalsIgnoreCase(viewType)) {
			gridViewGroupByKind.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			gridGroupByKindAdapter = new SectionedGridAdapter(getActivity(), map, currentFolder.getFolderPath());
			gridViewGroupByKind.getRefreshableView().setOnItemClickListener(itemClickListener);
			gridViewGroupByKind.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			gridViewGroupByKind.setOnScrollListener(scrollListener);

			gridViewGroupByKind.setAdapter(gridGroupByKindAdapter);
			gridViewGroupByKind.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridNiceHeadersGridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<GridNiceHeadersGridView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					gridViewGroupByKind.setEmptyView(null);
					if (gridGroupByKindAdapter != null) {
						gridGroupByKindAdapter.notifyDataSetChanged();
					}
					MediaImageLoader.getInstance().resume();
					updateActionMode();
					fetchResources();
				}
			});
		}
	}

	// query == null
	private void prepareFileBrowserNoGroup() {
		// Shows the flat view and wraps a new ListAdapter or GridAdapter over allResourceItems in
		// an EndlessAdapterImpl. That adapter is given this fragment as its need-more-items
		// listener and becomes itemsReadyListener. setRunInBackground(false) is applied to each
		// endless adapter built here.
		if (LIST.equalsIgnoreCase(viewType)) {
			listViewGroupByKind.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// In list mode the inner adapter is rebuilt only when a folder is known; otherwise the
			// previous list adapter, or null, is wrapped.
			if (currentFolder != null) {
				listNoGroupAdapter = new ListAdapter(getActivity(), allResourceItems, currentFolder.getFolderPath(), this);
			}
			EndlessAdapterImpl adapter = new EndlessAdapterImpl(getActivity(), listNoGroupAdapter, this);
			adapter.setRunInBackground(false);
			itemsReadyListener = adapter;
			listView.setAdapter(adapter);
			listView.getRefreshableView().setOnItemClickListener(itemClickListener);
			listView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			listView.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listView.getRefreshableView().setItemsCanFocus(false);
			listView.setOnScrollListener(scrollListener);

			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					listView.setEmptyView(null);
					if (listNoGroupAdapter != null) {
						listNoGroupAdapter.notifyDataSetChanged();
					}
					if (itemsReadyListener != null) {
						itemsReadyListener.onItemsReady(false);
					}
					MediaImageLoader.getInstance().resume();
					updateActionMode();
					fetchResources();
				}
			});
		} else if (GRID.equalsIgnoreCase(viewType)) {
			gridViewGroupByKind.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
			gridNoGroupAdapter = new GridAdapter(getActivity(), allResourceItems, currentFolder.getFolderPath());
			EndlessAdapterImpl adapter = new EndlessAdapterImpl(getActivity(), gridNoGroupAdapter, this);
			adapter.setRunInBackground(false);
			itemsReadyListener = adapter;
			gridView.getRefreshableView().setOnItemClickListener(itemClickListener);
			gridView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			gridView.setAdapter(adapter);
			gridView.setOnScrollListener(scrollListener);

			gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					gridView.setEmptyView(null);
					if (gridNoGroupAdapter != null) {
						gridNoGroupAdapter.notifyDataSetChanged();
					}
					if (itemsReadyListener != null) {
						itemsReadyListener.onItemsReady(false);
					}
					MediaImageLoader.getInstance().resume();
					updateActionMode();
					fetchResources();
				}
			});
		}
	}

	// query != null
	private void prepareSearchFileBrowser() {
		// Flat view for search, wired like prepareFileBrowserNoGroup except that the folder may be
		// null. The grid here gets no scroll listener, and its refresh does not resume the image
		// loader.
		if (LIST.equalsIgnoreCase(viewType)) {
			listViewGroupByKind.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listNoGroupAdapter = new ListAdapter(getActivity(), allResourceItems, currentFolder != null ? currentFolder.getFolderPath() : null, this);
			EndlessAdapterImpl adapter = new EndlessAdapterImpl(getActivity(), listNoGroupAdapter, this);
			adapter.setRunInBackground(false);
			itemsReadyListener = adapter;
			listView.setAdapter(adapter);
			listView.getRefreshableView().setOnItemClickListener(itemClickListener);
			listView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			listView.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listView.getRefreshableView().setItemsCanFocus(false);
			listView.setOnScrollListener(scrollListener);

			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					listView.setEmptyView(null);
					if (listNoGroupAdapter != null) {
						listNoGroupAdapter.notifyDataSetChanged();
					}
					if (itemsReadyListener != null) {
						itemsReadyListener.onItemsReady(false);
					}
					MediaImageLoader.getInstance().resume();
					updateActionMode();
					fetchResources();
				}
			});
		} else if (GRID.equalsIgnoreCase(viewType)) {
			gridView.setVisibility(View.VISIBLE);
			gridViewGroupByKind.setVisibility(View.GONE);
			gridNoGroupAdapter = new GridAdapter(getActivity(), allResourceItems, currentFolder != null ? currentFolder.getFolderPath() : null);
			EndlessAdapterImpl adapter = new EndlessAdapterImpl(getActivity(), gridNoGroupAdapter, this);
			adapter.setRunInBackground(false);
			itemsReadyListener = adapter;
			gridView.getRefreshableView().setOnItemClickListener(itemClickListener);
			gridView.getRefreshableView().setOnItemLongClickListener(itemLongClickListener);
			gridView.setAdapter(adapter);

			gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

				@Override
				public void onRefresh(PullToRefreshBase<GridView> refreshView) {
					showDialog = false;
					allResourceItems.clear();
					selectedItems.clear();
					map.clear();
					gridView.setEmptyView(null);
					if (gridNoGroupAdapter != null) {
						gridNoGroupAdapter.notifyDataSetChanged();
					}
					if (itemsReadyListener != null) {
						itemsReadyListener.onItemsReady(false);
					}
					updateActionMode();
					fetchResources();
				}
			});
		}
	}

	// query != null
	private void fetchResourcesForSearch(String sort, int filterType) {
		// The filter sent is the FILTER argument, 0 when absent, and not the filterType computed
		// by fetchResources. The search runs from the current folder, or from "/" when there is
		// none.
		int filter = getArguments().getInt("FILTER");
		searchResourcesRequestId = ResourceContentsHelper.searchResources(getActivity(), query
				, currentFolder != null ? currentFolder.getFolderPath() : "/"
				, allResourceItems.size() / PAGE_SIZE, PAGE_SIZE, sort, filter, true);
	}

	/**
	 * Builds the filter and sort for the next request and sends it through the browse path or the
	 * search path. The filter is ALL unless the all flag is off; then the first set flag among
	 * documents, images and videos wins. The sort names a field and gets " desc" appended when
	 * descending, e.g. DATE descending gives "modified desc" and NAME ascending gives "name".
	 */
	private void fetchResources() {
		int showFileTypeValue = ResourceFilter.ALL;// all
		if ( !isShowFileTypesAll) {
			if (isShowFileTypesDocuments) {
				showFileTypeValue = ResourceFilter.DOCUMENT;//Documents
			} else if (isShowFileTypesImages) {
				showFileTypeValue = ResourceFilter.IMAGE;//Images
			} else if (isShowFileTypesVideos) {
				showFileTypeValue = ResourceFilter.VIDEO;//Videos
			}
		}
		String sort = "";
		if (sortType == UserSettings.SortType.DATE) {
			sort = "modified";
		} else if (sortType == UserSettings.SortType.SIZE) {
			sort = "size";
		} else {
			sort = "name";
		}
		if ( !isSortAsc) {
			sort += " desc";
		}

		// Only one listing or search request may be out at a time: while either id is set the call
		// does nothing, and the handler that clears the id lets the next call through.
		// MainPageActivity always browses, even with a query.
		if (getResourcesRequestId == -1 && searchResourcesRequestId == -1) {
			if (getActivity() instanceof MainPageActivity || query == null) {
				fetchResourcesForFileBrowser(sort, showFileTypeValue);
			} else {
				fetchResourcesForSearch(sort, showFileTypeValue);
			}
		}
	}

	/**
	 * Registers for results first, so any answer from here on arrives. It then reconnects what
	 * recreation left behind: the listeners of the three dialogs, the progress dialog of each
	 * request, and the settings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		subscribe();
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onResume");
		}
		Fragment createFolderFragment = getFragmentManager().findFragmentByTag(CREATE_FOLDER_DIALOG_TAG);
		if (createFolderFragment != null && createFolderFragment instanceof CreateFolderDialogFragment) {
			((CreateFolderDialogFragment)createFolderFragment).setCreateFolderDialogListener(this);
		}
		Fragment deleteResourcesDialogFragment = getFragmentManager().findFragmentByTag(DELETE_RESOURCES_DIALOG_TAG);
		if (deleteResourcesDialogFragment != null && deleteResourcesDialogFragment instanceof DeleteResourcesDialogFragment) {
			((DeleteResourcesDialogFragment)deleteResourcesDialogFragment).setOnDeleteResourcesDialogListener(this);
		}
		Fragment shareDialogFragment = getFragmentManager().findFragmentByTag(SHARE_DIALOG_TAG);
		if (shareDialogFragment != null && shareDialogFragment instanceof ShareDialogFragment) {
			((ShareDialogFragment)shareDialogFragment).setShareDialogListener(this);
		}

		// A progress dialog restored under a request's tag is adopted into dialog, so that
		// request's handler can dismiss it; if the request id is already -1, the dialog is
		// dismissed now. If several are found, the last one adopted is kept.
		Fragment dialogTmp = getFragmentManager().findFragmentByTag(GET_RESOURCES_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (getResourcesRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(CREATE_FOLDER_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (createFolderRequestId == -1) {
				dismissDialog();
			}
		}
		dialogTmp = getFragmentManager().findFragmentByTag(MOVE_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (moveRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(RENAME_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (renameRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(DELETE_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (deleteRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(SEARCH_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (searchResourcesRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(GET_SHARE_INFO_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (getShareInfoRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(UPDATE_SHARE_INFO_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (updateShareInfoRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(CREATE_SHARE_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (createShareRequestId == -1) {
				dismissDialog();
			}
		}

		dialogTmp = getFragmentManager().findFragmentByTag(DELETE_SHARE_REQUEST_ID);
		if (dialogTmp != null && dialogTmp instanceof ProgressFragmentDialog) {
			dialog = (ProgressFragmentDialog)dialogTmp;
			if (deleteShareRequestId == -1) {
				dismissDialog();
			}
		}

		// A listing or search answer that came while paused reached no listener: it is asked for again.
		CommandProcessExecutorHelper executor = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if (getResourcesRequestId != -1 && !executor.isPending(getResourcesRequestId)
				|| searchResourcesRequestId != -1 && !executor.isPending(searchResourcesRequestId)) {
			// Both ids are cleared, because fetchResources sends nothing while either is set.
			getResourcesRequestId = searchResourcesRequestId = -1;
			fetchResources();
		}

		// Outside search, the settings row is reloaded from the database so that values saved
		// since are picked up. A change in grouping or sort takes effect by clearing and reloading
		// the folder. A failed reload is ignored, and the old values stay.
		if (userSettings != null && ( !(getActivity() instanceof SearchActivity))) {
			try {
				userSettingsDao.refresh(userSettings);
			} catch (SQLException e) {
			}

			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "old isGroupByKind:" + isGroupByKind + ",new userSettings.isGroupByKind():" + userSettings.isGroupByKind());
			}
			if (isGroupByKind != userSettings.isGroupByKind() || sortType != userSettings.getSortType()
					|| isSortAsc != userSettings.isSortAsc()) {
				isGroupByKind = userSettings.isGroupByKind();
				sortType = userSettings.getSortType();
				isSortAsc = userSettings.isSortAsc();
				if ( !clearAndUpdateEmptyAdapters()) {
					if (Config.NEED_LOG) {
						Log.d(this.getClass().getName(), "if (!clearAndUpdateEmptyAdapters())");
					}
					fetchResources();
				} else {
					if (Config.NEED_LOG) {
						Log.d(this.getClass().getName(), "if (clearAndUpdateEmptyAdapters())");
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getSimpleName(), "onPause");
		}
		unsubscribe();
	}

	/**
	 * Called whenever an item's selected flag changes. It keeps selectedItems free of duplicates
	 * and updates the footer buttons that depend on the selection; updateActionMode then refreshes
	 * the title, the menus and the footers.
	 */
	@Override
	public void onResourceItemChangeSelectedState(ResourceItem item) {
		if (item.isSelected()) {
			if ( !selectedItems.contains(item)) {
				selectedItems.add(item);
			}
		} else {
			selectedItems.remove(item);
		}
		// Share needs exactly one selected item.
		if (selectedItems != null && shareButton != null) {
			if (selectedItems.size() == 1) {
				shareButton.setEnabled(true);
			} else {
				shareButton.setEnabled(false);
			}
		}
		// Add to offline is disabled if any selected item is a folder, as in the action mode.
		if (selectedItems != null && offlineButton != null) {
			for (ResourceItem selectedItem:selectedItems) {
				if (selectedItem.getType() == ResourceFilter.FOLDER) {
					offlineButton.setEnabled(false);
					break;
				} else {
					offlineButton.setEnabled(true);
				}
			}
		}
		// In SearchActivity, move, rename and delete follow the backup rule of
		// setMenuItemsEnabled, with rename further limited to a single item. The loop stops at the
		// first item under the backup root.
		if (getActivity() instanceof SearchActivity
				&& selectedItems != null && selectedItems.size() > 0) {
			ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
			if (Settings.isUserAuthorized(getActivity())) {
				RootFolder rootFolderBackup = app.getRootFolder(RootFolder.RootFolderType.RootFolderTypeBackup);
				if (rootFolderBackup != null) {
					String backupRootPath = rootFolderBackup.getPath();
					if (backupRootPath != null) {
						for (ResourceItem selectedItem:selectedItems) {
							String selectedItemPath = null;
							if (selectedItem instanceof PathResourceItem) {
								selectedItemPath = ((PathResourceItem)selectedItem).getPath();
							} else {
								if (resources != null && resources.getRootPath() != null)
									selectedItemPath = resources.getRootPath() + "/" + selectedItem.getName();
							}
							if (selectedItemPath != null && selectedItemPath.startsWith(backupRootPath)) {
								moveButton.setEnabled(false);
								renameButton.setEnabled(false);
								deleteButton.setEnabled(false);
								break;
							} else {
								moveButton.setEnabled(true);
								if (selectedItems.size() == 1) {
									if (renameButton != null) {
										renameButton.setEnabled(true);
									}
								} else {
									if (renameButton != null) {
										renameButton.setEnabled(false);
									}
								}
								deleteButton.setEnabled(true);
							}
						}
					}

				}
			}
		}
		updateActionMode();
	}

	/**
	 * Keeps the contextual action mode in step with selectedItems. It opens on the first
	 * selection, updates its title on later changes and closes when the selection is empty,
	 * swapping footer for footer2 and back. Both menus are invalidated at the end, so their
	 * enabled states are recomputed.
	 */
	private void updateActionMode() {
		if (getActivity() == null) {
			return;
		}

		if (selectedItems != null && selectedItems.size() > 0) {
			if (actionMode == null) {
				actionMode = getActivity().startActionMode(new ActionMode.Callback() {

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Each prepare clears the menu and inflates the edit menu again, then
						// applies the same rules as the footer buttons. Rename is on only for a
						// single item, unless the backup tag keeps it off. Returning false reports
						// that the menu was not updated.
						for (int i = 0; i < menu.size(); i++) {
							MenuItem menuItem = menu.getItem(i);
							if (Config.NEED_LOG) {
								Log.d(this.getClass().getName(), "title:" + menuItem.getTitle() + ",id:" + menuItem.getItemId());
							}
							menu.removeItem(menuItem.getItemId());
						}
						menu.clear();
						mode.getMenuInflater().inflate(R.menu.root_folder_fragment_menu_edit, menu);
						setMenuItemsEnabled(menu, menuEnabled);
						if ( !"COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
							if (selectedItems.size() == 1) {
								MenuItem itemRename = menu.findItem(R.id.rename);
								if (itemRename != null) {
									itemRename.setEnabled(true);
								}
							} else {
								MenuItem itemRename = menu.findItem(R.id.rename);
								if (itemRename != null) {
									itemRename.setEnabled(false);
								}
							}
						}
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Closing the mode from its own bar deselects everything and redraws the
						// adapter. The identity check ignores a callback from a mode that is no
						// longer the current one.
						if (mode == actionMode) {
							actionMode = null;
							if (selectedItems != null && selectedItems.size() > 0) {
								for (ResourceItem item:selectedItems) {
									item.setSelected(false);
								}
								selectedItems.clear();
								if (LIST.equals(viewType)) {
									if (isGroupByKind) {
										if (listGroupByKindAdapter != null) {
											listGroupByKindAdapter.notifyDataSetChanged();
										}
									} else {
										if (listNoGroupAdapter != null) {
											listNoGroupAdapter.notifyDataSetChanged();
										}
									}
								} else {
									if (isGroupByKind) {
										if (gridGroupByKindAdapter != null) {
											gridGroupByKindAdapter.notifyDataSetChanged();
										}
									} else {
										if (gridNoGroupAdapter != null) {
											gridNoGroupAdapter.notifyDataSetChanged();
										}
									}
								}
							}
							updateActionMode();
							getActivity().invalidateOptionsMenu();
						}
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						// The title is formatted from page_title_selected, with the selected count
						// and the loaded count as arguments, e.g. 2 and 30.
						mode.setTitle(getActivity().getString(R.string.page_title_selected, selectedItems.size(), allResourceItems.size()));
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

						switch (item.getItemId()) {
							case R.id.add_to_offline:
								handleOnClickOffline();
								break;
							case R.id.delete:
								handleOnClickDelete();
								break;
							case R.id.move:
								handleOnClickMove();
								break;
							// Open needs the storage permissions. When they are granted, the first
							// selected item goes to the open handler and the selection ends.
							case R.id.open:
								if (getActivity() != null) {
									permissionRequest = rxPermissions
											.requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
											.subscribe(permission -> {
												if (permission.granted) {
													if (selectedItems != null && selectedItems.size() > 0) {
														Message msg = new Message();
														msg.obj = selectedItems.get(0);
														openResourceItemHandler.sendMessage(msg);
														leaveEditMode();
													}
												} else if ( !permission.shouldShowRequestPermissionRationale) {
													PermissionUtils.showSettingsAlertDialog(getContext(),
															getString(R.string.app_name),
															getString(R.string.storage_permission_denied_rationale));
												}
											});
								}
								break;
							case R.id.rename:
								handleOnClickRename();
								break;
							case R.id.save:
								handleOnClickSave();
								break;
							case R.id.share:
								handleOnClickShare();
								break;
							// Any other item closes the mode.
							default:
								mode.finish();
								break;
						}

						return true;
					}
				});
			} else {
				actionMode.setTitle(getActivity().getString(R.string.page_title_selected, selectedItems.size(), allResourceItems.size()));
			}
			// Outside search and the backup tag, the rename button is on only for a single item.
			if ( !(getActivity() instanceof SearchActivity) && !"COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
				if (selectedItems.size() == 1) {
					if (renameButton != null) {
						renameButton.setEnabled(true);
					}
				} else {
					if (renameButton != null) {
						renameButton.setEnabled(false);
					}
				}
			}
			if (footer != null) {
				footer.setVisibility(View.GONE);
			}
			if (footer2 != null) {
				footer2.setVisibility(View.VISIBLE);
			}
		} else {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			if (footer != null) {
				footer.setVisibility(View.VISIBLE);
			}
			if (footer2 != null) {
				footer2.setVisibility(View.GONE);
			}
		}
		getActivity().invalidateOptionsMenu();
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onDestroyView");
		}

	}

	/**
	 * RxPermissions is built here from the activity. Every permission request goes through it, so
	 * none can run before this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rxPermissions = new RxPermissions(getActivity());

		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onActivityCreated");
		}
	}

	/**
	 * Saves the selection, every request id and the item being shared, for onCreateView and
	 * onViewCreated to restore. The item lists are not saved; they come back from the cache or a
	 * new request.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "onSaveInstanceState");
		}

		outState.putParcelableArrayList(SELECTED_ITEMS, selectedItems);
		outState.putLong(GET_RESOURCES_REQUEST_ID, getResourcesRequestId);
		outState.putLong(CREATE_FOLDER_REQUEST_ID, createFolderRequestId);
		outState.putLong(MOVE_REQUEST_ID, moveRequestId);
		outState.putLong(RENAME_REQUEST_ID, renameRequestId);
		outState.putLong(DELETE_REQUEST_ID, deleteRequestId);
		outState.putLong(SEARCH_REQUEST_ID, searchResourcesRequestId);
		outState.putLong(GET_SHARE_INFO_REQUEST_ID, getShareInfoRequestId);
		outState.putLong(UPDATE_SHARE_INFO_REQUEST_ID, updateShareInfoRequestId);
		outState.putLong(CREATE_SHARE_REQUEST_ID, createShareRequestId);
		outState.putLong(DELETE_SHARE_REQUEST_ID, deleteShareRequestId);
		outState.putParcelable(RESOURCE_ITEM_TO_SHARE, resourceItemToShare);
	}

	/**
	 * Rebuilds the layout in place inside the existing root view; fields and request ids are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateActionMode();
		LayoutInflater li = LayoutInflater.from(getActivity());
		populateViewForOrientation(li, (ViewGroup)getView());
	}

	/**
	 * Removes the old children without a layout pass, inflates the layout for the current view
	 * type into the same parent, and refills it from the cache. On a miss in folder mode the lists
	 * are emptied and a first request is sent, while a miss in search mode only rebuilds the
	 * adapters.
	 */
	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		viewGroup.removeAllViewsInLayout();
		View v = initViews(inflater, viewGroup);
		viewGroup.addView(v);
		if ( !TextUtils.isEmpty(query)) {
			if ( !initSearchFileBrowser()) {
				prepareSearchFileBrowser();
			}
		} else {
			if ( !initFileBrowser()) {
				if (isGroupByKind) {
					prepareFileBrowserGroupByKind();
				} else {
					prepareFileBrowserNoGroup();
				}
				tempResourceItems.clear();
				allResourceItems.clear();
				fetchResources();
			}
		}
	}

	/**
	 * Creates the named folder inside the current folder, one request at a time, with a progress
	 * dialog tagged by its request key. The result arrives in handleCreateFolderRequest.
	 */
	@Override
	public void onCreateDialog(String folderName) {
		ElrovelApplication app = (ElrovelApplication)getActivity().getApplication();
		if (createFolderRequestId < 0) {
			createFolderRequestId = ResourceContentsHelper.createFolder(app.getApplicationContext(), currentFolder.getFolderId(), folderName);
			showDialog = true;
			if (showDialog) {
				dismissDialog();
				dialog = Utils.createProgressDialog(getActivity(), CREATE_FOLDER_REQUEST_ID);
				if (dialog != null) {
					dialog.show(getActivity().getSupportFragmentManager(), CREATE_FOLDER_REQUEST_ID);
				}
			}
		}
	}

	@Override
	public void onCancelCreateDialog() {
	}

	/**
	 * Acts on the share dialog's result. An existing share is one whose info has a path: a changed
	 * password sends an update, meaning a new non-empty password that differs from the stored one,
	 * or a blank field where one was stored. Otherwise the link is offered directly. With no
	 * existing share, a new one is created. Unsharing deletes an existing share, or only ends the
	 * selection if there is none. Each request cancels an earlier one of its kind.
	 */
	@Override
	public void onShareDialog(String password, boolean isToShare, ResourceItem item, ShareResourceItem shareInfo) {
		ElrovelApplication app = ElrovelApplication.getApplication();
		if (isToShare) {
			if (shareInfo != null && shareInfo.getPath() != null) {
				if (( !TextUtils.isEmpty(password) && ( !password.equals(shareInfo.getPassword())))
						|| (TextUtils.isEmpty(password) && ( !TextUtils.isEmpty(shareInfo.getPassword())))) {
					//call update, to change password
					if (updateShareInfoRequestId != -1) {
						app.getCommandProcessExecutorHelper().cancelRequest(updateShareInfoRequestId);
					}
					updateShareInfoRequestId = ShareHelper.updateSharedItem(getActivity(), shareInfo.getId(), password, null, null);
					dismissDialog();
					dialog = Utils.createProgressDialog(getActivity(), UPDATE_SHARE_INFO_REQUEST_ID);
					if (dialog != null) {
						dialog.show(getActivity().getSupportFragmentManager(), UPDATE_SHARE_INFO_REQUEST_ID);
					}
				} else {
					Intent sendIntent = Utils.prepareSendShareChooserIntent(getActivity(), item.getName(), shareInfo.getId(), shareInfo.getUrl());
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					leaveEditMode();
				}
			} else {
				if (createShareRequestId != -1) {
					app.getCommandProcessExecutorHelper().cancelRequest(createShareRequestId);
				}
				createShareRequestId = ShareHelper.createSharedItem(getActivity(), item.getId(), password, null, null);
				dismissDialog();
				dialog = Utils.createProgressDialog(getActivity(), CREATE_SHARE_REQUEST_ID);
				if (dialog != null) {
					dialog.show(getActivity().getSupportFragmentManager(), CREATE_SHARE_REQUEST_ID);
				}
			}
		} else {
			//delete previously shared item
			if (shareInfo != null && shareInfo.getPath() != null) {
				if (deleteShareRequestId != -1) {
					app.getCommandProcessExecutorHelper().cancelRequest(deleteShareRequestId);
				}
				deleteShareRequestId = ShareHelper.deleteSharedItem(getActivity(), shareInfo.getId());
				dismissDialog();
				dialog = Utils.createProgressDialog(getActivity(), DELETE_SHARE_REQUEST_ID);
				if (dialog != null) {
					dialog.show(getActivity().getSupportFragmentManager(), DELETE_SHARE_REQUEST_ID);
				}
			} else {
				leaveEditMode();
			}
		}
	}

	@Override
	public void onCancelShareDialog(DialogInterface dialog, ResourceItem item, ShareResourceItem shareInfo) {
		// Share info without a path is treated as no share, so the item loses FLAGS_SHARED and the
		// selection ends before the dialog closes.
		if (shareInfo != null && shareInfo.getPath() == null) {
			if (item != null) {
				item.setFlags(item.getFlags() & ~ResourceItem.FLAGS_SHARED);
				leaveEditMode();
			}
		}
		dialog.cancel();
	}

	/**
	 * Deletes the selected items once confirmed, using parallel lists of paths and ids. Search
	 * items give their own path, and listing items give the listing root plus "/" plus their name,
	 * e.g. /docs/a.txt. Nothing is sent while an earlier delete is pending.
	 */
	@Override
	public void onDeleteResources() {
		ElrovelApplication app = ElrovelApplication.getApplication();
		if (deleteRequestId < 0) {
			ArrayList<String> paths = new ArrayList<>();
			ArrayList<String> ids = new ArrayList<>();
			for (ResourceItem item:selectedItems) {
				if (item instanceof PathResourceItem) {
					paths.add(((PathResourceItem)item).getPath());
				} else {
					paths.add(resources.getRootPath() + "/" + item.getName());
				}
				ids.add(item.getId());
			}
			deleteRequestId = ResourceContentsHelper.deleteResources(app.getApplicationContext(), paths, ids);
			showDialog = true;
			if (showDialog) {
				dismissDialog();
				dialog = Utils.createProgressDialog(getActivity(), DELETE_REQUEST_ID);
				if (dialog != null) {
					dialog.show(getActivity().getSupportFragmentManager(), DELETE_REQUEST_ID);
				}
			}
		}
	}

	@Override
	public void onCancelDeleteResourcesDialog() {
	}

	/**
	 * The backup tag turns office handling off even when the superclass would use it.
	 */
	@Override
	protected boolean isNeededHandleOfficeFiles() {
		boolean neededHandleOfficeFiles = super.isNeededHandleOfficeFiles();
		if (neededHandleOfficeFiles && "COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag)) {
			return false;
		}
		return neededHandleOfficeFiles;
	}
}
