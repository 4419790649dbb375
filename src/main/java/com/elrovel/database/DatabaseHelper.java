/*
 * OrmLite open helper for one SQLite file. It creates three shared tables and hands out DAOs for
 * them, and it builds the per-user DAOs again whenever the "_usersub" setting no longer matches
 * the user name a DAO was built for. When upgrading from version 20 or later it adds columns to
 * each user's FileItem table; from older versions it drops every table and recreates the shared
 * ones. The update methods store local files as FileItem rows found by a hash of upload path plus
 * file path. For auto-backup they derive a server file name from the formatted modification time,
 * with a "_N" suffix against name clashes, and they mark rows as backed up when a server
 * ResourceItem has the same modification time, size and extension. All DAO access goes through the
 * getters, which share the cached DAO fields and the user-name fields; getFileItemDao also clears
 * OrmLite's global DaoManager caches each time it switches tables.
 */
package com.elrovel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.elrovel.config.Config;
import com.elrovel.fileservice.FileInfo;
import com.elrovel.model.BackupProcess;
import com.elrovel.model.FileItem;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.RecentResourceItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.SGSession;
import com.elrovel.model.UserSettings;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OrmLite helper for elrovel.db. SGSession, BackupProcess and UserSettings are shared tables.
 * FileItem, OfflineItem and RecentResourceItem live in one table per user, named with the
 * "_usersub" setting as a suffix.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "elrovel.db";
	/**
	 * Raising this makes the base helper call onUpgrade with the stored version. Going from 22 to
	 * 23 runs neither the "< 21" nor the "< 22" step, so a new version needs its own step inside
	 * the "oldVersion >= 20" block.
	 */
	private static final int DATABASE_VERSION = 22;
	
	/**
	 * Lazily filled by the getters and set back to null in close; the shared-table DAOs never
	 * depend on the current user.
	 */
	private Dao<SGSession, Integer> sgSessionDao = null;
	/**
	 * Bound to the table "FileItem_" + userNameForFileItem; the getter replaces this DAO and that
	 * name together.
	 */
	private Dao<FileItem, Integer> fileItemDao = null;
	private Dao<BackupProcess, Long> backupProcessDao = null;
	private Dao<UserSettings, Integer> userSettingsDao = null;
	private Dao<OfflineItem, String> offlineItemDao = null;
	private Dao<RecentResourceItem, String> recentResourceItemDao = null;
	/**
	 * These three names record which "_usersub" value each per-user DAO was built for; a null name
	 * makes the matching getter build its DAO again.
	 */
	private String userNameForFileItem;
	private String userNameForOfflineItem;
	private String userNameForRecentResourceItem;
	
	/**
	 * Traces go through this slf4j logger and are mostly gated by Config.NEED_LOG; the rethrow
	 * path in onUpgrade traces without that check.
	 */
	private Logger LOG = LoggerFactory.getLogger( this.getClass().getName() );
	/**
	 * Kept for the Settings lookups of "_usersub" and for Utils.getFileInfoByFileItem during
	 * reconciliation.
	 */
	private Context context;
	
	 /**
	  * No schema work happens here; onCreate or onUpgrade run later, when the base helper first
	  * opens the database.
	  */
	 public DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);

	        this.context = context;
	    }
	
		/**
		 * Only the shared tables are created here; the per-user tables are created on demand by
		 * the DAO getters. A SQLException is rethrown unchecked, so opening the database fails.
		 */
		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connSource) {
			try {
				Log.i(DatabaseHelper.class.getName(), "onCreate");
				TableUtils.createTable(connSource, SGSession.class);
				TableUtils.createTable(connSource, BackupProcess.class);
				TableUtils.createTable(connSource, UserSettings.class);
				
			} catch (SQLException e) {
				Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
				throw new RuntimeException(e);
			}
		}
	
		/**
		 * There are two paths: from version 20 or later, column additions applied in steps; from
		 * anything older, a full drop and recreate that loses all stored rows.
		 */
		@Override
	    public void onUpgrade(SQLiteDatabase db, ConnectionSource connSource, int oldVersion, int newVersion) {
			
			if( Config.NEED_LOG ) {
				Log.i(DatabaseHelper.class.getName(), "onUpgrade, oldVersion:" + oldVersion + ",newVersion:" + newVersion );
				LOG.trace( "onUpgrade, oldVersion:" + oldVersion + ",newVersion:" + newVersion );
			}
			// Each step is guarded only by its target version, so the steps stack. For example, 20
			// to 22 runs both ALTER steps, while 21 to 22 runs only the second.
			if( oldVersion >= 20 ) {
				if( oldVersion < 21 ) {
					try {
						// Each UserSettings row's user name names one FileItem table to alter.
						// OfflineItem and RecentResourceItem tables get no changes in this step.
						List<UserSettings> userSettingsList = getUserSettingsDao().queryForAll();
						if( userSettingsList != null ) {
							for( UserSettings userSettings : userSettingsList )  {
								// Per-user tables are named from the user name inside double
								// quotes. A failing ALTER, for example on a user whose table was
								// never created, is caught here and skips only that user.
								try {
									db.execSQL("ALTER TABLE \"FileItem_" + userSettings.getUserName() + "\" ADD COLUMN uriString TEXT;");
									db.execSQL("ALTER TABLE \"FileItem_" + userSettings.getUserName() + "\" ADD COLUMN lastModifiedDate INTEGER;");
								} catch( SQLiteException exception ) {
									if( Config.NEED_LOG ) {
										LOG.trace( "exception in onUpgrade", exception );
									}
								}
							}
						}
					} catch (SQLException exception ) {
						if( Config.NEED_LOG ) {
							LOG.trace( "exception in onUpgrade", exception );
						}
					} catch( SQLiteException exception ) {
						if( Config.NEED_LOG ) {
							LOG.trace( "exception in onUpgrade", exception );
						}
					}
				}
				
				if( oldVersion < 22 ) {
					try {
						List<UserSettings> userSettingsList = getUserSettingsDao().queryForAll();
						if( userSettingsList != null ) {
							for( UserSettings userSettings : userSettingsList )  {
								// Built before the try so the log lines below can print them
								// whether or not the ALTER succeeded.
								String sqlResumableUploadFolderId = "ALTER TABLE \"FileItem_" + userSettings.getUserName() + "\" ADD COLUMN resumableUploadFolderId TEXT;";
								String sqlResumableUploadId = "ALTER TABLE \"FileItem_" + userSettings.getUserName() + "\" ADD COLUMN resumableUploadId TEXT;";
								// As in the step above, a failing ALTER skips only this user.
								try {
									db.execSQL(sqlResumableUploadFolderId);
									db.execSQL(sqlResumableUploadId);
								} catch( SQLiteException exception ) {
									if( Config.NEED_LOG ) {
										LOG.trace( "exception in onUpgrade", exception );
									}
								}
								
								if( Config.NEED_LOG ) {
									Log.d( "UPGRADE", "ALTER sqlResumableUploadFolderId: " + sqlResumableUploadFolderId);
									Log.d( "UPGRADE", "ALTER sqlResumableUploadId: " + sqlResumableUploadId);
									LOG.trace( "ALTER sqlResumableUploadFolderId: " + sqlResumableUploadFolderId );
									LOG.trace( "ALTER sqlResumableUploadId: " + sqlResumableUploadId );
								}
							}
						}
					} catch (SQLException exception ) {
						if( Config.NEED_LOG ) {
							LOG.trace( "exception in onUpgrade", exception );
						}
					} catch( SQLiteException exception ) {
						if( Config.NEED_LOG ) {
							LOG.trace( "exception in onUpgrade", exception );
						}
					}
				}
				
			} else {
			    	// SGSession and BackupProcess are dropped first. UserSettings must survive
			    	// until the per-user tables are gone, because its rows supply their names.
			    	try {
						TableUtils.dropTable(connSource, SGSession.class, true);
						TableUtils.dropTable(connSource, BackupProcess.class, true);
						try {
							List<UserSettings> userSettingsList = getUserSettingsDao().queryForAll();
							if( userSettingsList != null ) {
								for( UserSettings userSettings : userSettingsList )  {
									if( Config.NEED_LOG ) {
										Log.d(getClass().getName(), "before drop fileItem_" + userSettings.getUserName() );
							    		LOG.trace( "before drop fileItem_" + userSettings.getUserName() );
									}
									
						    		// The config is read from FileItem's annotations and only its
						    		// table name is overridden. The final true asks TableUtils to
						    		// ignore errors, such as a user table that was never created.
						    		DatabaseTableConfig<FileItem> fileItemConfig = DatabaseTableConfig.fromClass(connSource, FileItem.class );
						    		fileItemConfig.setTableName( "FileItem_" + userSettings.getUserName() );
						    		TableUtils.dropTable( connSource, fileItemConfig, true );
						    		
						    		DatabaseTableConfig<OfflineItem> offlineItemConfig = DatabaseTableConfig.fromClass(connSource, OfflineItem.class );
						    		offlineItemConfig.setTableName( "OfflineItem_" + userSettings.getUserName() );
						    		TableUtils.dropTable( connSource, offlineItemConfig, true );
						    		
						    		DatabaseTableConfig<RecentResourceItem> recentResourceItemConfig = DatabaseTableConfig.fromClass(connSource, RecentResourceItem.class );
						    		recentResourceItemConfig.setTableName( "RecentResourceItem_" + userSettings.getUserName() );
						    		TableUtils.dropTable( connSource, recentResourceItemConfig, true );
								}
							} else {
								if( Config.NEED_LOG ) {
									Log.d(getClass().getName(), "userSettings table was empty!");
									LOG.trace( "userSettings table was empty!" );
								}
							}
						} catch (SQLException exception ) {
							if( Config.NEED_LOG ) {
								LOG.trace( "onUpgrade exception in else", exception );
							}
						} catch( SQLiteException exception ) {
							if( Config.NEED_LOG ) {
								LOG.trace( "onUpgrade exception in else", exception );
							}
						}
						// UserSettings is dropped last, after its rows have named every per-user
						// table.
						TableUtils.dropTable(connSource, UserSettings.class, true);
						
						// This recreates just the three shared tables; the per-user tables come
						// back when their getters run.
						onCreate(db, connSource);
					} catch (SQLException e) {
						LOG.trace( "Can't drop databases", e );
						throw new RuntimeException(e);
					} catch( SQLiteException e ) {
						if( Config.NEED_LOG )   {
							LOG.trace( "Can't drop databases", e );
						}
						
					}
		        }
	        
	    }
	
	/**
	 * Built once through the base helper's getDao. The field keeps this instance even after
	 * getFileItemDao clears DaoManager's caches.
	 */
	public Dao<SGSession, Integer> getSGSessionDao() throws SQLException {
		if (sgSessionDao == null) {
			sgSessionDao = getDao(SGSession.class);
		}
		return sgSessionDao;
	}
	
	public Dao<UserSettings, Integer> getUserSettingsDao() throws SQLException {
		if (userSettingsDao == null) {
			userSettingsDao = getDao(UserSettings.class);
		}
		return userSettingsDao;
	}
	
	/**
	 * The DAO is built again when there is none, when no user name is recorded, or when "_usersub"
	 * changed. Example: with user "a" the DAO targets FileItem_a; once the setting reads "b", the
	 * next call clears the old DAO's object cache and targets FileItem_b. If the setting is null
	 * the table name becomes "FileItem_null" and the recorded name stays null, so every call
	 * rebuilds.
	 */
	public Dao<FileItem, Integer> getFileItemDao() throws SQLException {
		if( fileItemDao == null ||
			(userNameForFileItem == null ||
			!userNameForFileItem.equals(Settings.get( context, "_usersub" )))
		    ) {
			if( fileItemDao != null ) {
				// Drops entities cached by the previous user's DAO before it is replaced.
				fileItemDao.clearObjectCache();
			}
			if( Config.NEED_LOG )   {
				Log.d(getClass().getName(), "getFileItemDao for userName:" + Settings.get( context, "_usersub" ) );
			}
			// This is recorded before the DAO is built. If creation throws out of the catch
			// blocks, the next call still sees the name match with fileItemDao possibly non-null.
			userNameForFileItem = Settings.get( context, "_usersub" );
			
	    	DatabaseTableConfig<FileItem> fileItemConfig = DatabaseTableConfig.fromClass(connectionSource, FileItem.class );
			fileItemConfig.setTableName( "FileItem_" + userNameForFileItem );
			
			if( Config.NEED_LOG )   {
				Log.d(getClass().getName(), "dao for tableName:" + "FileItem_" + userNameForFileItem);
			}
			try {
				// DaoManager caches DAOs by class and table config; clearing both makes createDao
				// build a DAO for this config instead of returning a cached one.
				DaoManager.clearCache();
				DaoManager.clearDaoCache();
				fileItemDao = DaoManager.createDao(connectionSource, fileItemConfig);
				if( fileItemDao != null ) {
					fileItemDao.clearObjectCache();
				}
				// Probe query: it throws when the user's table does not exist yet, which sends
				// control to a catch block that creates the table. Its result is only logged.
				FileItem fileItem = fileItemDao.queryBuilder().queryForFirst();
				if( fileItem != null ) {
					if( Config.NEED_LOG ) {
						Log.d(getClass().getName(), "fileItem != null,fileItem.path:" + fileItem.getPath());
					}
				}
			} catch( SQLException exception ) {
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create file item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, fileItemConfig);
				fileItemDao = DaoManager.createDao(connectionSource, fileItemConfig);
			} catch( SQLiteException exception ) {
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create file item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, fileItemConfig);
				fileItemDao = DaoManager.createDao(connectionSource, fileItemConfig);
			}
		} else if( Config.NEED_LOG ) {
			Log.d(getClass().getName(), "fileItemDao != null getFileItemDao for userName:" + Settings.get( context, "_usersub" ) );
		}
		
		return fileItemDao;
	}
	
	/**
	 * Same rebuild rule as getFileItemDao, except the old DAO's object cache is not cleared before
	 * replacement.
	 */
	public Dao<OfflineItem, String> getOfflineItemDao() throws SQLException {
		if (offlineItemDao == null ||
				(userNameForOfflineItem == null ||
				!userNameForOfflineItem.equals(Settings.get( context, "_usersub" ))
						)) {
			
			if( Config.NEED_LOG )   {
				Log.d(getClass().getName(), "getOfflineItem for userName:" + Settings.get( context, "_usersub" ));
			}
			userNameForOfflineItem = Settings.get( context, "_usersub" );
			
			DatabaseTableConfig<OfflineItem> offlineItemConfig = DatabaseTableConfig.fromClass(connectionSource, OfflineItem.class );
			offlineItemConfig.setTableName( "OfflineItem_" + userNameForOfflineItem );
			try {
				DaoManager.clearCache();
				DaoManager.clearDaoCache();
				
				offlineItemDao = DaoManager.createDao(connectionSource, offlineItemConfig);
				// probe query: fails when the table does not exist yet
				offlineItemDao.queryBuilder().queryForFirst();
			} catch( SQLException exception ) {
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create offline item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, offlineItemConfig);
				offlineItemDao = DaoManager.createDao(connectionSource, offlineItemConfig);
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "offline item table is created");
				}
			} catch( SQLiteException exception ) {
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create offline item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, offlineItemConfig);
				offlineItemDao = DaoManager.createDao(connectionSource, offlineItemConfig);
				if( Config.NEED_LOG )   {
					exception.printStackTrace();
					Log.d(getClass().getName(), "offline item table is created");
				}
			}
		}
		
		return offlineItemDao;
	}
	
	/**
	 * Same rebuild and create-on-missing-table logic as getOfflineItemDao, for the per-user
	 * RecentResourceItem table.
	 */
	public Dao<RecentResourceItem, String> getRecentResourceItemDao() throws SQLException {
		if (recentResourceItemDao == null ||
				(userNameForRecentResourceItem == null ||
				!userNameForRecentResourceItem.equals(Settings.get( context, "_usersub" ))
						)) {
			
			if( Config.NEED_LOG ) {
				Log.d(getClass().getName(), "getRecentResourceItem for userName:" + Settings.get( context, "_usersub" ));
			}
			userNameForRecentResourceItem = Settings.get( context, "_usersub" );
			
			DatabaseTableConfig<RecentResourceItem> recentResourceItemConfig = DatabaseTableConfig.fromClass(connectionSource, RecentResourceItem.class );
			recentResourceItemConfig.setTableName( "RecentResourceItem_" + userNameForRecentResourceItem );
			try {
				DaoManager.clearCache();
				DaoManager.clearDaoCache();
				
				recentResourceItemDao = DaoManager.createDao(connectionSource, recentResourceItemConfig);
				// probe query: fails when the table does not exist yet
				recentResourceItemDao.queryBuilder().queryForFirst();
			} catch( SQLException exception ) {
				if( Config.NEED_LOG ) {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create recent resource item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, recentResourceItemConfig);
				recentResourceItemDao = DaoManager.createDao(connectionSource, recentResourceItemConfig);
				if( Config.NEED_LOG ) {
					exception.printStackTrace();
					Log.d(getClass().getName(), "recent resource item table is created");
				}
			} catch( SQLiteException exception ) {
				if( Config.NEED_LOG ) {
					exception.printStackTrace();
					Log.d(getClass().getName(), "try to create recent resource item table");
				}
				
				TableUtils.createTableIfNotExists(connectionSource, recentResourceItemConfig);
				recentResourceItemDao = DaoManager.createDao(connectionSource, recentResourceItemConfig);
				if( Config.NEED_LOG ) {
					exception.printStackTrace();
					Log.d(getClass().getName(), "recent resource item table is created");
				}
			}
		}
		
		return recentResourceItemDao;
	}
	
	/**
	 * Shared table keyed by a long id; built once and cached like the other shared DAOs.
	 */
	public Dao<BackupProcess, Long> getBackupProcessDao() throws SQLException {
		if (backupProcessDao == null) {
			backupProcessDao = getDao(BackupProcess.class);
		}
		return backupProcessDao;
	}
	
	/**
	 * Inserts or updates the row keyed by the hash of uploadPath plus the file path. Returns null
	 * without touching the table when fileInfo is null.
	 */
	public FileItem updateFileItem( final FileInfo fileInfo, 
			final int state,
			final long backupId, 
			final String uploadPath, 
			final String uploadFolderId, 
			final short uploadType, 
			final DateFormat formatter ) throws SQLException {
		
		if( fileInfo == null ) {
			return null;
		}
		
		if( Config.NEED_LOG ) {
			LOG.trace( "updateFileItem single start; file name:" +fileInfo.name );
		}
			
		// This may switch to another user's table if "_usersub" changed since the last call.
		Dao<FileItem, Integer> fileItemDao = getFileItemDao();
		FileItem fileItem = new FileItem();
		// The key is String.hashCode of uploadPath joined with the path text. queryForMatchingArgs
		// matches on the probe's fields that hold non-default values, so here it matches on the
		// hash key.
		fileItem.setHashKey(( uploadPath + fileInfo.path.toString()).hashCode());
		List<FileItem> result = fileItemDao.queryForMatchingArgs(fileItem);
		
		if( result != null && result.size() > 0 ) {
			// The first stored match is reused, so its id and any field not set below, such as an
			// earlier fileNameOnTheServer, carry over.
			fileItem = result.get(0);
		}
		
		fileItem.setPath( fileInfo.path );
		fileItem.setLastModifiedDate( fileInfo.lastModifiedDate );
		// fileInfo.uri is dereferenced here, so it must be non-null.
		fileItem.setUriString( fileInfo.uri.toString());
		fileItem.setSize( fileInfo.size );
		fileItem.setState( state );
		fileItem.setUploadPath( uploadPath );
		fileItem.setUploadType( uploadType );
		fileItem.setResumableUploadFolderId(uploadFolderId);
		fileItem.setFileType(fileInfo.type);
		
		// A backupId of 0 or less leaves any stored backupId unchanged.
		if( backupId > 0 ) {
			fileItem.setBackupId( backupId );
		}
		
		// Names are only derived for automatic-backup uploads given a formatter. Example:
		// formatter output D and extension "JPG" give the name "D.jpg".
		if( formatter != null && uploadType == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE ) {
			String extension = null;
			if( fileInfo.extension != null ) {
				extension = fileInfo.extension.toLowerCase(Locale.ENGLISH);
			}
			String date = formatter.format(new Date(fileInfo.lastModifiedDate));
			String name = null;
			if( extension != null ) {
				name = date + "." + extension;
			} else {
				name = date;
			}
			fileItem.setFileNameForAutoBackup(name);
			
			FileItem autoBackedFileItem = new FileItem();
			autoBackedFileItem.setFileNameForAutoBackup(name);
			autoBackedFileItem.setUploadType( uploadType );
			// Counts rows whose auto-backup name and upload type equal the new name and type, as a
			// measure of how many files share this timestamp-based name.
			List<FileItem> autoBackedFileItems = fileItemDao.queryForMatchingArgs(autoBackedFileItem);
			if( autoBackedFileItems != null && autoBackedFileItems.size() > 0 ) {
				int size = autoBackedFileItems.size();
				// When the row already exists, one is subtracted on the assumption that the row
				// itself is among the matches. Example: 3 matches for an existing row give
				// "D_2.jpg"; 1 match for a new row gives "D_1.jpg"; a single match for an existing
				// row gives plain "D.jpg".
				if( result != null && result.size() > 0 ) {
					size = autoBackedFileItems.size() - 1;
				}
				if( size > 0 ) {
					fileItem.setFileNameOnTheServer( date + "_" + size + ( extension != null ? "." + extension : "" ) );
				} else {
					fileItem.setFileNameOnTheServer( name );
				}
			} else {
				fileItem.setFileNameOnTheServer( name );
			}
		}
		
		// The same lookup result decides between update and create, so a row found by hash key is
		// never inserted a second time by this call.
		if( result != null && result.size() > 0 ) {
			fileItemDao.update(fileItem);
		} else {
			fileItemDao.create( fileItem );
		}
		
		if( Config.NEED_LOG ) {
			LOG.trace( "updateFileItem single end; file name:" +fileInfo.name );
		}
		
		return fileItem;
	}
	
	public List<FileItem> updateFileItems( final List<FileInfo> listFileInfo, 
			final int state,
			final long backupId, 
			final String uploadPath, 
			final String uploadFolderId, 
			final short uploadType, 
			final DateFormat formatter ) throws Exception {
		
		// Resolved once before the batch, so every file in the list is written to the same user's
		// table even if "_usersub" changes meanwhile.
		final Dao<FileItem, Integer> fileItemDao = getFileItemDao();
		final List<FileItem> fileItems = new ArrayList<FileItem>();
		if( Config.NEED_LOG ) {
			LOG.trace( "updateFileItems(final List<FileInfo> listFileInfo, final int state,final long backupId, final String uploadPath, final short uploadType, final DateFormat formatter)");
		}
		// All lookups and writes run inside one OrmLite batch task; the returned list is filled in
		// the order of listFileInfo.
		fileItemDao.callBatchTasks(new Callable<Void>() {
       		@Override
       		public Void call() throws Exception {
       			long start = System.currentTimeMillis();
       			
       			for( FileInfo fileInfo : listFileInfo ) {

    				// Checked before each file; the bare Exception aborts the batch and leaves
    				// callBatchTasks to the caller's throws clause.
    				if (Thread.currentThread().isInterrupted()) {
    					if( Config.NEED_LOG ) {
    						LOG.trace( "interrupted updateFileItems");
    					}
    					throw new Exception();
    				}
    				
    				FileItem fileItem = new FileItem();
    				// String concatenation calls path.toString(), so this is the same key that
    				// updateFileItem computes.
    				fileItem.setHashKey(( uploadPath + fileInfo.path).hashCode());
    				List<FileItem> result = fileItemDao.queryForMatchingArgs(fileItem);
    				
    				if( result != null && result.size() > 0 ) {
    					fileItem = result.get(0);
    				}
    				
    				fileItem.setUriString( fileInfo.uri.toString() );
    				fileItem.setPath( fileInfo.path );
    				fileItem.setSize(fileInfo.size);
    				fileItem.setState( state );
    				fileItem.setUploadPath(uploadPath);
    				fileItem.setResumableUploadFolderId(uploadFolderId);
    				fileItem.setUploadType(uploadType);
    				fileItem.setFileType(fileInfo.type);
    				if( backupId > 0 ) {
    					fileItem.setBackupId( backupId );
    				}
    				
    				if( formatter != null && uploadType == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE ) {
    					String extension = fileInfo.extension != null ? fileInfo.extension.toLowerCase(Locale.ENGLISH) : null;
    					String date = formatter.format(new Date(fileInfo.lastModifiedDate));
						String name = extension != null ? date + "." + extension : date;
    					fileItem.setFileNameForAutoBackup(name);
    					// Unlike updateFileItem, the name here depends on the row's earlier server
    					// name: a row with none takes the plain name, and a row with one may keep
    					// it.
    					if( fileItem.getFileNameOnTheServer() != null ) {
    						FileItem autoBackedFileItem = new FileItem();
        					autoBackedFileItem.setFileNameOnTheServer( fileItem.getFileNameOnTheServer() );
        					autoBackedFileItem.setUploadType( uploadType );
        					// Counts rows that already carry this server name for the same upload
        					// type, including this row when it is stored.
        					List<FileItem> autoBackedFileItems = fileItemDao.queryForMatchingArgs(autoBackedFileItem);
        					if( autoBackedFileItems != null && autoBackedFileItems.size() > 0 ) {
        						int autoBackedFileSize = autoBackedFileItems.size();
        						if( Config.NEED_LOG ) {
    								Log.d( "DataBaseHelper", "suffix:" + autoBackedFileSize + ",fileItem.getFileNameOnTheServer():" + fileItem.getFileNameOnTheServer());
    							}
        						// The current suffix is read back from the server name: ".ext" is
        						// removed and the text after the first "_" is parsed. For example,
        						// "D_2.jpg" becomes "D_2" and the suffix is 2, while "D.jpg" keeps
        						// suffix 0.
        						int suffix = 0;
        						if( fileItem.getFileNameOnTheServer() != null ) {
        							String dotExtension = extension != null ? "." + extension : "";
        							String tmpName = fileItem.getFileNameOnTheServer().replace(dotExtension, "");
									int index = tmpName.indexOf("_");
									if( index >= 0 ) {
										String suffixText = tmpName.substring(index + 1);
										suffix = Integer.valueOf(suffixText);
									}
        						}
        						
        						// The name changes only for an unsuffixed name or when more rows
        						// share it than its suffix. Example: "D.jpg" shared by 2 rows
        						// becomes "D_1.jpg", and shared by 1 it stays "D.jpg"; "D_1.jpg"
        						// shared by 3 rows becomes "D_3.jpg", and shared by 1 it is kept.
        						if( suffix == 0 || autoBackedFileSize > suffix ) {
        							if( suffix == 0 ) {
        								autoBackedFileSize -= 1;
        							}
        							if( autoBackedFileSize > 0 ) {
            							fileItem.setFileNameOnTheServer( date + "_" + autoBackedFileSize + ( extension != null ? "." + extension : "" ) );
            						} else {
            							fileItem.setFileNameOnTheServer( name );
            						}
        						}
        						
        					} else {
        						fileItem.setFileNameOnTheServer( name );
        					}
    					} else {
    						fileItem.setFileNameOnTheServer( name );
    					}
    					
    				}
    				// This is set after the naming block on every path, so stored rows always
    				// reflect the latest modification time.
    				fileItem.setLastModifiedDate( fileInfo.lastModifiedDate );
    				
    				if( result != null && result.size() > 0 ) {
    					fileItemDao.update(fileItem);
    				} else {
    					fileItemDao.create(fileItem);
    				}
    				
    				// The list holds the entities as written, including ids that create assigned
    				// to new rows.
    				fileItems.add(fileItem);
				}
       			
       			long end = System.currentTimeMillis();
       			if( Config.NEED_LOG ) {
       				Log.d( "DataBaseHelper", "updateFileItems,time:" + (end - start) + ",fileItems.size():" + fileItems.size());
       			}
         		return null;
       		}
        });
		return fileItems;
	}
	
	/**
	 * Reconciles pending auto-backup rows with the server listing. A null or empty listing returns
	 * before any DAO or table is touched.
	 */
	public void updateFileItems(
			final List<ResourceItem> resourceItems,
			final String uploadPath, 
			final String uploadFolderId, 
			final DateFormat formatter ) throws Exception {
		
		if( resourceItems == null || resourceItems.size() == 0 ) {
			if( Config.NEED_LOG ) {
				LOG.trace( "updateFileItems,resourceItems is empty" );
			}
			return;
		} else if( Config.NEED_LOG ) {
			LOG.trace( "updateFileItems,resourceItems.size():" + resourceItems.size() );
		}
		
		final Dao<FileItem, Integer> fileItemDao = getFileItemDao();
		fileItemDao.callBatchTasks(new Callable<Void>() {
       		@Override
       		public Void call() throws Exception {
       			long start = System.currentTimeMillis();
       			
       			// Only rows still in state NONE with the automatic-backup upload type are
       			// reconciled; all other rows are left as they are.
       			QueryBuilder<FileItem, Integer> builder = fileItemDao.queryBuilder();
       			List<FileItem> fileItems = builder
       					.where()
       					.eq("state", FileItem.FILE_ITEM_NONE)
       					.and()
       					.eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE)
       					.query();
       			
       			// Server items are grouped by modification time in milliseconds, and several items
       			// with the same time share one list.
       			LongSparseArray<List<ResourceItem>> resourceItemsMap = new LongSparseArray<List<ResourceItem>>();
       			if( fileItems != null && fileItems.size() > 0 ) {
       				if( Config.NEED_LOG ) {
       					if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
           					LOG.trace( "updateFileItems,fileItems.size():" + fileItems.size() + ", this is main thread" );
           				} else {
           					LOG.trace( "updateFileItems,fileItems.size():" + fileItems.size() + ", this is not main thread" );
           				}
       				}
       				
       				// group server items by modified time
       				for( ResourceItem resourceItem : resourceItems ) {
       					// getModified() is dereferenced, so every server item must carry a
       					// modification date.
       					long time = resourceItem.getModified().getTime();
       					List<ResourceItem> mapItem = resourceItemsMap.get( resourceItem.getModified().getTime() );
       					if( mapItem == null ) {
       						mapItem = new ArrayList<ResourceItem>();
       						resourceItemsMap.put(time, mapItem);
       					}
           				mapItem.add(resourceItem);
           			}
           			
       				for( FileItem fileItem : fileItems ) {
       					if( Thread.currentThread().isInterrupted() ) {
       						if( Config.NEED_LOG ) {
       							LOG.trace( "updateFileItems,thread is interrupted");
       						}
               				throw new Exception();
               			}
       					// The file is read again from the device; when that yields null the row is
       					// skipped and keeps its stored values.
       					FileInfo fileInfo = Utils.getFileInfoByFileItem(context, fileItem);
       					
       					if( fileInfo == null ) {
       						if( Config.NEED_LOG ) {
       							LOG.trace( "updateFileItems, fileItem is null path:" + fileItem.getPath());
       						}
       					} else {
       						fileItem.setLastModifiedDate( fileInfo.lastModifiedDate );
           					fileItem.setSize( fileInfo.size );
           					// This is the exact-time lookup; the zone-shifted lookup below can add
           					// more candidates.
           					List<ResourceItem> correspondingServerItems = resourceItemsMap.get( fileInfo.lastModifiedDate );
           						
           					Calendar fileLastModifiedCal = Calendar.getInstance();
           					fileLastModifiedCal.setTimeInMillis( fileInfo.lastModifiedDate );
           					// minus zone and summer time offsets
           					int offsetMillis = fileLastModifiedCal.get(Calendar.DST_OFFSET) + fileLastModifiedCal.get(Calendar.ZONE_OFFSET);
           					fileLastModifiedCal.add( Calendar.MILLISECOND, -offsetMillis );
           						
           					List<ResourceItem> shiftedServerItems = resourceItemsMap.get( fileLastModifiedCal.getTimeInMillis() );
           					if( shiftedServerItems != null ) {
           						if( correspondingServerItems == null ) {
           							correspondingServerItems = shiftedServerItems;
           						} else {
           							// A copy, so the lists kept in the map stay as they are.
           							correspondingServerItems = new ArrayList<ResourceItem>(correspondingServerItems);
           							correspondingServerItems.addAll(shiftedServerItems);	
           						}
           					}
           						
           					if( correspondingServerItems != null && correspondingServerItems.size() > 0 ) {
           						if( Config.NEED_LOG ) {
           							LOG.trace( "updateFileItems, fileItem path:" + fileItem.getPath() + ", correspondingServerItems exist" );
           						}
           						// A server candidate matches when sizes are equal and the
           						// lowercased local extension equals the server extension as given;
           						// TextUtils.equals treats two nulls as equal. The first match ends
           						// the search.
           						boolean sameFile = false; 
           						String fileItemExtension = fileInfo.extension != null ? fileInfo.extension.toLowerCase(Locale.ENGLISH) : null;
           						for( ResourceItem correspondingServerItem : correspondingServerItems ) {
           							if( fileInfo.size != correspondingServerItem.getSize() ) {
           								if( Config.NEED_LOG ) {
                   							Log.d(getClass().getName(), "file.length() != corresspondingServerItem.getSize(),filePath:" 
           										+ fileInfo.path
           										+ ",server id:" + correspondingServerItem.getId()
           										+ ",server name:" + correspondingServerItem.getName()
           										+ ",modified:" + correspondingServerItem.getModified().getTime() 
           										+ ",file length:" + fileInfo.size
           										+ ",corresspondingServerItem.length:" + correspondingServerItem.getSize()
           										+ ",corresspondingServerItems.size():" + correspondingServerItems.size());
                   						}
           								continue;
           							} else if( !TextUtils.equals(fileItemExtension, correspondingServerItem.getExtension()) ) {
           								if( Config.NEED_LOG ) {
                   							Log.d(getClass().getName(), "extension is not same,filePath:" 
           										+ fileInfo.path
           										+ ",server id:" + correspondingServerItem.getId()
           										+ ",server name:" + correspondingServerItem.getName()
           										+ ",modified:" + correspondingServerItem.getModified().getTime() 
           										+ ",file length:" + fileInfo.size
           										+ ",corresspondingServerItem.length:" + correspondingServerItem.getSize()
           										+ ",corresspondingServerItems.size():" + correspondingServerItems.size());
                   						}
           								continue;
           							}
           							sameFile = true;
           							break;
           						}
           						if( sameFile ) {
           							if( Config.NEED_LOG ) {
               							Log.d( getClass().getName(), "file is already backuped, fileInfo.path:" + fileInfo.path + ",lastModifiedDate:" + fileInfo.lastModifiedDate + ",size:" +fileInfo.size);
           								LOG.trace( "file is already backuped, fileInfo.path:" + fileInfo.path + ",lastModifiedDate:" + fileInfo.lastModifiedDate + ",size:" +fileInfo.size );
               						}
           							// The row is marked backed up and given its hash key and
           							// auto-backup name; its server name is left as stored.
           							fileItem.setState( FileItem.FILE_ITEM_BACKUPED );
               						fileItem.setHashKey(( uploadPath + fileInfo.path).hashCode());
            						
            						Date date = new Date(fileInfo.lastModifiedDate);
            						fileItem.setFileNameForAutoBackup( formatter.format(date) + ( fileItemExtension != null ? "." + fileItemExtension : "" ));
            						
            						fileItemDao.update(fileItem);
           						} else {
           							if( Config.NEED_LOG ) {
               							Log.d( getClass().getName(), "file is not already backuped, fileInfo.path:" + fileInfo.path + ",lastModifiedDate:" + fileInfo.lastModifiedDate + ",size:" +fileInfo.size);
           								LOG.trace( "file is not already backuped, fileInfo.path:" + fileInfo.path + ",lastModifiedDate:" + fileInfo.lastModifiedDate + ",size:" +fileInfo.size );
               						}
           							
           							// No candidate matched, so a server name that avoids the names
           							// already used at this timestamp is worked out.
           							fileItem.setHashKey(( uploadPath + fileInfo.path).hashCode());
                					
                					Date date = new Date(fileInfo.lastModifiedDate);
                					String tmpName =  formatter.format(date);
                					String fileNameForAutoBackup = tmpName + ( fileItemExtension != null ? "." + fileItemExtension : "" );
                					fileItem.setFileNameForAutoBackup( fileNameForAutoBackup );
                					
                					// The probe also sets state and hash key, so it finds this row
                					// when its stored auto-backup name already equals the new one.
                					// Exactly one match makes the row keep its stored server name,
                					// with suffix 0.
                					FileItem autoBackedFileItem = new FileItem();
                					autoBackedFileItem.setFileNameForAutoBackup(fileNameForAutoBackup);
                					autoBackedFileItem.setUploadType( FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE );
                					autoBackedFileItem.setState(FileItem.FILE_ITEM_NONE);
                					autoBackedFileItem.setHashKey(( uploadPath + fileInfo.path).hashCode());
                					
                					List<FileItem> autoBackedFileItems = fileItemDao.queryForMatchingArgs(autoBackedFileItem);
                					int suffix = 0;
                					if( autoBackedFileItems != null && autoBackedFileItems.size() == 1 ) {
                						FileItem matchingFileItem = autoBackedFileItems.get(0);
                						fileNameForAutoBackup = matchingFileItem.getFileNameOnTheServer();
                						suffix = 0;
                					} else {
                						// Otherwise the suffix is derived from the server names
                						// that share this timestamp.
                						for( ResourceItem correspondingServerItem : correspondingServerItems ) {
            	           					// The extension is the text after the last dot,
            	           					// lowercased; a name with no dot yields the whole name
            	           					// as its "extension".
            	           					String[] splittedName = correspondingServerItem.getName().split("\\.");
            	           					String tmpFileExtension = splittedName[splittedName.length - 1].toLowerCase(Locale.ENGLISH);
            	           					String nameWithoutExtension = correspondingServerItem.getName().replace("." + tmpFileExtension, "");
            	           					
            	           					// The suffix ends up above every "_N" seen on the
            	           					// server, and at least 1 when a server name has no
            	           					// "_" followed by a number of up to nine digits only.
            	           					// With "D.jpg" and "D_1.jpg" on the server the suffix
            	           					// is 2.
            	           					int index = nameWithoutExtension.indexOf("_");
            	           					if( index >= 0 && nameWithoutExtension.substring(index + 1).matches("[0-9]{1,9}") ) {
            	           						String numberText = nameWithoutExtension.substring(index + 1);
            									int number = Integer.valueOf(numberText);
            									if( number >= suffix ) {
            										suffix = number + 1;
            									}
            	           					} else {
            	           						if( suffix == 0 ) {
            	           							suffix = 1;
            	           						}
            	           					}
            	           				}
                						
                						// Pending rows that share the same auto-backup name push
                						// the suffix further. Example: suffix 2 from the server
                						// and one such row give 3, so the name becomes "D_3.jpg".
                						FileItem sameNameFileItem = new FileItem();
                    					sameNameFileItem.setFileNameForAutoBackup( fileItem.getFileNameForAutoBackup() );
                    					sameNameFileItem.setUploadType( FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE );
                    					sameNameFileItem.setState(FileItem.FILE_ITEM_NONE);
                    					List<FileItem> sameNameFileItems = fileItemDao.queryForMatchingArgs(sameNameFileItem);
                    					if( sameNameFileItems != null && sameNameFileItems.size() > 0 ) {
                    						suffix = sameNameFileItems.size() + suffix;
                    					}
                					}
                					
            	           			// Suffix 0 happens only on the single-match path, which reuses
            	           			// the stored server name.
            	           			if( suffix == 0 ) {
            	           				fileItem.setFileNameOnTheServer( fileNameForAutoBackup );
            	           			} else {
            	           				fileItem.setFileNameOnTheServer( tmpName + "_" + suffix + ( fileItemExtension != null ? "." + fileItemExtension : "" ) );
            	           			}
               						
            	           			fileItemDao.update(fileItem);
           						}
           					} else {
           						if( Config.NEED_LOG ) {
           							Log.d( getClass().getName(), "corresspondingServerItems is empty,filePath:" + fileInfo.path + ",modified:" + fileInfo.lastModifiedDate);
           						}
           					}
       					}
       				}
       				
       				long end = System.currentTimeMillis();
           			if( Config.NEED_LOG ) {
           				Log.d( "DataBaseHelper", "updateFileItems,time:" + (end - start) + ",fileItems.size():" + fileItems.size());
           				LOG.trace( "updateFileItems,time:" + (end - start) + ",fileItems.size():" + fileItems.size());
           			}
       			}
       			
       			
         		return null;
       		}
        });
		
	}
	
	/**
	 * A single UPDATE statement, with no batch, that moves every automatic-backup row in the
	 * current user's table from stateBefore to stateAfter; rows of other upload types are
	 * untouched.
	 */
	public void updateFileItems( final int stateBefore, final int stateAfter ) throws Exception {
		if( Config.NEED_LOG ) {
			LOG.trace( "updateFileItems,stateBefore:" + stateBefore + ",stateAfter:" + stateAfter );
		}
		UpdateBuilder<FileItem, Integer> updateBuilder = getFileItemDao().updateBuilder();
		updateBuilder.updateColumnValue("state", stateAfter);
		updateBuilder.where().eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE).and().eq("state", stateBefore);
		updateBuilder.update();
	}
	
	/**
	 * After the base helper closes, the DAO fields listed below are set to null, so each of their
	 * getters builds a new DAO on next use.
	 */
	@Override
	public void close() {
		super.close();
		sgSessionDao = null;
		userSettingsDao = null;
		fileItemDao = null;
		backupProcessDao = null;
		recentResourceItemDao = null;
	}
	
}
