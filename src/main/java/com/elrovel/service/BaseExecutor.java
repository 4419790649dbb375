/*
 * Runs commands described by intents on a pool of three background threads. executeIntent either
 * cancels a tracked task by its request id or wraps the intent in a FutureTask, records it in
 * tasks and submits it. On a pool thread, onHandleIntent turns the intent's action into a Command
 * through createCommand and runs it, swallowing any Throwable. The tasks map is only touched while
 * synchronized on shutdownCooldownHandler, which serves as the lock. init must run before
 * executeIntent, since executorService is null until then.
 */
package com.elrovel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Process;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.elrovel.config.Config;
import com.elrovel.service.commands.AccountInfoCommand;
import com.elrovel.service.commands.BackupCommand;
import com.elrovel.service.commands.CancelUploadingCommand;
import com.elrovel.service.commands.CreateAccountCommand;
import com.elrovel.service.commands.CreateCameraUploadFolderCommand;
import com.elrovel.service.commands.CreateFolderCommand;
import com.elrovel.service.commands.CreateShareItemCommand;
import com.elrovel.service.commands.DeleteResourceCommand;
import com.elrovel.service.commands.DeleteShareItemCommand;
import com.elrovel.service.commands.DeleteShareItemsCommand;
import com.elrovel.service.commands.GetResourceIdByPathCommand;
import com.elrovel.service.commands.GetShareItemCommand;
import com.elrovel.service.commands.GetUserMeCommand;
import com.elrovel.service.commands.LegacyToOAuthFilesMigrationCommand;
import com.elrovel.service.commands.LoginLegacyToOAuthCommand;
import com.elrovel.service.commands.LoginWithOAuthCommand;
import com.elrovel.service.commands.LogoutCommand;
import com.elrovel.service.commands.MoveLocalOfficeFileCommand;
import com.elrovel.service.commands.MoveResourceCommand;
import com.elrovel.service.commands.RecentResourcesCommand;
import com.elrovel.service.commands.RefreshAccessTokenCommand;
import com.elrovel.service.commands.RequestCameraUploadFolderIdCommand;
import com.elrovel.service.commands.ResetPasswordCommand;
import com.elrovel.service.commands.ResourceCommand;
import com.elrovel.service.commands.ResourceContentsCommand;
import com.elrovel.service.commands.RootFoldersCommand;
import com.elrovel.service.commands.SearchResourceContentsCommand;
import com.elrovel.service.commands.ShareContentsCommand;
import com.elrovel.service.commands.StorageInfoCommand;
import com.elrovel.service.commands.UpdateShareItemCommand;
import com.elrovel.service.commands.UserInfoCommand;
import com.elrovel.service.commands.WebUrlsCommand;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class BaseExecutor {

	public static final String EXTRA_REQUEST_ID = "request_id";
	protected static final String CANCEL_MARK = "cancel_mark";
	/**
	 * Changes the given intent in place and returns it for chaining.
	 */
	public static Intent markedAsCancelIntent(Intent intent){
		intent.putExtra(CANCEL_MARK, true);
		return intent;
	}
	
	public static Intent putRequestId(Intent intent, long requestId){
		intent.putExtra(EXTRA_REQUEST_ID, requestId);
		return intent;
	}
	
	public static long getRequestId(Intent intent){
		// Gives 0 for a null intent or a missing extra; 0 is treated as having no id when
		// cancelling.
		return intent!=null?intent.getLongExtra(EXTRA_REQUEST_ID, 0):0;
	}
	
	public static boolean isCancelIntent(Intent intent){
		// Expects a non-null intent, since the extra is read without a null check.
		return intent.getBooleanExtra(CANCEL_MARK, false);
	}
	
	protected Context context;
	
	/**
	 * Maps request id to its pending or running task, so a later cancel intent can find it.
	 */
	protected LongSparseArray<FutureTask<Void>> tasks = new LongSparseArray<FutureTask<Void>>();
	protected ExecutorService executorService;
	protected final Handler shutdownCooldownHandler;
	
	public BaseExecutor(Context context){
		// The no-argument Handler binds to the current thread's Looper, so the constructor must
		// run on a thread that has one.
		this.shutdownCooldownHandler = new Handler();
		this.context = context;
	}
	public void init(){ 
		// Three worker threads; further commands wait in the pool's queue until one is free.
		executorService = Executors.newFixedThreadPool(3);
	}

	public void executeIntent(Intent intent) {
        final long requestId = getRequestId(intent);
        if(isCancelIntent(intent)){
            // A cancel intent without a request id does nothing.
            if(requestId > 0) {
                cancelTask(requestId);
            }

        } else {
            CommandExecutorCallable callable = new CommandExecutorCallable(intent);

            FutureTask<Void> task = new FutureTask<Void>(callable);
            if(Config.NEED_LOG){
                Log.d(getClass().getName(), "start command,getRequestId:" + requestId);
            }
            synchronized (shutdownCooldownHandler){
                // A second intent with the same request id replaces the earlier entry. The earlier
                // task then can no longer be cancelled by id. The entry is made before the task
                // runs, so the task's own removal when it finishes comes after it.
                tasks.put(getRequestId(intent), task);
            }
            // Tasks whose cancel came before they started never run, because FutureTask skips a
            // cancelled task.
            executorService.execute(task);
		}
    }

	private void onHandleIntent(Intent intent) {
		Command command = null;
        try{
            if(Config.NEED_LOG){
                Log.d(getClass().getName(), "onHandleIntent,requestId:" + getRequestId(intent));
            }

            // Null for an unknown or missing action, in which case nothing runs and the task just
            // completes.
            command = createCommand(intent);
            if(command != null){
                // The command itself decides whether it uses its own execution path or the
                // standard execute.
                if(command.isOwnExecute()) {
                    command.ownExecute();
                }
                else {
                    command.execute();
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
	}

	protected Command createCommand(Intent intent) {
		Command command = null;
        if(intent == null) return null;

        // Actions are matched by exact string; for example the helpers' "action.STORAGE_INFO",
        // "action.CREATE_ACCOUNT" and "action.RESET_PASSWORD" map to StorageInfoCommand,
        // CreateAccountCommand and ResetPasswordCommand.
        if(intent.getAction() == null) return null;
		if("action.LOGOUT".equals(intent.getAction())){
			command = new LogoutCommand(context, intent);
		} else if("action.GET_RESOURCE_CONTENTS".equals(intent.getAction())){
			command = new ResourceContentsCommand(context, intent);
		} else if("action.GET_RESOURCE".equals(intent.getAction())){
			command = new ResourceCommand(context, intent);
		} else if("action.GET_RECENT_RESOURCES".equals(intent.getAction())){
			command = new RecentResourcesCommand(context, intent);
		} else if("action.SEARCH_RESOURCE_CONTENTS".equals(intent.getAction())){
			command = new SearchResourceContentsCommand(context, intent);
		} else if("action.DELETE".equals(intent.getAction())){
			command = new DeleteResourceCommand(context, intent);
		} else if("action.MOVE".equals(intent.getAction())){
			command = new MoveResourceCommand(context, intent);
		} else if("action.CREATE_FOLDER".equals(intent.getAction())){
			command = new CreateFolderCommand(context, intent);
		} else if("action.GET_SHARE_CONTENTS".equals(intent.getAction())){
			command = new ShareContentsCommand(context, intent);
		} else if("action.GET_SHARE_ITEM".equals(intent.getAction())){
			command = new GetShareItemCommand(context, intent);
		} else if("action.CREATE_SHARE_ITEM".equals(intent.getAction())){
			command = new CreateShareItemCommand(context, intent);
		} else if("action.DELETE_SHARE_ITEM".equals(intent.getAction())){
			command = new DeleteShareItemCommand(context, intent);
		} else if("action.SHARE_DELETE_ITEMS".equals(intent.getAction())){
			command = new DeleteShareItemsCommand(context, intent);
		} else if("action.UPDATE_SHARE_ITEM".equals(intent.getAction())) {
			command = new UpdateShareItemCommand(context, intent);
		} else if("action.ACCOUNT_INFO".equals(intent.getAction())) {
			command = new AccountInfoCommand(context, intent);
		} else if("action.CREATE_ACCOUNT".equals(intent.getAction())){
			command = new CreateAccountCommand(context, intent);
		} else if("action.RESET_PASSWORD".equals(intent.getAction())){
			command = new ResetPasswordCommand(context, intent);
		} else if("action.MOVE_FILE".equals(intent.getAction())){
			command = new MoveLocalOfficeFileCommand(context, intent);
		} else if("action.LOGIN_OAUTH".equals(intent.getAction())){
			command = new LoginWithOAuthCommand(context, intent);
		} else if("action.REFRESH_ACCESS_TOKEN".equals(intent.getAction())){
			command = new RefreshAccessTokenCommand(context, intent);
		} else if("action.USER_INFO".equals(intent.getAction())){
			command = new UserInfoCommand(context, intent);
		} else if("action.ROOT_FOLDERS".equals(intent.getAction())){
			command = new RootFoldersCommand(context, intent);
		} else if("action.WEB_URLS".equals(intent.getAction())){
			command = new WebUrlsCommand(context, intent);
		} else if ("action.BACKUP".equals(intent.getAction())){
			command = new BackupCommand(context, intent);
		} else if ("action.GET_RESOURCE_ID_BY_PATH".equals(intent.getAction())) {
			command = new GetResourceIdByPathCommand(context, intent);
		} else if("action.CANCEL_UPLOADING".equals(intent.getAction())){
			command = new CancelUploadingCommand(context, intent);
		} else if("action.STORAGE_INFO".equals(intent.getAction())){
			command = new StorageInfoCommand(context, intent);
		} else if("action.CREATE_CAMERA_UPLOAD_FOLDER".equals(intent.getAction())){
			command = new CreateCameraUploadFolderCommand(context, intent);
		} else if("action.REQUEST_CAMERA_UPLOAD_FOLDER_ID".equals(intent.getAction())){
			command = new RequestCameraUploadFolderIdCommand(context, intent);
		} else if("action.USER_ME".equals(intent.getAction())){
			command = new GetUserMeCommand(context, intent);
		} else if ("action.LOGIN_LEGECY_TO_OAUTH".equals(intent.getAction())){
			command = new LoginLegacyToOAuthCommand(context,intent);
		} else if ("action.LEGACY_TO_OAUTH_MIGRATION".equals(intent.getAction())){
			command = new LegacyToOAuthFilesMigrationCommand(context,intent);
		}
		return command;
	}

	private void cancelTask(long requestId){
		synchronized (shutdownCooldownHandler){
			FutureTask<Void> task = tasks.get(requestId);
			if(task != null){
				if(Config.NEED_LOG){
					Log.d(getClass().getName(), "cancel task with id:"+requestId);
				}
				// cancel(true) interrupts the worker thread if the task is already running; a
				// queued task is marked cancelled and skipped.
				task.cancel(true);
				tasks.remove(requestId);
			}
		}
	}
	
	/**
	 * Inner class so that it can reach the outer executor's onHandleIntent, tasks and lock.
	 */
	class CommandExecutorCallable implements Callable<Void> {
		
		private Intent intent;
		
		public CommandExecutorCallable(Intent intent){
			this.intent = intent;
		}
		
		@Override
		public Void call()  {
			try{
				// Lowers the worker thread's priority so commands compete less with the UI thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);				
				onHandleIntent(intent);
			}finally{
				// a cancelled task was already removed by cancelTask
				synchronized (shutdownCooldownHandler) {
					// An interrupt here comes from cancel(true), which has already removed the
					// entry under the lock.
					if(!Thread.currentThread().isInterrupted()){
						tasks.remove(getRequestId(intent));
					}
				}
			}
			
			return null;
		}
		
	}
}
