/*
 * Records one folder in a browsing path, linked to the folder it was opened from. Following
 * getParent walks back until a null parent. Parcelling writes name, path, id and parent in a fixed
 * order, and the Parcel constructor reads them in that same order, recursing through the whole
 * parent chain.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a browsing path: the folder shown and the folder it was opened from.
 */
public class Folder implements Parcelable {

    private final String folderName;
    /**
     * The only non-final field, because setFolderPath may change it after the folder is created.
     */
    private String folderPath;
    private final String folderId;
    private final Folder parent;

    public Folder(String folderName, String folderPath, String folderId, Folder parent) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.folderId = folderId;
        this.parent = parent;
    }

    /**
     * The parent chain is written with the folder, so it survives the Parcel.
     */
    protected Folder(Parcel in) {
        folderName = in.readString();
        folderPath = in.readString();
        folderId = in.readString();
        // Must match the order used by writeToParcel; a parent written as null reads back as null,
        // which ends the chain.
        parent = in.readParcelable(Folder.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeString(folderPath);
        dest.writeString(folderId);
        // Recurses into the parent's own writeToParcel, so a path three folders deep writes three
        // nested folders.
        dest.writeParcelable(parent, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderId() {
        return folderId;
    }

    public Folder getParent() {
        return parent;
    }
}
