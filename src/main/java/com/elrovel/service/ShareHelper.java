/*
 * Wraps share operations by packing their arguments into a Bundle and submitting it under a share
 * action name through the application's CommandProcessExecutorHelper. Each method returns -1 when
 * the context is null or no executor helper exists. The single-item methods also return -1 for a
 * null file id; otherwise the value from executeCommand is returned. Null optional arguments are
 * left out of the Bundle rather than stored.
 */
package com.elrovel.service;

import android.content.Context;
import android.os.Bundle;

import com.elrovel.application.ElrovelApplication;

import java.util.ArrayList;

public class ShareHelper {
    /**
     * No argument is required, so with a valid context and helper this always reaches
     * executeCommand. It does so even with an empty Bundle when all three arguments are null.
     */
    public static long getSharedContents(Context context, Integer pageIndex, Integer pageSize, String sortExpression) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper= ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(sortExpression!=null){
                    bundle.putString("sortExpression", sortExpression);
                }
                if(pageIndex!=null){
                    bundle.putInt("pageIndex", pageIndex);
                }
                if(pageSize!=null){
                    bundle.putInt("pageSize", pageSize);
                }
                id = processExecutorHelper.executeCommand("action.GET_SHARE_CONTENTS", bundle, false);
            }
        }

        return id;
    }

    /**
     * The id goes under "file_id", whereas update and create use "fileId", so each command's
     * reader has to use its own spelling.
     */
    public static long getSharedItem(Context context, String fileId) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(fileId!=null){
                    bundle.putString("file_id", fileId);
                }else{
                    return -1;
                }
                id = processExecutorHelper.executeCommand("action.GET_SHARE_ITEM", bundle, false);
            }
        }

        return id;
    }

    /**
     * Uses the same "file_id" key and null check as getSharedItem, sent under the delete action.
     */
    public static long deleteSharedItem(Context context, String fileId) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(fileId!=null){
                    bundle.putString("file_id", fileId);
                }else{
                    return -1;
                }
                id = processExecutorHelper.executeCommand("action.DELETE_SHARE_ITEM", bundle, false);
            }
        }

        return id;
    }

    /**
     * Both lists are stored unchecked, including null, mirroring deleteResources but with
     * share-prefixed keys.
     */
    public static long deleteShareItems(Context context, ArrayList<String> resources, ArrayList<String> ids) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("share_resources_need_delete", resources);
                bundle.putStringArrayList("share_resources_need_delete_ids", ids);
                id = processExecutorHelper.executeCommand("action.SHARE_DELETE_ITEMS", bundle, false);
            }
        }

        return id;
    }

    /**
     * fileId is required; password, sendToEmail and message are optional.
     */
    public static long updateSharedItem(Context context,
                                        String fileId,
                                        String password,
                                        String sendToEmail,
                                        String message) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                // A null fileId returns -1 before any optional field is examined.
                if(fileId!=null){
                    bundle.putString("fileId", fileId);
                }else{
                    return -1;
                }
                if(password!=null){
                    bundle.putString("password", password);
                }
                if(sendToEmail!=null){
                    // The single address is wrapped in a one-element String[], so "x" becomes
                    // {"x"}. createSharedItem stores the same key as a plain String, so a reader
                    // must call getStringArray here and getString there, because Bundle's typed
                    // getters return null on a type mismatch.
                    bundle.putStringArray("sendToEmails", new String[]{sendToEmail});
                }
                if(message!=null){
                    bundle.putString("message", message);
                }
                id = processExecutorHelper.executeCommand("action.UPDATE_SHARE_ITEM", bundle, false);
            }
        }

        return id;
    }

    /**
     * Takes the same required and optional arguments as updateSharedItem, but submits them under
     * the create action.
     */
    public static long createSharedItem(Context context,
                                        String fileId,
                                        String password,
                                        String sendToEmails,
                                        String message) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(fileId!=null){
                    bundle.putString("fileId", fileId);
                }else{
                    return -1;
                }
                if(password!=null){
                    bundle.putString("password", password);
                }
                if(sendToEmails!=null){
                    // The whole string is stored unsplit under "sendToEmails", and no separation
                    // into addresses happens here.
                    bundle.putString("sendToEmails", sendToEmails);
                }
                if(message!=null){
                    bundle.putString("message", message);
                }
                id = processExecutorHelper.executeCommand("action.CREATE_SHARE_ITEM", bundle, false);
            }
        }

        return id;
    }
}
