/*
 * Serializable baggage allowance given as an optional piece count and weight.
 */
package com.melmevik.Serko.api;

import java.io.Serializable;

public class BaggageAllowance implements Serializable {
    private static final long serialVersionUID = -4479206165528678843L;

    public Double count;
    public Double weight;
}
