package com.elrovel.fileservice;

import android.content.Context;
import android.net.Uri;

import com.elrovel.model.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInfo
{

    public Uri               uri;
    public String            path;
    public String            name;
    public String            extension;
    public long              size;
    public long              lastModifiedDate;
    public FileItem.FileType type;

    /**
     * @param context
     * @return Provides an input stream from the backed FileInfo
     * @throws FileNotFoundException
     */
    public InputStream getInputStream(Context context) throws FileNotFoundException
    {
        // uri must be non-null and carry a scheme; content URIs go through the resolver, and any
        // other scheme is read as a local file path.
        if (uri.getScheme().equals("content"))
        {
            return context.getContentResolver().openInputStream(uri);
        }
        else
        {
            File f = new File(uri.getPath());
            return new FileInputStream(f);
        }
    }

    /**
     * Deletes the FileInfos file permanently from the disk
     * @return boolean value indicating the success of the action
     */
    public boolean delete()
    {
        // Content URIs are never deleted here; false is returned for them and for a null uri.
        if (uri != null && !uri.getScheme().equals("content"))
        {
            File f = new File(uri.getPath());
            return f.delete();
        }
        return false;
    }

}
