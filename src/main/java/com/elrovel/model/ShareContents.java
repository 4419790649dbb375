/*
 * Extends the path-based listing with a list of share entries read from the JSON key "shares".
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ShareContents extends PathResourcesContent {

    /**
     * This field is JSON-only; unlike the inherited file list, it has no database column.
     */
    @JsonProperty("shares")
    private ArrayList<ShareResourceItem> shares;

    public ArrayList<ShareResourceItem> getShares() {
        return shares;
    }

    public void setShares(ArrayList<ShareResourceItem> shares) {
        this.shares = shares;
    }
}
