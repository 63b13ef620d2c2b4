/*
 * Shows a quick-booking hotel search screen with five collapsible search-mode views (location,
 * address, hotel name, previously stayed hotel and office) and sends the chosen criteria back by
 * local broadcast. onCreate reads the cost centre, policy and shortlist flag from the arguments.
 * If the policy's search criteria have no per-mode list yet, setUpSearchCriteria builds one.
 * onViewCreated shows only the modes the policy allows and hands each mode's criteria to its view.
 * Item views report back through the OnItemListener callbacks, which keep one view expanded and
 * one mode selected, then either close at once or confirm, broadcast the whole criteria response
 * and pop the back stack.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.CostCentre;
import com.melmevik.Serko.api.HotelProperty;
import com.melmevik.Serko.api.HotelSearchCriteria;
import com.melmevik.Serko.api.HotelSearchCriteriaItem;
import com.melmevik.Serko.api.Policy;
import com.melmevik.Serko.api.SearchLocation;
import com.melmevik.Serko.api.enums.HotelCriteriaTypes;
import com.melmevik.Serko.api.enums.HotelSearchMode;
import com.melmevik.Serko.api.responses.HotelSearchCriteriaGetResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.views.QBHotelSearchItemView;

import java.util.LinkedList;
import java.util.List;

/**
 * The five item views all report to this fragment, and every callback shares the mutable
 * mSearchCriteria, so the edits made in onItemClick are what requestAction later broadcasts.
 */
public class HotelSearchFragment extends BaseFragment implements QBHotelSearchItemView.OnItemListener {
    /**
     * Action string of the broadcast sent when the user confirms a new search; both confirmation
     * dialogs below pass the same literal to requestAction.
     */
    public static final String ACTION_SEARCH_HOTEL = "ACTION_SEARCH_HOTEL";
    public static final String ACTION_UPDATE_HOTEL_CRITERIA = "ACTION_UPDATE_HOTEL_CRITERIA";
    public static final String ACTION_VIEW_SEARCH_HOTEL = "ACTION_VIEW_SEARCH_HOTEL";
    private QBHotelSearchItemView mAddressView;
    private CostCentre mCostCentre;
    private QBHotelSearchItemView mHotelNameView;
    private QBHotelSearchItemView mHotelStayedView;
    private QBHotelSearchItemView mLocationView;
    private QBHotelSearchItemView mOfficeView;
    private Policy mPolicy;
    private ViewGroup mRootView;
    /**
     * Taken by reference from mPolicy rather than copied, so filling or editing
     * hotelSearchCriterias here also changes the policy object this fragment holds.
     */
    private HotelSearchCriteriaGetResponse mSearchCriteria;
    /**
     * When true, a selection closes the screen without asking or broadcasting; when false,
     * selections and in-view changes ask for confirmation before broadcasting a new search.
     */
    private boolean mShortListed;

    /**
     * Packs the arguments under the same keys onCreate reads back; CostCentre and Policy are
     * stored as Serializable values.
     */
    public static Fragment newInstance(CostCentre costCentre, Policy policy, boolean shortListed) {
        final Bundle args = new Bundle();
        args.putSerializable("cost_centre", costCentre);
        args.putSerializable("profile_policy", policy);
        args.putBoolean("short_listed", shortListed);
        HotelSearchFragment fragment = new HotelSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mCostCentre = (CostCentre) getArguments().getSerializable("cost_centre");
            mPolicy = (Policy) getArguments().getSerializable("profile_policy");
            mSearchCriteria = mPolicy.hotelSearchCriteria;
            mShortListed = getArguments().getBoolean("short_listed");
        }

        if((mSearchCriteria == null) || (mPolicy == null) || (mCostCentre == null)){
            popBackStack();
        }

