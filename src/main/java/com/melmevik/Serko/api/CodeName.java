/*
 * Serializable pair of a code and its display name.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class CodeName implements Serializable {
    private static final long serialVersionUID = 5569001643164155290L;
    public String code;
    public String name;
}
