/*
 * Shows the potential savings for a quick booking as a list: one row for each air leg or hotel
 * that has a cheaper best fare or room rate, followed by a total row. The fragment reads a
 * BookingParameter from its arguments in onCreate, builds the RecyclerView once in onCreateView,
 * and passes the parameter to ViewAdapter in onViewCreated. The adapter's setData turns the fare
 * and hotel selection results into an ordered list of ViewType rows in the fragment's mViewLists.
 * onBindViewHolder then looks up the matching segment and best price, formats the texts and
 * computes selected cost minus best cost for GenericViewHolder, while TotalViewHolder shows the
 * booking's overall savings.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.AirFareSelectionResult;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.BestFlightFare;
import com.melmevik.Serko.api.BestRoomRate;
import com.melmevik.Serko.api.HotelRateSelectionResult;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PotentialSavingsFragment extends BaseFragment
{
  /**
   * Row kinds in the list; each constant's ordinal is used directly as the RecyclerView view type,
   * both when rows are built and when holders are created and bound.
   */
  enum ViewType
  {
    OUTBOUND,
    INBOUND,
    HOTEL,
    TOTAL
  }

  /**
   * Cached so that when the fragment's view is recreated, for example on returning from the back
   * stack, the inflated layout and its adapter are reused rather than built again.
   */
  private View mRootView;
  private RecyclerView mRecyclerView;
  private ViewAdapter mViewAdapter;
  /**
   * Ordered rows for the adapter; the fragment owns the list, and the adapter's setData clears and
   * refills it before notifying.
   */
  private List<ViewType> mViewLists = new ArrayList<>();
  private BookingParameter mBookingParameter;

  public static Fragment newInstance(BookingParameter bookingParameter)
  {
    Bundle args = new Bundle();
    args.putSerializable("booking_params", bookingParameter);

    Fragment fragment = new PotentialSavingsFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (getArguments() != null)
    {
      mBookingParameter = (BookingParameter) getArguments().getSerializable("booking_params");
    }

    // Without booking data there is nothing to compare, so the fragment removes itself.
    if (mBookingParameter == null)
      popBackStack();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    setTitleText(R.string.book_trip_potential_savings_title);

    if (mRootView == null)
    {
      mRootView = inflater.inflate(R.layout.fragment_potential_savings, container, false);

      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
      layoutManager.setSmoothScrollbarEnabled(true);

      mRecyclerView = mRootView.findViewById(R.id.recycler_view);
      mRecyclerView.setLayoutManager(layoutManager);
      mViewAdapter = new ViewAdapter(getActivity());
      mRecyclerView.setAdapter(mViewAdapter);
    }

    return mRootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Runs on every view creation, so the rows are rebuilt from the current booking even when the
    // cached root view is reused.
    if (mViewAdapter != null)
      mViewAdapter.setData(mBookingParameter);
  }

  final class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    private final Context mContext;
    private BookingParameter mData;

    public ViewAdapter(Context context)
    {
      mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      RecyclerView.ViewHolder viewHolder;

      if (viewType == ViewType.TOTAL.ordinal())
      {
        View view = LayoutInflater.from(mContext).inflate(R.layout.qb_potential_savings_total_item, parent, false);
        viewHolder = new TotalViewHolder(view);
      }
      else
      {
        View view = LayoutInflater.from(mContext).inflate(R.layout.qb_potential_savings_item, parent, false);
        viewHolder = new GenericViewHolder(view);
      }

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      int viewType = holder.getItemViewType();

      if (viewType == ViewType.TOTAL.ordinal())
      {
        TotalViewHolder viewHolder = (TotalViewHolder) holder;
        // The total comes straight from the booking's own savings figure, not from summing the
        // amounts shown in the rows above.
        Amount potentialSavings = mData.getPotentialSavings();

        viewHolder.init(potentialSavings);
      }
      else
      {
        String header = "";
        String title = "";
        Amount selectedCost = null;
        Amount bestCost = null;
        Amount amount = null;

        // The outbound row reads air segment 0 and fare selection 0, and the inbound row reads
        // index 1 of both, so binding relies on the selections being ordered outbound first.
        if (viewType == ViewType.OUTBOUND.ordinal())
        {
          QBSegmentAir seg = (QBSegmentAir) mData.getSegment(SegmentTypes.Air, 0);
          selectedCost = seg.getSelectedFlight().getSelectedFare().getFinalCost();

          AirFareSelectionResult fareSelection = mData.getAirFareSelections().get(0);
          BestFlightFare bestFare = fareSelection.bestFare;

          if (bestFare != null)
          {
            bestCost = bestFare.amount;
            DateTime departureTime = new DateTime(bestFare.departureDateTime.getLocal());

            header = getString(R.string.flight_from_to, mData.getDepartureName(), mData.getDestinationName()).toUpperCase();
            // The departure time is printed as hour, minutes and upper-cased half-day marker, so a
            // 21:05 departure shows as "9:05PM".
            title = getString(R.string.book_trip_potential_savings_flight, bestCost.getCurrencyCode(), getCostString(bestCost, 2), bestFare.airline, bestFare.flightNumber, DateTimeFormat.forPattern("h:mma").print(departureTime).toUpperCase());
            // A positive result means the selected fare costs more than the best one, for example
            // 450.00 selected minus 380.00 best gives 70.00. With no best fare the amount stays
            // null and the header and title stay empty.
            amount = selectedCost.subtract(bestCost);
          }
        }
        else if (viewType == ViewType.INBOUND.ordinal())
        {
          QBSegmentAir seg = (QBSegmentAir) mData.getSegment(SegmentTypes.Air, 1);
          selectedCost = seg.getSelectedFlight().getSelectedFare().getFinalCost();

          AirFareSelectionResult fareSelection = mData.getAirFareSelections().get(1);
          BestFlightFare bestFare = fareSelection.bestFare;

          if (bestFare != null)
          {
            bestCost = bestFare.amount;
            DateTime departureTime = new DateTime(bestFare.departureDateTime.getLocal());

            // Departure and destination names are swapped because the inbound leg flies back.
            header = getString(R.string.flight_from_to, mData.getDestinationName(), mData.getDepartureName()).toUpperCase();
            title = getString(R.string.book_trip_potential_savings_flight, bestCost.getCurrencyCode(), getCostString(bestCost, 2), bestFare.airline, bestFare.flightNumber, DateTimeFormat.forPattern("h:mma").print(departureTime).toUpperCase());
            amount = selectedCost.subtract(bestCost);
          }
        }
        else
        {
          // The hotel row reads the first hotel segment and the first rate selection.
          QBSegmentHotel seg = (QBSegmentHotel) mData.getSegment(SegmentTypes.Hotel, 0);
          selectedCost = seg.getSelectedHotel().getTotalAmount();

          HotelRateSelectionResult hotelRateSelection = mData.getHotelRateSelections().get(0);
          BestRoomRate bestRoomRate = hotelRateSelection.bestRoomRate;

          if (bestRoomRate != null)
          {
            bestCost = bestRoomRate.amount;

            header = getString(R.string.hotel_in_location, mData.getDestinationName()).toUpperCase();
            title = getString(R.string.book_trip_potential_savings_hotel, bestCost.getCurrencyCode(), getCostString(bestCost, 2), bestRoomRate.hotelName);
            // The best rate is treated as a nightly price and scaled to the stay, so a 600.00
            // selected total against 150.00 for 3 nights gives 600.00 − 450.00 = 150.00.
            amount = selectedCost.subtract(bestCost.multiply(mData.numberOfNights));
          }
        }

        GenericViewHolder viewHolder = (GenericViewHolder) holder;
        viewHolder.init(viewType, header, title, amount);
      }
    }

    @Override
    public int getItemViewType(int position)
    {
      return mViewLists.get(position).ordinal();
    }

    @Override
    public int getItemCount()
    {
      return mViewLists.size();
    }

    /**
     * Adds a row for each fare selection that has a best fare, OUTBOUND when its segmentId is 1
     * and INBOUND otherwise, then a HOTEL row for each hotel selection that has a best room rate,
     * in that order.
     */
    public void setData(BookingParameter data)
    {
      mData = data;
      mViewLists.clear();

      if (data != null)
      {
        List<AirFareSelectionResult> fareSelections = data.getAirFareSelections();

        for (AirFareSelectionResult fareSelection : fareSelections)
        {
          if (fareSelection.bestFare != null)
          {
            if (fareSelection.segmentId == 1)
              mViewLists.add(ViewType.OUTBOUND);
            else
              mViewLists.add(ViewType.INBOUND);
          }
        }

        List<HotelRateSelectionResult> hotelRateSelectionResults = data.getHotelRateSelections();

        for (HotelRateSelectionResult hotelRateSelection : hotelRateSelectionResults)
        {
          if (hotelRateSelection.bestRoomRate != null)
            mViewLists.add(ViewType.HOTEL);
        }
      }

      // The total row is appended last in every case, even when no savings rows were added or data
      // is null.
      mViewLists.add(ViewType.TOTAL);

      notifyDataSetChanged();
    }

    /**
     * Rounds the magnitude half-up and then restores the sign, so -12.345 becomes "-12.35". A null
     * amount or value gives "0.00" whatever numberOfDecimals is.
     */
    private String getCostString(Amount amount, int numberOfDecimals)
    {
      if (amount != null && amount.value != null)
      {
        int sign = amount.value.signum();

        if (sign == -1)
        {
          String val = amount.value.negate().setScale(numberOfDecimals, RoundingMode.HALF_UP).toString();
          return "-" + val;
        }
        else
        {
          String val = amount.value.setScale(numberOfDecimals, RoundingMode.HALF_UP).toString();
          return val;
        }
      }

      return "0.00";
    }
  }

  class GenericViewHolder extends RecyclerView.ViewHolder
  {
    private View mTitleLayout;
    private View mContentLayout;

    public GenericViewHolder(View view)
    {
      super(view);
      mTitleLayout = view.findViewById(R.id.title_layout);
      mContentLayout = view.findViewById(R.id.content_layout);
    }

    /**
     * Both flight rows use the plane icon tinted white, with the inbound icon turned 180 degrees
     * to point the other way; any other view type gets the hotel icon.
     */
    public void init(int viewType, String header, String title, Amount cost)
    {
      ImageView icon = mTitleLayout.findViewById(R.id.icon);
      TextView tvHeader = mTitleLayout.findViewById(R.id.title);
      TextView tvDescription = mContentLayout.findViewById(R.id.description);
      TextView tvAmount = mContentLayout.findViewById(R.id.amount);

      if (viewType == ViewType.OUTBOUND.ordinal())
      {
        icon.setColorFilter(Color.WHITE);
        icon.setImageResource(R.drawable.plane_dark);
      }
      else if (viewType == ViewType.INBOUND.ordinal())
      {
        icon.setColorFilter(Color.WHITE);
        icon.setImageResource(R.drawable.plane_dark);
        icon.setRotation(180.0f);
      }
      else
      {
        icon.setImageResource(R.drawable.trips_white_hotel);
      }

      tvHeader.setText(header);
      tvDescription.setText(title);
      tvAmount.setText(UtilsApp.getCostString(cost));
    }
  }

  class TotalViewHolder extends RecyclerView.ViewHolder
  {
    private final TextView mCurrency;
    private final TextView mTotal;

    public TotalViewHolder(View view)
    {
      super(view);
      mCurrency = view.findViewById(R.id.currency);
      mTotal = view.findViewById(R.id.total);
    }

    /**
     * Shows the currency code and the formatted savings figure in separate views.
     */
    public void init(Amount amount)
    {
      mCurrency.setText(amount.getCurrencyCode());
      mTotal.setText(UtilsApp.getCostString(amount));
    }
  }
}
