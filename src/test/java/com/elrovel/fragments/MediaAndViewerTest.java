/*
 * Exercises the media, documents and image viewer screens end to end under Robolectric against a
 * seeded test server. Tests seed dated images, videos and documents and open the main page on a
 * navigation item. They find cells through their adapters' view holders and drive grids, lists and
 * the pager with synthetic touch events. Paging tests scroll until a screen asks for page 1, then
 * pull to refresh while the server's lock holds answers back. Results of the viewer, the
 * thumbnails grid and the folder picker are handed back by hand. One test marks windows stopped
 * through reflection, as a device would.
 */
package com.elrovel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.PickFolderActivity;
import com.elrovel.activity.ThumbnailsActivity;
import com.elrovel.adapter.MediaGridAdapter;
import com.elrovel.adapter.MediaNiceGridAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.customview.imageviewzoom.ImageViewTouch;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.OpenWithService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshNiceGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


@RunWith(ElrovelTestRunner.class)
public class MediaAndViewerTest extends AppTestSupport {

    /**
     * A 20 by 10 green PNG. It is shared by the tests that compare saved, shared or offline bytes
     * against it, and by the viewer's colour checks.
     */
    private static final byte[] GREEN = png(0x00ff00, 20, 10);

    @Test
    public void mediaScreenShowsImagesAndVideosNewestFirstInMonthSections() throws Exception {
        server.putFile(USER, "/Files/jan1.png", png(0xff0000, 20, 10), day(2026, 0, 10));
        server.putFile(USER, "/Files/jan2.mp4", new byte[] {1, 2, 3}, day(2026, 0, 20));
        server.putFile(USER, "/Files/feb.png", GREEN, day(2026, 1, 10));
        // notes.txt is not an image or a video, so the media grid leaves it out.
        server.putFile(USER, "/Files/notes.txt", new byte[] {1}, day(2026, 1, 12));
        MainPageActivity main = openMainPage().get();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        List<String> shown = new ArrayList<>();
        // Five entries means two month headers and three media items.
        waitFor("media grid", () -> mediaShown(main, shown).size() == 5);
        // Newest first: the February section comes before January. Within January, jan2.mp4, later
        // in the month, comes before jan1.png.
        assertEquals(Arrays.asList("February, 2026", "feb.png", "January, 2026", "jan2.mp4", "jan1.png"), shown);
        PullToRefreshNiceGridView grid = main.findViewById(R.id.media_item_grid);
        GridView cells = grid.getRefreshableView();
        // The cell's view holder gives the ImageView that shows feb.png's thumbnail.
        ImageView thumbnail = ((MediaNiceGridAdapter.ViewHolder) mediaCell(cells, "feb.png").getTag()).getImageView();
        // The centre pixel turns green only once the thumbnail has loaded.
        waitFor("feb.png's thumbnail", () -> centre(thumbnail) == Color.GREEN);

        // 30 older videos: pull to refresh reloads page 0, scrolling down loads the next page
        for (int i = 0; i < 30; i++) {
            // Each video is i minutes after the first of January, so old10, with i = 0, is the
            // oldest of all media and lands at the end.
            server.putFile(USER, "/Files/old" + (10 + i) + ".mp4", new byte[] {1}, new Date(day(2026, 0, 1).getTime() + i * 60000));
        }
        pull(grid);
        // More than 30 cells means the refresh picked up the new videos.
        waitFor("page 0 again", () -> !grid.isRefreshing() && cells.getAdapter().getCount() > 30);
        // pulled again while page 1 is on its way: the grid starts again from page 0
        pullWhilePageOneIsOnItsWay(main, grid, "recentMediaRequestId");
        // The first two entries being February's header and feb.png again show the grid restarted
        // from the top with page 0.
        waitFor("page 0 once more", () -> !grid.isRefreshing() && mediaShown(main, shown).size() > 2
                && shown.subList(0, 2).equals(Arrays.asList("February, 2026", "feb.png")));
        waitFor("the oldest, on page 1", () -> {
            // Scrolling far down on every pass makes the grid ask for further pages until
            // old10.mp4 is laid out.
            cells.scrollListBy(10000);
            return mediaCell(cells, "old10.mp4") != null;
        });
    }

