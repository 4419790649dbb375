package com.elrovel.adapter;

/**
 * A start-page menu entry that is not a root folder: the navigation index it selects (-1 for
 * search), its title and its icon.
 */
public class ElrovelMenuItem {

    private final int menuIndex;
    private final String title;
    private final int resIconId;

    public ElrovelMenuItem(int menuIndex, String title, int resIconId) {
        this.menuIndex = menuIndex;
        this.title = title;
        this.resIconId = resIconId;
    }

    public int getMenuIndex() {
        return menuIndex;
    }

    public String getTitle() {
        return title;
    }

    public int getResIconId() {
        return resIconId;
    }
}
