package com.elrovel.model;

/**
 * The items ready listener
 * 
 */
public interface IItemsReadyListener
{

    /**
     * On items ready
     */
    public void onItemsReady(boolean isReady);
}
