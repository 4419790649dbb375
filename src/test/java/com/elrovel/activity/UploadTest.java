/*
 * Exercises the upload paths end to end under Robolectric. These cover picking photos or local
 * files from the files browser, sharing one or several items into the app signed in or out, and a
 * multi-chunk upload. Failing storage queries and unreadable shared streams are covered too, as
 * are the status row and the notification that follow an upload. Device content is faked by real
 * files written under external storage and by DeviceContent, a provider installed as the
 * MediaStore before each test and, when needed, under another authority. Tests move through the UI
 * with small step helpers, then wait until the fake server holds the bytes and compare them with
 * the originals.
 */
package com.elrovel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.adapter.UploadFilesAdapter;
import com.elrovel.adapter.UploadMediaAdapter;
import com.elrovel.dev.R;
import com.elrovel.fragments.RootFolderFragment;
import com.elrovel.fragments.UploadFilesFragment;
import com.elrovel.model.Option;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.BackupForegroundService;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(ElrovelTestRunner.class)
public class UploadTest extends AppTestSupport {

    /**
     * Shadow of the application, used to grant permissions and to read the services the app
     * started and stopped.
     */
    private final ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void grantStorageAndInstallTheMediaStore() {
        // Granted before every test so that media and local files can be listed.
        device.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DeviceContent takes the MediaStore authority, so the inserts made by addPhoto and the
        // app's media queries both reach it.
        Robolectric.setupContentProvider(DeviceContent.class, MediaStore.AUTHORITY);
    }

    @Test
    public void uploadMediaSendsTheSelectedPhotosToTheShownFolder() throws Exception {
        byte[] first = bytes(3000);
        byte[] second = bytes(9000);
        addPhoto("IMG_0001.jpg", first);
        addPhoto("IMG_0002.jpg", second);

        MainPageActivity main = openMainPage().get();
        // 0 picks the media entry of the browser's upload dialog.
        UploadMediaActivity media = chooseUpload(main, openFiles(main), 0, UploadMediaActivity.class);
        GridView grid = media.findViewById(R.id.grid);
        // Two rows, one for each photo added above; the count comes from DeviceContent.query on
        // the whole images table.
        waitFor("the two photos", () -> grid.getAdapter().getCount() == 2);
        media.onOptionsItemSelected(new RoboMenuItem(R.id.select_all));
        media.findViewById(R.id.btn_upload).performClick();

        // Both paths are awaited because the two uploads may finish in either order.
        waitFor("both photos on the server", () -> server.fileBytes(USER, "/Files/IMG_0002.jpg") != null
                && server.fileBytes(USER, "/Files/IMG_0001.jpg") != null);
        // Random bytes of two different sizes make a swapped or truncated file fail the
        // comparison.
        assertArrayEquals(first, server.fileBytes(USER, "/Files/IMG_0001.jpg"));
        assertArrayEquals(second, server.fileBytes(USER, "/Files/IMG_0002.jpg"));
    }

