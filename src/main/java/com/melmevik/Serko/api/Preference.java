/*
 * A selectable preference with id, code, name and a flag for whether a comment must accompany it.
 */
package com.melmevik.Serko.api;

public class Preference {
    public int id;
    public String code;
    public String name;
    public boolean commentRequired;
}
