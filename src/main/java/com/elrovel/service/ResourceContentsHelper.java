/*
 * Builds a Bundle of request parameters for each resource operation (listing, single fetch, recent
 * items, search, delete, move, create folder) and passes it with an action name to the
 * application-wide CommandProcessExecutorHelper. Every method returns -1 when the context is null
 * or the application has no executor helper. The methods that check parameters also return -1 when
 * a required argument is null; otherwise they return the long produced by executeCommand. A null
 * optional argument leaves its key absent from the Bundle rather than stored as null.
 */
package com.elrovel.service;

import android.content.Context;
import android.os.Bundle;

import com.elrovel.application.ElrovelApplication;

import java.util.ArrayList;

public class ResourceContentsHelper {
    /**
     * Requires path and filter; includeParent, sortExpression, pageIndex and pageSize are
     * optional. For example, filter 2 and includeParent true are stored as the strings "2" and
     * "true", while pageIndex and pageSize stay ints. A reader must therefore use getString and
     * getInt respectively, since Bundle's typed getters return a default on a type mismatch.
     */
    public static long getResources(Context context,
                                          String path,
                                          Integer pageIndex,
                                          Integer pageSize,
                                          String sortExpression,
                                          Integer filter,
                                          Boolean includeParent) {
        // -1 is the failure sentinel, and it is kept whenever any guard below fails.
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            // The executor is taken from the application singleton rather than from the passed
            // context, so context here serves only as a null gate.
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(path!=null){
                    bundle.putString("path", path);
                }else{
                    // Returning here drops the partly built Bundle, and no command is issued.
                    return -1;
                }

                if(filter!=null){
                    bundle.putString("filter", String.valueOf(filter));
                }else{
                    return -1;
                }

                if(includeParent!=null){
                    bundle.putString("includeParent", String.valueOf(includeParent));
                }

                if(sortExpression!=null){
                    bundle.putString("sortExpression", sortExpression);
                }
                if(pageIndex!=null){
                    bundle.putInt("pageIndex", pageIndex);
                }
                if(pageSize!=null){
                    bundle.putInt("pageSize", pageSize);
                }
                id = processExecutorHelper.executeCommand("action.GET_RESOURCE_CONTENTS", bundle, false);
            }
        }

        return id;
    }

    /**
     * Only path is sent; a null path returns -1 before executeCommand runs.
     */
    public static long getResource(Context context,
                                          String path) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(path!=null){
                    bundle.putString("path", path);
                }else{
                    return -1;
                }
                id = processExecutorHelper.executeCommand("action.GET_RESOURCE", bundle, false);
            }
        }

        return id;
    }

    public static long getRecent(Context context,
                                 Integer pageIndex,
                                 Integer pageSize,
                                 Boolean reversed,
                                 Integer filter) {
        // Delegates with a null sortExpression, so that key is left out of the Bundle.
        return getRecent(context, pageIndex, pageSize, reversed, filter, null);
    }

    /**
     * Only filter is required. Here reversed is stored with putBoolean, whereas includeParent and
     * includeSubfolders in the other methods are stored as strings.
     */
    public static long getRecent(Context context,
                                 Integer pageIndex,
                                 Integer pageSize,
                                 Boolean reversed,
                                 Integer filter,
                                 String sortExpression) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(filter!=null){
                    bundle.putString("filter", String.valueOf(filter));
                }else{
                    return -1;
                }

                if(reversed!=null){
                    bundle.putBoolean("reversed", reversed);
                }

                if(pageIndex!=null){
                    bundle.putInt("pageIndex", pageIndex);
                }
                if(pageSize!=null){
                    bundle.putInt("pageSize", pageSize);
                }

                if(sortExpression!=null){
                    bundle.putString("sortExpression", sortExpression);
                }
                // The Bundle is sent even when none of the optional keys were set, as long as
                // filter was present.
                id = processExecutorHelper.executeCommand("action.GET_RECENT_RESOURCES", bundle, false);
            }
        }

        return id;
    }

    /**
     * searchCriteria and filter are required, while searchRoot is optional. searchRoot is put
     * first, but if a later check fails the Bundle is discarded, so that order does not change the
     * outcome.
     */
    public static long searchResources(Context context,
                                          String searchCriteria,
                                          String searchRoot,
                                          Integer pageIndex,
                                          Integer pageSize,
                                          String sortExpression,
                                          Integer filter,
                                          Boolean includeSubfolders) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                if(searchRoot!=null){
                    bundle.putString("searchRoot", searchRoot);
                }

                if(searchCriteria!=null){
                    bundle.putString("searchCriteria", searchCriteria);
                }else{
                    return -1;
                }

                if(filter!=null){
                    bundle.putString("filter", String.valueOf(filter));
                }else{
                    return -1;
                }

                // Stored as the string "true" or "false", matching how includeParent is stored in
                // getResources.
                if(includeSubfolders!=null){
                    bundle.putString("includeSubfolders", String.valueOf(includeSubfolders));
                }

                if(sortExpression!=null){
                    bundle.putString("sortExpression", sortExpression);
                }
                if(pageIndex!=null){
                    bundle.putInt("pageIndex", pageIndex);
                }
                if(pageSize!=null){
                    bundle.putInt("pageSize", pageSize);
                }
                id = processExecutorHelper.executeCommand("action.SEARCH_RESOURCE_CONTENTS", bundle, false);
            }
        }

        return id;
    }

    /**
     * Both lists are stored as given, including null, with no -1 shortcut for them. Only a null
     * context or a missing helper prevents the command.
     */
    public static long deleteResources(Context context, ArrayList<String> resources, ArrayList<String> ids) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("resources_need_delete", resources);
                bundle.putStringArrayList("resources_need_delete_ids", ids);
                id = processExecutorHelper.executeCommand("action.DELETE", bundle, false);
            }
        }

        return id;
    }

    /**
     * The three lists go into the Bundle unchecked, so null lists are sent as null values.
     */
    public static long moveResources(Context context, ArrayList<String> resourceIds, ArrayList<String> newFileNames, ArrayList<String> newFolderIds) {
        long id = -1;
        if(context!=null){
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("resources_file_ids", resourceIds);
                bundle.putStringArrayList("resources_folder_to_ids", newFolderIds);
                bundle.putStringArrayList("resources_new_file_names", newFileNames);
                id = processExecutorHelper.executeCommand("action.MOVE", bundle, false);
            }
        }

        return id;
    }

    /**
     * Neither parentId nor folderName is checked. The parent goes under the key "ParentID",
     * capitalised differently from the camelCase keys used elsewhere, and a reader needs that
     * exact spelling because Bundle keys are case-sensitive.
     */
    public static long createFolder(Context context, String parentId, String folderName) {
        long id = -1;
        if(context!=null){
            context.getApplicationContext();
            CommandProcessExecutorHelper processExecutorHelper=ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
            if(processExecutorHelper!=null){
                Bundle bundle = new Bundle();
                bundle.putString("ParentID", parentId);
                bundle.putString("name", folderName);
                id = processExecutorHelper.executeCommand("action.CREATE_FOLDER", bundle, false);
            }
        }

        return id;
    }
}
