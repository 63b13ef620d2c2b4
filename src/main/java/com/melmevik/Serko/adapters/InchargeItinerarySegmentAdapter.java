/*
 * Shows one itinerary as an expandable list with three groups, always Flight, HotelStay and
 * CarHire in that order, each holding the itinerary's segments of that category. The constructor
 * sorts the segments into per-category lists once, and segments of any other category are left
 * out. Group rows summarise their children through groupCost and containsBreakingPolicy: count,
 * summed cost, and breaking policy if any child breaks it. Child rows show one segment's details
 * according to its category. Both row kinds inflate the same layout and share one holder class,
 * but fill different views.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;
import com.melmevik.Serko.incharge_api.ItinerarySegment;
import com.melmevik.Serko.incharge_api.ItinerarySegmentAir;
import com.melmevik.Serko.incharge_api.ItinerarySegmentCar;
import com.melmevik.Serko.incharge_api.ItinerarySegmentHotel;
import com.melmevik.Serko.incharge_api.enums.ItinerarySegmentType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;

/**
 * Adapter for expandable list view to show status of single itinerary item
 */
public class InchargeItinerarySegmentAdapter extends BaseExpandableListAdapter {

    /**
     * Group keys in display order. A group position indexes this list, and the entry found then
     * keys listDataChild.
     */
    List<ItinerarySegmentType> listDataHeader = new ArrayList<>();
    // key: Flight, HotelStay, CarHire and value: child of flight, hotel, car
    HashMap<ItinerarySegmentType, List<ItinerarySegment>> listDataChild = new HashMap<>();
    private Context context;
    /**
     * Source of the currency code shown on every row. Its segments are read only once, in the
     * constructor.
     */
    private ItineraryApprovalDetail response;

    public InchargeItinerarySegmentAdapter(Context context, ItineraryApprovalDetail response) {
        this.context = context;
        this.response = response;

        // The groups are fixed, so all three appear even when a category has no segments.
        listDataHeader.add(ItinerarySegmentType.Flight);
        listDataHeader.add(ItinerarySegmentType.HotelStay);
        listDataHeader.add(ItinerarySegmentType.CarHire);

        List<ItinerarySegment> flightList = new ArrayList<>();
        List<ItinerarySegment> hotelList = new ArrayList<>();
        List<ItinerarySegment> carList = new ArrayList<>();

        // One pass buckets each segment by category, keeping the response's order inside each
        // group.
        for (ItinerarySegment segment : response.segments) {
            if (segment.category == ItinerarySegmentType.Flight) {
                flightList.add(segment);
            } else if (segment.category == ItinerarySegmentType.HotelStay) {
                hotelList.add(segment);
            } else if (segment.category == ItinerarySegmentType.CarHire) {
                carList.add(segment);
            }
        }

        // Every group gets a list, possibly empty, so lookups by group key never return null.
        listDataChild.put(ItinerarySegmentType.Flight, flightList);
        listDataChild.put(ItinerarySegmentType.HotelStay, hotelList);
        listDataChild.put(ItinerarySegmentType.CarHire, carList);
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group position maps to its category key, then to that category's segment list.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups. Because hasStableIds returns false, the list does not
        // rely on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        // Two group view types keep top-padded views from being reused for the first group; see
        // getGroupType.
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // The first group row has no extra top gap, so it is recycled only among its own kind.
        return groupPosition == 0 ? 0 : 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incharge_travel_list_item_row, parent, false);

            // Padding is set only at inflation and never reset on reuse. This works because the
            // first group has its own view type, so a reused view already has the right padding.
            if (groupPosition != 0) {
                convertView.setPadding(0, (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics()), 0, 0);
            }

            holder = new ViewHolder();
            holder.itineraryItemText = (TextView) convertView.findViewById(R.id.itinerary_item_text);
            holder.cost = (TextView) convertView.findViewById(R.id.cost);
            holder.arrowLeft = (ImageView) convertView.findViewById(R.id.arrow_left);
            holder.currency = (TextView) convertView.findViewById(R.id.expenses_currency_abv);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.approvalHeaderLayout = (LinearLayout) convertView.findViewById(R.id.approval_header_layout);
            holder.itineraryItemTitle = (TextView) convertView.findViewById(R.id.itinerary_item_title);
            holder.policyName = (TextView) convertView.findViewById(R.id.policyName);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The group's category picks the title and icon set below.
        ItinerarySegmentType headerTitle = (ItinerarySegmentType) getGroup(groupPosition);

