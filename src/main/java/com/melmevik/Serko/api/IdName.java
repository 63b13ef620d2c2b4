/*
 * Java-serializable pair of a numeric id and a name.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class IdName implements Serializable {
    private static final long serialVersionUID = -9195076862578539121L;

    public int id;
    public String name;
}
