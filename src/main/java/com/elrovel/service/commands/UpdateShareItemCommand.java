/*
 * Updates one share by sending a PUT with a JSON body to the share item URL, where "{id}" is
 * replaced by the fileId extra. The constructor copies the file id, recipient emails, message and
 * password from the intent into fields, and getRequestBody turns them into JSON alongside a fixed
 * set of access options. The reply is parsed into a ShareResourceItem and stored in the
 * application under the request id, so the method returns null.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateShareItemCommand extends Command {

    public static final String ACTION = "action.UPDATE_SHARE_ITEM";

    private String fileId;
    private String[] emailsArray;
    private String message;
    private String password;


    /**
     * Extras are read once at construction, so the intent must already carry them here; getUrl
     * reads the file id again from the intent itself.
     */
    public UpdateShareItemCommand(Context context, Intent intent) {
        super(context, intent);
        this.fileId = (String) getIntent().getExtras().get(EXTRA_FILE_ID);
        this.emailsArray = getIntent().getExtras().getStringArray(EXTRA_EMAILS);
        this.message = (String) getIntent().getExtras().get(EXTRA_MESSAGE);
        this.password = (String) getIntent().getExtras().get(EXTRA_PASSWORD);
    }

    public static final String EXTRA_FILE_ID = "fileId";
    public static final String EXTRA_EMAILS = "sendToEmails";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PASSWORD = "password";

    /**
     * These constants name JSON body keys that are always written with fixed values; no intent
     * extra is read for them.
     */
    public static final String EXTRA_ACCESS_LIMIT = "accessLimit";
    public static final String EXTRA_ACCESS_UNTIL = "accessUntil";
    public static final String EXTRA_ALLOW_UPLOAD = "allowUpload";
    public static final String EXTRA_UPLOAD_NOTIFICATION_EMAILS = "uploadNotificationEmails";
    public static final String EXTRA_UPLOAD_HIDE_CONTENTS = "uploadHideContents";
    public static final String EXTRA_ALLOW_DOWNLOAD = "mediaAllowDownload";
    public static final String EXTRA_ALLOW_COMMENTS = "allowComments";

    @Override
    protected URL getUrl() throws MalformedURLException {
        String s = ServerUrls.getShareItemUrl(context);
        String id = (String) getIntent().getExtras().get(EXTRA_FILE_ID);
        // Every "{id}" in the template is replaced with the file id. A missing fileId extra makes
        // replace throw NullPointerException, so the extra is required.
        s = s.replace("{id}", id);
        return new URL(s);
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        ShareResourceItem shareResourceItem = m.readValue(body.bytes(), ShareResourceItem.class);
        if (shareResourceItem != null) {
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), shareResourceItem);
            if (Config.NEED_LOG && shareResourceItem != null) {
                Log.d(this.getClass().getName(),"share item:"+ shareResourceItem.getName());
            }
        }
        return null;
    }

    @Override
    protected RequestBody getRequestBody() {
        JSONObject json = new JSONObject();
        JSONArray emails = new JSONArray();
        try {

            // The body omits fileId when it is empty, but the URL still needs it.
            if(!TextUtils.isEmpty(fileId)){
                json.put(EXTRA_FILE_ID, fileId);
            }

            // The key is written in both branches, so the body always has an emails array:
            // {"a@x","b@x"} becomes ["a@x","b@x"], and no emails gives [].
            if (emailsArray != null && emailsArray.length > 0) {
                for (int i=0; i<emailsArray.length; i++) {
                    String email = emailsArray[i];
                    emails.put(i, email);
                }
                json.put(EXTRA_EMAILS, emails);
            } else {
                json.put(EXTRA_EMAILS, emails);
            }

            // The password key is always present, with "" when no password was supplied.
            if(!TextUtils.isEmpty(password)){
                json.put(EXTRA_PASSWORD, password);
            } else {
                json.put(EXTRA_PASSWORD, "");
            }

            // Each update overwrites these options with the same fixed values, whatever the caller
            // put in the intent.
            json.put(EXTRA_ACCESS_LIMIT, -1);
            json.put(EXTRA_ACCESS_UNTIL, new Date(0l));
            json.put(EXTRA_ALLOW_UPLOAD, true);
            json.put(EXTRA_UPLOAD_NOTIFICATION_EMAILS, new JSONArray());
            json.put(EXTRA_UPLOAD_HIDE_CONTENTS, false);
            json.put(EXTRA_ALLOW_DOWNLOAD, true);
            json.put(EXTRA_ALLOW_COMMENTS, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON media type comes from the base Command.
        return RequestBody.create(JSON, json.toString());
    }

    @Override
    protected String getRequestMethod() {
        return "PUT";
    }
}
