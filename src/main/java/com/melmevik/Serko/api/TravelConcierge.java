/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.melmevik.Serko.api;

public class TravelConcierge {

}
