/*
 * Jackson fills this from one root folder entry, mapping "Path", "RootFolderType", "id" and "name"
 * straight to fields. Keys not declared here are skipped.
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of the root folders answer, with the same keys as RootFolder.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RootFoldersResponse {
    @JsonProperty("Path")
    private String path;
    /**
     * If the key is missing, this primitive stays 0, which cannot be told apart from an explicit
     * 0.
     */
    @JsonProperty("RootFolderType")
    private int rootFolderType;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;

    public String getPath() {
        return path;
    }

    public int getRootFolderType() {
        return rootFolderType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
