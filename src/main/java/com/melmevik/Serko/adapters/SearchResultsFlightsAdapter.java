/*
 * Backs a list view of flight search results: each row shows times, dates, fare, airline logos, a
 * stop label and an optional score widget, with one of two row layouts per item. The adapter holds
 * the full result list and a working list; flightFilter rebuilds the working list from the full
 * list by stop count and then by checked airlines, and can sort it. performSort orders the working
 * list in place by reflecting on QBItemFlight fields named in a SortOption, then notifies the
 * view. Rows are recycled through a ViewHolder stored as the row's tag.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.LocationDateTime;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBRating;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.api.Time;
import com.melmevik.Serko.api.enums.SortDirections;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.views.sortandfilter.UniqueFlightsContainer;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class SearchResultsFlightsAdapter extends SearchResultsAbstractAdapter {

    /**
     * View type ids returned by getItemViewType; both must stay below the count of 2 that
     * getViewTypeCount reports.
     */
    private final int TYPE_FLIGHT_ITEM = 0;
    private final int TYPE_FLIGHT_ITEM_LEAD_TIME = 1;

    /**
     * Used to resolve strings and colors while binding rows.
     */
    private final Activity context;

    private LayoutInflater inflater;
    /**
     * Screen density, used to turn the 50 dp score width into pixels.
     */
    private float density;

    /**
     * Working list that rows are read from; flightFilter replaces it, while performSort reorders
     * it in place.
     */
    private List<QBItemFlight> mItems = new ArrayList<>();
    private List<QBItemFlight> mOriginalItems = new ArrayList<>();

    /**
     * Both lists start as the very same list object, so a sort run before any filter reorders the
     * caller's list.
     */
    public SearchResultsFlightsAdapter(Activity context, List<QBItemFlight> items) {
        this.context = context;
        this.mItems = items;
        this.mOriginalItems = items;

        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public QBItemFlight getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so it follows whatever hashCode QBItemFlight
        // defines.
        return mItems.get(position).hashCode();
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        private ImageView airlineImage;
        private ImageView codeshareAirlineImage;
        private TextView departTime;
        private TextView departTimeAmPm;
        private TextView arriveTime;
        private TextView arriveTimeAmPm;
        private TextView arriveType;
        private TextView fare;
        private TextView currency;
        private TextView departDate;
        private TextView arriveDate;
        private DranelorScoreView dranelor;
        private ImageView dranelorBlocked;
        private LinearLayout dranelorLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates a layout chosen by leadTimeOk, the same test getItemViewType
        // uses, so a recycled view always has the matching layout.
        ViewHolder holder;
        final QBItemFlight item = mItems.get(position);

        if (convertView == null) {
            if(item.leadTimeOk) {
                convertView = inflater.inflate(R.layout.qb_all_flights_item, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.qb_all_flights_item_lead_time, parent, false);
            }

            holder = new ViewHolder();
            holder.airlineImage = (ImageView) convertView.findViewById(R.id.airline_image);
            holder.codeshareAirlineImage = (ImageView) convertView.findViewById(R.id.codeshare_airline_image);
            holder.departTime = (TextView) convertView.findViewById(R.id.departTime);
            holder.departTimeAmPm = (TextView) convertView.findViewById(R.id.departTimeAmPm);
            holder.departDate = (TextView) convertView.findViewById(R.id.departDate);
            holder.arriveTime = (TextView) convertView.findViewById(R.id.arrivalTime);
            holder.arriveTimeAmPm = (TextView) convertView.findViewById(R.id.arrivalTimeAmPm);
            holder.arriveType = (TextView) convertView.findViewById(R.id.arrivalType);
            holder.arriveDate = (TextView) convertView.findViewById(R.id.arrivalDate);
            holder.dranelor = (DranelorScoreView) convertView.findViewById(R.id.dranelor);
            holder.dranelorBlocked = (ImageView) convertView.findViewById(R.id.dranelor_blocked);
            holder.dranelorLayout = (LinearLayout) convertView.findViewById(R.id.dranelorLayout);
            holder.fare = (TextView) convertView.findViewById(R.id.fare);
            holder.currency = (TextView) convertView.findViewById(R.id.currency);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both endpoints are built from their local date-time values, so times and dates display
        // as local to each airport.
        final DateTime departUTC = new DateTime(item.departDateTime.getLocal());
        final DateTime arriveUTC = new DateTime(item.arriveDateTime.getLocal());

        holder.departTime.setText(UtilsApp.dtfTime.print(departUTC));
        holder.departTimeAmPm.setText(UtilsApp.dtfAmPm.print(departUTC).toUpperCase());
        holder.departDate.setText(UtilsApp.dtfDateShort.print(departUTC).toUpperCase());
        holder.arriveTime.setText(UtilsApp.dtfTime.print(arriveUTC));
        holder.arriveTimeAmPm.setText(UtilsApp.dtfAmPm.print(arriveUTC).toUpperCase());
        holder.arriveDate.setText(UtilsApp.dtfDateShort.print(arriveUTC).toUpperCase());

        // The currency label comes from the app profile, not from the flight.
        holder.currency.setText(AppApplication.getProfile().currency.code);
        String fareString = UtilsApp.getCostString(item.getFlightFare().cost, 0);
        holder.fare.setText(fareString);

        // When no logo URL exists, the pending request is cancelled so that a load started for an
        // earlier item on this recycled view cannot fill it later.
        if (item.airlineImageUrl != null) {
            Picasso.get().load(UtilsApp.buildImageUrl(item.airlineImageUrl)).into(holder.airlineImage);
        } else {
            Picasso.get().cancelRequest(holder.airlineImage);
            holder.airlineImage.setImageDrawable(null);
        }

        // The codeshare logo is hidden with GONE, so it takes no space when absent.
        if (item.codeShareAirlineImageUrl != null) {
            holder.codeshareAirlineImage.setVisibility(View.VISIBLE);
            Picasso.get().load(UtilsApp.buildImageUrl(item.codeShareAirlineImageUrl)).into(holder.codeshareAirlineImage);
        } else {
            holder.codeshareAirlineImage.setVisibility(View.GONE);
        }

        // Zero stops gives the direct label; one stop gives a plain stop label on a single leg, or
        // else a via label with the first leg's arrival airport code; anything more puts the count
        // into the stops format, e.g. stops 3 inserts "3".
        if (item.stops == 0) {
            holder.arriveType.setText(context.getString(R.string.flight_direct).toUpperCase());
            holder.arriveType.setTextColor(context.getResources().getColor(R.color.text_label));
        } else if (item.stops == 1) {
            if (item.flightLegs.size() == 1) {
                holder.arriveType.setText(context.getString(R.string.flight_stop).toUpperCase());
                holder.arriveType.setTextColor(context.getResources().getColor(R.color.text_link_change));
            } else {
                //noinspection ConstantConditions
                holder.arriveType.setText(String.format(context.getString(R.string.flight_via), item.flightLegs.get(0).arriveAirport.code).toUpperCase());
                holder.arriveType.setTextColor(context.getResources().getColor(R.color.text_link_change));
            }
        } else {
            holder.arriveType.setText(String.format(context.getString(R.string.flight_stops).toUpperCase(), "" + item.stops));
            holder.arriveType.setTextColor(context.getResources().getColor(R.color.text_link_change));
        }

        // When the score feature is actionable, the widget is sized to 50 dp (100 px at density
        // 2.0) and shows emoticons.
        if (UtilsApp.featureActionable(null,
                AppApplication.features.myTrips.flightDetails.draneLor)) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(Math.round(50 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.dranelor.setLayoutParams(layout);
            holder.dranelor.setDisplayType(RHScoreDisplayType.EMOTICON);
            holder.dranelor.setFontSize(27);
            // Without a rating value the whole score area becomes INVISIBLE rather than GONE, so
            // the row keeps its layout width.
            if (item.rating != null && item.rating.value != null) {
                holder.dranelorLayout.setVisibility(View.VISIBLE);
                holder.dranelor.setVisibility(View.VISIBLE);
                holder.dranelorBlocked.setVisibility(View.GONE);
                holder.dranelor.setScoreValue(item.rating.value);
            } else {
                holder.dranelorLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // With the feature off, the blocked image stands in for the score.
            holder.dranelor.setVisibility(View.GONE);
            holder.dranelorBlocked.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final QBItemFlight item = mItems.get(position);
        if (item.leadTimeOk) {
            return TYPE_FLIGHT_ITEM;
        } else {
            return TYPE_FLIGHT_ITEM_LEAD_TIME;
        }
    }

    /**
     * Returns the working list itself, not a copy, so it reflects the current filter and sort.
     */
    public List<QBItemFlight> getAllItems() {
        return mItems;
    }

    /**
     * Filtering always starts from mOriginalItems, so repeated calls do not compound; the stop
     * filter runs first, then the airline filter, then an optional sort.
     */
    public void flightFilter(QBItemFlight.AirStopTypesEnum airStopType, List<UniqueFlightsContainer.UniqueFlight> uniqueFlights, SortOption sortOption) {
        mItems = filterByAirline(filterByStops(mOriginalItems, airStopType), uniqueFlights);
        if(sortOption != null) {
            performSort(sortOption);
        }
        notifyDataSetChanged();
    }

    /**
     * MULTISTOP returns the input list unchanged. ONESTOP keeps flights with at most one stop.
     * NONSTOP keeps only direct flights. Any other value, including null, matches no branch and
     * gives an empty list.
     */
    private List<QBItemFlight> filterByStops(List<QBItemFlight> items, QBItemFlight.AirStopTypesEnum airStopType) {
        if (airStopType != QBItemFlight.AirStopTypesEnum.MULTISTOP) {
            List<QBItemFlight> result = new ArrayList<>();
            for (final QBItemFlight flight : items) {
                if (airStopType == QBItemFlight.AirStopTypesEnum.ONESTOP && flight.stops <= 1) {
                    result.add(flight);
                } else if (airStopType == QBItemFlight.AirStopTypesEnum.NONSTOP && flight.stops == 0) {
                    result.add(flight);
                }
            }
            items = result;
        }
        return items;
    }

    /**
     * A flight is kept once for every checked entry with the same airline code. Two checked
     * entries sharing a code add it twice, and an empty or fully unchecked list gives an empty
     * result.
     */
    private List<QBItemFlight> filterByAirline(List<QBItemFlight> items, List<UniqueFlightsContainer.UniqueFlight> uniqueFlights) {
        List<QBItemFlight> result = new ArrayList<>();

        for (final QBItemFlight flight : items) {
            for (int i=0;i<uniqueFlights.size();i++) {
                if (uniqueFlights.get(i).filterChecked &&
                        flight.airline.code.equals(uniqueFlights.get(i).flight.airline.code)) {
                    result.add(flight);
                }
            }
        }

        return result;
    }

    /**
     * Reflection lookups for the current sort option, rebuilt on each performSort and read by its
     * comparator.
     */
    private String[] sortFieldNames;
    private Field[] sortFields;

    /**
     * Re-applies the last stored option, e.g. after the list changes; it does nothing if none has
     * been stored.
     */
    public void performSort() {
        performSort(mSortOption);
    }

    @Override
    public void performSort(SortOption option) {
        if (option == null)
            return;
        // The option is stored so that the no-argument performSort can repeat it.
        mSortOption = option;
        sortFieldNames = new String[option.sortOrders.size()];
        sortFields = new Field[option.sortOrders.size()];
        for (int i=0;i<option.sortOrders.size();i++) {
            // Only the part before the first dot names the field, e.g. "rating.value" looks up
            // "rating". The comparator then compares by the field's runtime type.
            sortFieldNames[i] = option.sortOrders.get(i).field.contains(".") ? option.sortOrders.get(i).field.substring(0, option.sortOrders.get(i).field.indexOf(".")) : option.sortOrders.get(i).field;
            try {
                // getDeclaredField finds only fields declared directly on QBItemFlight, not
                // inherited ones.
                sortFields[i] = QBItemFlight.class.getDeclaredField(sortFieldNames[i]);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        // Collections.sort is stable and works on mItems in place, so equal items keep their prior
        // order.
        Collections.sort(mItems, new Comparator<QBItemFlight>() {
            @Override
            public int compare(QBItemFlight lhs, QBItemFlight rhs) {
                int result = 0;
                // Sort orders are tried in sequence, and the first non-zero result decides, e.g.
                // with price then departure, equal fares fall through to departure time.
                for (int i=0;i<option.sortOrders.size();i++) {
                    try {
                        Object one =sortFields[i].get(lhs);
                        // A null field value returns at once, before the direction flip, so an
                        // item with a null value sorts last whether the order is ascending or
                        // descending.
                        if(one == null) {
                            if (sortFields[i].get(rhs) == null) {
                                result = 0;
                            } else {
                                return 1;
                            }
                        } else if (sortFields[i].get(rhs) == null) {
                            return -1;
                        } else if (one instanceof Long) {
                            result = ((Long) one).compareTo((Long) sortFields[i].get(rhs));
                        } else if (one instanceof Integer) {
                            result = ((Integer) one).compareTo((Integer) sortFields[i].get(rhs));
                        } else if (one instanceof BigDecimal) {
                            result = ((BigDecimal) one).compareTo((BigDecimal) sortFields[i].get(rhs));
                        } else if (one instanceof String) {
                            // Strings compare without regard to case.
                            result = ((String) one).compareToIgnoreCase((String) sortFields[i].get(rhs));
                        } else if (one instanceof Time) {
                            // A Time whose inner value is null sorts after one that has a value,
                            // before any direction flip.
                            if(((Time) one).getTime() != null) {
                                if(((Time) sortFields[i].get(rhs)).getTime() == null) {
                                    result = -1;
                                } else {
                                    result = ((Time) one).getTime().compareTo(((Time) sortFields[i].get(rhs)).getTime());
                                }
                            } else {
                                if(((Time) sortFields[i].get(rhs)).getTime() == null) {
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            }
                        } else if (one instanceof Float) {
                            result = ((Float) one).compareTo((Float) sortFields[i].get(rhs));
                        } else if (one instanceof QBRating) {
                            // A null rating value gives -1, which places it before rated items in
                            // ascending order, unlike the Time and LocationDateTime cases.
                            if(((QBRating) one).value != null) {
                                if(((QBRating) sortFields[i].get(rhs)).value != null) {
                                    result = ((QBRating) one).value.compareTo(((QBRating) sortFields[i].get(rhs)).value);
                                } else {
                                    result = 1;
                                }
                            } else {
                                if(((QBRating) sortFields[i].get(rhs)).value == null) {
                                    result = 0;
                                } else {
                                    result = -1;
                                }
                            }
                        } else if (one instanceof LocationDateTime) {
                            // Date-times compare by their UTC value, and a null UTC value sorts
                            // after a present one.
                            if(((LocationDateTime) one).getUtcDateTime() != null) {
                                if(((LocationDateTime) sortFields[i].get(rhs)).getUtcDateTime() == null) {
                                    result = -1;
                                } else {
                                    result = ((LocationDateTime) one).getUtcDateTime().compareTo(((LocationDateTime) sortFields[i].get(rhs)).getUtcDateTime());
                                }
                            } else {
                                if(((LocationDateTime) sortFields[i].get(rhs)).getUtcDateTime() == null) {
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    if (result != 0) {
                        // Descending flips only the result of a typed comparison, never the early
                        // null returns above.
                        if (option.sortOrders.get(i).direction == SortDirections.Descending) {
                            result *= -1;
                        }
                        break;
                    }
                }
                return result;
            }
        });

        // Redraws the list after the in-place sort, since the list object itself has not been
        // replaced.
        notifyDataSetChanged();
    }
}
