/*
 * A numeric span with BigDecimal bounds; either bound may be null.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;
import java.math.BigDecimal;

public class Range implements Serializable
{
    private static final long serialVersionUID = 2835210133084206101L;
    public BigDecimal minimum;
    public BigDecimal maximum;
}
