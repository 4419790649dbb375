/*
 * Holds session data decoded from JSON, namely the supported locales and the root folders, and
 * stores it as an ORMLite row. It can look up a root folder by its enum type.
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class SGSession {

    /**
     * ORMLite generates this value on insert, so it is null on an object that has not been saved.
     */
    @DatabaseField(generatedId = true, index = true)
    private Integer dbIndex;

    /**
     * Both lists are saved as serialized blobs in single columns, so they are written and read
     * back as whole values.
     */
    @JsonProperty("SupportedLocales")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<HashMap<String, String>> supportedLocales;

    @JsonProperty("RootFolders")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<RootFolder> rootFolders;

    public Integer getDbIndex() {
        return dbIndex;
    }

    public void setDbIndex(Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    public ArrayList<HashMap<String, String>> getSupportedLocales() {
        return supportedLocales;
    }

    public void setSupportedLocales(ArrayList<HashMap<String, String>> supportedLocales) {
        this.supportedLocales = supportedLocales;
    }

    public ArrayList<RootFolder> getRootFolders() {
        return rootFolders;
    }

    public void setRootFolders(ArrayList<RootFolder> rootFolders) {
        this.rootFolders = rootFolders;
    }

    /**
     * Scans the folders in list order and returns the first one whose mapped type matches, or null
     * when the list is null, empty or has no match. Because unknown codes map to Files, a folder
     * with code 5 matches a Files lookup.
     */
    public RootFolder getRootFolder(RootFolder.RootFolderType rootFolderType) {
        if (rootFolders != null && rootFolders.size() > 0) {
            for (RootFolder rootFolder : rootFolders) {
                if (rootFolder.getRootFolderType() == rootFolderType) return rootFolder;
            }
        }
        return null;
    }
}