    @Test
    public void theStartPageKeepsShowingItsRecentMediaWhenARefreshFails() throws Exception {
        server.putFile(USER, "/Files/green.png", GREEN, day(2026, 1, 10));
        ActivityController<MainPageActivity> controller = openMainPage();
        View gallery = controller.get().findViewById(R.id.infiniteGallery);
        // The recent media gallery shows once the first load has succeeded.
        waitFor("recent media", gallery::isShown);
        List<Integer> results = new ArrayList<>();
        // Records the result code of every command. The local variable keeps a reference to the
        // listener for as long as the test waits.
        OnServiceResultListener listener = (id, intent, code, data) -> results.add(code);
        ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(listener);
        // With the server stopped, the refresh triggered on resume cannot succeed.
        server.stop();
        // Pausing and resuming the page makes it refresh its recent media.
        controller.pause().resume();
        // -1 is the result code that the failed refresh reports.
        waitFor("failed refresh", () -> results.contains(-1));
        assertTrue(gallery.isShown());
        // The empty hint stays hidden, so the failure did not clear the media already shown.
        assertFalse(controller.get().findViewById(R.id.main_page_recent_media_hint).isShown());
    }

    @Test
    public void viewerShowsTheScaledImageSwipesAndZooms() throws Exception {
        // Seeds both images, so the viewer has two pages, green.png first.
        MainPageActivity main = withImages(true);
        ImageViewerActivity viewer = openViewer(main, "green.png");
        Bitmap shown = waitForImage(viewer);
        // the stand-in fits the 2:1 image centred into 1280x1024: the middle is green, the top edge empty
        assertEquals(1280 * shown.getHeight(), 1024 * shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertNotEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, 0));

        // Swiping in direction -1 moves to the next page, the older red.png.
        swipe(viewer, -1);
        assertEquals("red.png", viewer.getSupportActionBar().getTitle());
        assertEquals(Color.RED, waitForImage(viewer).getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        swipe(viewer, 1);
        assertEquals("green.png", viewer.getSupportActionBar().getTitle());

        ImageViewTouch image = currentImage(viewer);
        // A double tap zooms the image to a scale of exactly 2.
        doubleTap(image);
        waitFor("zoom", () -> image.getScale() == 2f);
    }

