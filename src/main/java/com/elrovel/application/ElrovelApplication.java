/*
 * Application object that, when the process starts, builds the shared OkHttp client, the Logback
 * file logging, three image loaders, the command and download executors, the backup and offline
 * helpers and a notification channel, then exposes them through getters. onCreate fixes the order:
 * the HTTP client comes first, then, for an authorized user, the root folders from the stored
 * session. Logback must be configured before LOG is used, and the delayed office-file watch is
 * scheduled last. The class also holds process-wide session state: synchronized flags for loaded
 * login data, cached root folders, folders per PathType and a long-keyed object store for passing
 * objects between components. Progress from every response body of the shared client goes to all
 * registered listeners, and prepareLogout resets this state and, when asked, the stored session.
 */
package com.elrovel.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.ViewConfiguration;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.database.DatabaseHelper;
import com.elrovel.dev.R;
import com.elrovel.fileservice.OfficeFileWatchService;
import com.elrovel.fragments.PathType;
import com.elrovel.model.Folder;
import com.elrovel.model.RootFolder;
import com.elrovel.model.SGSession;
import com.elrovel.model.UserMeAccountInfo;
import com.elrovel.model.WebUrlsData;
import com.elrovel.service.BackupHelper;
import com.elrovel.service.CommandProcessExecutor;
import com.elrovel.service.CommandProcessExecutorHelper;
import com.elrovel.service.DownloadExecutor;
import com.elrovel.service.DownloadExecutorHelper;
import com.elrovel.service.OfflineHelper;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.http.OkHttpDownloadProgressListener;
import com.elrovel.service.http.ProgressResponseBody;
import com.elrovel.settings.Settings;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.NetworkUtility;
import com.elrovel.utils.PermissionUtils;
import com.elrovel.utils.StartPageGalleryLoader;
import com.elrovel.utils.ThumbnailsDownloader;
import com.elrovel.utils.Utils;
import com.elrovel.wifi.ConnectivityActionReceiver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements LifecycleObserver so that, once registered with ProcessLifecycleOwner at the end of
 * onCreate, onAppForegrounded runs each time the app comes to the foreground; as an
 * OnServiceResultListener it only logs results.
 */
@SuppressWarnings("rawtypes")
public class ElrovelApplication extends Application implements OnServiceResultListener, LifecycleObserver {

    public static final int RESULT_CLOSE_ALL = 1001;

    /**
     * Delay in milliseconds (5 s) between initOfficeFileWatchService and the run of
     * fileWatchRunner, passed to Handler.postDelayed.
     */
    private static final int OFFICE_FILE_WATCH_DELAY = 5000;

    private DatabaseHelper databaseHelper = null;
    private CommandProcessExecutor commandProcessExecutor;
    private CommandProcessExecutorHelper commandProcessExecutorHelper;
    private DownloadExecutor downloadExecutor;
    private DownloadExecutorHelper downloadExecutorHelper;
    private BackupHelper backupHelper;
    private OfflineHelper offlineHelper;
    private Config config;


    /**
     * One list instance for the whole process: loading, setting and logout clear and refill it in
     * place, so a caller holding the list from getRootFolders sees later changes.
     */
    private ArrayList<RootFolder> rootFolders = new ArrayList<>();
    private boolean isFirstLaunch = false;
    private ThumbnailsDownloader thumbDownloader;
    /**
     * Last key handed out by addData(Object); null until the first such call, which is why the
     * first generated key is 0.
     */
    private Long maxKey;
    /**
     * Object store keyed by long; all access goes through the synchronized addData, getData,
     * removeData and clearData.
     */
    private LongSparseArray<Object> globalData = new LongSparseArray<>();
    /**
     * Folder last set for each PathType; unlike globalData its accessors are not synchronized, and
     * clearPaths empties it on logout.
     */
    private HashMap<PathType, Folder> paths = new HashMap<>();

    /**
     * Assigned in onCreate only after configureLogbackDirectly; methods that log without a
     * Config.NEED_LOG check dereference it, so they must not run before that point.
     */
    private Logger LOG;

    private WebUrlsData webUrls = null;

    /**
     * Flags recording which pieces of login data are loaded; their accessors are synchronized and
     * prepareLogout sets every one back to false.
     */
    private boolean isUserAuth = false;
    private boolean isRootFolders = false;
    private boolean isWebUrls = false;
    private boolean isUserInfo = false;
    private boolean isUserMeAccountInfo = false;
    private UserMeAccountInfo userMeAccountInfo;

