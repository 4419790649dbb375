/*
 * Lets the user pick a destination folder and hands the choice back to the hosting activity as a
 * result, or starts uploading shared files into that folder. With no root path it lists the
 * non-backup root folders. With a root path it lists the subfolders of the current path. Tapping a
 * folder replaces this fragment with a new instance on the back stack, whose arguments carry the
 * path, root path, root name and folder id. Folder listing and folder creation run as asynchronous
 * requests whose ids (-1 meaning none) are matched in onServiceResult, saved across recreation and
 * dropped on restore once no longer pending. Buttons and menu items stay disabled until a listing
 * succeeds.
 */
package com.elrovel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrovel.activity.ChooseDestinationActivity;
import com.elrovel.adapter.ChooseDestinationListAdapter;
import com.elrovel.adapter.ElrovelRootFoldersListAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.dev.R;
import com.elrovel.model.FileItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ResourcesContent;
import com.elrovel.model.RootFolder;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.PermissionUtils;
import com.elrovel.utils.Utils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener for service results, button clicks and the create-folder name dialog,
 * so one registration with the executor helper serves both request kinds.
 */
public class ChooseDestinationFragment extends Fragment implements OnServiceResultListener, View.OnClickListener, CreateFolderDialogFragment.OnCreateFolderDialogListener {
    /**
     * PATH and FOLDER_ID are argument keys for child fragments and also the extras of the result
     * intent returned on move.
     */
    public static final String PATH = "path";
    public static final String FOLDER_ID = "folder_id";
    public static final String ROOT_PATH = "root_path";
    public static final String ROOT_NAME = "root_name";
    /**
     * The two request-id keys serve as saved-state keys and as the tags of the matching progress
     * dialogs, which lets onResume find a dialog again after recreation.
     */
    private static final String GET_RESOURCES_REQUEST_ID = "get_resources_request_id";
    private static final String CREATE_FOLDER_REQUEST_ID = "create_folder_request_id";
    /**
     * Tag used to locate a restored name dialog so its listener can be pointed back at this
     * instance.
     */
    private static final String CREATE_FOLDER_DIALOG_TAG = "create_folder_fragment";

    /**
     * Last successful listing; its root path is the prefix for child paths built in
     * itemClickListener, so it is only read after a fetch has succeeded.
     */
    private ResourcesContent resources;
    /**
     * Null puts the fragment in root-chooser mode, which drives the adapter choice, button state,
     * empty view and menu content.
     */
    private String rootFolderPath;
    /**
     * Folder currently shown; equals rootFolderPath when no PATH argument was given.
     */
    private String path;
    private String folderId;
    private ListView list;
    private TextView emptyTextView;
    private ChooseDestinationListAdapter listAdapter;
    private ElrovelRootFoldersListAdapter rootFoldersAdapter;
    private ProgressFragmentDialog dialog;
    /**
     * -1 means no request is outstanding; fetchResources and onCreateDialog issue a new request
     * only in that state.
     */
    private long getResourcesRequestId = -1;
    private long createFolderRequestId = -1;
    /**
     * Backing list owned by listAdapter; it is cleared and refilled in place so the adapter keeps
     * the same reference.
     */
    private List<ResourceItem> allResourceItems = new ArrayList<>();
    private ActionBar actionBar;
    private String rootName;
    private ImageButton createFolderButton;
    private RxPermissions rxPermissions;
    /**
     * Pending storage-permission subscription, disposed in onDestroy so permissionHandler cannot
     * run against a finished activity.
     */
    private Disposable permissionRequest;

    @Override
    public void onDestroy() {
        // unsubscribe reaches the executor through the activity's application, so it is skipped
        // when detached.
        if (getActivity() != null) {
            unsubscribe();
        }

        super.onDestroy();

        if (permissionRequest != null) {
            permissionRequest.dispose();
        }
    }

