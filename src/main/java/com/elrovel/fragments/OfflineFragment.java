/*
 * Shows the user's offline items, loaded from the local database and ordered by size, as either a
 * grid or a list, with a selection mode for deleting them. onCreate registers with the offline
 * helper, starts synchronisation and prepares the query. onCreateView builds the views from the
 * stored user settings, and onActivityCreated binds both adapters to the one shared offlineItems
 * list. onResume reloads the data from the database. Selection is kept as item ids in
 * listIdOfSelectedItems, which drives the action mode and the footer through updateActionMode and
 * is saved with the instance state. Results from the helper trigger a reload only while no action
 * mode is open.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.DatabaseConnection;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.adapter.OfflineGridAdapter;
import com.elrovel.adapter.OfflineListAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.customview.ActionButton;
import com.elrovel.customview.OfflineStatusView;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.OfflineHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.MediaImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineFragment extends Fragment implements OfflineHelper.OnOfflineResultListener, OfflineListAdapter.OnResourceItemSelected {
	/**
	 * Intent extra key under which the item id is passed to ImageViewerActivity.
	 */
	public static final String IMAGE_VIEWER_OFFLINE_ID = "image_id";
	private GridView gridView;
	private OfflineGridAdapter offlineGridAdapter;
	private OfflineListAdapter offlineListAdapter;
	private ListView listView;
	/**
	 * Both adapters are given this same list object, so updateData clears and refills it in place.
	 * Replacing the reference would leave the adapters showing the old list.
	 */
	private List<OfflineItem> offlineItems = new ArrayList<OfflineItem>();

	private ActionBar actionBar;
	private LinearLayout footer;
	private ActionButton deleteButton;
	private ActionButton changeListModeButton;

	/**
	 * Non-null while selection mode is active; the click listener, the long-click listener and
	 * onOfflineResult all branch on it.
	 */
	private ActionMode actionMode;
	private static final String SELECTED_ID_LIST_KEY = OfflineFragment.class.getName() + ".selected_id_list_key";
	/**
	 * CopyOnWriteArrayList lets updateData remove ids while iterating over them, since iteration
	 * works on a snapshot. It is stored in the saved-state bundle and copied back in onCreate.
	 */
	private CopyOnWriteArrayList<String> listIdOfSelectedItems = new CopyOnWriteArrayList<String>();
	/**
	 * Bound to the thread that constructs the fragment; handleOnClickDelete posts the helper
	 * removal through it so the removal runs after the click handler returns.
	 */
	private Handler handler = new Handler(); 
	private OfflineStatusView offlineStatusView;
	private Dao<UserSettings, Integer> userSettingsDao;
	private Dao<OfflineItem, String> offlineItemDao;
	private UserSettings userSettings;
	/**
	 * Built once in onCreate and reused by every updateData call; it stays null if the activity
	 * was missing or the query builder threw.
	 */
	private PreparedQuery<OfflineItem> preparedQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Config.NEED_LOG) Log.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);

		// Restores selected ids saved by onSaveInstanceState; the items themselves are reloaded
		// from the database later.
		if(savedInstanceState != null) {
			// A bundle parcelled after the process was killed gives the list back as an ArrayList,
			// so it is copied into a new CopyOnWriteArrayList.
			listIdOfSelectedItems = new CopyOnWriteArrayList<String>((List<String>) savedInstanceState.getSerializable(SELECTED_ID_LIST_KEY));
		}
		
		// Without an activity, the DAO and query stay null and the helper is never registered.
		if(getActivity() != null) {
			actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			setHasOptionsMenu(true);

			try {
				ElrovelApplication application = (ElrovelApplication)getActivity().getApplication();
				OfflineHelper offlineHelper = application.getOfflineHelper();
				// Registered as a weak listener here and removed again in onDestroy.
				offlineHelper.addWeakListener(this);
				offlineHelper.startSynchronizeOfflineItems();
				offlineItemDao = application.getDatabaseHelper().getOfflineItemDao();
				QueryBuilder<OfflineItem, String> offlineItemsQueryBuilder = offlineItemDao.queryBuilder();
				// Sorts ascending by the "size" column.
				offlineItemsQueryBuilder.orderBy("size", true);
				preparedQuery = offlineItemsQueryBuilder.prepare();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear search over the loaded items; returns null for a null id or when no item has that id.
	 */
	private OfflineItem getOfflineItemById(String id) {
		if(id != null) {
			for(OfflineItem offlineItem : offlineItems) {
				if(id.equals(offlineItem.getId())) {
					return offlineItem;
				}
			}
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run after onCreateView, because initAdapters sets adapters on the gridView and
		// listView created there.
		initAdapters();
	}

	/**
	 * In selection mode a tap toggles the item's selection; otherwise a downloaded item is opened
	 * and a missing download shows a dialog.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(getActivity() == null) {
				return;
			}

			if(view.getTag() != null) {
				OfflineItem offlineItem = null;
				if(view.getTag() instanceof OfflineGridAdapter.ViewHolder) {
					offlineItem = ((OfflineGridAdapter.ViewHolder) view.getTag()).getOfflineItem();
				} else if(view.getTag() instanceof OfflineListAdapter.ViewHolder) {
					offlineItem = ((OfflineListAdapter.ViewHolder) view.getTag()).getOfflineItem();
				}

				if(offlineItem != null) {
					if(actionMode != null) {
						// The flag is flipped and the holder redrawn first, because
						// onResourceItemChangeSelectedState reads isSelected to decide whether to
						// add or remove the id.
						offlineItem.setSelected(!offlineItem.isSelected());
						if(view.getTag() instanceof OfflineGridAdapter.ViewHolder) {
							((OfflineGridAdapter.ViewHolder)view.getTag()).update();
						} else if(view.getTag() instanceof OfflineListAdapter.ViewHolder) {
							((OfflineListAdapter.ViewHolder)view.getTag()).update();
						}
						onResourceItemChangeSelectedState(offlineItem);
					} else {
						if(offlineItem.isDownloaded()) {
							// type 2 is shown in the built-in image viewer
							if(offlineItem.getType() == ResourceFilter.IMAGE) {
								Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
								intent.putExtra(IMAGE_VIEWER_OFFLINE_ID, offlineItem.getId());
								startActivity(intent);
							} else {
								ElrovelApplication elrovelApplication = (ElrovelApplication) getActivity().getApplication();
								// The stored file's extension comes from the last dot-separated
								// part of the name. For example, "report.final.PDF" gives "pdf",
								// and the file is then "<id>.pdf" in the user's offline folder. A
								// name with no dot uses the whole lowercased name as the
								// extension.
								String[] nameParts = offlineItem.getName().split("\\.");
								String extension = nameParts[nameParts.length - 1].toLowerCase(Locale.ENGLISH);	
								String filename = offlineItem.getId() + "." + extension;
								String pathname = elrovelApplication.getOfflinePathForUser() + "/" +  filename;
	
								// The MIME type is taken from the item's own extension field
								// rather than from the name. An unknown extension yields null, so
								// the intent carries no type.
								String extension2 = offlineItem.getExtension();
								String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension2);
	
								Intent intent = new Intent();
								File file = new File(pathname);
								
								intent.setAction(android.content.Intent.ACTION_VIEW);
								// The file is exposed through a FileProvider whose authority is
								// the package name plus ".provider", and the read grant lets the
								// receiving app open the content URI.
								intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file), mimeType);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								try {
									startActivity(intent);
								}
								catch (ActivityNotFoundException e) {
									e.printStackTrace();
									
									AlertDialog.Builder builder = new AlertDialog.Builder(
											new android.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
									builder.setTitle(R.string.app_name);
									builder.setMessage(R.string.file_is_not_supported);
									builder.show();
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									new android.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
							builder.setTitle(R.string.app_name);
							builder.setMessage(R.string.offline_file_is_not_downloaded);
							builder.show();
						}
					}
				}
			}
		}
	};

	/**
	 * Outside selection mode, a long press selects the pressed item, which starts the action mode,
	 * and the event is consumed. Inside selection mode it returns false, leaving the event
	 * unconsumed.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(actionMode == null) {
				if(view.getTag() != null) {
					OfflineItem offlineItem;
					if(view.getTag() instanceof OfflineGridAdapter.ViewHolder) {
						OfflineGridAdapter.ViewHolder viewHolder = (OfflineGridAdapter.ViewHolder) view.getTag();
						offlineItem = viewHolder.getOfflineItem();
						if(offlineItem != null) {
							offlineItem.setSelected(true);
							viewHolder.update();
							onResourceItemChangeSelectedState(offlineItem);
						}
					} else if(view.getTag() instanceof OfflineListAdapter.ViewHolder) {
						OfflineListAdapter.ViewHolder viewHolder = (OfflineListAdapter.ViewHolder) view.getTag();
						offlineItem = viewHolder.getOfflineItem();
						if(offlineItem != null) {
							offlineItem.setSelected(true);
							viewHolder.update();
							onResourceItemChangeSelectedState(offlineItem);
						}
					}
				}

				return true;
			}

			return false;
		}
	};

	/**
	 * Both adapters are created even though only one view is visible, so switching between grid
	 * and list needs no rebinding.
	 */
	private void initAdapters() {
		offlineGridAdapter = new OfflineGridAdapter(getActivity(), offlineItems);
		offlineListAdapter = new OfflineListAdapter(getActivity(), offlineItems, this);
		gridView.setAdapter(offlineGridAdapter);
		listView.setAdapter(offlineListAdapter);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(Config.NEED_LOG) Log.d(getClass().getName(), "onCreateView");
		// Settings must be loaded before initViews reads isViewTypeIsList; if no settings row
		// matches the user, userSettings stays null.
		initOrRefreshUserSettings();
		return initViews(inflater, container);
	}

	private View initViews(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.offline_fragment, container, false);
		gridView = (GridView) v.findViewById(R.id.grid);
		listView = (ListView) v.findViewById(R.id.list);
		// One listener is shared by both views and pauses image loading while scrolling and
		// flinging.
		PauseOnScrollListener listener = new PauseOnScrollListener(MediaImageLoader.getInstance(), true, true);
		gridView.setOnScrollListener(listener);
		gridView.setOnItemLongClickListener(itemLongClickListener);
		gridView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(listener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnItemClickListener(itemClickListener);
		// Exactly one of the two views is visible, according to the stored view type.
		if(userSettings.isViewTypeIsList()) {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		footer = (LinearLayout) v.findViewById(R.id.footer);
		if(footer != null) {
			footer.setVisibility(View.VISIBLE);
		}
		
		offlineStatusView = (OfflineStatusView) v.findViewById(R.id.offline_status_view);

		if(footer != null) {
			deleteButton = (ActionButton) footer.findViewById(R.id.btn_delete);
			if(deleteButton != null) {
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Config.NEED_LOG) Log.d(getClass().getName(), "remove");
						handleOnClickDelete();
					}
				});
			}
		}

		changeListModeButton = (ActionButton) v.findViewById(R.id.btn_change_list_mode);
		if(changeListModeButton != null) {
			changeListModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleOnClickChangeListMode();
				}
			});

			// The button shows the mode it will switch to, not the current one: grid view shows
			// the list icon and text.
			if(!userSettings.isViewTypeIsList()) {
				changeListModeButton.setImageResource(R.drawable.action_button_list);
				changeListModeButton.setToastText(R.string.action_button_list);
			} else {
				changeListModeButton.setImageResource(R.drawable.action_button_grid);
				changeListModeButton.setToastText(R.string.action_button_grid);
			}
		}

		// Views always start in non-edit footer state; updateActionMode switches to edit state
		// when ids are selected.
		updateFooter(false);

		return v;
	}
	
	/**
	 * Selected items are removed from the shown list at once, and the helper removal is posted to
	 * run later on a copy of the collected items. The ids are cleared before the action mode is
	 * finished, so onDestroyActionMode finds nothing to deselect and only reloads.
	 */
	private void handleOnClickDelete() {
		final List<OfflineItem> itemsForRemove = new ArrayList<OfflineItem>();
		for(String id : listIdOfSelectedItems) {
			OfflineItem offlineItem = getOfflineItemById(id);
			offlineItems.remove(offlineItem);
			itemsForRemove.add(offlineItem);
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				OfflineHelper offlineHelper = ((ElrovelApplication)getActivity().getApplication()).getOfflineHelper();
				offlineHelper.remove(new ArrayList<OfflineItem>(itemsForRemove));
			}
		});
		
		listIdOfSelectedItems.clear();
		if(actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}
	
	/**
	 * In edit mode only the delete button shows; otherwise only the grid/list switch shows.
	 */
	private void updateFooter(boolean isEditMode) {
		if(changeListModeButton != null) {
			changeListModeButton.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
		}

		if(deleteButton != null) {
			deleteButton.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The in-memory flag is flipped before the database update, so the view still switches if
	 * persisting throws.
	 */
	private void handleOnClickChangeListMode() {
		if(getActivity() != null) {
			try {
				userSettings.setViewTypeIsList(!userSettings.isViewTypeIsList());
				userSettingsDao.update(userSettings);
			} catch (SQLException e) {
				if(Config.NEED_LOG) {
					e.printStackTrace();
				}
			}

			if(userSettings.isViewTypeIsList()) {
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if(changeListModeButton != null) {
					changeListModeButton.setImageResource(R.drawable.action_button_grid);
					changeListModeButton.setToastText(R.string.action_button_grid);
				}
			} else {
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);

				if(changeListModeButton != null) {
					changeListModeButton.setImageResource(R.drawable.action_button_list);
					changeListModeButton.setToastText(R.string.action_button_list);
				}
			}

			// Refreshes the adapter of the view that just became visible, and invalidates the menu
			// so onCreateOptionsMenu picks the matching icon.
			updateAdapters();
			getActivity().invalidateOptionsMenu();
			if(actionMode != null) {
				actionMode.invalidate();
			}
		}
	}
	
	/**
	 * Only the adapter of the visible view is notified; the other one is refreshed when the mode
	 * switches.
	 */
	private void updateAdapters() {
		if(userSettings != null) {
			if (userSettings.isViewTypeIsList()) {
				if (offlineListAdapter != null) {
					offlineListAdapter.notifyDataSetChanged();
				}
			} else {
				if (offlineGridAdapter != null) {
					offlineGridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(offlineStatusView != null) {
			offlineStatusView.update();
		}
		
		// On later calls this refreshes the cached settings row from the database.
		initOrRefreshUserSettings();
		MediaImageLoader.getInstance().resume();

		// Reload first so that restored ids matching loaded items are kept, then reopen the action
		// mode if any ids remain.
		updateData();
		updateActionMode();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The normal menu is only added outside selection mode; the action mode supplies its own
		// edit menu.
		if(actionMode == null) {
			inflater.inflate(R.menu.offline_fragment_menu_normal, menu);
			MenuItem menuItem = menu.findItem(R.id.change_list_mode);
			if(menuItem != null) {
				if(userSettings.isViewTypeIsList()) {
					menuItem.setIcon(R.drawable.action_button_grid);
				} else {
					menuItem.setIcon(R.drawable.action_button_list);
				}
			}
		}
		
		super.onCreateOptionsMenu(menu, inflater);
		// Runs after super, so it removes a search item whichever menu added it.
		menu.removeItem(R.id.id_search);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			case R.id.change_list_mode:
				handleOnClickChangeListMode();
				return true;
			default:
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if(Config.NEED_LOG) Log.d(getClass().getName(), "onDestroy");
		// Unregisters from the helper that onCreate registered with.
		OfflineHelper offlineHelper = ((ElrovelApplication)getActivity().getApplication()).getOfflineHelper();
		offlineHelper.removeWeakListener(this);

		if(handler != null) {
			// Removes pending callbacks and messages posted with this fragment as token.
			handler.removeCallbacksAndMessages(this);
		}

		offlineItems.clear();
		super.onDestroy();
	}

	@Override
	public void onOfflineResult(int result, String message) {
		if(actionMode == null) {
			if (result == 1 || result == -4) {
				updateData();
			}
		}
	}

	/**
	 * Reloads all items inside one thread connection. The object cache is cleared first so the
	 * query returns fresh objects and not cached ones.
	 */
	private void updateData() {
		if(Config.NEED_LOG) Log.d(getClass().getName(), "updateData");

		try {
			// make sure we are connected to the database once
			DatabaseConnection connection = offlineItemDao.startThreadConnection();
			try {
				offlineItems.clear();

				offlineItemDao.clearObjectCache();
				List<OfflineItem> list = offlineItemDao.query(preparedQuery);
				if (list != null) {
					offlineItems.addAll(list);
				}

				// Drops ids whose item no longer exists. For example, with selected ids [a, b] and
				// a query returning only b, a is removed and b stays.
				for (String idOfSelected : listIdOfSelectedItems) {
					boolean shouldRemove = true;
					for (OfflineItem offlineItem : offlineItems) {
						if (idOfSelected.equals(offlineItem.getId())) {
							shouldRemove = false;
							break;
						}
					}

					if (shouldRemove) {
						listIdOfSelectedItems.remove(idOfSelected);
					}
				}

				// The freshly loaded objects carry no selection, so the flag is reapplied from the
				// kept ids before the adapters are notified.
				updateSelectedOfflineItems(true);
				updateAdapters();
			}
			finally {
				// close the database connection
				offlineItemDao.endThreadConnection(connection);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks each item whose id is in the selection list; unmatched ids are skipped.
	 */
	private void updateSelectedOfflineItems(boolean selected) {
		for (String idOfSelected : listIdOfSelectedItems) {
			for (OfflineItem offlineItem : offlineItems) {
				if (idOfSelected.equals(offlineItem.getId())) {
					offlineItem.setSelected(selected);
					break;
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResourceItemChangeSelectedState(ResourceItem offlineItem) {
		if(offlineItem.isSelected()) {
			if(!listIdOfSelectedItems.contains(offlineItem.getId())) {
				listIdOfSelectedItems.add(offlineItem.getId());
			}
		} else {
			listIdOfSelectedItems.remove(offlineItem.getId());
		}

		updateActionMode();
	}

	private void updateActionMode() {
		// A non-empty selection starts the action mode or updates its title. An empty one finishes
		// any open mode and restores the normal footer.
		if (listIdOfSelectedItems!= null && listIdOfSelectedItems.size() > 0) {
			if(actionMode == null) {
				actionMode = getActivity().startActionMode(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						// Title is formatted from the selected count and the total count, e.g. 2
						// and 10.
						mode.setTitle(getActivity().getString(R.string.page_title_selected, listIdOfSelectedItems.size(), offlineItems.size()));
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Each prepare clears whatever menu items are present and inflates the
						// edit menu.
						for(int i = 0; i < menu.size(); i++) {
							MenuItem menuItem = menu.getItem(i);
							if(Config.NEED_LOG) Log.d(getClass().getName(), "title:" + menuItem.getTitle() + ",id:" + menuItem.getItemId());
							menu.removeItem(menuItem.getItemId());
						}
						menu.clear();

						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.offline_fragment_menu_edit, menu);
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						// Delete removes the selected items; any other action item just ends the
						// mode.
						switch(item.getItemId()) {
							case R.id.delete:
								handleOnClickDelete();
								break;
							default:
								mode.finish();
						}

						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Only the mode stored in the field is handled, so a callback from a mode
						// already replaced or cleared does nothing.
						if(mode == actionMode) {
							if(Config.NEED_LOG) Log.d(getClass().getName(), "onDestroyActionMode");

							actionMode = null;
							if (listIdOfSelectedItems!= null && listIdOfSelectedItems.size() > 0) {
								for(String id : listIdOfSelectedItems) {
									OfflineItem offlineItem = getOfflineItemById(id);
									offlineItem.setSelected(false);
								}
								listIdOfSelectedItems.clear();
							}

							// Reloads the list and then resets the footer and menu, since the
							// selection is now empty.
							updateData();
							updateActionMode();
						}
					}
				});
			} else {
				actionMode.setTitle(getActivity().getString(R.string.page_title_selected, listIdOfSelectedItems.size(), offlineItems.size()));
			}

			updateFooter(true);
		} else {
			if(actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			updateFooter(false);
		}

		// Runs in both branches so the options menu matches whether selection mode is active.
		getActivity().invalidateOptionsMenu();
		if(actionMode != null) {
			actionMode.invalidate();
		}
	}

	/**
	 * The first call looks up the settings row whose user name equals the "_usersub" setting and
	 * keeps the first match. Later calls only refresh that row.
	 */
	private void initOrRefreshUserSettings() {
		ElrovelApplication application = ElrovelApplication.getApplication();
		try {
			if(userSettingsDao == null || userSettings == null) {
				userSettingsDao = application.getDatabaseHelper().getUserSettingsDao();
				UserSettings userSettingsQuery = new UserSettings();
				userSettingsQuery.setUserName(Settings.get(getActivity(), "_usersub"));
				List<UserSettings> list = userSettingsDao.queryForMatchingArgs(userSettingsQuery);
				if(list != null && list.size() > 0) {
					userSettings = list.get(0);
				}
			} else {
				userSettingsDao.refresh(userSettings);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup container = (ViewGroup) getView();
		populateViewForOrientation(inflater, container);

		updateActionMode();
	}

	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup container) {
		// The new grid and list views are fresh objects, so adapters are set on them again and the
		// data is reloaded.
		container.removeAllViewsInLayout();
		container.addView(initViews(inflater, container));
		initAdapters();
		if(offlineStatusView != null) {
			offlineStatusView.update();
		}
		updateData();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as a Serializable; onCreate copies it back into a new CopyOnWriteArrayList.
		outState.putSerializable(SELECTED_ID_LIST_KEY, listIdOfSelectedItems);
	}
}
