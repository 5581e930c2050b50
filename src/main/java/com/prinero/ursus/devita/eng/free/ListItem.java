/*
 * Menu entry pairing a label with an icon; MenuAdapter draws the icon to the left of the label
 * text.
 */
package com.prinero.ursus.devita.eng.free;

import android.graphics.drawable.Drawable;

public class ListItem extends Item {
    private String name;
    private Drawable drawable;

    public ListItem(final String name, final Drawable menuIcon) {
        this.name = name;
        drawable = menuIcon;
    }

    public String getName() {
        return name;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
