/*
 * Robolectric tests that drive the root-folder browser inside MainPageActivity and SearchActivity.
 * Each test puts files on the test server, opens a root through the menu grid, an action-bar
 * navigation item or a search, and then polls what the browser shows until it matches. The `host`
 * field decides which activity's R.id.details the helpers look in. openMain sets it to the main
 * page, and openSearch or an explicit assignment replaces it with the next SearchActivity. The
 * helpers find the visible one of four pull-to-refresh views and read item names, section headers
 * or the empty text from it, so a test can switch list, grid and grouping modes and still check
 * the order.
 */
package com.elrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.SearchActivity;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The file browser of the main page's roots, and search results, which SearchActivity shows in it. */
@RunWith(ElrovelTestRunner.class)
public class RootFolderFragmentTest extends AppTestSupport {

    /**
     * Footer buttons that change a resource. The backup tests expect all three to be disabled,
     * while share stays enabled.
     */
    private static final int[] WRITES = {R.id.btn_rename, R.id.btn_move, R.id.btn_delete};

    /**
     * Kept so a test can pause and resume the main page, which drives the browser through its
     * lifecycle.
     */
    private ActivityController<MainPageActivity> mainController;
    private MainPageActivity main;
    /** The activity whose R.id.details shows the browser: the main page or the search page. */
    private FragmentActivity host;

