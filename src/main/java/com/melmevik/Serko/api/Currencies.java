/*
 * Currency list that starts empty rather than null.
 */
package com.melmevik.Serko.api;

import java.util.ArrayList;
import java.util.List;

public class Currencies {
   public List<Currency> items = new ArrayList<>();
}
