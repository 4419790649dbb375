/*
 * Holds one page of path-based file listings as decoded from JSON, together with the total row
 * count the response reports.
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
public class PathResourcesContent extends VisiblePositionContainer {

    /**
     * Bound to JSON only; it has no database column.
     */
    @JsonProperty("totalRowCount")
    private int totalRowCount;

    /**
     * ORMLite stores the whole list in one column through Java serialization, so ArrayList and
     * every PathResourceItem in it must stay Serializable.
     */
    @JsonProperty("files")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<PathResourceItem> resourceItems;

    public ArrayList<PathResourceItem> getResourceItems() {
        return resourceItems;
    }

    public void setResourceItems(ArrayList<PathResourceItem> resourceItems) {
        this.resourceItems = resourceItems;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }
}
