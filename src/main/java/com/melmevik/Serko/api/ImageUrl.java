/*
 * Java-serializable image reference: a domain, http and https flags, and image names at 1x, 2x and
 * 4x.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class ImageUrl implements Serializable {
    private static final long serialVersionUID = 2991390439447389485L;

    public String domain;
    public boolean http;
    public boolean https;
    public String imageName1X;
    public String imageName2X;
    public String imageName4X;
}
