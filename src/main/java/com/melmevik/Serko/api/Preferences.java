/*
 * Wrapper around a list of Preference entries.
 */
package com.melmevik.Serko.api;

import java.util.List;

public class Preferences {
    public List<Preference> preferences;
}