    /**
     * Common (menu grid position 2) shows the empty-folder text. Navigation item 5 lists the Files
     * root, tapping the folder at position 0 opens it, and Back returns to the parent listing
     * instead of leaving the page.
     */
    @Test
    public void rootsOpenFromMenuGridAndNavigationAndBackGoesUp() throws Exception {
        server.putFile(USER, "/Files/Photos/a.jpg", new byte[10], new Date(1000));
        server.putFile(USER, "/Files/b.txt", new byte[10], new Date(1000));
        openMain();
        menuGridClick(2); // Common, empty for a new user
        waitFor("empty message", () -> emptyMessage() != null);
        // The custom tag tells which root the browser was opened for.
        assertEquals("COMMON_FRAGMENT_TAG", browser().getCustomTag());
        assertEquals(main.getString(R.string.empty_folder), emptyMessage());

        // Item 5 is also what openFiles uses to show the Files root.
        main.getSupportActionBar().setSelectedNavigationItem(5);
        waitForNames("Photos", "b.txt");
        click(0);
        waitForNames("a.jpg");
        main.onBackPressed();
        waitForNames("Photos", "b.txt");
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void listAndGridEachGroupedOrNotKeepTheChosenOrder() throws Exception {
        server.putFile(USER, "/Files/Zeta/x.txt", new byte[1], new Date(1000));
        server.putFile(USER, "/Files/a.pdf", new byte[20], new Date(1000));
        server.putFile(USER, "/Files/b.jpg", new byte[10], new Date(1000));
        server.putFile(USER, "/Files/c.jpg", new byte[30], new Date(1000));
        openFiles();
        // Waiting for all four names as well as the grid keeps the sort below from racing the
        // first listing.
        waitFor("grid", () -> shownId() == R.id.grid && names().size() == 4);
        sortBy(R.id.sort_text_size_desc);
        // Size descending ranks c.jpg (30), a.pdf (20) and b.jpg (10). Folder Zeta is still first
        // even though its content is the smallest, so folders stay ahead of files.
        waitForNames("Zeta", "c.jpg", "a.pdf", "b.jpg");

        browser().onOptionsItemSelected(new RoboMenuItem(R.id.change_list_mode));
        waitFor("list", () -> shownId() == R.id.list);
        waitForNames("Zeta", "c.jpg", "a.pdf", "b.jpg");
        // The list/grid choice is saved in the user settings.
        assertTrue(userSettings().isViewTypeIsList());

        // grouping is set on the settings page; coming back from it the browser regroups
        UserSettings settings = userSettings();
        settings.setGroupByKind(true);
        // The change is written straight to the settings DAO, and the pause/resume below must make
        // the browser pick it up.
        ElrovelApplication.getApplication().getDatabaseHelper().getUserSettingsDao().update(settings);
        mainController.pause().resume();
        waitFor("grouped list", () -> shownId() == R.id.list_group_by_kind);
        // Grouped by kind, images come before documents, and each group keeps size-descending
        // order: c.jpg (30) before b.jpg (10), then a.pdf.
        waitForNames("Zeta", "c.jpg", "b.jpg", "a.pdf");
        // headers() collapses repeats, so each section title appears once.
        waitFor("list headers", () -> headers().equals(Arrays.asList("Folders", "Images", "Documents")));

        browser().onOptionsItemSelected(new RoboMenuItem(R.id.change_list_mode));
        // Leaving list mode keeps the grouping and switches to the grouped grid.
        waitFor("grouped grid", () -> shownId() == R.id.grid_group_by_kind);
        waitForNames("Zeta", "c.jpg", "b.jpg", "a.pdf");
        waitFor("grid headers", () -> headers().equals(Arrays.asList("Folders", "Images", "Documents")));
        assertFalse(userSettings().isViewTypeIsList());
    }

    /**
     * Both files hold the same image, so the check uses object identity rather than pixels. After
     * sign-out the recycled row must not keep a.png's drawable.
     */
    @Test
    public void aListRowReusedForAnImageAfterSignOutDropsTheOldThumbnail() throws Exception {
        server.putFile(USER, "/Files/a.png", png(0x00ff00, 20, 10), new Date(1000));
        server.putFile(USER, "/Files/b.png", png(0x00ff00, 20, 10), new Date(1000));
        openFiles();
        waitForNames("a.png", "b.png");
        browser().onOptionsItemSelected(new RoboMenuItem(R.id.change_list_mode));
        waitFor("list", () -> shownId() == R.id.list && names().size() == 2);
        AbsListView list = shown();
        View row = cellShowing(list, "a.png");
        ImageView icon = row.findViewById(R.id.icon);
        // Polls until the icon holds a bitmap whose centre pixel is green, meaning the real
        // thumbnail has replaced any placeholder.
        waitFor("a.png's thumbnail", () -> {
            Bitmap shown = icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap() : null;
            return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.GREEN;
        });
        Drawable thumbnail = icon.getDrawable();

        // After logout, b.png's thumbnail cannot be fetched, so only dropping the old drawable
        // changes the icon.
        Settings.logoutUser(main);
        // Passing the old row as convertView is what the list does when it recycles a row for
        // another item.
        list.getAdapter().getView(list.getPositionForView(cellShowing(list, "b.png")), row, list);
        assertNotSame(thumbnail, icon.getDrawable());
    }

    /**
     * Sizes are a 30, b 10, c 20 and dates are a 2000, b 3000, c 1000. So size-descending gives a,
     * c, b; date-ascending gives c, a, b; and name-descending gives c, b, a.
     */
    @Test
    public void sortDialogOrdersByNameDateOrSizeEitherWay() throws Exception {
        server.putFile(USER, "/Files/a.txt", new byte[30], new Date(2000));
        server.putFile(USER, "/Files/b.txt", new byte[10], new Date(3000));
        server.putFile(USER, "/Files/c.txt", new byte[20], new Date(1000));
        openFiles();
        waitForNames("a.txt", "b.txt", "c.txt");

        sortBy(R.id.sort_text_size_desc);
        waitForNames("a.txt", "c.txt", "b.txt");
        sortBy(R.id.sort_date_asc);
        waitForNames("c.txt", "a.txt", "b.txt");
        sortBy(R.id.sort_text_name_desc);
        waitForNames("c.txt", "b.txt", "a.txt");
        // Only the last choice persists, as a name sort with ascending off.
        assertEquals(UserSettings.SortType.NAME, userSettings().getSortType());
        assertFalse(userSettings().isSortAsc());
    }

    @Test
    public void morePagesLoadOnScrollAndPullRefreshes() throws Exception {
        // The numbers run f10 to f54, so names stay two digits and sort by name in number order;
        // that is 45 files.
        for (int i = 10; i < 55; i++) {
            server.putFile(USER, "/Files/f" + i + ".txt", new byte[1], new Date(1000));
        }
        openFiles();
        // The browser is expected to load 30 items first.
        waitFor("first page", () -> names().size() == 30);
        AbsListView list = shown();
        // Selecting the last loaded position stands for scrolling to the end, which should fetch
        // the remaining 15.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("second page", () -> names().size() == 45);

        server.putFile(USER, "/Files/a.txt", new byte[1], new Date(1000));
        list.setSelection(0);
        waitFor("top", () -> list.getFirstVisiblePosition() == 0);
        PullToRefreshBase<?> pull = shownPull();
        // A drag from y=10 to y=400 with the list at the top is a pull-down gesture, and ACTION_UP
        // releases it to start a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 400, 0));
        // After a refresh only the first 30 items are back, not all 46. a.txt sorts before the f
        // files, and the spinner must have stopped.
        waitFor("refreshed", () -> names().size() == 30 && names().get(0).equals("a.txt") && !pull.isRefreshing());
    }

    @Test
    public void listingThatArrivesWhileThePageIsAwayShowsOnReturn() throws Exception {
        server.putFile(USER, "/Files/a.txt", new byte[1], new Date(1000));
        openFiles();
        mainController.pause();
        long back = System.currentTimeMillis() + 2000;
        // Polls until two seconds of wall-clock time pass, giving the listing request time to
        // complete during the pause.
        waitFor("the listing's answer", () -> System.currentTimeMillis() > back);
        mainController.resume();
        waitForNames("a.txt");
    }

    @Test
    public void backupRootAllowsNoRenameMoveCreateFolderUploadOrDelete() throws Exception {
        server.putFile(USER, "/Backup/pc/doc.txt", new byte[1], new Date(1000));
        openMain();
        main.getSupportActionBar().setSelectedNavigationItem(MainPageActivity.indexOfComputerBackup);
        waitForNames("pc");
        View view = browser().getView();
        assertFalse(view.findViewById(R.id.btn_upload).isEnabled());
        assertFalse(view.findViewById(R.id.btn_create_folder).isEnabled());
        assertTrue(view.findViewById(R.id.btn_sort).isEnabled());
        // The PopupMenu only supplies an empty Menu for the fragment to inflate its options into.
        Menu menu = new PopupMenu(main, view).getMenu();
        browser().onCreateOptionsMenu(menu, main.getMenuInflater());
        assertFalse(menu.findItem(R.id.upload).isEnabled());
        assertFalse(menu.findItem(R.id.create_folder).isEnabled());
        assertTrue(menu.findItem(R.id.sort).isEnabled());

        // A long press starts a selection and shows the footer2 bar. Every write button there is
        // disabled, and share is enabled.
        longPress(0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.footer2).getVisibility());
        for (int id : WRITES) {
            assertFalse(view.findViewById(id).isEnabled());
        }
        assertTrue(view.findViewById(R.id.btn_share).isEnabled());
    }

