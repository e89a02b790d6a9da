/*
 * Immutable pair of an icon resource id and a display name for one navigator entry, both set once
 * in the constructor.
 */
package com.qualario.jetblackpro.models;

/**
 * Navigator entry; the id is the drawable resource of its icon.
 */
public class NavigatorModel {

    private int id;
    private String name;

    public NavigatorModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
