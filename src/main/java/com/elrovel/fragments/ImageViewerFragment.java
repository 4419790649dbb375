/*
 * Shows a swipeable pager of images and runs per-image actions through asynchronous service
 * commands: delete, share, save to a picked folder, open, add to offline, and jump to thumbnails.
 * Images come from one of two sources. Normally a list is stored in the application under an
 * intent key; when an "image_id" extra is present, a background query loads downloaded offline
 * images instead. Each pending command is tracked by a request id field that holds -1 when idle.
 * The fragment registers as a weak listener, and onServiceResult routes each result by matching
 * both id and intent action to a handler. That handler clears the id, dismisses the shared
 * progress dialog and updates the list or the share flags. Request ids and the items they act on
 * are saved with the instance state, and on recreation they are kept only while the executor still
 * reports them pending.
 */
package com.elrovel.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.activity.PickFolderActivity;
import com.elrovel.activity.ThumbnailsActivity;
import com.elrovel.adapter.ImageViewerPagerAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.customview.CustomViewPager;
import com.elrovel.customview.imageviewzoom.ImageViewTouch;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.service.ShareHelper;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the service result callback, it receives the delete confirmation and share dialog
 * callbacks. Dialogs that outlive a recreation are pointed back at the new instance in onResume.
 */
@SuppressLint("NewApi")
public class ImageViewerFragment extends OpenResourceItemFragment implements OnServiceResultListener,
        DeleteResourcesDialogFragment.OnDeleteResourcesDialogListener, ShareDialogFragment.OnShareDialogFragmentListener {

    /**
     * Each request key serves three purposes: saved-state key, fragment-manager tag of the
     * matching progress dialog, and the name onResume looks the dialog up by after recreation.
     */
    private final static String GET_SHARE_INFO_REQUEST_ID = "get_share_info_request_id";
    private final static String CREATE_SHARE_REQUEST_ID = "create_share_request_id";
    private final static String UPDATE_SHARE_INFO_REQUEST_ID = "update_share_info_request_id";
    private final static String DELETE_SHARE_REQUEST_ID = "delete_share_request_id";
    private final static String SHARE_DIALOG_TAG = "share_dialog_tag";
    private final static String DELETE_RESOURCES_DIALOG_TAG = "delete_resources_dialog_tag";
    private final static String DELETE_REQUEST_ID = "delete_request_id";
    /**
     * Request code for the folder picker; onActivityResult forwards the returned "dir" together
     * with the current item to the open handler.
     */
    public static final int PICK_FOLDER_REQUEST = 5;

    /**
     * Request code for ThumbnailsActivity, checked in onActivityResult to refresh the adapter and
     * maybe jump to a returned position.
     */
    private final int THUMBNAILS_REQUEST = 1;
    private CustomViewPager pager;
    private ActionBar actionBar;
    private ProgressFragmentDialog dialog;
    /**
     * Per-menu-item clicked flags. Only the thumbnails entry reads its flag, to block a second
     * launch, and onResume resets every flag to false.
     */
    private SparseBooleanArray actionsStateClicked = new SparseBooleanArray();
    private ImageViewerPagerAdapter adapter;
    /**
     * List backing the pager. After a successful delete the item is removed from it, and in
     * offline mode it is replaced by the database query result.
     */
    private List<? extends ResourceItem> resourceItems;
    /**
     * Item the current share flow acts on. It is kept across recreation only while at least one of
     * the four share requests is still pending.
     */
    private ResourceItem resourceItemToShare;
    private ResourceItem itemToDelete;
    private String path;
    private String customTag;

    /**
     * Each id is -1 when no command of that kind is in flight; otherwise it holds the id returned
     * by the helper that started the command, compared in onServiceResult.
     */
    private long deleteRequestId = -1;
    private long getShareInfoRequestId = -1;
    private long updateShareInfoRequestId = -1;
    private long createShareRequestId = -1;
    private long deleteShareRequestId = -1;

    private final static String RESOURCE_ITEM_TO_SHARE = "resource_item_to_share";
    private final static String RESOURCE_ITEM_TO_DELETE = "resource_item_to_delete";
    private final static String INIT_OFFLINE_TASK = "init_offline_task";

    /**
     * Set only when the intent carries "image_id". When non-null, onCreateView takes the offline
     * path and onCreateOptionsMenu inflates no menu.
     */
    private String offlineItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            path = intent.getStringExtra("path");
            customTag = intent.getStringExtra("custom_tag");
        }

        // The presence of this extra alone decides, in onCreateView, which of the two pager setups
        // runs.
        if ((intent!= null) && intent.getExtras().containsKey("image_id")) {
            offlineItemId = intent.getExtras().getString("image_id");
        }

        ElrovelApplication app = ElrovelApplication.getApplication();

        // An id the executor no longer reports pending finished while no fragment was listening,
        // so its result will never reach this instance. Such ids are reset to -1 so stale dialogs
        // are dismissed in onResume and new commands of that kind can start.
        if (savedInstanceState != null) {
            deleteRequestId = savedInstanceState.getLong(DELETE_REQUEST_ID, -1);
            getShareInfoRequestId = savedInstanceState.getLong(GET_SHARE_INFO_REQUEST_ID, -1);
            updateShareInfoRequestId = savedInstanceState.getLong(UPDATE_SHARE_INFO_REQUEST_ID, -1);
            createShareRequestId = savedInstanceState.getLong(CREATE_SHARE_REQUEST_ID, -1);
            deleteShareRequestId = savedInstanceState.getLong(DELETE_SHARE_REQUEST_ID, -1);
            resourceItemToShare = savedInstanceState.getParcelable(RESOURCE_ITEM_TO_SHARE);
            itemToDelete = savedInstanceState.getParcelable(RESOURCE_ITEM_TO_DELETE);

            if ((deleteRequestId != -1) && !app.getCommandProcessExecutorHelper().isPending(deleteRequestId)) {
                deleteRequestId = -1;
            }

            if ((getShareInfoRequestId != -1) && !app.getCommandProcessExecutorHelper().isPending(getShareInfoRequestId)) {
                getShareInfoRequestId = -1;
            }

            if ((updateShareInfoRequestId != -1) && !app.getCommandProcessExecutorHelper().isPending(updateShareInfoRequestId)) {
                updateShareInfoRequestId = -1;
            }

            if ((createShareRequestId != -1) && !app.getCommandProcessExecutorHelper().isPending(createShareRequestId)) {
                createShareRequestId = -1;
            }

            if ((deleteShareRequestId != -1) && !app.getCommandProcessExecutorHelper().isPending(deleteShareRequestId)) {
                deleteShareRequestId = -1;
            }

            // The share item is dropped only when none of the four share requests survived; for
            // example, a surviving create request keeps it so handleCreateShareRequest can still
            // set its shared flag.
            if ((deleteShareRequestId == -1) && (getShareInfoRequestId == -1) && (updateShareInfoRequestId == -1) &&
                    (createShareRequestId == -1)) {
                resourceItemToShare = null;
            }

            if (deleteRequestId == -1) {
                itemToDelete = null;
            }
        }
        // Subscribing here and unsubscribing in onDestroy means results are received for the
        // fragment's whole life, including while it is stopped.
        setHasOptionsMenu(true);
        subscribe();
    }

    private void subscribe() {
        final ElrovelApplication app = ((ElrovelApplication) getActivity().getApplication());
        app.getCommandProcessExecutorHelper().addWeakListener(this);
    }

    private void unsubscribe() {
        final ElrovelApplication app = ((ElrovelApplication) getActivity().getApplication());
        app.getCommandProcessExecutorHelper().removeWeakListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In offline mode no menu is inflated. Otherwise the menu is rebuilt from scratch on every
        // call, and page changes and onResume trigger calls by invalidating it.
        if (offlineItemId == null) {
            menu.clear();
            inflater.inflate(R.menu.image_viewer_activity, menu);
            // Without a folder path there is nothing to show thumbnails of, so that entry is
            // removed.
            if (path == null) {
                for (int k = 0; k < menu.size(); k++) {
                    if (menu.getItem(k).getItemId() == R.id.thumbnails) {
                        menu.removeItem(R.id.thumbnails);
                    }
                }
            }
            // Items opened from the screen tagged COMPUTER_BACKUP_FRAGMENT_TAG get no delete
            // action.
            if ("COMPUTER_BACKUP_FRAGMENT_TAG".equals(customTag))
                menu.removeItem(R.id.delete);

            // Every entry left in the menu starts unclicked, so a rebuilt menu also resets the
            // click guards.
            for (int k = 0; k < menu.size(); k++) {
                MenuItem menuItem = menu.getItem(k);
                actionsStateClicked.put(menuItem.getItemId(), false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        if (Config.NEED_LOG)
            Log.d(getClass().getName(), "menu is inflated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.image_viewer_fragment, container, false);
        pager = (CustomViewPager) view.findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive while swiping.
        pager.setOffscreenPageLimit(1);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // In offline mode the list does not exist yet and is loaded asynchronously; otherwise
            // it is read synchronously from the application.
            if (offlineItemId != null) {
                initImagePagerForOfflineItems(intent);
            } else {
                initImagePagerForResourceItems(intent);
            }
        }
        return view;
    }

    /**
     * Only the page listener is attached here. The adapter and the starting page are set later by
     * InitOfflineTask.onPostExecute, once the query has finished.
     */
    private void initImagePagerForOfflineItems(final Intent intent) {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The title follows the selected page; invalidating the menu makes the activity
                // rebuild it through onCreateOptionsMenu.
                actionBar.setTitle(resourceItems.get(position).getName());
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });

        new InitOfflineTask().execute();
    }
    
    private void initImagePagerForResourceItems(final Intent intent) {
        // The list is handed over through the application under a long key rather than in the
        // intent. If the key is -1 or has no data, the pager is left without an adapter.
        final long key = intent.getLongExtra("resources_key", -1);
        if (key == -1) {
            return;
        }
        final ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
        resourceItems = (List) app.getData(key, false);

        if (resourceItems == null) {
            return;
        }

        // The starting page must be a valid index; for example, with 3 items only 0 to 2 pass, and
        // any other value leaves the pager empty.
        final int position = intent.getIntExtra("resource_item_position", -1);
        if ((position < 0) || (position >= resourceItems.size())) {
            return;
        }
        adapter = new ImageViewerPagerAdapter(getActivity(), resourceItems, path);
        // The title is set directly for the starting page, because jumping to page 0 selects
        // nothing new and so does not fire onPageSelected.
        ResourceItem item = resourceItems.get(position);
        actionBar.setTitle(item.getName());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setTitle(resourceItems.get(position).getName());
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
        });
        // Listener and adapter are attached before setCurrentItem, so the jump lands on a
        // populated pager and its title change is reported.
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
    }

    /**
     * There is one progress dialog slot for all commands. Starting a command dismisses any earlier
     * dialog before showing its own, and result handlers dismiss it; the reference is nulled so
     * repeated calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears every click guard when the screen returns, for example after ThumbnailsActivity
        // finishes, so thumbnails can be opened again.
        for (int k = 0; k < actionsStateClicked.size(); k++) {
            actionsStateClicked.put(actionsStateClicked.keyAt(k), false);
        }

        // Restores the title of the current page. The list may be missing if the intent had no
        // valid key or the offline query has not finished.
        if ((actionBar != null) && (resourceItems != null) && (resourceItems.size() > 0) && (pager != null)) {
            ResourceItem item = resourceItems.get(pager.getCurrentItem());
            actionBar.setTitle(item.getName());
        }
        getActivity().invalidateOptionsMenu();

        // A progress dialog shown before recreation may still be attached under its request tag.
        // It is adopted into the dialog slot so the result handler can dismiss it, or dismissed at
        // once when onCreate found its request no longer pending.
        Fragment fragment = getFragmentManager().findFragmentByTag(DELETE_REQUEST_ID);
        if ((fragment!= null) && (fragment instanceof ProgressFragmentDialog)) {
            dialog = (ProgressFragmentDialog) fragment;
            if (deleteRequestId == -1) {
                dismissDialog();
            }
        }

        fragment = getFragmentManager().findFragmentByTag(GET_SHARE_INFO_REQUEST_ID);
        if ((fragment!= null) && (fragment instanceof ProgressFragmentDialog)) {
            dialog = (ProgressFragmentDialog) fragment;
            if (getShareInfoRequestId == -1) {
                dismissDialog();
            }
        }

        fragment = getFragmentManager().findFragmentByTag(UPDATE_SHARE_INFO_REQUEST_ID);
        if ((fragment != null) && (fragment instanceof ProgressFragmentDialog)) {
            dialog = (ProgressFragmentDialog) fragment;
            if (updateShareInfoRequestId == -1) {
                dismissDialog();
            }
        }

        fragment = getFragmentManager().findFragmentByTag(CREATE_SHARE_REQUEST_ID);
        if ((fragment != null) && (fragment instanceof ProgressFragmentDialog)) {
            dialog = (ProgressFragmentDialog) fragment;
            if (createShareRequestId == -1) {
                dismissDialog();
            }
        }

        fragment = getFragmentManager().findFragmentByTag(DELETE_SHARE_REQUEST_ID);
        if ((fragment != null) && (fragment instanceof ProgressFragmentDialog)) {
            dialog = (ProgressFragmentDialog) fragment;
            if (deleteShareRequestId == -1) {
                dismissDialog();
            }
        }

        // Dialog fragments survive recreation, but their listener still points at the old
        // fragment, so it is set again to this instance.
        fragment = getFragmentManager().findFragmentByTag(SHARE_DIALOG_TAG);
        if ((fragment != null) && (fragment instanceof ShareDialogFragment)) {
            ((ShareDialogFragment) fragment).setShareDialogListener(this);
        }

        fragment = getFragmentManager().findFragmentByTag(DELETE_RESOURCES_DIALOG_TAG);
        if ((fragment != null) && (fragment instanceof DeleteResourcesDialogFragment)) {
            ((DeleteResourcesDialogFragment)fragment).setOnDeleteResourcesDialogListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Image views inside the pager's pages are disposed before unsubscribing from command
        // results.
        for (int k = 0; k < pager.getChildCount(); k++) {
            clearImageViews(pager.getChildAt(k));
        }
        unsubscribe();
        super.onDestroy();
    }

    /**
     * Walks depth first. An ImageViewTouch is disposed and not descended into, other ViewGroups
     * are walked from last child to first, and all other views are skipped.
     */
    private void clearImageViews(View view) {
        if (view != null && view instanceof ImageViewTouch) {
            ((ImageViewTouch) view).dispose();
        } else if (view != null && view instanceof ViewGroup) {
            for (int k = ((ViewGroup) view).getChildCount() - 1; k >= 0; k--) {
                View child = ((ViewGroup) view).getChildAt(k);
                clearImageViews(child);
            }
        }
    }

    /**
     * Queues only the item on the current page for offline download, passing the current folder
     * path along.
     */
    private void handleOfflineMenuItemClick() {
        ResourceItem item = resourceItems.get(pager.getCurrentItem());
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        List<ResourceItem> list = new ArrayList<>();
        list.add(item);

        app.getOfflineHelper().downloadOfflineItems(getActivity(), list, path);
    }

    /**
     * Only asks for confirmation; the delete command itself starts in onDeleteResources once the
     * user confirms.
     */
    private void handleDeleteMenuItemClick() {
        if (getActivity() == null) {
            return;
        }
        DeleteResourcesDialogFragment fragment = DeleteResourcesDialogFragment.newInstance();
        fragment.setOnDeleteResourcesDialogListener(this);
        fragment.show(getFragmentManager(), DELETE_RESOURCES_DIALOG_TAG);
    }

    private void handleThumbnailsMenuItemClick() {
        // Guards against double taps launching two thumbnail screens. If no key is found the flag
        // still stays set until the next onResume.
        if (actionsStateClicked.get(R.id.thumbnails))
            return;

        actionsStateClicked.put(R.id.thumbnails, true);
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            // ThumbnailsActivity gets the same application data key and looks the list up itself,
            // rather than receiving the items in the intent.
            long key = intent.getLongExtra("resources_key", -1);
            if (key != -1) {
                intent = new Intent(getActivity(), ThumbnailsActivity.class);
                intent.putExtra("resources_key", key);
                intent.putExtra("path", path);
                // The root folder name is forwarded only when this screen received one.
                if (getActivity().getIntent().getExtras().containsKey("root_folder_name")) {
                    intent.putExtra("root_folder_name", getActivity().getIntent().getStringExtra("root_folder_name"));
                }
                // The thumbnails screen pages on with the sort the listing was loaded with.
                if (getActivity().getIntent().hasExtra("sort_type")) {
                    intent.putExtra("sort_type", getActivity().getIntent().getSerializableExtra("sort_type"));
                    // Ascending order is assumed when the sort type arrived without a direction.
                    intent.putExtra("sort_asc", getActivity().getIntent().getBooleanExtra("sort_asc", true));
                }
                startActivityForResult(intent, THUMBNAILS_REQUEST);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results from either screen are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == THUMBNAILS_REQUEST) {
            if (pager == null) {
                return;
            }

            // The thumbnails screen may have added pages to the shared list, so the adapter is
            // refreshed first. It may also return a chosen position to jump to.
            adapter.notifyDataSetChanged();
            if ((data != null) && (data.getExtras() != null) && data.getExtras().containsKey("resource_item_position")) {
                // The current page is the fallback if the extra exists but is not an int.
                int position = data.getIntExtra("resource_item_position", pager.getCurrentItem());
                pager.setCurrentItem(position);
            }
        }
        else if ((requestCode == PICK_FOLDER_REQUEST) && (data != null) && (data.getExtras() !=  null) && data.getExtras().containsKey("dir")) {
            // The local path shadows the field, which stays unchanged. The folder travels in the
            // message bundle as path_to_folder with the current item as obj; the plain open action
            // sends the same kind of message without a bundle.
            String path = data.getStringExtra("dir");
            Message message = new Message();
            message.obj = resourceItems.get(pager.getCurrentItem());
            Bundle bundle = new Bundle();
            bundle.putString("path_to_folder", path);
            message.setData(bundle);
            openResourceItemHandler.sendMessage(message);
        }

    }

    /**
     * An item that is already shared needs its stored share info, such as password and url, before
     * the dialog can show it. That info is fetched first and the dialog opens from
     * handleGetShareInfoRequest; an unshared item opens the dialog at once with no info.
     */
    private void handleOnClickShare() {
        if (getActivity() == null) {
            return;
        }

        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        ResourceItem item = resourceItems.get(pager.getCurrentItem());
        resourceItemToShare = item;

        if (item.isShared()) {
            // Only one share-info request is kept. An earlier one is cancelled before its id is
            // overwritten, so a late result cannot match.
            if (getShareInfoRequestId != -1) {
                app.getCommandProcessExecutorHelper().cancelRequest(getShareInfoRequestId);
            }

            // For share entries the id of the shared item is used, not the entry's own id.
            getShareInfoRequestId = ShareHelper.getSharedItem(getActivity(),
                    item instanceof ShareResourceItem ? ((ShareResourceItem) item).getItemId() : item.getId());
            dismissDialog();
            // The dialog's tag equals the request key, which lets onResume find this dialog again
            // after recreation.
            dialog = Utils.createProgressDialog(getActivity(), GET_SHARE_INFO_REQUEST_ID);

            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), GET_SHARE_INFO_REQUEST_ID);
            }
        } else {
            showShareDialog(item, null);
        }
    }

    private void showShareDialog(ResourceItem item, ShareResourceItem shareItem) {
        if (getActivity() == null) {
            return;
        }

        // The info is null for unshared items. onShareDialog later tells the two cases apart by
        // whether info is null.
        ShareDialogFragment fragment = ShareDialogFragment.newInstance(item, shareItem);
        fragment.setShareDialogListener(this);
        fragment.show(getFragmentManager(), SHARE_DIALOG_TAG);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Every handled id returns true to end dispatch; any other id goes to the superclass.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (id == R.id.delete) {
            handleDeleteMenuItemClick();
            return true;
        } else if (id == R.id.thumbnails) {
            handleThumbnailsMenuItemClick();
            return true;
        } else if (id == R.id.share) {
            handleOnClickShare();
            return true;
        }
        else if (id == R.id.save) {
            handleOnClickSave();
            return true;
        }
        else if (id == R.id.add_to_offline) {
            handleOfflineMenuItemClick();
            return true;
        }
        else if (id == R.id.open) {
            // Opening posts the current item to the inherited openResourceItemHandler without a
            // bundle.
            Message message = new Message();
            message.obj = resourceItems.get(pager.getCurrentItem());
            openResourceItemHandler.sendMessage(message);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The picked folder comes back in onActivityResult under PICK_FOLDER_REQUEST.
     */
    private void handleOnClickSave() {
        Intent intent = new Intent(getActivity(), PickFolderActivity.class);
        startActivityForResult(intent, PICK_FOLDER_REQUEST);
    }

    @Override
    protected void handleDownloadFile(int resultCode, Intent intent, Bundle bundle) {
        // The inherited handler performs the download result handling.
        super.handleDownloadFile(resultCode, intent, bundle);
        if ((intent.getExtras() != null) && intent.getExtras().containsKey("path_to_folder")) {
        }
    }

    /**
     * The delete id and dialog are cleared before the result is inspected, so a new delete can
     * start whatever the outcome.
     */
    private void handleDeleteRequestId(long requestId, int resultCode, Bundle data) {
        if (Config.NEED_LOG)
            Log.d(getClass().getName(), "inside deleteRequestId");
        deleteRequestId = -1;
        dismissDialog();
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                if (Config.NEED_LOG)
                    Log.d(getClass().getName(), "inside deleteRequestId RESULT_SUCCESSFUL,itemToDelete.getName():"+itemToDelete.getName());
                // The item is removed from the list by equality. If it is no longer in the list,
                // neither the pager nor the activity is touched. On success its id is reported to
                // ImageViewerActivity through addDeleteItemId.
                if (resourceItems.remove(itemToDelete)) {
                    ImageViewerActivity activity = (ImageViewerActivity) getActivity();
                    if (activity != null) {
                        activity.addDeleteItemId(itemToDelete.getId());
                    }
                    int pos = pager.getCurrentItem();
                    if (Config.NEED_LOG)
                        Log.d(getClass().getName(), "notify view pager adapter");
                    adapter.notifyDataSetChanged();
                    // After removal the same index shows the following image. If the last page was
                    // deleted the index steps back: with 3 items and page 2 deleted, the size
                    // becomes 2 and pos goes from 2 to 1. Deleting the only item gives -1, which
                    // closes the screen through back.
                    if (pos >= resourceItems.size())
                        pos--;
                    if (pos >= 0) {
                        pager.setCurrentItem(pos);
                        actionBar.setTitle(resourceItems.get(pos).getName());
                    }
                    else {
                        getActivity().onBackPressed();
                    }
                }
                break;
            case Command.RESULT_FAILURE:
                // Failures are reported through the application's error handling, keyed by the
                // command's action name.
                app.handleErrors(getActivity(), "action.DELETE",
                        data);
                break;
            default:
        }
        // The pending delete item is released whatever the result, matching the reset id.
        itemToDelete = null;
    }

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode,
                                Bundle data) {

        // Each branch requires both the stored id and the intent action to match, so an id
        // belonging to another kind of command is not routed to the wrong handler.
        if ((requestId == deleteRequestId ) && (intent != null) && (intent.getAction() != null) && intent.getAction().equals("action.DELETE")) {
            handleDeleteRequestId(requestId, resultCode, data);
        }
        else if ((getShareInfoRequestId == requestId) && (intent.getAction() != null) && intent.getAction().equals(
                "action.GET_SHARE_ITEM")) {
            handleGetShareInfoRequest(resultCode, intent, data);
        }
        else if ((createShareRequestId == requestId) && (intent.getAction() != null) && intent.getAction().equals(
                "action.CREATE_SHARE_ITEM")) {
            handleCreateShareRequest(resultCode, intent, data);
        }
        else if ((updateShareInfoRequestId == requestId)
                && (intent.getAction() != null)
                && intent.getAction().equals("action.UPDATE_SHARE_ITEM")) {
            handleUpdateShareRequest(resultCode, intent, data);
        }
        else if ((deleteShareRequestId == requestId) && (intent.getAction() != null) && intent.getAction().equals(
                "action.DELETE_SHARE_ITEM")) {
            handleDeleteShareRequest(resultCode, intent, data);
        }
        else if (requestDownloadFile == requestId && intent.getAction() != null && intent.getAction().equals("action.DOWNLOAD")) {
            handleDownloadFile(resultCode, intent, data);
        }
    }

    /**
     * On success the share info stored by the command under the request id is read and the dialog
     * opens prefilled for resourceItemToShare. The item is kept, because the create, update or
     * delete result handlers clear it later.
     */
    private void handleGetShareInfoRequest(int resultCode, Intent intent, Bundle data) {
        dismissDialog();
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                ShareResourceItem shareItem = (ShareResourceItem) app.getData(getShareInfoRequestId, true);
                if (shareItem != null) {
                    showShareDialog(resourceItemToShare, shareItem);
                }
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.GET_SHARE_ITEM", data);
                break;
            default:
        }
        // The id is reset only after getData, since the stored result is looked up by it.
        getShareInfoRequestId = -1;
    }

    private void handleCreateShareRequest(int resultCode, Intent intent, Bundle data) {
        dismissDialog();
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                // The new share is offered through the system share chooser when an intent can be
                // built from its name, shared item id and url.
                ShareResourceItem shareItem = (ShareResourceItem) app.getData(createShareRequestId, true);
                if (shareItem != null) {
                    Intent sendIntent = Utils
                            .prepareSendShareChooserIntent(getActivity(), shareItem.getName(), shareItem.getItemId(),
                                    shareItem.getUrl());
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                // Marking the item shared locally sends the next share tap through the fetch-info
                // path in handleOnClickShare.
                if (resourceItemToShare != null) {
                    // flag 2 marks the item as shared
                    resourceItemToShare.setFlags(resourceItemToShare.getFlags() | ResourceItem.FLAGS_SHARED);
                }
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.CREATE_SHARE_ITEM", data);
                break;
            default:
        }
        // The share flow ends here, so both id and item are cleared for every result code.
        createShareRequestId = -1;
        resourceItemToShare = null;
    }

    private void handleUpdateShareRequest(int resultCode, Intent intent, Bundle data)  {
        dismissDialog();
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                // After a password change the updated share is offered through the chooser, just
                // as a newly created one is.
                ShareResourceItem shareItem = (ShareResourceItem) app.getData(updateShareInfoRequestId, true);
                if (shareItem != null) {
                    Intent sendIntent = Utils.prepareSendShareChooserIntent(getActivity(), shareItem.getName(),
                            shareItem.getId(), shareItem.getUrl());
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.UPDATE_SHARE_ITEM", data);
                break;
            default:
        }
        updateShareInfoRequestId = -1;
        resourceItemToShare = null;
    }

    private void handleDeleteShareRequest(int resultCode, Intent intent, Bundle data) {
        // As in the delete handler, the id is cleared before the result is inspected.
        deleteShareRequestId = -1;
        dismissDialog();
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL:
                // Clearing the shared bit makes the next share tap open the dialog directly,
                // without fetching info.
                if ((resourceItemToShare != null) && resourceItemToShare.isShared()) {
                    resourceItemToShare.setFlags(resourceItemToShare.getFlags() & ~ResourceItem.FLAGS_SHARED);
                }
                break;
            case Command.RESULT_FAILURE:
                app.handleErrors(getActivity(), "action.DELETE_SHARE_ITEM", data);
                break;
            default:
        }
        resourceItemToShare = null;
    }

    @Override
    public void onCancelDeleteResourcesDialog() {

    }

    @Override
    public void onDeleteResources() {
        // A second confirmation while a delete is still pending is ignored.
        if (deleteRequestId < 0) {
            ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

            ArrayList<String> pathResources = new ArrayList<>();
            ArrayList<String> idResources = new ArrayList<>();

            ResourceItem resourceItem = resourceItems.get(pager.getCurrentItem());

            // The item is remembered so the result handler removes this one, even if the user
            // swipes to another page meanwhile.
            itemToDelete = resourceItem;

            // Path items carry a full path. Others are addressed as folder path plus name; for
            // example, "/Photos" and "a.jpg" give "/Photos/a.jpg".
            if (resourceItem instanceof PathResourceItem) {
                pathResources.add(((PathResourceItem) resourceItem).getPath());
            } else {
                pathResources.add(path+"/"+resourceItem.getName());
            }

            idResources.add(resourceItem.getId());

            deleteRequestId = ResourceContentsHelper.deleteResources(app.getApplicationContext(),
                    pathResources, idResources);
            dismissDialog();
            dialog = Utils.createProgressDialog(getActivity(), DELETE_REQUEST_ID);

            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), DELETE_REQUEST_ID);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved ids and items are checked against the executor's pending state in onCreate when
        // the fragment is recreated.
        super.onSaveInstanceState(outState);
        outState.putLong(DELETE_REQUEST_ID, deleteRequestId);
        outState.putLong(UPDATE_SHARE_INFO_REQUEST_ID, updateShareInfoRequestId);
        outState.putLong(GET_SHARE_INFO_REQUEST_ID, getShareInfoRequestId);
        outState.putLong(CREATE_SHARE_REQUEST_ID, createShareRequestId);
        outState.putLong(DELETE_SHARE_REQUEST_ID, deleteShareRequestId);
        outState.putParcelable(RESOURCE_ITEM_TO_SHARE, resourceItemToShare);
        outState.putParcelable(RESOURCE_ITEM_TO_DELETE, itemToDelete);
    }

    /**
     * Chooses the share command from the checkbox and existing info. Checked with info either
     * updates a changed password or sends the existing link, and checked without info creates a
     * share. Unchecked with info deletes the share, and unchecked without info does nothing.
     */
    @Override
    public void onShareDialog(String password, boolean isChecked, ResourceItem resourceItem, ShareResourceItem info) {
        ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

        if (isChecked) {
            if (info != null) {
                // The password counts as changed when a non-empty new one differs from the stored
                // one, or when the new one is empty while a stored one exists. For example, new
                // "abc" against stored "abc" just sends the link, while new "" against stored
                // "abc" updates.
                if (((!TextUtils.isEmpty(password) && !password.equals(info.getPassword())) || (TextUtils.isEmpty(password) && !TextUtils
                        .isEmpty(info.getPassword())))) {
                    if (updateShareInfoRequestId != -1) {
                        app.getCommandProcessExecutorHelper().cancelRequest(updateShareInfoRequestId);
                    }
                    updateShareInfoRequestId = ShareHelper.updateSharedItem(getActivity(), info.getId(), password,
                            null, null);
                    dismissDialog();
                    dialog = Utils.createProgressDialog(getActivity(), UPDATE_SHARE_INFO_REQUEST_ID);

                    if (dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), UPDATE_SHARE_INFO_REQUEST_ID);
                    }
                } else {
                    Intent sendIntent = Utils.prepareSendShareChooserIntent(getActivity(), resourceItem.getName(),
                            info.getId(), info.getUrl());
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            } else {
                // As with share info, any earlier create request is cancelled before its id is
                // replaced.
                if (createShareRequestId != -1) {
                    app.getCommandProcessExecutorHelper().cancelRequest(createShareRequestId);
                }
                createShareRequestId = ShareHelper.createSharedItem(getActivity(),
                        resourceItem instanceof ShareResourceItem ? ((ShareResourceItem) resourceItem).getItemId() : resourceItem.getId(),
                        password, null, null);
                dismissDialog();
                dialog = Utils.createProgressDialog(getActivity(), CREATE_SHARE_REQUEST_ID);

                if (dialog != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), CREATE_SHARE_REQUEST_ID);
                }
            }
        } else {
            if (info != null) {
                // Any earlier delete-share request is cancelled before its id is replaced.
                if (deleteShareRequestId != -1) {
                    app.getCommandProcessExecutorHelper().cancelRequest(deleteShareRequestId);
                }
                deleteShareRequestId = ShareHelper.deleteSharedItem(getActivity(), info.getId());
                dismissDialog();
                dialog = Utils.createProgressDialog(getActivity(), DELETE_SHARE_REQUEST_ID);

                if (dialog != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), DELETE_SHARE_REQUEST_ID);
                }
            }
        }
    }

    /**
     * Cancelling closes the dialog without starting any share command.
     */
    @Override
    public void onCancelShareDialog(DialogInterface dialogInterface, ResourceItem resourceItem,
                                    ShareResourceItem info) {
        if ((info != null) && (info == null) && (resourceItem != null)) {
            resourceItem.setFlags(resourceItem.getFlags() & ~ResourceItem.FLAGS_SHARED);
        }
        dialogInterface.cancel();
    }

    /**
     * Loads downloaded offline images off the main thread and finds the page to start on. The
     * background step writes resourceItems and this task's position and currentItem;
     * onPostExecute, on the main thread, builds the adapter from them. The shared progress dialog
     * is shown before the query and dismissed after it.
     */
    public class InitOfflineTask extends AsyncTask<Void, Void, Boolean> {

        private int position = 0;
        private ResourceItem currentItem;

        @Override
        protected void onPreExecute() {
            dialog = Utils.createProgressDialog(getActivity(), INIT_OFFLINE_TASK);
            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), INIT_OFFLINE_TASK);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();
                Dao<OfflineItem, String> offlineItemDao = app.getDatabaseHelper().getOfflineItemDao();
                QueryBuilder<OfflineItem, String> builder = offlineItemDao.queryBuilder();
                // Only rows where both downloaded and isImage are true are loaded, ordered by the
                // size column ascending, which sets the page order.
                builder.where().eq("downloaded", true).and().eq("isImage", true);
                builder.orderBy("size", true);
                PreparedQuery<OfflineItem> query = builder.prepare();
                resourceItems = offlineItemDao.query(query);
                if (resourceItems != null) {
                    position = 0;
                    currentItem = null;
                    // Position counts the items before the match; a match in the third row gives
                    // 2. If nothing matches, currentItem stays null, position ends at the list
                    // size, and the pager stays on its first page.
                    for (ResourceItem item: resourceItems) {
                        if (offlineItemId.equals(item.getId())) {
                            currentItem = item;
                            break;
                        }
                        position++;
                    }
                }

            } catch (SQLException e) {
                // A query failure is only printed. onPostExecute still runs and dismisses the
                // dialog, building an adapter only if a list exists.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean object) {
            // Runs on the main thread, so the pager and action bar can be updated here.
            dismissDialog();
            if (resourceItems != null) {
                adapter = new ImageViewerPagerAdapter(getActivity(), resourceItems, path);
                if (resourceItems != null)
                    pager.setAdapter(adapter);
                if (currentItem != null) {
                    pager.setCurrentItem(position);
                    actionBar.setTitle(currentItem.getName());
                }
            }
        }
    }
}
