/*
 * A header row that holds only a title; getType always returns TYPE_CATEGORY, so the adapter
 * inflates the category layout.
 */
package com.xxx.czean.mazzer.applock.adapter.item;

public class CategoryItem implements ListItem {
    private final String title;

    public CategoryItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return TYPE_CATEGORY;
    }
}
