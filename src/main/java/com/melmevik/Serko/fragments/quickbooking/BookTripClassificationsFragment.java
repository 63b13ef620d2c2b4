/*
 * Lets the user pick one billing-reference classification during the booking checklist. It lists
 * the classifications and marks the chosen one, then either advances the checklist or opens that
 * classification's reference items. A private observable is passed to the reference items screen,
 * and its observer here copies the chosen reference's authorisers into the booking as approvers
 * before advancing. A field with a single classification is selected automatically in onCreate,
 * and a field that is not mandatory can be skipped.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.BillingReferenceClassification;
import com.melmevik.Serko.api.BillingReferenceField;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for classifications
 */
public class BookTripClassificationsFragment extends BookTripBaseFragment
{
    private RecyclerView mRecyclerView;
    private View mRootView;
    private BillingReferenceField mReferenceField;
    private ViewAdapter mViewAdapter;
    /**
     * Owned by this screen and passed only to the reference items screen it opens, so mObserver
     * fires only for choices made there.
     */
    private DataObservable mObservable = new DataObservable();
    private View mSkipButton;
    private View mSkipButtonLayout;
    private DataObserver mObserver;

    public static Fragment newInstance(BookingParameter bookingParameter, int currentPosition)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("booking_params", bookingParameter);
        BookTripClassificationsFragment fragment = new BookTripClassificationsFragment();
        fragment.setArguments(bundle);
        // currentPosition is not placed in the bundle, so it lives only on this instance.
        fragment.currentPosition = currentPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mReferenceField = bookingParameter.billingreferencefield;
        // With no field or classification list there is nothing to show, so the screen removes
        // itself.
        if (mReferenceField == null || mReferenceField.classifications == null)
        {
            popBackStack();
            return;
        }

        // A single classification is chosen without showing the list, so the flow moves on
        // straight from onCreate.
        if (mReferenceField.classifications.size() == 1)
        {
            selectReferenceItems(mReferenceField.classifications.get(0));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitleText(mReferenceField.label);
        if (mRootView == null)
        {
            mRootView = inflater.inflate(R.layout.fragment_classifications, container, false);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_hollow_line)));
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mViewAdapter = new ViewAdapter(getActivity());
            mRecyclerView.setAdapter(mViewAdapter);
            mSkipButtonLayout = mRootView.findViewById(R.id.skip_button_layout);
            mSkipButton = mRootView.findViewById(R.id.skip_button);
            mSkipButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mReferenceField.skipped = true;
                    moveNextCheckItem();
                }
            });

            // The skip button is shown only when the field is not mandatory; skipping sets the
            // skipped flag and advances.
            if (mReferenceField.mandatory)
            {
                mSkipButtonLayout.setVisibility(View.GONE);
            }
            else
            {
                mSkipButtonLayout.setVisibility(View.VISIBLE);
            }
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (mViewAdapter != null)
        {
            // Reloaded each time the view is created so the selection ticks reflect any changes
            // made while away.
            mViewAdapter.setData(mReferenceField.classifications);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mObserver = new DataObserver()
        {
            @Override
            public void onChanged(Object object)
            {
                // Only a classification with a billing reference updates the approvers; any other
                // notification still advances the checklist.
                if (object instanceof BillingReferenceClassification)
                {
                    BillingReferenceClassification classification = (BillingReferenceClassification) object;
                    if (classification.billingReference != null)
                    {
                        bookingParameter.setApprovers(classification.billingReference.authorisers);
                    }
                }

                // Cleared so an earlier skip no longer counts once a choice has been made.
                mReferenceField.skipped = false;
                moveNextCheckItem();

            }
        };
        mObservable.registerObserver(mObserver);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (mObserver != null)
        {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final Context mContext;
        /**
         * Holds its own copy of the rows, so changes to the caller's list are not seen until
         * setData runs again.
         */
        private List<BillingReferenceClassification> mData = new ArrayList<>();

        public ViewAdapter(Context context)
        {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(mContext).inflate(R.layout.qb_classification_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ViewHolder itemHolder = (ViewHolder) holder;
            itemHolder.init(mData.get(position));
        }

        @Override
        public int getItemCount()
        {
            return mData.size();
        }

        public void setData(List<BillingReferenceClassification> data)
        {
            // A null list leaves the adapter empty instead of failing.
            mData.clear();
            if (data != null)
            {
                mData.addAll(data);
            }
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView description;
        private final ImageView selected;

        public ViewHolder(View itemView)
        {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.description);
            selected = (ImageView) itemView.findViewById(R.id.selected);
        }

        public void init(final BillingReferenceClassification item)
        {
            description.setText(item.description);
            // The tick is visible only on the currently selected classification.
            selected.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectReferenceItems(item);
                }
            });
        }
    }

    private void selectReferenceItems(BillingReferenceClassification classSelected)
    {
        // Makes the selection exclusive and drops references held by other classifications. For
        // example, picking B from A, B and C sets B selected and clears A and C along with their
        // references.
        for (BillingReferenceClassification classification : mReferenceField.classifications)
        {
            classification.selected = classification.equals(classSelected);
            if (!classification.equals(classSelected))
            {
                classification.billingReference = null;
            }
        }

        // A classification without references completes this checklist item at once.
        if (classSelected.hasNoReference())
        {
            mReferenceField.skipped = false;
            moveNextCheckItem();
        }
        else
        {
            // When more than one approver is held, selectApprover(-1) is called before the
            // reference list opens.
            if (bookingParameter.getApproversSize() > 1)
            {
                bookingParameter.selectApprover(-1);
            }
            // The same checklist position is passed on so the reference screen continues the
            // checklist from this item.
            Fragment fragment = BookTripReferenceItemsFragment.newInstance(bookingParameter, currentPosition, classSelected, mObservable);
            replaceFragment(fragment, null, true, true);
        }
    }
}
