/*
 * Abstract base that forces each subclass to supply its own toString.
 */
package com.melmevik.Serko.api;

public abstract class BookTripInput {
    @Override
    abstract public String toString();
}
