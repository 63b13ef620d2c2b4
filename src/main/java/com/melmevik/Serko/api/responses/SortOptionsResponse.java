/*
 * Wraps the list of sort options that the service offers.
 */
package com.melmevik.Serko.api.responses;

import com.melmevik.Serko.api.SortOption;

import java.util.List;

public class SortOptionsResponse {

    public List<SortOption> sortOptions;
}
