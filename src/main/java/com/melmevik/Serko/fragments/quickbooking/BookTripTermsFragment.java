/*
 * Shows one set of terms and conditions, with its name as the screen title and each of its links
 * as a list row. Tapping a row opens a BookTripWebFragment for that link through replaceFragment.
 * The terms travel in the arguments under "terms": newInstance writes them, onCreate reads them,
 * and onCreateView uses them. That makes newInstance the creation path this screen needs. The
 * layout and adapter are built once and then reused.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.TermsAndConditions;
import com.melmevik.Serko.api.TermsAndConditionsLink;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BookTripTermsFragment extends BaseFragment {

  private RecyclerView mRecyclerView;
  private ViewGroup mRootView;
  private Adapter mAdapter;

  private TermsAndConditions mTermsAndConditions;

  public static BookTripTermsFragment newInstance(TermsAndConditions terms) {
    Bundle args = new Bundle();
    // This key must match the one read in onCreate.
    args.putSerializable("terms", terms);
    BookTripTermsFragment fragment = new BookTripTermsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mTermsAndConditions = (TermsAndConditions) getArguments().getSerializable("terms");

    }

  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Requires mTermsAndConditions from the arguments; without them it stays null here.
    setTitleText(mTermsAndConditions.name);

    // The cached root means the divider, layout manager and adapter are only set up once.
    if (mRootView == null) {
      mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_terms, container, false);
      mRecyclerView = mRootView.findViewById(R.id.recycler_view);

      // Draws a divider between link rows.
      RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_hollow_line));
      mRecyclerView.addItemDecoration(itemDecoration);

      LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
        false);
      llm.setSmoothScrollbarEnabled(true);
      mRecyclerView.setLayoutManager(llm);
      mAdapter = new Adapter(getActivity());
      // Data is loaded before the adapter is attached, so the first layout already has every row.
      mAdapter.setData(mTermsAndConditions.links);
      mRecyclerView.setAdapter(mAdapter);

    }

    return mRootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

  }

  public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter owns this list; setData copies the caller's links into it.
     */
    private final List<TermsAndConditionsLink> mData = new ArrayList<>();

    private final Context mContext;

    public Adapter(Context context) {
      mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_terms_item, parent, false);
      RecyclerView.ViewHolder viewHolder = new ItemViewHolder(v);

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((ItemViewHolder) holder).init(mData.get(position));
    }

    @Override
    public int getItemCount() {
      return mData.size();
    }

    public void setData(List<TermsAndConditionsLink> data) {
      mData.clear();
      // A null link list leaves the adapter empty instead of failing.
      if (data != null) {
        mData.addAll(data);
      }

      notifyDataSetChanged();
    }

  }


  public class ItemViewHolder extends RecyclerView.ViewHolder {
    final TextView title;

    public ItemViewHolder(View itemView) {
      super(itemView);
      title = itemView.findViewById(R.id.title);
    }

    public void init(final TermsAndConditionsLink link) {
      title.setText(link.title);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final BookTripWebFragment fragment = BookTripWebFragment.newInstance(link);
          // The web fragment for the tapped link replaces this one through the base fragment
          // helper.
          replaceFragment(fragment, null, true, true);
        }
      });
    }

  }

}