    @Test
    public void searchItemFindsMatchesInEveryFolderAndOpensAFoundFolder() throws Exception {
        server.putFile(USER, "/Files/Work/Reports/q1 report.pdf", new byte[1], new Date(1000));
        server.putFile(USER, "/Files/notes.txt", new byte[1], new Date(1000));
        server.putFile(USER, "/Common/report card.jpg", new byte[1], new Date(1000));
        openFiles();
        openSearch("report");
        waitForNames("Reports", "q1 report.pdf", "report card.jpg");
        // Position 0 is the found folder Reports, which opens to its contents.
        click(0);
        waitForNames("q1 report.pdf");

        // a new query from the found folder: Back leads to the first results, not to the folder
        submit("q1");
        waitForNames("q1 report.pdf");
        host.onBackPressed();
        waitForNames("Reports", "q1 report.pdf", "report card.jpg");
    }

    @Test
    public void searchFromMediaFindsImagesOnlyAndFromDocumentsDocumentsOnly() throws Exception {
        server.putFile(USER, "/Files/report.jpg", new byte[1], new Date(1000));
        server.putFile(USER, "/Files/report.pdf", new byte[1], new Date(1000));
        server.putFile(USER, "/Files/report.zip", new byte[1], new Date(1000));
        openMain();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        openSearch("report");
        waitForNames("report.jpg");
        host.onBackPressed();

        main.getSupportActionBar().setSelectedNavigationItem(3);
        openSearch("report");
        waitForNames("report.pdf");
    }

    @Test
    public void foundItemsUnderBackupCannotBeRenamedMovedOrDeleted() throws Exception {
        server.putFile(USER, "/Backup/pc/doc backup.txt", new byte[1], new Date(1000));
        server.putFile(USER, "/Files/doc.txt", new byte[1], new Date(1000));
        openMain();
        menuGridClick(4); // Search
        host = next(main, SearchActivity.class).get();
        submit("doc");
        waitForNames("doc backup.txt", "doc.txt");
        longPress(1);
        View view = browser().getView();
        for (int id : WRITES) {
            assertTrue(view.findViewById(id).isEnabled());
        }
        click(0);
        for (int id : WRITES) {
            assertFalse(view.findViewById(id).isEnabled());
        }
    }

