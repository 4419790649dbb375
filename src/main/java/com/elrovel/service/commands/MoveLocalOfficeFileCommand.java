/*
 * Moves a local file into another folder and records the move in the database. The constructor
 * reads the file name, both folder paths and the remote folder's path and id from intent extras.
 * ownExecute copies the file over with moveFile, which deletes the source. It then describes the
 * new file in a FileInfo, updates its row with the remote folder, and posts success or failure
 * together with the name and both paths. Cancellation is checked before and after the copy.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.fileservice.FileInfo;
import com.elrovel.model.FileItem;
import com.elrovel.service.Command;
import com.elrovel.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveLocalOfficeFileCommand extends Command {
    public static final String ACTION = "action.MOVE_FILE";

    public static final String EXTRA_FILE_NAME = "extra.FILE_NAME";
    public static final String EXTRA_FILE_CURRENT_PATH = "extra.FILE_CURRENT_PATH";
    public static final String EXTRA_FILE_NEW_PATH = "extra.FILE_NEW_PATH";

    public static final String EXTRA_REMOTE_FOLDER_PATH = "extra.REMOTE_FOLDER_PATH";
    public static final String EXTRA_REMOTE_FOLDER_ID = "extra.REMOTE_FOLDER_ID";

    private String fileName;
    private String currentPath;
    private String newPath;
    private String remoteFolderPath;
    private String remoteFolderId;

    /**
     * Handed to updateFileItem; the English locale keeps the pattern's digits and names fixed
     * whatever the device setting.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH);
    private Logger LOG = LoggerFactory.getLogger(getClass());

    public MoveLocalOfficeFileCommand(Context context, Intent intent) {
	super(context, intent);
	fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
	currentPath = getIntent().getStringExtra(EXTRA_FILE_CURRENT_PATH);
	newPath = getIntent().getStringExtra(EXTRA_FILE_NEW_PATH);
	remoteFolderPath = getIntent().getStringExtra(EXTRA_REMOTE_FOLDER_PATH);
	remoteFolderId = getIntent().getStringExtra(EXTRA_REMOTE_FOLDER_ID);
    }

    @Override
    public boolean isOwnExecute() {
	return true;
    }

    @Override
    public void ownExecute() {
	if (Config.NEED_LOG) {
	    LOG.trace("start ownExecute, fileName:" + fileName);
	}
	if (isCancelled()) {
	    return;
	}
	// The database row below is updated only when the move succeeded, so a failed copy leaves the
	// record as it was.
	boolean isOk = moveFile(currentPath, fileName, newPath);
	// A cancel here leaves the file already moved, but skips the database update and posts no
	// result.
	if (isCancelled()) {
	    return;
	}
	String fullNewPath = newPath + "/" + fileName;
	// The FileInfo is built even after a failed move; File returns 0 for lastModified and length
	// when the file is absent, but the info is only used when isOk is true.
	File newFile = new File(fullNewPath);
	FileInfo newFileInfo = new FileInfo();
	newFileInfo.extension = Utils.getFileExt(fullNewPath);
	newFileInfo.name = fileName;
	newFileInfo.lastModifiedDate = newFile.lastModified();
	newFileInfo.size = newFile.length();
	newFileInfo.type = Utils.getFileType(fullNewPath);
	newFileInfo.path = fullNewPath;
	newFileInfo.uri = Uri.parse(fullNewPath);
	// A SQLException is only logged, and the posted result code depends on the move alone, so a
	// failed update still reports success.
	try {
	    if (isOk) {
		ElrovelApplication.getApplication().getDatabaseHelper().updateFileItem(newFileInfo, FileItem.FILE_ITEM_NONE, 0L, remoteFolderPath, remoteFolderId, FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE, dateFormat);
	    }
	} catch (SQLException err) {
	    err.printStackTrace();
	    if (Config.NEED_LOG) {
		LOG.trace("exception in during of updating file item:", err);
	    }
	}
	Bundle bundle = new Bundle();
	bundle.putString(EXTRA_FILE_NAME, fileName);
	bundle.putString(EXTRA_FILE_CURRENT_PATH, currentPath);
	bundle.putString(EXTRA_FILE_NEW_PATH, newPath);
	int resultCode = isOk ? RESULT_SUCCESSFUL : RESULT_FAILURE;
	postResult(resultCode, bundle);
	if (Config.NEED_LOG) {
	    LOG.trace("finish ownExecute, fileName:" + fileName);
	}
    }

    /**
     * Returns false on any exception, including a missing source file. It returns true once the
     * copy finishes, even if deleting the source fails, and for a file already in outputPath.
     */
    public static boolean moveFile(String inputPath, String inputFile, String outputPath) {

	InputStream in = null;
	OutputStream out = null;
	try {

	    // create output directory if it doesn't exist
	    File dir = new File(outputPath);
	    if (!dir.exists()) {
		// The mkdirs result is ignored; if the folder still cannot be made, opening the output
		// throws and the method returns false.
		dir.mkdirs();
	    }

	    // A file already in the target folder stays as it is: opening the output would truncate it.
	    if (new File(inputPath, inputFile).getCanonicalFile().equals(new File(outputPath, inputFile).getCanonicalFile())) {
		// getCanonicalFile resolves '..' and links, so 'a/../b' and 'b' count as the same folder;
		// the result is then just whether the file exists there.
		return new File(inputPath, inputFile).exists();
	    }

	    in = new FileInputStream(inputPath + "/" + inputFile);
	    out = new FileOutputStream(outputPath + "/" + inputFile);

	    // Only the bytes read are written, so the last short chunk is copied exactly.
	    byte[] buffer = new byte[1024];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
		out.write(buffer, 0, read);
	    }
	    // Closing before the delete releases the file, and clearing the references keeps the
	    // finally block from closing the streams a second time.
	    closeStreams(in, out);
	    in = null;
	    out = null;

	    // delete the original file
	    new File(inputPath + "/" + inputFile).delete();
	    return true;
	} catch (FileNotFoundException fnfe1) {
	    Log.e("Error", fnfe1.getMessage());
	} catch (Exception e) {
	    Log.e("Error", e.getMessage());
	} finally {
	    closeStreams(in, out);
	}
	return false;
    }

    /**
     * Null streams are skipped and the output is flushed before closing; IOExceptions are printed
     * rather than thrown, so the finally block in moveFile never replaces its return value.
     */
    private static void closeStreams(InputStream input, OutputStream output) {
	try {
	    if (input != null) {
		input.close();
	    }
	    if (output != null) {
		output.flush();
		output.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
	// No URL: the move is wholly local and sends no request.
	return null;
    }
}
