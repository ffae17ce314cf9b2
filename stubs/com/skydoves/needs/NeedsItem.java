// Replacement for Needs' NeedsItem, which the registry does not serve: one listed requirement.
package com.skydoves.needs;

import android.graphics.drawable.Drawable;

public class NeedsItem {
    final Drawable icon;
    final String title;
    final String require;
    final String description;

    public NeedsItem(Drawable icon, String title, String require, String description) {
        this.icon = icon;
        this.title = title;
        this.require = require;
        this.description = description;
    }
}
