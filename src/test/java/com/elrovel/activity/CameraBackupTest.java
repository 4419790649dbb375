/*
 * Exercises camera upload end to end. Photos and videos are inserted through a media store
 * provider, the user signs in through the wizard with upload of all media on, and Wi-Fi is
 * switched by setting the ConnectivityManager shadow and broadcasting a connectivity change. Each
 * take appends to uploaded the name the file should get on the server. waitForUploads polls until
 * the sorted server listing equals that list, so the list has to stay in sorted order. Robolectric
 * does not run the services the app starts; the tests take their intents from startedServices and
 * build the ones they need.
 */
package com.elrovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.dev.R;
import com.elrovel.fileservice.CameraMediaWatchService;
import com.elrovel.service.BackupForegroundService;
import com.elrovel.service.BackupHelper;
import com.elrovel.service.BackupScheduler;
import com.elrovel.service.commands.BackupCommand;
import com.elrovel.settings.Settings;
import com.elrovel.utils.NetworkUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(ElrovelTestRunner.class)
public class CameraBackupTest extends AppTestSupport {

    private static final String FOLDER = "/Files/Camera uploads";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Timestamps in the yyyy-MM-dd HH.mm.ss form sort by time, and digits sort before letters, so
     * a name such as holiday_photo.jpg can only be appended after the dated ones.
     */
    private final List<String> uploaded = new ArrayList<>();
    /**
     * Truncated to a whole second, since the names carry seconds only, and set one hour back; each
     * take adds a minute, so the first photo is dated 59 minutes ago.
     */
    private long taken = System.currentTimeMillis() / 1000 * 1000 - 3600000;

