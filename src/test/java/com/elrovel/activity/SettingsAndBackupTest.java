/*
 * Drives the settings, camera-upload and account flows under Robolectric against the fake server
 * inherited from AppTestSupport. Each test checks both what the screens show and the values they
 * store. Most tests start from a signed-in main page via openMainPage, then open the next activity
 * from the intent recorded on the previous activity's shadow. They tap views and read the results
 * back through UserSettings or Settings. Asynchronous work is awaited with waitFor on a condition,
 * so every assertion after a wait relies on that condition having held.
 */
package com.elrovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrovel.AppTestSupport;
import com.elrovel.ElrovelTestRunner;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.dev.R;
import com.elrovel.model.AccountInfo;
import com.elrovel.model.FileItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.AccountHelper;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.commands.CancelUploadingCommand;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(ElrovelTestRunner.class)
public class SettingsAndBackupTest extends AppTestSupport {

    /**
     * Robolectric's application context, used to build the expected strings and to read stored
     * settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowTheAccountAndLogoutReturnsToTheLoginPage() throws Exception {
        // A 3000-byte file gives the used-space line a known amount to report.
        server.putFile(USER, "/Files/a.bin", new byte[3000], new Date());
        MainPageActivity main = openMainPage().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        // Settings is started for a result; this same intent is reused below to hand
        // RESULT_CLOSE_ALL back to main.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();

        TextView used = settings.findViewById(R.id.text_used_space);
        // 10L << 30 is 10 × 2^30 = 10737418240 bytes, the total the used-space line is expected to
        // show next to the 3000 bytes in use.
        String expected = context.getString(R.string.settings_page_used_space, Utils.getSizeString(3000),
                Utils.getSizeString(10L << 30));
        // The storage figures arrive asynchronously, so the text is polled until it matches
        // instead of being asserted once.
        waitFor("storage", () -> expected.equals(used.getText().toString()));
        assertEquals(USER, ((TextView) settings.findViewById(R.id.text_username)).getText().toString());
        assertEquals("3.7.0.534", ((TextView) settings.findViewById(R.id.settings_page_version)).getText().toString());
        settings.findViewById(R.id.settings_page_help).performClick();
        assertEquals(server.getBaseUrl() + "web/support",
                shadowOf(settings).getNextStartedActivity().getData().toString());
        // Entering the camera-upload sub-page and pressing Back must return to the main settings
        // list, not close the activity, since logout is tapped there next.
        settings.findViewById(R.id.static_camera_upload).performClick();
        waitFor("camera-upload settings", () -> settings.findViewById(R.id.settings_camera_upload_checkbox) != null);
        settings.onBackPressed();
        waitFor("main settings", () -> settings.findViewById(R.id.static_logout) != null);

        settings.findViewById(R.id.static_logout).performClick();
        waitFor("logout", settings::isFinishing);
        // Logout finishes settings with RESULT_CLOSE_ALL and has already cleared the authorization
        // at this point.
        assertEquals(ElrovelApplication.RESULT_CLOSE_ALL, shadowOf(settings).getResultCode());
        assertFalse(Settings.isUserAuthorized(context));
        // Robolectric does not route the result on its own, so it is delivered to main by hand
        // with the original intent.
        shadowOf(main).receiveResult(opened, ElrovelApplication.RESULT_CLOSE_ALL, null);
        next(main, LoginOAuthWebviewActivity.class);
        assertTrue(main.isFinishing());

        // A cold start after logout must also land on the login page, so no stored session may
        // survive.
        next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginOAuthWebviewActivity.class);
    }

    @Test
    public void statusRowOpensCameraUploadSettingsSavedOnBack() throws Exception {
        MainPageActivity main = openMainPage().get();
        TextView status = main.findViewById(R.id.current_upload_text);
        // Before any setup the status row invites the user to turn auto-upload on; clicking the
        // row opens settings.
        waitFor("status row", () -> status.getText().toString().equals(context.getString(R.string.main_page_activate_autoupload)));
        main.findViewById(R.id.layout_uploading).performClick();
        Activity settings = next(main, SettingsActivity.class).get();

        // Storage permission is granted just before camera upload is ticked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        settings.findViewById(R.id.settings_camera_upload_checkbox).performClick();
        settings.findViewById(R.id.settings_upload_with_cellular_data_checkbox).performClick();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Both ticks are read back from the stored UserSettings, which shows that Back saved them.
        UserSettings saved = userSettings();
        assertTrue(saved.isCameraUpload());
        assertTrue(saved.isUploadWithCellularData());
        // the backup it starts finds no camera media and says so in the status row
        waitFor("status row", () -> status.getText().toString().equals(context.getString(R.string.main_page_current_no_upload)));
    }

    @Test
    public void aCameraUploadChangeIsSavedAlthoughAnotherBoxWentBackAndForth() throws Exception {
        // openMainPage is used only to sign in; settings are opened directly by the helper below.
        openMainPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        // Upload-all is tapped twice, so it ends unchanged; that round trip must not keep the
        // camera-upload and cellular changes from being saved.
        tapCameraUploadSettings(R.id.settings_camera_upload_checkbox, R.id.settings_upload_with_cellular_data_checkbox,
                R.id.settings_upload_all_checkbox, R.id.settings_upload_all_checkbox);
        assertTrue(userSettings().isCameraUpload());
        assertTrue(userSettings().isUploadWithCellularData());

        // loaded on now: camera upload off and on again keeps the cellular change
        tapCameraUploadSettings(R.id.settings_upload_with_cellular_data_checkbox, R.id.settings_camera_upload_checkbox,
                R.id.settings_camera_upload_checkbox);
        // Cellular was on after the first session and one tap turns it off; the two camera-upload
        // taps leave camera upload on.
        assertTrue(userSettings().isCameraUpload());
        assertFalse(userSettings().isUploadWithCellularData());
    }

    @Test
    public void firstSignInShowsTheWizardWhichSetsCameraUploadUpThenTheMainPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AndroidPermissionSet.STORAGE_PERMISSIONS);
        // The upload-all box is set with setChecked rather than clicked, so it ends checked
        // whatever its starting state.
        Activity wizard = openWizard();
        ((CheckBox) wizard.findViewById(R.id.wizard_page_one_upload_all_media_checkbox)).setChecked(true);
        wizard.findViewById(R.id.wizard_page_one_wifi_or_data_plan_radio_button).performClick();
        // The wizard is left through its Next button, after which its choices must be stored as
        // UserSettings.
        finishWizard(wizard, R.id.wizard_page_one_next_button);
        UserSettings saved = userSettings();
        assertTrue(saved.isCameraUpload());
        assertTrue(saved.isUploadAllMedia());
        assertTrue(saved.isUploadWithCellularData());
    }

    @Test
    public void cancelOfACameraUploadSessionEndsAlsoWithNobodySignedIn() throws Exception {
        // An upload row is written straight to the database with a resumable session URL on the
        // fake server, and no sign-in comes before it.
        FileItem item = new FileItem();
        item.setPath("/sdcard/DCIM/Camera/CAM.jpg");
        item.setUploadType((short) 0);
        item.setResumableUploadId(server.getBaseUrl() + "api/v4/upload/resumable/gone");
        ElrovelApplication.getApplication().getDatabaseHelper().getFileItemDao().create(item);
        CancelUploadingCommand cancel = new CancelUploadingCommand(context, new Intent());
        // ownExecute is called directly, not through the command executor, and its result code is
        // read right after.
        cancel.ownExecute();
        assertEquals(Command.RESULT_SUCCESSFUL, cancel.getResultCode());
    }

    @Test
    public void createdAccountSignsInAndItsPasswordCanBeReset() throws Exception {
        Map<Long, Integer> results = new HashMap<>();
        // Records each command's result code under its request id; the ids returned by
        // AccountHelper are the keys waited on below.
        OnServiceResultListener listener = (id, intent, code, data) -> results.put(id, code);
        ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(listener);
        long created = AccountHelper.createAccount(context, "bob", "secret2", "bob@example.com", "Bob", "Stone");
        waitFor("account", () -> results.containsKey(created));
        long reset = AccountHelper.resetPassword(context, "bob", "bob@example.com");
        waitFor("reset", () -> results.containsKey(reset));
        long unknown = AccountHelper.resetPassword(context, "nobody", null);
        waitFor("reset of an unknown user", () -> results.containsKey(unknown));
        // Expected codes: 1 for the created account and its reset, -1 for the reset of an unknown
        // user.
        assertEquals(Integer.valueOf(1), results.get(created));
        assertEquals(Integer.valueOf(1), results.get(reset));
        assertEquals(Integer.valueOf(-1), results.get(unknown));

        // The new account signs in through the splash to the first-run wizard, and its friendly
        // name joins the first and last names given at creation.
        next(next(signIn("bob", "secret2").get(), SplashScreenActivity.class).get(), WizardActivity.class);
        assertEquals("Bob Stone", ElrovelApplication.getApplication().getUserMeAccountInfo().getFriendlyUsername());
    }

    @Test
    public void accountInfoWithoutItsFlagsComesBackWholeFromAParcel() throws Exception {
        // JSON with only username and email leaves every other field at its default, so the parcel
        // round trip has to cope with unset flags.
        AccountInfo info = new ObjectMapper().readValue("{\"username\":\"ann\",\"email\":\"ann@example.com\"}", AccountInfo.class);
        AccountInfo copy = AccountInfo.CREATOR.createFromParcel(parceled(info));
        assertEquals("ann", copy.getUsername());
        assertEquals("ann@example.com", copy.getEmail());
    }

    /**
     * Opens the settings page on its camera-upload settings, as the main page's status row does,
     * taps the boxes in the given order and leaves by Back, which saves.
     */
    private void tapCameraUploadSettings(int... boxes) {
        // SHOW_CAMERA_UPLOADING_SETTINGS opens the page straight on its camera-upload part, so the
        // ids passed in must belong to that part.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)
                .putExtra(SettingsActivity.SHOW_CAMERA_UPLOADING_SETTINGS, true)).setup().get();
        // Clicks follow the given order, so a box listed twice is toggled back to where it
        // started.
        for (int box : boxes) {
            settings.findViewById(box).performClick();
        }
        settings.onBackPressed();
    }
}
