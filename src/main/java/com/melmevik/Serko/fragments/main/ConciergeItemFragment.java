/*
 * Shows one concierge card page. The fragment is built with an index, looks up the card at that
 * index in the app-wide card list, and picks an adapter and one or more layouts by the card's
 * runtime type. onCreate must run before onCreateView because it fills conciergeCard and mTitle,
 * which the type dispatch and the adapter constructors read. populateCard then inflates a shared
 * foldable-list container, links the adapter and the list both ways, reports a screen name when
 * one was set, and sets the first scroll position.
 */
package com.melmevik.Serko.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.adapters.ConciergeBaseAdapter;
import com.melmevik.Serko.adapters.ConciergeCardAdvertising;
import com.melmevik.Serko.adapters.ConciergeCardCarDetail;
import com.melmevik.Serko.adapters.ConciergeCardChangeFlight;
import com.melmevik.Serko.adapters.ConciergeCardCheckList;
import com.melmevik.Serko.adapters.ConciergeCardConfiguration;
import com.melmevik.Serko.adapters.ConciergeCardFlightDetail;
import com.melmevik.Serko.adapters.ConciergeCardGateOnTime;
import com.melmevik.Serko.adapters.ConciergeCardHotelDetail;
import com.melmevik.Serko.adapters.ConciergeCardHotelTransit;
import com.melmevik.Serko.adapters.ConciergeCardTransfer;
import com.melmevik.Serko.adapters.ConciergeCardTravelPreparation;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.conciergecards.AdvertisingCard;
import com.melmevik.Serko.api.conciergecards.CarDetailCard;
import com.melmevik.Serko.api.conciergecards.CarDropOff;
import com.melmevik.Serko.api.conciergecards.CarPickUp;
import com.melmevik.Serko.api.conciergecards.ChangeFlightCard;
import com.melmevik.Serko.api.conciergecards.CheckListCard;
import com.melmevik.Serko.api.conciergecards.ConfigurationCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.conciergecards.HotelCheckIn;
import com.melmevik.Serko.api.conciergecards.HotelCheckOut;
import com.melmevik.Serko.api.conciergecards.HotelDetailCard;
import com.melmevik.Serko.api.conciergecards.HotelTransitCard;
import com.melmevik.Serko.api.conciergecards.TransferDetailCard;
import com.melmevik.Serko.api.conciergecards.TransferFromAirport;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.util.ArrayList;
import java.util.List;

public class ConciergeItemFragment extends BaseFragment {

    /**
     * The foldable list that shows the card. populateCard sets it and also hands it to the adapter
     * as its parent layout.
     */
    private FoldableListLayout foldableListLayout;
    /**
     * The card found for mKey in onCreate. It is null when the shared list is null, empty or too
     * short, and then onCreateView returns null.
     */
    private ConciergeCard conciergeCard;

