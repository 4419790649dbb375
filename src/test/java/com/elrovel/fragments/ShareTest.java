/*
 * Robolectric tests of share links on several paths: the browser's share button, the Shared screen
 * opened from the main page's menu grid, and the image viewer's share item. Files are put on the
 * test server and shared through its REST API using the signed-in user's OAuth token. The tests
 * check the server's path-to-password share map and the content fetched through a sent link. The
 * share dialog is driven by answer, which waits for a dialog other than the one last seen, so
 * tests capture the current dialog before pressing share again. `main` must be open before call,
 * grid, shownNames or the waits that use them; openShared sets it and keeps the controller for
 * restoring after process death. The last test round-trips a link and a share through a Parcel.
 */
package com.elrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.adapter.GridAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ShareItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.settings.Settings;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(ElrovelTestRunner.class)
public class ShareTest extends AppTestSupport {

    /**
     * Kept so a test can recreate the page as after process death.
     */
    private ActivityController<MainPageActivity> controller;
    private MainPageActivity main;

    @Test
    public void browserShareCreatesAPasswordLinkSendsItsUrlThenDeletesIt() throws Exception {
        server.putFile(USER, "/Files/a.txt", "hello".getBytes("UTF-8"), new Date());
        main = openMainPage().get();
        allowSending(main);
        select(filesGrid("a.txt"), "a.txt");
        main.findViewById(R.id.btn_share).performClick();
        answer(main, null, true, "pw1");

        String link = sentLink(main);
        assertEquals(Collections.singletonMap("/Files/a.txt", "pw1"), server.shares(USER));
        // The link serves the file's content when given the password as a query parameter.
        assertEquals("hello", fetch(link + "?password=pw1"));
        // Navigation item 4 shows the Shared screen, which must now list the file.
        main.getSupportActionBar().setSelectedNavigationItem(4);
        waitFor("a.txt in Shared", () -> shownNames().equals(Collections.singletonList("a.txt")));

        // shared now: the share action fetches the link, whose dialog shows the password; unticked, OK deletes it
        select(filesGrid("a.txt"), "a.txt");
        main.findViewById(R.id.btn_share).performClick();
        // The current dialog is passed as `old` so answer waits for the new one that the share
        // opens.
        assertEquals("pw1", answer(main, shareDialog(main), false, null));
        waitFor("link deleted", () -> server.shares(USER).isEmpty());
    }

    @Test
    public void sharedEntryOfTheStartPageListsTheLinksByNameDescending() throws Exception {
        openShared("a.txt", "b.png", "Docs/c.txt");
        assertEquals(Arrays.asList("Docs", "b.png", "a.txt"), shownNames());
    }

