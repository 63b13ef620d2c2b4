/*
 * Java-serializable metadata with category, supplier and sub-category. The key is typed Object, so
 * it can hold any value.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class Metadata implements Serializable {
    private static final long serialVersionUID = 8563572478484269269L;

    public Object key;
    public String category;
    public String supplier;
    public String subCategory;
}
