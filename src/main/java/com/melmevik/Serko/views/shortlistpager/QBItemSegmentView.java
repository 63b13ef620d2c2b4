/*
 * Builds and drives one booking-step segment card (outbound flight, inbound flight or hotel): it
 * lays out a swipeable shortlist of candidate items, dot indicators, earlier/later buttons, a "see
 * more" link and a list of fare or rate features for the item on screen. The constructor runs the
 * setup steps in a fixed order: views are bound first, then the segment's items are read from the
 * BookingParameter, and the indicators, adapter and pager are built from that list.
 * mItemsShortList, mShortListItemCount and the pager's current index are the shared state that
 * every refresh reads, so they must stay in step. Other code can replace the shortlist through
 * setItems or through mObservable, which is also handed to the pager adapter. After either, the
 * features list and navigation controls are rebuilt for the current page.
 */
package com.melmevik.Serko.views.shortlistpager;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.ShortListPagerAdapter;
import com.melmevik.Serko.api.AirFareSelection;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemBase;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep3;
import com.melmevik.Serko.widget.TooltipWindow;

import java.util.ArrayList;
import java.util.List;

public class QBItemSegmentView {
    public enum QBSegmentType {INBOUND, OUTBOUND, HOTEL}

    ;
    /**
     * Stays -1 when the BookingParameter has no matching segment; it is passed to the pager
     * adapter and copied into AirFareSelection.segmentId.
     */
    public int mSegmentId = -1;
    /**
     * Feature rows for the item currently shown, rebuilt from scratch by refreshFeaturesList; the
     * pager listener also checks whether it is empty before showing the features panel.
     */
    protected List<FeaturesMap> mFeaturesMap = new ArrayList<>();
    /**
     * Shared with ShortListPagerAdapter in setupPagerAdapter, so notifications sent through the
     * adapter reach mObserver here.
     */
    public DataObservable mObservable = new DataObservable();
    /**
     * Cached size of mItemsShortList, used by the later button, the dot count and the empty-state
     * toggles; setItems and getSegmentData keep it in step with the list.
     */
    public int mShortListItemCount = 0;
    /**
     * Starts true and is cleared once the observer swaps in a single chosen item in place of the
     * shortlist.
     */
    public boolean mRecommendedItemUsed = true;
    public List<QBItemBase> mItemsShortList = new ArrayList<>();
    /**
     * Full result list for the "view all" path, filled only through setItemsAll; nothing in this
     * class renders it.
     */
    public List<QBItemBase> mItemsAll = new ArrayList<>();
    protected BookTripFragmentStep3 mBookTripFragmentStep3;
    /**
     * Screen density, used to turn dp values into pixels, e.g. the 5dp spacer is 10 px at density
     * 2.
     */
    protected float density;
    protected final LayoutInflater mInflater;
    protected ViewGroup mRootView;
    protected ViewGroup mPagerViewGroup;
    protected ViewGroup mPagerViewGroupEmpty;
    protected ViewGroup mFeaturesOuterLayout;
    protected ViewGroup mFeaturesLayout;
    protected ViewGroup mNavigationLayout;
    protected ViewGroup mSeeMoreLayout;
    protected TextView mTitleText;
    protected ImageView mLeftIcon;
    protected TextView mTitleTextEmpty;
    protected ImageView mLeftIconEmpty;
    protected View mEmptyLayout;
    protected Button mCallTravelExpert;
    protected TextView mBookTripEarlier;
    protected TextView mBookTripLater;
    protected TextView mSeeMoreItemsLink;
    protected RadioGroup mDotsRadioGroup;
    protected ViewPager mShortListPager;
    public QBSegmentType mType;
    public BookingParameter mBookingParameter;
    private QBSegment mQBSegment;
    protected ShortListPagerAdapter mPagerAdapter;
    protected TextView mEmptyDescription;
    protected ImageView mEmptyArrow;
    protected DataObserver mObserver;
    private String locationCity;