    @Test
    public void tappingASharedImageOpensItInTheViewerAmongTheSharedImages() throws Exception {
        openShared("a.png", "b.txt", "c.png");
        tap("a.png");
        ImageViewerActivity viewer = next(main, ImageViewerActivity.class).get();
        assertEquals("a.png", viewer.getSupportActionBar().getTitle());
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void viewerShareOfASharedImageSetsThePasswordOfItsLinkAndSendsIt() throws Exception {
        openShared("b.png");
        tap("b.png");
        ImageViewerActivity viewer = next(main, ImageViewerActivity.class).get();
        allowSending(viewer);
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertEquals("", answer(viewer, null, true, "pw2"));

        String link = sentLink(viewer);
        assertEquals(Collections.singletonMap("/Files/b.png", "pw2"), server.shares(USER));
        assertEquals("b.png", fetch(link + "?password=pw2"));

        // unticked, OK deletes the link; shared again, the image gets a new one
        AlertDialog shown = shareDialog(viewer);
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertEquals("pw2", answer(viewer, shown, false, null));
        waitFor("link deleted", () -> server.shares(USER).isEmpty());
        shown = shareDialog(viewer);
        shadowOf(viewer).clickMenuItem(R.id.share);
        answer(viewer, shown, true, "pw3");
        waitFor("new link", () -> "pw3".equals(server.shares(USER).get("/Files/b.png")));
    }

    @Test
    public void shareOfALinkSelectedOnTheSharedScreenShowsItsPasswordAndChangesIt() throws Exception {
        // The server now holds pw1 for a.txt while b.png keeps its empty password.
        openShared("a.txt", "b.png");
        shareOnServer("/Files/a.txt", "pw1");
        select(grid(), "a.txt");
        // cancelled, the dialog leaves the link listed
        main.findViewById(R.id.btn_share).performClick();
        waitFor("share dialog", () -> shareDialog(main) != null);
        AlertDialog cancelled = shareDialog(main);
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the cancel posted before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b.png", "a.txt"), shownNames());
        main.findViewById(R.id.btn_share).performClick();
        // The dialog after cancelling still shows pw1. Setting pw2 changes only a.txt, as the next
        // checks show.
        assertEquals("pw1", answer(main, cancelled, true, "pw2"));
        waitFor("password changed", () -> "pw2".equals(server.shares(USER).get("/Files/a.txt")));
        assertEquals("", server.shares(USER).get("/Files/b.png"));
    }

    @Test
    public void deletingTwoLinksFromTheSharedScreenLeavesNone() throws Exception {
        openShared("a.txt", "b.png");
        select(grid(), "a.txt");
        select(grid(), "b.png");
        main.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("links deleted", () -> server.shares(USER).isEmpty());
        waitFor("empty list", () -> shownNames().isEmpty() && main.findViewById(R.id.text_empty).isShown());
    }

    @Test
    public void theSharedScreenAndItsSelectionComeBackAfterTheProcessWasKilled() throws Exception {
        openShared("a.txt", "b.png");
        select(grid(), "a.txt");
        main = restoreAfterProcessDeath(controller);
        waitFor("links listed", () -> shownNames().size() == 2);
        main.findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("link deleted", () -> server.shares(USER).keySet().equals(Collections.singleton("/Files/b.png")));
    }

    @Test
    public void addToOfflineFromTheSharedScreenDownloadsTheFile() throws Exception {
        openShared("a.txt");
        select(grid(), "a.txt");
        View offline = main.findViewById(R.id.btn_add_to_offline);
        assertTrue(offline.isEnabled());
        offline.performClick();
        waitFor("offline copy", () -> {
            try {
                List<OfflineItem> items = ElrovelApplication.getApplication().getDatabaseHelper().getOfflineItemDao()
                        .queryForEq("downloaded", true);
                return items.size() == 1 && "/Files/a.txt".equals(items.get(0).getPath());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aSharedFolderIsToldApartFromFilesInTheSharedScreen() throws Exception {
        openShared("a.txt", "Docs/c.txt");
        select(grid(), "a.txt");
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals(main.getString(R.string.share_delete_resources_alert_delete_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // With the selection still on, this second tap deselects a.txt so that Docs is selected
        // alone next.
        select(grid(), "a.txt");

        select(grid(), "Docs");
        assertFalse(main.findViewById(R.id.btn_add_to_offline).isEnabled());
        main.findViewById(R.id.btn_delete).performClick();
        assertEquals(main.getString(R.string.share_delete_resources_alert_delete_folder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        select(grid(), "Docs");

        // Tapping a shared folder does not open it. Instead, a dialog names its path under Files.
        tap("Docs");
        TextView path = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_open_folder_textview);
        assertEquals(main.getString(R.string.share_fragment_open_folder, "/Files/Docs"), path.getText().toString());
    }

    @Test
    public void aShareAndALinkComeBackWholeFromAParcel() throws Exception {
        ShareResourceItem link = new ObjectMapper().readValue("{\"id\":\"l1\",\"itemId\":\"f1\",\"path\":\"/Files/a.txt\","
                + "\"created\":1700000000000,\"lastAccessed\":1700000500000,\"accessUntil\":1800000000000}", ShareResourceItem.class);
        ShareResourceItem linkCopy = ShareResourceItem.CREATOR.createFromParcel(parceled(link));
        assertEquals("/Files/a.txt", linkCopy.getPath());
        assertEquals(Arrays.asList(new Date(1700000000000L), new Date(1700000500000L), new Date(1800000000000L)),
                Arrays.asList(linkCopy.getCreated(), linkCopy.getLastAccessed(), linkCopy.getAccessUntil()));

        ShareItem share = new ObjectMapper().readValue("{\"id\":\"s1\",\"path\":\"/Files/a.txt\"}", ShareItem.class);
        // remove succeeds only if the parcel copy equals the original, so this checks ShareItem's
        // equality after the round trip.
        assertTrue(new ArrayList<>(Arrays.asList(share)).remove(ShareItem.CREATOR.createFromParcel(parceled(share))));
    }

    /** Stores the files, shares each top item through the stand-in's API and opens Shared from the start page's grid. */
    private void openShared(String... paths) throws Exception {
        List<String> top = new ArrayList<>();
        for (String path : paths) {
            // Each file's content is its own relative path, which tests then read back through
            // links.
            server.putFile(USER, "/Files/" + path, path.getBytes("UTF-8"), new Date());
            // Only the first path segment is shared: for example, "Docs/c.txt" gives "Docs".
            top.add(path.split("/")[0]);
        }
        main = (controller = openMainPage()).get();
        for (String name : top) {
            shareOnServer("/Files/" + name, "");
        }
        // Entry 4 of the main menu's item texts is the Shared screen's cell; waiting for it covers
        // the grid's first layout.
        View entry = waitForView(R.id.menu_gridview, main.getResources().getStringArray(R.array.main_menu_items)[4]);
        GridView menu = main.findViewById(R.id.menu_gridview);
        menu.performItemClick(entry, menu.getPositionForView(entry), 0);
        // The screen is ready once it lists one name per shared top item.
        waitFor("links listed", () -> shownNames().size() == top.size());
    }

    private void shareOnServer(String path, String password) throws Exception {
        // Looks up the file's id by path, then creates a share for that id with the given
        // password.
        String id = new ObjectMapper().readTree(call("GET", "v4/files?path=" + URLEncoder.encode(path, "UTF-8"), null))
                .get("id").asText();
        call("POST", "v4/fileshares", "{\"fileId\":\"" + id + "\",\"password\":\"" + password + "\"}");
    }

    private String call(String method, String apiPath, String json) throws Exception {
        // Requests are authenticated with the access token that the app stored for `main`. On an
        // error status, getInputStream throws IOException, which fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "api/" + apiPath).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + Settings.getOauthAccessToken(main));
        // A body is sent only for a non-null json, so a GET stays bodiless.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        return read(connection.getInputStream());
    }

    private static String fetch(String url) throws Exception {
        // Fetches without a token, as a recipient of the link would.
        return read(new URL(url).openStream());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the stream; a 4096-byte buffer never reads 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The bytes are decoded as UTF-8.
        return bytes.toString("UTF-8");
    }

    /** An app that takes plain text to send, as a phone has. */
    private static void allowSending(Activity activity) {
        // Registers a resolver for ACTION_SEND with text/plain, so the share intent finds a
        // handler under Robolectric.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.chat";
        info.activityInfo.name = "org.example.chat.Send";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** The link that the chooser the activity started sends. */
    private static String sentLink(Activity activity) {
        // A one-slot array lets the lambda store the intent it found.
        Intent[] chooser = new Intent[1];
        waitFor("send chooser", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the ACTION_SEND intent, whose text extra is the link.
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static AlertDialog shareDialog(AppCompatActivity activity) {
        // Returns null until a fragment with that tag is added.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("share_dialog_tag");
        return fragment == null ? null : (AlertDialog) ((DialogFragment) fragment).getDialog();
    }

    /**
     * Waits for a share dialog other than the given one, ticks or unticks it, types the password
     * and presses OK; returns the password that the dialog showed.
     */
    private static String answer(AppCompatActivity activity, AlertDialog old, boolean share, String password) {
        // Requiring a dialog other than `old` skips a previous share dialog that the fragment
        // manager may still hold.
        waitFor("share dialog", () -> shareDialog(activity) != null && shareDialog(activity) != old);
        AlertDialog dialog = shareDialog(activity);
        EditText field = dialog.findViewById(R.id.share_password_input);
        // The shown password is read before anything is typed, so it reflects what the app filled
        // in. An unticked box with OK deletes the link in these tests, while a ticked one keeps or
        // creates it.
        String shown = field.getText().toString();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(share);
        // A null password leaves the shown one unchanged.
        if (password != null) {
            field.setText(password);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shown;
    }

    /** The grid of the Files root, shown through navigation item 5, once it shows the named item. */
    private AbsListView filesGrid(String name) {
        main.getSupportActionBar().setSelectedNavigationItem(5);
        waitFor("browser", () -> main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof RootFolderFragment);
        // The cell's parent is the list or grid that the browser shows.
        return (AbsListView) waitForView(R.id.details, name).getParent();
    }

    private GridView grid() {
        // Both the Shared screen and the browser's grid mode use R.id.grid.
        return main.findViewById(R.id.grid);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.details);
        // Names are read only while the Shared screen is in R.id.details; on any other screen the
        // list is empty.
        if (shown instanceof ShareFragment && grid() != null && grid().getAdapter() != null) {
            for (int i = 0; i < grid().getAdapter().getCount(); i++) {
                names.add(((GridAdapter) grid().getAdapter()).getItem(i).getName());
            }
        }
        return names;
    }

    private void tap(String name) {
        View cell = waitForView(R.id.grid, name);
        // The position is found from the view because grid order is not fixed by the order the
        // items were put.
        grid().performItemClick(cell, grid().getPositionForView(cell), 0);
    }

    /** Long-presses the item to start a selection, or taps it while one is going on. */
    private void select(AbsListView list, String name) {
        View cell = waitForView(list.getId(), name);
        int position = list.getPositionForView(cell);
        // A true return means the long press started a selection. The position is passed as both
        // position and id.
        if (!list.getOnItemLongClickListener().onItemLongClick(list, cell, position, position)) {
            list.performItemClick(cell, position, position);
        }
    }

    /** The shown cell of the list or grid inside the view with that id whose text is the given one. */
    private View waitForView(int id, String text) {
        View[] cell = new View[1];
        // Polls until the list or grid holds a cell showing the text, keeping it in a one-slot
        // array for the lambda.
        waitFor(text, () -> (cell[0] = cellShowing(main.findViewById(id), text)) != null);
        return cell[0];
    }

}
