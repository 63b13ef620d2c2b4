/*
 * Holds a taxi company's name, contact phone and rating.
 */
package com.melmevik.Serko.api;

public class Taxi {
    public String company;
    public String phone;
    public Rating rating;
}