        // The per-mode list is built only when it is still null, so a criteria object that already
        // carries a list keeps whatever selections it holds.
        if(mSearchCriteria.hotelSearchCriterias == null){
            setUpSearchCriteria();
        }
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_hotel_search_title);
        // The root view is cached across view re-creation, so the inflate and the view lookups run
        // only once, and a later onCreateView returns the same view objects.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_hotel_search, container, false);

            mLocationView = (QBHotelSearchItemView) mRootView.findViewById(R.id.location_view);
            mAddressView = (QBHotelSearchItemView) mRootView.findViewById(R.id.address_view);
            mHotelNameView = (QBHotelSearchItemView) mRootView.findViewById(R.id.hotel_name_view);
            mHotelStayedView = (QBHotelSearchItemView) mRootView.findViewById(R.id.hotel_stayed_view);
            mOfficeView = (QBHotelSearchItemView) mRootView.findViewById(R.id.office_view);
        }
        return mRootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners and visibility are set outside the one-time inflate block, so they are applied
        // again every time the view is created.
        mLocationView.setOnItemClickListener(this);
        mAddressView.setOnItemClickListener(this);
        mHotelNameView.setOnItemClickListener(this);
        mHotelStayedView.setOnItemClickListener(this);
        mOfficeView.setOnItemClickListener(this);

        // Each view's visibility follows the same policy flag that setUpSearchCriteria checks, so
        // when the list was built there, a hidden view has no criteria entry.
        mLocationView.setVisibility(mSearchCriteria.canSearchByLocation ? View.VISIBLE : View.GONE);
        mAddressView.setVisibility(mSearchCriteria.canSearchByAddress ? View.VISIBLE : View.GONE);
        mHotelNameView.setVisibility(mSearchCriteria.canSearchByHotelName ? View.VISIBLE : View.GONE);
        mHotelStayedView.setVisibility(mSearchCriteria.canSearchByPreviouslyBooked ? View.VISIBLE : View.GONE);
        mOfficeView.setVisibility(mSearchCriteria.canSearchByOffice ? View.VISIBLE : View.GONE);

        // Routes each criteria entry to its view by mode. An entry that matches none of the four
        // named modes goes to the location view, and that includes Location itself and a null
        // mode, because equals on the constant returns false for null.
        for(HotelSearchCriteria hotelSearchCriteria : mSearchCriteria.hotelSearchCriterias){
            if(HotelSearchMode.Address.equals(hotelSearchCriteria.searchMode)){
                mAddressView.setData(hotelSearchCriteria);
            }else if(HotelSearchMode.HotelName.equals(hotelSearchCriteria.searchMode)){
                mHotelNameView.setData(hotelSearchCriteria);
            }else if(HotelSearchMode.HotelStayed.equals(hotelSearchCriteria.searchMode)){
                mHotelStayedView.setData(hotelSearchCriteria);
            }else if(HotelSearchMode.Office.equals(hotelSearchCriteria.searchMode)){
                mOfficeView.setData(hotelSearchCriteria);
            }else{
                mLocationView.setData(hotelSearchCriteria);
            }
        }
    }

    /**
     * Builds one HotelSearchCriteria per allowed mode in a fixed order: location, address, hotel
     * name, previously stayed, office. Each entry copies the policy's default, minimum and maximum
     * search radius. isFirst makes only the first allowed mode start expanded and selected. For
     * example, with location and address off but hotel name and office on, hotel name gets
     * expanded and selected set to true, and office gets both set to false.
     */
    private void setUpSearchCriteria() {
        List<HotelSearchCriteria> hotelSearchCriteriaList = new LinkedList<>();
        boolean isFirst = true;

        if(mSearchCriteria.canSearchByLocation){
            HotelSearchCriteria hotelSearchCriteria = new HotelSearchCriteria();
            hotelSearchCriteria.hotelCriteriaTypes = HotelCriteriaTypes.Geocode;
            hotelSearchCriteria.searchMode = HotelSearchMode.Location;
            hotelSearchCriteria.searchRadius = mSearchCriteria.defaultSearchRadius;
            hotelSearchCriteria.minSearchRadius = mSearchCriteria.minSearchRadius;
            hotelSearchCriteria.maxSearchRadius = mSearchCriteria.maxSearchRadius;

            List<HotelSearchCriteriaItem> hotelSearchCriteriaItemList = new LinkedList<>();

            // Each city becomes a visible item. Each city flagged selected is also passed to
            // setCriteriaItem, in list order.
            for(SearchLocation searchLocation : mSearchCriteria.cityLocations){
                HotelSearchCriteriaItem hotelSearchCriteriaItem = new HotelSearchCriteriaItem();
                hotelSearchCriteriaItem.name = searchLocation.name;
                hotelSearchCriteriaItem.geocode = searchLocation.geocode;
                hotelSearchCriteriaItem.cityTypeCode = searchLocation.cityTypeCode;
                hotelSearchCriteriaItem.selected = searchLocation.selected;
                hotelSearchCriteriaItem.visible = true;

                hotelSearchCriteriaItemList.add(hotelSearchCriteriaItem);

                if(hotelSearchCriteriaItem.selected){
                    hotelSearchCriteria.setCriteriaItem(hotelSearchCriteriaItem);
                }
            }

            hotelSearchCriteria.criteriaItems = hotelSearchCriteriaItemList;
            // Location is the first mode checked, so whenever it is allowed it is the one that
            // starts expanded and selected.
            hotelSearchCriteria.expanded = true;
            hotelSearchCriteria.selected = true;

            hotelSearchCriteriaList.add(hotelSearchCriteria);

            isFirst = false;
        }

        // criteriaItems is not assigned for the address mode; only the mode, type and radius
        // values are prepared.
        if(mSearchCriteria.canSearchByAddress){
            HotelSearchCriteria hotelSearchCriteria = new HotelSearchCriteria();
            hotelSearchCriteria.hotelCriteriaTypes = HotelCriteriaTypes.Geocode;
            hotelSearchCriteria.searchMode = HotelSearchMode.Address;
            hotelSearchCriteria.searchRadius = mSearchCriteria.defaultSearchRadius;
            hotelSearchCriteria.minSearchRadius = mSearchCriteria.minSearchRadius;
            hotelSearchCriteria.maxSearchRadius = mSearchCriteria.maxSearchRadius;
            hotelSearchCriteria.expanded = isFirst;
            hotelSearchCriteria.selected = isFirst;

            hotelSearchCriteriaList.add(hotelSearchCriteria);

            isFirst = false;
        }

        if(mSearchCriteria.canSearchByHotelName){
            HotelSearchCriteria hotelSearchCriteria = new HotelSearchCriteria();
            hotelSearchCriteria.hotelCriteriaTypes = HotelCriteriaTypes.Hotel;
            hotelSearchCriteria.searchMode = HotelSearchMode.HotelName;
            hotelSearchCriteria.searchRadius = mSearchCriteria.defaultSearchRadius;
            hotelSearchCriteria.minSearchRadius = mSearchCriteria.minSearchRadius;
            hotelSearchCriteria.maxSearchRadius = mSearchCriteria.maxSearchRadius;

            List<HotelSearchCriteriaItem> hotelSearchCriteriaItemList = new LinkedList<>();

            // Every hotel property becomes an item. visible is not set on these items, unlike the
            // other modes that build lists.
            for(HotelProperty prop : mSearchCriteria.hotelProperties){
                HotelSearchCriteriaItem hotelSearchCriteriaItem = new HotelSearchCriteriaItem();
                hotelSearchCriteriaItem.name = prop.name;
                hotelSearchCriteriaItem.hotelId = prop.hotelId;
                hotelSearchCriteriaItem.policyPreference = prop.policyPreference;

                hotelSearchCriteriaItemList.add(hotelSearchCriteriaItem);
            }

            hotelSearchCriteria.criteriaItems = hotelSearchCriteriaItemList;
            hotelSearchCriteria.expanded = isFirst;
            hotelSearchCriteria.selected = isFirst;

            hotelSearchCriteriaList.add(hotelSearchCriteria);

            isFirst = false;
        }

        if(mSearchCriteria.canSearchByPreviouslyBooked){
            HotelSearchCriteria hotelSearchCriteria = new HotelSearchCriteria();
            hotelSearchCriteria.hotelCriteriaTypes = HotelCriteriaTypes.Hotel;
            hotelSearchCriteria.searchMode = HotelSearchMode.HotelStayed;
            hotelSearchCriteria.searchRadius = mSearchCriteria.defaultSearchRadius;
            hotelSearchCriteria.minSearchRadius = mSearchCriteria.minSearchRadius;
            hotelSearchCriteria.maxSearchRadius = mSearchCriteria.maxSearchRadius;

            List<HotelSearchCriteriaItem> hotelSearchCriteriaItemList = new LinkedList<>();

            for(HotelProperty prop : mSearchCriteria.hotelProperties){
                // Only properties flagged previouslyStayed are listed, so this mode can end up
                // with an empty item list.
                if(prop.previouslyStayed){
                    HotelSearchCriteriaItem hotelSearchCriteriaItem = new HotelSearchCriteriaItem();
                    hotelSearchCriteriaItem.name = prop.name;
                    hotelSearchCriteriaItem.hotelId = prop.hotelId;
                    hotelSearchCriteriaItem.policyPreference = prop.policyPreference;
                    hotelSearchCriteriaItem.visible = true;

                    hotelSearchCriteriaItemList.add(hotelSearchCriteriaItem);
                }
            }

            hotelSearchCriteria.criteriaItems = hotelSearchCriteriaItemList;
            hotelSearchCriteria.expanded = isFirst;
            hotelSearchCriteria.selected = isFirst;

            hotelSearchCriteriaList.add(hotelSearchCriteria);

            isFirst = false;
        }

        if(mSearchCriteria.canSearchByOffice){
            HotelSearchCriteria hotelSearchCriteria = new HotelSearchCriteria();
            hotelSearchCriteria.hotelCriteriaTypes = HotelCriteriaTypes.Geocode;
            hotelSearchCriteria.searchMode = HotelSearchMode.Office;
            hotelSearchCriteria.searchRadius = mSearchCriteria.defaultSearchRadius;
            hotelSearchCriteria.minSearchRadius = mSearchCriteria.minSearchRadius;
            hotelSearchCriteria.maxSearchRadius = mSearchCriteria.maxSearchRadius;

            List<HotelSearchCriteriaItem> hotelSearchCriteriaItemList = new LinkedList<>();

            for(SearchLocation location : mSearchCriteria.officeLocations){
                HotelSearchCriteriaItem hotelSearchCriteriaItem = new HotelSearchCriteriaItem();
                hotelSearchCriteriaItem.name = location.name;
                hotelSearchCriteriaItem.geocode = location.geocode;
                hotelSearchCriteriaItem.visible = true;

                hotelSearchCriteriaItemList.add(hotelSearchCriteriaItem);
            }

            hotelSearchCriteria.criteriaItems = hotelSearchCriteriaItemList;
            hotelSearchCriteria.expanded = isFirst;
            hotelSearchCriteria.selected = isFirst;

            // Office is last in the order, so isFirst is not cleared after it.
            hotelSearchCriteriaList.add(hotelSearchCriteria);
        }

        // Once this list is set, the null check in onCreate skips this builder for this criteria
        // object.
        mSearchCriteria.hotelSearchCriterias = hotelSearchCriteriaList;
    }

    /**
     * Collapses every view except the one that reported, whatever value isExpanded has, so that
     * view is the only one that can stay open.
     */
    public void onItemExpanded(QBHotelSearchItemView hotelSearchItemView, boolean isExpanded) {
        if (hotelSearchItemView != mLocationView) {
            mLocationView.setExpand(false);
        }
        if (hotelSearchItemView != mAddressView) {
            mAddressView.setExpand(false);
        }
        if (hotelSearchItemView != mHotelNameView) {
            mHotelNameView.setExpand(false);
        }
        if (hotelSearchItemView != mHotelStayedView) {
            mHotelStayedView.setExpand(false);
        }
        if (hotelSearchItemView != mOfficeView) {
            mOfficeView.setExpand(false);
        }
    }

    /**
     * A change inside a view is acted on only outside the shortlist flow. There the user is asked
     * whether to run a new search: yes broadcasts the current criteria and closes the screen, and
     * no is handled by CancelDialogClickListener.
     */
    public void onItemChanged(QBHotelSearchItemView searchItemView) {
        if (!mShortListed){
            UtilsApp.buildAlertDialog(getActivity(), R.string.alert_title_new_hotel_search, R.string.alert_text_new_hotel_search).setNegativeButton(R.string.alert_no, new CancelDialogClickListener()).setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    HotelSearchFragment.this.requestAction("ACTION_SEARCH_HOTEL");
                }
            }).show();
        }
    }

    /**
     * Passes the clicked item to the other four views through setSelectItem; the view that was
     * clicked is skipped.
     */
    public void onItemClick(QBHotelSearchItemView searchItemView, HotelSearchMode searchMode, HotelSearchCriteriaItem searchCriteriaItem) {
        if (searchItemView != mLocationView) {
            mLocationView.setSelectItem(searchCriteriaItem);
        }
        if (searchItemView != mAddressView) {
            mAddressView.setSelectItem(searchCriteriaItem);
        }
        if (searchItemView != mHotelNameView) {
            mHotelNameView.setSelectItem(searchCriteriaItem);
        }
        if (searchItemView != mHotelStayedView) {
            mHotelStayedView.setSelectItem(searchCriteriaItem);
        }
        if (searchItemView != mOfficeView) {
            mOfficeView.setSelectItem(searchCriteriaItem);
        }

        // Marks as selected only the criteria whose mode matches the clicked mode and gives it the
        // item; every other entry is deselected and given null. For a HotelName click, the
        // HotelName entry gets the item, and Location, Address, HotelStayed and Office are
        // cleared.
        if(mSearchCriteria.hotelSearchCriterias != null){
            for(HotelSearchCriteria hotelSearchCriteria : mSearchCriteria.hotelSearchCriterias){
                hotelSearchCriteria.selected = (hotelSearchCriteria.searchMode == searchMode);
                hotelSearchCriteria.setCriteriaItem(hotelSearchCriteria.selected ? searchCriteriaItem : null);
            }
        }

        // In the shortlist flow the screen just closes and nothing is broadcast; the edited
        // criteria stay in the shared policy object.
        if(mShortListed){
            popBackStack();
        }else{
            UtilsApp.buildAlertDialog(getActivity(), R.string.alert_title_new_hotel_search, R.string.alert_text_new_hotel_search).setNegativeButton(R.string.alert_no, new CancelDialogClickListener()).setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    HotelSearchFragment.this.requestAction("ACTION_SEARCH_HOTEL");
                }
            }).show();
        }
    }

    /**
     * Broadcasts the whole criteria response, including the per-mode list updated by onItemClick,
     * under the extra key hotel_criteria. It uses LocalBroadcastManager, so only receivers inside
     * this app get it, and then the screen is popped.
     */
    private void requestAction(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("hotel_criteria", mSearchCriteria);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        popBackStack();
    }
}