    /**
     * Built once by initHttpClient at the start of onCreate and shared through getOkHttpClient.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created while the Application object is constructed on the main thread, so runnables posted
     * to it, such as fileWatchRunner, run on the main looper.
     */
    private Handler handler = new Handler();

    /**
     * Listeners for progress of every response body read through okHttpClient; copy-on-write lets
     * listeners be added or removed on other threads while update iterates.
     */
    private CopyOnWriteArrayList<OkHttpDownloadProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    /**
     * The one listener handed to each ProgressResponseBody; it forwards every update to all
     * current entries of progressListeners, so a listener sees progress of all downloads, not only
     * its own.
     */
    private OkHttpDownloadProgressListener okHttpProgressListener = new OkHttpDownloadProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
            for (OkHttpDownloadProgressListener progressListener : progressListeners) {
                progressListener.update(bytesRead, contentLength, done);
            }
        }
    };

    /**
     * Runs once, OFFICE_FILE_WATCH_DELAY ms after initOfficeFileWatchService posts it; auth is
     * checked at run time, so nothing starts if the user is not authorized by then.
     */
    private Runnable fileWatchRunner = new Runnable() {

        @Override
        public void run()
        {
            if (Utils.isUserAuth(ElrovelApplication.this)) {
                LOG.trace("fileWatchRunner getBackupHelper().start()");
                getBackupHelper().start();
                OfficeFileWatchService.startSelf(ElrovelApplication.this);
            }
        }
    };

    /**
     * Set at the start of onCreate and volatile so other threads see the assignment;
     * getApplication returns null before that.
     */
    private static volatile ElrovelApplication instance;

    public static ElrovelApplication getApplication()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        // Built before everything else in onCreate, so getOkHttpClient returns a client once this
        // line has run.
        initHttpClient();

        // For an authorized user, root folders are read from the stored session at once; this
        // opens the database through getDatabaseHelper.
        if(Settings.isUserAuthorized(this))
        {
            loadRootFolders();
        }


        // Sets the private ViewConfiguration field sHasPermanentMenuKey to false by reflection, so
        // hasPermanentMenuKey reports no hardware menu key; any failure, such as the field not
        // existing, is swallowed and the default stays.
        try
        {
            // The local name config shadows the Config field here and again for the image loader
            // configuration below, which is why the field is written as this.config.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(f != null)
            {
                f.setAccessible(true);
                f.setBoolean(config, false);
            }
        }
        catch(Exception e)
        {
            // ignore
        }


        try {
            // Loads AsyncTask here on the main thread, so its static initialization runs during
            // onCreate rather than on whichever thread first touches it.
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Created before the api_key lookup below, which reads from it.
        if (this.config == null)
        {
            this.config = new Config(this);
        }

        // Logback is reset and reconfigured before LOG is fetched, so the logger writes to the
        // rolling log file set up there.
        configureLogbackDirectly();
        LOG = LoggerFactory.getLogger(ElrovelApplication.class.getName());
        if (Config.NEED_LOG) LOG.trace("onCreate");
        if (Config.NEED_LOG) {
            // With Config.NEED_LOG on, a watchdog thread logs application-not-responding stack
            // traces; setIgnoreDebugger(true) keeps it reporting while a debugger is attached.
            new ANRWatchDog().setIgnoreDebugger(true).setANRListener(new ANRWatchDog.ANRListener() {

                @Override
                public void onAppNotResponding(ANRError error) {
                    LOG.trace("ANR detected:", error.fillInStackTrace());
                    LOG.trace("ANR detected message: {}", error.getMessage());
                }
            }).start();
        }


        // Each executor is created and init() is called before its helper wraps it; the null
        // checks leave an existing instance in place.
        if (commandProcessExecutorHelper == null) {
            commandProcessExecutor = new CommandProcessExecutor(this);
            commandProcessExecutor.init();
            commandProcessExecutorHelper = new CommandProcessExecutorHelper(this
                    , commandProcessExecutor);

        }

        // A stored api_key is passed to ServerUrls only when present; a null setting leaves
        // ServerUrls unchanged.
        String apiKey = this.config.getSetting("api_key");
        if (apiKey != null)
        {
            ServerUrls.setApiKey(apiKey);
        }

        if (downloadExecutorHelper == null) {
            downloadExecutor = new DownloadExecutor(this);
            downloadExecutor.init();
            downloadExecutorHelper = new DownloadExecutorHelper(this
                    , downloadExecutor);

        }

        if (backupHelper == null) {
            backupHelper = new BackupHelper(this);
        }
        if (thumbDownloader == null) {

            // The default_thumbnail drawable passed here is the same one the general image loader
            // shows as its stub image below.
            thumbDownloader = new ThumbnailsDownloader(this, getResources().getDrawable(
                    R.drawable.default_thumbnail));
        }

        if (offlineHelper == null) {
            offlineHelper = new OfflineHelper(this);
        }

        // create default options and image loader configuration

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Create global configuration and initialize ImageLoader with this configuration

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_thumbnail)

                .cacheInMemory()
                .resetViewBeforeLoading()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(0)
                .displayer(new SimpleBitmapDisplayer())


                .build();


        // Three loaders are configured below, each with its own memory cache: 3 MB (3 * 1024 *
        // 1024 = 3,145,728 bytes) for the general loader, 4 MB for the start page gallery and 64
        // MB for media; LruMemoryCache is used from Gingerbread on and LRULimitedMemoryCache
        // before it.
        MemoryCacheAware<String, Bitmap> memoryCache;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCache = new LruMemoryCache(3 * 1024 * 1024);
        } else {
            memoryCache = new LRULimitedMemoryCache(3 * 1024 * 1024);
        }

        // General loader: decoded images kept in memory are capped at 1280x1024, only one size per
        // image URI is cached, and requests run oldest first (FIFO) on 3 threads at priority 4
        // (NORM_PRIORITY - 1).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCache(memoryCache)
                .memoryCacheExtraOptions(1280, 1024)
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .enableLogging()
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        imageLoader.init(config);
        imageLoader.handleSlowNetwork(true);

        StartPageGalleryLoader startPageGalleryLoader = StartPageGalleryLoader.getInstance();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCache = new LruMemoryCache(4 * 1024 * 1024);
        } else {
            memoryCache = new LRULimitedMemoryCache(4 * 1024 * 1024);
        }

        // The start page gallery loader serves the newest requests first (LIFO), so the latest
        // requested images load ahead of older queued ones; it sets no default display options.
        ImageLoaderConfiguration startPageGalleryLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
                .memoryCache(memoryCache)
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .enableLogging()
                .build();

        startPageGalleryLoader.init(startPageGalleryLoaderConfig);
        startPageGalleryLoader.handleSlowNetwork(true);

        MediaImageLoader mediaImageLoader = MediaImageLoader.getInstance();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            memoryCache = new LruMemoryCache(64 * 1024 * 1024);
        } else {
            memoryCache = new LRULimitedMemoryCache(64 * 1024 * 1024);
        }

        // Media loader: in-memory images are capped at the media_item_size dimension in both
        // directions, and tasks for fresh and cached images share AsyncTask.THREAD_POOL_EXECUTOR;
        // NORM_PRIORITY + 5 is 10, the highest Java thread priority.
        ImageLoaderConfiguration mediaImageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(getResources().getDimensionPixelSize(R.dimen.media_item_size), getResources().getDimensionPixelSize(R.dimen.media_item_size))
                .taskExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                .taskExecutorForCachedImages(AsyncTask.THREAD_POOL_EXECUTOR)
                .threadPoolSize(16).threadPriority(Thread.NORM_PRIORITY + 5)
                .memoryCache(memoryCache)
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .tasksProcessingOrder(QueueProcessingType.LIFO)

                .build();

        mediaImageLoader.init(mediaImageLoaderConfig);
        mediaImageLoader.handleSlowNetwork(true);

        // Scheduled after the helpers exist and LOG is set, because the runner logs and calls
        // getBackupHelper.
        initOfficeFileWatchService();

        createNotificationChannels();

        // Registration makes onAppForegrounded run on each process ON_START; the connectivity
        // receiver is registered on the application itself for CONNECTIVITY_ACTION, so it stays
        // registered for the life of the process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registerReceiver(new ConnectivityActionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts after the app was in the
     * background; backup starts only for an authorized user who has granted the storage
     * permissions.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        if (Settings.isUserAuthorized(this) && PermissionUtils.hasPermissions(this, AndroidPermissionSet.STORAGE_PERMISSIONS)) {
            getApplication().getBackupHelper().start();
        }
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android O on; on older releases nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            // Notifications posted with the id BACKUP_FOREGROUND_CHANNEL_ID use this
            // low-importance channel, which shows without sound.
            NotificationChannel backupChannel = new NotificationChannel(
                    "BACKUP_FOREGROUND_CHANNEL_ID",
                    getString(R.string.foreground_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            backupChannel.setDescription(getString(R.string.foreground_channel_description));

            notificationManager.createNotificationChannel(backupChannel);
        }
    }

    private void configureLogbackDirectly()
    {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        File externalFilesDir = Utils.getStorageDir(this);
        // Logs go to <storage dir>/<app_name>/logs; mkdirs also creates missing parent folders,
        // and its result is not checked.
        File externalFilesDirLogs = new File(externalFilesDir.toString() + "/" + getText(R.string.app_name), "logs");

        if (!externalFilesDirLogs.exists())
        {
            externalFilesDirLogs.mkdirs();
        }

        String logDir = externalFilesDirLogs.getAbsolutePath();

        // setup rolling file appender, one file per day, kept for 7 days
        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
        appender.setAppend(true);
        appender.setContext(lc);

        TimeBasedRollingPolicy tbrp = new TimeBasedRollingPolicy();

        // %d with no format stands for the date as yyyy-MM-dd, so each day gets its own
        // application-log.<date>.txt; the appender has no setFile, so the active file is named
        // from this pattern as well.
        tbrp.setFileNamePattern(logDir + "/application-log.%d.txt");

        tbrp.setMaxHistory(7);
        // The policy needs its parent appender and context before start(), and it has to be
        // started before the appender starts.
        tbrp.setParent(appender);
        tbrp.setContext(lc);
        tbrp.start();

        appender.setRollingPolicy(tbrp);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // Each line holds the time with milliseconds, the thread, the level padded to 5
        // characters, the logger name shortened to at most 36 characters, and the message.
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(lc);
        encoder.start();

        appender.setEncoder(encoder);
        appender.start();

        // add the newly created appender to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE on the root logger lets every LOG.trace call reach the file; the Config.NEED_LOG
        // checks elsewhere are what limit the output.
        root.setLevel(Level.TRACE);
        root.addAppender(appender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(lc);


    }

    public BackupHelper getBackupHelper() {
        return this.backupHelper;
    }


    public OfflineHelper getOfflineHelper() {
        return this.offlineHelper;
    }


    public CommandProcessExecutor getCommandProcessExecutor()
    {
        return this.commandProcessExecutor;
    }

    public DownloadExecutor getDownloadExecutor() {
        return this.downloadExecutor;
    }

    public DownloadExecutorHelper getDownloadExecutorHelper()
    {
        return this.downloadExecutorHelper;
    }


    private void loadRootFolders()
    {
        try
        {
            // Only the first SGSession row is read; the list is replaced only when that session
            // has a non-empty list, so a missing session, a null or empty list, or a printed
            // SQLException leaves the current list as it is.
            SGSession session = getDatabaseHelper().getSGSessionDao().queryBuilder().queryForFirst();
            if(session != null)
            {
                if (session.getRootFolders() != null)
                {
                    if (session.getRootFolders().size() > 0) {
                        this.rootFolders.clear();
                        this.rootFolders.addAll(session.getRootFolders());
                    }
                }
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
    }

    public Config getConfig()
    {
        return this.config;
    }

    public CommandProcessExecutorHelper getCommandProcessExecutorHelper()
    {
        return this.commandProcessExecutorHelper;
    }

    /**
     * Returns the database helper instance for the application.
     */
    public DatabaseHelper getDatabaseHelper() {
        // Obtained from OpenHelperManager on first use and reused afterwards; write-ahead logging
        // is switched on once, when the helper is first obtained.
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
            databaseHelper.setWriteAheadLoggingEnabled(true);
        }
        return databaseHelper;
    }


    /**
     * False until setFirstLaunch sets it; synchronized like the other flags.
     */
    public synchronized boolean isFirstLaunch() {
        return this.isFirstLaunch;
    }


    public synchronized void setFirstLaunch(boolean isFirstLaunch) {
        this.isFirstLaunch = isFirstLaunch;
    }


    public ThumbnailsDownloader getThumbDownloader() {
        return this.thumbDownloader;
    }

    /**
     * Order: flags and root folders are reset, backup and offline work is finished, then the
     * object store and paths are emptied; only with clearDB is the user logged out in Settings and
     * the SGSession table cleared, so the next loadRootFolders finds no session.
     */
    public void prepareLogout(boolean clearDB) {
        if (Config.NEED_LOG) Log.d(this.getClass().getName(), "prepareLogout");
        this.isUserAuth = false;
        this.isWebUrls = false;
        this.isRootFolders = false;
        this.isUserInfo = false;
        this.isUserMeAccountInfo = false;
        this.rootFolders.clear();
        this.backupHelper.finish(false);
        this.offlineHelper.finish();
        clearData();
        clearPaths();
        if (clearDB) {
            try {
                Settings.logoutUser(this);
                TableUtils.clearTable(this.getDatabaseHelper().getConnectionSource(), SGSession.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keys are handed out in sequence: the first call stores under 0 and returns 0, the next under
     * 1, and so on; null data stores nothing and returns null without using up a key.
     */
    public synchronized Long addData(Object data) {
        if (data == null)
            return null;

        if (maxKey == null) {
            maxKey = Long.valueOf(0);
        } else {
            ++maxKey;
        }

        globalData.put(maxKey, data);

        return maxKey;

    }

    /**
     * Stores under a caller-chosen key and replaces any entry there, including one handed out by
     * addData(Object); maxKey does not change and null data is ignored.
     */
    public synchronized void addData(Long key, Object data) {
        if (Config.NEED_LOG) LOG.trace("addData,key:" + key + ",data:" + data);
        if (data == null)
            return;
        globalData.put(key, data);

    }

    public synchronized void removeData(long key) {
        if (Config.NEED_LOG) LOG.trace("removeData,key:" + key);
        globalData.remove(key);
    }

    public synchronized void clearData() {
        globalData.clear();
    }

    public void clearPaths() {
        paths.clear();
    }

    /**
     * With remove true this is a take: the object is returned and its entry dropped in one
     * synchronized step; a missing key gives null either way.
     */
    public synchronized Object getData(long key, boolean remove) {
        if (Config.NEED_LOG) LOG.trace("getData,key:" + key + ",remove:" + remove);
        Object data = globalData.get(key);
        if (remove) {
            globalData.remove(key);
        }
        return data;
    }

    /**
     * Message order: errorResponseMessage from data, replaced by bad_login for action.LOGIN_OAUTH
     * with errorStatusCode 400; with neither, the no-connection message appears only when offline,
     * otherwise no dialog. So status 400 on that action shows bad_login even with a server
     * message, while status 401 with no message and a working connection shows nothing. action
     * must not be null.
     */
    public void handleErrors(Context context, String action, Bundle data) {
        String errorMessage = null;

        if (data != null && data.containsKey("errorResponseMessage")) {
            errorMessage = data.getString("errorResponseMessage");
        }

        if (action.equals("action.LOGIN_OAUTH") && data != null && data.containsKey("errorStatusCode")
                && data.getInt("errorStatusCode") == 400) {
            errorMessage = this.getString(R.string.bad_login);
        }

        if (errorMessage == null) {
            if (!NetworkUtility.hasConnection(context)) {
                errorMessage = getText(R.string.error_no_connection).toString();
            } else {
                return;
            }

        }
        Utils.showErrorDialog(context, errorMessage);

    }

    /**
     * Replaces the folder for that type; getPath returns null for a type never set or after
     * clearPaths.
     */
    public void setPath(PathType type, Folder folder) {
        paths.put(type, folder);
    }

    public Folder getPath(PathType type) {
        return paths.get(type);
    }

    public String getTempPathForUser() {
        return Utils.getTempPathForUser(this);
    }

    public String getOfflinePathForUser() {
        return Utils.getOfflinePathForUser(this);
    }

    public String getTempPathForAttachmentsForUser() {
        return Utils.getTempPathForAttachmentsForUser(this);
    }

    private void initHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // request/response lines only, so credentials and tokens in headers and bodies stay out of the log
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Connect and read timeouts are both one hour, so long transfers are not cut off by
        // OkHttp's 10-second defaults.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.HOURS)
                .readTimeout(1, TimeUnit.HOURS)
                .addInterceptor(logging)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), okHttpProgressListener))
                                .build();
                    }
                })
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return this.okHttpClient;
    }

    private void initOfficeFileWatchService() {
        // fileWatchRunner is posted only when Utils.isMsOfficeFeaturesEnabled() is true; otherwise
        // it never runs, and backup starts only through onAppForegrounded.
        if (Utils.isMsOfficeFeaturesEnabled()) {
            LOG.trace("initOfficeFileWatchService");
            handler.postDelayed(fileWatchRunner, OFFICE_FILE_WATCH_DELAY);
        }
    }

    /**
     * Only logs the result; nothing else here reacts to it.
     */
    @Override
    public void onServiceResult(long requestId, Intent requestData, int resultCode, Bundle resultData) {
        if (Config.NEED_LOG) LOG.trace("onServiceResult requestId:" + requestId + ",resultCode:" + resultCode);

    }


    /**
     * Returns the live list, not a copy, so a caller's changes alter the application's own state.
     */
    public ArrayList<RootFolder> getRootFolders() {
        LOG.trace("Application getRootFolders Size:" + this.rootFolders.size());
        return this.rootFolders;
    }

    /**
     * Linear scan that returns the first folder whose type equals the given one, or null if none
     * matches; type must not be null because its toString is logged first.
     */
    public RootFolder getRootFolder(RootFolder.RootFolderType type) {
        LOG.trace("Application getRootFolder type:" + type.toString());
        for (int i = 0; i < this.rootFolders.size(); i++) {
            if (this.rootFolders.get(i).getRootFolderType().equals(type)) {
                return this.rootFolders.get(i);
            }
        }
        return null;
    }

    public synchronized boolean isUserAuth() {
        return isUserAuth;
    }

    public synchronized void setUserAuth(boolean isUserAuth) {
        this.isUserAuth = isUserAuth;
    }

    public synchronized boolean isRootFolders() {
        return isRootFolders;
    }

    /**
     * Copies the given folders into the existing list so earlier references see them, and null
     * leaves the list unchanged; the overload taking a boolean only sets the isRootFolders flag.
     */
    public void setRootFolders(ArrayList<RootFolder> rootFolders) {
        LOG.trace("Application setRootFolders");
        if (rootFolders != null) {

            this.rootFolders.clear();
            this.rootFolders.addAll(rootFolders);
        }
    }

    public synchronized void setRootFolders(boolean isRootFolders) {
        this.isRootFolders = isRootFolders;
    }

    public synchronized boolean getIsWebUrls() {
        return isWebUrls;
    }

    public synchronized void setIsWebUrls(boolean isWebUrls) {
        this.isWebUrls = isWebUrls;
    }

    public synchronized boolean isUserInfo() {
        return isUserInfo;
    }

    public synchronized void setUserInfo(boolean isUserInfo) {
        this.isUserInfo = isUserInfo;
    }


    public synchronized boolean isUserMeAccountInfo() {
        return isUserMeAccountInfo;
    }

    public synchronized void setIsUserMeAccountInfo(boolean isUserMeAccountInfo) {
        this.isUserMeAccountInfo = isUserMeAccountInfo;
    }


    public UserMeAccountInfo getUserMeAccountInfo() {
        return userMeAccountInfo;
    }

    public void setUserMeAccountInfo(UserMeAccountInfo userMeAccountInfo) {
        this.userMeAccountInfo = userMeAccountInfo;
    }

    /**
     * Callers add and remove their own listeners on this list directly; each one gets progress for
     * every download through okHttpClient.
     */
    public CopyOnWriteArrayList<OkHttpDownloadProgressListener> getProgressListeners() {
        return progressListeners;
    }

    /**
     * Only logs; Android calls onTerminate only in emulated environments, not on real devices.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        LOG.trace("onTerminate");
    }

    /**
     * Null until setWebUrls is called; unlike the flags, this field and userMeAccountInfo have no
     * synchronization.
     */
    public WebUrlsData getWebUrls() {
        return webUrls;
    }

    public void setWebUrls(WebUrlsData webUrls) {
        this.webUrls = webUrls;
    }
}
