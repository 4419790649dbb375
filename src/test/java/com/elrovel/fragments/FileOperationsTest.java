/*
 * Drives the app's file browser end to end under Robolectric against a test server that each test
 * seeds with files. A typical test stores files, opens the main page on the Files root, and acts
 * through the real grid, dialogs and pickers. It then checks both what the grid shows and what the
 * server holds. The helpers share the activity in main and find grid cells through their
 * GridAdapter view holders, so an item can be tapped or selected only once its cell is laid out.
 * Some tests run the app's services and commands by hand, handing started intents to Robolectric
 * controllers, and read database rows for the upload state of watched Office documents.
 */
package com.elrovel.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.activity.ChooseDestinationActivity;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.activity.PickFolderActivity;
import com.elrovel.adapter.GridAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.dev.R;
import com.elrovel.fileservice.OfficeFileWatchService;
import com.elrovel.model.FileItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.OpenWithService;
import com.elrovel.service.commands.BackupCommand;
import com.elrovel.service.commands.DownloadCommand;
import com.elrovel.service.commands.MoveLocalOfficeFileCommand;
import com.elrovel.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ConnectionPool;

@RunWith(ElrovelTestRunner.class)
public class FileOperationsTest extends AppTestSupport {

    /**
     * Set by openFiles. Every helper that reads the browser, the grid or a dialog goes through
     * this field, so openFiles must run before any of them.
     */
    private MainPageActivity main;

    @Test
    public void createFolderAddsItToTheShownFolder() throws Exception {
        openFiles("a.txt");
        browser().getView().findViewById(R.id.btn_create_folder).performClick();
        AlertDialog dialog = dialog("create_folder_fragment");
        ((EditText) dialog.findViewById(R.id.create_folder_input)).setText("Reports");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server's listing is checked only after the grid shows the new folder, so by then the
        // create request has finished.
        waitFor("new folder shown", () -> shownNames().contains("Reports"));
        assertTrue(server.childNames(USER, "/Files").contains("Reports"));
    }

    @Test
    public void renameMovesTheItemIntoItsFolderUnderTheNewName() throws Exception {
        openFiles("a.txt", "b.txt");
        // The new name carries leading and trailing spaces. The asserts below expect the item
        // stored as c.txt with the spaces dropped, still holding a.txt's original bytes.
        rename("a.txt", " c.txt ");

        waitFor("renamed file shown", () -> shownNames().contains("c.txt"));
        // Sorted before comparing, so the check does not depend on the order in which the server
        // lists children.
        assertEquals(Arrays.asList("b.txt", "c.txt"), sorted(server.childNames(USER, "/Files")));
        assertArrayEquals("a.txt".getBytes("UTF-8"), server.fileBytes(USER, "/Files/c.txt"));
    }

    @Test
    public void renameOntoAnExistingNameShowsTheServerRefusalAndKeepsBothFiles() throws Exception {
        openFiles("a.txt", "b.txt");
        // The rename dialog is kept so the wait below can tell a newer dialog, the error, apart
        // from it.
        AlertDialog rename = rename("a.txt", "b.txt");

        waitFor("error shown", () -> ShadowAlertDialog.getLatestAlertDialog() != rename);
        // The error dialog's message is the text the server's refusal carried.
        assertEquals("Conflict", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Arrays.asList("a.txt", "b.txt"), sorted(server.childNames(USER, "/Files")));
        // a.txt still holds its own content, so the refused rename overwrote nothing.
        assertArrayEquals("a.txt".getBytes("UTF-8"), server.fileBytes(USER, "/Files/a.txt"));
        // the refusal's unread answer is closed, so its connection goes back to the pool
        ConnectionPool pool = ElrovelApplication.getApplication().getOkHttpClient().connectionPool();
        // Equal counts mean no pooled connection is still held by an unread response.
        waitFor("connections released", () -> pool.idleConnectionCount() == pool.connectionCount());
    }