    /**
     * Stores the card index under "key" in the fragment arguments, so onCreate can read it back
     * even after the system re-creates the fragment from those arguments.
     */
    public static Fragment newInstance(int num) {
        Bundle bundle = new Bundle();
        bundle.putInt("key", num);
        Fragment fragment = new ConciergeItemFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private int mKey;
    /**
     * Screen name passed to setCurrentScreen. It starts empty, so the car detail, hotel detail and
     * hotel transit branches, which never set it, report nothing, because populateCard skips empty
     * names.
     */
    private String mGA = "";
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when "key" is missing. getArguments() itself must be non-null, so the
        // fragment has to be created through newInstance.
        mKey = getArguments().getInt("key", 0);

        conciergeCard = getConciergeCardByKey(mKey);
        // The title is the card's heading, upper-cased, and stays null when there is no card.
        mTitle = conciergeCard != null ? conciergeCard.heading.toUpperCase() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layouts handed to the adapter in the order they are added. Most branches add one; flight
        // detail, travel preparation, car detail and hotel detail add two, and gate-on-time adds
        // two or three.
        List<Integer> layouts = new ArrayList<>();

        // The chain is tested top to bottom and the first match wins. If one of these card classes
        // extends another, its branch must stay above its parent's, or the parent's branch would
        // catch it first.
        if (conciergeCard instanceof CheckListCard) {
            mGA = "Travel_Concierge_Travel_Checklist";
            layouts.add(R.layout.concierge_travel_checklist);
            return populateCard(new ConciergeCardCheckList(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof ChangeFlightCard) {
            mGA = "Travel_Concierge_Flight_Change";
            layouts.add(R.layout.concierge_flight_change);
            return populateCard(new ConciergeCardChangeFlight(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof ConfigurationCard) {
            mGA = "Travel_Concierge_Alert_Configuration";
            layouts.add(R.layout.concierge_configuration);
            return populateCard(new ConciergeCardConfiguration(getActivity(), layouts, mTitle, mKey), inflater, container);
        }else if (conciergeCard instanceof FlightDetailCard) {
            mGA = "Travel_Concierge_Flight_Detail";
            layouts.add(R.layout.concierge_flight_detail);
            layouts.add(R.layout.concierge_flight_detail_2);
            return populateCard(new ConciergeCardFlightDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof CarPickUp) {
            mGA = "Travel_Concierge_Car_Pick_Up";
            layouts.add(R.layout.concierge_car_detail);
            return populateCard(new ConciergeCardCarDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof CarDropOff) {
            mGA = "Travel_Concierge_Car_Drop_Off";
            layouts.add(R.layout.concierge_car_detail_2);
            return populateCard(new ConciergeCardCarDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof HotelCheckIn) {
            mGA = "Travel_Concierge_Hotel_Check_In";
            layouts.add(R.layout.concierge_hotel_detail);
            return populateCard(new ConciergeCardHotelDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof HotelCheckOut) {
            mGA = "Travel_Concierge_Hotel_Check_Out";
            layouts.add(R.layout.concierge_hotel_detail_2);
            return populateCard(new ConciergeCardHotelDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof TravelPreparationCard) {
            mGA = "Travel_Concierge_Packing_Preparation";
            layouts.add(R.layout.concierge_travel_prep);
            layouts.add(R.layout.concierge_travel_prep_2);
            return populateCard(new ConciergeCardTravelPreparation(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof AdvertisingCard) {
            mGA = "Travel_Concierge_Advertising";
            layouts.add(R.layout.concierge_advertising);
            return populateCard(new ConciergeCardAdvertising(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof GateOnTimeCard) {
            mGA = "Travel_Concierge_Gate_On_Time";
            layouts.add(R.layout.concierge_gate_on_time);
            layouts.add(R.layout.concierge_gate_on_time_2);
            // The third gate layout is added only when the shared cards response has no
            // coordinates. getConciergeCardsResponse() must be non-null at this point.
            if(AppApplication.getConciergeCardsResponse().coordinates == null) layouts.add(R.layout.concierge_gate_on_time_3);
            return populateCard(new ConciergeCardGateOnTime(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof CarDetailCard) {
            layouts.add(R.layout.concierge_car_detail);
            layouts.add(R.layout.concierge_car_detail_2);
            return populateCard(new ConciergeCardCarDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof HotelDetailCard) {
            layouts.add(R.layout.concierge_hotel_detail);
            layouts.add(R.layout.concierge_hotel_detail_2);
            return populateCard(new ConciergeCardHotelDetail(getActivity(), layouts, mTitle, mKey), inflater, container);
        } else if (conciergeCard instanceof HotelTransitCard) {
            layouts.add(R.layout.concierge_hotel_transit);
            return populateCard(new ConciergeCardHotelTransit(getActivity(), layouts, mTitle, mKey), inflater, container);
        }  else if (conciergeCard instanceof TransferDetailCard) {
            mGA = "Travel_Concierge_Transfer_From";
            layouts.add(R.layout.concierge_transfer_detail);
            // The second transfer layout is added only for a TransferFromAirport whose
            // pickupArrangement is non-empty. Every other TransferDetailCard gets one layout but
            // still reports the "Transfer_From" screen name.
            if (conciergeCard instanceof TransferFromAirport && !UtilsText.isEmpty(((TransferDetailCard) conciergeCard).pickupArrangement))
                layouts.add(R.layout.concierge_transfer_detail_2);
            return populateCard(new ConciergeCardTransfer(getActivity(), layouts, mTitle, mKey), inflater, container);
        }

        // Reached when conciergeCard is null or of a type not listed above, so the fragment has no
        // view.
        return null;
    }

    /**
     * Inflates the shared container, attaches the chosen adapter and picks the starting scroll. It
     * reads mGA, which onCreateView sets just before calling it.
     */
    private View populateCard(ConciergeBaseAdapter f, LayoutInflater inflater, ViewGroup container) {
        if (!mGA.isEmpty()) setCurrentScreen(mGA, null);
        View rootView = inflater.inflate(R.layout.viewpager_concierge_list, container, false);
        foldableListLayout = rootView.findViewById(R.id.foldable_list);
        foldableListLayout.setAdapter(f);
        // Gives the adapter a back-reference to the list that now holds it.
        f.parentLayout = foldableListLayout;

        // Gate-on-time cards open at position 1 whenever a "TRAVEL_MODE" preference exists.
        // Otherwise only the first page (key 0) plays the tease scroll, and only once per
        // ConciergeActivity. The flag is set on the activity before scrolling, so later fragments
        // skip it. The host must be a ConciergeActivity or the cast fails.
        if (f instanceof ConciergeCardGateOnTime && PrefUtils.hasPreferences("TRAVEL_MODE")) {
            foldableListLayout.scrollToPosition(1);

        } else if (mKey == 0 && !((ConciergeActivity) getActivity()).blockScrollToTease) {
            ((ConciergeActivity) getActivity()).blockScrollToTease = true;

            foldableListLayout.scrollToTease(25f);
        }

        return rootView;
    }

    /**
     * Returns the card at key from AppApplication.getCards(), or null when the list is null, empty
     * or not longer than key. For example, with 3 cards key 2 gives the last card and key 3 gives
     * null.
     */
    private ConciergeCard getConciergeCardByKey(int key) {

        List<ConciergeCard> conciergeCards = AppApplication.getCards();

        if (conciergeCards != null && !conciergeCards.isEmpty() && AppApplication.getCards().size() > key)
            return conciergeCards.get(key);
        else
            return null;
    }
}
