/*
 * Checks three stores of the app, each test in a fresh Robolectric process: the settings Config
 * reads from the bundled asset file, the login values Settings keeps in the shared preferences
 * file, and the upgrade DatabaseHelper performs when it opens a database marked with an older
 * version. The last test builds the old file table by hand and marks the database as version 20.
 * It then opens a second helper, so the upgrade runs before an item is written and read back.
 */
package com.elrovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.database.DatabaseHelper;
import com.elrovel.model.FileItem;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(ElrovelTestRunner.class)
public class ConfigAndSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configReadsEverySettingOfTheAssetFile() {
        Config config = new Config(context);
        assertEquals("http://127.0.0.1:47080/api/", config.getSetting("backend_domain"));
        assertEquals("true", config.getSetting("msoffice_features"));
        // A key absent from the asset file gives null, not an empty string or an exception.
        assertNull(config.getSetting("no_such_setting"));
    }

    @Test
    public void settingsKeepAndRemoveLoginValuesEncrypted() throws Exception {
        Settings.setOauthAccessToken(context, "access-token-123");
        Settings.setUserSub(context, "user-sub-456");
        Settings.setRememberMe(context, true);
        assertTrue(Settings.isUserAuthorized(context));
        assertEquals("access-token-123", Settings.getOauthAccessToken(context));
        assertTrue(Settings.getRememberMe(context));

        // The preferences file is read straight from disk, so the check sees what is stored rather
        // than what Settings returns; neither the values nor the key names may appear in it as
        // written.
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs/com.elrovel.settings.xml");
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8);
        for (String plain : new String[] {"access-token-123", "user-sub-456", "_oauth_access_token", "_usersub"}) {
            assertFalse(plain + " stored in plain text", stored.contains(plain));
        }

        // Setting the token to null removes it and with it the authorization, while logoutUser
        // clears remember-me but leaves the user sub in place.
        Settings.setOauthAccessToken(context, null);
        assertNull(Settings.getOauthAccessToken(context));
        assertFalse(Settings.isUserAuthorized(context));
        Settings.logoutUser(context);
        assertFalse(Settings.getRememberMe(context));
        assertEquals("user-sub-456", Settings.getUserSub(context));
    }

    @Test
    public void anUpdateGivesEachUsersFileTableItsNewColumnsThoughAnotherUserHasNoTable() throws Exception {
        DatabaseHelper helper = ElrovelApplication.getApplication().getDatabaseHelper();
        for (String user : new String[] {"no-files-yet", "user-sub-456"}) {
            UserSettings settings = new UserSettings();
            settings.setUserName(user);
            helper.getUserSettingsDao().create(settings);
        }
        // the file table as version 20 had it
        SQLiteDatabase db = helper.getWritableDatabase();
        // This table has no uriString column, and the read at the end needs the upgrade to add it;
        // the user no-files-yet has no table at all and must not make the upgrade fail.
        db.execSQL("CREATE TABLE \"FileItem_user-sub-456\" (path VARCHAR, hashKey INTEGER PRIMARY KEY, backupId BIGINT,"
                + " size BIGINT, state INTEGER, uploadPath VARCHAR, uploadType SMALLINT, fileType INTEGER,"
                + " fileNameOnTheServer VARCHAR, fileNameForAutoBackup VARCHAR)");
        db.setVersion(20);

        Settings.setUserSub(context, "user-sub-456");
        FileItem item = new FileItem();
        item.setHashKey(1);
        item.setUriString("file:///sdcard/DCIM/a.jpg");
        // A new helper opens the database marked version 20, so its upgrade runs here; the item is
        // written through it and read back through the application's helper.
        new DatabaseHelper(context).getFileItemDao().create(item);
        assertEquals("file:///sdcard/DCIM/a.jpg", helper.getFileItemDao().queryForId(1).getUriString());
    }
}
