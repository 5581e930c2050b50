package com.prinero.ursus.devita.eng.free;

/**
 * This is base item for
 * the menu's ListView
 */
public class Item {
}
