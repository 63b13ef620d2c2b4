/*
 * Declares no fields or methods, so its instances carry no data.
 */
package com.melmevik.Serko.api;

public class Forecast {

}
