/*
 * Java-serializable loyalty membership: its id, the program's id and name, and the membership
 * number.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class Membership implements Serializable {
    private static final long serialVersionUID = -5410170070133437848L;

    public int id;
    public IdName program;
    public String number;
}
