/*
 * Shows a list of items passed in through the fragment arguments, narrows it as the user types,
 * and reports the row the user taps. newInstance stores the title, description and list in a
 * Bundle and keeps the observable on the instance. onCreate reads the arguments back, and
 * onCreateView builds the input field, list and adapter once. Each text change runs onTextChanged,
 * which filters the full list and hands the result to ViewAdapter.setData. Tapping a row calls
 * selectItem, which writes the text into the field, notifies the observable, hides the keyboard
 * and pops the back stack.
 */
package com.melmevik.Serko.fragments.main;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.BookTripFieldView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying suggestions filtered by the text typed into its input field.
 *
 */
public class SuggestionFragement<T> extends BaseFragment implements TextWatcher {

    /**
     * Full, unfiltered list from the arguments; filtering always starts from it, while the adapter
     * keeps its own reference to the current filtered list.
     */
    private List<T> mItems;
    /**
     * Held only on the instance and not in the arguments Bundle, so it is set only when the
     * fragment comes from newInstance.
     */
    private DataObservable mObservable;
    private String mTitleText;
    private String mDescriptionText;

    private View mRootView;
    private RecyclerView mRecyclerView;
    private TextView mNoResultsText;
    private BookTripFieldView mInputField;
    private ViewAdapter mViewAdapter;

    public static Fragment newInstance(String title, String description, ArrayList list, DataObservable observable) {
        SuggestionFragement fragement = new SuggestionFragement();
        fragement.mObservable = observable;

        Bundle args = new Bundle();
        args.putSerializable("title_text", title);
        args.putSerializable("description_text", description);
        args.putSerializable("item_list", list);
        fragement.setArguments(args);
        return fragement;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Unchecked cast: the elements are assumed to be of type T.
            mItems = (List<T>) getArguments().getSerializable("item_list");
            mTitleText = (String) getArguments().getString("title_text");
            mDescriptionText = (String) getArguments().getString("description_text");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every onCreateView, including when the root view is reused from the back stack.
        setTitleText(mTitleText);

        //do not inflate again in case this fragment is reused from back stack
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_suggestion, container, false);

            mNoResultsText = (TextView) mRootView.findViewById(R.id.suggestion_no_results);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);

            // Auto-measure lets the RecyclerView size itself to its content inside the layout.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
                @Override
                public boolean isAutoMeasureEnabled() {
                    return true;
                }
            });

            // Created only after mNoResultsText is found, because setData sets that view's
            // visibility.
            mViewAdapter = new ViewAdapter(getActivity());
            mViewAdapter.setData(mItems);
            mRecyclerView.setAdapter(mViewAdapter);

            mInputField = (BookTripFieldView) mRootView.findViewById(R.id.suggestion_field);
            // The listener added here is removed in onDetach.
            mInputField.addTextChangedListener(this);
            mInputField.requestInputFocus();
            mInputField.setTitle(mDescriptionText);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        // Null when the view was never created, for example if the fragment detaches before
        // onCreateView.
        if (mInputField != null) {
            mInputField.removeTextChangedListener(this);
        }
        super.onDetach();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //displays items that contain the given character sequence
        List<T> data;
        // An empty query shows the full list. Otherwise both sides are lowercased and matched as a
        // substring anywhere, so "par" keeps "Paris" and "Compare".
        if (s.length() == 0) {
            data = mItems;
        } else {
            data = new ArrayList<>();
            for (T item : mItems) {
                if (item.toString().toLowerCase().indexOf(s.toString().toLowerCase()) >= 0) {
                    data.add(item);
                }
            }
        }
        mViewAdapter.setData(data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    //hides on-screen keyboard
    public void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //notifies data change, and returns to the previous fragment
    private void selectItem(T item) {
        mInputField.setText(item.toString());
        mObservable.notifyChanged(item);

        hideKeyboard();
        popBackStack();
    }

    /**
     * Row kinds in the adapter; the ordinal doubles as the RecyclerView view type int.
     */
    enum ViewType {
        ITEM,
        SPACE
    };

    //recycler view adapter
    final class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        private static final int DEFAULT_SPACE = 60;
        private List<T> mItems;
        /**
         * One entry per adapter position. setData always fills it with one ITEM per data element
         * followed by exactly one SPACE, so the count is data size plus one and is never zero.
         */
        private List<ViewType> mViewTypes = new ArrayList<>();

        public ViewAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == ViewType.ITEM.ordinal()) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.view_text_suggestion, parent, false);
                holder = new ViewHolder(view);
            } else {
                //empty space at the end of the list, DEFAULT_SPACE dp high
                Space spaceView = new Space(mContext);
                // Converts dp to pixels: at density 2.0 the spacer is 60 × 2.0 = 120 px high.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mContext.getResources().getDisplayMetrics().density * DEFAULT_SPACE));
                spaceView.setLayoutParams(params);
                holder = new SpaceViewHolder(spaceView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The spacer row has no content, so only ITEM rows are bound.
            if (holder.getItemViewType() == ViewType.ITEM.ordinal()) {
                ViewHolder itemHolder = (ViewHolder) holder;
                // Positions map straight onto mItems because every ITEM entry comes before the
                // single trailing SPACE.
                itemHolder.init(mItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mViewTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mViewTypes.get(position).ordinal();
        }

        public void setData(List<T> data) {
            mItems = data;

            mViewTypes.clear();
            // Checked against the new data; the spacer row is still added when the list is empty.
            mNoResultsText.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
            for (T item : data) {
                mViewTypes.add(ViewType.ITEM);
            }
            mViewTypes.add(ViewType.SPACE);
            notifyDataSetChanged();
        }
    }

    //suggestion item view holder
    final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ViewHolder(View view) {
            super(view);

            textView = (TextView) view.findViewById(R.id.text_view);
        }

        //shows the item text and selects the item on click
        public void init(final T item) {
            textView.setText(item.toString());
            // The listener is replaced on every bind so a recycled row selects the item it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item);
                }
            });
        }
    }

    //holder for the space view at the end of the list
    final class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View view) {
            super(view);
        }
    }
}
