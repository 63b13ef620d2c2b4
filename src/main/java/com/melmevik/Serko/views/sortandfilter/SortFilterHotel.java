/*
 * Builds and runs the hotel sort and filter panel on top of SortFilterAbstract. The sort button
 * shows the sort options. The filter button first derives distance and price bounds from every
 * hotel the adapter originally held, then inflates distance, price and star-rating controls.
 * Slider listeners write the chosen values into this object's fields, and only the Apply or Clear
 * callbacks pass them to the adapter's hotelFilter together with the selected sort option. Because
 * the selections live in fields, reopening the panel shows the last choices. The bounds must be
 * computed before clickedExpandFilterOption reads them.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsHotelsAdapter;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.widget.TooltipView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortFilterHotel extends SortFilterAbstract {

    private SearchResultsHotelsAdapter mAdapter;
    private ViewGroup mViewGroup;

    /**
     * Star threshold in the encoding set by updateStarRating: 0 means no rating, otherwise i*10+9
     * for the highest lit star index i. Apply turns it into a star count with (value+1)/10.
     */
    private int mRatingValue = 0;

    public SortFilterHotel(Activity activity, ViewGroup parent, List<SortOption> sortOptions,
                           SearchResultsHotelsAdapter adapter, BookingParameter bookingParameter) {
        super(activity, parent, sortOptions, bookingParameter);

        this.mAdapter = adapter;
        this.mViewGroup = parent;

        setupTaskListener();

        // Both buttons check the shared EXPANDED tag, so pressing either one while the panel is
        // open pops the back stack instead of rebuilding the panel.
        mSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // if the Options panel is already expanded then hide it, otherwise expand the sort options
                if(mOptionsRadioGroup.getTag()==SortOptionsEnum.EXPANDED){
                    ((AppCompatActivity)activity).getSupportFragmentManager().popBackStack();
                }else{
                    clickedExpandSortOption();
                    expandOptionsLayout();
                }
            }
        });

        mFilterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // if the Options panel is already expanded then hide it, otherwise expand the filter options
                if(mOptionsRadioGroup.getTag()==SortOptionsEnum.EXPANDED){
                    ((AppCompatActivity)activity).getSupportFragmentManager().popBackStack();
                }else{
                    // The bounds are recomputed on every opening so they follow the adapter's
                    // current original items. Both calls must run before
                    // clickedExpandFilterOption, which reads the bounds to configure the sliders.
                    findDistanceRange();
                    findPriceRange();
                    clickedExpandFilterOption();
                    expandOptionsLayout();
                }
            }
        });
    }

    /**
     * The Min/Max fields hold bounds rounded outward from the hotel data. The Value fields hold
     * the user's selection and stay null until the first range computation seeds them.
     */
    private BigDecimal mDistanceMin, mDistanceMax;
    private BigDecimal mDistanceValue;
    private BigDecimal mPriceMin, mPriceMax;
    private BigDecimal mPriceValueMin, mPriceValueMax;

    private void findDistanceRange() {
        List<BigDecimal> distanceList = new ArrayList<>();

        for (QBItemHotel hotel:mAdapter.getAllOriginalItems()) {
            if(hotel.distanceInKm!=null) {
                // add Hotel's distance to distanceList
                distanceList.add(hotel.distanceInKm);
            }
        }
        // if Hotels exist
        if (distanceList.size() > 0) {
            Collections.sort(distanceList); // sort distanceList, from lowest to highest

            // Rounds outward to one decimal so the slider covers every hotel, e.g. distances 0.37
            // and 4.21 give bounds 0.3 and 4.3.
            mDistanceMin = distanceList.get(0).setScale(1, RoundingMode.DOWN);
            mDistanceMax = distanceList.get(distanceList.size()-1).setScale(1, RoundingMode.UP);
            // Only the first computation seeds the selection with the full maximum; later openings
            // keep what the user picked.
            if(mDistanceValue == null) {
                mDistanceValue = mDistanceMax;
            }
        }
    }

    private void findPriceRange() {
        List<BigDecimal> priceList = new ArrayList<>();

        for (QBItemHotel hotel:mAdapter.getAllOriginalItems()) {
            if(hotel.roomRate.cost.value!=null) {
                // add Hotel's price to priceList
                priceList.add(hotel.roomRate.cost.value);
            }
        }
        // if Hotels exist
        if (priceList.size() > 0) {
            Collections.sort(priceList); // sort priceList, from lowest to highest

            // Rounds outward to whole units, e.g. prices 149.50 and 289.10 give bounds 149 and
            // 290.
            mPriceMin = priceList.get(0).setScale(0, RoundingMode.DOWN);
            mPriceMax = priceList.get(priceList.size()-1).setScale(0, RoundingMode.UP);
            // Seeded only once, like the distance value, so a chosen price window survives
            // reopening the panel.
            if(mPriceValueMin == null) {
                mPriceValueMin = mPriceMin;
            }
            if(mPriceValueMax == null) {
                mPriceValueMax = mPriceMax;
            }
        }
    }

    private void clickedExpandFilterOption() {

        // Empties the shared container of whatever the sort panel or an earlier filter panel put
        // there, before the fresh filter view is added.
        mOptionsRadioGroup.removeAllViews();

        // === policy filter options ===
        mBookingParameter.findPolicyById(mBookingParameter.policyId);

        final LinearLayout qb_filter_hotels_items = (LinearLayout) mInflater.inflate(
                R.layout.view_qb_filter_hotels_items, null);
        // The view is inflated without a parent, so its params are set by hand: 316 dp scaled by
        // density, e.g. 632 px at density 2.0.
        qb_filter_hotels_items.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(316*density)));

        final TooltipView distanceTooltip = (TooltipView)qb_filter_hotels_items.findViewById(R.id.distance_tooltip);
        final TooltipView priceTooltipMin = (TooltipView)qb_filter_hotels_items.findViewById(R.id.price_tooltip_min);
        final TooltipView priceTooltipMax = (TooltipView)qb_filter_hotels_items.findViewById(R.id.price_tooltip_max);

        //=== distance range seekbar ===
        RangeSeekBar rangeSeekBarDistance = qb_filter_hotels_items.findViewById(R.id.distance_range_bar);
        // The slider is configured only once the bounds exist; with no hotel distances it keeps
        // its layout defaults.
        if (mDistanceMin != null && mDistanceMax != null && mDistanceValue != null) {
            rangeSeekBarDistance.setRangeValues(mDistanceMin.floatValue(), mDistanceMax.floatValue());
            rangeSeekBarDistance.setSelectedMaxValue(mDistanceValue.floatValue());
        }
        rangeSeekBarDistance.setTooltipMax(distanceTooltip);
        rangeSeekBarDistance.setOnRangeSeekBarChangeListener(
                new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, BigDecimal minValue, BigDecimal maxValue) {
                        // Only the upper thumb matters for distance; the lower value is ignored.
                        mDistanceValue = maxValue;
                    }
                });

        // price range seekbar
        RangeSeekBar rangeSeekBarPrice = qb_filter_hotels_items.findViewById(R.id.price_range_bar);
        if (mPriceMin != null && mPriceMax != null && mPriceValueMin != null && mPriceValueMax != null) {
            rangeSeekBarPrice.setRangeValues(mPriceMin.floatValue(), mPriceMax.floatValue());
            rangeSeekBarPrice.setSelectedMinValue(mPriceValueMin.floatValue());
            rangeSeekBarPrice.setSelectedMaxValue(mPriceValueMax.floatValue());
        }
        rangeSeekBarPrice.setTooltipMin(priceTooltipMin);
        rangeSeekBarPrice.setTooltipMax(priceTooltipMax);
        rangeSeekBarPrice.setOnRangeSeekBarChangeListener(
                new RangeSeekBar.OnRangeSeekBarChangeListener() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, BigDecimal minValue, BigDecimal maxValue) {
                        mPriceValueMin = minValue;
                        mPriceValueMax = maxValue;
                    }
                });

        // === seek bar for rating
        SeekBar ratingSeekBar = qb_filter_hotels_items.findViewById(R.id.rating_seek_bar);
        final List<ImageView> stars = new ArrayList<>();
        stars.add((ImageView)qb_filter_hotels_items.findViewById(R.id.star_rating_1));
        stars.add((ImageView)qb_filter_hotels_items.findViewById(R.id.star_rating_2));
        stars.add((ImageView)qb_filter_hotels_items.findViewById(R.id.star_rating_3));
        stars.add((ImageView)qb_filter_hotels_items.findViewById(R.id.star_rating_4));
        stars.add((ImageView)qb_filter_hotels_items.findViewById(R.id.star_rating_5));

        ratingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // This raw progress is overwritten straight away by updateStarRating, which
                // rewrites mRatingValue into its star encoding.
                mRatingValue = progress;

                updateStarRating(stars, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Repaints the stars from the stored value when the panel is rebuilt. For example, a
        // stored 29 lights star indices 0 to 2 and stays 29.
        updateStarRating(stars, mRatingValue);

        mOptionsRadioGroup.addView(qb_filter_hotels_items);
        appendControlButtons();
    }

    private void setupTaskListener() {
        // A listener is created only when the inherited field is still null, so one that is
        // already set is kept.
        if(mTaskPerformedListener==null) {
            mTaskPerformedListener = new OnTaskPerformed(){
                @Override
                public void performSort() {
                    mAdapter.performSort(getSelectedSortOption());
                }

                @Override
                public void clearBtnOnClickEvent() {
                    // Clear resets the fields and refilters before the panel is popped.
                    clearFilterParameters();
                    // hide options panel when Clear is clicked
                    ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
                }

                // Apply refreshes the label from the fields as the sliders left them. It then
                // passes the distance upper bound, the price window and a star count of
                // (mRatingValue+1)/10: a value of 0 gives 0, 9 gives 1, 29 gives 3 and 49 gives 5.
                @Override
                public void applyBtnOnClickEvent() {
                    // refresh text on/off
                    mFilterValue.setText(updateFilterOnOffText());
                    // hide options panel when Apply is clicked
                    ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
                    // do filters
                    /* ===== QB FILTERING LOGIC START ===== */

                    mAdapter.hotelFilter(mDistanceValue, mPriceValueMin, mPriceValueMax, (mRatingValue+1)/10, getSelectedSortOption(), mViewGroup);

                    /* ===== QB FILTERING LOGIC END ===== */

                }
            };
        }
    }

    private void updateStarRating(List<ImageView> stars, int progress) {
        for (int i=0; i<stars.size(); i++) {
            // Star i stays lit while i <= progress/10, so progress 25 lights indices 0 to 2. The
            // last lit star leaves mRatingValue at i*10+9, which is 29 here.
            stars.get(i).setEnabled(i <= progress/10);
            if (stars.get(i).isEnabled()) {
                mRatingValue = (i * 10) + 9;
            }
        }
        // Progress 0 would still light the first star, because 0/10 is 0, so that star is switched
        // off and the rating is reset to no filter.
        if (progress == 0) {
            stars.get(0).setEnabled(false);
            mRatingValue = 0;
        }
    }

    /**
     * Returns a string resource id for the filter label, not the text itself.
     */
    private int updateFilterOnOffText() {
        // returns the Filter's on/off text depending on whether any filter differs from its default
        if(mDistanceMax==null || mPriceMin==null || mPriceMax==null) {
            // Without computed bounds there is nothing to compare, so the label reads off.
            return R.string.sort_option_off;
        }
        // compareTo ignores scale, so a slider value of 4.30 still matches the bound 4.3. Any
        // moved thumb or a nonzero rating switches the label on.
        if (mDistanceMax.compareTo(mDistanceValue) == 0 &&
                mPriceMin.compareTo(mPriceValueMin) == 0 &&
                mPriceMax.compareTo(mPriceValueMax) == 0 &&
                mRatingValue == 0)
            return R.string.sort_option_off;
        else {
            return R.string.sort_option_on;
        }
    }

    /**
     * Puts every selection back to the full bounds with a zero rating, then refilters with rating
     * 0. The adapter call is skipped while mDistanceValue is null, that is, before
     * findDistanceRange has seen any hotel distance.
     */
    public void clearFilterParameters() {
        mDistanceValue = mDistanceMax;
        mPriceValueMin = mPriceMin;
        mPriceValueMax = mPriceMax;

        mRatingValue = 0;

        mFilterValue.setText(updateFilterOnOffText());

        if(mDistanceValue!=null) {
            mAdapter.hotelFilter(mDistanceValue, mPriceValueMin, mPriceValueMax, 0, getSelectedSortOption(), mViewGroup);
        }
    }

}
