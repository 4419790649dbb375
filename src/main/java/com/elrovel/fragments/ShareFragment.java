/*
 * Lists the user's shared resources in a grid or a list and lets the user select items to delete
 * their shares, make files available offline, or create, change or remove a share link. Every
 * server operation starts through ShareHelper, which returns a request id; the fragment keeps one
 * id field per kind of operation, shows a progress dialog tagged with the matching key, and
 * onServiceResult routes each result by matching both that id and the intent action. Selection
 * lives in listIdOfSelectedItems and is mirrored onto each item's selected flag; updateActionMode
 * derives the action mode and the footer buttons from the size of that list. Request ids, selected
 * ids and the item being shared are saved with the instance state, and onCreate clears any id the
 * executor no longer reports as pending. Whether the grid or the list is shown comes from a
 * UserSettings row read and written through an ORMLite Dao.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.adapter.GridAdapter;
import com.elrovel.adapter.ListAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.customview.ActionButton;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareContents;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ShareHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives three kinds of callbacks: results of executor requests, selection changes reported by
 * ListAdapter rows, and the outcome or cancellation of ShareDialogFragment.
 */
public class ShareFragment extends OpenResourceItemFragment implements OnServiceResultListener,
        ListAdapter.OnResourceItemSelected, ShareDialogFragment.OnShareDialogFragmentListener {

    /**
     * fetchShareContents always asks for offset 0 with this size, so at most one page of 500
     * shares is requested and no later page is fetched here.
     */
    private static final int PAGE_SIZE = 500;
    private static final String SELECTED_ID_LIST_KEY = "selected_id_list_key";
    /**
     * Each of these request-id strings is used twice: as the Bundle key for the matching long
     * field in onSaveInstanceState and onCreate, and as the FragmentManager tag of the progress
     * dialog shown while that request runs, which is how onResume finds the dialog again.
     */
    private static final String DELETE_SHARE_ITEMS_REQUEST_ID = "delete_share_items_request_id";
    private static final String GET_SHARE_CONTENTS_REQUEST_ID = "get_share_contents_request_id";
    private static final String GET_SHARE_INFO_REQUEST_ID = "get_share_info_request_id";
    private static final String UPDATE_SHARE_INFO_REQUEST_ID = "update_share_info_request_id";
    private static final String CREATE_SHARE_REQUEST_ID = "create_share_request_id";
    private static final String DELETE_SHARE_REQUEST_ID = "delete_share_request_id";
    /**
     * Bundle key for resourceItemToShare, saved as a Parcelable.
     */
    private static final String RESOURCE_ITEM_TO_SHARE = "resource_item_to_share";
    /**
     * Tag of the ShareDialogFragment, used by onResume to hand the restored dialog this fragment
     * as its listener again.
     */
    private static final String SHARE_DIALOG_TAG = "share_dialog_tag";
    /**
     * Ids of the selected items; this list, not the items' flags, decides the action mode and
     * footer. Loops below remove entries while iterating it, which a CopyOnWriteArrayList allows
     * because each loop walks a snapshot.
     */
    private CopyOnWriteArrayList<String> listIdOfSelectedItems = new CopyOnWriteArrayList<>();
    /**
     * Non-null only while the selection action mode is shown; the click listeners branch on it to
     * either toggle selection or open the item.
     */
    private ActionMode actionMode;
    /**
     * The same list instance is passed to both adapters in initAdapters, so it is changed in place
     * with clear, addAll and remove, followed by updateData, never replaced.
     */
    private List<PathResourceItem> shareItems = new ArrayList<>();
    private GridAdapter gridAdapter;
    private ListAdapter listAdapter;
    /**
     * Decides whether fetchShareContents shows a progress dialog.
     */
    private boolean showDialog = true;
    private GridView gridView;
    private ListView listView;
    /**
     * The one progress dialog the fragment tracks; each new request dismisses the previous dialog
     * before showing its own.
     */
    private ProgressFragmentDialog dialog;
    /**
     * Request id fields hold -1 when nothing of that kind is in flight. Their handlers reset them
     * so that a later result carrying an old id no longer matches in onServiceResult.
     */
    private long getShareContentsRequestId = -1;
    private long deleteShareItemsRequestId = -1;
    private long getShareInfoRequestId = -1;
    private long updateShareInfoRequestId = -1;
    private long createShareRequestId = -1;
    private long deleteShareRequestId = -1;
    private ActionBar actionBar;
    private Dao<UserSettings, Integer> userSettingsDao;
    private UserSettings userSettings;
    private TextView emptyTextView;
    private LinearLayout footer;
    private ActionButton deleteButton, changeListModeButton, shareButton, offlineButton;
    /**
     * Long press starts a selection only when no action mode is active; while one is, it returns
     * false so the long press is left unconsumed.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (actionMode == null) {
                if (view.getTag() != null) {
                    // The view tag tells which adapter built the row, so the cast picks the
                    // matching ViewHolder.
                    if (view.getTag() instanceof GridAdapter.ViewHolder) {
                        GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder) view.getTag();
                        ResourceItem resourceItem = holder.getResourceItem();
                        if (resourceItem != null) {
                            resourceItem.setSelected(true);
                            holder.update();
                            // Records the id and, through updateActionMode, starts the action
                            // mode.
                            onResourceItemChangeSelectedState(resourceItem);
                        }
                    } else if (view.getTag() instanceof ListAdapter.ViewHolder) {
                        ListAdapter.ViewHolder holder = (ListAdapter.ViewHolder) view.getTag();
                        ResourceItem resourceItem = holder.getResourceItem();
                        if (resourceItem != null) {
                            resourceItem.setSelected(true);
                            holder.update();
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The branches below need the activity for intents, dialogs and the inflater service,
            // so a detached fragment ignores the tap.
            if (getActivity() == null) {
                return;
            }
            if (v.getTag() != null) {
                PathResourceItem currentResourceItem = null;
                if (v.getTag() instanceof GridAdapter.ViewHolder) {
                    currentResourceItem = (PathResourceItem) ((GridAdapter.ViewHolder) v.getTag()).getResourceItem();
                } else if (v.getTag() instanceof ListAdapter.ViewHolder) {
                    currentResourceItem = (PathResourceItem) ((ListAdapter.ViewHolder) v.getTag()).getResourceItem();
                }
                if (currentResourceItem != null) {
                    // Inside the action mode a tap toggles the item's selection instead of opening
                    // it.
                    if (actionMode != null) {
                        currentResourceItem.setSelected(currentResourceItem.isSelected() ? false : true);
                        if (v.getTag() instanceof GridAdapter.ViewHolder) {
                            ((GridAdapter.ViewHolder) v.getTag()).update();
                        } else if (v.getTag() instanceof ListAdapter.ViewHolder) {
                            ((ListAdapter.ViewHolder) v.getTag()).update();
                        }
                        onResourceItemChangeSelectedState(currentResourceItem);
                    } else {
                        // The viewer gets only the images, in shareItems order, and positionImage
                        // is the tapped item's index inside that filtered list. For shareItems
                        // [doc, imgA, folder, imgB], tapping imgB gives items [imgA, imgB] and
                        // positionImage 1; it stays -1 if no item equals the tapped one.
                        if (Utils.isResourceItemImage(currentResourceItem)) {
                            List<ResourceItem> items = new ArrayList<>();
                            int positionImage = -1;
                            for (int i = 0; i < shareItems.size(); i++) {
                                if (Utils.isResourceItemImage(shareItems.get(i))) {
                                    items.add(shareItems.get(i));
                                    if (shareItems.get(i).equals(currentResourceItem)) {
                                        positionImage = items.size() - 1;
                                    }
                                }
                            }
                            // The list goes into the application's data store and only its Long
                            // key and the position travel in the intent.
                            Long resourcesKey = ElrovelApplication.getApplication().addData(items);
                            Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
                            intent.putExtra("resource_item_position", positionImage);
                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "positionImage:" + positionImage);
                                if (currentResourceItem != null) {
                                    Log.d(getClass().getName(), "currentResourceItem name:" + currentResourceItem.getName());
                                }
                            }
                            intent.putExtra("resources_key", resourcesKey);
                            startActivity(intent);

                        } else if (Utils.isResourceItemFolder(currentResourceItem)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
                            builder.setTitle(R.string.app_name);
                            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View layout = inflater.inflate(R.layout.share_open_folder_alert,
                                    (ViewGroup) getView(), false);
                            TextView textView = (TextView) layout.findViewById(R.id.share_open_folder_textview);
                            if (TextUtils.isEmpty(currentResourceItem.getVirtualPath())) {
                                textView.setText(getActivity().getString(R.string.share_fragment_open_folder_short));
                            } else {
                                textView.setText(getActivity().getString(R.string.share_fragment_open_folder, currentResourceItem.getVirtualPath()));
                            }
                            builder.setView(layout);
                            builder.show();
                        } else {
                            // Any other file is handed to openResourceItemHandler, inherited from
                            // OpenResourceItemFragment, as the Message object.
                            Message msg = new Message();
                            msg.obj = currentResourceItem;
                            openResourceItemHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    };
    /**
     * Item the share flow works on: set from the first selected id in handleOnClickShare, read by
     * the share-info, create and delete handlers, cleared by leaveEditMode and at the end of the
     * create, update and delete handlers, and saved across recreation.
     */
    private PathResourceItem resourceItemToShare;
    /**
     * Cancelling the contents progress dialog cancels the matching executor request and resets the
     * id, so the next fetchShareContents can issue a new request.
     */
    private ProgressFragmentDialog.OnCancelDialogListener onGetShareContentsCancelListener = new ProgressFragmentDialog.OnCancelDialogListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface, String tag) {
            ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
            if (getShareContentsRequestId != -1) {
                application.getCommandProcessExecutorHelper().cancelRequest(getShareContentsRequestId);
                getShareContentsRequestId = -1;
            }
        }
    };

    /**
     * Shows the empty text whenever shareItems has no entries, including after a failed fetch that
     * left it empty.
     */
    private void updateEmptyView() {
        if (shareItems.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the adapter of the visible view type is notified; the hidden one is refreshed when the
     * mode is switched, because handleOnClickChangeListMode calls this after toggling. Nothing
     * happens while userSettings is null.
     */
    private void updateData() {
        if (userSettings != null) {
            if (userSettings.isViewTypeIsList()) {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void handleGetShareContents(long requestId, int result, Bundle resultData) {
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        // The id is reset first so that later calls to fetchShareContents can start a new request.
        getShareContentsRequestId = -1;
        dismissDialog();
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                // The result object is read from the application's data store under this request
                // id.
                ShareContents shareContents = (ShareContents) application.getData(requestId, true);
                // The old items are replaced in place so both adapters keep pointing at the same
                // list.
                shareItems.clear();
                if (shareContents.getShares() != null && shareContents.getShares().size() > 0) {
                    shareItems.addAll(shareContents.getShares());
                    // Drops selected ids that are not in the fresh list, then re-marks the
                    // remaining ones on the new item objects. With selected [a, b] and fresh items
                    // [b, c], the selection becomes [b] and item b gets its selected flag back.
                    // When the server returns no shares this block is skipped and the selected ids
                    // are left as they were.
                    for (String id : listIdOfSelectedItems) {
                        boolean notExist = true;
                        for (PathResourceItem item : shareItems) {
                            if (id.equals(item.getId())) {
                                notExist = false;
                                break;
                            }
                        }
                        if (notExist) {
                            listIdOfSelectedItems.remove(id);
                        }
                    }
                    updateSelectedResourceItems(true);
                }
                updateData();
                updateEmptyView();
                break;
            case Command.RESULT_FAILURE:
                updateEmptyView();
                application.handleErrors(getActivity(), "action.GET_RECENT_RESOURCES", resultData);
                break;
        }
    }

    /**
     * On success every selected item leaves shareItems, the selection is emptied, the action mode
     * closes, and the list is fetched again from the server so it matches the server state.
     */
    public void handleDeleteShareItems(long requestId, int result, Bundle resultData) {
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        dismissDialog();
        deleteShareItemsRequestId = -1;
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                // Removing from listIdOfSelectedItems inside this loop is allowed because the loop
                // walks a snapshot of the copy-on-write list.
                for (String id : listIdOfSelectedItems) {
                    PathResourceItem item = getShareItemById(id);
                    if (item != null) {
                        item.setSelected(false);
                        shareItems.remove(item);
                    }
                    listIdOfSelectedItems.remove(id);
                }
                listIdOfSelectedItems.clear();
                // With an empty selection this finishes the action mode and restores the normal
                // footer.
                updateActionMode();
                updateData();
                updateEmptyView();
                fetchShareContents();
                break;
            case Command.RESULT_FAILURE:
                // A failed delete may still report, under this key, ids whose shares are gone;
                // those are dropped from the list and the selection, while the other selected
                // items stay selected before the error is reported.
                if (resultData != null && resultData.containsKey("share_resources_already_deleted")) {
                    ArrayList<String> resourcesAlreadyDeleted = resultData.getStringArrayList("share_resources_already_deleted");
                    if (resourcesAlreadyDeleted != null && resourcesAlreadyDeleted.size() > 0) {
                        if (Config.NEED_LOG) {
                            Log.d(getClass().getName(), "resources already deleted,resourcesAlreadyDeleted.size():" + resourcesAlreadyDeleted.size());
                        }
                        for (String id : resourcesAlreadyDeleted) {
                            PathResourceItem item = getShareItemById(id);
                            // A list fetched again meanwhile may no longer hold the item.
                            if (item != null) {
                                item.setSelected(false);
                            }
                            listIdOfSelectedItems.remove(id);
                            shareItems.remove(item);
                        }
                        updateActionMode();
                        updateData();
                        updateEmptyView();
                    }
                }
                application.handleErrors(getActivity(), "action.SHARE_DELETE_ITEMS", resultData);
                break;
        }
    }

    /**
     * The fragment receives results for every executor request it listens to, so a result is
     * handled only when its id equals the stored field for that kind and the intent action names
     * that kind. requestDownloadFile and handleDownloadFile are inherited from
     * OpenResourceItemFragment.
     */
    @Override
    public void onServiceResult(long requestId, Intent intent, int result, Bundle resultData) {
        if (requestId == getShareContentsRequestId && intent.getAction() != null && intent.getAction().equals("action.GET_SHARE_CONTENTS")) {
            handleGetShareContents(requestId, result, resultData);
        } else if (deleteShareItemsRequestId == requestId && intent.getAction() != null && intent.getAction().equals("action.SHARE_DELETE_ITEMS")) {
            handleDeleteShareItems(requestId, result, resultData);
        } else if (requestDownloadFile == requestId && intent.getAction() != null && intent.getAction().equals("action.DOWNLOAD")) {
            handleDownloadFile(result, intent, resultData);
        } else if (getShareInfoRequestId == requestId && intent.getAction() != null && intent.getAction().equals("action.GET_SHARE_ITEM")) {
            handleGetShareInfoRequest(result, intent, resultData);
        } else if (createShareRequestId == requestId && intent.getAction() != null && intent.getAction().equals("action.CREATE_SHARE_ITEM")) {
            handleCreateShareRequest(result, intent, resultData);
        } else if (updateShareInfoRequestId == requestId && intent.getAction() != null && intent.getAction().equals("action.UPDATE_SHARE_ITEM")) {
            handleUpdateShareRequest(result, intent, resultData);
        } else if (deleteShareRequestId == requestId && intent.getAction() != null && intent.getAction().equals("action.DELETE_SHARE_ITEM")) {
            handleDeleteShareRequest(result, intent, resultData);
        }
    }

    /**
     * An already shared item needs its current link details before the dialog opens; on success
     * the dialog shows them so the user can change the password or remove the share.
     */
    private void handleGetShareInfoRequest(int result, Intent intent, Bundle resultData) {
        dismissDialog();
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                // The data is read with the stored id, so getShareInfoRequestId is reset only at
                // the end of this method.
                ShareResourceItem shareResourceItem = (ShareResourceItem) application.getData(getShareInfoRequestId, true);
                if (shareResourceItem != null) {
                    showShareDialog(resourceItemToShare, shareResourceItem);
                }
                break;
            case Command.RESULT_FAILURE:
                application.handleErrors(getActivity(), "action.GET_SHARE_ITEM", resultData);
                // On failure the share flow ends and the selection is cleared.
                leaveEditMode();
                break;
        }
        getShareInfoRequestId = -1;
    }

    /**
     * A new share link is offered through the system chooser, and the local item is marked shared
     * so the next share tap fetches the existing link instead of creating one.
     */
    private void handleCreateShareRequest(int result, Intent intent, Bundle resultData) {
        dismissDialog();
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                ShareResourceItem shareResourceItem = (ShareResourceItem) application.getData(createShareRequestId, true);
                if (shareResourceItem != null) {
                    sendShareIntent(shareResourceItem.getName(), shareResourceItem.getItemId(), shareResourceItem.getUrl());
                }
                if (resourceItemToShare != null) {
                    // flag 2 marks the item as shared
                    resourceItemToShare.setFlags(resourceItemToShare.getFlags() | ResourceItem.FLAGS_SHARED);
                    leaveEditMode();
                }
                break;
            case Command.RESULT_FAILURE:
                application.handleErrors(getActivity(), "action.CREATE_SHARE_ITEM", resultData);
                leaveEditMode();
                break;
        }
        // Both fields are cleared whatever the result, so a repeated result or a later dialog
        // callback does not act on this item.
        createShareRequestId = -1;
        resourceItemToShare = null;
    }

    /**
     * After a password change the updated link is offered through the chooser; the selection is
     * cleared only when result data was returned.
     */
    private void handleUpdateShareRequest(int result, Intent intent, Bundle resultData) {
        dismissDialog();
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                ShareResourceItem shareResourceItem = (ShareResourceItem) application.getData(updateShareInfoRequestId, true);
                if (shareResourceItem != null) {
                    sendShareIntent(shareResourceItem.getName(), shareResourceItem.getId(), shareResourceItem.getUrl());
                    leaveEditMode();
                }
                break;
            case Command.RESULT_FAILURE:
                application.handleErrors(getActivity(), "action.UPDATE_SHARE_ITEM", resultData);
                leaveEditMode();
                break;
        }
        updateShareInfoRequestId = -1;
        resourceItemToShare = null;
    }

    /**
     * Removing the link clears only the shared bit, keeping the other flag bits, and takes the
     * item out of this list since it is no longer shared. This runs only if the item is still
     * known and marked shared.
     */
    private void handleDeleteShareRequest(int result, Intent intent, Bundle resultData) {
        deleteShareRequestId = -1;
        dismissDialog();
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        switch (result) {
            case Command.RESULT_SUCCESSFUL:
                if (resourceItemToShare != null && resourceItemToShare.isShared()) {
                    resourceItemToShare.setFlags(resourceItemToShare.getFlags() & ~ResourceItem.FLAGS_SHARED);
                    shareItems.remove(resourceItemToShare);
                    leaveEditMode();
                }
                break;
            case Command.RESULT_FAILURE:
                application.handleErrors(getActivity(), "action.DELETE_SHARE_ITEM", resultData);
                leaveEditMode();
                break;
        }
        resourceItemToShare = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "onCreate");
        }
        super.onCreate(savedInstanceState);
        ElrovelApplication application = ElrovelApplication.getApplication();
        if (savedInstanceState != null) {
            // The saved selection is copied into a new copy-on-write list.
            listIdOfSelectedItems = new CopyOnWriteArrayList<String>((List<String>) savedInstanceState.getSerializable(SELECTED_ID_LIST_KEY));
            getShareContentsRequestId = savedInstanceState.getLong(GET_SHARE_CONTENTS_REQUEST_ID, -1);
            deleteShareItemsRequestId = savedInstanceState.getLong(DELETE_SHARE_ITEMS_REQUEST_ID, -1);
            getShareInfoRequestId = savedInstanceState.getLong(GET_SHARE_INFO_REQUEST_ID, -1);
            updateShareInfoRequestId = savedInstanceState.getLong(UPDATE_SHARE_INFO_REQUEST_ID, -1);
            createShareRequestId = savedInstanceState.getLong(CREATE_SHARE_REQUEST_ID, -1);
            deleteShareRequestId = savedInstanceState.getLong(DELETE_SHARE_REQUEST_ID, -1);
            resourceItemToShare = savedInstanceState.getParcelable(RESOURCE_ITEM_TO_SHARE);
            // A saved id is kept only while the executor still reports it pending; otherwise its
            // result will not be matched, so the field goes back to -1, new requests of that kind
            // may start, and onResume dismisses the leftover progress dialog.
            if (getShareContentsRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(getShareContentsRequestId)) {
                    getShareContentsRequestId = -1;
                }
            }
            if (deleteShareItemsRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(deleteShareItemsRequestId)) {
                    deleteShareItemsRequestId = -1;
                }
            }
            if (getShareInfoRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(getShareInfoRequestId)) {
                    getShareInfoRequestId = -1;
                }
            }
            if (updateShareInfoRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(updateShareInfoRequestId)) {
                    updateShareInfoRequestId = -1;
                }
            }
            if (createShareRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(createShareRequestId)) {
                    createShareRequestId = -1;
                }
            }
            if (deleteShareRequestId != -1) {
                if (!application.getCommandProcessExecutorHelper().isPending(deleteShareRequestId)) {
                    deleteShareRequestId = -1;
                }
            }
            // The item being shared is needed only while a share-info, update, create or
            // delete-share request is still running; the contents and delete-items requests do not
            // use it.
            if (deleteShareRequestId == -1 && getShareInfoRequestId == -1 && updateShareInfoRequestId == -1 && createShareRequestId == -1) {
                resourceItemToShare = null;
            }
        }


        // The action bar setup relies on the host being an AppCompatActivity; subscribe registers
        // this fragment for executor results, and onDestroy removes it again.
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            setHasOptionsMenu(true);
            subscribe();
        }
    }

    /**
     * Adapters are attached here, after onCreateView has created gridView and listView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapters();
    }

    /**
     * New adapters are built for the current views each time; both wrap the same shareItems list.
     */
    private void initAdapters() {
        gridAdapter = new GridAdapter(getActivity(), shareItems);
        listAdapter = new ListAdapter(getActivity(), shareItems, this);
        gridView.setAdapter(gridAdapter);
        listView.setAdapter(listAdapter);
    }

    /**
     * Registers this fragment with the executor helper so onServiceResult receives request
     * results.
     */
    private void subscribe() {
        ((ElrovelApplication) getActivity().getApplication()).getCommandProcessExecutorHelper().addWeakListener(this);
    }

    private void unsubscribe() {
        ((ElrovelApplication) getActivity().getApplication()).getCommandProcessExecutorHelper().removeWeakListener(this);
    }

    /**
     * Settings are loaded before the views because initViews reads the view type from
     * userSettings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "onCreateView");
        }
        initOrRefreshUserSettings();
        return initViews(inflater, container);
    }

    /**
     * Both views get the same listeners and only one is visible at a time. The
     * PauseOnScrollListener from Universal Image Loader pauses image loading while the view
     * scrolls and while it flings.
     */
    private View initViews(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        emptyTextView = (TextView) view.findViewById(R.id.text_empty);
        emptyTextView.setVisibility(View.GONE);
        gridView = (GridView) view.findViewById(R.id.grid);
        listView = (ListView) view.findViewById(R.id.list);
        PauseOnScrollListener pauseScrollListener = new PauseOnScrollListener(MediaImageLoader.getInstance(), true, true);
        gridView.setOnScrollListener(pauseScrollListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        gridView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(pauseScrollListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        // Layouts without a footer skip all button setup; updateFooter checks the same field.
        if (footer != null) {
            footer.setVisibility(View.VISIBLE);
        }
        if (userSettings.isViewTypeIsList()) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        if (footer != null) {
            deleteButton = (ActionButton) footer.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnClickDelete();
                }
            });
            shareButton = (ActionButton) footer.findViewById(R.id.btn_share);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.NEED_LOG) {
                        Log.d(getClass().getName(), "share");
                    }
                    handleOnClickShare();
                }
            });
            offlineButton = (ActionButton) footer.findViewById(R.id.btn_add_to_offline);
            offlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.NEED_LOG) {
                        Log.d(getClass().getName(), "offline");
                    }
                    handleOnClickOffline();
                }
            });
            // The mode toggle is looked up in the whole view, not inside the footer.
            changeListModeButton = (ActionButton) view.findViewById(R.id.btn_change_list_mode);
            changeListModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnClickChangeListMode();
                }
            });
            // The icon and toast show the mode a tap switches to: in grid mode the button offers
            // the list, and in list mode the grid.
            if (!userSettings.isViewTypeIsList()) {
                changeListModeButton.setImageResource(R.drawable.action_button_list);
                changeListModeButton.setToastText(R.string.action_button_list);
            } else {
                changeListModeButton.setImageResource(R.drawable.action_button_grid);
                changeListModeButton.setToastText(R.string.action_button_grid);
            }

            // A freshly built view starts with the normal footer; updateActionMode switches it to
            // the edit footer while items are selected.
            updateFooter(false);
        }

        return view;
    }


    /**
     * In edit mode the offline, share and delete buttons appear and the mode toggle hides; outside
     * it the reverse.
     */
    private void updateFooter(boolean editMode) {
        if (footer != null) {
            changeListModeButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
            offlineButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            shareButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Flips and stores the view type. If the Dao update throws, the flipped value still applies in
     * memory for this session but is not persisted.
     */
    private void handleOnClickChangeListMode() {
        if (getActivity() != null) {
            try {
                userSettings.setViewTypeIsList(!userSettings.isViewTypeIsList());
                userSettingsDao.update(userSettings);
            } catch (SQLException e) {
                if (Config.NEED_LOG) {
                    e.printStackTrace();
                }
            }
            if (userSettings.isViewTypeIsList()) {
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                if (changeListModeButton != null) {
                    changeListModeButton.setImageResource(R.drawable.action_button_grid);
                    changeListModeButton.setToastText(R.string.action_button_grid);
                }
            } else {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                if (changeListModeButton != null) {
                    changeListModeButton.setImageResource(R.drawable.action_button_list);
                    changeListModeButton.setToastText(R.string.action_button_list);
                }
            }
            // Refreshes the adapter of the view that just became visible, then rebuilds the
            // options menu and the action mode menu so their icons follow the new mode.
            updateData();
            getActivity().invalidateOptionsMenu();
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }

    /**
     * Linear search through shareItems; a null id or an id with no matching item gives null.
     */
    private PathResourceItem getShareItemById(String id) {
        if (id != null) {
            for (PathResourceItem item : shareItems) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Confirms before deleting; the message depends on whether one folder, one file or several
     * items are selected.
     */
    private void handleOnClickDelete() {
        if (getActivity() != null && listIdOfSelectedItems.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
            builder.setTitle(R.string.share_delete_resources_alert_title);
            if (listIdOfSelectedItems.size() == 1) {
                if (Utils.isResourceItemFolder(getShareItemById(listIdOfSelectedItems.get(0)))) {
                    builder.setMessage(R.string.share_delete_resources_alert_delete_folder);
                } else {
                    builder.setMessage(R.string.share_delete_resources_alert_delete_file);
                }
            } else {
                builder.setMessage(R.string.share_delete_resources_alert_delete_resources);
            }
            builder.setPositiveButton(R.string.share_delete_resources_alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    // A new delete starts only if none is in flight; paths and ids are collected
                    // in selection order and sent together.
                    if (deleteShareItemsRequestId < 0) {
                        ArrayList<String> paths = new ArrayList<>();
                        ArrayList<String> itemIds = new ArrayList<>();
                        for (String itemId : listIdOfSelectedItems) {
                            PathResourceItem item = getShareItemById(itemId);
                            paths.add(item.getPath());
                            itemIds.add(item.getId());
                        }
                        deleteShareItemsRequestId = ShareHelper.deleteShareItems(getActivity(), paths, itemIds);
                        showDialog = true;
                        if (showDialog) {
                            dismissDialog();
                            dialog = Utils.createProgressDialog(getActivity(), DELETE_SHARE_ITEMS_REQUEST_ID);
                            if (dialog != null) {
                                dialog.show(getActivity().getSupportFragmentManager(), DELETE_SHARE_ITEMS_REQUEST_ID);
                            }
                        }
                    }
                }
            });
            // Cancelling leaves the selection and action mode as they are.
            builder.setNegativeButton(R.string.share_delete_resources_alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Works on the first selected id; the footer share button is enabled only with exactly one
     * selection and the action-mode share item is disabled for more than one.
     */
    private void handleOnClickShare() {
        if (getActivity() != null) {
            ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
            resourceItemToShare = getShareItemById(listIdOfSelectedItems.get(0));
            // An item already shared first fetches its link details, cancelling any earlier such
            // request, and handleGetShareInfoRequest then opens the dialog; an unshared item opens
            // the dialog at once with null share info, which makes onShareDialog create a new
            // share.
            if (resourceItemToShare.isShared()) {
                if (getShareInfoRequestId != -1) {
                    application.getCommandProcessExecutorHelper().cancelRequest(getShareInfoRequestId);
                }
                // Relies on shared items in this list being ShareResourceItem instances; another
                // type would fail this cast.
                getShareInfoRequestId = ShareHelper.getSharedItem(getActivity(), ((ShareResourceItem) resourceItemToShare).getItemId());
                dismissDialog();
                dialog = Utils.createProgressDialog(getActivity(), GET_SHARE_INFO_REQUEST_ID);
                if (dialog != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), GET_SHARE_INFO_REQUEST_ID);
                }
            } else {
                showShareDialog(resourceItemToShare, null);
            }
        }
    }

    /**
     * Starts the chooser of Utils.prepareSendShareChooserIntent, if there is one.
     */
    private void sendShareIntent(String name, String id, String shareUrl) {
        Intent chooserIntent = Utils.prepareSendShareChooserIntent(getActivity(), name, id, shareUrl);
        if (chooserIntent != null) {
            startActivity(chooserIntent);
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "shareUrl:" + shareUrl);
            }
        }
    }

    /**
     * The listener is set before showing; after recreation onResume attaches it again through
     * SHARE_DIALOG_TAG.
     */
    private void showShareDialog(ResourceItem resourceItem, ShareResourceItem shareResourceItem) {
        if (getActivity() != null) {
            ShareDialogFragment dialogFragment = ShareDialogFragment.newInstance(resourceItem, shareResourceItem);
            dialogFragment.setShareDialogListener(this);
            dialogFragment.show(getFragmentManager(), SHARE_DIALOG_TAG);
        }
    }

    /**
     * The flags are cleared before the id list because updateSelectedResourceItems walks that
     * list; clearing the ids first would leave items drawn as selected. updateActionMode then
     * closes the action mode and updateData redraws.
     */
    private void leaveEditMode() {
        resourceItemToShare = null;
        updateSelectedResourceItems(false);
        listIdOfSelectedItems.clear();
        updateActionMode();
        updateData();
    }

    /**
     * Each selected item loses its selected flag and is handed to the offline helper, then the
     * selection is emptied and the action mode closed. Selected folders disable the offline button
     * in onResourceItemChangeSelectedState.
     */
    private void handleOnClickOffline() {
        if (getActivity() != null) {
            if (listIdOfSelectedItems != null && listIdOfSelectedItems.size() > 0) {
                ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
                List<ResourceItem> resourceItems = new ArrayList<>();
                for (String id : listIdOfSelectedItems) {
                    ResourceItem resourceItem = getShareItemById(id);
                    resourceItem.setSelected(false);
                    resourceItems.add(resourceItem);
                }
                application.getOfflineHelper().downloadOfflineItems(getActivity(), resourceItems, null);
                listIdOfSelectedItems.clear();
                updateActionMode();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The view type may have changed elsewhere, so the settings row is read again from the
        // database.
        initOrRefreshUserSettings();
        MediaImageLoader.getInstance().resume();
        // For each request kind, a progress dialog restored by FragmentManager under its tag is
        // adopted into dialog; if onCreate found its request no longer pending, the id is -1 and
        // the dialog is dismissed. Only the contents dialog gets its cancel listener set again.
        Fragment fragment = getFragmentManager().findFragmentByTag(GET_SHARE_CONTENTS_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                dialog.setOnCancelListener(onGetShareContentsCancelListener);
                if (getShareContentsRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(DELETE_SHARE_ITEMS_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                if (deleteShareItemsRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(GET_SHARE_INFO_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                if (getShareInfoRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(UPDATE_SHARE_INFO_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                if (updateShareInfoRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(CREATE_SHARE_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                if (createShareRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(DELETE_SHARE_REQUEST_ID);
        if (fragment != null) {
            if (fragment instanceof ProgressFragmentDialog) {
                dialog = (ProgressFragmentDialog) fragment;
                if (deleteShareRequestId == -1) {
                    dismissDialog();
                }
            }
        }
        fragment = getFragmentManager().findFragmentByTag(SHARE_DIALOG_TAG);
        if (fragment != null) {
            if (fragment instanceof ShareDialogFragment) {
                ((ShareDialogFragment) fragment).setShareDialogListener(this);
            }
        }
        // The list is fetched on every resume unless a fetch is already pending, and
        // handleGetShareContents re-applies the restored selection to the fresh items.
        fetchShareContents();
        // Rebuilds the action mode and footer from a selection restored in onCreate.
        updateActionMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The normal menu is inflated only outside the action mode; its mode icon shows the type a
        // tap switches to, as with the footer button.
        if (actionMode == null) {
            inflater.inflate(R.menu.share_fragment_menu_normal, menu);
            MenuItem item = menu.findItem(R.id.change_list_mode);
            if (item != null) {
                if (userSettings.isViewTypeIsList()) {
                    item.setIcon(R.drawable.action_button_grid);
                } else {
                    item.setIcon(R.drawable.action_button_list);
                }
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after super.onCreateOptionsMenu, so the removal also covers a search item added by
        // that call.
        menu.removeItem(R.id.id_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // The home button acts like the back key.
                getActivity().onBackPressed();
                return true;
            case R.id.change_list_mode:
                handleOnClickChangeListMode();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "onDestroy");
        }
        // Removes the result listener registered in onCreate before the fragment is destroyed.
        unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Nulling the field makes repeated calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Does nothing while a fetch is pending. Otherwise it requests offset 0, PAGE_SIZE items
     * ordered by name descending, and shows a cancelable dialog whose cancellation cancels the
     * request.
     */
    private void fetchShareContents() {
        if (getShareContentsRequestId == -1) {
            getShareContentsRequestId = ShareHelper.getSharedContents(getActivity(), 0, PAGE_SIZE, "name desc");
            if (showDialog) {
                dismissDialog();
                dialog = Utils.createProgressDialog(getActivity(), GET_SHARE_CONTENTS_REQUEST_ID);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(onGetShareContentsCancelListener);
                if (dialog != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), GET_SHARE_CONTENTS_REQUEST_ID);
                }
            }
        }
    }

    /**
     * Adds the id without duplicates or removes it, then updates the action mode and, with at
     * least one selection, the footer buttons.
     */
    @Override
    public void onResourceItemChangeSelectedState(ResourceItem resourceItem) {
        if (resourceItem.isSelected()) {
            if (!listIdOfSelectedItems.contains(resourceItem.getId())) {
                listIdOfSelectedItems.add(resourceItem.getId());
            }
        } else {
            listIdOfSelectedItems.remove(resourceItem.getId());
        }
        updateActionMode();

        if (offlineButton != null && shareButton != null && listIdOfSelectedItems.size() > 0) {
            // Offline is enabled for each non-folder until the first folder disables it and ends
            // the loop: [file, folder] gives enabled then disabled, and [folder, file] stops at
            // once with the button disabled.
            for (String id : listIdOfSelectedItems) {
                // folders cannot be made available offline
                if (Utils.isResourceItemFolder(getShareItemById(id))) {
                    offlineButton.setEnabled(false);
                    break;
                } else {
                    offlineButton.setEnabled(true);
                }
            }
            // Sharing works on one item only, so the button is enabled only for exactly one
            // selection.
            if (listIdOfSelectedItems.size() == 1) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        }

    }

    /**
     * Sets the flag on each item whose id is selected; selected ids with no matching item are
     * skipped.
     */
    private void updateSelectedResourceItems(boolean isSelected) {
        for (String id : listIdOfSelectedItems) {
            for (ResourceItem resourceItem : shareItems) {
                if (id.equals(resourceItem.getId())) {
                    resourceItem.setSelected(isSelected);
                    break;
                }
            }
        }
    }

    /**
     * Central switch between normal and edit mode. A non-empty selection starts the action mode or
     * updates its title and shows the edit footer; an empty one finishes the mode and restores the
     * normal footer. The options menu is rebuilt in every case, so onCreateOptionsMenu sees the
     * current actionMode.
     */
    private void updateActionMode() {
        if (listIdOfSelectedItems != null && listIdOfSelectedItems.size() > 0) {
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        for (int i = 0; i < menu.size(); i++) {
                            MenuItem item = menu.getItem(i);
                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "title:" + item.getTitle() + ",id:" + item.getItemId());
                            }
                            menu.removeItem(item.getItemId());
                        }
                        menu.clear();
                        mode.getMenuInflater().inflate(R.menu.share_fragment_menu_edit, menu);

                        if (listIdOfSelectedItems != null) {
                            if (listIdOfSelectedItems.size() > 1) {
                                MenuItem item = menu.findItem(R.id.share);
                                if (item != null) {
                                    item.setEnabled(false);
                                }
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        if (mode == actionMode) {
                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "onDestroyActionMode");
                            }
                            actionMode = null;
                            if (listIdOfSelectedItems != null) {
                                if (listIdOfSelectedItems.size() > 0) {
                                    updateSelectedResourceItems(false);
                                    listIdOfSelectedItems.clear();
                                }
                            }
                            updateData();
                            updateActionMode();
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // The title is built from the selected count and the total count, for
                        // example 2 and 10.
                        mode.setTitle(getActivity().getString(R.string.page_title_selected, listIdOfSelectedItems.size(), shareItems.size()));
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Menu items reach the same handlers as the footer buttons; any other item
                        // closes the mode.
                        switch (item.getItemId()) {
                            case R.id.delete:
                                handleOnClickDelete();
                                return true;
                            case R.id.share:
                                handleOnClickShare();
                                return true;
                            case R.id.add_to_offline:
                                handleOnClickOffline();
                                return true;
                            default:
                                mode.finish();
                                return true;
                        }
                    }
                });
            } else {
                actionMode.setTitle(getActivity().getString(R.string.page_title_selected, listIdOfSelectedItems.size(), shareItems.size()));
            }
            updateFooter(true);

        } else {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            updateFooter(false);
        }
        getActivity().invalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * The first call looks up the settings row whose user name equals the stored "_usersub"
     * setting and takes the first match; later calls only reload that row. With no matching row
     * userSettings stays null, and database errors are printed, not rethrown.
     */
    private void initOrRefreshUserSettings() {
        ElrovelApplication application = ElrovelApplication.getApplication();
        try {
            if (userSettingsDao != null && userSettings != null) {
                userSettingsDao.refresh(userSettings);
            } else {
                userSettingsDao = application.getDatabaseHelper().getUserSettingsDao();
                UserSettings userSettingsQuery = new UserSettings();
                userSettingsQuery.setUserName(Settings.get(getActivity(), "_usersub"));
                List<UserSettings> userSettingsList = userSettingsDao.queryForMatchingArgs(userSettingsQuery);
                if (userSettingsList != null && userSettingsList.size() > 0) {
                    userSettings = userSettingsList.get(0);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment rebuilds its own view on a configuration change instead of being recreated,
     * then re-applies the edit state, because initViews always starts with the normal footer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        updateActionMode();
    }

    /**
     * The new layout is inflated into the existing root, so the old grid and list and their
     * adapters are replaced and the fields point at the new ones.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        View subView = initViews(inflater, viewGroup);
        viewGroup.addView(subView);
        initAdapters();
        updateData();
        updateEmptyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // CopyOnWriteArrayList is Serializable, so the selection is stored as one value and copied
        // back in onCreate.
        outState.putSerializable(SELECTED_ID_LIST_KEY, listIdOfSelectedItems);
        outState.putLong(GET_SHARE_CONTENTS_REQUEST_ID, getShareContentsRequestId);
        outState.putLong(DELETE_SHARE_ITEMS_REQUEST_ID, deleteShareItemsRequestId);
        outState.putLong(GET_SHARE_INFO_REQUEST_ID, getShareInfoRequestId);
        outState.putLong(UPDATE_SHARE_INFO_REQUEST_ID, updateShareInfoRequestId);
        outState.putLong(CREATE_SHARE_REQUEST_ID, createShareRequestId);
        outState.putLong(DELETE_SHARE_REQUEST_ID, deleteShareRequestId);
        outState.putParcelable(RESOURCE_ITEM_TO_SHARE, resourceItemToShare);
    }

    @Override
    public void onShareDialog(String password, boolean shouldShare, ResourceItem resourceItem, ShareResourceItem shareResourceItem) {
        ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();
        if (shouldShare) {
            if (shareResourceItem != null) {
                if (!TextUtils.isEmpty(password) && !password.equals(shareResourceItem.getPassword())
                        || TextUtils.isEmpty(password) && !TextUtils.isEmpty(shareResourceItem.getPassword())) {
                    if (updateShareInfoRequestId != -1) {
                        application.getCommandProcessExecutorHelper().cancelRequest(updateShareInfoRequestId);
                    }
                    updateShareInfoRequestId = ShareHelper.updateSharedItem(getActivity(), shareResourceItem.getId(), password, null, null);
                    dismissDialog();
                    dialog = Utils.createProgressDialog(getActivity(), UPDATE_SHARE_INFO_REQUEST_ID);
                    if (dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), UPDATE_SHARE_INFO_REQUEST_ID);
                    }
                } else {
                    sendShareIntent(resourceItem.getName(), shareResourceItem.getId(), shareResourceItem.getUrl());
                    leaveEditMode();
                }
            } else {
                if (createShareRequestId != -1) {
                    application.getCommandProcessExecutorHelper().cancelRequest(createShareRequestId);
                }
                createShareRequestId = ShareHelper.createSharedItem(getActivity(), resourceItem.getId(), password, null, null);
                dismissDialog();
                dialog = Utils.createProgressDialog(getActivity(), CREATE_SHARE_REQUEST_ID);
                if (dialog != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), CREATE_SHARE_REQUEST_ID);
                }
            }
        } else {

            if (shareResourceItem != null) {
                if (deleteShareRequestId != -1) {
                    application.getCommandProcessExecutorHelper().cancelRequest(deleteShareRequestId);
                }
                deleteShareRequestId = ShareHelper.deleteSharedItem(getActivity(), shareResourceItem.getId());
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
    public void onCancelShareDialog(DialogInterface dialogInterface, ResourceItem resourceItem, ShareResourceItem shareResourceItem) {
        // Share info without a path means the link no longer exists, so the item leaves this list.
        if (shareResourceItem != null && shareResourceItem.getPath() == null && resourceItem != null) {
            shareItems.remove(resourceItem);
            leaveEditMode();
        }
        // The dialog is cancelled in every case; the item is removed only in the case described
        // above.
        dialogInterface.cancel();
    }
}
