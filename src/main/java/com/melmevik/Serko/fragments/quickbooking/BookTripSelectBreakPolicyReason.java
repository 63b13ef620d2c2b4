/*
 * Lists the possible reasons of one break-policy entry and marks the reason that equals the
 * entry's current reasonId. Tapping a reason stores it in that entry's reasonId and pops back to
 * the previous screen. The entry is read from the arguments in onCreate, and the screen pops
 * itself at once if the entry is absent. The adapter reads both the reason list and the current
 * selection straight from that entry, so the list reflects the entry as it stands when bound.
 */
package com.melmevik.Serko.fragments.quickbooking;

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
import com.melmevik.Serko.api.BreakPolicyData;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.DividerItemDecoration;

public class BookTripSelectBreakPolicyReason extends BaseFragment {
    private static final String BREAK_POLICY = "break_policy";

    private View mRootView;
    private RecyclerView mRecyclerView;
    private ViewAdapter mViewAdapter;
    private BreakPolicyData mBreakPolicyData;

    public static Fragment newInstance(BreakPolicyData breakPolicyData) {
        Bundle args = new Bundle();
        args.putSerializable(BREAK_POLICY, breakPolicyData);

        Fragment fragment = new BookTripSelectBreakPolicyReason();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mBreakPolicyData = (BreakPolicyData) getArguments().getSerializable(BREAK_POLICY);
        }

        // Without an entry there is nothing to list or update, so the screen leaves straight away.
        if (mBreakPolicyData == null) {
            popBackStack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_select_response);
        // The root view is built once and reused on later onCreateView calls.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_break_policy_reason, container, false);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);

            mRecyclerView = mRootView.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(
                    ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_line)));
            mViewAdapter = new ViewAdapter(getActivity());
            mRecyclerView.setAdapter(mViewAdapter);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mViewAdapter != null) {
            mViewAdapter.setData(mBreakPolicyData);
        }
    }

    /**
     * The choice is written into the held entry before popping, so the previous screen sees it
     * when it rebinds its list.
     */
    private void selectReason(IdName reason) {
        mBreakPolicyData.reasonId = reason;
        popBackStack();
    }

    final class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        private BreakPolicyData mData;

        public ViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.qb_break_policy_reason_item, parent, false);
            return new GenericViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Selection is decided by IdName.equals against reasonId. With a null reasonId, no row
            // is marked.
            final IdName breakPolicyReason = mData.breakPolicyReasons.get(position);
            ((GenericViewHolder) holder).init(breakPolicyReason, breakPolicyReason.equals(mData.reasonId));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until setData supplies an entry.
            return mData != null ? mData.breakPolicyReasons.size() : 0;
        }

        public void setData(BreakPolicyData data) {
            mData = data;
            notifyDataSetChanged();
        }
    }

    class GenericViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView option;

        public GenericViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            option = (ImageView) itemView.findViewById(R.id.option);
        }

        public void init(final IdName breakPolicyReason, boolean selected) {
            title.setText(breakPolicyReason.name);
            // The check icon is set to GONE rather than left as it was, so a recycled row never
            // keeps a previous row's mark.
            option.setVisibility(selected ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind so it always refers to the reason now shown
            // in this row.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectReason(breakPolicyReason);
                }
            });
        }
    }
}
