/*
 * Holds a row in the local file lists and can be parcelled together with its selection flag.
 * Identity and order use different fields: equals and hashCode use only the path, while compareTo
 * uses the name without regard to case. As a result, two rows with different paths can compare as
 * 0 and still be unequal.
 */
package com.elrovel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local file or folder row: its name, its data ("is_folder", "Parent Directory" or the file
 * length) and its absolute path. Equal by path; sorted by name.
 */
public class Option implements Comparable<Option>, Parcelable {

    private final String name;
    private final String data;
    private final String path;
    /**
     * Mutable UI state that plays no part in equality; it travels through the Parcel as a single
     * byte.
     */
    private boolean selected;

    public Option(String name, String data, String path) {
        this.name = name;
        this.data = data;
        this.path = path;
    }

    protected Option(Parcel in) {
        name = in.readString();
        data = in.readString();
        path = in.readString();
        // Any non-zero byte reads as selected; writeToParcel only ever writes 0 or 1.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(data);
        dest.writeString(path);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(Option another) {
        // For example, "photos" and "Photos" compare as 0, so sorting alone does not decide their
        // order.
        return name.compareToIgnoreCase(another.name);
    }

    @Override
    public boolean equals(Object o) {
        // Rows are equal when their paths match, whatever their names, data or selection.
        return o instanceof Option && path != null && path.equals(((Option) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
