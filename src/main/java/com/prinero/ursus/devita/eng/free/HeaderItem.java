/*
 * Menu entry holding only a title, which MenuAdapter renders with the section header layout.
 */
package com.prinero.ursus.devita.eng.free;

public class HeaderItem extends Item {
    private String name;

    public HeaderItem(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