    @Test
    public void deleteRemovesTheSelectedItemsAfterConfirmation() throws Exception {
        openFiles("a.txt", "b.txt", "c.txt");
        // The first select long-presses a.txt and starts action mode. The second select is a tap
        // that adds c.txt to the same selection.
        select("a.txt");
        select("c.txt");
        browser().getView().findViewById(R.id.btn_delete).performClick();
        // Confirms through the dialog fragment tagged delete_resources_dialog_tag. The server is
        // checked only after the grid has dropped both files.
        dialog("delete_resources_dialog_tag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("deleted items gone", () -> shownNames().equals(Arrays.asList("b.txt")));
        assertEquals(Arrays.asList("b.txt"), server.childNames(USER, "/Files"));
    }

    @Test
    public void moveSendsTheSelectionToTheFolderChosenInThePicker() throws Exception {
        // Docs/old.txt creates a Docs folder at the root, so the grid shows three entries: Docs,
        // a.txt and b.txt.
        openFiles("Docs/old.txt", "a.txt", "b.txt");
        select("a.txt");
        select("b.txt");
        // Move, from the action mode's menu, opens the destination picker for the two selected
        // files.
        actionItem(R.id.move);
        ActivityController<ChooseDestinationActivity> controller = next(main, ChooseDestinationActivity.class);
        // the picker is rotated while the listing of Files is on its way
        synchronized (server) {
            ((ListView) controller.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
            // Runs the main-thread work the row click posted, so the listing request is under way
            // before the rotation.
            shadowOf(Looper.getMainLooper()).idle();
            controller.recreate();
        }
        ChooseDestinationActivity picker = controller.get();
        // Docs appearing as a row means the Files listing reached the recreated picker rather than
        // the destroyed one.
        waitFor("Files in the picker", () -> pickerRow(picker, "Docs") >= 0);
        pickerList(picker).performItemClick(null, pickerRow(picker, "Docs"), 0);
        // Docs no longer being a row, together with an enabled move button, means the picker now
        // shows the inside of Docs.
        waitFor("Docs in the picker", () -> pickerRow(picker, "Docs") < 0 && picker.findViewById(R.id.choose_destination_fragment_btn_move).isEnabled());
        // Calls the details fragment's menu handler with a move item, as a tap on the picker's
        // move action would.
        picker.getSupportFragmentManager().findFragmentById(R.id.details).onOptionsItemSelected(new RoboMenuItem(R.id.move));
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the main page by hand.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Only Docs remains at the root once both files have moved into it.
        waitFor("moved items gone", () -> shownNames().equals(Arrays.asList("Docs")));
        assertEquals(Arrays.asList("a.txt", "b.txt", "old.txt"), sorted(server.childNames(USER, "/Files/Docs")));
    }

    @Test
    public void saveDownloadsTheSelectedFileIntoTheChosenLocalFolderWithProgress() throws Exception {
        // The save picker browses external storage, so a Download folder must exist there to be
        // opened.
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        // Granted before saving, so the download may write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        openFiles("a.txt", "b.txt");
        select("b.txt");
        actionItem(R.id.save);
        PickFolderActivity picker = next(main, PickFolderActivity.class).get();
        ((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        waitFor("Download opened", () -> "Download".equals(picker.getSupportActionBar().getTitle()));
        picker.findViewById(R.id.btn_save).performClick();
        // The picker's result carries the chosen folder back to the main page, which starts the
        // download.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The latest dialog being a ProgressDialog that is no longer showing marks the end of the
        // download.
        waitFor("download done", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // openFiles stores each file with its own path as content, so b.txt is 5 bytes. Both the
        // maximum and the final progress equal that byte count.
        assertEquals(5, progress.getMax());
        assertEquals(5, progress.getProgress());
        assertArrayEquals("b.txt".getBytes("UTF-8"), Files.readAllBytes(new File(downloads, "b.txt").toPath()));
    }

    @Test
    public void openDownloadsToTheTempFolderAndOffersItThroughTheFileProvider() throws Exception {
        openFiles("a.txt", "notes.txt");
        // A plain tap, outside action mode, opens the file. The app hands this to OpenWithService.
        tap("notes.txt");

        Intent view = viewIntentFromOpenWithService(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Scheme and authority together name the app's own content provider.
        assertEquals("content://com.elrovel.dev.provider", view.getData().getScheme() + "://" + view.getData().getAuthority());
        // The viewing app can read the file only if read access on the URI is granted.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("notes.txt".getBytes("UTF-8"), readAll(view.getData()));
        // The downloaded copy lands in the user's temp folder under its own name.
        assertTrue(new File(Utils.getTempPathForUser(main), "notes.txt").exists());
    }

    @Test
    public void aDownloadWhoseLastWriteFailsOnAFullDiskIsAFailure() throws Exception {
        openFiles("a.txt");
        // The id comes from the cell's view holder, so the command downloads the item the server
        // actually listed.
        String id = ((GridAdapter.ViewHolder) childShowing("a.txt").getTag()).getResourceItem().getId();
        // /dev/full opens for writing but fails every write for lack of space, so the download's
        // writes fail.
        DownloadCommand download = new DownloadCommand(main, new Intent().putExtra(DownloadCommand.EXTRA_RESOURCE_ID, id)
                .putExtra(DownloadCommand.EXTRA_FILE_PATH, "/dev/full"));
        // The command runs directly on this thread, outside any service, so its result code is
        // ready once execute returns.
        download.execute();
        assertEquals(Command.RESULT_FAILURE, download.getResultCode());
    }

    @Test
    public void anOfficeFileMovedIntoItsOwnFolderStaysAndAFailedMoveLeavesNoRecord() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Docs");
        folder.mkdirs();
        Files.write(new File(folder, "report.docx").toPath(), "report".getBytes("UTF-8"));
        // Moving a file into the folder it already sits in must succeed and leave the file and its
        // content untouched.
        assertEquals(Command.RESULT_SUCCESSFUL, moveReport(folder.getPath(), folder.getPath()));
        assertArrayEquals("report".getBytes("UTF-8"), Files.readAllBytes(new File(folder, "report.docx").toPath()));

        // the copy fails for a file no longer in its folder
        assertEquals(Command.RESULT_FAILURE, moveReport(folder.getPath() + "/gone", folder.getPath() + "/moved"));
        // The one row comes from the first move; the failed move added none.
        assertEquals(1, ElrovelApplication.getApplication().getDatabaseHelper().getFileItemDao().countOf());
    }

    @Test
    public void officeDocumentOpenedIsWatchedAndASavedChangeIsUploadedBack() throws Exception {
        // Only one document is opened, so its URI is the first.
        Uri uri = openWatchedOfficeDocuments("report.docx").get(0);
        // Writing through the content resolver is the edit that the started watch must notice and
        // upload.
        RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri).write("edited".getBytes("UTF-8"));
        waitFor("edit uploaded", () -> Arrays.equals("edited".getBytes(StandardCharsets.UTF_8), server.fileBytes(USER, "/Files/report.docx")));
    }

    @Test
    public void updateInTheOfficeConflictDialogDropsTheQueuedUploadFetchesTheServersCopyAndRestartsTheBackup() throws Exception {
        // URIs come back in the order of the names, so uris.get(1) belongs to report.docx.
        List<Uri> uris = openWatchedOfficeDocuments("notes.docx", "report.docx");
        // without storage permission the backup pauses and both edits stay queued
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        // Both edits are written while permission is denied, so neither can be uploaded yet.
        for (Uri uri : uris) {
            RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri).write("edited".getBytes("UTF-8"));
        }
        ElrovelApplication app = ElrovelApplication.getApplication();
        // State 1 is what both rows hold while their upload waits in the queue. The backup status
        // confirms it paused for lack of permission.
        waitFor("both uploads queued and the backup paused", () -> uploadState("notes.docx") == 1 && uploadState("report.docx") == 1
                && app.getBackupHelper().getBackupStatusCode() == BackupCommand.REQUEST_RESULT_STORAGE_PERMISSION_DENIED);
        // Granted again so that the backup can restart after the conflict is resolved and send
        // notes.docx.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);

        // Tapping report.docx while its edit is still queued brings up the conflict dialog. Its
        // positive button is the update choice.
        tap("report.docx");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the click alone: the server's copy, once moved in place, resets the row too
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The row already reads 0 after only the click's task, before any downloaded copy could
        // reset it.
        assertEquals(0, uploadState("report.docx"));
        // openFiles stored report.docx with its own name as content. These bytes therefore mean
        // the server's copy replaced the local edit.
        waitFor("server's copy downloaded", () -> Arrays.equals("report.docx".getBytes(StandardCharsets.UTF_8), readAll(uris.get(1))));
        // notes.docx's queued edit still reaches the server, so only report.docx's upload was
        // dropped.
        waitFor("other queued edit uploaded", () -> Arrays.equals("edited".getBytes(StandardCharsets.UTF_8), server.fileBytes(USER, "/Files/notes.docx")));
    }

    /** Signs in, stores the given files under /Files and shows the Files root once they are listed. */
    private void openFiles(String... paths) throws Exception {
        // Only top-level names are counted, since the grid shows the root. Docs/old.txt counts as
        // Docs, and the set drops duplicates, so several files under one folder count once.
        Set<String> shown = new HashSet<>();
        for (String path : paths) {
            // Each file's content is the UTF-8 bytes of its own path. Later asserts compare
            // against these bytes.
            server.putFile(USER, "/Files/" + path, path.getBytes("UTF-8"), new Date());
            shown.add(path.split("/")[0]);
        }
        main = openMainPage().get();
        main.getSupportActionBar().setSelectedNavigationItem(5);
        // The wait ends once as many names are shown as there are distinct top-level entries.
        waitFor("files listed", () -> shownNames().size() == shown.size());
    }

    /**
     * With Word installed, opens each of the given documents from the Files root and runs the
     * Office watch that the app started; returns their content URIs.
     */
    private List<Uri> openWatchedOfficeDocuments(String... names) throws Exception {
        PackageInfo word = new PackageInfo();
        word.packageName = "com.microsoft.office.word";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(word);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        // the app's delayed start-up work runs before sign-in, so that only the watch can react to the edit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        openFiles(names);
        List<Uri> uris = new ArrayList<>();
        for (String name : names) {
            tap(name);
            // uris.size() counts the documents already opened. Each tap's OpenWithService start is
            // therefore picked by its index, and its view intent read.
            uris.add(viewIntentFromOpenWithService(uris.size()).getData());
        }
        // One service instance receives every recorded start intent in turn, as the system
        // delivers repeated starts to one running service.
        ServiceController<OfficeFileWatchService> watch = Robolectric.buildService(OfficeFileWatchService.class).create();
        for (Intent intent : startedServices(OfficeFileWatchService.class)) {
            // Each command is delivered with no flags and start id 1.
            watch.withIntent(intent).startCommand(0, 1);
        }
        return uris;
    }

    /** Moves report.docx from one local folder to another, as opening it from /Files/Docs does; returns the result. */
    private static int moveReport(String from, String to) {
        // Each call builds a fresh command from the intent extras, so one move's result never
        // carries into the next.
        MoveLocalOfficeFileCommand move = new MoveLocalOfficeFileCommand(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(MoveLocalOfficeFileCommand.EXTRA_FILE_NAME, "report.docx")
                .putExtra(MoveLocalOfficeFileCommand.EXTRA_FILE_CURRENT_PATH, from)
                .putExtra(MoveLocalOfficeFileCommand.EXTRA_FILE_NEW_PATH, to)
                .putExtra(MoveLocalOfficeFileCommand.EXTRA_REMOTE_FOLDER_PATH, "/Files/Docs"));
        move.ownExecute();
        return move.getResultCode();
    }

    /** The upload state of the Office document's row, -1 when it has none. */
    private static int uploadState(String name) {
        try {
            // The LIKE pattern matches any path ending in a slash and the name. The first such row
            // is taken, whatever folder it is in.
            FileItem row = ElrovelApplication.getApplication().getDatabaseHelper().getFileItemDao().queryBuilder()
                    .where().like("path", "%/" + name).queryForFirst();
            return row == null ? -1 : row.getState();
        } catch (SQLException e) {
            // A query error fails the test instead of reading as a missing row.
            throw new AssertionError(e);
        }
    }

    /** Renames through the footer's rename button and returns the rename dialog. */
    private AlertDialog rename(String name, String newName) {
        // Selects the item first, since the footer's rename button acts on the current selection.
        select(name);
        browser().getView().findViewById(R.id.btn_rename).performClick();
        // The latest alert dialog is taken as the rename dialog the button just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rename_input)).setText(newName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Reads the browser's private actionMode field and fires the menu item with the given id. A
     * selection must exist first, or the field is null.
     */
    private void actionItem(int id) {
        ((ActionMode) ReflectionHelpers.getField(browser(), "actionMode")).getMenu().performIdentifierAction(id, 0);
    }

    private static ListView pickerList(AppCompatActivity picker) {
        return (ListView) picker.getSupportFragmentManager().findFragmentById(R.id.details).getView().findViewById(R.id.list);
    }

    private static int pickerRow(AppCompatActivity picker, String name) {
        ListView list = pickerList(picker);
        // The adapter is checked on every pass because it is absent while the listing loads. In
        // that case no row is found and -1 comes back.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only ResourceItem rows are compared by name; any other row is skipped.
            if (item instanceof ResourceItem && ((ResourceItem) item).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The Files screen is whichever fragment sits in the details container.
     */
    private RootFolderFragment browser() {
        return (RootFolderFragment) main.getSupportFragmentManager().findFragmentById(R.id.details);
    }

    private GridView grid() {
        return ((PullToRefreshGridView) browser().getView().findViewById(R.id.grid)).getRefreshableView();
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // While the details container holds another fragment, or the grid has no view or adapter
        // yet, the list stays empty, so waits on it keep polling.
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.details) instanceof RootFolderFragment)
                || browser().getView() == null || grid().getAdapter() == null) {
            return names;
        }
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            Object item = grid().getAdapter().getItem(i);
            // Entries that are not ResourceItems are left out of the names.
            if (item instanceof ResourceItem) {
                names.add(((ResourceItem) item).getName());
            }
        }
        return names;
    }

    private void tap(String name) {
        // Waits for the cell first, because the click needs both its laid-out view and its
        // position.
        int position = laidOut(name);
        grid().performItemClick(childShowing(name), position, position);
    }

    /** A long press selects the first item; later taps, in action mode, add to the selection. */
    private void select(String name) {
        if (ReflectionHelpers.getField(browser(), "actionMode") != null) {
            tap(name);
            return;
        }
        int position = laidOut(name);
        // The long-click listener is called directly, with the same view and position that a long
        // press on the cell would pass.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), childShowing(name), position, position);
    }

    /**
     * Runs the service that the app started after the given number of earlier ones, as the system
     * would, and returns the activity intent it starts.
     */
    private static Intent viewIntentFromOpenWithService(int earlier) {
        // earlier is the number of OpenWithService starts to skip. With 1, for example, it waits
        // for a second start and runs that one.
        waitFor("OpenWithService started", () -> startedServices(OpenWithService.class).size() > earlier);
        // Robolectric records started services without running them, so the intent service is
        // built here and its intent handled.
        Robolectric.buildIntentService(OpenWithService.class, startedServices(OpenWithService.class).get(earlier)).create().handleIntent();
        // The next started activity is the view intent that the service launched.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static List<Intent> startedServices(Class<?> type) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Matched by component class name, so intents for other services are skipped.
            if (intent.getComponent().getClassName().equals(type.getName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Reads as the viewing app would; left open, as closing needs java.io opened to Robolectric on Java 17. */
    private static byte[] readAll(Uri uri) {
        try {
            return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private int laidOut(String name) {
        // childShowing sees only cells that are currently laid out, so this waits until the item's
        // cell exists before taking its position.
        waitFor(name + " laid out", () -> childShowing(name) != null);
        return grid().getPositionForView(childShowing(name));
    }

    private View childShowing(String name) {
        // Only the grid's current children are searched, not the whole adapter. An item scrolled
        // out of view gives null.
        for (int i = 0; i < grid().getChildCount(); i++) {
            Object tag = grid().getChildAt(i).getTag();
            if (tag instanceof GridAdapter.ViewHolder && ((GridAdapter.ViewHolder) tag).getResourceItem().getName().equals(name)) {
                return grid().getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place and returns the same list.
        Collections.sort(names);
        return names;
    }

    private AlertDialog dialog(String tag) {
        // Waits until the tagged dialog fragment exists, then returns the dialog that it shows.
        waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
