/*
 * Models a file or folder that also carries a real path and a virtual path, on top of the fields
 * inherited from ResourceItem. It reaches the app in three ways: Jackson fills it from JSON,
 * ORMLite can persist the path column, and it moves between Android components as a Parcelable.
 * The parcel writes this class's two strings after the ResourceItem fields and reads them back in
 * the same order.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PathResourceItem extends ResourceItem {

    /**
     * Lets Android rebuild a PathResourceItem from a parcel through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PathResourceItem> CREATOR = new Parcelable.Creator<PathResourceItem>() {
        @Override
        public PathResourceItem createFromParcel(Parcel source) {
            return new PathResourceItem(source);
        }

        @Override
        public PathResourceItem[] newArray(int size) {
            return new PathResourceItem[size];
        }
    };

    private static final long serialVersionUID = -9196026321933971549L;

    @JsonProperty("path")
    @DatabaseField
    private String path;

    /**
     * Unlike path, this field has no database column, so it survives JSON and parcels but not
     * storage.
     */
    @JsonProperty("virtualPath")
    private String virtualPath;

    public PathResourceItem() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVirtualPath() {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath) {
        this.virtualPath = virtualPath;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the id, and it accepts any ResourceItem, so two items with different
        // paths but the same id are equal.
        return o instanceof ResourceItem && TextUtils.equals(((ResourceItem) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Matches equals by hashing the id alone; a null id gives 7 * 17 = 119.
        result = 7 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ResourceItem fields come first and the two strings follow; the Parcel constructor
        // must read them in exactly this order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.path);
        dest.writeString(this.virtualPath);
    }

    protected PathResourceItem(Parcel in) {
        super(in);
        this.path = in.readString();
        this.virtualPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
