/*
 * Plain media entry with public fields, passed as a Parcel and compared by path alone.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MediaItem implements Parcelable {

    public String path;
    public String mediaId;
    public int type;
    public boolean alreadyUploaded = false;
    public boolean selected = false;
    public boolean refreshed = false;

    /**
     * Android rebuilds instances through this field; the read order in the Parcel constructor must
     * match writeToParcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public MediaItem() {
    }

    public MediaItem(Parcel in) {
        path = in.readString();
        mediaId = in.readString();
        type = in.readInt();
        alreadyUploaded = in.readByte() != 0;
        selected = in.readByte() != 0;
        refreshed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(mediaId);
        dest.writeInt(type);
        dest.writeByte((byte) (alreadyUploaded ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (refreshed ? 1 : 0));
    }

    @Override
    public int hashCode() {
        // Matches equals: items with the same path hash alike, and a null path hashes to 0.
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // The exact class check keeps subclasses from comparing equal to a MediaItem.
        if (getClass() != o.getClass())
            return false;

        MediaItem item = (MediaItem) o;
        // Only the path counts, so items that differ in id, type or flags are still equal, and two
        // null paths are equal.
        return TextUtils.equals(path, item.path);
    }
}
