/*
 * Row data for a profile list. The id, icon resource and title are fixed at construction, and only
 * the description can be replaced later through setDescription.
 */
package me.melvovio.gh_hookup.util.model;

import androidx.annotation.DrawableRes;

/**
 * One row of the profile info list.
 */
public class ProfileItem {

    private final String id;
    private final int icon;
    private final String title;
    private String description;

    /**
     * icon must be a drawable resource id; the annotation lets lint check this at call sites.
     */
    public ProfileItem(String id, @DrawableRes int icon, String title, String description){
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
