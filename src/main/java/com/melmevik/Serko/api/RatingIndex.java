/*
 * A rating score with its scale maximum and an optional range; both floats are 0 when not set.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class RatingIndex implements Serializable
{
    private static final long serialVersionUID = 6374981454930538857L;
    public Range range;
    public float value;
    public float maximum;
}
