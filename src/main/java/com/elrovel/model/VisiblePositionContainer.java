/*
 * Holds a list position, a second position and the sort settings (sort type, ascending order,
 * grouping by kind) as one plain object, with no logic beyond getters and setters. Until set, both
 * positions are 0, sortType is null and both flags are false.
 */
package com.elrovel.model;

public class VisiblePositionContainer {

    private int visiblePosition;

    private int subVisiblePosition;

    /**
     * Null until setSortType is called, so readers must handle a missing sort type.
     */
    private UserSettings.SortType sortType;

    private boolean isSortAsc;

    private boolean isGroupByKind;


    public int getVisiblePosition() {
        return visiblePosition;
    }

    public void setVisiblePosition(int visiblePosition) {
        this.visiblePosition = visiblePosition;
    }

    public int getSubVisiblePosition() {
        return subVisiblePosition;
    }

    public void setSubVisiblePosition(int subVisiblePosition) {
        this.subVisiblePosition = subVisiblePosition;
    }

    public UserSettings.SortType getSortType() {
        return sortType;
    }

    public void setSortType(UserSettings.SortType sortType) {
        this.sortType = sortType;
    }

    public boolean isSortAsc() {
        return isSortAsc;
    }

    public void setSortAsc(boolean sortAsc) {
        isSortAsc = sortAsc;
    }

    public boolean isGroupByKind() {
        return isGroupByKind;
    }

    public void setGroupByKind(boolean groupByKind) {
        isGroupByKind = groupByKind;
    }
}
