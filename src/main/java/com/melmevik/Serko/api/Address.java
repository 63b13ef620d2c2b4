/*
 * Serializable postal address record: street lines, post code, state, and city and country as
 * code/name pairs.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.util.List;

public class Address implements Serializable {
    private static final long serialVersionUID = -3460011442839990506L;
    public List<String> streetAddress;
    public String postCode;
    public CodeName city;
    public String state;
    public CodeName country;
}
