/*
 * Gathers the views of an inflated booking screen into public fields so the scroll animator and
 * its listener can share them, and wires a suggestion adapter to the list. The given view must
 * contain every looked-up id, and the suggestion views are searched only inside the editable
 * section; findViewById returns null for a missing id, which fails at the first use.
 */
package com.melmevik.Serko.views.customview;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionAdapter;

public class CustomLayoutContainer {

    /**
     * SuggestionAnimatorListener reads this once at construction; because it is a primitive, later
     * changes made there never reach this field.
     */
    public boolean isBlockedScrollView = false;
    public int mActiveFieldId;
    public SuggestionAdapter<?> suggestionAdapter;
    public ScrollView scrollViewLayout;
    public FrameLayout scrollSpacer;
    public FrameLayout buttonLayout;
    public Button button;
    public TextView suggestionNoResults;
    public LinearLayout editableSection;
    public LinearLayout editable;
    public TextView suggestionTextView;
    public ListView suggestionListView;
    public TextView input;

    public CustomLayoutContainer(ViewGroup v) {

        // Get layout views from the inflated booking view
        scrollViewLayout = v.findViewById(R.id.booking_scrollview_layout);
        editableSection = (LinearLayout) v.findViewById(R.id.booking_editable_section);
        editable = (LinearLayout) editableSection.findViewById(R.id.booking_editable);
        suggestionTextView = (TextView) editableSection.findViewById(R.id.suggestion_textview);
        suggestionNoResults = (TextView) editableSection.findViewById(R.id.suggestion_no_results);
        suggestionListView = (ListView) editableSection.findViewById(R.id.suggestion_listview);
        buttonLayout = v.findViewById(R.id.next_button_layout);
        button = v.findViewById(R.id.next_button);
        scrollSpacer = v.findViewById(R.id.scroll_spacer);

        // The cast to EditText throws ClassCastException when the input is a plain TextView, so
        // the lookup is repeated with the wider cast.
        try {
            input = (EditText) editable.findViewById(R.id.view_book_trip_input);
        } catch (ClassCastException e) {
            input = (TextView) editable.findViewById(R.id.view_book_trip_input);
        }

        //TODO see if this needs to be set:
        suggestionNoResults.setText(R.string.book_trip_no_results);

    }

    /**
     * Replaces any previous adapter, runs an empty-string filter, then hands the filter the header
     * and no-results views. The cast requires the adapter's filter to be a SuggestionFilter; any
     * other filter type throws ClassCastException.
     */
    public void setAdapter(SuggestionAdapter<?> adapter) {
        suggestionAdapter = adapter;
        suggestionListView.setAdapter(suggestionAdapter);
        suggestionAdapter.getFilter().filter("");  // TODO: this might not be necessary for the first field
        ((SuggestionAdapter.SuggestionFilter) suggestionAdapter.getFilter()).setTextViews(suggestionTextView,
                suggestionNoResults);
    }

}