    /**
     * Steps must run in this order: initLayout binds the views every later step uses,
     * getSegmentData sets the item count that the indicators and adapter depend on, and
     * refreshFeaturesList reads the pager's current item, so it runs last.
     */
    public QBItemSegmentView(BookTripFragmentStep3 bookTripFragmentStep3, LayoutInflater inflater,
                             ViewGroup v, QBSegmentType type, BookingParameter bookingParameter, String locationCity) {
        mBookTripFragmentStep3 = bookTripFragmentStep3;
        mInflater = inflater;
        mType = type;
        mBookingParameter = bookingParameter;
        this.locationCity = locationCity;
        density = mBookTripFragmentStep3.getResources().getDisplayMetrics().density;
        initLayout(v);
        registerObservable();
        getSegmentData();
        setupEarlierLaterLinks();
        setupPagerIndicators();
        setupMoreItemsLink();
        setupPagerAdapter(mItemsShortList, (mType == QBSegmentType.HOTEL ? QBItemHotel.class : QBItemFlight.class));
        setupShortListPager();
        updateTitle();
        refreshFeaturesList();
    }

    /**
     * The pager group and the empty-state group each have their own title_text and left_icon, so
     * each lookup is scoped to its parent group.
     */
    private void initLayout(ViewGroup v) {
        mRootView = v;
        //Title segment:
        mPagerViewGroup = mRootView.findViewById(R.id.qb_pager);
        mTitleText = mPagerViewGroup.findViewById(R.id.title_text);
        mLeftIcon = mPagerViewGroup.findViewById(R.id.left_icon);
        mPagerViewGroupEmpty = mRootView.findViewById(R.id.qb_pager_empty);
        mTitleTextEmpty = mPagerViewGroupEmpty.findViewById(R.id.title_text);
        mLeftIconEmpty = mPagerViewGroupEmpty.findViewById(R.id.left_icon);
        mEmptyLayout = mPagerViewGroupEmpty.findViewById(R.id.empty_layout);
        mEmptyDescription = mPagerViewGroupEmpty.findViewById(R.id.empty_description);
        mEmptyArrow = mPagerViewGroupEmpty.findViewById(R.id.empty_arrow);
        mPagerViewGroup.setVisibility(View.VISIBLE);
        mFeaturesOuterLayout = mRootView.findViewById(R.id.segment_features_outer_layout);
        mFeaturesLayout = mRootView.findViewById(R.id.segment_features_layout);
        mNavigationLayout = mRootView.findViewById(R.id.navigation_layout);
        mSeeMoreLayout = mRootView.findViewById(R.id.see_more_layout);
        // The inbound arrow is the outbound one flipped by 180 degrees.
        mLeftIcon.setRotation(mType == QBSegmentType.INBOUND ? 180 : 0);
        mCallTravelExpert = mRootView.findViewById(R.id.btn_call_expert);
        mDotsRadioGroup = mRootView.findViewById(R.id.viewpager_dots_group);
        mShortListPager = mRootView.findViewById(R.id.viewpager);
    }

    /**
     * A QBItemBase payload replaces the whole shortlist with that one item and jumps to page 0;
     * any notification, with or without an item, rebuilds the features list.
     */
    private void registerObservable() {
        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object o) {
                if (o instanceof QBItemBase) {
                    List<QBItemBase> listItems = new ArrayList<>();
                    listItems.add((QBItemBase) o);
                    setItems(listItems);
                    refreshItemLayout(0);
                    mRecommendedItemUsed = false;
                }
                refreshFeaturesList();
            }

