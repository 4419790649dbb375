/*
 * Opens a file in an app the user picks, as a background intent service. Callers build the start
 * intent with prepareIntent. onHandleIntent then runs on the service's worker thread: it turns the
 * path into a content URI from this app's FileProvider, grants read access to every app the query
 * returns, and starts a chooser. If starting it throws ActivityNotFoundException, a toast is shown
 * through a main-thread handler.
 */
package com.elrovel.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.utils.Utils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenWithService extends IntentService {
    private static final String PARAM_FILEPATH = "PARAM_FILEPATH";

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Bound to the main Looper because onHandleIntent runs on a worker thread, and the toast must
     * be shown from the main thread.
     */
    private Handler handler;

    public OpenWithService() {
        super("Open With Service");
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The file path is the only extra; without it, onHandleIntent does nothing.
     */
    public static Intent prepareIntent(Context context, String filePath) {
        Intent intent = new Intent(context, OpenWithService.class);
        intent.putExtra(PARAM_FILEPATH, filePath);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = null;
        if (intent.hasExtra(PARAM_FILEPATH)) {
            filePath = intent.getStringExtra(PARAM_FILEPATH);
        }

        if (filePath != null) {
            if (Config.NEED_LOG) {
                LOG.trace("onHandleIntent filePath: " + filePath);
            }
            startIntent(filePath);
        } else {
            if (Config.NEED_LOG) {
                LOG.trace("onHandleIntent filePath: null");
            }
        }
    }

    /**
     * The path must lie under a folder declared for this app's FileProvider, or getUriForFile
     * throws.
     */
    private void startIntent(String filePath) {
        File file = new File(filePath);
        if (file != null) {
            PackageManager packageManager = getPackageManager();
            String type = Utils.getMimeType(this, file.getPath());
            Uri uri = getUriForFile(this, file);
            Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri),
                    getResources().getString(R.string.action_button_open_with));
            // The wrapper's action is reset to ACTION_VIEW and it carries the URI and MIME type,
            // so the activity query below matches viewers of that type.
            chooserIntent.setAction(android.content.Intent.ACTION_VIEW);
            chooserIntent.setDataAndType(uri, type);
            // NEW_TASK is required when starting an activity from a service context; the grant
            // flags apply to the app that receives the intent.
            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Each matching app is granted read access explicitly. Write access goes only to the
            // app that opens the file, through the flags set on the intent, and ends with its
            // activity.
            List<ResolveInfo> resInfoList = packageManager
                    .queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                LOG.trace("startIntent error: " + e.getMessage());
                e.printStackTrace();

                handler.post(() -> {
                    Toast.makeText(OpenWithService.this,
                            getResources().getString(R.string.file_is_not_supported),
                            Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    /**
     * The authority is the package name plus ".provider" and must match the FileProvider declared
     * for this app; e.g. package "a.b" uses "a.b.provider".
     */
    private Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + ".provider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    @Override
    public void onCreate() {
        if (Config.NEED_LOG) {
            LOG.trace("onCreate");
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (Config.NEED_LOG) {
            LOG.trace("onDestroy");
        }
        super.onDestroy();
    }
}