    @Test
    public void theMediaGridFollowsAReloadAndLeavingWhileItLoadsClosesItsDialog() throws Exception {
        addPhoto("IMG_0001.jpg", bytes(3000));
        addPhoto("IMG_0002.jpg", bytes(9000));
        MainPageActivity main = openMainPage().get();
        openFiles(main).getView().findViewById(R.id.btn_upload).performClick();
        // Does what chooseUpload with 0 does, but keeps the controller so the activity can be
        // destroyed later.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ActivityController<UploadMediaActivity> media = next(main, UploadMediaActivity.class);
        GridView grid = media.get().findViewById(R.id.grid);
        waitFor("the two photos", () -> grid.getChildCount() == 2);

        // a second load empties the grid at once; its media waits in the background
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((UploadMediaAdapter) grid.getAdapter()).load();
        assertEquals(0, grid.getCount());

        // The latest dialog is the loading dialog opened by load().
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The activity is torn down while the query is still held.
        media.pause().stop().destroy();
        // Releasing the held work and idling the main looper delivers the load's completion after
        // destroy, and that must leave the dialog closed.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void aRecycledFileRowReportsNoOtherOption() {
        // The first option starts selected, so a recycled row still showing it would be the thing
        // to catch.
        Option checked = new Option("a.txt", "1", "/a.txt");
        checked.setSelected(true);
        List<Option> reported = new ArrayList<>();
        UploadFilesAdapter adapter = new UploadFilesAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(checked, new Option("b.txt", "1", "/b.txt")), reported::add);
        // Row 1 is built on the view returned for row 0, as a ListView recycles; binding b.txt
        // there must not report a.txt or any other option.
        adapter.getView(1, adapter.getView(0, null, null), null);
        // An empty list: neither getView call reported an option.
        assertEquals(Arrays.asList(), reported);
    }

    @Test
    public void uploadFilesSendsTheChosenLocalFileToTheShownFolder() throws Exception {
        byte[] report = "quarterly report".getBytes("UTF-8");
        // Two local files; only report.txt is chosen, so other.txt must not reach the server.
        localFile("Documents/report.txt", report);
        localFile("Documents/other.txt", bytes(10));

        MainPageActivity main = openMainPage().get();
        RootFolderFragment browser = openFiles(main);
        // 1 picks the files entry of the dialog.
        UploadFilesActivity upload = chooseUpload(main, browser, 1, UploadFilesActivity.class);
        // Enters the Documents folder first, then selects report.txt inside it.
        clickRow(upload, "Documents");
        clickRow(upload, "report.txt");
        uploadFragment(upload).getView().findViewById(R.id.btn_upload).performClick();
        // Tapping upload closes the picker at once, and the transfer goes on without it.
        assertTrue(upload.isFinishing());

        waitFor("report.txt on the server", () -> server.fileBytes(USER, "/Files/report.txt") != null);
        assertArrayEquals(report, server.fileBytes(USER, "/Files/report.txt"));
        assertNull(server.fileBytes(USER, "/Files/other.txt"));
        // The browser's grid sits inside a pull-to-refresh wrapper, so the plain GridView is taken
        // out for the name lookup.
        GridView shown = ((PullToRefreshGridView) browser.getView().findViewById(R.id.grid)).getRefreshableView();
        // The new file must also appear in the browser that is still open.
        waitFor("report.txt in the browser", () -> position(shown, "report.txt") >= 0);
    }

    @Test
    public void aLocalFileOfThreeMegabytesArrivesWholeThroughResumableChunks() throws Exception {
        // 3 × 1024 × 1024 = 3145728 bytes, which this test expects to travel as several resumable
        // chunks.
        byte[] video = bytes(3 * 1024 * 1024);
        localFile("clip.mp4", video);

        MainPageActivity main = openMainPage().get();
        UploadFilesActivity upload = chooseUpload(main, openFiles(main), 1, UploadFilesActivity.class);
        clickRow(upload, "clip.mp4");
        uploadFragment(upload).getView().findViewById(R.id.btn_upload).performClick();

        waitFor("clip.mp4 on the server", () -> server.fileBytes(USER, "/Files/clip.mp4") != null);
        assertArrayEquals(video, server.fileBytes(USER, "/Files/clip.mp4"));
    }

    @Test
    public void aSmallFileIsUploadedAlsoWhileTheStorageQueryFails() throws Exception {
        // Each request whose path ends in /v4/settings/storage gets a locally built 503; all other
        // requests go on unchanged.
        intercept(chain -> chain.request().url().encodedPath().endsWith("/v4/settings/storage")
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503)
                        .message("busy").body(ResponseBody.create(null, "")).build()
                : chain.proceed(chain.request()));
        byte[] photo = bytes(2000);
        // One photo shared with ACTION_SEND into the signed-in app, then uploaded to the Files
        // root.
        uploadSharedFiles(shareToSignedInApp(share(Intent.ACTION_SEND, addPhoto("IMG_0005.jpg", photo))));

        waitFor("the photo on the server", () -> server.fileBytes(USER, "/Files/IMG_0005.jpg") != null);
        assertArrayEquals(photo, server.fileBytes(USER, "/Files/IMG_0005.jpg"));
    }

    @Test
    public void aFileSharedWhileSignedOutArrivesAfterSignInInTheChosenFolder() throws Exception {
        // Putting a file at this path creates the folder Shared in, which the picker can then
        // enter.
        server.putFile(USER, "/Files/Shared in/keep.txt", bytes(5), new Date());
        byte[] photo = bytes(6000);
        Intent share = share(Intent.ACTION_SEND, addPhoto("IMG_0003.jpg", photo));

        // The share starts a cold launch with nobody signed in: splash, then welcome, then login.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, share).setup().get();
        Activity welcome = next(splash, WelcomePageActivity.class).get();
        welcome.findViewById(R.id.welcome_page_start_button).performClick();
        LoginOAuthWebviewActivity login = next(welcome, LoginOAuthWebviewActivity.class).get();
        WebView webView = login.findViewById(R.id.webview);
        // Gives the webview client the URL that postLoginForm builds from the credentials and the
        // loaded login page, standing in for the submitted form.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                postLoginForm(USER, PASSWORD, shadowOf(webView).getLastLoadedUrl()));
        // After login the flow goes back to the splash and then to the first-run wizard.
        Activity wizard = next(next(login, SplashScreenActivity.class).get(), WizardActivity.class).get();
        // After the wizard is cancelled, the main page opens the destination picker, and the share
        // made before sign-in is sent to Files/Shared in.
        uploadSharedFiles(finishWizard(wizard, R.id.wizard_page_one_cancel_button).get(), "Shared in");

        waitFor("the shared photo in the chosen folder",
                () -> server.fileBytes(USER, "/Files/Shared in/IMG_0003.jpg") != null);
        assertArrayEquals(photo, server.fileBytes(USER, "/Files/Shared in/IMG_0003.jpg"));
    }

    @Test
    public void severalSharedFilesArriveAlsoOneThatItsAppOffersOnlyAsAStream() throws Exception {
        byte[] photo = bytes(5000);
        byte[] notes = "meeting notes".getBytes("UTF-8");
        Uri photoUri = addPhoto("IMG_0004.jpg", photo);
        // A second DeviceContent under another authority acts as a mail app; its rows carry no
        // _data path, so the app has to read the bytes as a stream.
        DeviceContent mail = Robolectric.setupContentProvider(DeviceContent.class, "com.other.mail");
        // The File only supplies a name: notes.txt is never written to disk.
        Uri notesUri = mail.add(Uri.parse("content://com.other.mail/attachments"), new File("notes.txt"));
        // the stream as the app hands it; Robolectric's descriptor-backed streams fail to close on Java 17
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(notesUri,
                () -> new ByteArrayInputStream(notes));

        // ACTION_SEND_MULTIPLE with two Uris, so share puts them in a list extra.
        MainPageActivity main = shareToSignedInApp(share(Intent.ACTION_SEND_MULTIPLE, photoUri, notesUri));
        uploadSharedFiles(main);

        waitFor("both shared files", () -> server.fileBytes(USER, "/Files/notes.txt") != null
                && server.fileBytes(USER, "/Files/IMG_0004.jpg") != null);
        assertArrayEquals(notes, server.fileBytes(USER, "/Files/notes.txt"));
        assertArrayEquals(photo, server.fileBytes(USER, "/Files/IMG_0004.jpg"));
    }

    @Test
    public void aSharedStreamThatCannotBeReadShowsTheErrorAndUploadsNothing() {
        // Nothing is set up for this Uri, so it cannot be read.
        Intent share = share(Intent.ACTION_SEND, Uri.parse("content://com.other.app/files/gone.pdf"));
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, share).setup().get();

        // The splash reports the failure with a toast and starts no activity.
        assertEquals(splash.getString(R.string.external_files_save_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The Files root stays empty on the server.
        assertEquals(Arrays.asList(), server.childNames(USER, "/Files"));
    }

    @Test
    public void theStartPageRowAndTheNotificationFollowTheUploadToItsEnd() throws Exception {
        // The 3 MB clip is shared as a file Uri rather than a content Uri.
        MainPageActivity main = shareToSignedInApp(share(Intent.ACTION_SEND,
                Uri.fromFile(localFile("Movies/clip.mp4", bytes(3 * 1024 * 1024)))));
        // Collects every text the row takes, since polling alone could miss a short-lived state.
        List<String> rowTexts = new ArrayList<>();
        ((TextView) main.findViewById(R.id.current_upload_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                // Recorded after each change, so the list keeps the row's history in order.
                rowTexts.add(text.toString());
            }
        });
        uploadSharedFiles(main);

        // the camera backup's own scan, started on its timer, may also write to the row
        String uploading = main.getString(R.string.main_page_current_upload, 1, 1);
        // The expected texts are the one-of-one upload line and the idle line.
        String done = main.getString(R.string.main_page_current_no_upload);
        // The row must have shown the one-of-one upload at some point and end on the idle text;
        // other writes in between are allowed.
        waitFor("the row's end", () -> rowTexts.contains(uploading) && rowTexts.get(rowTexts.size() - 1).equals(done));
        ProgressBar bar = main.findViewById(R.id.current_upload_progress);
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.upload_status_icon).getVisibility());

        // Keeps the last ACTION_UPDATE_PROGRESS among all started services, as that final update
        // should carry 100.
        Intent progress = null;
        for (Intent started; (started = device.getNextStartedService()) != null; ) {
            progress = BackupForegroundService.ACTION_UPDATE_PROGRESS.equals(started.getAction()) ? started : progress;
        }
        // Replays that last intent into a fresh service to read the foreground notification it
        // posts.
        Notification notification = shadowOf(Robolectric.buildService(BackupForegroundService.class, progress)
                .create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.notification_current_upload, 1, 1),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service must also have been stopped once the upload ended.
        assertEquals(BackupForegroundService.class.getName(), device.getNextStoppedService().getComponent().getClassName());
    }

    // ---- steps

    private RootFolderFragment openFiles(MainPageActivity main) {
        // Item 5 of the action bar navigation selects the files browser.
        main.getSupportActionBar().setSelectedNavigationItem(5);
        Fragment[] shown = new Fragment[1];
        // The wait ends only when the details pane holds a RootFolderFragment whose view exists;
        // the array hands that fragment out of the lambda.
        waitFor("files browser", () -> (shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.details))
                instanceof RootFolderFragment && shown[0].getView() != null);
        return (RootFolderFragment) shown[0];
    }

    /** The browser's upload button, then the media (0) or files (1) entry of its dialog. */
    private <T extends Activity> T chooseUpload(MainPageActivity main, RootFolderFragment browser, int which,
            Class<T> type) {
        // The alert dialog opened by this click is the one whose entry is then clicked.
        browser.getView().findViewById(R.id.btn_upload).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return next(main, type).get();
    }

    private static UploadFilesFragment uploadFragment(UploadFilesActivity activity) {
        // Waits until the details pane holds a fragment with a view; the cast assumes it is the
        // UploadFilesFragment.
        Fragment[] shown = new Fragment[1];
        waitFor("local folder", () -> (shown[0] = activity.getSupportFragmentManager().findFragmentById(R.id.details))
                != null && shown[0].getView() != null);
        return (UploadFilesFragment) shown[0];
    }

    private static void clickRow(UploadFilesActivity activity, String name) {
        // The fragment is looked up again on each call, so after entering a folder the new
        // folder's list is used.
        ListView list = uploadFragment(activity).getListView();
        int row = position(list, name);
        // The row view comes from the adapter, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Running pending transactions lets a folder click swap in its fragment before the next
        // lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static Intent share(String action, Uri... streams) {
        Intent share = new Intent(action).setType("*/*");
        // One Uri goes in as a single EXTRA_STREAM; any other count goes in as a list.
        return streams.length == 1 ? share.putExtra(Intent.EXTRA_STREAM, streams[0])
                : share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(streams)));
    }

    /** Signs ann in, then shares to the app; returns the main page that the share opens. */
    private MainPageActivity shareToSignedInApp(Intent share) throws Exception {
        // openMainPage signs in first, so the share's splash finds a session and goes straight to
        // the main page.
        openMainPage();
        return next(Robolectric.buildActivity(SplashScreenActivity.class, share).setup().get(), MainPageActivity.class)
                .get();
    }

    /** In the destination picker that the main page opens: Files, then the named folders, then Upload. */
    private static void uploadSharedFiles(MainPageActivity main, String... folders) {
        // Root 0 is opened first, then each named folder in the given order.
        ChooseDestinationActivity choose = next(main, ChooseDestinationActivity.class).get();
        openDestination(choose, 0);
        for (String folder : folders) {
            openDestination(choose, folder);
        }
        choose.findViewById(R.id.choose_destination_fragment_btn_upload).performClick();
    }

    /** Opens a root (by its position) or a folder (by its name) in the destination picker. */
    private static void openDestination(ChooseDestinationActivity activity, Object rootOrName) {
        ListView[] list = new ListView[1];
        // Pending transactions are run on every poll; the list is ready once it has an adapter
        // and, for a name, holds a row with that name.
        waitFor("destination list", () -> {
            activity.getSupportFragmentManager().executePendingTransactions();
            list[0] = activity.findViewById(R.id.list);
            return list[0] != null && list[0].getAdapter() != null && (rootOrName instanceof Integer
                    || position(list[0], rootOrName.toString()) >= 0);
        });
        // An Integer is used as the row itself; a name is turned into its row by position.
        int row = rootOrName instanceof Integer ? (Integer) rootOrName : position(list[0], rootOrName.toString());
        // A null view is passed, as only the position and id are needed to open the row.
        list[0].performItemClick(null, row, row);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The upload button becomes enabled once the chosen destination is open, which ends the
        // step.
        waitFor("destination opened", () -> activity.findViewById(R.id.choose_destination_fragment_btn_upload).isEnabled());
    }

    private static int position(AdapterView<?> list, String name) {
        // Matches names against both Option rows and ResourceItem rows and returns the first
        // match, or -1 if none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Option && name.equals(((Option) item).getName())
                    || item instanceof ResourceItem && name.equals(((ResourceItem) item).getName())) {
                return i;
            }
        }
        return -1;
    }

    // ---- device content

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so a given length always yields the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private static File localFile(String path, byte[] data) throws Exception {
        // Paths are relative to external storage; parent folders are created so nested paths such
        // as DCIM/Camera/x work.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** A photo taken by the camera app: the file under DCIM and its row in the MediaStore. */
    private static Uri addPhoto(String name, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        // The _data column carries the absolute path, which DeviceContent.insert turns back into a
        // File; the returned Uri ends in the photo's 1-based id.
        values.put(MediaStore.MediaColumns.DATA, localFile("DCIM/Camera/" + name, data).getAbsolutePath());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * A provider of the device: the MediaStore, whose external images have _id and _data, or an
     * app that names its files by _id and _display_name only and hands their bytes as a stream.
     */
    public static class DeviceContent extends ContentProvider {
        /**
         * The file at index i has id i + 1.
         */
        private final List<File> files = new ArrayList<>();
        /**
         * The table used by the latest add; only Uris under its path are answered.
         */
        private Uri table;

        @Override
        public boolean onCreate() {
            return true;
        }

        Uri add(Uri table, File file) {
            this.table = table;
            files.add(file);
            // The first add returns the table Uri with id 1, the second with id 2, and so on.
            return ContentUris.withAppendedId(table, files.size());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the _data value is used; any other inserted columns are ignored.
            return add(uri, new File(values.getAsString(MediaStore.MediaColumns.DATA)));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the MediaStore provider reports file paths; under any other authority, columns
            // other than _id and _display_name are null.
            boolean media = MediaStore.AUTHORITY.equals(uri.getAuthority());
            // With no files the loop never runs, so the null table is never read; a Uri outside
            // the table yields an empty cursor.
            for (int id = 1; id <= files.size() && uri.getPath().startsWith(table.getPath()); id++) {
                // The table Uri returns every row, and an item Uri returns only the row with its
                // id.
                if (uri.getPath().equals(table.getPath()) || ContentUris.parseId(uri) == id) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // _id gives the id and _display_name the file name; any other column gives
                        // the absolute path for the MediaStore and null otherwise.
                        row[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? id
                                : projection[i].equals(OpenableColumns.DISPLAY_NAME) ? files.get(id - 1).getName()
                                : media ? files.get(id - 1).getAbsolutePath() : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