    /**
     * The main page becomes both `main` and `host`, so the browser helpers look in it.
     */
    private void openMain() throws Exception {
        mainController = openMainPage();
        host = main = mainController.get();
    }

    private void openFiles() throws Exception {
        openMain();
        // Item 5 is the Files root.
        main.getSupportActionBar().setSelectedNavigationItem(5);
    }

    private void menuGridClick(int position) {
        AbsListView grid = main.findViewById(R.id.menu_gridview);
        // Waits until the grid has a child at the position, since clicking before layout would
        // find none. The position is passed as both position and id.
        waitFor("menu grid", () -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** The main page's search item, then the query typed and submitted. */
    private void openSearch(String query) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        host = next(main, SearchActivity.class).get();
        submit(query);
    }

    private void submit(String query) {
        // The cast requires `host` to be a SearchActivity.
        SearchActivity search = (SearchActivity) host;
        // Waits until the search page has created its search view.
        waitFor("search box", () -> search.getSearchView() != null);
        // Passing true submits the query as well as typing it.
        search.getSearchView().setQuery(query, true);
    }

    private void sortBy(int option) {
        browser().onOptionsItemSelected(new RoboMenuItem(R.id.sort));
        // The sort dialog must be the latest AlertDialog; clicking the option view inside it
        // applies that order.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(option).performClick();
    }


    private RootFolderFragment browser() {
        Fragment fragment = host.getSupportFragmentManager().findFragmentById(R.id.details);
        // Returns null while R.id.details holds no browser, so a waitFor condition can poll
        // through a navigation in progress.
        return fragment instanceof RootFolderFragment ? (RootFolderFragment) fragment : null;
    }

    /** The one of the four pull-to-refresh views that is shown. */
    private PullToRefreshBase<?> shownPull() {
        RootFolderFragment browser = browser();
        // Returns null before the fragment has a view.
        if (browser == null || browser.getView() == null) {
            return null;
        }
        // The first of the four that is VISIBLE wins; the browser shows one mode at a time.
        for (int id : new int[] {R.id.list, R.id.grid, R.id.list_group_by_kind, R.id.grid_group_by_kind}) {
            View view = browser.getView().findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return (PullToRefreshBase<?>) view;
            }
        }
        return null;
    }

    private int shownId() {
        // 0 means that no pull view is shown.
        return shownPull() == null ? 0 : shownPull().getId();
    }

    private AbsListView shown() {
        // The refreshable view inside the pull wrapper is the list or grid that holds the adapter.
        return shownPull() == null ? null : (AbsListView) shownPull().getRefreshableView();
    }

    private String emptyMessage() {
        AbsListView list = shown();
        View empty = list == null ? null : list.getEmptyView();
        // Returns null unless the empty view is visible, so a waitFor on it keeps polling while
        // items are loading.
        return empty != null && empty.getVisibility() == View.VISIBLE ? ((TextView) empty).getText().toString() : null;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        AbsListView list = shown();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Only ResourceItem entries count, so grouped adapters' header rows are skipped. With no
        // list or adapter, the result is an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof ResourceItem) {
                names.add(((ResourceItem) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    /** The section headers shown, in order; a grid header row's cells hold the header as their tag. */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        AbsListView list = shown();
        // Only attached children are read, so this returns the headers currently laid out on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A grid cell tagged with a View takes its header text from that view, while a list
            // row reads its own text1.
            View header = child.getTag() instanceof View ? (View) child.getTag() : child;
            TextView text = header.findViewById(android.R.id.text1);
            // A hidden text1 is skipped only on the row itself. A tagged header view is read even
            // when it is not shown.
            String label = text == null || !text.isShown() && header == child ? null : text.getText().toString();
            // Consecutive repeats are collapsed because a grid header spans several cells. For
            // example, three cells tagged "Images" add "Images" once.
            if (label != null && (headers.isEmpty() || !headers.get(headers.size() - 1).equals(label))) {
                headers.add(label);
            }
        }
        return headers;
    }

    private void waitForNames(String... expected) {
        // The names must match in exact order, not just as a set.
        waitFor(Arrays.toString(expected), () -> names().equals(Arrays.asList(expected)));
    }

    private void click(int position) {
        AbsListView list = shown();
        // getChildAt takes an index among attached children. So the position is made relative to
        // the first visible one; for example, position 12 with 10 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private void longPress(int position) {
        AbsListView list = shown();
        // Calls the long-click listener directly, with the child index taken as the position, as
        // the tests use it with the list at its top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }
}
