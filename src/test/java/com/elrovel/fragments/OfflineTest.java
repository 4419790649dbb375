/*
 * Robolectric tests for the offline-files feature, driving the real main page, file grids, image
 * viewer and offline screen against the test server and user inherited from AppTestSupport. Most
 * tests put files on the server, select them in a grid, tap an add-to-offline control, then wait
 * until the user's offline folder holds the downloaded bytes. Assertions read two shared stores:
 * the folder contents, through localTexts, and the names the offline screen lists, through
 * listedNames. Asynchronous work is polled with waitFor rather than slept on. One test instead
 * runs OfflineCommand directly on its own thread against rows written straight into the offline
 * item table.
 */
package com.elrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.OfflineHelper;
import com.elrovel.service.commands.OfflineCommand;
import com.elrovel.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

@RunWith(ElrovelTestRunner.class)
public class OfflineTest extends AppTestSupport {

    /**
     * One hour (3 600 000 ms) before class load, so that a later putFile stamped with new Date()
     * is strictly newer than the stored copy.
     */
    private static final Date EARLIER = new Date(System.currentTimeMillis() - 3600000);

    @Test
    public void filesMadeOfflineInTheBrowserAreStoredAndListedOnTheOfflineScreen() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        server.putFile(USER, "/Files/b.txt", "beta".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        OfflineFragment offline = offlineScreenWith(main, "a.txt", "b.txt");
        assertEquals(set("alpha", "beta"), localTexts());
        // The status text is polled rather than read once, because it is set after the downloads
        // finish.
        TextView status = offline.getView().findViewById(R.id.offline_status_textview);
        waitFor("status shown", () -> main.getString(R.string.offline_files_synced).equals(status.getText().toString()));

        // The list-mode toggle swaps the grid for the list view, which must show the same two
        // items.
        tap(offline.getView().findViewById(R.id.btn_change_list_mode));
        AdapterView<?> list = offline.getView().findViewById(R.id.list);
        assertTrue(list.isShown());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void theBrowsersAddToOfflineButtonTakesNoFolder() throws Exception {
        server.putFile(USER, "/Files/Plans/p.txt", "plan".getBytes(), EARLIER);
        server.putFile(USER, "/Files/seeds.txt", "seeds".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        AdapterView<?> grid = filesGrid(main);
        View button = main.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.btn_add_to_offline);
        // Long-clicking the folder and then tapping a file leaves a selection of both, and with a
        // folder in it the button must stay disabled.
        longClick(grid, position(grid, "Plans"));
        tapItem(grid, position(grid, "seeds.txt"));
        assertFalse(button.isEnabled());

        // Tapping the folder again takes it out of the selection, leaving only seeds.txt, so the
        // button is enabled and exactly one download follows.
        tapItem(grid, position(grid, "Plans"));
        tap(button);
        waitForDownloads(1);
        assertEquals(set("seeds"), localTexts());
        assertEquals(set("seeds.txt"), listedNames(openOfflineScreen(main)));
    }

    @Test
    public void imageMadeOfflineInTheViewerIsStored() throws Exception {
        server.putFile(USER, "/Files/p.jpg", "picture".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        AdapterView<?> grid = filesGrid(main);
        tapItem(grid, position(grid, "p.jpg"));
        ImageViewerActivity viewer = next(main, ImageViewerActivity.class).get();
        ImageViewerFragment fragment = (ImageViewerFragment) viewer.getSupportFragmentManager().getFragments().get(0);
        // The menu handler is called directly with a fake item instead of going through an
        // inflated options menu.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.add_to_offline));
        waitForDownloads(1);
        assertEquals(set("picture"), localTexts());
    }

    @Test
    public void sharedFileMadeOfflineOnTheSharedScreenIsStored() throws Exception {
        server.putFile(USER, "/Files/s.txt", "shared".getBytes(), EARLIER);
        server.share(USER, "/Files/s.txt");
        MainPageActivity main = openMainPage().get();
        // Navigation index 4 is the one this test expects to show ShareFragment, as the wait below
        // confirms.
        main.getSupportActionBar().setSelectedNavigationItem(4);
        waitFor("shared screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof ShareFragment);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.details).getView();
        AdapterView<?> grid = screen.findViewById(R.id.grid);
        waitFor("share listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        longClick(grid, 0);
        tap(screen.findViewById(R.id.btn_add_to_offline));
        waitForDownloads(1);
        assertEquals(set("shared"), localTexts());
        assertEquals(set("s.txt"), listedNames(openOfflineScreen(main)));
    }

    @Test
    public void offlineFilesOpenFromTheLocalCopiesWithTheServerGone() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        server.putFile(USER, "/Files/p.jpg", "picture".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        AdapterView<?> grid = offlineScreenWith(main, "a.txt", "p.jpg").getView().findViewById(R.id.grid);
        // Stopping the server before any tap proves that both opens below are served from the
        // local copies.
        server.stop();

        tapItem(grid, position(grid, "a.txt"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.elrovel.dev.provider", view.getData().getAuthority());
        // Masking with the flag checks that read permission is granted, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // left open: closing a provider's stream needs java.io opened to Robolectric
        InputStream in = main.getContentResolver().openInputStream(view.getData());
        assertEquals("alpha", new String(in.readAllBytes()));

        // an image opens in the image viewer
        tapItem(grid, position(grid, "p.jpg"));
        ImageViewerActivity viewer = next(main, ImageViewerActivity.class).get();
        waitFor("image shown", () -> "p.jpg".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
    }

    @Test
    public void syncFetchesAFileChangedOnTheServerAndDropsOneDeletedThere() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        server.putFile(USER, "/Files/b.txt", "beta".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        makeOfflineFromFiles(main, "a.txt", "b.txt");
        waitForDownloads(2);

        // The new content gets a current timestamp, newer than EARLIER, and b.txt is removed. No
        // sync is called explicitly; the test relies on the offline screen to bring both changes
        // in.
        server.putFile(USER, "/Files/a.txt", "alpha, changed".getBytes(), new Date());
        server.deleteFile(USER, "/Files/b.txt");
        OfflineFragment offline = openOfflineScreen(main);
        waitFor("resynchronised", () -> localTexts().equals(set("alpha, changed"))
                && listedNames(offline).equals(set("a.txt")));
    }

    @Test
    public void syncWithTheServerGoneKeepsTheCopiesAndShowsTheFailure() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        makeOfflineFromFiles(main, "a.txt");
        waitForDownloads(1);
        server.stop();

        OfflineFragment offline = openOfflineScreen(main);
        TextView status = offline.getView().findViewById(R.id.offline_status_textview);
        waitFor("failure shown", () -> main.getString(R.string.offline_files_syncing_failed_unexpected_error)
                .equals(status.getText().toString()));
        // A failed sync must leave the list and the stored bytes as they were.
        assertEquals(set("a.txt"), listedNames(offline));
        assertEquals(set("alpha"), localTexts());
    }

    @Test
    public void theDownloadQueueKeepsItsStackFlatAndACancelPutsTheItemBackAndEndsIt() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        server.putFile(USER, "/Files/b.txt", "beta".getBytes(), EARLIER);
        AdapterView<?> grid = filesGrid(openMainPage().get());
        // Both items are written straight into the table as Unsync, so the queue run below has
        // them as pending work without any UI step.
        Dao<OfflineItem, String> rows = ElrovelApplication.getApplication().getDatabaseHelper().getOfflineItemDao();
        OfflineItem a = new OfflineItem((ResourceItem) grid.getAdapter().getItem(position(grid, "a.txt")));
        OfflineItem b = new OfflineItem((ResourceItem) grid.getAdapter().getItem(position(grid, "b.txt")));
        for (OfflineItem item : new OfflineItem[] {a, b}) {
            item.setStatus(OfflineItem.OfflineItemStatus.Unsync);
            rows.create(item);
        }
        // each download starts as deep in the stack as the one before
        List<Integer> depths = new ArrayList<>();
        assertTrue(runOfflineQueue(code -> {
            if (code == 0) {
                // Records the call-stack depth at each result with code 0. Equal depths for the
                // two items show the second download is not started from inside the first's call
                // chain.
                depths.add(new Throwable().getStackTrace().length);
            }
        }));
        assertEquals(set("alpha", "beta"), localTexts());
        assertEquals(depths.get(0), depths.get(1));

        // cancelled during its download, the item goes back to the queue
        a.setStatus(OfflineItem.OfflineItemStatus.Unsync);
        rows.update(a);
        assertTrue(runOfflineQueue(code -> cancelOn(0, code)));
        assertEquals(OfflineItem.OfflineItemStatus.Unsync, rows.queryForId(a.getId()).getStatus());

        // cancelled while it waits to try again, with the server gone, the queue ends
        server.stop();
        // With the server stopped, the run only counts as ended if it finishes within the 10 s
        // join, after an interrupt on result code -3.
        assertTrue("the queue ended", runOfflineQueue(code -> cancelOn(-3, code)));
        assertEquals(OfflineItem.OfflineItemStatus.Unsync, rows.queryForId(a.getId()).getStatus());
    }

    @Test
    public void removeDeletesTheLocalCopy() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        MainPageActivity main = openMainPage().get();
        OfflineFragment offline = offlineScreenWith(main, "a.txt");

        longClick(offline.getView().findViewById(R.id.grid), 0);
        tap(offline.getView().findViewById(R.id.btn_delete));
        waitFor("removed", () -> localTexts().isEmpty() && listedNames(offline).isEmpty());
    }

    @Test
    public void theOfflineScreenAndItsSelectionComeBackAfterTheProcessWasKilled() throws Exception {
        server.putFile(USER, "/Files/a.txt", "alpha".getBytes(), EARLIER);
        ActivityController<MainPageActivity> controller = openMainPage();
        // The long click leaves a.txt selected in the offline grid before the activity is torn
        // down.
        longClick(offlineScreenWith(controller.get(), "a.txt").getView().findViewById(R.id.grid), 0);

        MainPageActivity main = restoreAfterProcessDeath(controller);
        // The offline screen is looked up through the framework fragment manager, not the support
        // one used for the other screens.
        OfflineFragment offline = (OfflineFragment) main.getFragmentManager().findFragmentById(R.id.details);
        waitFor("listed", () -> listedNames(offline).equals(set("a.txt")));
        // tap asserts the delete button is shown and enabled, which only holds if the selection
        // survived the restore without a new long click.
        tap(offline.getView().findViewById(R.id.btn_delete));
        waitFor("removed", () -> localTexts().isEmpty());
    }

    /** Runs the offline download queue on a thread of its own, with the given result listener; tells whether it ended within 10 s. */
    private static boolean runOfflineQueue(IntConsumer results) throws InterruptedException {
        // A ResultReceiver with no handler is called directly by whoever sends the result. The
        // listener, and so cancelOn's interrupt, therefore runs on the queue thread itself.
        Intent intent = new Intent().putExtra(Command.EXTRA_RESULT_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                results.accept(code);
            }
        });
        // ownExecute runs synchronously on this thread, so the thread is alive exactly as long as
        // the command runs.
        Thread queue = new Thread(() -> new OfflineCommand(RuntimeEnvironment.getApplication(), intent).ownExecute());
        // As a daemon, a queue that never ends cannot keep the test JVM running after the 10 s
        // wait gives up.
        queue.setDaemon(true);
        queue.start();
        queue.join(10000);
        return !queue.isAlive();
    }

    /** Cancels the running command, as the download executor does, when the result has the given code. */
    private static void cancelOn(int code, int result) {
        if (result == code) {
            // Interrupting the current thread only reaches the command because the receiver runs
            // on the command's own thread.
            Thread.currentThread().interrupt();
        }
    }

    /** Selects the named items in the Files root and taps the add-to-offline button. */
    private static void makeOfflineFromFiles(MainPageActivity main, String... names) {
        AdapterView<?> grid = filesGrid(main);
        // The first name is long-clicked to start the selection and each later one is tapped to
        // add to it, so at least one name is required.
        longClick(grid, position(grid, names[0]));
        for (int i = 1; i < names.length; i++) {
            tapItem(grid, position(grid, names[i]));
        }
        tap(main.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.btn_add_to_offline));
    }

    /** Makes the named files of the Files root offline and opens the offline screen, which lists them. */
    private static OfflineFragment offlineScreenWith(MainPageActivity main, String... names) {
        makeOfflineFromFiles(main, names);
        // Waits for exactly names.length files, so the names must have distinct contents, since
        // localTexts collapses equal texts.
        waitForDownloads(names.length);
        OfflineFragment offline = openOfflineScreen(main);
        waitFor("listed", () -> listedNames(offline).equals(set(names)));
        return offline;
    }

    private static void tapItem(AdapterView<?> grid, int position) {
        // A fresh item view is built with no view to reuse, and the position doubles as the row
        // id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static void tap(View button) {
        // performClick runs the listener even on a disabled or hidden view, so this assertion
        // makes a tap on an unavailable control fail the test.
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
    }

    private static AdapterView<?> filesGrid(MainPageActivity main) {
        // Index 5 is the one this helper expects to show RootFolderFragment, as the following wait
        // confirms.
        main.getSupportActionBar().setSelectedNavigationItem(5);
        waitFor("files", () -> main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof RootFolderFragment);
        PullToRefreshGridView view = main.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.grid);
        // The pull-to-refresh widget wraps the real grid. Its adapter holds the ResourceItem
        // entries the other helpers read.
        AdapterView<?> grid = view.getRefreshableView();
        // Waiting for a non-empty adapter means the Files root must hold at least one item, or
        // this wait does not succeed.
        waitFor("files listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return grid;
    }

    private static OfflineFragment openOfflineScreen(MainPageActivity main) {
        // The offline screen is the last navigation entry, so its index comes from the item count
        // instead of a fixed number.
        main.getSupportActionBar().setSelectedNavigationItem(main.getSupportActionBar().getNavigationItemCount() - 1);
        waitFor("offline screen", () -> main.getFragmentManager().findFragmentById(R.id.details) instanceof OfflineFragment);
        return (OfflineFragment) main.getFragmentManager().findFragmentById(R.id.details);
    }

    private static int position(AdapterView<?> grid, String name) {
        // Returns the first item with an exact name match. A missing name fails the test instead
        // of returning -1.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ResourceItem) grid.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void longClick(AdapterView<?> grid, int position) {
        // The long-click listener is called directly, so the grid must already have one set.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position);
    }

    private static Set<String> listedNames(OfflineFragment offline) {
        AdapterView<?> grid = offline.getView().findViewById(R.id.grid);
        Set<String> names = new HashSet<>();
        // A grid whose adapter is not set yet counts as listing nothing, so this can be polled
        // before the screen has loaded.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((ResourceItem) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Waits until the offline folder holds that many files and the downloads are over. */
    private static void waitForDownloads(int count) {
        OfflineHelper helper = ElrovelApplication.getApplication().getOfflineHelper();
        // Passes only when the folder holds exactly count files, the helper's offline status
        // equals 1, and no synchronisation is running.
        waitFor("downloads", () -> localTexts().size() == count && helper.getOfflineStatus() == 1 && !helper.isOfflineSynchronizing());
    }

    /** The contents of the files in the user's offline folder. */
    private static Set<String> localTexts() {
        Set<String> texts = new HashSet<>();
        // listFiles returns null when the offline folder does not exist yet, which is treated as
        // an empty folder.
        File[] files = new File(Utils.getOfflinePathForUser(RuntimeEnvironment.getApplication())).listFiles();
        for (File file : files == null ? new File[0] : files) {
            try {
                // Contents are gathered into a set, so two files with the same bytes count once,
                // and file names play no part.
                texts.add(new String(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return texts;
    }

    private static Set<String> set(String... values) {
        // Sets make comparisons ignore order and duplicates, since neither folder listing nor
        // adapter order is relied on.
        return new HashSet<>(Arrays.asList(values));
    }
}
