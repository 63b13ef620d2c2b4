/*
 * An AutoCompleteTextView that filters a ProfileOptionsAdapter with its full text after every
 * edit, and sets its colours, padding and typeface. The adapter is only set by the (Context,
 * adapter) constructor. Views built from XML have a null adapter, so their edits filter nothing.
 * The two-argument constructor skips init in the layout editor, which leaves out both the watcher
 * and the styling.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;

public class SearchView extends AutoCompleteTextView {
    private ProfileOptionsAdapter profileAdapter;

    public SearchView(Context context, ProfileOptionsAdapter adapter) {
        super(context);
        this.profileAdapter = adapter;
        init(null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) init(attrs);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (profileAdapter != null) {
                    // Filters with the whole current text, not just the changed part, so each edit
                    // re-queries from scratch.
                    profileAdapter.getFilter().filter(s.toString());
                }
            }
        });

        // === Styling
        float density = getContext().getResources().getDisplayMetrics().density;

        setHintTextColor(getResources().getColor(R.color.input_hint));
        setTextColor(getResources().getColor(R.color.input_text));

        // 15 dp turned into pixels; at density 2.0 that is 30 px on all four sides.
        int paddingPixel = Math.round(15 * density);
        setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
        // With no XML attributes, as from the adapter constructor, no layout value is read and the
        // default font name below applies.
        String font = styleAttrs.getString(0);

        if (font == null) {
            font = "generic-light";
        }

        setTypeface(AppApplication.fonts.getFont(font));
        styleAttrs.recycle();
    }
}