    @Before
    public void cameraRollAndPermissions() {
        // Registers CameraRoll under the media store's authority, so the app's media queries go
        // through its MIME filter.
        Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        // the backup that the app runs 5 s after its start finds nobody signed in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void newPhotosAreUploadedOnceUntilCameraUploadIsTurnedOff() throws Exception {
        for (int i = 0; i < 3; i++) {
            takePhoto();
        }
        MainPageActivity main = signInWithCameraUpload();
        connectWifi();
        waitForUploads();
        TextView status = main.findViewById(R.id.current_upload_text);
        // Once all three files are on the server, the status row must be back on the no-upload
        // text.
        waitFor("status row", () -> status.getText().toString().equals(app.getString(R.string.main_page_current_no_upload)));
        BackupHelper backup = ElrovelApplication.getApplication().getBackupHelper();
        waitFor("backup end", () -> !backup.isActive());
        // which file the first progress names depends on how fast the uploads go
        List<String> uploading = Arrays.asList(app.getString(R.string.notification_current_upload, 1, 3),
                app.getString(R.string.notification_current_upload, 2, 3), app.getString(R.string.notification_current_upload, 3, 3));
        List<Intent> started = startedServices();
        // The first started intent that carries one of the three progress texts is run as a
        // service, and its foreground notification must show that same text as its title.
        Intent progress = started.stream()
                .filter(i -> uploading.contains(i.getStringExtra(BackupForegroundService.EXTRA_PROGRESS_TEXT))).findFirst().get();
        Notification shown = shadowOf(Robolectric.buildService(BackupForegroundService.class, progress).create()
                .startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals(progress.getStringExtra(BackupForegroundService.EXTRA_PROGRESS_TEXT), shown.extras.getString(Notification.EXTRA_TITLE));

        // a second scan sends nothing again
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // END_SCANNING_NOTHING_MEDIA marks a scan with nothing to send; the listing must still
        // equal the expected list afterwards.
        waitFor("scan", () -> backup.getCurrentScanningState() == BackupHelper.END_SCANNING_NOTHING_MEDIA);
        assertEquals(uploaded, sorted(server.childNames(USER, FOLDER)));

        // the media watch started with the backup sends a photo and a video taken later
        Robolectric.buildService(CameraMediaWatchService.class, started.stream()
                .filter(i -> i.getComponent().getClassName().equals(CameraMediaWatchService.class.getName())).findFirst().get())
                .create().startCommand(0, 1);
        takePhoto();
        // Only a content change is notified here, with no connectivity broadcast, so this upload
        // has to come through the media watch.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        waitForUploads();
        waitFor("backup end", () -> !backup.isActive());
        // The video is inserted under the video URI, which CameraRoll filters by video MIME types,
        // and is expected under an .mp4 name.
        take(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mp4", "video/mp4");
        app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        waitForUploads();

        // turned off in the settings, camera upload sends no more
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        // The settings screen is built from the intent main started for a result, because
        // Robolectric does not start activities on its own.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.static_camera_upload).performClick();
        waitFor("camera-upload settings", () -> settings.findViewById(R.id.settings_camera_upload_checkbox) != null);
        settings.findViewById(R.id.settings_camera_upload_checkbox).performClick();
        settings.onBackPressed();
        // Copied before takePhoto, because take appends the new photo's name to uploaded even
        // though this photo must not reach the server.
        List<String> before = new ArrayList<>(uploaded);
        takePhoto();
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // No upload is awaited here, so settle drains the main looper and the backup worker before
        // the listing is compared.
        settle(backup);
        assertEquals(before, sorted(server.childNames(USER, FOLDER)));
    }

    @Test
    public void aCancelThatStartsTheNotificationServiceTakesItToTheForegroundBeforeItStops() {
        // cancel only starts the service; its intent is taken from the started services and run by
        // hand, and the service must reach the foreground before it stops itself.
        BackupForegroundService.cancel(app);
        Intent cancel = startedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(BackupForegroundService.class.getName())).findFirst().get();
        BackupForegroundService service = Robolectric.buildService(BackupForegroundService.class, cancel).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backupRunsWhenTheAppComesBackByTheDailyAlarmAndAfterBoot() throws Exception {
        takePhoto();
        signInWithCameraUpload();
        connectWifi();
        waitForUploads();
        BackupHelper backup = ElrovelApplication.getApplication().getBackupHelper();
        waitFor("backup end", () -> !backup.isActive());

        takePhoto();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // A stop followed by a start of the process lifecycle stands for the app leaving and
        // coming back, which must trigger a backup of the new photo.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitForUploads();
        waitFor("backup end", () -> !backup.isActive());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        long armed = Long.parseLong(Settings.get(app, BackupScheduler.LAST_BACKUP_KEY));
        // The daily alarm must fall 24 hours after the time stored under LAST_BACKUP_KEY, within
        // one second; a stored value of 1000 gives a trigger of 86401000.
        assertEquals(armed + 24 * 3600000, daily.getTriggerAtMs(), 1000);
        takePhoto();
        // Drains the intents started so far, so that index 0 after the alarm fires is the service
        // the alarm started.
        startedServices();
        alarms.fireAlarm(daily);
        Robolectric.buildService(BackupForegroundService.class, startedServices().get(0)).create().startCommand(0, 1);
        waitForUploads();
        assertNotNull("the next alarm", alarms.peekNextScheduledAlarm());

        // a restart loses the alarms; the boot broadcast sets the daily one again
        app.getSystemService(AlarmManager.class).cancel(alarms.getNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the alarm after boot", () -> alarms.peekNextScheduledAlarm() != null);
    }

    @Test
    public void anEditedPhotoIsUploadedBesideAServerFileOfItsTimeWhoseNameHasAnUnderscore() throws Exception {
        File photo = takePhoto();
        signInWithCameraUpload();
        connectWifi();
        waitForUploads();
        BackupHelper backup = ElrovelApplication.getApplication().getBackupHelper();
        waitFor("backup end", () -> !backup.isActive());

        // The photo gets new content and a time one minute later, and the server already holds a
        // differently named file of that time; the test expects the edited photo under the dated
        // name with an _1 suffix, beside the first upload and holiday_photo.jpg.
        taken += 60000;
        Files.write(photo.toPath(), new byte[7000]);
        photo.setLastModified(taken);
        server.putFile(USER, FOLDER + "/holiday_photo.jpg", new byte[10], new Date(taken));
        uploaded.add(new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH).format(new Date(taken)) + "_1.jpg");
        uploaded.add("holiday_photo.jpg");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForUploads();
    }

    @Test
    public void aPhotoOfSeveralPartsStopsWhenWiFiGoesAndArrivesWholeWhenItIsBack() throws Exception {
        File photo = takePhoto();
        // 11 << 20 is 11,534,336 bytes, which the test expects to go up in several ranged parts.
        Files.write(photo.toPath(), new byte[11 << 20]);
        photo.setLastModified(taken);
        List<Boolean> partsOnWifi = Collections.synchronizedList(new ArrayList<>());
        intercept(chain -> {
            String range = chain.request().header("Content-Range");
            if (range != null && !range.startsWith("bytes */")) {
                partsOnWifi.add(NetworkUtility.isWifiConnected(app));
                if (partsOnWifi.size() == 1) {
                    // Wi-Fi goes while the first part is on its way; the backup looks every 5 s
                    try {
                        Thread.sleep(6000);
                        // Wi-Fi goes off without a connectivity broadcast, so only the backup's
                        // own periodic check can notice it.
                        setWifi(false);
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        // The interrupt surfaces as an I/O error of the request.
                        throw new InterruptedIOException();
                    }
                }
            }
            return chain.proceed(chain.request());
        });
        signInWithCameraUpload();
        connectWifi();
        BackupHelper backup = ElrovelApplication.getApplication().getBackupHelper();
        // The wait ends once a part has gone and Wi-Fi is off, and either the backup reports
        // REQUEST_RESULT_NO_WIFI or a second part was sent; in that second case the assertion
        // below fails, since it allows exactly one part, sent on Wi-Fi.
        waitFor("the backup paused for Wi-Fi", () -> !partsOnWifi.isEmpty() && !NetworkUtility.isWifiConnected(app)
                && (backup.getBackupStatusCode() == BackupCommand.REQUEST_RESULT_NO_WIFI || partsOnWifi.size() > 1));
        assertEquals(Arrays.asList(true), partsOnWifi);

        connectWifi();
        waitForUploads();
        // After Wi-Fi returns, the file under its first expected name must hold all 11 << 20
        // bytes.
        assertEquals(11 << 20, server.fileBytes(USER, FOLDER + "/" + uploaded.get(0)).length);
    }

    /** Signs in with camera upload on for all media in the wizard. */
    private MainPageActivity signInWithCameraUpload() throws Exception {
        Activity wizard = openWizard();
        ((CheckBox) wizard.findViewById(R.id.wizard_page_one_upload_all_media_checkbox)).setChecked(true);
        return finishWizard(wizard, R.id.wizard_page_one_next_button).get();
    }

    private File takePhoto() throws Exception {
        return take(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "jpg", "image/jpeg");
    }

    /** A photo or video the camera saves under DCIM, a minute after the last one; its upload name is noted. */
    private File take(Uri media, String extension, String type) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "CAM." + extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        // The provider picks the file path, which is read back from the DATA column of the new
        // row.
        Uri uri = app.getContentResolver().insert(media, values);
        File file;
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        file.getParentFile().mkdirs();
        // Each file gets a different size: the first 5000 bytes, the second 5001, and so on.
        Files.write(file.toPath(), new byte[5000 + uploaded.size()]);
        taken += 60000;
        file.setLastModified(taken);
        // The expected name is the modification time in yyyy-MM-dd HH.mm.ss form plus the
        // extension; the one-minute step keeps two takes from sharing a name.
        uploaded.add(new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH).format(new Date(taken)) + "." + extension);
        return file;
    }

