/*
 * Backs a list of hotel search results with two lists: the full list given by the caller and a
 * working list that the rows are drawn from. setData resets both lists; hotelFilter rebuilds the
 * working list from the full one by distance, price and rating, then may sort it. performSort
 * orders the working list by reflecting on the QBItemHotel fields named in a SortOption. When the
 * working list is empty, getCount, getItemViewType and getView together show one row from the
 * empty-item layout instead of hotel rows.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBRating;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.enums.SortDirections;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.views.sortandfilter.SortFilterHotel;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsHotelsAdapter extends SearchResultsAbstractAdapter {

	private final Activity context;

	private LayoutInflater inflater;
	private float density;
	/**
	 * Destination code shown in each row's "from CBD" text; replaced on every setData call.
	 */
	private String mDesinationCode;
	/**
	 * Filled by performSort with one entry per sort order, holding the part of each field path
	 * before its first dot.
	 */
	private String[] sortFieldNames;
	/**
	 * Reflected fields matched index by index with sortFieldNames; the comparator reads both
	 * hotels' values through them.
	 */
	private Field[] sortFields;

    //The list of items to be displayed
	private List<QBItemHotel> mItems = new ArrayList<>();
	/**
	 * Full result set. hotelFilter always starts from this list, so filters replace one another
	 * instead of stacking.
	 */
	private List<QBItemHotel> mOriginalItems = new ArrayList<>();

	private final int TYPE_HOTEL_ITEM = 0;
	private final int TYPE_EMPTY_ITEM = 1;

	public SortFilterHotel mSortFilterHotel;

    /**
     * The constructor
     */
	public SearchResultsHotelsAdapter(Activity context, List<QBItemHotel> hotels, String destinationCode) {
        super();
        this.context = context;
	    //assign the orignal list of all items
	    mOriginalItems = hotels;

	    // Cache the LayoutInflate to avoid asking for a new one each time.
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Used to turn the 120 dp thumbnail size into pixels in getView.
		density = context.getResources().getDisplayMetrics().density;

		//set the initial data list to be the same as the original list
		setData(hotels, destinationCode);
	}

	@Override
    public int getCount() {
		//show an empty item view if there are no results
	    if (UtilsApp.isListEmpty(mItems)) {
	    	// One placeholder row, so the list shows the empty layout instead of nothing.
	    	return 1;
	    }
	    return mItems.size();
    }

	@Override
    public QBItemHotel getItem(int position) {
		//return null if there are no results
	    if (UtilsApp.isListEmpty(mItems)) {
	    	return null;
	    }
	    return mItems.get(position);

    }

	@Override
    public long getItemId(int position) {
		//return -1 if there are no results
	    if (UtilsApp.isListEmpty(mItems)) {
	    	return -1;
	    }
	    // Hotels with equal hash codes get the same id; the shown code does not prevent this.
	    return mItems.get(position).hashCode();
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    // A ViewHolder keeps references to children views to avoid unneccessary calls
	    // to findViewById() on each row.
        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        
        int itemViewType = getItemViewType(position);
        if(itemViewType == TYPE_HOTEL_ITEM) {
        	final QBItemHotel hotel = mItems.get(position);
            if (convertView == null) {
                // Only a hotel-row view reaches the reuse branch, because getViewTypeCount and
                // getItemViewType keep the two layouts apart.
                convertView = inflater.inflate(R.layout.qb_all_hotels_item, parent, false);

                // Creates a ViewHolder and store references to the children views
	            holder = new ViewHolder();
	            holder.hotelImage = (ImageView) convertView.findViewById(R.id.hotel_image);
	            holder.selectedFlag = (ImageView) convertView.findViewById(R.id.selected_flag);
	            holder.ratingLayout = (LinearLayout) convertView.findViewById(R.id.rating_layout);
	            holder.hotelName = (TextView) convertView.findViewById(R.id.hotel_name);
	            holder.distanceValue = (TextView) convertView.findViewById(R.id.distance_value);
	            holder.distanceUnit = (TextView) convertView.findViewById(R.id.distance_unit);
	            holder.fromCbd = (TextView) convertView.findViewById(R.id.from_cbd);
	            holder.currencyPerNight = (TextView) convertView.findViewById(R.id.currency_per_night);
	            holder.fareAmount = (TextView) convertView.findViewById(R.id.fare_amount);

                // Bind the data efficiently with the holder
	            convertView.setTag(holder);

            } else {
            	holder = (ViewHolder) convertView.getTag();
	        }
            
            // The empty string is appended so the currency code is passed as a String, even when
            // it is null.
            holder.currencyPerNight.setText(context.getString(R.string.book_trip_hotel_unit_per_night, hotel.roomRate.cost.currency.code + ""));
            String fareString = UtilsApp.getCostStringIncharge(hotel.lowestRoomRate);
            holder.fareAmount.setText(fareString);
            // show the "Selected" flag only for the selected hotel
            holder.selectedFlag.setVisibility(hotel.selected ? View.VISIBLE : View.GONE);

            Drawable pHolder = ContextCompat.getDrawable(context, R.drawable.hotel_image_holder);
            if (hotel.imageUrl != null) {
            	// Square target size in pixels. For example, at density 2.0 this is 240 × 240;
            	// onlyScaleDown keeps smaller images at their own size.
            	int widthImage = (int) (120 * density);
            	Picasso.get().load(UtilsApp.buildImageUrl(hotel.imageUrl))
            	.resize(widthImage, widthImage)
            	.onlyScaleDown()
            	.placeholder(pHolder)
            	.into(holder.hotelImage);
            } else {
                holder.hotelImage.setImageDrawable(pHolder);
            }
            // Rounds to one decimal with half-even rounding. For example, 2.35 shows as 2.4 and
            // 2.25 shows as 2.2.
            holder.distanceValue.setText("" + hotel.distanceInKm.setScale(1,BigDecimal.ROUND_HALF_EVEN));
            holder.fromCbd.setText(context.getString(R.string.hotel_details_from_cbd_text, mDesinationCode).toUpperCase());

            // set rating
            // remove ratings stars already shown
            for (int i = 0; i < holder.ratingLayout.getChildCount(); i++) {
            	// Recycled rows may still show the previous hotel's stars, so every star is hidden
            	// before the current rating is applied.
            	holder.ratingLayout.getChildAt(i).setVisibility(View.GONE);
            }
            if (hotel.rating != null) {
            	// show required ratings stars
        	    for (int i = 0; i < hotel.rating.value; i++) {
        	    	// A fraction of a star shows the half-star view instead of the next full star.
        	    	// For example, a value of 3.5 shows children 0 to 2, then rating_half on the
        	    	// fourth pass, where 3.5 − 3 = 0.5.
        	    	if ((hotel.rating.value - i) < 1) {
        	    		holder.ratingLayout.findViewById(R.id.rating_half).setVisibility(View.VISIBLE);
        	    	} else {
        	    		holder.ratingLayout.getChildAt(i).setVisibility(View.VISIBLE);
        	    	}
        	    }
            }

            if (hotel.name.name != null) {
                holder.hotelName.setText(hotel.name.name);
            } else {
                holder.hotelName.setText("");
            }
        }
        else {
        	// The empty row is inflated fresh each time and never reused.
        	convertView = inflater.inflate(R.layout.qb_all_hotels_empty_item, parent, false);
        }

        return convertView;
    }
	
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public int getItemViewType(int position) {
	    if (UtilsApp.isListEmpty(mItems)) {
	    	// Every position maps to the empty type while the working list is empty, and getCount
	    	// reports a single position.
	    	return TYPE_EMPTY_ITEM;
	    }
	    return TYPE_HOTEL_ITEM;
	}

    /**
     * A ViewHolder record pattern for hotel list item
     */
    static class ViewHolder {
	    private ImageView hotelImage;
	    private ImageView selectedFlag;
	    private LinearLayout ratingLayout;
	    private TextView hotelName;
	    private TextView distanceValue;
	    private TextView distanceUnit;
	    private TextView fromCbd;
	    private TextView currencyPerNight;
	    private TextView fareAmount;
    }

    /**
     * Method to filter hotels
     */
    public void hotelFilter(BigDecimal distance, BigDecimal minPrice, BigDecimal maxPrice, int rating, SortOption sortOption, ViewGroup rootView) {
        // Each stage filters the output of the stage before it, so the result is distance, then
        // price, then rating.
        List<QBItemHotel> distanceItems = new ArrayList<>();
        List<QBItemHotel> priceItems = new ArrayList<>();
        List<QBItemHotel> ratingItems = new ArrayList<>();

        for (QBItemHotel hotel : mOriginalItems) {
            // Distance is cut, not rounded, to one decimal before the inclusive check. For
            // example, 5.07 km becomes 5.0 and passes a limit of 5.
            if (hotel.distanceInKm.setScale(1, RoundingMode.DOWN).compareTo(distance) <= 0) {
                distanceItems.add(hotel);
            }
        }

        // Price filtering needs both bounds above zero. The range is inclusive and is checked
        // against roomRate, not the lowestRoomRate that the row displays.
        if (minPrice.compareTo(BigDecimal.ZERO) > 0 && maxPrice.compareTo(BigDecimal.ZERO) > 0) { //we won't perform price filtering unless a price range is selected
            for (QBItemHotel hotel : distanceItems) {
                if (hotel.roomRate.cost.value.compareTo(minPrice) >= 0 && hotel.roomRate.cost.value.compareTo(maxPrice) <= 0) {
                    priceItems.add(hotel);
                }
            }
        } else {
            priceItems = distanceItems;
        }

        if (rating > 0) { //we won't perform rating filtering unless a rating is selected
            for (QBItemHotel hotel : priceItems) {
                // This is an exact match, not a minimum. intValue() truncates, and ceil(n − 0.5)
                // gives back n for any whole n, so 4.5 becomes 4 and matches only rating 4.
                if (hotel.rating != null && hotel.rating.value != null && (int) Math.ceil(hotel.rating.value.intValue() - 0.5) == rating)
                    ratingItems.add(hotel);
            }
        } else {
            ratingItems = priceItems;
        }

        // The result is always a new list, never mOriginalItems itself, so sorting it does not
        // reorder the full list.
        mItems = ratingItems;

        //sort items if specified in parameters
        if (sortOption != null) {
            performSort(sortOption);
        }

        // rootView must contain a filter_no_results view; it is shown when nothing passes the
        // filters.
        rootView.findViewById(R.id.filter_no_results).setVisibility(mItems.size() == 0 ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    /**
     * Method to set the hotels data
     */
	public void setData(List<QBItemHotel> hotels, String destinationCode) {
		// Copies into mItems instead of sharing the caller's list, so later sorts leave that
		// list's order unchanged.
		mItems.clear();
		if (hotels != null)
			mItems.addAll(hotels);
		mOriginalItems = hotels;
		mDesinationCode = destinationCode;
		notifyDataSetChanged();
	}

    public List<QBItemHotel> getAllItems() {
	    return mItems;
    }

    public List<QBItemHotel> getAllOriginalItems() {
        return mOriginalItems;
    }

    public void performSort() {
	    // Reapplies the last sort option stored by performSort(SortOption); it does nothing if
	    // none was stored.
	    performSort(mSortOption);
    }

    @Override
	public void performSort(SortOption sortOption) {
    	if (sortOption == null)
    		return;
    	// Stored so the no-argument performSort can repeat this sort.
    	mSortOption = sortOption;
		sortFieldNames = new String[sortOption.sortOrders.size()];
		sortFields = new Field[sortOption.sortOrders.size()];
		for (int i = 0; i < sortOption.sortOrders.size(); ++i) {
			// Keeps only the segment before the first dot. For example, "rating.value" becomes the
			// field "rating", which the comparator then handles as a QBRating.
			sortFieldNames[i] = sortOption.sortOrders.get(i).field.contains(".")?
					sortOption.sortOrders.get(i).field.substring(0, sortOption.sortOrders.get(i).field.indexOf(".")) :
					sortOption.sortOrders.get(i).field;
			try {
				sortFields[i] = QBItemHotel.class.getDeclaredField(sortFieldNames[i]);
			} catch (NoSuchFieldException e) {
				// A name with no matching field leaves a null entry in sortFields at that index.
				e.printStackTrace();
			}
		}
		// Sort hotels by [sortOption]
		Collections.sort(mItems, new Comparator<QBItemHotel>(){
			@Override
			public int compare(QBItemHotel f1, QBItemHotel f2) {
				int compareResult = 0;
				// Sort orders are tried in sequence, and the first one that tells the two hotels
				// apart decides the result.
				for (int i = 0; i < sortOption.sortOrders.size(); ++i) {
					Object fieldValue = null;
					try {
						fieldValue = sortFields[i].get(f1);
						// A missing value on one side returns before the direction is applied, so
						// hotels with a null field go last in both ascending and descending order.
						if (fieldValue == null && sortFields[i].get(f2) == null)
							continue;
						if (fieldValue == null)
							return 1;
						if (sortFields[i].get(f2) == null)
							return -1;
						if (fieldValue instanceof Long)
							compareResult = ((Long)fieldValue).compareTo((Long)sortFields[i].get(f2));
						else if (fieldValue instanceof Integer)
							compareResult = ((Integer)fieldValue).compareTo((Integer)sortFields[i].get(f2));
						// This starts a second if-chain, so a Long or Integer result from above is
						// not overwritten. A value of any type not listed leaves compareResult at
						// 0 and falls through to the next sort order.
						if (fieldValue instanceof BigDecimal)
							compareResult = ((BigDecimal)fieldValue).compareTo((BigDecimal)sortFields[i].get(f2));
						else if (fieldValue instanceof String)
							compareResult = ((String)fieldValue).compareToIgnoreCase((String)sortFields[i].get(f2));
						else if (fieldValue instanceof Time) {
                            // Within a Time, a null inner time sorts after a non-null one.
                            if (((Time)fieldValue).getTime() != null)
                                compareResult = ((Time)sortFields[i].get(f2)).getTime() != null? ((Time)fieldValue).getTime().compareTo(((Time)sortFields[i].get(f2)).getTime()) : -1;
                            else
                                compareResult = sortFields[i].get(f2) != null ? 1 : 0;
                        }
                        else if (fieldValue instanceof Float)
                            compareResult = ((Float)fieldValue).compareTo((Float)sortFields[i].get(f2));
                        else if (fieldValue instanceof QBRating) {
                            // A rating with a null value counts as lower than a rated one, before
                            // the direction is applied.
                            if (((QBRating)fieldValue).value != null)
                                compareResult = ((QBRating)sortFields[i].get(f2)).value != null ? ((QBRating)fieldValue).value.compareTo(((QBRating)sortFields[i].get(f2)).value) : 1;
                            else
                                compareResult = ((QBRating)sortFields[i].get(f2)).value != null ? -1 : 0;
                        }
                        else if (fieldValue instanceof LocationDateTime) {
                            if (((LocationDateTime)fieldValue).getUtcDateTime() != null)
                                compareResult = ((LocationDateTime)sortFields[i].get(f2)).getUtcDateTime() == null? -1 : ((LocationDateTime)fieldValue).getUtcDateTime().compareTo(((LocationDateTime)sortFields[i].get(f2)).getUtcDateTime());
                            else
                                compareResult = sortFields[i].get(f2) != null ? 1 : 0;
                        }
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

					// A tie on this field moves to the next sort order.
					if (compareResult == 0)
						continue;

					// Descending flips only the sign of a real comparison, not the null ordering
					// decided above.
					return sortOption.sortOrders.get(i).direction == SortDirections.Descending? -1 * compareResult : compareResult;
				}
				// Reached only when every sort order ties, so the two hotels count as equal.
				return compareResult;
			}
		});

	    notifyDataSetChanged();
    }

}
