/*
 * Database row that describes one local file for upload, keyed by an integer hash key. Its state,
 * upload origin and file kind are kept as small integers. The int and short constants name the
 * allowed values for state and uploadType.
 */
package com.elrovel.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class FileItem {

	public enum FileType {
		Video, Image, Doc, Other;
	}

	/**
	 * Values for state; a fresh object holds 0, so it starts as FILE_ITEM_NONE.
	 */
	public static final int FILE_ITEM_NONE = 0;
	public static final int FILE_ITEM_QUEUED = 1;
	public static final int FILE_ITEM_BACKUPED = 2;

	/**
	 * Values for uploadType; the field's default makes a new row an automatic backup unless it is
	 * set otherwise.
	 */
	public static final short FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE = 0;
	public static final short FILE_UPLOAD_MANUALLY_TYPE = 1;
	public static final short FILE_UPLOAD_OFFICE_OPENED_TYPE = 2;

	@DatabaseField
	protected String path;

	/**
	 * Primary key supplied by the caller rather than generated; two files given the same key map
	 * to the same row.
	 */
	@DatabaseField(id = true, unique = true)
	protected Integer hashKey;

	@DatabaseField
	protected long backupId;
	@DatabaseField
	protected long size;
	@DatabaseField
	protected int state;
	@DatabaseField
	protected String uploadPath;

	@DatabaseField
	protected short uploadType = FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE;

	/**
	 * Stored as the constant's ordinal, so reordering FileType or inserting values into it changes
	 * the meaning of existing rows.
	 */
	@DatabaseField(dataType = DataType.ENUM_INTEGER)
	protected FileType fileType;

	@DatabaseField
	protected String fileNameOnTheServer;

	@DatabaseField
	protected String fileNameForAutoBackup;

	@DatabaseField
	protected String uriString;

	@DatabaseField
	protected long lastModifiedDate;

	@DatabaseField
	protected String resumableUploadId;

	@DatabaseField
	protected String resumableUploadFolderId;

	public long getBackupId() {
		return backupId;
	}

	public void setBackupId(long backupId) {
		this.backupId = backupId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Unboxes hashKey, so it throws NullPointerException if the key was never set, for example on
	 * an object built by hand.
	 */
	public int getHashKey() {
		return hashKey;
	}

	public void setHashKey(int hashKey) {
		this.hashKey = hashKey;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public short getUploadType() {
		return uploadType;
	}

	public void setUploadType(short uploadType) {
		this.uploadType = uploadType;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public String getFileNameOnTheServer() {
		return fileNameOnTheServer;
	}

	public void setFileNameOnTheServer(String fileNameOnTheServer) {
		this.fileNameOnTheServer = fileNameOnTheServer;
	}

	public String getFileNameForAutoBackup() {
		return fileNameForAutoBackup;
	}

	public void setFileNameForAutoBackup(String fileNameForAutoBackup) {
		this.fileNameForAutoBackup = fileNameForAutoBackup;
	}

	public String getUriString() {
		return uriString;
	}

	public void setUriString(String uriString) {
		this.uriString = uriString;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getResumableUploadId() {
		return resumableUploadId;
	}

	public void setResumableUploadId(String resumableUploadId) {
		this.resumableUploadId = resumableUploadId;
	}

	public String getResumableUploadFolderId() {
		return resumableUploadFolderId;
	}

	public void setResumableUploadFolderId(String resumableUploadFolderId) {
		this.resumableUploadFolderId = resumableUploadFolderId;
	}
}
