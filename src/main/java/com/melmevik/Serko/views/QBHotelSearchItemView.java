/*
 * Collapsible hotel-search section whose title row shows or hides a content area. Depending on the
 * search mode read from XML attributes, that area holds a radius seek bar, a text input and a list
 * of criteria items. setData binds a HotelSearchCriteria, and the view then writes radius, search
 * text, expanded state, item selection and item visibility back into that same object. In Address
 * mode, typed text starts a geocoding request whose results replace the criteria's items. In
 * HotelName mode it runs an in-memory Filter over the bound items, and both paths end by
 * refreshing the adapter and calling updateListView. Row taps, radius changes and expand toggles
 * are reported to the registered OnItemListener.
 */
package com.melmevik.Serko.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.GeoLocation;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.HotelSearchCriteriaItem;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.googleapis.GeocodeResponse;
import com.melmevik.Serko.api.googleapis.GeocodeResult;
import com.melmevik.Serko.billing.Base64;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.DividerItemDecoration;
import com.melmevik.Serko.widget.TooltipView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QBHotelSearchItemView extends FrameLayout {

	/**
	 * Input must be longer than this, so at least four characters, before an address request is
	 * sent or the name filter matches anything.
	 */
	private static final int MIN_INPUT_CHARACTERS = 3;

	/**
	 * Mirrors whether mContentLayout is shown; setExpand uses it to ignore calls that would not
	 * change the state.
	 */
	private boolean mExpanded = false;
	/**
	 * Both flags are fixed once in init from the search mode and only control which parts of the
	 * content area are visible.
	 */
	private boolean mEnabledInput = false;
	private boolean mEnabledSeekBar = false;
	private HotelSearchMode mSearchMode;
	private CharSequence mTitleSequence;

	private View mTitleLayout;
	private View mContentLayout;

	private TextView mTitleText;
	private ImageView mExpandedFlag;

	private Animation mRotationOpen;
	private Animation mRotationClose;

	// Seekbar
	private TooltipView mTooltip;
	private View mSeekbarLayout;
	private SeekBar mSeekbar;

	// Input
	private View mDivider;
	private View mInputLayout;
	private EditText mSearchText;
	private ImageButton mClearButton;

	// List
	private RecyclerView mRecyclerView;

	// Data
	private ViewAdapter mViewAdapter;
	private ViewFilter mViewFilter;
	/**
	 * The bound criteria object, edited in place by the seek bar, text watcher, selection and
	 * expand logic. setData briefly sets it to null so the text watcher ignores the text it
	 * restores.
	 */
	private HotelSearchCriteria mCriteria;
	private OnItemListener mOnItemListener;


	public QBHotelSearchItemView(Context context) {
        this(context, null);
    }

	public QBHotelSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
	}


	public QBHotelSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	private void init(AttributeSet attrs, int defStyle) {
	    // Load attributes.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.QBHotelSearchItemView, defStyle, 0);
        // The mode is the first attribute of the styleable, defaulting to 0 when the XML does not
        // set it, and is mapped to the enum through HotelSearchMode.valueOf.
        mSearchMode = HotelSearchMode.valueOf(a.getInt(0, 0));

        a.recycle();

        // Address gets input and seek bar, HotelName input only, HotelStayed neither, and Office
        // or any other mode only the seek bar.
        if(HotelSearchMode.Address.equals(mSearchMode)) {
        	mEnabledInput = true;
        	mEnabledSeekBar = true;
        } else if(HotelSearchMode.HotelName.equals(mSearchMode)) {
        	mEnabledInput = true;
        } else if(HotelSearchMode.HotelStayed.equals(mSearchMode)) {
        	mEnabledInput = false;
        	mEnabledSeekBar = false;
        } else if(HotelSearchMode.Office.equals(mSearchMode)) {
        	mEnabledSeekBar = true;
        } else {
        	mEnabledSeekBar = true;
        }

		ViewGroup view = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.qb_search_section_item, null, false);
        addView(view);

		mTitleLayout = view.findViewById(R.id.title_layout);
		mContentLayout = view.findViewById(R.id.content_layout);

		mTitleText = (TextView) mTitleLayout.findViewById(R.id.title_text);
		mExpandedFlag = (ImageView) mTitleLayout.findViewById(R.id.expanded_flag);

		mRotationOpen = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0_to_90_degree);
		mRotationClose = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_90_to_0_degree);

		setUpTitleLayout();
		setUpContentLayout();
	}


	private void setUpTitleLayout() {
		if(HotelSearchMode.Address.equals(mSearchMode)) {
			mTitleSequence = getResources().getString(R.string.hotel_search_criteria_address);
		} else if(HotelSearchMode.HotelName.equals(mSearchMode)) {
			mTitleSequence = getResources().getString(R.string.hotel_search_criteria_hotel_name);
		} else if(HotelSearchMode.HotelStayed.equals(mSearchMode)) {
			mTitleSequence = getResources().getString(R.string.hotel_search_criteria_hotel_stayed);
		} else if(HotelSearchMode.Office.equals(mSearchMode)) {
			mTitleSequence = getResources().getString(R.string.hotel_search_criteria_office);
		} else {
			mTitleSequence = getResources().getString(R.string.hotel_search_criteria_location);
		}

		mTitleText.setText(mTitleSequence.toString().toUpperCase());

		mTitleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles first so the listener receives the new expanded state, not the old one.
				setExpand(!mExpanded);

				if(mOnItemListener != null)
					mOnItemListener.onItemExpanded(QBHotelSearchItemView.this, mExpanded);
			}
		});
	}


	private void setUpContentLayout() {
		// Seekbar layout
		mSeekbarLayout = mContentLayout.findViewById(R.id.seekbar_layout);
		// Visibility is fixed here, but the seek bar and input are still wired up below in every
		// mode, so later code can use them without null checks.
		mSeekbarLayout.setVisibility(mEnabledSeekBar ? VISIBLE : GONE);
		setUpSeekBar();

		// Input layout
		mInputLayout = mContentLayout.findViewById(R.id.input_layout);
		mInputLayout.setVisibility(mEnabledInput ? VISIBLE : GONE);
		setUpInputLayout();

		// List layout
		mDivider = mContentLayout.findViewById(R.id.divider);
		mRecyclerView = (RecyclerView) mContentLayout.findViewById(R.id.recycler_view);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.shape_divider_line)));
		// Auto-measure lets the list take the height of all its rows; with nested scrolling off it
		// does not scroll on its own.
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
			@Override
			public boolean isAutoMeasureEnabled() {
				return true;
			}
		});
		mRecyclerView.setNestedScrollingEnabled(false);
		setUpAdapter();
	}


	private void setUpSeekBar() {
		mTooltip = (TooltipView) mSeekbarLayout.findViewById(R.id.tooltip);
		mSeekbar = (SeekBar) mSeekbarLayout.findViewById(R.id.seekbar);
		mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(mCriteria != null) {
					// Progress is an offset from minSearchRadius: with a minimum of 1 km and
					// progress 19, the radius becomes 20.
					int value = seekBar.getProgress() + mCriteria.minSearchRadius.intValue();

					if(mCriteria.searchRadius.intValue() != value) {
						mCriteria.searchRadius = BigDecimal.valueOf(value);

						// A radius change is reported only when it differs from the stored one and
						// this section is selected with a chosen item, since otherwise no search
						// depends on it.
						if(mOnItemListener != null && mCriteria.selected && mCriteria.getCriteriaItem() != null) {
							mOnItemListener.onItemChanged(QBHotelSearchItemView.this);
						}
					}
				}

				// Recentres the tooltip over the thumb once dragging ends, matching what
				// onProgressChanged does while dragging.
				Rect rect = seekBar.getThumb().getBounds();
				mTooltip.setCenterX(rect.centerX());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(mCriteria != null) {
					int value = progress + mCriteria.minSearchRadius.intValue();
					// Shows the same offset value as onStopTrackingTouch stores, e.g. progress 9
					// with a minimum of 1 shows "10km".
					mTooltip.setText(value + "km");
				}

				Rect rect = seekBar.getThumb().getBounds();
				mTooltip.setCenterX(rect.centerX());
			}
		});
	}


	private void setUpInputLayout() {
		mClearButton = (ImageButton) mInputLayout.findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text goes through the text watcher; in Address mode the empty text
				// then empties the list through searchByAddress.
				mSearchText.setText("");
			}
		});

		mSearchText = (EditText) mInputLayout.findViewById(R.id.search_text);
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				if(mCriteria == null)
					return;

				// A search runs only when the trimmed input differs from the stored searchText, so
				// restoring the same text does not search again. The untrimmed text is what gets
				// stored.
				if(!text.toString().trim().equals(mCriteria.searchText)) {
					if(HotelSearchMode.Address.equals(mSearchMode)) {
						searchByAddress(text.toString());
					} else if(HotelSearchMode.HotelName.equals(mSearchMode)) {
						searchByHotelName(text);
					}

					mCriteria.searchText = text.toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is hidden whenever the field is empty.
				mClearButton.setVisibility((s.length() == 0) ? View.GONE : View.VISIBLE);
			}
		});
		mSearchText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(!hasFocus)
					UtilsApp.hideKeyboard(getContext(), mSearchText);
			}
		});

		if(HotelSearchMode.Address.equals(mSearchMode)) {
			mSearchText.setHint(R.string.hint_address);
		} else if(HotelSearchMode.HotelName.equals(mSearchMode)) {
			mSearchText.setHint(R.string.hint_hotel_name);
		}
	}


	private void setUpAdapter() {
		mViewAdapter = new ViewAdapter(getContext());
		mRecyclerView.setAdapter(mViewAdapter);
		// The filter keeps a reference to the adapter and pushes its results into it through
		// publishResults.
		mViewFilter = new ViewFilter(mViewAdapter);
	}


	public void setData(HotelSearchCriteria target) {
		List<HotelSearchCriteriaItem> source = new LinkedList<>();
		if(target != null) {
			// The seek bar always starts at zero, so its range is the span between the limits: a
			// minimum of 1 and a maximum of 50 gives a max of 49.
			int max = target.maxSearchRadius.intValue() - target.minSearchRadius.intValue();
			mSeekbar.setMax(max);

			// A radius at or below the minimum puts the thumb at 0 rather than giving a negative
			// progress.
			if(target.searchRadius.intValue() > target.minSearchRadius.intValue()) {
				mSeekbar.setProgress(target.searchRadius.intValue() - target.minSearchRadius.intValue());
			} else {
				mSeekbar.setProgress(0);
			}

			// Cleared before setText so onTextChanged returns early and restoring saved text does
			// not start a geocode request or a filter pass.
			mCriteria = null;
			mSearchText.setText(target.searchText);

			if(target.criteriaItems != null) {
				for(HotelSearchCriteriaItem item : target.criteriaItems) {
					// The adapter only shows items marked visible, while the filter below receives
					// the full list so it can re-evaluate every item.
					if(item.visible) {
						source.add(item);
					}
				}
			}
		}

		mCriteria = target;
		mViewAdapter.setData(source);
		mViewFilter.setData(target != null ? target.criteriaItems : null);

		// With no target the current expanded state is kept, so setExpand returns without doing
		// anything.
		setExpand(target != null ? target.expanded : mExpanded);
		// Shows or hides the list and divider according to the number of visible items.
		updateListView(source.size());
	}


	/**
	 * Signs the geocode request path with HMAC-SHA1. The key resource is stored in the URL-safe
	 * Base64 alphabet and is converted to the standard one before decoding. The signature is
	 * converted back to URL-safe form after encoding. Any exception is printed and the method
	 * returns null.
	 */
	private String makeSignature(String address) {
		String result = null;

		try {
			// Only spaces are percent-encoded in the address that is signed.
			String request = String.format("/maps/api/geocode/json?address=%s&client=%s", address.replace(" ", "%20"), getContext().getString(R.string.google_client_id));

			byte[] codebytes = getContext().getString(R.string.google_crypto_key).replace('-', '+').replace('_', '/').getBytes();
			byte[] keybytes = Base64.decode(codebytes);
			SecretKeySpec keyspec = new SecretKeySpec(keybytes, "HmacSHA1");

			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keyspec);
			result = Base64.encode(mac.doFinal(request.getBytes()));
			result = result.replace('+', '-');
			result = result.replace('/', '_');
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	private void searchByAddress(final String text) {
		// Null or at most three characters never sends a request. Only null or empty text clears
		// the list, so one to three characters leave the previous results on screen.
		if(text == null || text.length() <= MIN_INPUT_CHARACTERS) {
			if(UtilsText.isEmpty(text)) {
				mViewAdapter.setData(null);
				updateListView(0);
			}
		} else {
			((BaseActivity) getContext()).clearCompositeDisposable();
			final String signature = makeSignature(text);
			final GetGeocodeResultListener listener = new GetGeocodeResultListener();
			Disposable observable = Observable.just(true)
			.flatMap(aBoolean -> {
				// The service call is made inside flatMap, so it is created only when the chain is
				// subscribed and runs under the schedulers that mySchedulers applies.
				return ApiClient.getApiService().getGeoCode(getContext().getString(R.string.geocode_endpoint) + "maps/api/geocode/json", text, getContext().getString(R.string.google_client_id), signature);
			})
			.compose(ApiClient.mySchedulers())
			.subscribe(responseGeocode -> {
				listener.onRequestSuccess(responseGeocode);
			}, throwable -> {
				listener.onRequestFailure(throwable);
			});

			((BaseActivity) getContext()).addDisposable(observable);
		}
	}


	private void searchByHotelName(CharSequence text) {
		mViewFilter.filter(text, new Filter.FilterListener() {

			@Override
			public void onFilterComplete(int count) {
				updateListView(count);
			}
		});
	}

	private class GetGeocodeResultListener {

		public void onRequestSuccess(GeocodeResponse response) {
			// The progress bar is hidden whenever a geocode response arrives.
			AppApplication.ProgressbarVisible(false);

			List<HotelSearchCriteriaItem> items = new LinkedList<>();
			// Each result becomes a visible criteria item named by its formatted address and
			// located by its latitude and longitude. No results, or no bound criteria, gives an
			// empty list.
			if(mCriteria != null && !UtilsApp.isListEmpty(response.results)) {
				for(GeocodeResult result : response.results) {
					HotelSearchCriteriaItem item = new HotelSearchCriteriaItem();
					item.name = result.formattedAddress;
					item.geocode = new GeoLocation(result.geometry.location.lat, result.geometry.location.lng);
					item.visible = true;

					items.add(item);
				}
			}

			// The new items replace the criteria's items entirely, so an earlier selection is
			// dropped.
			if(mCriteria != null)
				mCriteria.criteriaItems = items;
			mViewAdapter.setData(items);
			updateListView(items.size());
		}

		public void onRequestFailure(Throwable throwable) {
			UtilsApp.processErrorResponse(getContext(), throwable, true,null);
		}
	}


	/**
	 * The row is marked selected before the listener is told, so the listener already sees the new
	 * selection state.
	 */
	private void selectItem(HotelSearchCriteriaItem criteriaItem) {
		setSelectItem(criteriaItem);

		if(mOnItemListener != null) {
			mOnItemListener.onItemClick(this, mSearchMode, criteriaItem);
		}
	}


	/**
	 * Defers setting the progress until the content area has been laid out with a nonzero bottom,
	 * because it was just made visible from GONE. The listener then removes itself, so it runs
	 * once per expand.
	 */
	private void setProgress(final int progress) {
		mContentLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(mContentLayout == v && bottom > 0) {
					mSeekbar.setProgress(progress);
					mContentLayout.removeOnLayoutChangeListener(this);
				}
			}
		});
	}

	/* Public methods */
	/* -------------- */
	public void setExpand(boolean expanded) {
		// Repeated calls with the same state neither animate the arrow again nor register another
		// layout listener.
		if(mExpanded == expanded)
			return;

		mExpanded = expanded;

		if(mContentLayout != null) {
			mContentLayout.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
			mExpandedFlag.startAnimation(mExpanded ? mRotationOpen : mRotationClose);

			if(mCriteria != null)
				mCriteria.expanded = mExpanded;

			if(mExpanded && mCriteria != null) {
				// Restores the thumb from the stored radius, e.g. a radius of 10 with a minimum of
				// 1 becomes progress 9.
				setProgress(mCriteria.searchRadius.subtract(mCriteria.minSearchRadius).intValue());
			}
		}
	}


	/**
	 * Marks only the item identical to criteriaItem (compared by reference) as selected and clears
	 * the rest; passing null clears all. Position counts only visible items, matching the row
	 * order the adapter builds from the visible items.
	 */
	public void setSelectItem(HotelSearchCriteriaItem criteriaItem) {
		if(mCriteria == null || mCriteria.criteriaItems == null) {
			return;
		}

		int position = 0;
		for (HotelSearchCriteriaItem item : mCriteria.criteriaItems) {
			if (item.visible) {
				// Only rows whose state actually changes are rebound.
				if (item.selected != (item == criteriaItem)) {
					item.selected = (item == criteriaItem) ? true : false;
					mViewAdapter.notifyItemChanged(position);
				}
				position++;
			}
		}
	}


	private void updateListView(int countItems) {
		boolean enabled = (countItems > 0);

		// The divider appears only when there are rows and the section also has an input field
		// above the list.
		mDivider.setVisibility((enabled && mEnabledInput) ? View.VISIBLE : View.GONE);
		mRecyclerView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}


	/* Public methods for managers */
	/* --------------------------- */
	public void setOnItemClickListener(OnItemListener listener) {
		// Only one listener is kept; a new call replaces the previous one, and null stops all
		// callbacks.
		mOnItemListener = listener;
	}


	/* Interfaces */
	/* ---------- */
	public interface OnItemListener {
		/**
		 * onItemClick fires after a row tap, onItemChanged after a radius change on a selected
		 * section, and onItemExpanded after a title tap.
		 */
		void onItemClick(QBHotelSearchItemView view, HotelSearchMode searchMode, HotelSearchCriteriaItem criteriaItem);
		void onItemChanged(QBHotelSearchItemView view);
		void onItemExpanded(QBHotelSearchItemView view, boolean expanded);
	}


	/* Adapters */
	/* -------- */
	final class ViewAdapter extends RecyclerView.Adapter {
		private final Context mContext;
		private final List<HotelSearchCriteriaItem> mData = new LinkedList<HotelSearchCriteriaItem>();


		public ViewAdapter(Context context) {
			mContext = context;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Every row uses the same layout, so viewType is ignored.
			View view = LayoutInflater.from(mContext).inflate(R.layout.qb_search_item, parent, false);
			return new SearchItemViewHolder(view);
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			SearchItemViewHolder viewHolder = (SearchItemViewHolder) holder;
			viewHolder.init(mData.get(position));
		}


		@Override
		public int getItemCount() {
			return mData.size();
		}


		/* Public methods */
		/* -------------- */
		public void setData(List<HotelSearchCriteriaItem> data) {
			// The adapter copies the list it is given, so later changes to that list are not shown
			// until setData is called again. The items themselves are shared.
			mData.clear();

			if(data != null) {
				mData.addAll(data);
			}

			notifyDataSetChanged();
		}
	}


	final class ViewFilter extends Filter {
		private final ViewAdapter mViewAdapter;
		/**
		 * mData holds every item of the bound criteria, whether visible or not, so each filter
		 * pass can re-evaluate all of them.
		 */
		private final List<HotelSearchCriteriaItem> mData = new LinkedList<>();
		private final LinkedList<HotelSearchCriteriaItem> mFilteredData = new LinkedList<>();


		public ViewFilter(ViewAdapter adapter) {
			mViewAdapter = adapter;
		}


		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();

			final LinkedList<HotelSearchCriteriaItem> filteredData = new LinkedList<>();
			// Null or at most four characters counted before trimming produces an empty result,
			// which hides the list through updateListView.
			if (constraint != null && constraint.length() > MIN_INPUT_CHARACTERS) {
				String filterString = constraint.toString().toLowerCase().trim();
				// Typed text is matched literally, not as a regular expression
				Pattern pattern = Pattern.compile(Pattern.quote(filterString), Pattern.CASE_INSENSITIVE);

				for (HotelSearchCriteriaItem item : mData) {
					// Each filtering pass clears the selection on every item and rewrites its
					// visible flag. These are the same objects held by the bound criteria and the
					// adapter, so the change shows up there too.
					item.selected = false;
					item.visible = pattern.matcher(item.name).find();

					if (item.visible) {
						filteredData.addLast(item);
					}
				}

				// Length is checked again after trimming: "ab  " passes the first check but trims
				// to "ab", so it gets no placeholder row. "xyzq" with no match gets one
				// unselectable-looking "no results" item, which is not part of the criteria.
				if (filterString.length() > 2 && filteredData.size() == 0) {
					HotelSearchCriteriaItem item = new HotelSearchCriteriaItem();
					item.name = getResources().getString(R.string.book_trip_no_results);
					item.visible = true;

					filteredData.addLast(item);
				}
			}

			// A new list instance is built on every pass; the adapter copies its contents in
			// setData.
			results.values = filteredData;
			results.count = filteredData.size();

			return results;
		}


		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the adapter's rows with the matches, or the placeholder, on the thread
            // Filter publishes results on.
            mViewAdapter.setData((List<HotelSearchCriteriaItem>) results.values);
		}


		/* Public methods */
		/* -------------- */
		public void setData(List<HotelSearchCriteriaItem> data) {
	    	// Copied so that later changes to the caller's list do not alter what is filtered.
	    	// setData passes the criteria's full item list here.
	    	mData.clear();

	    	if(data != null) {
	    		mData.addAll(data);
	    	}
		}
	}


	final class SearchItemViewHolder extends RecyclerView.ViewHolder {
		private final TextView mTitleText;
		private final TextView mSubtitleText;
		private final ImageView mSelectedFlag;


		public SearchItemViewHolder(View view) {
			super(view);
			mTitleText = (TextView) view.findViewById(R.id.title_text);
			mSubtitleText = (TextView) view.findViewById(R.id.subtitle_text);
			mSelectedFlag = (ImageView) view.findViewById(R.id.selected_flag);
		}


		public void init(final HotelSearchCriteriaItem item) {
			mTitleText.setText(item.name);
			// Holders are recycled, so the check mark, subtitle, click listener and row visibility
			// are all set on every bind to clear values left from another item.
			mSelectedFlag.setVisibility(item.selected ? View.VISIBLE : View.GONE);
			boolean visible = false;

			if(item.policyPreference != null) {
				String text = null;
				Drawable drawable = null;

				// Corporate-preferred items get a green tick. Items not marked preferred get an
				// orange alert with the in-policy text. Items that are preferred but not
				// corporate-preferred get no subtitle.
				if(item.policyPreference.corporatePreferred) {
					drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.small_green_circle_tick);
					text = itemView.getContext().getString(R.string.hotel_fare_corporate_preferred);
				} else if(!item.policyPreference.preferred) {
					drawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.small_orange_circle_alert);
					text = itemView.getContext().getString(R.string.hotel_fare_in_policy);
				}

				if(drawable != null) {
					mSubtitleText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					mSubtitleText.setText(text);

					visible = true;
				}
			}

			mSubtitleText.setVisibility(visible ? View.VISIBLE : View.GONE);

			// The listener captures this bind's item, so a tap selects the item currently shown in
			// the row.
			itemView.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	selectItem(item);
	            }
	        });

			// Rows are always bound, but an item marked invisible is collapsed to GONE.
			itemView.setVisibility(item.visible ? VISIBLE : GONE);
		}
	}
}
