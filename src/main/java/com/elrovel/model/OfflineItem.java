/*
 * Database row for an item kept for offline use. It is built from a ResourceItem by copying that
 * item's fields through init, and it adds a sync status and an image flag. Every constructor
 * starts the status as Unproccessed, and equality and hashing follow the id.
 */
package com.elrovel.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public final class OfflineItem extends PathResourceItem
{
    /**
     * Stored as the ordinal, so reordering these values changes what existing rows mean.
     */
    public enum OfflineItemStatus
    {
        Unproccessed, Unsync, Downloading, Sync
    }

    private static final long serialVersionUID = -4065241806561434727L;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private OfflineItemStatus state;

    @DatabaseField
    private boolean isImage;

    public OfflineItem()
    {
        this.state = OfflineItemStatus.Unproccessed;
        this.isImage = false;
    }

    /**
     * init sets the image flag, so this constructor does not have to; the path and virtual path
     * are copied after it.
     */
    public OfflineItem(PathResourceItem item)
    {
        this.state = OfflineItemStatus.Unproccessed;
        init(item);

        setPath(item.getPath());
        setVirtualPath(item.getVirtualPath());
    }

    public OfflineItem(ResourceItem item)
    {
        this.isImage = false;
        this.state = OfflineItemStatus.Unproccessed;
        init(item);

        // Only a PathResourceItem carries path data; for other items the path fields stay unset.
        if (item instanceof PathResourceItem)
        {
            PathResourceItem pathItem = (PathResourceItem) item;
            setPath(pathItem.getPath());
            setVirtualPath(pathItem.getVirtualPath());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elrovel.model.PathResourceItem#setPath(java.lang.String)
     */
    @Override
    public void setPath(final String path)
    {
        super.setPath(path);
    }

    /**
     * Copies the shared fields but leaves the status untouched, so calling it on an existing
     * object keeps its sync state.
     */
    public void init(final ResourceItem item)
    {
        setId(item.getId());
        setName(item.getName());
        setSize(item.getSize());
        setCreated(item.getCreated());
        setUploaded(item.getUploaded());
        setModified(item.getModified());
        setFlags(item.getFlags());
        setDownloaded(item.isDownloaded());

        // Resource type 2 marks an image
        if (item.getType() == ResourceFilter.IMAGE)
        {
            setImage(true);
        }
        else
        {
            setImage(false);
        }
    }

    public OfflineItemStatus getStatus()
    {
        return state;
    }

    public void setStatus(final OfflineItemStatus state)
    {
        this.state = state;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        // Same rule as Item: equal only to a ResourceItem with the same id, and two null ids
        // compare equal.
        return obj instanceof ResourceItem ? TextUtils.equals(((ResourceItem) obj).getId(), getId()) : false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // A null id gives 119, as in Item.
        int fieldHashCode = getId() != null ? getId().hashCode() : 0;
        return 7 * 17 + fieldHashCode;
    }

    /**
     * Is the isImage
     * 
     * @return true if image
     */
    public boolean isImage()
    {
        return isImage;
    }

    public void setImage(boolean isImage)
    {
        this.isImage = isImage;
    }

}
