/*
 * Shows a filterable list of suggestions, casting every element to SuggestionHelper for its text,
 * indent level, colour and matching. The inner filter builds a new list, either from an optional
 * FilterCallback or from the full item list, and may sort it. publishResults then swaps it in as
 * the displayed list and toggles a no-results view and a suggestions header view. getCount and
 * getItem read this filtered list, not the list held by ArrayAdapter.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.melmevik.Serko.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SuggestionAdapter<T> extends ArrayAdapter<T> {
      /**
       * Margin in dp, scaled by screen density in getView; 10 at density 3.0 gives 30px.
       */
      private static final int DEFAULT_MARGIN = 10;
      private SuggestionFilter mFilter;
      /**
       * Full list that filtering starts from; the filtered list is the same list until the first
       * filter result arrives.
       */
      private List<T> mOriginalItems;
      private List<T> mFilteredItems;
      private final boolean mSortable;
      private final boolean mSuggestions;
      private FilterCallback mCallback;
      private final Context mContext;

      public SuggestionAdapter(Context context, int resource, List<T> objects, boolean sortable, boolean suggestions, FilterCallback callback) {
            super(context, resource, objects);
            mContext = context;
            mOriginalItems = objects;
            mFilteredItems = objects;
            mSortable = sortable;
            mSuggestions = suggestions;
            mCallback = callback;
            mFilter = new SuggestionFilter();
      }

      @Override
      public int getCount() {
            return mFilteredItems != null ? mFilteredItems.size() : 0;
      }

      @Override
      public T getItem(int position) {
            return mFilteredItems.get(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);

            // Every item must implement SuggestionHelper, or this cast fails.
            SuggestionHelper item = (SuggestionHelper) getItem(position);

            if (item != null) {
                  Resources res = mContext.getResources();
                  float scale = res.getDisplayMetrics().density;
                  int margin = (int) (DEFAULT_MARGIN * scale);
                  // A null level is treated as top level.
                  int level = item.getLevel() == null ? 0 : item.getLevel();

                  if (level == 0) {
                        textView.setText(item.getDisplayText());
                        textView.setPadding(0, 0, 0, margin);
                  } else {
                        // Nested items get one dash per level and a left indent of level times
                        // margin; level 2 shows "-- name" indented two margins.
                        String spaceString = "";
                        for (int i = 0; i < level; i++) {
                              spaceString += "-";
                        }

                        // Nested rows use the item's toString instead of getDisplayText.
                        textView.setText(spaceString + " " + item.toString());
                        textView.setPadding(level * margin, 0, 0, margin);
                  }

                  // Items that are not selectable are drawn in the translucent colour.
                  textView.setTextColor(item.isSelectable() ? res.getColor(R.color.text_standard) : res.getColor(R.color.color_white_translucent_70));
            }

            return textView;
      }

      @Override
      public Filter getFilter() {
            return mFilter;
      }

      /**
       * True when a callback was supplied, so non-empty queries are answered by the callback
       * instead of local matching.
       */
      public boolean isAsyncFilter() {
            return mCallback != null;
      }

      // region ----------------------------------- Filter -------------------------------------
      public class SuggestionFilter extends Filter {
            /**
             * Views toggled in publishResults; setTextViews must be called before any result is
             * published.
             */
            View suggestionTextView;
            View suggestionNoResults;

            public void setTextViews(View suggestionTextView, View suggestionNoResults) {
                  this.suggestionTextView = suggestionTextView;
                  this.suggestionNoResults = suggestionNoResults;
            }

            /**
             * Runs on the Filter's worker thread, so the callback may block; the result goes to
             * publishResults on the UI thread.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                  List<T> filteredCountryList = new ArrayList<>();
                  // The query is lowercased before it reaches matchByFilter, so implementations
                  // receive lowercase text.
                  String filterPattern = constraint.toString().toLowerCase();

                  // With a callback, a non-empty query is answered only by the callback; an empty
                  // query still uses the local list.
                  if (!(filterPattern.isEmpty()) && mCallback != null) {
                        List asyncFilteredCountryList = mCallback.getFilterResults(constraint);
                        if (asyncFilteredCountryList != null) {
                              filteredCountryList.addAll(asyncFilteredCountryList);
                        }
                  } else if (mOriginalItems != null) {
                        // An empty query lists only the visible recommended items.
                        if (filterPattern.isEmpty()) {
                              for (T item : mOriginalItems) {
                                    SuggestionHelper helper = (SuggestionHelper) item;
                                    if (helper.isRecommended() && helper.isVisible()) {
                                          filteredCountryList.add(item);
                                    }
                              }
                        } else {
                              for (T item : mOriginalItems) {
                                    SuggestionHelper helper = (SuggestionHelper) item;
                                    if (helper.matchByFilter(filterPattern) && helper.isVisible()) {
                                          filteredCountryList.add(item);
                                    }
                              }
                        }
                  }

                  // Sorts by getCompareString, ignoring case.
                  if (mSortable) {
                        Collections.sort(filteredCountryList, new Comparator<T>() {
                              @Override
                              public int compare(T item1,
                                                 T item2) {
                                    return ((SuggestionHelper) item1).getCompareString().compareToIgnoreCase(((SuggestionHelper) item2).getCompareString());
                              }
                        });
                  }

                  Filter.FilterResults results = new Filter.FilterResults();
                  results.values = filteredCountryList;
                  results.count = filteredCountryList.size();
                  return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                  mFilteredItems = (List<T>) results.values;
                  boolean isNoResult = false;
                  boolean isEmpty = false;
                  // A null or empty result shows the no-results view; the suggestions header
                  // appears only when there are results, the query is empty and suggestions were
                  // enabled.
                  if (mFilteredItems == null || mFilteredItems.size() == 0) {
                        isNoResult = true;
                  } else {
                        isEmpty = TextUtils.isEmpty(constraint);
                  }
                  suggestionNoResults.setVisibility(isNoResult ? View.VISIBLE : View.GONE);

                  suggestionTextView.setVisibility(mSuggestions && isEmpty ? View.VISIBLE : View.GONE);

                  // Redraws the list from the new filtered items.
                  notifyDataSetChanged();
            }
      }
      // endregion ------------------------------- END Filter ---------------------------------
}
