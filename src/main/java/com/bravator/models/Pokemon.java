/*
 * Immutable record for one search suggestion, set only in the constructor; the number is kept as a
 * String, and toString gives only the name, never the number or icon.
 */
package com.bravator.models;

/**
 * A pokemon offered by the search boxes: its name, its number in the list and its icon.
 */
public class Pokemon {

    private String name;
    private String number;
    private int icon;

    public Pokemon(String name, String number, int icon) {
        this.name = name;
        this.number = number;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The text a picked row leaves in the search box.
     */
    @Override
    public String toString() {
        return name;
    }
}