    @Test
    public void zoomedImagePansToItsEdgeBeforeThePagerPages() throws Exception {
        ImageViewerActivity viewer = openViewer(withImages(true), "green.png");
        waitForImage(viewer);
        ImageViewTouch image = currentImage(viewer);
        doubleTap(image);
        waitFor("zoom", () -> image.getScale() == 2f);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // While the image is zoomed, this drag pans it rather than turning the page.
        drag(pager, -1);
        assertEquals(0, pager.getCurrentItem());
        // The image can scroll no further right, so the next drag goes to the pager.
        assertFalse("panned to the right edge", image.canScroll(1));
        swipe(viewer, -1);
        assertEquals("red.png", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void thumbnailsGridOfTheFilesViewerPagesOnAndJumpsToTheTappedImage() throws Exception {
        // img10 to img40 makes 31 images, one more than the viewer holds from the listing's first
        // page.
        for (int i = 10; i < 41; i++) {
            server.putFile(USER, "/Files/img" + i + ".png", png(0x0000ff, 20, 10), day(2026, 0, 10));
        }
        MainPageActivity main = openMainPage().get();
        main.getSupportActionBar().setSelectedNavigationItem(5);
        View[] cell = new View[1];
        // The one-element array lets the lambda hand the found cell back out of the wait.
        waitFor("img11.png in Files", () -> (cell[0] = cellShowing(main.findViewById(R.id.details), "img11.png")) != null);
        // The cell's parent is the list or grid that shows it, whichever layout the Files screen
        // uses.
        AbsListView list = (AbsListView) cell[0].getParent();
        list.performItemClick(cell[0], list.getPositionForView(cell[0]), 0);
        ActivityController<ImageViewerActivity> viewer = next(main, ImageViewerActivity.class);
        assertEquals("img11.png", viewer.get().getSupportActionBar().getTitle());

        // the viewer holds the 30 images of the listing's first page; the grid loads the 31st
        shadowOf(viewer.get()).clickMenuItem(R.id.thumbnails);
        // as on a device, the viewer is stopped while the grid is in front, and its window with it
        viewer.pause();
        ThumbnailsActivity thumbnails = next(viewer.get(), ThumbnailsActivity.class).get();
        // stop() moves the viewer to stopped, and its window is marked stopped to match.
        stopWindow(viewer.stop().get(), true);
        GridView grid = thumbnails.findViewById(R.id.grid);
        waitFor("img40.png's thumbnail", () -> {
            // Scrolls down on every pass so the grid loads and lays out the 31st image.
            grid.scrollListBy(10000);
            return (cell[0] = thumbnailCell(grid, "img40.png")) != null;
        });
        grid.performItemClick(cell[0], grid.getPositionForView(cell[0]), 0);
        // Before the result arrives the viewer restarts, and its window is marked running again.
        stopWindow(viewer.restart().get(), false);
        // The thumbnails grid's result, naming the tapped image, goes back to the viewer before it
        // resumes.
        returnResult(viewer.get(), thumbnails);
        viewer.resume();
        // The viewer now shows img40.png, which was not among the images it first held.
        assertEquals("img40.png", viewer.get().getSupportActionBar().getTitle());
    }

    @Test
    public void deleteInTheViewerIsConfirmedAndTheMediaScreenReloadsWithoutTheImage() throws Exception {
        MainPageActivity main = withImages(true);
        ImageViewerActivity viewer = openViewer(main, "green.png");
        // Deletes green.png, the current image, after confirming.
        confirmDelete(viewer);
        // The viewer moves on to the image that remains.
        waitFor("red.png shown", () -> "red.png".equals(viewer.getSupportActionBar().getTitle()));
        assertEquals(Arrays.asList("red.png"), server.childNames(USER, "/Files"));

        // The viewer's result, once handed back, makes the media screen reload.
        viewer.onBackPressed();
        returnResult(main, viewer);
        List<String> shown = new ArrayList<>();
        // Only January's header and red.png remain.
        waitFor("media without green.png", () -> mediaShown(main, shown).equals(Arrays.asList("January, 2026", "red.png")));
    }

    @Test
    public void deletingTheOnlyImageClosesTheViewerAndLeavesTheMediaScreenEmpty() throws Exception {
        MainPageActivity main = withImages(false);
        ImageViewerActivity viewer = openViewer(main, "green.png");
        confirmDelete(viewer);
        // With nothing left to show, the viewer finishes itself.
        waitFor("viewer closed", viewer::isFinishing);
        assertEquals(Arrays.asList(), server.childNames(USER, "/Files"));
        returnResult(main, viewer);
        // The details area shows the empty-folder text, and the media grid shows no entries.
        waitFor("empty media screen", () -> cellShowing(main.findViewById(R.id.details), main.getString(R.string.empty_folder)) != null
                && mediaShown(main, new ArrayList<>()).isEmpty());
    }

    @Test
    public void saveInTheViewerStoresTheImageInThePickedFolder() throws Exception {
        ImageViewerActivity viewer = openViewer(withImages(false), "green.png");
        shadowOf(viewer).clickMenuItem(R.id.save);
        PickFolderActivity picker = next(viewer, PickFolderActivity.class).get();
        // Saves into the folder the picker opens with, without browsing first.
        picker.findViewById(R.id.btn_save).performClick();
        returnResult(viewer, picker);
        // The picker's result names the chosen folder in its dir extra.
        File saved = new File(shadowOf(picker).getResultIntent().getStringExtra("dir"), "green.png");
        // Waits until the whole file is written before reading it back.
        waitFor("saved file", () -> saved.length() == GREEN.length);
        assertArrayEquals(GREEN, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareInTheViewerCreatesALinkAndOffersItToSend() throws Exception {
        ImageViewerActivity viewer = openViewer(withImages(false), "green.png");
        // an app to send the link with
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers a fake activity for text sends, so the send intent has a target to resolve to.
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(send, resolveInfo("org.example.chat"));
        shadowOf(viewer).clickMenuItem(R.id.share);
        waitFor("share dialog", () -> viewer.getSupportFragmentManager().findFragmentByTag("share_dialog_tag") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag("share_dialog_tag")).getDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] chooser = new Intent[1];
        waitFor("send chooser", () -> (chooser[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        // The chooser wraps the send intent, and that intent's text is the created link.
        String link = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Fetching the link must return exactly green.png's bytes.
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(GREEN, in.readAllBytes());
        }
    }

    @Test
    public void addToOfflineInTheViewerDownloadsTheImageForOfflineUse() throws Exception {
        ImageViewerActivity viewer = openViewer(withImages(false), "green.png");
        shadowOf(viewer).clickMenuItem(R.id.add_to_offline);
        File folder = new File(ElrovelApplication.getApplication().getOfflinePathForUser());
        waitFor("offline copy", () -> {
            File[] files = folder.listFiles();
            // Exactly one file of green.png's length, named after the single downloaded offline
            // row's id with .png added.
            return files != null && files.length == 1 && files[0].length() == GREEN.length
                    && files[0].getName().equals(downloadedOfflineId() + ".png");
        });
    }

    @Test
    public void documentsScreenListsNewestFirstPagesOnAndOpensATappedDocument() throws Exception {
        for (int i = 10; i < 41; i++) {
            server.putFile(USER, "/Files/doc" + i + ".txt", ("text " + i).getBytes("UTF-8"), day(2026, 0, 1));
            // Keeps the puts at least 2 ms apart. The test then expects doc40, the last one put,
            // at the top.
            Thread.sleep(2);
        }
        MainPageActivity main = openMainPage().get();
        main.getSupportActionBar().setSelectedNavigationItem(3);
        // Waits for the documents screen's list to exist before reading it.
        waitFor("documents screen", () -> main.findViewById(R.id.list) != null);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
        // doc40.txt in the first row means the list is newest first.
        waitFor("newest first", () -> list.getChildCount() > 0 && cellShowing(list.getChildAt(0), "doc40.txt") != null);
        // pulled to refresh while page 1 is on its way: the list starts again from page 0
        PullToRefreshListView pull = main.findViewById(R.id.list);
        pullWhilePageOneIsOnItsWay(main, pull, "recentDocumentsRequestId");
        waitFor("page 0 again", () -> !pull.isRefreshing() && list.getChildCount() > 0 && cellShowing(list.getChildAt(0), "doc40.txt") != null);
        // Scrolling to the end loads page 1, which holds doc10.txt, the oldest document.
        waitFor("the oldest, on page 1", () -> {
            list.scrollListBy(10000);
            return cellShowing(list, "doc10.txt") != null;
        });

        View row = cellShowing(list, "doc10.txt");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent[] service = new Intent[1];
        // The tap starts OpenWithService, which Robolectric records but does not run.
        waitFor("open with service", () -> (service[0] = shadowOf(main.getApplication()).getNextStartedService()) != null);
        // The service's onStartCommand is called here with no flags and start id 1.
        Robolectric.buildIntentService(OpenWithService.class, service[0]).create().get().onStartCommand(service[0], 0, 1);
        Intent[] view = new Intent[1];
        waitFor("ACTION_VIEW", () -> (view[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // left open: closing a provider's stream fails under Robolectric on Java 17
        assertArrayEquals("text 10".getBytes("UTF-8"), main.getContentResolver().openInputStream(view[0].getData()).readAllBytes());
    }

    /**
     * Builds just enough activity info for the package manager to resolve the send intent to this
     * package.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        return info;
    }

    /** The id of the one item that the offline table marks downloaded; null while there is none. */
    private static String downloadedOfflineId() {
        try {
            // Only rows marked downloaded are counted.
            List<OfflineItem> items = ElrovelApplication.getApplication().getDatabaseHelper().getOfflineItemDao()
                    .queryForEq("downloaded", true);
            // Null unless exactly one row matches. A query error also gives null, so a wait on
            // this keeps polling.
            return items.size() == 1 ? items.get(0).getId() : null;
        } catch (SQLException e) {
            return null;
        }
    }

    private ImageViewerActivity openViewer(MainPageActivity main, String name) {
        // Item 2 is the media screen, as in the first test.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        waitFor("media screen", () -> main.findViewById(R.id.media_item_grid) != null);
        GridView cells = ((PullToRefreshNiceGridView) main.findViewById(R.id.media_item_grid)).getRefreshableView();
        View[] cell = new View[1];
        // Waits until the named cell is laid out in the media grid.
        waitFor(name, () -> (cell[0] = mediaCell(cells, name)) != null);
        int position = cells.getPositionForView(cell[0]);
        // The click passes the adapter's item id for the position, as a real tap would.
        cells.performItemClick(cell[0], position, cells.getItemIdAtPosition(position));
        // The viewer is the next activity that the main page started.
        return next(main, ImageViewerActivity.class).get();
    }

    private static View mediaCell(GridView cells, String name) {
        // Only cells currently laid out are checked, so a cell scrolled out of view gives null.
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            // Only item cells carry this holder; header cells are skipped.
            if (tag instanceof MediaNiceGridAdapter.ViewHolder
                    && ((MediaNiceGridAdapter.ViewHolder) tag).getResourceItem().getName().equals(name)) {
                return cells.getChildAt(i);
            }
        }
        return null;
    }

    private static View thumbnailCell(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            // The thumbnails grid uses MediaGridAdapter's holder, not the media screen's.
            if (tag instanceof MediaGridAdapter.ViewHolder && ((MediaGridAdapter.ViewHolder) tag).getResourceItem().getName().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    private static void confirmDelete(ImageViewerActivity viewer) {
        // Delete from the viewer's menu asks for confirmation first.
        shadowOf(viewer).clickMenuItem(R.id.delete);
        waitFor("confirmation", () -> viewer.getSupportFragmentManager().findFragmentByTag("delete_resources_dialog_tag") != null);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) viewer.getSupportFragmentManager()
                .findFragmentByTag("delete_resources_dialog_tag")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** green.png, from February, and if asked red.png, from January, on the stand-in; then the main page. */
    private MainPageActivity withImages(boolean red) throws Exception {
        // red.png is dated earlier, so on the newest-first media screen and in the viewer
        // green.png comes first.
        if (red) {
            server.putFile(USER, "/Files/red.png", png(0xff0000, 20, 10), day(2026, 0, 10));
        }
        server.putFile(USER, "/Files/green.png", GREEN, day(2026, 1, 10));
        return openMainPage().get();
    }

    /** What a device does to the window of an activity it stops or starts again, and Robolectric doesn't. */
    private static void stopWindow(Activity activity, boolean stopped) throws Exception {
        // setWindowStopped is not public, so it is looked up and made accessible by reflection.
        Method setWindowStopped = ViewRootImpl.class.getDeclaredMethod("setWindowStopped", boolean.class);
        setWindowStopped.setAccessible(true);
        // Called on the view root of the activity's decor view.
        setWindowStopped.invoke(activity.getWindow().getDecorView().getViewRootImpl(), stopped);
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void returnResult(Activity starter, Activity finished) {
        // Takes the intent the starter launched for a result, so the result is delivered against
        // that request.
        Intent started = shadowOf(starter).getNextStartedActivityForResult().intent;
        shadowOf(starter).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The zoomable image of the viewer's current page. */
    private static ImageViewTouch currentImage(ImageViewerActivity viewer) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer's items are application data stored under the key in the resources_key extra,
        // or -1 if the extra is absent.
        List<?> items = (List<?>) ElrovelApplication.getApplication().getData(viewer.getIntent().getLongExtra("resources_key", -1), false);
        // Each pager page is tagged with its item's id, so the current item's id finds its view.
        Object id = ((ResourceItem) items.get(pager.getCurrentItem())).getId();
        return pager.findViewWithTag(id).findViewById(R.id.image);
    }

    private static Bitmap waitForImage(ImageViewerActivity viewer) {
        // The image counts as ready once its drawable is a BitmapDrawable.
        waitFor("image", () -> currentImage(viewer).getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) currentImage(viewer).getDrawable()).getBitmap();
    }

    /** Drags the pager most of its width: -1 to the next page, 1 to the previous one. */
    private static void swipe(ImageViewerActivity viewer, int direction) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        // Page index before the drag. Direction -1 expects page + 1, and direction 1 expects page
        // - 1.
        int page = pager.getCurrentItem();
        drag(pager, direction);
        waitFor("page " + (page - direction), () -> pager.getCurrentItem() == page - direction);
    }

    private static void drag(ViewPager pager, int direction) {
        float width = pager.getWidth();
        float y = pager.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 2, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 7% of the width each, 50 ms apart: 70% of the width in all, ending at
            // 500 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 50, MotionEvent.ACTION_MOVE, width / 2 + direction * step * width * 0.07f, y, 0));
        }
        // Lifts at 550 ms, 70% of the width from the centre. For a width of 1000 and direction -1
        // the finger goes from x 500 to x -200.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, width / 2 + direction * width * 0.7f, y, 0));
    }

    /**
     * Scrolls to the end until the screen asks for page 1 (its request id, the named field, is set),
     * then back to the top and pulls, all while the stand-in holds its answers back.
     */
    private void pullWhilePageOneIsOnItsWay(MainPageActivity main, PullToRefreshBase<?> view, String requestIdField) {
        AbsListView list = (AbsListView) view.getRefreshableView();
        // Holding the server's lock keeps back both page 1's answer and the refresh's answer until
        // the block ends.
        synchronized (server) {
            waitFor("page 1 asked for", () -> {
                list.scrollListBy(10000);
                // The request id field holds -1 while no page request is pending.
                return (long) ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.details), requestIdField) != -1;
            });
            // Back to the top, as pulling to refresh starts only from there.
            list.setSelection(0);
            waitFor("top", () -> list.getFirstVisiblePosition() == 0);
            pull(view);
            // The pull must already be refreshing before the held answers are let through.
            assertTrue("refreshing", view.isRefreshing());
        }
    }

    /** Pulls the list or grid down from its top, as a finger does to refresh it. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y 5, moved to y 400 within 100 ms, then lifted there.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    private static void doubleTap(ImageViewTouch image) {
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each 50 ms long, close enough in time and place to count as a
        // double tap.
        for (long at : new long[] {t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    /** The colour in the middle of the image view's bitmap; 0 while it shows none. */
    private static int centre(ImageView view) {
        // 0 matches neither Color.GREEN nor Color.RED, so a wait on the colour keeps polling until
        // a bitmap is shown.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Section headers and item names, as the media grid shows them from the top. */
    private static List<String> mediaShown(MainPageActivity main, List<String> shown) {
        // Cleared first, so a caller can reuse one list across polls.
        shown.clear();
        PullToRefreshNiceGridView grid = main.findViewById(R.id.media_item_grid);
        // The grid is null while the media screen isn't shown; the list then stays empty.
        if (grid == null) {
            return shown;
        }
        ViewGroup cells = grid.getRefreshableView();
        for (int i = 0; i < cells.getChildCount(); i++) {
            Object tag = cells.getChildAt(i).getTag();
            // Header cells are tagged with a View that holds the month title in text1.
            if (tag instanceof View) {
                shown.add(((TextView) ((View) tag).findViewById(android.R.id.text1)).getText().toString());
            } else if (tag instanceof MediaNiceGridAdapter.ViewHolder) {
                shown.add(((MediaNiceGridAdapter.ViewHolder) tag).getResourceItem().getName());
            }
        }
        return shown;
    }

    private static Date day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so month 1 is February; the time of day is set to noon.
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTime();
    }

}
