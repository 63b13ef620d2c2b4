/*
 * Serializable code and name pair describing one amenity.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class Amenity implements Serializable {
    private static final long serialVersionUID = -5385984920589015783L;
    public String code;
    public String name;
}
