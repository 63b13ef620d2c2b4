/*
 * Base for search-result list adapters that hold the current sort option and reorder their rows
 * through performSort.
 */
package com.melmevik.Serko.adapters;

import android.widget.BaseAdapter;

import com.melmevik.Serko.api.SortOption;

public abstract class SearchResultsAbstractAdapter extends BaseAdapter {

    public SortOption mSortOption = null;

    public abstract void performSort(SortOption option);

}
