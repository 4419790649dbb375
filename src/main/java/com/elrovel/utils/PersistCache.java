/*
 * A file cache in the directory passed to init, which has to be called first because every path is
 * built from it. Keys map to files named by the hex of the key's hashCode plus ".cache", so keys
 * with equal hashes share one file. Data goes in through cacheStream, which copies each byte read
 * into the file, and comes out through getCachedInputStream, which refuses files older than one
 * hour unless expired entries are asked for.
 */
package com.elrovel.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//NOTE: This class is used to save information on the phone to be used later

@SuppressWarnings("deprecation")
public class PersistCache {
	
	private static final int BUFFER_SIZE = 8192;
	
	//NOTE: Expires after 1 hour
	private static final long CACHE_ALIVE_TIME = 60 * 60 * 1000;
    private static final String CACHE_SUFFIX = ".cache";
    private static File cacheDir;
    
    public static void init(File cacheDir) {
    	PersistCache.cacheDir = cacheDir;
    }
    
    /**
     * For example, a key whose hashCode is 255 maps to ff.cache.
     */
    private static File getCacheFile(final String key) {
    	//NOTE: Make hex based on hash
        String fileName = Integer.toHexString(key.hashCode());
        
        //NOTE: Create file with the hashed name and the cache suffix
        String name = PersistCache.cacheDir.getPath() + File.separator + fileName + CACHE_SUFFIX;
        return new File(name);
    }
	
	public static boolean isCached(final String key) {
		return getCacheFile(key).exists();
	}
	
	public static InputStream getCachedInputStream(final String key, final boolean getExpiredImg) {
		try {
			final File cacheFile = getCacheFile(key);
			
			//NOTE: Does the file exist, i.e have we cached it before?
			if (!cacheFile.exists()) {
				return null;
			}
			//NOTE: Has the file expired?
			if(!getExpiredImg && cacheFile.lastModified() <= System.currentTimeMillis() - CACHE_ALIVE_TIME) {
				return null;
			}
			return new BufferedInputStream(new FileInputStream(cacheFile), BUFFER_SIZE);
			
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static InputStream cacheStream(final InputStream is, final String key, final boolean invalidate) {
		return new CacheInputStream(is, key, invalidate);
	}

	public static boolean removeCache(final String key) {
		return getCacheFile(key).delete();
	}

    public static void clear() {
        File[] cacheFiles = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(PersistCache.CACHE_SUFFIX);
            }
        });

        //NOTE: listFiles returns null when the cache directory is missing
        if (cacheFiles == null) {
            return;
        }

        for (File cacheFile : cacheFiles) {

            cacheFile.delete();
        }
    }
	
    /**
     * Copies each byte read from the source into the cache file. The copy is finished at end of
     * stream or on close, whichever comes first. isAlive blocks further writes after that, or
     * after an open or write error.
     */
    public static class CacheInputStream extends InputStream {
		private OutputStream out = null;
		private InputStream is;
		private File newFile;
		private boolean isAlive = true;
		private boolean markExpired;

		CacheInputStream(InputStream is, String key, boolean markExpired){
			this.is = is;
			this.markExpired = markExpired;
			this.newFile = getCacheFile(key);
			try {
				this.out = new BufferedOutputStream(new FileOutputStream(newFile, false), BUFFER_SIZE);
			} catch (FileNotFoundException e) {
				isAlive = false;
				e.printStackTrace();
			}
		}

		@Override
		public int read() throws IOException {

			// Only the single-byte read is overridden, so bulk reads go through InputStream's
			// default loop one byte at a time.
			int val = is.read();
			if(val == -1){
				if(isAlive){
				   out.flush();
				   out.close();
				   if(markExpired)
					   newFile.setLastModified(0);
				   isAlive = false;
				}
			} else {
				if(isAlive) {
					try{
						out.write(val);
					}catch(IOException e){
						e.printStackTrace();
						out.close();
						newFile.delete();
						isAlive = false;
					}
				}
			}
			return val;
		}

		@Override
		public void close() throws IOException {
			is.close();
			if(isAlive) {
				out.flush();
				out.close();
				if(markExpired)
					newFile.setLastModified(0);
				isAlive = false;
			}
		}

		@Override
		protected void finalize() throws IOException {
			try {
				close();
			} finally {
				try {
					super.finalize();
				} catch (Throwable e) {
				}
			}
		}
	}

}