    private Logger LOG = LoggerFactory.getLogger(ChooseDestinationFragment.class);

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume because returning from a child fragment leaves the child's
        // title on the shared action bar; for path "/Files/Docs" under root "/Files" the title
        // becomes "Docs".
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (path != null && !rootFolderPath.equals(path)) {
            String currentFolderName = path.substring(path.lastIndexOf("/") + 1);
            actionBar.setTitle(currentFolderName);
        } else if (rootFolderPath != null) {
            actionBar.setTitle(rootName);
        } else {
            actionBar.setTitle(getActivity().getText(R.string.choose_destination_activity_title));
        }
        // A name dialog restored after recreation still reports to the old instance until its
        // listener is reassigned here.
        Fragment createFolderDialogFragment = getFragmentManager().findFragmentByTag(CREATE_FOLDER_DIALOG_TAG);
        if (createFolderDialogFragment != null && createFolderDialogFragment instanceof CreateFolderDialogFragment) {
            ((CreateFolderDialogFragment) createFolderDialogFragment).setCreateFolderDialogListener(this);
        }
        // A progress dialog restored by the fragment manager whose request was already cleared in
        // onCreate would never be dismissed by a result, so it is closed here.
        Fragment getResourceDialog = getFragmentManager().findFragmentByTag(GET_RESOURCES_REQUEST_ID);
        if (getResourceDialog != null && getResourceDialog instanceof ProgressFragmentDialog) {
            dialog = (ProgressFragmentDialog) getResourceDialog;
            if (getResourcesRequestId == -1) {
                dismissDialog();
            }
        }
        Fragment createFolderRequestDialog = getFragmentManager().findFragmentByTag(CREATE_FOLDER_REQUEST_ID);
        if (createFolderRequestDialog != null && createFolderRequestDialog instanceof ProgressFragmentDialog) {
            dialog = (ProgressFragmentDialog) createFolderRequestDialog;
            if (createFolderRequestId == -1) {
                dismissDialog();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ElrovelApplication app = ElrovelApplication.getApplication();

        setHasOptionsMenu(true);
        // The title is set from the arguments before the view exists, and onResume sets it again
        // later.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (getArguments() != null) {
            if (getArguments().containsKey(ROOT_PATH)) {
                rootFolderPath = getArguments().getString(ROOT_PATH);
            }
            if (getArguments().containsKey(ROOT_NAME)) {
                rootName = getArguments().getString(ROOT_NAME);
            }
            if (getArguments().containsKey(FOLDER_ID)) {
                folderId = getArguments().getString(FOLDER_ID);
            }
            if (getArguments().containsKey(PATH)) {
                path = getArguments().getString(PATH);
                // Title is the last path segment: "/Files/Docs/Reports" gives "Reports"; a path
                // with no slash is used whole because lastIndexOf returns -1.
                String currentFolderName = path.substring(path.lastIndexOf("/") + 1);
                actionBar.setTitle(currentFolderName);
            } else {
                // Without PATH the fragment shows the root folder itself, so fetches use the root
                // path.
                path = rootFolderPath;
                if (rootFolderPath != null) {
                    actionBar.setTitle(rootName);
                } else {
                    actionBar.setTitle(getActivity().getText(R.string.choose_destination_activity_title));
                }
            }
        }
        // Created once per instance over allResourceItems, so rebuilding views on a configuration
        // change keeps the loaded items.
        listAdapter = new ChooseDestinationListAdapter(getActivity(), allResourceItems);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored ids let this new instance keep waiting for requests issued by the previous
            // one.
            getResourcesRequestId = savedInstanceState.getLong(GET_RESOURCES_REQUEST_ID, -1);
            createFolderRequestId = savedInstanceState.getLong(CREATE_FOLDER_REQUEST_ID, -1);

            if (getResourcesRequestId != -1) {
                // Ids the executor no longer reports as pending are reset so fetchResources and
                // onCreateDialog can issue fresh requests.
                if (!app.getCommandProcessExecutorHelper().isPending(getResourcesRequestId)) {
                    getResourcesRequestId = -1;
                }
            }
            if (createFolderRequestId != -1) {
                if (!app.getCommandProcessExecutorHelper().isPending(createFolderRequestId)) {
                    createFolderRequestId = -1;
                }
            }
            // A request still pending delivers its result to this new instance.
            if (getResourcesRequestId != -1 || createFolderRequestId != -1) {
                subscribe();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once the activity exists because RxPermissions is constructed from it; onClick
        // uses it for the upload button.
        rxPermissions = new RxPermissions(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Buttons start disabled on every view creation, including a return from the back stack,
        // until the listing fetched by initViews succeeds.
        menuItemsEnabled = false;
        return initViews(inflater, container, true);
    }

    private boolean menuItemsEnabled = false;
    private ImageButton moveButton;
    private ImageButton uploadButton;
    private ChooseDestinationActivity.ChooseDestinationType chooseDestinationType;

    /**
     * Builds the whole view tree; loadResources is false on a configuration change so the existing
     * listing is reused instead of refetched.
     */
    private View initViews(LayoutInflater inflater, ViewGroup container, boolean loadResources) {
        View view = inflater.inflate(R.layout.choose_destination_fragment, container, false);
        list = view.findViewById(R.id.list);

        TextView empty = (TextView) inflater.inflate(R.layout.empty_folder, container, false);

        list.setEmptyView(empty);

        final ImageButton cancel = view.findViewById(R.id.choose_destination_fragment_btn_cancel);
        // Each button is wired only if the inflated layout contains it.
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
        createFolderButton = view.findViewById(R.id.choose_destination_fragment_btn_create_folder);
        if (createFolderButton != null) {
            createFolderButton.setOnClickListener(this);
        }

        moveButton = view.findViewById(R.id.choose_destination_fragment_btn_move);
        uploadButton = view.findViewById(R.id.choose_destination_fragment_btn_upload);
        // Defaults to move when there is no activity; otherwise the host, which must be a
        // ChooseDestinationActivity, decides.
        chooseDestinationType = ChooseDestinationActivity.ChooseDestinationType.ChooseDestinationTypeMove;

        if (getActivity() != null) {
            chooseDestinationType = ((ChooseDestinationActivity) getActivity()).getChooseDestinationType();
        }
        // Only moveButton is checked; uploadButton is assumed to exist whenever it does.
        if (moveButton != null) {
            moveButton.setOnClickListener(this);
            uploadButton.setOnClickListener(this);

            if (chooseDestinationType == ChooseDestinationActivity.ChooseDestinationType.ChooseDestinationTypeUpload) {
                moveButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.VISIBLE);
            } else if (chooseDestinationType == ChooseDestinationActivity.ChooseDestinationType.ChooseDestinationTypeMove) {
                moveButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.GONE);
            }
        }

        setButtonsEnabled(menuItemsEnabled);

        emptyTextView = view.findViewById(R.id.text_empty);
        emptyTextView.setVisibility(View.GONE);

        // Root-chooser mode: builds the list only for an authorized user and leaves backup root
        // folders out.
        if (rootFolderPath == null) {
            ElrovelApplication app = ElrovelApplication.getApplication();
            if (Settings.isUserAuthorized(getActivity())) {
                rootFoldersAdapter = null;
                ArrayList<RootFolder> validRootFoldersToCopy = new ArrayList<>();
                ArrayList<RootFolder> rootFolders = app.getRootFolders();
                LOG.trace("ChooseDestinationFragment initViews getRootFolders size:" + rootFolders.size());
                for (RootFolder rf : rootFolders) {
                    if (rf.getRootFolderType() != RootFolder.RootFolderType.RootFolderTypeBackup) {
                        validRootFoldersToCopy.add(rf);
                    }
                }
                rootFoldersAdapter = new ElrovelRootFoldersListAdapter(getActivity(), validRootFoldersToCopy);
                list.setAdapter(rootFoldersAdapter);
                list.setOnItemClickListener(rootItemClickListener);
            }
        } else {
            // Folder mode: the shared listAdapter is attached and filled when the listing result
            // arrives.
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(itemClickListener);
            if (loadResources) {
                fetchResources();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Intent intent;
        switch (id) {
            // create_folder and home return here, while cancel breaks out and also reaches the
            // superclass call.
            case R.id.create_folder:
                handleOnClickCreateFolder();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.cancel:
                getActivity().setResult(Activity.RESULT_CANCELED, null);
                getActivity().finish();
                break;
            // Returns the currently shown folder, not a tapped item, as the chosen destination.
            case R.id.move:
                intent = new Intent();
                intent.putExtra(PATH, path);
                intent.putExtra(FOLDER_ID, folderId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            // Uploads the shared paths into the current folder, or shows an error toast if the
            // list is empty; the activity finishes with RESULT_OK either way.
            case R.id.upload:
                if (getActivity().getIntent() != null) {
                    if (getActivity().getIntent().getExtras() != null) {
                        if (getActivity().getIntent().getExtras().containsKey("FILES_PATHS_TO_SHARE")) {
                            ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
                            ArrayList<String> paths = getActivity().getIntent().getExtras().getStringArrayList("FILES_PATHS_TO_SHARE");
                            if (paths != null && paths.size() > 0) {
                                app.getBackupHelper().upload(Utils.getListFileInfo(getActivity(), paths), path, folderId, FileItem.FILE_UPLOAD_MANUALLY_TYPE);
                            } else {
                                Toast.makeText(getActivity(), R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives one combined result for all storage permissions. On grant it uploads exactly as the
     * menu path does and finishes. When denied with the rationale flag off, it sends the user to
     * the settings dialog. A plain denial does nothing, so the user can tap upload again.
     */
    private Consumer<Permission> permissionHandler = permission -> {
        if (permission.granted) {
            ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
            ArrayList<String> paths = getActivity().getIntent().getExtras().getStringArrayList("FILES_PATHS_TO_SHARE");
            if (paths != null && paths.size() > 0) {
                app.getBackupHelper().upload(Utils.getListFileInfo(getActivity(), paths), path, folderId, FileItem.FILE_UPLOAD_MANUALLY_TYPE);
            } else {
                Toast.makeText(getActivity(), R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (!permission.shouldShowRequestPermissionRationale) {
            // Permission permanently denied: point the user to the app settings.
            PermissionUtils.showSettingsAlertDialog(getContext(), getString(R.string.app_name), getString(R.string.storage_permission_denied_rationale));
        }
    };

    /**
     * The empty text appears only in folder mode with nothing loaded; the root chooser never shows
     * it.
     */
    private void updateEmptyView() {
        if (rootFolderPath != null && allResourceItems.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle resultData) {
        // Both the id and the action must match, so results of other requests delivered to the
        // shared listener are ignored.
        if (getResourcesRequestId == requestId && intent != null && intent.getAction() != null && intent.getAction().equals("action.GET_RESOURCE_CONTENTS")) {
            handleGetResourcesRequest(resultCode, resultData);
            updateEmptyView();
        } else if (createFolderRequestId == requestId && intent != null && intent.getAction() != null && intent.getAction().equals("action.CREATE_FOLDER")) {
            handleCreateFolderRequest(resultCode, resultData);
            updateEmptyView();
        }
    }

    /**
     * Positions map by fixed order, 0 to the files root and 1 to the common root; any other
     * position does nothing. The new fragment gets no PATH, so it opens at the root folder.
     */
    private AdapterView.OnItemClickListener rootItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RootFolder rootFolder = null;
            if (position == 0) {
                rootFolder = ElrovelApplication.getApplication().getRootFolder(RootFolder.RootFolderType.RootFolderTypeFiles);
            } else if (position == 1) {
                rootFolder = ElrovelApplication.getApplication().getRootFolder(RootFolder.RootFolderType.RootFolderTypeCommon);
            }
            if (rootFolder != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);

                Fragment newFragment = new ChooseDestinationFragment();
                Bundle args = new Bundle();

                args.putString(ROOT_PATH, rootFolder.getPath());
                args.putString(ROOT_NAME, rootFolder.getName());
                args.putString(FOLDER_ID, rootFolder.getId());

                newFragment.setArguments(args);

                transaction.replace(R.id.details, newFragment, "choose_destination");
                transaction.commit();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ResourceItem item = (ResourceItem) parent.getItemAtPosition(position);
            // Only folders can be entered; tapping any other item type does nothing.
            if (item.getType() == ResourceFilter.FOLDER) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                Fragment newFragment = new ChooseDestinationFragment();

                transaction.addToBackStack(null);

                Bundle args = new Bundle();
                // Child path joins the listing's root path and the item name: "/Files" and "Docs"
                // give "/Files/Docs".
                args.putString(PATH, resources.getRootPath() + "/" + item.getName());
                args.putString(ROOT_PATH, rootFolderPath);
                args.putString(ROOT_NAME, rootName);
                args.putString(FOLDER_ID, item.getId());

                newFragment.setArguments(args);

                transaction.replace(R.id.details, newFragment, "choose_destination");
                transaction.commit();
            }
        }
    };

    private void handleGetResourcesRequest(int resultCode, Bundle resultData) {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
        dismissDialog();
        // The listener is kept while a create-folder request is outstanding, because both requests
        // share one registration.
        if (createFolderRequestId == -1) {
            unsubscribe();
        }
        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                resources = (ResourcesContent) app.getData(getResourcesRequestId, true);

                allResourceItems.clear();

                // Items are kept unless their path starts with the upload path; indexOf returning
                // 0 means a prefix match, so with upload path "/Files/Uploads" both
                // "/Files/Uploads" and "/Files/UploadsOld" are dropped.
                if (resources.getResourceItems() != null && resources.getResourceItems().size() > 0) {
                    for (ResourceItem entity : resources.getResourceItems()) {
                        String itemPath = resources.getRootPath() + "/" + entity.getName();
                        if (app.getBackupHelper().getUploadPath() != null) {
                            if (itemPath.indexOf(app.getBackupHelper().getUploadPath()) != 0) {
                                allResourceItems.add(entity);
                            }
                        } else {
                            allResourceItems.add(entity);
                        }
                    }
                }
                // Enabling both buttons and the menu lets the user confirm the current folder only
                // after its contents are known.
                listAdapter.notifyDataSetChanged();
                menuItemsEnabled = true;
                setButtonsEnabled(true);
                // Forces onCreateOptionsMenu to run again so the menu items pick up the new
                // menuItemsEnabled value.
                getActivity().invalidateOptionsMenu();
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.GET_RESOURCE_CONTENTS", resultData);
                setButtonsEnabled(false);
                menuItemsEnabled = false;
                getActivity().invalidateOptionsMenu();
                break;
        }
        // Cleared after any result code, including ones the switch does not handle, so a later
        // fetch can start.
        getResourcesRequestId = -1;
    }

    private void handleCreateFolderRequest(int resultCode, Bundle resultData) {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        dismissDialog();
        // Cleared before the unsubscribe check below so the check sees only the listing request.
        createFolderRequestId = -1;

        if (getResourcesRequestId == -1) {
            unsubscribe();
        }

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                // On success the view moves straight into the new folder, using the path recorded
                // in onCreateDialog and the id returned by the service.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment newFragment = new ChooseDestinationFragment();

                transaction.addToBackStack(null);

                Bundle args = new Bundle();
                args.putString(PATH, createdFolderPath);
                args.putString(ROOT_PATH, rootFolderPath);
                args.putString(ROOT_NAME, rootName);
                args.putString(FOLDER_ID, resultData.getString("EXTRA_NEW_FOLDER_ID"));

                newFragment.setArguments(args);

                transaction.replace(R.id.details, newFragment, "choose_destination");
                transaction.commit();
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.CREATE_FOLDER", resultData);
                break;
        }
    }

    /**
     * Nulling the field makes repeated calls harmless, since results and onResume may both try to
     * dismiss.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * One registration serves both request kinds; unsubscribe is called only once neither id is
     * outstanding.
     */
    private void subscribe() {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
        app.getCommandProcessExecutorHelper().addWeakListener(this);
    }

    private void unsubscribe() {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
        app.getCommandProcessExecutorHelper().removeWeakListener(this);
    }

    private void fetchResources() {
        // The guard prevents a second listing request while one is outstanding, for example when
        // onCreateView runs again after a back navigation.
        if (getResourcesRequestId == -1) {
            subscribe();
            // The returned id is what onServiceResult matches against.
            getResourcesRequestId = ResourceContentsHelper.getResources(getActivity(), path, 0, 500, "name desc", ResourceFilter.FOLDER, true);
            // The dialog is tagged with the request key so onResume can find it after recreation.
            dialog = Utils.createProgressDialog(getActivity(), GET_RESOURCES_REQUEST_ID);
            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), GET_RESOURCES_REQUEST_ID);
            }
        }
    }

    /**
     * Recorded when the create request is issued and read when it succeeds to open the new folder.
     */
    private String createdFolderPath;

    private void handleOnClickCreateFolder() {
        if (getActivity() != null) {
            // The listener is set on each new dialog here and reassigned in onResume after
            // recreation.
            CreateFolderDialogFragment createFolderFragmentDialog = CreateFolderDialogFragment.newInstance();
            createFolderFragmentDialog.setCreateFolderDialogListener(this);
            createFolderFragmentDialog.show(getFragmentManager(), CREATE_FOLDER_DIALOG_TAG);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel and move mirror the matching menu items: cancel returns RESULT_CANCELED with no
        // data, move returns the current path and folder id.
        if (id == R.id.choose_destination_fragment_btn_cancel) {
            getActivity().setResult(Activity.RESULT_CANCELED, null);
            getActivity().finish();
        } else if (id == R.id.choose_destination_fragment_btn_move) {
            Intent intent = new Intent();
            intent.putExtra(PATH, path);
            intent.putExtra(FOLDER_ID, folderId);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else if (id == R.id.choose_destination_fragment_btn_upload) {
            // With shared paths present, storage permissions are requested first and
            // permissionHandler finishes the work. Without them the activity simply finishes with
            // RESULT_OK.
            if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null
                    && getActivity().getIntent().getExtras().containsKey("FILES_PATHS_TO_SHARE")) {
                permissionRequest = rxPermissions
                        .requestEachCombined(AndroidPermissionSet.STORAGE_PERMISSIONS)
                        .subscribe(permissionHandler);
            } else {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if (id == R.id.choose_destination_fragment_btn_create_folder) {
            handleOnClickCreateFolder();
        }
    }

    /**
     * In root-chooser mode move and upload stay disabled and create-folder is hidden whatever the
     * flag says; nothing happens when the layout has no move button.
     */
    private void setButtonsEnabled(boolean menuItemsEnabled) {
        if (moveButton != null) {
            if (rootFolderPath != null) {
                moveButton.setEnabled(menuItemsEnabled);
                uploadButton.setEnabled(menuItemsEnabled);
                createFolderButton.setEnabled(menuItemsEnabled);
                createFolderButton.setVisibility(View.VISIBLE);
            } else {
                moveButton.setEnabled(false);
                uploadButton.setEnabled(false);
                createFolderButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.choose_destination_fragment_menu, menu);
        MenuItem uploadMenuItem = menu.findItem(R.id.upload);
        MenuItem moveMenuItem = menu.findItem(R.id.move);

        if (uploadMenuItem != null) {
            // Only the action matching the destination type stays in the menu.
            if (chooseDestinationType == ChooseDestinationActivity.ChooseDestinationType.ChooseDestinationTypeUpload) {
                menu.removeItem(R.id.move);
            } else if (chooseDestinationType == ChooseDestinationActivity.ChooseDestinationType.ChooseDestinationTypeMove) {
                menu.removeItem(R.id.upload);
            }
            if (rootFolderPath != null) {
                moveMenuItem.setEnabled(menuItemsEnabled);
                uploadMenuItem.setEnabled(menuItemsEnabled);
            } else {
                moveMenuItem.setEnabled(false);
                uploadMenuItem.setEnabled(false);
                menu.removeItem(R.id.create_folder);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the host handles configuration changes itself, so the fragment survives
        // and rebuilds its views in place.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // The old children are removed and new ones inflated without a fetch; the retained adapter
        // and flags restore the list, empty text, menu and buttons.
        viewGroup.removeAllViewsInLayout();
        View subview = initViews(inflater, viewGroup, false);
        viewGroup.addView(subview);
        updateEmptyView();
        getActivity().invalidateOptionsMenu();
        setButtonsEnabled(menuItemsEnabled);
    }

    @Override
    public void onCreateDialog(String folderName) {
        // Ignores a second name confirmation while a create request is outstanding.
        if (createFolderRequestId < 0) {
            final ElrovelApplication app = ElrovelApplication.getApplication();
            app.getCommandProcessExecutorHelper().addWeakListener(this);
            // Recorded before the request so the success handler can open the new folder: path
            // "/Files/Docs" and name "New" give "/Files/Docs/New".
            createdFolderPath = path + "/" + folderName;
            // The folder is created under the current folderId, which is the parent id.
            createFolderRequestId = ResourceContentsHelper.createFolder(app.getApplicationContext(), folderId, folderName);
            dialog = Utils.createProgressDialog(getActivity(), CREATE_FOLDER_REQUEST_ID);
            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), CREATE_FOLDER_REQUEST_ID);
            }
        }
    }

    @Override
    public void onCancelCreateDialog() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both ids survive recreation and are checked against the executor in onCreate.
        super.onSaveInstanceState(outState);
        outState.putLong(GET_RESOURCES_REQUEST_ID, getResourcesRequestId);
        outState.putLong(CREATE_FOLDER_REQUEST_ID, createFolderRequestId);
    }

}