        holder.currency.setText(response.currencyCode);
        // Group rows label the amount as a total, and the text size is set again on every bind.
        holder.itineraryItemText.setText("TOTAL:");
        holder.itineraryItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The amount shown is the sum of the group's segment costs. For example, 120.50 and 80.00
        // give 200.50; an empty group shows zero.
        holder.cost.setText(UtilsApp.getCostStringIncharge(groupCost(groupPosition)));

        // A group with no segments has nothing to expand, so its arrow and policy label are
        // hidden. Counts are never negative, so this branch means the group is empty.
        if (getChildrenCount(groupPosition) <= 0) {
            holder.policyName.setVisibility(View.GONE);
            holder.arrowLeft.setVisibility(View.GONE);
        } else {
            holder.policyName.setVisibility(View.VISIBLE);
            holder.arrowLeft.setVisibility(View.VISIBLE);
            // Rotate arrow image when expand/collapsed
            holder.arrowLeft.setRotation(isExpanded ? 90f : 0.0f);
        }

        // One breaking segment marks the whole group as breaking policy. An empty group counts as
        // in policy.
        if (containsBreakingPolicy(groupPosition)) {
            holder.approvalHeaderLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.header_breaking_policy));
            holder.policyName.setText(context.getString(R.string.incharge_break_policy));
        } else {
            holder.approvalHeaderLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.header_title));
            holder.policyName.setText(context.getString(R.string.incharge_in_policy));
        }

        if (headerTitle == ItinerarySegmentType.Flight) {
            // The title is the child count followed by a plural label, for example "2 FLIGHTS".
            holder.itineraryItemTitle.setText(getChildrenCount(groupPosition) + " FLIGHTS");
            holder.typeIcon.setImageResource(R.drawable.trips_white_plane);
        } else if (headerTitle == ItinerarySegmentType.HotelStay) {
            holder.itineraryItemTitle.setText(getChildrenCount(groupPosition) + " HOTELS");
            holder.typeIcon.setImageResource(R.drawable.trips_white_hotel);
        } else if (headerTitle == ItinerarySegmentType.CarHire) {
            holder.itineraryItemTitle.setText(getChildrenCount(groupPosition) + " CARS");
            holder.typeIcon.setImageResource(R.drawable.trips_white_car);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child rows inflate the same layout as group rows, but also cache the break-policy reason
        // views, which only children fill.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.incharge_travel_list_item_row, parent, false);

            holder.itineraryItemText = (TextView) convertView.findViewById(R.id.itinerary_item_text);
            holder.cost = (TextView) convertView.findViewById(R.id.cost);
            holder.currency = (TextView) convertView.findViewById(R.id.expenses_currency_abv);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
            holder.approvalHeaderLayout = (LinearLayout) convertView.findViewById(R.id.approval_header_layout);
            holder.breakPolicyLayout = (LinearLayout) convertView.findViewById(R.id.break_policy_reason_layout);
            holder.itineraryItemTitle = (TextView) convertView.findViewById(R.id.itinerary_item_title);
            holder.policyName = (TextView) convertView.findViewById(R.id.policyName);
            holder.breakPolicyReason = (TextView) convertView.findViewById(R.id.break_policy_reason_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ItinerarySegment childText = (ItinerarySegment) getChild(groupPosition, childPosition);

        holder.cost.setText(UtilsApp.getCostStringIncharge(childText.cost));
        holder.currency.setText(response.currencyCode);
        // Each child is coloured by its own policy flag, and its reason box is shown only for
        // breaking segments.
        int color = childText.isBreakingPolicy ? R.color.header_breaking_policy : R.color.header_title;
        holder.approvalHeaderLayout.setBackgroundColor(
                context.getResources().getColor(color));

        String policyName = childText.isBreakingPolicy ? context.getString(R.string.incharge_break_policy) :
                context.getString(R.string.incharge_in_policy);

        holder.policyName.setText(policyName);
        holder.breakPolicyLayout.setVisibility(
                childText.isBreakingPolicy ? View.VISIBLE : View.GONE);

        // A missing reason becomes empty text, so a reused view does not keep an older segment's
        // reason.
        String reason = childText.breakPolicyReason != null ?
                childText.breakPolicyReason : "";
        holder.breakPolicyReason.setText(reason);

        if (childText.category == ItinerarySegmentType.Flight) {
            // A Flight category is relied on to mean the object is an ItinerarySegmentAir; the
            // cast fails otherwise.
            ItinerarySegmentAir air = (ItinerarySegmentAir) childText;
            String stopOver = "";
            // Stopovers are joined after " via ", so ["SIN", "DXB"] gives " via SIN, DXB". A null
            // or empty array adds nothing.
            if (air.stopovers != null && air.stopovers.length > 0) {
                stopOver = " via ";
                for (int i = 0; i < air.stopovers.length; i++) {
                    stopOver = i == 0 ? stopOver + air.stopovers[i] : stopOver + ", " + air.stopovers[i];
                }
            }

            holder.itineraryItemTitle.setText("FLIGHT");
            holder.itineraryItemText.setText(air.from + " to " + air.to + stopOver + "\n" +
                    UtilsText.arrayTtoString(air.flightClasses) + "\n" +
                    UtilsText.arrayTtoString(air.flightNumbers));
            holder.typeIcon.setImageResource(R.drawable.trips_white_plane);
        } else if (childText.category == ItinerarySegmentType.HotelStay) {
            // Nights are whole days plus one more for any leftover hours. For example, 14:00 to
            // 10:00 two days later is 44 hours: 1 full day with 20 hours left, so 2 Nights.
            DateTime start = new DateTime(childText.getStartDate());
            DateTime end = new DateTime(childText.getEndDate());
            Days days = Days.daysBetween(start, end);
            int hoursRem = Hours.hoursBetween(start, end).getHours() % 24; // hours remaining after days
            int numberOfNights = days.getDays();
            if (hoursRem > 0) {
                numberOfNights++;
            }
            // Only counts above 1 take the plural, so both 0 and 1 read "Night".
            String noOfNightsStr = numberOfNights > 1 ? numberOfNights + " Nights" : numberOfNights + " Night";

            holder.itineraryItemTitle.setText(((ItinerarySegmentHotel) childText).hotelName.toUpperCase());
            holder.itineraryItemText.setText(((ItinerarySegmentHotel) childText).roomType + "\n" + noOfNightsStr);
            holder.typeIcon.setImageResource(R.drawable.trips_white_hotel);
        } else if (childText.category == ItinerarySegmentType.CarHire) {
            holder.itineraryItemTitle.setText(((ItinerarySegmentCar) childText).provider.toUpperCase());
            DateTime start = new DateTime(childText.startDate);
            DateTime end = new DateTime(childText.endDate);
            // Car hire counts whole days only, without rounding up, so a 36-hour hire shows "1
            // Day".
            int days = Days.daysBetween(start, end).getDays();
            String daysStr = days > 1 ? days + " Days" : days + " Day";
            holder.itineraryItemText.setText(((ItinerarySegmentCar) childText).classOfCar + "\n" + daysStr);
            holder.typeIcon.setImageResource(R.drawable.trips_white_car);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report themselves as not selectable to the list.
        return false;
    }

    /**
     * Scans the group's segments and stops at the first one that breaks policy.
     */
    private boolean containsBreakingPolicy(int groupPosition) {
        List<ItinerarySegment> childList = listDataChild.get(listDataHeader.get(groupPosition));
        for (ItinerarySegment segment : childList) {
            if (segment.isBreakingPolicy) {
                return true;
            }
        }

        return false;
    }

    private BigDecimal groupCost(int groupPosition) {
        // Starts from zero and adds each segment's cost as BigDecimal, so the sum is exact.
        BigDecimal cost = new BigDecimal(0);
        List<ItinerarySegment> childList = listDataChild.get(listDataHeader.get(groupPosition));
        for (ItinerarySegment segment : childList) {
            cost = cost.add(segment.cost);
        }
        return cost;
    }

    /**
     * The view holder for the itinerary segment item
     */
    static class ViewHolder {
        /**
         * Shared by group and child rows. Group rows leave the break-policy views unset, and child
         * rows leave arrowLeft unset.
         */
        private TextView itineraryItemText;
        private TextView cost;
        private TextView currency;
        private TextView policyName;
        private TextView itineraryItemTitle;
        private TextView breakPolicyReason;

        private LinearLayout approvalHeaderLayout;
        private LinearLayout breakPolicyLayout;
        private ImageView arrowLeft;
        private ImageView typeIcon;
    }
}
