package com.melmevik.Serko.api;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Country list response
 * </pre>
 */
public class Countries {
   /**
    * Starts empty, so a response without "countries" still gives a list.
    */
   public List<Country> countries = new ArrayList<>();
}