    private void waitForUploads() {
        // Keeps waiting while any file is missing or extra; the expected list is part of the
        // message.
        waitFor("uploads " + uploaded, () -> uploaded.equals(sorted(server.childNames(USER, FOLDER))));
    }

    private void connectWifi() {
        setWifi(true);
        // The broadcast is what tells the app; setWifi alone only changes what ConnectivityManager
        // reports.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void setWifi(boolean connected) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** The services the app started since the last call; Robolectric leaves running them to the test. */
    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService hands out each intent once, so a call drains the queue and later
        // calls see only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** Waits until the backup's worker has done what was handed to it. */
    private static void settle(BackupHelper backup) {
        // Idling the main looper first lets it hand its work to the backup; a runnable posted to
        // the worker after that runs only once everything queued before it is done, and a missing
        // worker counts as done.
        shadowOf(Looper.getMainLooper()).idle();
        Handler worker = backup.getWorkerHandler();
        AtomicBoolean done = new AtomicBoolean(worker == null);
        if (worker != null) {
            worker.post(() -> done.set(true));
        }
        waitFor("backup worker", done::get);
        waitFor("backup end", () -> !backup.isActive());
    }

    /** Robolectric's media store lists videos among the images too; a device's keeps them apart. */
    public static class CameraRoll extends ContentProvider {
        private final ContentProvider media = Robolectric.buildContentProvider(FakeMediaProvider.class).create().get();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The arguments are copied into a growable list, empty when none are given, so the
            // MIME pattern can be added last.
            List<String> all = new ArrayList<>(args == null ? Collections.emptyList() : Arrays.asList(args));
            // A URI with a video path segment gets video/%, any other URI image/%.
            all.add(uri.getPathSegments().contains("video") ? "video/%" : "image/%");
            // The MIME condition is joined with AND to any existing selection: selection a = ?
            // with args [x] on an images URI becomes a = ? AND the MIME column LIKE ?, with args
            // [x, image/%].
            return media.query(uri, projection, (selection == null ? "" : selection + " AND ")
                    + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?", all.toArray(new String[0]), order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return media.insert(uri, values);
        }

        @Override
        public String getType(Uri uri) {
            return media.getType(uri);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return media.delete(uri, selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return media.update(uri, values, selection, args);
        }
    }

    private static List<String> sorted(List<String> names) {
        // A null listing counts as empty, and the copy leaves the caller's list in its own order.
        List<String> copy = names == null ? new ArrayList<>() : new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }
}
