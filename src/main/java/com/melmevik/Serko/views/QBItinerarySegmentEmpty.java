/*
 * A fragment that shows one line of text in an inflated empty-segment layout. newInstance stores
 * the text under the "description" argument, onCreate reads it back, and onCreateView puts it into
 * the layout's text view.
 */
package com.melmevik.Serko.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melmevik.Serko.R;
import com.melmevik.Serko.fragments.BaseFragment;

public class QBItinerarySegmentEmpty extends BaseFragment {

    private ViewGroup rootView;
    private TextView textView;

    private String mText;

    /**
     * The text goes into the arguments bundle, so onCreate can read it again after the framework
     * recreates the fragment.
     */
    public static QBItinerarySegmentEmpty newInstance(String text) {
        QBItinerarySegmentEmpty fragment = new QBItinerarySegmentEmpty();
        Bundle args = new Bundle();
        args.putString("description", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mText = args.getString("description");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is cached in rootView and returned on later calls, so the text is
        // applied only when the view is first inflated.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.qb_empty_segment_item, container, false);

            textView = rootView.findViewById(R.id.textView);
            // A null or empty description leaves the text that the layout itself defines.
            if (mText != null && !mText.isEmpty())
                textView.setText(mText);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
