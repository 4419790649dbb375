/*
 * Base for a single HTTP request that runs synchronously on the calling thread. Subclasses supply
 * the URL and may override the method, body, progress listener and response parsing. execute
 * builds the request through prepareHttpRequest with the standard headers, runs it on the
 * application's OkHttpClient, and reports through the ResultReceiver taken from the launching
 * intent. A 2xx response is parsed and posted as success. A 401 refreshes the token under a shared
 * lock and retries. Other codes post a failure carrying the code and message, and I/O errors retry
 * while a connection exists, for at most three attempts. Cancellation means the running thread has
 * been interrupted.
 */
package com.elrovel.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.service.commands.RefreshAccessTokenCommand;
import com.elrovel.service.http.OkHttpDownloadProgressListener;
import com.elrovel.settings.Settings;
import com.elrovel.utils.NetworkUtility;
import com.elrovel.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Command {
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_ERROR_STATUS_CODE = "errorStatusCode";
    public static final String EXTRA_ERROR_RESPONSE_MESSAGE = "errorResponseMessage";

    /**
     * BaseExecutorHelper treats only RESULT_SUCCESSFUL and RESULT_FAILURE as ending a request. The
     * other codes are intermediate reports for the same request id.
     */
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_PAUSED = -2;
    public static final int RESULT_FAILURE_NOT_STOP = -3;
    public static final int RESULT_DELETE = -4;

    public static final int RESULT_PROGRESS = 0;
    public static final int RESULT_SUCCESSFUL = 1;
    public static final int RESULT_INVALID_SESSION = 2;

    public static final String HEADER_LOCALE = "locale";


    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType RAW_STREAM = MediaType.parse("application/octet-stream");

    protected static final String HTTP_REQUEST_METHOD_GET = "GET";
    protected static final String HTTP_REQUEST_METHOD_POST = "POST";
    protected static final String HTTP_REQUEST_METHOD_PUT = "PUT";
    protected static final String HTTP_REQUEST_METHOD_DELETE = "DELETE";

    public static final int INVALID_SESSION_CODE = 401;
    public static final int BAD_REQUEST_CODE = 400;

    /**
     * Static, so it is shared by every command on every thread. Only one command at a time can
     * handle an expired session and refresh the token.
     */
    protected static Object sessionUpdateLock = new Object();

    private Intent intent;
    /**
     * Taken from the launching intent and may be absent. In that case postResult only records the
     * code.
     */
    private ResultReceiver resultReceiver;
    protected Context context;

    protected int statusCode;
    protected String responseMessage;

    /**
     * When false, a 2xx response is reported as success with a null bundle and the body is not
     * read.
     */
    protected boolean needParseResponse = true;
    protected boolean resultNeedPosted = true;
    /**
     * Counts calls to execute on this instance, including retries. It is never reset, so one
     * command makes at most three attempts in total.
     */
    protected int countRetry = 0;
    private Interceptor progressInterceptor;



    protected static final String CHARSET = "UTF-8";
    protected static final int BUFFER_SIZE = 8048;

    /*Result params in result receiver bundle*/
    protected int resultCode;
    /**
     * Set true only after a 2xx response has been handled. The finally block in execute reads it
     * to decide whether a bare failure must be posted.
     */
    protected boolean successResult = false;
    protected Bundle resultBundle = null;


    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * When false, a 2xx response still sets successResult, but nothing is posted.
     */
    protected boolean needPostSuccessResult = true;

    protected ElrovelApplication app;

    /**
     * Exposed together with the ownExecute hook. The base class leaves it false and ownExecute
     * empty.
     */
    protected boolean isOwnExecute = false;

    public boolean isOwnExecute() {
        return isOwnExecute;
    }

    /**
     * Both arguments must be non-null, because the context is dereferenced and the receiver is
     * read from the intent.
     */
    public Command(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        this.intent = intent;

        resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        app = ElrovelApplication.getApplication();
    }

    public void ownExecute() {

    }

    /**
     * Method prepare http request object
     *
     * @return Request
     */
    protected Request prepareHttpRequest() {
        URL url = null;
        try {
            url = getUrl();
        } catch (MalformedURLException e) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "MalformedURLException");
                LOG.trace("execute MalformedURLException ", e);
                e.printStackTrace();
            }
        }

        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "url:" + url.toString() + ",getRequestId:" + (BaseExecutor.getRequestId(getIntent())));
            LOG.trace("prepareHttpRequest url:" + url.toString() + ",getRequestId:" + BaseExecutor.getRequestId(getIntent()));
        }

        Request.Builder builder = new Request.Builder();

        // Only these four method strings are recognised. Any other value leaves the builder at its
        // default method. POST and PUT take their body from getRequestBody.
        String method = getRequestMethod();
        if (method.equals(HTTP_REQUEST_METHOD_GET)) {
            builder = builder.get();
        } else if (method.equals(HTTP_REQUEST_METHOD_POST)) {
            builder = builder.post(getRequestBody());
        } else if (method.equals(HTTP_REQUEST_METHOD_PUT)) {
            builder = builder.put(getRequestBody());
        } else if (method.equals(HTTP_REQUEST_METHOD_DELETE)) {
            builder = builder.delete();
        }

        // FORCE_NETWORK makes OkHttp skip its cache, so every attempt reaches the server.
        return builder.headers(getMandatoryHeaders()).url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
    }

    /**
     * The User-Agent has the form "Android <release>; <manufacturer> <model>;
     * <oem>/<versionName>", and "Dev" replaces the version name when the package lookup fails.
     * Authorization is added only when a non-empty access token is stored.
     */
    protected Headers getMandatoryHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        final String versionRelease = Build.VERSION.RELEASE;
        final String model = Build.MANUFACTURER + " " + Build.MODEL;
        final String oemName = app.getConfig().getSetting("oem");
        String versionNumber = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionNumber = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            if (Config.NEED_LOG) {
                LOG.trace("getMandatoryHeaders getPackageName exception");
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Android ").append(versionRelease).append("; ").append(model).append("; ").append(oemName).append("/").append(versionNumber == null ? "Dev" : versionNumber);

        headers.put("User-Agent", builder.toString());
        headers.put("X-DEVICENAME", getDeviceName());

        String accessToken = Settings.getOauthAccessToken(context);

        if (!TextUtils.isEmpty(accessToken)) {
            headers.put("Authorization", "Bearer " + accessToken);
        }


        return Headers.of(headers);
    }

    /**
     * Maps a null or empty Bluetooth name to an empty string, so the header value is never null.
     */
    private String getDeviceName() {
        String deviceName = Utils.getBluetoothDeviceName();

        return TextUtils.isEmpty(deviceName) ? "" : deviceName;
    }

    /**
     * Overrided method get request method type. Default metod type is GET.
     *
     * @return http request method type
     */
    protected String getRequestMethod() {
        return HTTP_REQUEST_METHOD_GET;
    }

    /**
     * Method must return the command request URL
     *
     * @return request URL
     */
    protected abstract URL getUrl() throws MalformedURLException;

    /**
     * An empty body with no media type. POST and PUT commands that must send data override this.
     */
    protected RequestBody getRequestBody() {
        return RequestBody.create(null, new byte[0]);
    }

    /**
     * A non-null listener is added to the application's progress listener list for one attempt and
     * removed again in execute's finally block.
     */
    protected OkHttpDownloadProgressListener getProgressListener() {
        return null;
    }

    /**
     * Execute command
     */
    public void execute() {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "start execute,requestCode:" + BaseExecutor.getRequestId(getIntent()));
            LOG.trace("start execute,requestCode:" + BaseExecutor.getRequestId(getIntent()));

            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("filter")) {
                String filterString = getIntent().getExtras().getString("filter");
                Log.d(getClass().getName(), "filter:" + filterString + ",requestCode:" +BaseExecutor.getRequestId(getIntent()));
            }
        }

        boolean needRetry = false;
        successResult = false;

        // Incremented before the attempt, so the first call sees 1. Retries are allowed after
        // attempts 1 and 2, and none after attempt 3.
        countRetry++;
        OkHttpDownloadProgressListener downloadProgressListener = getProgressListener();
        Response response = null;
        try {
            Request request = prepareHttpRequest();

            if (downloadProgressListener != null) {
                app.getProgressListeners().add(downloadProgressListener);
            }

            OkHttpClient client = app.getOkHttpClient();

            final Call call = client.newCall(request);
            response = call.execute();


            statusCode = response.code();
            responseMessage = response.message();

            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "statusCode:" + statusCode);
                LOG.trace("execute statusCode:" + statusCode);
            }

            // Cleared on every attempt, so an earlier attempt's bundle is never posted again.
            resultBundle = null;

            // An interrupted thread returns here without posting. Its finally block also skips the
            // fallback failure, because isCancelled is still true.
            if (isCancelled()) {
                return;
            }

            // Integer division selects the whole 2xx range. For example, 204 / 100 is 2, while 302
            // / 100 is 3 and goes to the error branch.
            if (statusCode / 100 == 2) {
                if (needParseResponse) {
                    ResponseBody entity = response.body();
                    // A null body leaves resultBundle null, and success is still posted.
                    if (!isCancelled() && entity != null) {
                        if (isCancelled()) {
                            return;
                        }
                        resultBundle = readAndConvertDataFromServer(entity);
                    }
                }

                if (isCancelled()) {
                    return;
                }


                if (needPostSuccessResult) {
                    postResult(RESULT_SUCCESSFUL, resultBundle);
                }

                successResult = true;
            } else if (statusCode == INVALID_SESSION_CODE) {
                // The token is read before waiting on the lock. If another thread refreshed it
                // meanwhile, the stored token no longer matches, and this command only retries
                // with the new token.
                String currentOauthAccessToken = Settings.getOauthAccessToken(context);
                synchronized (sessionUpdateLock) {
                    if (Config.NEED_LOG) {
                        Log.d(getClass().getName(), "session is invalid start handling");
                    }

                    if (isCancelled()) {
                        return;
                    }

                    // check if token is updated when waiting on objects
                    if (Settings.getOauthAccessToken(context).equals(currentOauthAccessToken)) {

                        // perform new auth
                        Bundle refreshParams = new Bundle();

                        // The refresh runs synchronously on this thread while the lock is held.
                        // Its intent has no result receiver, so it posts nothing, and only its
                        // recorded resultCode is checked.
                        RefreshAccessTokenCommand loginCommand = new RefreshAccessTokenCommand(context, new Intent().putExtras(refreshParams));
                        loginCommand.execute();

                        // Only RESULT_FAILURE counts as a failed refresh. The caller then gets
                        // RESULT_INVALID_SESSION carrying the refresh's status and message, and
                        // the stored tokens are cleared.
                        if (loginCommand.getResultCode() == Command.RESULT_FAILURE) {
                            resultBundle = new Bundle();
                            resultBundle.putInt(EXTRA_ERROR_STATUS_CODE, loginCommand.getStatusCode());
                            resultBundle.putString(EXTRA_ERROR_RESPONSE_MESSAGE, loginCommand.getResponseMessage());
                            if (statusCode == INVALID_SESSION_CODE) {
                                postResult(RESULT_INVALID_SESSION, resultBundle);
                            } else {
                                postResult(RESULT_FAILURE, resultBundle);
                            }
                            Settings.setOauthAccessToken(context, null);
                            Settings.setOauthRefreshToken(context, null);
                            Settings.setOauthTokenExpire(context, null);
                            successResult = false;

                        } else {
                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "success login simple command, needRetry = true");
                            }
                            // The retry reruns the whole execute with the refreshed token and
                            // counts toward the three-attempt limit.
                            needRetry = true;
                        }

                    } else {
                        if (Config.NEED_LOG) {
                            Log.d(getClass().getName(), "success login simple command, needRetry = true");
                        }
                        needRetry = true;
                    }
                }
            } else {
                // error status code
                if (isCancelled()) {
                    return;
                }

                resultBundle = new Bundle();
                resultBundle.putInt(EXTRA_ERROR_STATUS_CODE, statusCode);
                resultBundle.putString(EXTRA_ERROR_RESPONSE_MESSAGE, responseMessage);

                postResult(RESULT_FAILURE, resultBundle);
                successResult = false;
            }

        } catch (IOException e) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "IOException");
                LOG.trace("execute IOException ", e);
                e.printStackTrace();
            }

            // Retries only while a network connection is reported. An I/O error while offline
            // falls through to the bare failure post in finally.
            if (NetworkUtility.hasConnection(context)) {
                needRetry = true;
            }
        } catch (Throwable e) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "Throwable");
                LOG.trace("execute Throwable ", e);
                e.printStackTrace();
            }
        } finally {
            // The response is closed first, read or not, so its connection is free for a retry.
            if (response != null) {
                response.close();
            }
            // A retry calls execute again on the same thread. An exhausted or non-retryable
            // attempt that did not succeed posts RESULT_FAILURE with no data, unless the command
            // was cancelled or has just posted the failure of an error status. An invalid session
            // is still followed by it, as that ends the request.
            if (needRetry && countRetry < 3) {
                if (Config.NEED_LOG) {
                    Log.d(getClass().getName(), "finally needRetry true, countRetry:" + countRetry);
                }
                // The nested call does its own posting in its own finally block. This attempt then
                // only removes its progress listener.
                execute();
            } else {
                // The resultCode check stops a second failure post. For example, a 500 response
                // has already posted RESULT_FAILURE with its code and message, so resultCode is -1
                // and nothing more is sent.
                if (!successResult && !isCancelled() && resultCode != RESULT_FAILURE) {
                    postResult(RESULT_FAILURE, null);
                }
            }
            if (downloadProgressListener != null) {
                app.getProgressListeners().remove(downloadProgressListener);
            }
        }
    }

    /**
     * Reads the response body and converts it to a result bundle.
     *
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws SQLException
     */
    protected Bundle readAndConvertDataFromServer(ResponseBody entity) throws JsonParseException, JsonMappingException, IOException, SQLException {
        /* Stub code */

        return null;
    }


    /**
     * The code is recorded even when nothing is sent. getResultCode and the finally block in
     * execute rely on this recorded value.
     */
    public void postResult(int resultCode, Bundle resultData) {
        if (resultNeedPosted && resultReceiver != null) {
            resultReceiver.send(resultCode, resultData);
        }
        this.resultCode = resultCode;
    }

    public Context getContext() {
        return context;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    public void setResultNeedPosted(boolean resultNeedPosted) {
        this.resultNeedPosted = resultNeedPosted;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Thread.isInterrupted does not clear the flag, so every later check during this run also
     * reports cancelled.
     */
    public boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }




}