            @Override
            public void onInvalidated() {
                refreshFeaturesList();
            }
        };
        mObservable.registerObserver(mObserver);
    }

    /**
     * Outbound maps to the first Air segment (index 0), inbound to the second (index 1) and hotel
     * to the first Hotel segment.
     */
    private void getSegmentData() {
        if (mType == QBSegmentType.OUTBOUND) {
            mQBSegment = mBookingParameter.getSegment(SegmentTypes.Air, 0);
        } else if (mType == QBSegmentType.INBOUND) {
            mQBSegment = mBookingParameter.getSegment(SegmentTypes.Air, 1);
        } else if (mType == QBSegmentType.HOTEL) {
            mQBSegment = mBookingParameter.getSegment(SegmentTypes.Hotel, 0);
        }

        // With no segment, the shortlist stays the empty list from the field initializer, so the
        // count becomes 0 and the empty layout is shown later.
        if (mQBSegment != null) {
            // The field now refers to the list returned by getAllItems, so later clear/addAll
            // calls in setItems act on that list.
            mItemsShortList = (List<QBItemBase>) mQBSegment.getAllItems();
            mSegmentId = mQBSegment.segmentId;
        }
        mShortListItemCount = mItemsShortList.size();
    }

    /**
     * The buttons step the pager one page at a time and do nothing at either end; the upper bound
     * comes from mShortListItemCount, not from the adapter.
     */
    private void setupEarlierLaterLinks() {
        mBookTripEarlier = mRootView.findViewById(R.id.btn_book_trip_earlier);
        mBookTripEarlier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShortListPager.getCurrentItem() > 0) {
                    mShortListPager.setCurrentItem(mShortListPager.getCurrentItem() - 1);
                }
            }
        });

        mBookTripLater = mRootView.findViewById(R.id.btn_book_trip_later);
        mBookTripLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mShortListPager.getCurrentItem() + 1) < mShortListItemCount) {
                    mShortListPager.setCurrentItem(mShortListPager.getCurrentItem() + 1);
                }
            }
        });
    }

    /**
     * One dot per shortlist item is built from scratch on each call, so calling it again after the
     * count changes gives the new number of dots.
     */
    private void setupPagerIndicators() {
        mDotsRadioGroup.removeAllViews();
        for (int i = 0; i < mShortListItemCount; i++) {
            RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.viewpager_pager_qb_dot, null);
            // Each dot gets a unique id because RadioGroup tracks its checked child by view id;
            // without it, checking one dot would not uncheck the others.
            radioButton.setId(UtilsApp.generateViewId());
            // The tag is the page index as an Integer; setCheckedPagerIndicator finds the dot by
            // this tag.
            radioButton.setTag(i);

            mDotsRadioGroup.addView(radioButton);
        }
    }

    /**
     * The link text depends on the segment type. A tap opens the full list only when sort options
     * for that type are already loaded. Otherwise it requests them from the matching endpoint and
     * passes this view along.
     */
    private void setupMoreItemsLink() {
        mSeeMoreItemsLink = mRootView.findViewById(R.id.see_more_link);
        mSeeMoreItemsLink.setText(mType == QBSegmentType.HOTEL ? mBookTripFragmentStep3.getString(R.string.book_trip_see_more_hotels) : mType == QBSegmentType.OUTBOUND ?
                mBookTripFragmentStep3.getString(R.string.book_trip_see_more_outbound) : mBookTripFragmentStep3.getString(R.string.book_trip_see_more_inbound));

        mSeeMoreItemsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mType == QBSegmentType.HOTEL) {
                    if (mBookTripFragmentStep3.sortOptionsHotel.size() > 0) {
                        mBookTripFragmentStep3.openListFragment(mType);
                    } else {
                        mBookTripFragmentStep3.getSortOptions(QBItemSegmentView.this, false, "travel/sortOptions/hotel");
                    }
                } else {
                    if (mBookTripFragmentStep3.sortOptionsAir.size() > 0) {
                        mBookTripFragmentStep3.openListFragment(mType);
                    } else {
                        mBookTripFragmentStep3.getSortOptions(QBItemSegmentView.this, false, "travel/sortOptions/air");
                    }
                }
            }
        });
    }

    /**
     * The adapter is created and attached once and reused on later calls. With items, it is given
     * the new data. With no items, the empty-state layout is set up for the data type instead, and
     * the adapter keeps its previous data.
     */
    private void setupPagerAdapter(List<? extends QBItemBase> items, Class<?> dataType) {
        if (mPagerAdapter == null) {
            mPagerAdapter = new ShortListPagerAdapter(mBookTripFragmentStep3, mBookTripFragmentStep3.getChildFragmentManager(), mSegmentId, mObservable);
            mShortListPager.setAdapter(mPagerAdapter);
        }

        // Example: a 3-item list goes straight to setData; null or an empty list falls to the
        // branch below.
        if (items != null && items.size() > 0) {
            mShortListPager.setCurrentItem(mShortListPager.getChildCount() - 1);
            mPagerAdapter.setData(items);
            mPagerAdapter.notifyDataSetChanged();
        } else {
            // Types are compared by class name; the constructor and setItems pass QBItemHotel for
            // hotel segments and QBItemFlight otherwise.
            if (QBItemHotel.class.getName().equals(dataType.getName())) {
                // The two groups are toggled opposite to each other from mShortListItemCount,
                // which callers update before getting here.
                mRootView.findViewById(R.id.qb_pager).setVisibility(mShortListItemCount == 0 ? View.GONE : View.VISIBLE);
                mRootView.findViewById(R.id.qb_pager_empty).setVisibility(mShortListItemCount == 0 ? View.VISIBLE : View.GONE);
                mLeftIconEmpty.setImageDrawable(mBookTripFragmentStep3.getResources().getDrawable(R.drawable.hotel_trip_segment));
                // For hotel-only searches the empty message is shown without a tap target. In
                // other searches, the arrow is shown and tapping opens a hotel search with the
                // policy whose id matches the booking's policyId.
                if (mBookTripFragmentStep3.searchTypes == SearchTypes.HotelOnly) {
                    mEmptyDescription.setText(R.string.book_trip_hotels_empty_segment);
                } else {
                    mEmptyDescription.setText(R.string.book_trip_no_avaiable_hotels_segment);
                    mEmptyArrow.setVisibility(View.VISIBLE);
                    mEmptyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mBookTripFragmentStep3.viewHotelSearch(mBookTripFragmentStep3.bookingParameter.findPolicyById(mBookTripFragmentStep3.bookingParameter.policyId));
                        }
                    });
                }
            } else if (QBItemFlight.class.getName().equals(dataType.getName())) {
                mRootView.findViewById(R.id.qb_pager).setVisibility(mShortListItemCount == 0 ? View.GONE : View.VISIBLE);
                mRootView.findViewById(R.id.qb_pager_empty).setVisibility(mShortListItemCount == 0 ? View.VISIBLE : View.GONE);
                mLeftIconEmpty.setImageDrawable(mBookTripFragmentStep3.getResources().getDrawable(R.drawable.plane_dark));
                // The plane drawable is tinted white for the empty header.
                mLeftIconEmpty.setColorFilter(Color.WHITE);
                mEmptyDescription.setText(R.string.book_trip_flights_empty_segment);
            }
        }
    }

    /**
     * Gives the pager a generated id, draws pages 30dp closer so neighbours overlap, and keeps two
     * pages on each side of the current one alive. At density 3 the margin is -90 px.
     */
    private void setupShortListPager() {
        mShortListPager.setId(UtilsApp.generateViewId());
        mShortListPager.setPageMargin((int) (-30 * density));
        mShortListPager.setOffscreenPageLimit(2);
        mShortListPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Holds the latest scroll state reported by onPageScrollStateChanged, so
            // onPageScrolled can tell a user drag from other movement.
            final int[] scrollState = new int[1];

            @Override
            public void onPageSelected(int position) {
                shortlistLayoutRefresh(position);
            }

            // While the user drags, the features panel is hidden so the old item's features do not
            // stay visible over a different page.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                if (scrollState[0] == ViewPager.SCROLL_STATE_DRAGGING &&
                        positionOffsetPixels > 0 && mFeaturesOuterLayout.getVisibility() == View.VISIBLE)
                    mFeaturesOuterLayout.setVisibility(View.INVISIBLE);
            }

            // SETTLING rebuilds the features for the page the pager is moving to. IDLE shows the
            // panel again only if there are rows, so a swipe onto an item with no features leaves
            // it hidden.
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState[0] = state;
                if (state == ViewPager.SCROLL_STATE_SETTLING)
                    refreshFeaturesList();
                else if (state == ViewPager.SCROLL_STATE_IDLE && mFeaturesMap.size() > 0) {
                    mFeaturesOuterLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Find the selected item position
        if (mItemsShortList != null && mItemsShortList.size() > 0) {
            // Opens on the selected item, or else on the last recommended one (see
            // getSelectedItemPosition). Indicators and buttons are then synced directly from the
            // pager's resulting index.
            mShortListPager.setCurrentItem(getSelectedItemPosition(), true);
            refreshItemLayout(mShortListPager.getCurrentItem());
        }
    }

    /**
     * Hotel titles are set only when the shortlist has items and depend on the search mode: near
     * an address, near the office named in the hotel criteria, or in locationCity. Flight titles
     * need both departure and destination to be set.
     */
    private void updateTitle() {
        if (mType == QBSegmentType.HOTEL) {
            if (mShortListItemCount > 0) {
                if (mBookTripFragmentStep3.bookingParameter.getHotelSearchMode() == HotelSearchMode.Address) {
                    mTitleText.setText((mBookTripFragmentStep3.getString(R.string.book_trip_hotel_title_near_address)).toUpperCase());
                } else if (mBookTripFragmentStep3.bookingParameter.getHotelSearchMode() == HotelSearchMode.Office) {
                    HotelSearchCriteria hotelSearchCriteria = mBookTripFragmentStep3.bookingParameter.getHotelCriteria();
                    mTitleText.setText((mBookTripFragmentStep3.getString(R.string.book_trip_hotel_title_near, hotelSearchCriteria.getCriteriaItem().name)).toUpperCase());
                } else {
                    mTitleText.setText((mBookTripFragmentStep3.getString(R.string.book_trip_hotel_title_in, locationCity)).toUpperCase());
                }
            }
        } else if (mBookTripFragmentStep3.bookingParameter.getDeparture() != null && mBookTripFragmentStep3.bookingParameter.getDestination() != null) {
            // arrivalLocation holds the departure name and departureLocation the destination name,
            // so outbound reads departure to destination and inbound reads the reverse.
            String arrivalLocation = mBookTripFragmentStep3.bookingParameter.getDepartureName();
            String departureLocation = mBookTripFragmentStep3.bookingParameter.getDestinationName();

            // Only the text before the first comma is kept, e.g. "Paris, France" becomes "Paris".
            if (arrivalLocation.contains(",")) {
                arrivalLocation = arrivalLocation.substring(0, arrivalLocation.indexOf(","));
            }
            if (departureLocation.contains(",")) {
                departureLocation = departureLocation.substring(0, departureLocation.indexOf(","));
            }

            if (mType == QBSegmentType.OUTBOUND) {
                mTitleText.setText((mBookTripFragmentStep3.getString(R.string.flight_from_to, arrivalLocation, departureLocation)).toUpperCase());
            } else if (mType == QBSegmentType.INBOUND) {
                mTitleText.setText((mBookTripFragmentStep3.getString(R.string.flight_from_to, departureLocation, arrivalLocation)).toUpperCase());
            }
        }
    }

    /**
     * One row in the features panel: its text, a drawable resource id for the leading icon, and
     * optional tooltip text shown from the row's info icon.
     */
    public class FeaturesMap {
        String text;
        int icon;
        String extraInfo;

        public FeaturesMap(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }

        public FeaturesMap(String text, int icon, String extraInfo) {
            this.text = text;
            this.icon = icon;
            this.extraInfo = extraInfo;
        }
    }

    /**
     * Rebuilds the features for the item at the pager's current index. Positive traits get a green
     * tick and caveats get an orange alert; rows are then rendered between two spacer views.
     */
    private void refreshFeaturesList() {
        mFeaturesMap.clear();

        if (mType == QBSegmentType.HOTEL) {
            if (mItemsShortList.size() > 0) {
                // The pager index is used directly as the list index, so it must stay within
                // mItemsShortList; both are reset together in setItems.
                QBItemHotel selectedHotel = (QBItemHotel) mItemsShortList.get(mShortListPager.getCurrentItem());
                RoomRate selectedRoom = selectedHotel.getRoomRate();

                // Without a room rate this returns before the rendering step below, so
                // mFeaturesLayout keeps the rows it already had.
                if (selectedRoom == null)
                    return;

                // The call button is hidden for every hotel item that has a room rate; it is shown
                // only for flights without enough lead time.
                mCallTravelExpert.setVisibility(View.GONE);
                if (selectedHotel.policyPreference != null && selectedHotel.policyPreference.corporatePreferred) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_corporate_preferred), R.drawable.small_green_circle_tick));
                }
                if (selectedHotel.previousStays.intValue() > 0) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_stayed_previously), R.drawable.small_green_circle_tick));
                }
                if (selectedRoom.corporateRate) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_corporate_rate), R.drawable.small_green_circle_tick));
                }
                if (selectedRoom.bestRate) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_best_rate), R.drawable.small_green_circle_tick));
                }
                // Have packages
                if (selectedRoom.packageRateDescription != null && !selectedRoom.packageRateDescription.isEmpty()) {
                    mFeaturesMap.add(new FeaturesMap(selectedRoom.packageRateDescription, R.drawable.small_green_circle_tick));
                }
                // refundable is a nullable Boolean: null adds no row, true adds a tick row and
                // false adds an alert row.
                if (selectedRoom.refundable != null) {
                    if (selectedRoom.refundable) {
                        mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_refundable), R.drawable.small_green_circle_tick));
                    } else {
                        mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_non_refundable), R.drawable.small_orange_circle_alert));
                    }
                }
                // The out-of-policy row carries the room's breakPolicyExplanation, which becomes
                // the tooltip behind the info icon.
                if (!selectedRoom.inPolicy) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_in_policy), R.drawable.small_orange_circle_alert, selectedRoom.breakPolicyExplanation));
                }
                if (selectedRoom.instantPurchase) {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_instant_purchase), R.drawable.small_orange_circle_alert));
                }

                // A non-empty depositRequiredDescription replaces the generic deposit text.
                if (selectedRoom.depositRequired) {
                    if (selectedRoom.depositRequiredDescription != null &&
                            !selectedRoom.depositRequiredDescription.isEmpty()) {
                        mFeaturesMap.add(new FeaturesMap(selectedRoom.depositRequiredDescription, R.drawable.small_orange_circle_alert));
                    } else {
                        mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.hotel_fare_deposit_required), R.drawable.small_orange_circle_alert));
                    }
                }

                if (selectedRoom.onRequest) {
                    mFeaturesMap.add(new FeaturesMap(
                            mBookTripFragmentStep3.getString(R.string.hotel_fare_on_request),
                            R.drawable.small_orange_circle_alert,
                            mBookTripFragmentStep3.getString(R.string.book_trip_hotel_on_request)));
                }
            }
        } else {
            if (mItemsShortList.size() > 0) {
                QBItemFlight selectedFlight = (QBItemFlight) mItemsShortList.get(mShortListPager.getCurrentItem());

                // Fare features are listed only when lead time is ok. Otherwise a single
                // not-enough-time alert is shown, and the call button dials the travel manager.
                if (selectedFlight.leadTimeOk) {
                    QBFlightFare selectedFare = selectedFlight.getSelectedFare();

                    mCallTravelExpert.setVisibility(View.GONE);
                    if (selectedFare != null) {
                        if (selectedFare.corporateFare) {
                            mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_corporate_fare), R.drawable.small_green_circle_tick));
                        }
                        if (selectedFare.bestFare) {
                            mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_best_fare), R.drawable.small_green_circle_tick));
                        }
                        // The policy alert shows if either the fare is out of policy or the flight
                        // as a whole breaks policy; its tooltip uses the flight's explanation.
                        if (!selectedFare.inPolicy || selectedFlight.breaksPolicy) {
                            mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_in_policy), R.drawable.small_orange_circle_alert, selectedFlight.breakPolicyExplanation));
                        }
                        if (selectedFare.instantPurchase) {
                            mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_instant_purchase), R.drawable.small_orange_circle_alert));
                        }
                        if (selectedFare.limitedSeatsAvailable) {
                            mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_limited_seats_available), R.drawable.small_orange_circle_alert));
                        }
                    }
                } else {
                    mFeaturesMap.add(new FeaturesMap(mBookTripFragmentStep3.getString(R.string.flight_fare_not_enough_time), R.drawable.small_orange_circle_alert));
                    mCallTravelExpert.setVisibility(View.VISIBLE);
                    mCallTravelExpert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Falls back to an empty number when no profile or travel manager is
                            // loaded; the call helper is still invoked with it.
                            String travelManagerPhone = "";
                            if (AppApplication.getProfile() != null && AppApplication.getProfile().travelManager != null)
                                travelManagerPhone = AppApplication.getProfile().travelManager.phone;
                            UtilsApp.makePhoneCall(mRootView.getContext(), travelManagerPhone);
                        }
                    });
                }
            }
        }

        mFeaturesLayout.removeAllViews();
        if (mFeaturesMap.size() > 0) {
            // Both spacers share one 5dp-high MATCH_PARENT params object and go above and below
            // the rows.
            ViewGroup.LayoutParams lpView = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (5 * density));
            View divider = new View(mRootView.getContext(), null);
            View dividerEnd = new View(mRootView.getContext(), null);
            divider.setLayoutParams(lpView);
            dividerEnd.setLayoutParams(lpView);
            mFeaturesLayout.addView(divider);
            for (FeaturesMap feature : mFeaturesMap) {
                View itemView = mInflater.inflate(R.layout.feature_item, null);
                ImageView icon = itemView.findViewById(R.id.feature_icon);
                icon.setImageResource(feature.icon);
                TextView text = itemView.findViewById(R.id.feature_text);
                text.setText(feature.text);
                // The info icon only gets a click handler and becomes visible when the feature has
                // extra info; otherwise it keeps the visibility it has in the inflated layout.
                if (feature.extraInfo != null) {
                    ImageView info = itemView.findViewById(R.id.extra_feature_icon);
                    final String extraInfo = feature.extraInfo;
                    info.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setUpTooltip(v, extraInfo);
                        }
                    });
                    info.setVisibility(extraInfo != null ? View.VISIBLE : View.GONE);
                }
                mFeaturesLayout.addView(itemView);
            }
            mFeaturesLayout.addView(dividerEnd);
            mFeaturesOuterLayout.setVisibility(View.VISIBLE);
        } else {
            if (mItemsShortList.size() > 0) {
                mFeaturesOuterLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called from onPageSelected so the dots and earlier/later buttons follow swipes as well as
     * button taps.
     */
    private void shortlistLayoutRefresh(int position) {
        setCheckedPagerIndicator(position);
        refreshEarlierLaterVisibility(position);
    }

    /**
     * Example with 3 items: page 0 hides earlier and shows later, page 1 shows both, page 2 hides
     * later. With one item both are hidden.
     */
    protected void refreshEarlierLaterVisibility(int position) {
        mBookTripEarlier.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        mBookTripLater.setVisibility(position < mShortListItemCount - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    public int getCurrentItem() {
        return mShortListPager.getCurrentItem();
    }

    /**
     * Method used to destroy the observer for data change.
     */
    public void unregisterObservable() {
        // mObserver is set to null after unregistering, so a second call does nothing.
        if (mObserver != null) {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Method used to select the correct item in pager indicators
     *
     * @param position
     */
    protected void setCheckedPagerIndicator(int position) {
        // position is autoboxed to an Integer and matched against the tags set in
        // setupPagerIndicators; a missing dot is skipped.
        RadioButton radioButton = (RadioButton) mDotsRadioGroup.findViewWithTag(position);
        if (radioButton != null) {
            radioButton.setChecked(true);
        }
    }

    /**
     * Method used to set up the tooltip message to be displayed
     *
     * @param anchorView Tooltip view.
     * @param message    Tooltip message.
     */
    protected void setUpTooltip(View anchorView, String message) {
        // A new tooltip window is made for each tap, anchored to the tapped info icon.
        TooltipWindow tip = new TooltipWindow(mBookTripFragmentStep3.getActivity());
        tip.setText(message);
        tip.show(anchorView);
    }

    /**
     * Method used to find the selected item from current list and return it's position. If there is
     * no item selected, the method will return the last recommended item position.
     *
     * @return Position to focus on when setting the new list of items.
     */
    protected int getSelectedItemPosition() {
        // The first selected item wins at once; otherwise the last recommended one is used, and 0
        // if neither exists. Example: [recommended, plain, recommended] gives 2, and [recommended,
        // selected] gives 1.
        int recommended = 0;
        for (int i = 0; i < mItemsShortList.size(); i++) {
            if (mItemsShortList.get(i).selected) {
                return i;
            } else if (mItemsShortList.get(i).recommended) {
                recommended = i;
            }
        }
        return recommended;
    }

    /**
     * Method used to refresh current short list items.
     *
     * @param items List of items to be added into the component.
     */
    public void setItems(List<? extends QBItemBase> items) {
        // The shortlist is cleared and refilled, and the count is reset before the indicators and
        // adapter are rebuilt. Null is treated like an empty list and switches the segment to its
        // empty layout.
        mItemsShortList.clear();
        if (items != null) {
            mItemsShortList.addAll(items);
        }

        mShortListItemCount = items != null ? items.size() : 0;
        setupPagerIndicators();
        // The adapter receives the caller's list, while mItemsShortList holds its own entries of
        // the same items.
        setupPagerAdapter(items, mType == QBSegmentType.HOTEL ? QBItemHotel.class : QBItemFlight.class);
    }

    /**
     * Method used to refresh the list of all items available (available for view all options).
     *
     * @param items List of all items available for the given search.
     */
    public void setItemsAll(List<? extends QBItemBase> items) {
        mItemsAll.clear();
        if (items != null) {
            mItemsAll.addAll(items);
        }
    }

    /**
     * Method used to refresh the view according to the item selected.
     */
    public void refreshItemLayout(int position) {
        // Moves the pager and then syncs the dots and buttons directly; the features list is not
        // rebuilt here.
        mShortListPager.setCurrentItem(position);
        setCheckedPagerIndicator(position);
        refreshEarlierLaterVisibility(position);
    }

    /**
     * Method used to get the object selected by the user.
     *
     * @return Object of {@link QBItemBase} or {@link QBItemHotel} selected.
     */
    public QBItemBase getSelectionItem() {
        // Returns null for an empty shortlist; otherwise the item on the pager's current page.
        QBItemBase itemBase = null;
        if (mItemsShortList != null && mItemsShortList.size() > 0) {
            itemBase = mItemsShortList.get(getCurrentItem());
        }
        return itemBase;
    }

    /**
     * Method used to refresh the hotels layout visibility. When the items are received, it hides
     * or show the no items found correct layout.
     */
    public void refreshHotelLayoutVisibility() {
        // Shows the pager or the empty group from the current count, then rebuilds the dots to
        // match.
        mRootView.findViewById(R.id.qb_pager).setVisibility(mShortListItemCount == 0 ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.qb_pager_empty).setVisibility(mShortListItemCount == 0 ? View.VISIBLE : View.GONE);
        setupPagerIndicators();

        // Same rule as getSelectedItemPosition: the first selected item wins, otherwise the last
        // recommended one, otherwise 0.
        int focusPosition = 0;
        for (int i = 0; i < mItemsShortList.size(); i++) {
            if (mItemsShortList.get(i).selected) {
                focusPosition = i;
                break;
            } else if (mItemsShortList.get(i).recommended) {
                focusPosition = i;
            }
        }

        // The features list is rebuilt after the move so it describes the focused item, and the
        // title is recomputed since hotel titles appear only when items exist.
        mShortListPager.setCurrentItem(focusPosition, true);
        refreshFeaturesList();
        updateTitle();
        if (mItemsShortList.size() > 0)
            refreshItemLayout(focusPosition);
    }

    /**
     * Expects a non-empty flight shortlist, because the current item is read and cast to
     * QBItemFlight. Returns null when that flight has no selected fare; otherwise returns a
     * selection with this segment's id, the flight id and the final fare id.
     */
    public AirFareSelection getSelectedFare() {
        int currentSelectedItemPager = mShortListPager.getCurrentItem();
        AirFareSelection fareSelection = null;
        QBFlightFare selectedFare = ((QBItemFlight) mItemsShortList.get(currentSelectedItemPager)).getSelectedFare();

        if (selectedFare != null) {
            fareSelection = new AirFareSelection();
            fareSelection.segmentId = mSegmentId;
            fareSelection.flightId = ((QBItemFlight) mItemsShortList.get(currentSelectedItemPager)).flightId;
            fareSelection.fareId = selectedFare != null ? selectedFare.getFinalFareId() : null;
            fareSelection.isSelected = true;
        }

        return fareSelection;
    }
}
