/*
 * The value of getType is the RecyclerView view type that the adapter switches on.
 */
package com.xxx.czean.mazzer.applock.adapter.item;

/** A row of the app lock list: a category header or an app. */
public interface ListItem {
    int TYPE_CATEGORY = 0;
    int TYPE_APP = 1;

    int getType();
}
