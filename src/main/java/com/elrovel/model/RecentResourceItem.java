/*
 * Stores a recently used item in its own ORMLite table, copying the item's fields and, when
 * present, its paths. The copy constructors call init for the shared ResourceItem fields and then
 * set the paths, and a filter value is kept alongside as a column.
 */
package com.elrovel.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class RecentResourceItem extends PathResourceItem {

    private static final long serialVersionUID = -5280183654247232419L;

    /**
     * Stored as its own column and changed only through setFilter; no constructor sets it, so it
     * starts at 0.
     */
    @DatabaseField
    private int filter;

    public RecentResourceItem() {
    }

    /**
     * The path and virtual path are copied only when the runtime type is PathResourceItem; for a
     * plain ResourceItem both stay null.
     */
    public RecentResourceItem(ResourceItem item) {
        init(item);

        if (item instanceof PathResourceItem) {
            PathResourceItem resourceItem = (PathResourceItem) item;
            this.setPath(resourceItem.getPath());
            this.setVirtualPath(resourceItem.getVirtualPath());
        }
    }

    /**
     * Java picks this overload when the argument's static type is PathResourceItem, and it copies
     * the paths without a type check.
     */
    public RecentResourceItem(PathResourceItem item) {
        init(item);
        this.setPath(item.getPath());
        this.setVirtualPath(item.getVirtualPath());
    }

    @Override
    public void setPath(String path) {
        super.setPath(path);
    }

    /**
     * Copies id, name, size, dates, flags and downloaded. The selected and alreadyUploaded state
     * is not copied, and item must not be null.
     */
    public void init(ResourceItem item) {
        this.setId(item.getId());
        this.setName(item.getName());
        this.setSize(item.getSize());
        this.setCreated(item.getCreated());
        this.setUploaded(item.getUploaded());
        this.setModified(item.getModified());
        this.setFlags(item.getFlags());
        this.setDownloaded(item.isDownloaded());
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    @Override
    public boolean equals(Object o) {
        // Matches ResourceItem equality: any ResourceItem with the same id is equal, and so is the
        // hash below.
        return o instanceof ResourceItem && TextUtils.equals(((ResourceItem) o).getId(), getId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 7 * result + (getId() != null ? getId().hashCode() : 0);
        return result;
    }
}
