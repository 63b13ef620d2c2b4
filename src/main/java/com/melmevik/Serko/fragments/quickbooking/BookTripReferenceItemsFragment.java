/*
 * Shows a searchable, paged list of billing references for one classification as a booking step,
 * and records the reference the user picks. The list starts with the header row holding the search
 * fields and, if the classification already has a chosen reference, that reference. Pressing
 * search fetches page 1, which replaces the results. When scrolling stops on the LoadMore row, the
 * next page is fetched and appended. Tapping a result fetches its authorisers if it has none yet,
 * then selects it. Selecting stores the reference and the approvers, then either notifies the
 * observable or moves to the next check item.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.BillingReference;
import com.melmevik.Serko.api.BillingReferenceClassification;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.api.responses.AdditionalAuthorizersGetResponse;
import com.melmevik.Serko.api.responses.BillingReferencesGetResponse;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.DividerItemDecoration;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class BookTripReferenceItemsFragment extends BookTripBaseFragment
{
	/**
	 * Page size sent with every request, and also the test for more pages: a page of exactly 20
	 * results adds or keeps the LoadMore row, and a shorter page drops it.
	 */
	private static final int PAGE_COUNT = 20;

	/**
	 * Ordinals double as the RecyclerView view-type ints, so onCreateViewHolder, onBindViewHolder
	 * and the scroll listener all compare against ordinal().
	 */
	enum ViewType
	{
		Header,
		Title,
		Item,
		LoadMore,
		EmptyItem
	}
	private View mRootView;
	private RecyclerView mRecyclerView;
	private DataObservable mObservable;
	private BillingReferenceClassification mClassification;
	/**
	 * Holds the classification id of the last search, together with mQuery, so that loadMore can
	 * repeat that search for later pages.
	 */
	private int mClassificationId;
	private String mQuery;

	private ViewAdapter mViewAdapter;
	private int mItineraryId;

	/**
	 * Set when a request starts and cleared by either listener callback, so the scroll listener
	 * cannot start a second page load while one is in flight.
	 */
	private boolean mIsLoading = false;
	/**
	 * Page number of the last request: reset to 1 by a new search and pre-incremented by loadMore.
	 */
	private int mPage;
	private View mSkipButtonLayout;
	private View mSkipButton;

	/**
	 * Only the booking parameters go into the arguments bundle; position, classification,
	 * itinerary id and observable are written straight into fields on the new instance.
	 */
	public static Fragment newInstance(BookingParameter bookingParameter, int position, BillingReferenceClassification classification, DataObservable observable)
	{
		Bundle args = new Bundle();
		args.putSerializable("booking_params", bookingParameter);

		BookTripReferenceItemsFragment fragment = new BookTripReferenceItemsFragment();
		fragment.setArguments(args);
		fragment.currentPosition = position;
		fragment.mClassification = classification;
		fragment.mItineraryId = bookingParameter.itineraryId;
		fragment.mObservable = observable;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs on every onCreateView, outside the null check below, so the title is set again even
		// when the cached root view is reused.
		setTitleText(mClassification.description);

		// The root view is built once and then cached, so a second onCreateView returns the same
		// list, adapter and search state.
		if(mRootView == null)
		{
			mRootView = inflater.inflate(R.layout.fragment_reference_items, container, false);
			mRecyclerView = mRootView.findViewById(R.id.recycler_view);
			mRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_hollow_line)));
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
			layoutManager.setSmoothScrollbarEnabled(true);
			mRecyclerView.setLayoutManager(layoutManager);

			mViewAdapter = new ViewAdapter(getActivity());

			// Seeds the list with the header plus the classification's current reference, if any,
			// before any search has run.
			mViewAdapter.setData(mClassification.billingReference);

			mRecyclerView.setAdapter(mViewAdapter);
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					if(newState == RecyclerView.SCROLL_STATE_IDLE)
					{
						LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
						int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
						int itemCount = layoutManager.getItemCount();

						// The next page is requested only once scrolling stops with the last row,
						// the LoadMore row, in view. mIsLoading stops a second request while one
						// is in flight.
						if(!mIsLoading && (lastVisiblePosition == itemCount - 1) && mViewAdapter.getItemViewType(itemCount - 1) == ViewType.LoadMore.ordinal())
						{
							loadMore();
						}
					}
				}
			});

			mSkipButtonLayout = mRootView.findViewById(R.id.skip_button_layout);
			mSkipButton = mRootView.findViewById(R.id.skip_button);
			mSkipButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Marks the billing reference field as skipped before advancing;
					// selectBillingReference clears this flag again on the non-observable path.
					bookingParameter.billingreferencefield.skipped = true;
					moveNextCheckItem();
				}
			});

			// skip button
			if(!bookingParameter.billingreferencefield.mandatory && (bookingParameter.billingreferencefield.getItemCount() == 1))
			{
				// Skipping is offered only when the field is not mandatory and its item count is
				// exactly 1.
				mSkipButtonLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mSkipButtonLayout.setVisibility(View.GONE);
			}
		}

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	public void resetData()
	{
		// Cuts the list back to the header row alone, dropping results, title and any LoadMore
		// row.
		mViewAdapter.setData(null);
	}

	/**
	 * Needs reference.authorisers to be filled in first; ItemViewHolder gets there either directly
	 * or through GetAdditionalAuthorizersListener.
	 */
	private void selectBillingReference(BillingReference billingReference)
	{
		// add the additional authorisers at run time
		if((bookingParameter.getApproversSize() <= 1) && (billingReference.authorisers != null) && (billingReference.authorisers.size() > 1))
		{
			// Inserts an Approver step right after this one only when at most one approver is set
			// so far and the reference brings more than one authoriser.
			checkLists.add(currentPosition + 1, BookingCheckItem.Approver);
		}

		bookingParameter.setApprovers(billingReference.authorisers);

		// select a billingReference
		mClassification.billingReference = billingReference;

		// With an observable, the change is only reported and navigation is left to the observer;
		// without one, this fragment clears the skipped flag and moves on itself.
		if(mObservable != null)
		{
			mObservable.notifyChanged(mClassification);
		}
		else
		{
			bookingParameter.billingreferencefield.skipped = false;

			moveNextCheckItem();
		}
	}

	/**
	 * Captures the tapped reference so that the asynchronous authoriser response is attached to
	 * the right item.
	 */
	private class GetAdditionalAuthorizersListener
	{
		private final BillingReference reference;

		public GetAdditionalAuthorizersListener(BillingReference reference)
		{
			this.reference = reference;
		}

		public void onRequestSuccess(AdditionalAuthorizersGetResponse authorisers)
		{
			showProgress(false);

			// Stores the response on the reference, so a later tap on the same row selects it at
			// once without a new request.
			this.reference.authorisers = authorisers;

			selectBillingReference(this.reference);
		}

		public void onRequestFailure(Throwable ex)
		{
			showProgress(false);
			UtilsApp.processErrorResponse(getActivity(), ex, true, null);
			Log.e(this.getClass().getName(), " onRequestFailure");
		}
	}

	/**
	 * Shows progress and requests authorisers for this itinerary, classification and reference;
	 * the result goes to selectBillingReference through the listener.
	 */
	private void getAdditionalAuthorizers(BillingReference reference)
	{
		showProgress(true);

		final GetAdditionalAuthorizersListener listener = new GetAdditionalAuthorizersListener(reference);

		// Observable.just(true).flatMap delays the API call until subscription, and addDisposable
		// registers the subscription with the base fragment.
		addDisposable(Observable.just(true).flatMap(o -> ApiClient.getApiService().getItineraryAdditionalDataAuthorisers(mItineraryId, mClassification.id, reference.id)).compose(ApiClient.mySchedulers()).subscribe(response -> listener.onRequestSuccess(response), e -> listener.onRequestFailure(e)));
	}

	/**
	 * Remembers which page the request was for, so page 1 replaces the list and any other page
	 * appends to it.
	 */
	private class GetBillingReferencesListener
	{
		private final int page;

		public GetBillingReferencesListener(int page)
		{
			this.page = page;
		}

		public void onRequestSuccess(BillingReferencesGetResponse response)
		{
			showProgress(false);
			mIsLoading = false;

			if(page == 1)
			{
				mViewAdapter.setItems(response.items);
			}
			else
			{
				mViewAdapter.addItems(response.items);
			}
		}

		public void onRequestFailure(Throwable ex)
		{
			showProgress(false);
			UtilsApp.processErrorResponse(getActivity(), ex, true, null);
			Log.e(this.getClass().getName(), " onRequestFailure");

			mIsLoading = false;
		}
	}

	/**
	 * Pre-increment: after a search sets mPage to 1, the first loadMore asks for page 2, then 3,
	 * and so on, reusing the stored classification id and query.
	 */
	private void loadMore()
	{
		searchBillingReference(mClassificationId, mQuery, ++mPage);
	}

	/**
	 * Entry point for a new search: stores the id and query for later pages and restarts at page
	 * 1, which makes the response go through setItems.
	 */
	private void searchBillingReference(int classificationId, String query)
	{
		this.mClassificationId = classificationId;
		this.mQuery = query;
		mPage = 1;

		searchBillingReference(classificationId, query, mPage);
	}

	private void searchBillingReference(int classificationId, String query, int page)
	{
		// Set before the request is made, so the scroll listener is already blocked by the time
		// the response arrives.
		mIsLoading = true;

		showProgress(true);

		final GetBillingReferencesListener listener = new GetBillingReferencesListener(page);

		addDisposable(Observable.just(true).flatMap(o -> ApiClient.getApiService().getItineraryBillingReferences(mItineraryId, classificationId, query, PAGE_COUNT, page)).compose(ApiClient.mySchedulers()).subscribe(response -> listener.onRequestSuccess(response), e -> listener.onRequestFailure(e)));
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private final EditText searchText1;
		private final EditText searchText2;
		private final EditText searchText3;
		private final ImageButton imageButton1;
		private final ImageButton imageButton2;
		private final ImageButton imageButton3;
		private final Button searchButton;
		private final TextView searchOption;
		private final View search2;
		private final View search3;
		private boolean enableSearch2;
		private boolean enableSearch3;
		private boolean isAdvancedSearch = false;

		/**
		 * Separate from the fragment's mQuery field: it holds the query text built from the search
		 * fields, and the fragment copy is set only through searchBillingReference.
		 */
		private String mQuery = "";

		public HeaderViewHolder(View itemView)
		{
			super(itemView);
			searchText1 = itemView.findViewById(R.id.search_text1);
			searchText1.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					updateStatus();
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			searchText2 = itemView.findViewById(R.id.search_text2);
			searchText2.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					updateStatus();
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			searchText3 = itemView.findViewById(R.id.search_text3);
			searchText3.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					updateStatus();
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			imageButton1 = itemView.findViewById(R.id.clear_button1);
			imageButton2 = itemView.findViewById(R.id.clear_button2);
			imageButton3 = itemView.findViewById(R.id.clear_button3);
			search2 = itemView.findViewById(R.id.search2);
			search3 = itemView.findViewById(R.id.search3);
			searchButton = itemView.findViewById(R.id.search_button);
			searchOption = itemView.findViewById(R.id.search_option);
		}

		/**
		 * Called on every bind; it sets hints and click listeners again. Fields 2 and 3 are
		 * enabled only when the classification has a non-empty label for them.
		 */
		public void init()
		{
			searchText1.setHint(mClassification.field1);


			enableSearch2 = !UtilsText.isEmpty(mClassification.field2);
			if(enableSearch2)
			{
				searchText2.setHint(mClassification.field2);
			}

			enableSearch3 = !UtilsText.isEmpty(mClassification.field3);
			if(enableSearch3)
			{
				searchText3.setHint(mClassification.field3);
			}

			imageButton1.setOnClickListener(this);
			imageButton2.setOnClickListener(this);
			imageButton3.setOnClickListener(this);

			searchButton.setOnClickListener(this);
			searchOption.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch(id)
			{
				case R.id.search_button:
				{
					// Advanced mode joins the enabled fields as "field1:…+field2:…+field3:…". For
					// example, "abc" and "xy" with field 3 disabled give "field1:abc+field2:xy".
					// Basic mode sends the first field's text unchanged.
					if(isAdvancedSearch)
					{
						mQuery = "field1:" + searchText1.getText().toString();

						if(enableSearch2)
						{
							mQuery += "+field2:" + searchText2.getText().toString();
						}

						if(enableSearch3)
						{
							mQuery += ("+field3:" + searchText3.getText().toString());
						}
					}
					else
					{
						mQuery = searchText1.getText().toString();
					}

					searchBillingReference(mClassification.id, mQuery);
				}
				break;

				case R.id.search_option:
				{
					// Toggles between basic and advanced mode. It empties the results and all
					// fields, shows or hides fields 2 and 3, and flips the option label.
					isAdvancedSearch = !isAdvancedSearch;

					resetData();
					// reset field value
					searchText1.setText("");
					if(enableSearch2)
					{
						search2.setVisibility(isAdvancedSearch ? View.VISIBLE : View.GONE);
						searchText2.setText("");
					}

					if(enableSearch3)
					{
						search3.setVisibility(isAdvancedSearch ? View.VISIBLE : View.GONE);
						searchText3.setText("");
					}

					searchOption.setText(isAdvancedSearch ? R.string.book_trip_basic_option : R.string.book_trip_advanced_option);
					mQuery = "";
				}
				break;

				default:
					break;
			}
		}

		/**
		 * Called on every text change in any of the three fields; search is enabled once any field
		 * holds at least 3 characters, e.g. "ab" keeps it off and "abc" turns it on.
		 */
		public void updateStatus()
		{
			boolean enable = (searchText1.getText().length() > 2) || (searchText2.getText().length() > 2) || (searchText3.getText().length() > 2);
			searchButton.setEnabled(enable);
		}
	}

	public class TitleViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView field1;
		private final TextView field2;
		private final TextView field3;

		public TitleViewHolder(View itemView)
		{
			super(itemView);
			field1 = itemView.findViewById(R.id.field1);
			field2 = itemView.findViewById(R.id.field2);
			field3 = itemView.findViewById(R.id.field3);
		}

		/**
		 * Column titles come from the classification's field labels, the same labels used as
		 * search hints.
		 */
		public void init()
		{
			field1.setText(mClassification.field1);
			field2.setText(mClassification.field2);
			field3.setText(mClassification.field3);
		}
	}

	public class LoadViewHolder extends RecyclerView.ViewHolder
	{
		private final ImageView imageView;

		public LoadViewHolder(View v)
		{
			super(v);
			imageView = v.findViewById(R.id.indicator);
		}

		/**
		 * Starts the spinner animation on the indicator each time the LoadMore row is bound.
		 */
		public void init()
		{
			Animator animator = AnimatorInflater.loadAnimator(itemView.getContext(), R.animator.rotate_infinite3);
			animator.setTarget(imageView);
			animator.start();
		}
	}


	public class ItemViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView code;
		private final TextView field1;
		private final TextView field2;
		private final TextView field3;

		public ItemViewHolder(View itemView)
		{
			super(itemView);
			code = itemView.findViewById(R.id.code);
			field1 = itemView.findViewById(R.id.field1);
			field2 = itemView.findViewById(R.id.field2);
			field3 = itemView.findViewById(R.id.field3);
		}

		/**
		 * Fills the row from the reference and chooses on tap: fetch authorisers first when none
		 * are cached, otherwise select at once.
		 */
		public void init(final BillingReference reference)
		{
			code.setText(reference.code);
			field1.setText(reference.field1);
			field2.setText(reference.field2);
			field3.setText(reference.field3);

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(reference.authorisers == null)
					{
						getAdditionalAuthorizers(reference);
					}
					else
					{
						selectBillingReference(reference);
					}
				}
			});
		}
	}

	/**
	 * Plain holder with no binding, used only for the EmptyItem row shown when a search returns
	 * nothing.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder
	{
		public ViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Keeps two lists. mViews has one entry per row and decides the count and the types. mItems
	 * holds only the references for Item rows, which start at row 2 after the header and title.
	 */
	public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private final Context mContext;

		private List<BillingReference> mItems = new ArrayList<>();
		private List<ViewType> mViews = new ArrayList<>();

		public ViewAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Stays null only for a type outside ViewType; every value that getItemViewType
			// returns matches one branch.
			RecyclerView.ViewHolder viewHolder = null;

			if(viewType == ViewType.Header.ordinal())
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.qb_reference_header_item, parent, false);
				viewHolder = new HeaderViewHolder(view);
			}
			else if(viewType == ViewType.Title.ordinal())
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.qb_reference_title_item, parent, false);
				viewHolder = new TitleViewHolder(view);
			}
			else if(viewType == ViewType.Item.ordinal())
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.qb_reference_result_item, parent, false);
				viewHolder = new ItemViewHolder(view);
			}
			else if(viewType == ViewType.EmptyItem.ordinal())
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.qb_reference_empty_item, parent, false);
				viewHolder = new ViewHolder(view);
			}
			else if(viewType == ViewType.LoadMore.ordinal())
			{
				View view = LayoutInflater.from(mContext).inflate(R.layout.qb_reference_more_item, parent, false);
				viewHolder = new LoadViewHolder(view);
			}

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			int viewType = holder.getItemViewType();

			if(viewType == ViewType.Header.ordinal())
			{
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				headerViewHolder.init();
			}
			else if(viewType == ViewType.Title.ordinal())
			{
				TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
				titleViewHolder.init();
			}
			else if(viewType == ViewType.Item.ordinal())
			{
				ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
				// rows 0 and 1 are the header and the title
				itemViewHolder.init(mItems.get(position - 2));
			}
			else if(viewType == ViewType.LoadMore.ordinal())
			{
				LoadViewHolder loadViewHolder = (LoadViewHolder) holder;
				loadViewHolder.init();
			}
		}

		@Override
		public int getItemCount()
		{
			return mViews.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			return mViews.get(position).ordinal();
		}

		/**
		 * Rebuilds the list as the header plus, for a non-null reference, a title row and a single
		 * item row; null leaves the header alone.
		 */
		public void setData(BillingReference billingReference)
		{
			mItems.clear();
			mViews.clear();
			mViews.add(ViewType.Header);

			if(billingReference != null)
			{
				mItems.add(billingReference);
				mViews.add(ViewType.Title);
				mViews.add(ViewType.Item);
			}

			notifyDataSetChanged();
		}

		/**
		 * Appends a later page. New rows go in just before a trailing LoadMore row, or at the end
		 * if there is none. For example, [Header, Title, 20×Item, LoadMore] gives position 22.
		 * Five new results fill rows 22–26 and push LoadMore to 27, where it is removed because 5
		 * < 20. A full page of 20 keeps LoadMore at row 42.
		 */
		public void addItems(List<BillingReference> references)
		{
			int position;

			position = mViews.size() - 1;
			int size = references.size();

			// check that the last item is more
			if(mViews.get(position) != ViewType.LoadMore)
			{
				// -1 marks "no LoadMore row": rows are appended at the end and the whole list is
				// refreshed instead of sending a range insert.
				position = -1;
			}

			if(size > 0)
			{
				mItems.addAll(references);
				for (int i = 0; i < size; i++)
				{
					if (position == -1)
					{
						mViews.add(ViewType.Item);
					}
					else
					{
						mViews.add(position + i, ViewType.Item);
					}
				}

				if (size < PAGE_COUNT) {
					if (mViews.get(position + size) == ViewType.LoadMore) {
						mViews.remove(position + size);
						// told as the old LoadMore row going, before the rows inserted in its place
						notifyItemRemoved(position);
					}
				}
			}

			// Sends a range insert at the old LoadMore position when that row existed; otherwise
			// does a full refresh.
			if(position == -1)
			{
				notifyDataSetChanged();
			}
			else
			{
				notifyItemRangeInserted(position, references.size());
			}
		}

		/**
		 * Replaces everything below the header with page-1 results. An empty or null page shows
		 * the EmptyItem row. A non-empty page shows a title, one row per result, and a LoadMore
		 * row only when the page is exactly PAGE_COUNT long.
		 */
		public void setItems(List<BillingReference> references)
		{
			mItems.clear();

			// keep only the header row
			for(int i = mViews.size() - 1; i > 0; --i)
			{
				mViews.remove(i);
			}

			if((references == null) || (references.size() == 0))
			{
				mViews.add(ViewType.EmptyItem);
			}
			else
			{
				mItems.addAll(references);
				mViews.add(ViewType.Title);
				for(int i = 0; i < references.size(); ++i)
				{
					mViews.add(ViewType.Item);
				}

				if(references.size() == PAGE_COUNT)
				{
					mViews.add(ViewType.LoadMore);
				}
			}

			notifyDataSetChanged();
		}
	}

}
