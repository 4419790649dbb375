/*
 * Holds a folder listing from JSON: the parent folder, its child items, a total row count and root
 * path strings. Only the child list is marked as a database column, and it is kept as one
 * serialized value.
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourcesContent extends VisiblePositionContainer {

    /**
     * Set from the JSON "parent" key only; it has no database column.
     */
    @JsonProperty("parent")
    private ResourceItem parent;

    @JsonProperty("totalRowCount")
    private int totalRowCount;

    /**
     * Java serialization packs the whole list into one ORMLite column, so every element must be
     * Serializable.
     */
    @JsonProperty("files")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<ResourceItem> resourceItems;

    /**
     * Bound to the capitalized JSON key "VirtualRootPath", unlike the camel-case keys around it,
     * and marked deprecated together with its accessors.
     */
    @Deprecated
    @JsonProperty("VirtualRootPath")
    private String virtualRootPath;

    /**
     * Takes its value from the JSON key "rootPath"; this field is JSON-only, with no database
     * column.
     */
    @JsonProperty("rootPath")
    private String rootPath;

    public ResourceItem getParent() {
        return parent;
    }

    public void setParent(ResourceItem folder) {
        this.parent = folder;
    }

    public ArrayList<ResourceItem> getResourceItems() {
        return resourceItems;
    }

    public void setResourceItems(ArrayList<ResourceItem> resourceItems) {
        this.resourceItems = resourceItems;
    }

    @Deprecated
    public String getVirtualRootPath() {
        return virtualRootPath;
    }

    @Deprecated
    public void setVirtualRootPath(String virtualRootPath) {
        this.virtualRootPath = virtualRootPath;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
