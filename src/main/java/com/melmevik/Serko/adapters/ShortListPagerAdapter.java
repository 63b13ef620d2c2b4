/*
 * Pages through a shortlist of flight and hotel options, building one itinerary-segment fragment
 * per item. setData replaces the item list and reads the destination code from the booking step
 * fragment for use by hotel pages. Because getItemPosition returns POSITION_NONE, every page is
 * rebuilt whenever the data set changes. setPrimaryItem pushes the current item's data into the
 * page that becomes current.
 */
package com.melmevik.Serko.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.fragments.quickbooking.BookTripFragmentStep3;
import com.melmevik.Serko.views.QBItinerarySegmentFlightItem;
import com.melmevik.Serko.views.QBItinerarySegmentHotelItem;
import com.melmevik.Serko.views.shortlistpager.CustomFragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShortListPagerAdapter extends CustomFragmentStatePagerAdapter {
      private DataObservable observable;
      /**
       * Starts at -1, so the first page made primary always receives its data.
       */
      private int lastPosition = -1;
      private BookTripFragmentStep3 bookTripFragmentStep3;

      public enum FragmentType {
            EMPTY,
            ITEM
      }

      final List<Object> items = new ArrayList<>();
      private String mDestinationCode;
      final int segmentdId;

      public ShortListPagerAdapter(BookTripFragmentStep3 bookTripFragmentStep3, FragmentManager fragmentManager, int segmentdId, DataObservable observable) {
            super(fragmentManager);
            this.bookTripFragmentStep3 = bookTripFragmentStep3;
            this.segmentdId = segmentdId;
            this.observable = observable;
      }


      @Override
      public Fragment getItem(int pos) {
            return getItem(pos, getFragmentType(pos));
      }

      @Override
      public int getCount() {
            return items.size();
      }

      @Override
      public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
      }

      @Override
      public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Runs only when the current page changes, not on every call from the pager.
            if (lastPosition != position) {
                  lastPosition = position;
                  if (items == null || items.size() == 0)
                        return;

                  // Any item that is not a flight is treated as a hotel, so the list is expected
                  // to hold only these two kinds.
                  if (items.get(position) instanceof QBItemFlight) {

                        ((QBItinerarySegmentFlightItem) object).setData((QBItemFlight) items.get(position));

                  } else
                        ((QBItinerarySegmentHotelItem) object).setData((QBItemHotel) items.get(position));

            }
      }

      public void setData(List<?> items) {
            this.items.clear();
            if (items != null) {
                  this.items.addAll(items);
            }

            // The destination code is captured here and passed to hotel fragments when getItem
            // creates them.
            mDestinationCode = bookTripFragmentStep3.bookingParameter.getDestinationTypeCode();
      }

      private int getFragmentType(int position) {
            // EMPTY only when there are no items; the ordinal is passed on to getItem.
            if (items.size() == 0)
                  return FragmentType.EMPTY.ordinal();
            return FragmentType.ITEM.ordinal();
      }

      private Fragment getItem(int index, int type) {
            Fragment fragment = null;

            // Returns null for an item that is neither a flight nor a hotel.
            if (items.get(index) instanceof QBItemFlight) {
                  fragment = QBItinerarySegmentFlightItem.newInstance((QBItemFlight) items.get(index), bookTripFragmentStep3.bookingParameter.itineraryId, segmentdId, observable);
            } else if (items.get(index) instanceof QBItemHotel) {
                  fragment = QBItinerarySegmentHotelItem.newInstance((QBItemHotel) items.get(index), bookTripFragmentStep3.bookingParameter.itineraryId, segmentdId, mDestinationCode, observable);
            }
            return fragment;
      }
}
