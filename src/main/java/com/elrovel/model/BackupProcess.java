/*
 * Database row that tracks one backup request: a current file count, plus the byte size and total
 * count of the files being uploaded.
 */
package com.elrovel.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BackupProcess {
	/**
	 * The request id is the primary key and is not generated, so it must be set before the row is
	 * created; two processes with the same id share one row.
	 */
	@DatabaseField(id = true, unique = true)
	private long backupRequestId;
	@DatabaseField
	private int currentNumberBackupFiles = 0;
	@DatabaseField
	private long sizeOfUploadingFiles = 0;
	@DatabaseField
	private int totalCountUploadingFiles = 0;

	public long getBackupRequestId() {
		return backupRequestId;
	}

	public void setBackupRequestId(long backupRequestId) {
		this.backupRequestId = backupRequestId;
	}

	public int getCurrentNumberBackupFiles() {
		return currentNumberBackupFiles;
	}

	public void setCurrentNumberBackupFiles(int currentNumberBackupFiles) {
		this.currentNumberBackupFiles = currentNumberBackupFiles;
	}

	public long getSizeOfUploadingFiles() {
		return sizeOfUploadingFiles;
	}

	public void setSizeOfUploadingFiles(long sizeOfUploadingFiles) {
		this.sizeOfUploadingFiles = sizeOfUploadingFiles;
	}

	public int getTotalCountUploadingFiles() {
		return totalCountUploadingFiles;
	}

	public void setTotalCountUploadingFiles(int totalCountUploadingFiles) {
		this.totalCountUploadingFiles = totalCountUploadingFiles;
	}

}
