/*
 * Describes a top-level folder with a path and a numeric root type, taken from capitalized JSON
 * keys. getRootFolderType turns that number into an enum value, and getType is overridden to
 * return the raw number instead of the flag-based category.
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RootFolder extends ResourceItem {

    private static final long serialVersionUID = -7380038954171624994L;

    /**
     * The JSON key "Path" is capitalized and is separate from the lower-case "path" key used by
     * PathResourceItem.
     */
    @JsonProperty("Path")
    private String path;

    @JsonProperty("RootFolderType")
    private int type;

    public RootFolder() {
    }

    /**
     * Sets the inherited id and name fields directly, without going through the setters.
     */
    public RootFolder(String path, int type, String id, String name) {
        this.path = path;
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the raw root type code, not the ResourceFilter category that ResourceItem derives
     * from the flags.
     */
    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Codes 0, 1 and 2 map to Files, Common and Backup; any other value, such as 7 or -1, also
     * falls back to Files.
     */
    public RootFolderType getRootFolderType() {
        switch (type) {
            case 0:
                return RootFolderType.RootFolderTypeFiles;
            case 1:
                return RootFolderType.RootFolderTypeCommon;
            case 2:
                return RootFolderType.RootFolderTypeBackup;
            default:
                return RootFolderType.RootFolderTypeFiles;

        }
    }

    public enum RootFolderType {
        RootFolderTypeFiles,
        RootFolderTypeCommon,
        RootFolderTypeBackup,
    }
}
