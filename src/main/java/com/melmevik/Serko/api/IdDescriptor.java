/*
 * Java-serializable pair of a string id and its descriptor text.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class IdDescriptor implements Serializable
{
    private static final long serialVersionUID = -1701163739666461995L;

    public String id;
    public String descriptor;
}
