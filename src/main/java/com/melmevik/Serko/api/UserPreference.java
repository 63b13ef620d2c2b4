/*
 * Holds one user preference entry with a numeric id, name, code and comment.
 */
package com.melmevik.Serko.api;

public class UserPreference {

    public int id;

    public String name;
    public String code;
    public String comment;
}
