/*
 * Decides where the app goes at launch. For a signed-in user, it runs a chain of background
 * service requests before opening the main screen. onCreate picks a route from stored settings: a
 * first launch goes to the welcome or login page, a legacy-only login starts a migration request,
 * an authorized user enters doHttpRequests, and anyone else goes to login. doHttpRequests and the
 * result handlers move through a fixed sequence: token refresh, user info, web URLs, root folders,
 * user-me, then an optional files migration. Each step's request id sits in a long field where -1
 * means nothing pending; the ids survive recreation through saved state and are rechecked in
 * onCreate and onResume. Each route to the next activity also carries files from a share intent,
 * converted to local paths.
 */
package com.elrovel.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.fragments.ProgressFragmentDialog;
import com.elrovel.model.UserMeAccountInfo;
import com.elrovel.model.UserSettings;
import com.elrovel.service.BackupScheduler;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service results arrive through the overridden onServiceResult hook. Clicks arrive through
 * View.OnClickListener, and only the welcome start button is handled.
 */
public class SplashScreenActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Each key serves twice: as the saved-state key of a request id and as the fragment tag of
     * that request's progress dialog. This lets onResume find a restored dialog by the same
     * string.
     */
    private static final String LEGACY_LOGIN_TO_OAUTH_REQUEST_ID = "legacy_login_to_oauth_request_id";
    private static final String LEGACY_TO_OAUTH_FILES_MIGRATION_REQUEST_ID = "legacy_to_oauth_files_migration_request_id";
    private static final String USER_ME_REQUEST_ID = "user_me_request_id";
    private static final String REFRESH_ACCESS_TOKEN_REQUEST_ID = "refresh_access_token_request_id";
    private static final String USER_INFO_REQUEST_ID = "userinfo_request_id";
    private static final String ROOTFOLDERS_REQUEST_ID = "rootfolders_request_id";
    private static final String WEBURLS_REQUEST_ID = "weburls_request_id";
    /**
     * Extra key under which the resolved list of shared file paths is passed to the next activity.
     * getFilesPathsToShare also reads it first, so an intent that already carries the list is not
     * resolved a second time.
     */
    public static final String FILES_PATHS_TO_SHARE = "FILES_PATHS_TO_SHARE";

    /**
     * The one progress dialog this activity currently holds. onResume may point it at a restored
     * fragment, and dismissDialog sets it back to null.
     */
    private ProgressFragmentDialog dialog;

    private Logger LOG = LoggerFactory.getLogger(this.getClass());
    /**
     * Always true in this class; doRequest passes it to setCancelable, so the user can cancel the
     * dialog and trigger the matching cancel listener.
     */
    private boolean isDialogCancelable = true;

    /**
     * Every request id is -1 while no request of that kind is pending. doRequest only sends a new
     * command when the id passed in is negative, so each result handler and cancel listener resets
     * its field to -1. Otherwise the next call would reuse the stale id and send nothing.
     */
    private long legacyLoginToOauthRequestId = -1;
    private long legacyToOauthFilesMigrationRequestId = -1;
    private long userMeRequestId = -1;

    private long refreshAccessTokenRequestId = -1;
    private long getUserInfoRequestId = -1;
    private long getRootFoldersRequestId = -1;
    private long getWebUrlsRequestId = -1;

    /**
     * Each cancel listener cancels only its own request through the command executor, then resets
     * the id so doRequest and onResume treat that step as idle. The -1 check keeps a repeated
     * cancel from reaching the executor with an id that is already cleared.
     */
    private ProgressFragmentDialog.OnCancelDialogListener onCancelLegacyToOauthFilesMigrationRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (legacyToOauthFilesMigrationRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(legacyToOauthFilesMigrationRequestId);
                legacyToOauthFilesMigrationRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelLegacyLoginToOauthRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (legacyLoginToOauthRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(legacyLoginToOauthRequestId);
                legacyLoginToOauthRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelUserMeRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (userMeRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(userMeRequestId);
                userMeRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelUserInfoRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (getUserInfoRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(getUserInfoRequestId);
                getUserInfoRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelGetRootfoldersRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (getRootFoldersRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(getRootFoldersRequestId);
                getRootFoldersRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelWebUrlsRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (getWebUrlsRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(getWebUrlsRequestId);
                getWebUrlsRequestId = -1;
            }
        }
    };

    private ProgressFragmentDialog.OnCancelDialogListener onCancelRefreshAccessTokenRequestListener = new ProgressFragmentDialog.OnCancelDialogListener()
    {
        public void onCancel(DialogInterface dialog, String fragmentTag)
        {
            if (refreshAccessTokenRequestId != -1)
            {
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                        .cancelRequest(refreshAccessTokenRequestId);
                refreshAccessTokenRequestId = -1;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen_activity);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Replaces the action bar title and icon with the logo layout, centered as a custom view
        // that wraps its content.
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarLayout = inflater.inflate(R.layout.logo, null);
        actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The extras are only logged when logging is on; nothing in this loop changes state or
        // picks the route.
        if (getIntent() != null)
        {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                for (String key : bundle.keySet())
                {
                    Object value = bundle.get(key);
                    if (Config.NEED_LOG) Log.d(getClass().getName(), "key:" + key + ",object:" + value);
                }
            }
        }

        // A key missing from the saved state reads back as -1, the same value as "no request
        // pending", so an older saved state restores cleanly.
        if (savedInstanceState != null)
        {
            refreshAccessTokenRequestId = savedInstanceState.getLong(REFRESH_ACCESS_TOKEN_REQUEST_ID, -1);
            legacyLoginToOauthRequestId = savedInstanceState.getLong(LEGACY_LOGIN_TO_OAUTH_REQUEST_ID, -1);
            legacyToOauthFilesMigrationRequestId = savedInstanceState.getLong(LEGACY_TO_OAUTH_FILES_MIGRATION_REQUEST_ID,
                    -1);
            userMeRequestId = savedInstanceState.getLong(USER_ME_REQUEST_ID, -1);
            getUserInfoRequestId = savedInstanceState.getLong(USER_INFO_REQUEST_ID, -1);
            getRootFoldersRequestId = savedInstanceState.getLong(ROOTFOLDERS_REQUEST_ID, -1);
            getWebUrlsRequestId = savedInstanceState.getLong(WEBURLS_REQUEST_ID, -1);
            // check if requests still pending
            if (refreshAccessTokenRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(refreshAccessTokenRequestId))
            {
                // The executor no longer reports this command as pending, so its id is dropped. If
                // it stayed set, onResume would skip doHttpRequests and doRequest would return the
                // old id instead of sending the request again.
                refreshAccessTokenRequestId = -1;
            }
            if (legacyLoginToOauthRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(legacyLoginToOauthRequestId))
            {
                legacyLoginToOauthRequestId = -1;
            }
            if (legacyToOauthFilesMigrationRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(legacyToOauthFilesMigrationRequestId))
            {
                legacyToOauthFilesMigrationRequestId = -1;
            }
            if (userMeRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(userMeRequestId))
            {
                userMeRequestId = -1;
            }
            if (getUserInfoRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(getUserInfoRequestId))
            {
                getUserInfoRequestId = -1;
            }
            if (getRootFoldersRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(getRootFoldersRequestId))
            {
                getRootFoldersRequestId = -1;
            }
            if (getWebUrlsRequestId != -1
                    && !ElrovelApplication.getApplication().getCommandProcessExecutorHelper()
                            .isPending(getWebUrlsRequestId))
            {
                getWebUrlsRequestId = -1;
            }
            
        }
        ElrovelApplication application = (ElrovelApplication) getApplication();

        // The default of true makes a fresh install count as a first launch. The flag is written
        // back as false at once, so this branch runs a single time per install even if the user
        // leaves before logging in.
        if (Settings.get(this, "is_first_launch", true))
        {
            application.setFirstLaunch(true);
            Settings.put(this, "is_first_launch", false);

            // A remember-login key in the default shared preferences shows the app was used
            // before, so the welcome page is skipped and the login page opens directly.
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("preferences_login_remember_login"))
            {
                startLoginPage();
            }
            else
            {
                startWelcomePage();
            }
        }
        else if (Settings.isUserLegacyAuth(this)
                && !Settings.isUserAuthorized(this))
        {
            // Stored legacy credentials without OAuth authorization are converted first; on
            // success the handler goes straight to the user-info step.
            doLoginLegacyToOauthMigration();
        }
        else if (Settings.isUserAuthorized(this))
        {
            // The request started here stores its id, which makes the all-idle check at the end of
            // onResume false. That keeps onResume from starting the same step a second time right
            // after creation.
            doHttpRequests();
        }
        else
        {
            startLoginPage();
        }
    }

    @Override
    public void onResume()
    {
        // After recreation, the FragmentManager restores any progress dialog by its tag. A
        // restored dialog whose request id is now -1 is dismissed; otherwise it gets this
        // instance's cancel listener, because the listener fields belong to the new activity
        // object.
        super.onResume();
        // check if progress dialog still working
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LEGACY_LOGIN_TO_OAUTH_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            // Each match overwrites the dialog field, so if more than one tagged dialog were
            // present, only the last one found would stay held here.
            dialog = (ProgressFragmentDialog) fragment;
            if (legacyLoginToOauthRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelLegacyLoginToOauthRequestListener);
            }
        }

        fragment = getSupportFragmentManager().findFragmentByTag(LEGACY_TO_OAUTH_FILES_MIGRATION_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (legacyToOauthFilesMigrationRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelLegacyToOauthFilesMigrationRequestListener);
            }
        }

        fragment = getSupportFragmentManager().findFragmentByTag(REFRESH_ACCESS_TOKEN_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (refreshAccessTokenRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelRefreshAccessTokenRequestListener);
            }
        }
        
        fragment = getSupportFragmentManager().findFragmentByTag(USER_ME_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (userMeRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelUserMeRequestListener);
            }
        }

        fragment = getSupportFragmentManager().findFragmentByTag(USER_INFO_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (getUserInfoRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelUserInfoRequestListener);
            }
        }

        fragment = getSupportFragmentManager().findFragmentByTag(ROOTFOLDERS_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (getRootFoldersRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelGetRootfoldersRequestListener);
            }
        }
        
        fragment = getSupportFragmentManager().findFragmentByTag(WEBURLS_REQUEST_ID);
        if (fragment != null && fragment instanceof ProgressFragmentDialog)
        {
            dialog = (ProgressFragmentDialog) fragment;
            if (getWebUrlsRequestId == -1)
            {
                dismissDialog();
            }
            else
            {
                dialog.setOnCancelListener(onCancelWebUrlsRequestListener);
            }
        }

        // With no request pending, the chain is entered or resumed. doHttpRequests works out the
        // next step from the application flags. For example, if user info is reported present but
        // web URLs are not, it sends the web URLs request.
        if (legacyToOauthFilesMigrationRequestId == -1 && legacyLoginToOauthRequestId == -1 && refreshAccessTokenRequestId == -1
                && userMeRequestId == -1 && getUserInfoRequestId == -1 && getRootFoldersRequestId == -1 && getWebUrlsRequestId == -1)
        {
            doHttpRequests();
        }
    }

    private void startWizard()
    {
        // The splash finishes before the wizard is started. On a share intent with no usable
        // paths, a toast is shown and no activity is launched.
        finish();
        Intent intent = new Intent(this, WizardActivity.class);
        if (getIntent() != null)
        {
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                // A share intent that yields no path stops the navigation here, so the wizard
                // never opens with a missing or empty file list.
                ArrayList<String> filesPathsToShare = getFilesPathsToShare();
                if (filesPathsToShare != null && filesPathsToShare.size() > 0)
                {
                    intent.putStringArrayListExtra(FILES_PATHS_TO_SHARE, filesPathsToShare);
                }
                else
                {
                    Toast.makeText(this, R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        startActivity(intent);
    }
    
    private void startWelcomePage()
    {
        // Same share handling as the other routes: resolved paths go along under
        // FILES_PATHS_TO_SHARE, and an empty or null result ends the activity with an error toast.
        Intent intent = new Intent(this, WelcomePageActivity.class);
        if (getIntent() != null)
        {
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                ArrayList<String> filesPathsToShare = getFilesPathsToShare();
                if (filesPathsToShare != null && filesPathsToShare.size() > 0)
                {
                    intent.putStringArrayListExtra(FILES_PATHS_TO_SHARE, filesPathsToShare);
                }
                else
                {
                    Toast.makeText(this, R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        startActivity(intent);
        finish();
    }

    /**
     * Makes sure a UserSettings row exists for the current user, then opens the main page, or the
     * wizard when the row had to be made. A share intent is passed on with it.
     */
    private void startMainPage()
    {
        // The backup is scheduled each time this route is taken, before the settings lookup and
        // whether or not the user later lands on the wizard.
        BackupScheduler.scheduleBackup(this);
        List<UserSettings> settingsList = null;
        ElrovelApplication application = (ElrovelApplication) getApplication();
        try
        {
            Dao<UserSettings, Integer> dao = application.getDatabaseHelper().getUserSettingsDao();
            UserSettings settingsToFind = new UserSettings();
            // The settings row is looked up under the user sub stored in Settings.
            settingsToFind.setUserName(Settings.getUserSub(this));
            settingsList = dao.queryForMatchingArgs(settingsToFind);
            // This sits inside the same try, so the offline helper's DAO is not initialized if the
            // settings query throws.
            application.getOfflineHelper().initDao();
        }
        catch (SQLException e)
        {
            if (Config.NEED_LOG)
            {
                Log.d(getClass().getName(), "ERROR USER SETTINGS DAO");
                e.printStackTrace();
            }
        }
        if (Config.NEED_LOG) Log.d(getClass().getName(), "after init dao");
        // A failed query leaves the list null and is handled like a missing row. Default settings
        // are written and the wizard opens instead of the main page.
        if (settingsList == null || settingsList.size() == 0)
        {
            initUserSettings();
            startWizard();
            return;
        }

        Intent intent = new Intent(this, MainPageActivity.class);
        if (getIntent() != null)
        {
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                if (Config.NEED_LOG) Log.d(getClass().getName(), "startMainPage, action send");
                ArrayList<String> filesPathsToShare = getFilesPathsToShare();
                if (filesPathsToShare != null && filesPathsToShare.size() > 0)
                {
                    if (Config.NEED_LOG) Log.d(getClass().getName(), "startMainPage, action send putStringArrayListExtra,filesPathsToShare.size():"+filesPathsToShare.size());
                    intent.putStringArrayListExtra(FILES_PATHS_TO_SHARE, filesPathsToShare);
                }
                else
                {
                    if (Config.NEED_LOG) Log.d(getClass().getName(), "startMainPage, action send external_files_save_error");
                    Toast.makeText(this, R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            else 
            {
                if (Config.NEED_LOG) Log.d(getClass().getName(), "startMainPage, not action send");
            }
        }
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainPageActivity in the task is reused.
        // Activities above it are cleared and it receives this intent via onNewIntent rather than
        // being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }   

    /**
     * Opens the OAuth web-view login. It is reached from onCreate, from the welcome start button,
     * and as the fallback for a user who is not authorized.
     */
    @Override
    public void startLoginPage()
    {
        Intent intent = new Intent(this, LoginOAuthWebviewActivity.class);
        if (getIntent() != null)
        {
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                ArrayList<String> filesPathsToShare = getFilesPathsToShare();
                if (filesPathsToShare != null && filesPathsToShare.size() > 0)
                {
                    intent.putStringArrayListExtra(FILES_PATHS_TO_SHARE, filesPathsToShare);
                }
                else
                {
                    Toast.makeText(this, R.string.external_files_save_error, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        startActivity(intent);
        finish();
    }
    
    /**
     * Turns one shared URI into a local file path and appends it to the list. It first reads the
     * media DATA column; if no cursor comes back, it uses the URI's own path when that names an
     * existing file. Any throwable in that first attempt switches to copying the content into the
     * user's temp attachments folder. Files inside the app data directory are never added by the
     * first attempt.
     */
    private void addUriToPath(Uri uri,List<String> filesPathsList)
    {
        ElrovelApplication application = (ElrovelApplication) getApplication();
        if (Config.NEED_LOG) Log.d(getClass().getName(), "pathFromUri1:"+uri.toString());
        Cursor cursor = null;
        try
        {
            ContentResolver contentResolver = getContentResolver();
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = contentResolver.query(uri, proj, null, null, null);
            if (cursor != null)
            {
                // The moveToFirst result is not checked. An empty cursor, or a null DATA value
                // passed to File, throws, and that routes the URI into the copying branch below.
                cursor.moveToFirst();
                String path = cursor.getString(0);
                File file = new File(path);
                if (file.exists() && !isInsideAppDataDir(file))
                {
                    filesPathsList.add(path);
                }
            }
            else if (new File(uri.getPath()).exists() && !isInsideAppDataDir(new File(uri.getPath())))
            {
                filesPathsList.add(uri.getPath());
            }
        }
        catch (Throwable t)
        {
            // no readable path: copy the content into the temp attachments folder
            if (Config.NEED_LOG) t.printStackTrace();
            try
            {
                String fileName = Utils.getContentName(getContentResolver(), uri);
                if (fileName != null)
                {
                    if (Config.NEED_LOG) Log.d(getClass().getName(), "fileName of attachment:" + fileName);
                    // Finds a free target path. If temp/name exists, it tries temp/1/name,
                    // temp/2/name and so on, creating each numbered folder. For example, "a.pdf"
                    // already present in temp and temp/1 is saved as temp/2/a.pdf.
                    boolean isExists = true;
                    int counter = 1;
                    String outputPath = application.getTempPathForAttachmentsForUser()
                            + "/" + Utils.getSafeStringToUseItAsFileName(fileName);
                    while (isExists)
                    {
                        File outputFile = new File(outputPath);
                        if (!outputFile.exists())
                        {
                            isExists = false;
                        }
                        else
                        {
                            String outputDir = application.getTempPathForAttachmentsForUser() + "/"
                                    + counter;
                            File dir = new File(outputDir);
                            if (!dir.exists()) dir.mkdirs();
                            outputPath = outputDir + "/" + Utils.getSafeStringToUseItAsFileName(fileName);
                            counter++;
                        }
                    }
                    // The path is added only when saving reports success, so a failed copy leaves
                    // the list unchanged and the caller may see an empty list.
                    if (Utils.saveFileFromEmailAttachment(getContentResolver(), uri, outputPath))
                    {
                        filesPathsList.add(outputPath);
                    }
                }
            }
            catch (Throwable e)
            {
                if (Config.NEED_LOG) e.printStackTrace();
            }
        }
        finally
        {
            // Runs after either branch, so the cursor from the first attempt is closed even when
            // the copy path was taken.
            if (cursor != null) cursor.close();
        }
    }
    
    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. Appending
     * the separator keeps a sibling such as ".../dataX" from matching ".../data". An IOException
     * counts as inside, so the file is left out.
     */
    private boolean isInsideAppDataDir(File file)
    {
        try
        {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        }
        catch (IOException e)
        {
            return true;
        }
    }

    /**
     * Returns null when there is no intent, the action is not a send, or no EXTRA_STREAM is
     * present. Returns an empty list when no URI could be resolved. Every caller treats both cases
     * as the same error and finishes with a toast.
     */
    private ArrayList<String> getFilesPathsToShare()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // A list already stored under FILES_PATHS_TO_SHARE is returned as it is, without
            // resolving or copying any URI again.
            if (intent.hasExtra(FILES_PATHS_TO_SHARE)) return intent.getStringArrayListExtra(FILES_PATHS_TO_SHARE);
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
                    && bundle.containsKey(Intent.EXTRA_STREAM))
            {
                Object extra = bundle.get(Intent.EXTRA_STREAM);
                if (extra != null)
                {
                    ArrayList<String> filesPathsList = new ArrayList<String>();
                    // A single-item send carries one Uri, which implements Parcelable. A multiple
                    // send carries an ArrayList, which does not, so each kind lands in its own
                    // branch.
                    if (extra instanceof Parcelable)
                    {
                        Uri uri = (Uri) extra;
                        addUriToPath(uri, filesPathsList);                        
                    }
                    else if (extra instanceof ArrayList<?>)
                    {
                        @SuppressWarnings("unchecked")
                        ArrayList<Uri> uris = (ArrayList<Uri>) extra;
                        for (Uri uri : uris)
                        {
                            if (Config.NEED_LOG) Log.d(getClass().getName(), "pathFromUri1:"+uri.toString());
                            addUriToPath(uri, filesPathsList);
                        }
                    }
                    // This list can be empty when every URI failed both the path lookup and the
                    // copy.
                    return filesPathsList;
                }
            }
        }
        return null;
    }

    @Override
    public void onClick(View view)
    {
        // The welcome start button leads to the login page; other views are ignored.
        if (view.getId() == R.id.welcome_page_start_button)
        {
            startLoginPage();
        }
    }

    public void dismissDialog()
    {
        // Does nothing when no dialog is held. Clearing the field lets doRequest build a new
        // dialog the next time one is needed.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Picks the first unfinished step from stored credentials and application flags. Each branch
     * needs the previous step's flag, so one call sends at most one request, and the result
     * handlers then call the following step directly. Order: legacy login, token refresh, user
     * info, web URLs, root folders, user-me, then a files migration if a legacy username is
     * stored, else the main page. If no branch matches, nothing is sent.
     */
    private void doHttpRequests()
    {
        ElrovelApplication application = ElrovelApplication.getApplication();
        // Stored username, password and remember-me together take priority over every other step
        // and restart the chain with the legacy login conversion.
        if (!TextUtils.isEmpty(Settings.getUsername(this)) && !TextUtils.isEmpty(Settings.getPassword(this)) && Settings.getRememberMe(this)) {
            doLoginLegacyToOauthMigration();
        }
        else if (!application.isUserAuth() && Settings.isUserAuthorized(this)) {
            doRefreshTokenRequest();
        }
        else if (!application.isUserInfo() && application.isUserAuth()) {
            doGetUserInfoRequest();
        }
        else if (!application.getIsWebUrls() && application.isUserInfo()) {
            doGetWebUrlsRequest();
        }
        else if (!application.isRootFolders() && application.getIsWebUrls()) {
            doGetRootfoldersRequest();
        }
        else if (!application.isUserMeAccountInfo() && application.isRootFolders()) {
            doGetUserMeRequest();
        }
        else if (application.isUserMeAccountInfo())
        {
            if (!TextUtils.isEmpty(Settings.getLegacyUsername(this))) {
                doLegacyToOauthFilesMigration();
            }
            else{
                startMainPage();
            }
        }
    }

    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle bundle)
    {
        // The base class handles the result first. A result is dispatched here only when its id
        // equals the pending field and its intent action matches the action sent, so results for
        // ids that were cancelled or already reset are ignored.
        super.onServiceResult(requestId, intent, resultCode, bundle);
        if (Config.NEED_LOG) LOG.trace("onServiceResult requestId:" + requestId + ",resultCode:" + resultCode);
        if (requestId == legacyLoginToOauthRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.LOGIN_LEGECY_TO_OAUTH"))
        {
            handleLegacyLoginToOauthResult(resultCode, bundle);
        }
        else if (requestId == legacyToOauthFilesMigrationRequestId && intent != null
                 && intent.getAction() != null
                 && intent.getAction().equals("action.LEGACY_TO_OAUTH_MIGRATION"))
         {
             handleLegacyToOauthFilesMigration(resultCode, bundle);
         }
        else if (requestId == refreshAccessTokenRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.REFRESH_ACCESS_TOKEN"))
        {
            handleRefreshAccessTokenResult(resultCode, bundle);
        }
        else if (requestId == getUserInfoRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.USER_INFO"))
        {
            handleUserInfoResult(resultCode, bundle);
        }
        else if (requestId == getRootFoldersRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.ROOT_FOLDERS"))
        {
            handleRootFoldersResult(resultCode, bundle);
        }
        else if (requestId == getWebUrlsRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.WEB_URLS"))
        {
            handleWebUrlsResult(resultCode, bundle);
        }
        else if (requestId == userMeRequestId && intent != null
                && intent.getAction() != null
                && intent.getAction().equals("action.USER_ME"))
        {
            handleUserMeResult(resultCode, bundle);
        }
    }

    // result codes of the service: 1 = success, -1 = failure
    private void handleLegacyLoginToOauthResult(int resultCode, Bundle bundle)
    {
        // Success skips the token refresh and continues straight with the user-info request. The
        // id is reset after the switch for any result code, so the step can be sent again later.
        if (Config.NEED_LOG) LOG.trace("LegacyLoginToOauth onServiceResult");
        ElrovelApplication application = (ElrovelApplication) getApplication();
        switch (resultCode)
        {
            case Command.RESULT_SUCCESSFUL:
                doGetUserInfoRequest();
                break;
            case Command.RESULT_FAILURE:
                dismissDialog();
                application.handleErrors(this, "action.LOGIN_LEGECY_TO_OAUTH", bundle);
                break;
        }
        legacyLoginToOauthRequestId = -1;
    }

    private void handleLegacyToOauthFilesMigration(int resultCode, Bundle bundle)
      {
          // Final step when a legacy username is stored. On success the main page opens; on
          // failure the dialog is closed and the error is passed to the application.
          if (Config.NEED_LOG) LOG.trace("LegacyToOauthFiles onServiceResult");
          ElrovelApplication application = (ElrovelApplication) getApplication();
          switch (resultCode)
          {
              case Command.RESULT_SUCCESSFUL:
                  startMainPage();
                  break;
              case Command.RESULT_FAILURE:
                  dismissDialog();
                  application.handleErrors(this, "action.LOGIN_LEGECY_TO_OAUTH", bundle);
                  break;
          }
          legacyToOauthFilesMigrationRequestId = -1;
      }

    private void handleRefreshAccessTokenResult(int resultCode, Bundle bundle)
    {
        // On failure, the dialog is dismissed and an empty value is stored under "_password"
        // before the application handles the login error.
        if (Config.NEED_LOG) LOG.trace("refreshAccessToken onServiceResult");
        ElrovelApplication application = (ElrovelApplication) getApplication();
        switch (resultCode)
        {
            case Command.RESULT_SUCCESSFUL:
                doGetUserInfoRequest();
                break;
            case Command.RESULT_FAILURE:
                dismissDialog();
                Settings.put(this, "_password", "");
                application.handleErrors(this, "action.LOGIN_OAUTH", bundle);
                break;
        }
        refreshAccessTokenRequestId = -1;
    }

    private void handleUserInfoResult(int resultCode, Bundle bundle)
    {
        // The bundle may be null. The base URL is stored only when it is non-empty, so an empty
        // result keeps any value saved earlier, and the chain still moves on to web URLs.
        switch (resultCode)
        {
            case Command.RESULT_SUCCESSFUL:
                String baseUrl = null;
                if (bundle != null)
                {
                    baseUrl = (String) bundle.get("baseUrl");
                }
                if (Config.NEED_LOG) LOG.trace("getBackEndUrlRequest onServiceResult baseUrl:" + baseUrl);

                if (!TextUtils.isEmpty(baseUrl))
                    Settings.put(this, "_base_url", baseUrl);
                doGetWebUrlsRequest();
                break;
            case Command.RESULT_FAILURE:
                dismissDialog();
                ElrovelApplication.getApplication().handleErrors(this,
                        "action.USER_INFO", bundle);
                break;
        }
        getUserInfoRequestId = -1;
    }

    private void handleRootFoldersResult(int resultCode, Bundle bundle)
    {
        // Unlike the other handlers, this one logs without checking the logging flag and has an
        // explicit default branch, which only logs.
        LOG.trace("handleRootFoldersResult: " + resultCode);
        switch (resultCode)
        {
            case Command.RESULT_FAILURE:
                LOG.trace("handleRootFoldersResult: Failure");
                dismissDialog();
                ElrovelApplication.getApplication().handleErrors(
                        this, "action.ROOT_FOLDERS", bundle);
                break;
            case Command.RESULT_SUCCESSFUL:
                // The root folder list is read from the bundle under the action name and handed to
                // the application as is, even when it is null; the log line then prints "NULL".
                ArrayList rootFolders = bundle.getParcelableArrayList("action.ROOT_FOLDERS");
                ElrovelApplication.getApplication().setRootFolders(rootFolders);
                LOG.trace("handleRootFoldersResult: Success SetRootFolders. Size:"
                            + (rootFolders == null ? "NULL" : rootFolders.size()));
                doGetUserMeRequest();
                break;
            default:
                LOG.trace("handleRootFoldersResult: OTHER");
                break;
        }
        getRootFoldersRequestId = -1;
    }
    
    private void handleWebUrlsResult(int resultCode, Bundle bundle)
    {        
        // Success passes nothing on; it only moves the chain to the root folders request.
        switch (resultCode)
        {
            case Command.RESULT_SUCCESSFUL:
                doGetRootfoldersRequest();
                break;
            case Command.RESULT_FAILURE:
                dismissDialog();
                ElrovelApplication.getApplication().handleErrors(this,
                        "action.WEB_URLS", bundle);
                break;
        }
        getWebUrlsRequestId = -1;
    }

    private void handleUserMeResult(int resultCode, Bundle bundle)
    {
        // A success result without the user-me parcelable in the bundle only resets the id, so the
        // chain does not move forward from here.
        switch (resultCode)
        {
            case Command.RESULT_SUCCESSFUL:
                if (bundle.containsKey("extra.USER_ME_INFO_PARCELABLE"))
                {
                    UserMeAccountInfo userMeAccountInfo = (UserMeAccountInfo) bundle
                            .getParcelable("extra.USER_ME_INFO_PARCELABLE");
                    ElrovelApplication.getApplication().setUserMeAccountInfo(userMeAccountInfo);
                    // Setting this flag means a later doHttpRequests call goes straight to the
                    // final branch instead of asking for user-me again.
                    ElrovelApplication.getApplication().setIsUserMeAccountInfo(true);
                    if (!TextUtils.isEmpty(Settings.getLegacyUsername(this)))
                    {
                        doLegacyToOauthFilesMigration();
                    }
                    else
                    {
                        startMainPage();
                    }
                }
                break;
            case Command.RESULT_FAILURE:
                dismissDialog();
                ElrovelApplication.getApplication().handleErrors(this,
                        "action.USER_ME", bundle);
                break;
        }
        userMeRequestId = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // All seven ids are saved, -1 included. onCreate reads them back and drops any the
        // executor no longer reports as pending.
        super.onSaveInstanceState(outState);
        outState.putLong(LEGACY_LOGIN_TO_OAUTH_REQUEST_ID, legacyLoginToOauthRequestId);
        outState.putLong(LEGACY_TO_OAUTH_FILES_MIGRATION_REQUEST_ID, legacyToOauthFilesMigrationRequestId);
        outState.putLong(USER_ME_REQUEST_ID, userMeRequestId);
        outState.putLong(REFRESH_ACCESS_TOKEN_REQUEST_ID, refreshAccessTokenRequestId);
        outState.putLong(USER_INFO_REQUEST_ID, getUserInfoRequestId);
        outState.putLong(WEBURLS_REQUEST_ID, getWebUrlsRequestId);
        outState.putLong(ROOTFOLDERS_REQUEST_ID, getRootFoldersRequestId);
    }

    private void doLoginLegacyToOauthMigration()
      {
          Bundle bundle = new Bundle();
          // The legacy login request gets the stored username and password in its bundle; the
          // other steps send an empty bundle.
          bundle.putString("username", Settings.getUsername(this));
          bundle.putString("password", Settings.getPassword(this));
          legacyLoginToOauthRequestId = doRequest("action.LOGIN_LEGECY_TO_OAUTH", bundle, legacyLoginToOauthRequestId,
                  LEGACY_LOGIN_TO_OAUTH_REQUEST_ID,
                  onCancelLegacyLoginToOauthRequestListener);
      }
    private void doLegacyToOauthFilesMigration()
       {
           Bundle bundle = new Bundle();
           legacyToOauthFilesMigrationRequestId = doRequest("action.LEGACY_TO_OAUTH_MIGRATION", bundle, legacyToOauthFilesMigrationRequestId,
                   LEGACY_TO_OAUTH_FILES_MIGRATION_REQUEST_ID,
                   onCancelLegacyToOauthFilesMigrationRequestListener);
       }
    private void doGetUserMeRequest()
    {
        Bundle bundle = new Bundle();
        userMeRequestId = doRequest("action.USER_ME", bundle, userMeRequestId,
                USER_ME_REQUEST_ID,
                onCancelUserMeRequestListener);
    }
    
    private void doRefreshTokenRequest()
    {
        Bundle bundle = new Bundle();
        refreshAccessTokenRequestId = doRequest("action.REFRESH_ACCESS_TOKEN", bundle,
                refreshAccessTokenRequestId, REFRESH_ACCESS_TOKEN_REQUEST_ID,
                onCancelRefreshAccessTokenRequestListener);
    }

    private void doGetUserInfoRequest()
    {
        Bundle bundle = new Bundle();
        getUserInfoRequestId = doRequest("action.USER_INFO", bundle, getUserInfoRequestId,
                USER_INFO_REQUEST_ID,
                onCancelUserInfoRequestListener);
    }

    private void doGetRootfoldersRequest()
    {
        Bundle bundle = new Bundle();
        getRootFoldersRequestId = doRequest("action.ROOT_FOLDERS", bundle,
                getRootFoldersRequestId, ROOTFOLDERS_REQUEST_ID,
                onCancelGetRootfoldersRequestListener);
    }
    
    private void doGetWebUrlsRequest()
    {
        Bundle bundle = new Bundle();
        getWebUrlsRequestId = doRequest("action.WEB_URLS", bundle, getWebUrlsRequestId,
                WEBURLS_REQUEST_ID,
                onCancelWebUrlsRequestListener);
    }

    /**
     * Sends the command only when the id passed in is negative; otherwise it returns the existing
     * id so a repeated call makes no duplicate. Only the token refresh action shows a progress
     * dialog, under its tag so onResume can find it. Later steps in the chain run while that
     * dialog is still showing, until a failure dismisses it or the activity finishes.
     */
    private long doRequest(String actionName, Bundle bundle, long requestId, String fragmentTag,
            ProgressFragmentDialog.OnCancelDialogListener onCancelListener)
    {
        Log.d("SplashScreenActivity", "doRequest in " + actionName + " : " + requestId);
        if (Config.NEED_LOG) LOG.trace("doRequest in " + actionName + " : " + requestId);
        if (requestId < 0)
        {
            requestId = ElrovelApplication.getApplication().getCommandProcessExecutorHelper().executeCommand(
                    actionName, bundle, true);
        }
        if (actionName.equals("action.REFRESH_ACCESS_TOKEN"))
        {
            // Any dialog already held is dismissed first, so one progress dialog at most is shown.
            dismissDialog();
            if (dialog == null)
            {
                dialog = Utils.createProgressDialog(this, fragmentTag);
            }
            dialog.setCancelable(isDialogCancelable);
            dialog.setOnCancelListener(onCancelListener);
            if (dialog != null)
            {
                dialog.show(getSupportFragmentManager(), fragmentTag);
            }
        }
        if (Config.NEED_LOG) LOG.trace("doRequest out " + actionName + " : " + requestId);
        return requestId;
    }
    /**
     * Writes the default preferences onto the user's settings row, found by the sub stored under
     * "_usersub", creating the row when none exists. An existing row is overwritten with the same
     * defaults, so choices saved in it are reset. It also marks the application as being on its
     * first launch.
     */
    public void initUserSettings()
    {
    	ElrovelApplication application = (ElrovelApplication) getApplication();
    	try
    	{
    		Dao<UserSettings, Integer> dao = application.getDatabaseHelper().getUserSettingsDao();
    		UserSettings settingsToFind = new UserSettings();

    		String subId = Settings.get(SplashScreenActivity.this, "_usersub");
            settingsToFind.setUserName(subId);
    		
    		// find user settings
    		List<UserSettings> settingsList = dao.queryForMatchingArgs(settingsToFind);
    		boolean isNewRecord = false;

    		if (Config.NEED_LOG) Log.d(getClass().getName(), "initUserSettings,userName:"+settingsToFind.getUserName());
    		if (settingsList != null && settingsList.size() > 0) 
    		{
    			// When several rows match, only the first is updated.
    			settingsToFind = settingsList.get(0);
    		}
    		else
    		{
    			isNewRecord = true;
    		}
    		settingsToFind.setCameraUpload(true);
    		settingsToFind.setUploadAllMedia(false);
    		settingsToFind.setUploadWithCellularData(false);
    		settingsToFind.setUploadImages(true);
    		settingsToFind.setUploadVideos(true);
    		settingsToFind.setShowProgressInNotification(true);
    		settingsToFind.setGroupByKind(false);
    		settingsToFind.setViewTypeIsList(false);
    		settingsToFind.setSortType(UserSettings.SortType.NAME);
    		settingsToFind.setSortAsc(true);
    		settingsToFind.setShowFileTypesAll(true);

    		if (isNewRecord)
    		{
    			// new record
    			dao.create(settingsToFind);
    			if (Config.NEED_LOG) Log.d(getClass().getName(), "initUserSettings,create user settings");
    		}
    		else
    		{
    			//update of existing record
    			dao.update(settingsToFind);
    			if (Config.NEED_LOG) Log.d(getClass().getName(), "initUserSettings,update user settings");
    		}
            application.setFirstLaunch(true);
    	}
    	catch (SQLException e)
    	{
    		// A database error is only printed. startMainPage still goes on to open the wizard
    		// afterwards.
    		e.printStackTrace();
    	}
    }
    

}
