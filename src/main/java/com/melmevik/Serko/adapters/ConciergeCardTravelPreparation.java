/*
 * Fills the two pages of the travel-preparation card taken from AppApplication.getCards() at index
 * key. Page 0 shows the checked-baggage state, the destination description and a call button for
 * the agency phone of a flight card. Page 1 shows the destination name, a city safety rating and
 * up to four weather days. Today's forecast is copied into a large top panel. The adapter is
 * itself the click listener for the day slots. getView stores the card and the top-panel views in
 * fields, and onClick later reads those fields to redraw the top panel for the tapped day.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.TravelPreparationCard;
import com.melmevik.Serko.api.enums.CheckedBaggageTypes;
import com.melmevik.Serko.api.enums.WeatherConditions;
import com.melmevik.Serko.core.MapWeather;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.widget.DialView;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implementing View.OnClickListener lets the page-1 branch register this adapter directly on the
 * weather day slots.
 */
public class ConciergeCardTravelPreparation extends ConciergeBaseAdapter implements View.OnClickListener {
    /**
     * Being static, this one slot is shared by every instance and holds whichever row any of them
     * inflated last.
     */
    static View mConvertView;

    /**
     * Reassigned on every getView call; onClick reads it, so taps use the card as it was last
     * loaded.
     */
    private TravelPreparationCard card;
    /**
     * Written in the page-0 branch and read by the call listener when it fires, so a tap uses the
     * value current at that moment, not at binding time.
     */
    private String agencyPhoneNo = null;

    /**
     * These top-panel views are assigned only when page 1 is built. onClick writes into them, so
     * they must refer to the page-1 row before any day slot is tapped.
     */
    private TextView destinationName;
    private TextView weatherDateTop;
    private TextView weatherForecastTop;
    private ImageView weatherImageTop;
    private TextView weatherTempFrom;
    private TextView weatherTempTo;

    public ConciergeCardTravelPreparation(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        mConvertView = inflater.inflate(layouts.get(position), parent, false);
        // The flip listeners capture this final local rather than the static field, so they keep
        // pointing at this row even after a later call overwrites mConvertView.
        final View row = mConvertView;

        TextView textTop = (TextView) mConvertView.findViewById(R.id.textTop);
        textTop.setText(title);

        // The cast assumes the entry at key is a TravelPreparationCard and throws
        // ClassCastException otherwise.
        card = (TravelPreparationCard) AppApplication.getCards().get(key);

        if (layouts.get(position) == R.layout.concierge_travel_prep) {
            TextView destinationDetails = (TextView) mConvertView.findViewById(R.id.destination_details);
            TextView baggageBottomText = (TextView) mConvertView.findViewById(R.id.baggage_bottom_text);
            ImageView baggageImage = (ImageView) mConvertView.findViewById(R.id.baggage_image);
            LinearLayout btnCall = (LinearLayout) mConvertView.findViewById(R.id.btn_call);
            ImageView rightIcon = (ImageView) mConvertView.findViewById(R.id.headerRightIcon);

            // On page 0 the header icon shows the weather image and flips the foldable list to
            // position 1.
            rightIcon.setImageResource(R.drawable.weather);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // flip the foldable card to the weather page
                    FoldableListLayout foldableListLayout = (FoldableListLayout)
                            row.getParent().getParent().getParent();
                    foldableListLayout.scrollToPosition(1);
                }
            });


            // Yes, No and Unknown map to a green, red or blue suitcase with the matching string. A
            // null value leaves the layout's defaults untouched.
            if (card.checkedBaggage != null && card.checkedBaggage
                    .equals(CheckedBaggageTypes.Yes)) {
                baggageImage.setImageResource(R.drawable.suitcase_green_large);
                baggageBottomText.setText(context.getString(R.string.checked_baggage_yes));
            } else if (card.checkedBaggage != null && card.checkedBaggage
                    .equals(CheckedBaggageTypes.No)) {
                baggageImage.setImageResource(R.drawable.suitcase_red_large);
                baggageBottomText.setText(context.getString(R.string.checked_baggage_no));
            } else if (card.checkedBaggage != null && card.checkedBaggage
                    .equals(CheckedBaggageTypes.Unknown)) {
                baggageImage.setImageResource(R.drawable.suitcase_blue_large);
                baggageBottomText.setText(context.getString(R.string.checked_baggage_unknown));
            }

            // The description replaces the layout text only when it is non-empty.
            if (card.destinationInfo != null) {
                if (!UtilsText.isEmpty(this.card.destinationInfo.description)) {
                    destinationDetails.setText(this.card.destinationInfo.description);
                }
            }

            // The loop variable shadows the card field. When several flight cards exist, the last
            // one's agency phone wins. When none exists, agencyPhoneNo keeps whatever an earlier
            // call stored, which starts as null.
            for (ConciergeCard card : AppApplication.getCards()) {
                if (card instanceof FlightDetailCard) {
                    agencyPhoneNo = ((FlightDetailCard) card).agency.phone;
                }
            }

            // A null or empty number leaves the button disabled and without a listener.
            if (agencyPhoneNo == null || agencyPhoneNo.length() == 0) {
                btnCall.setEnabled(false);
            } else {
                btnCall.setEnabled(true);
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cast requires the context to be a ConciergeActivity; taps during a
                        // sync are ignored.
                        if (((ConciergeActivity) context).isSyncRunning()) {
                            return;
                        }

                        UtilsApp.makePhoneCall(context, agencyPhoneNo);
                    }
                });
            }

        } else if (layouts.get(position) == R.layout.concierge_travel_prep_2) {
            // Page 1: the weather and destination page.
            LinearLayout cityRatingLayout;
            List<TextView> tvWeatherDateDown = new ArrayList<TextView>();
            List<ImageView> ivWeatherImageDown = new ArrayList<ImageView>();
            DialView ratingDownload;
            TextView destinationNa;

            LinearLayout weatherLayout1;
            LinearLayout weatherLayout2;
            LinearLayout weatherLayout3;
            LinearLayout weatherLayout4;

            destinationName = (TextView) mConvertView.findViewById(R.id.destination_name);
            weatherDateTop = (TextView) mConvertView.findViewById(R.id.weather_date_top);
            weatherImageTop = (ImageView) mConvertView.findViewById(R.id.weather_image_top);
            weatherForecastTop = (TextView) mConvertView.findViewById(R.id.weather_forecast_top);
            weatherTempFrom = (TextView) mConvertView.findViewById(R.id.weather_temp_from);
            weatherTempTo = (TextView) mConvertView.findViewById(R.id.weather_temp_to);

            weatherLayout1 = (LinearLayout) mConvertView.findViewById(R.id.weather_layout_1);
            weatherLayout2 = (LinearLayout) mConvertView.findViewById(R.id.weather_layout_2);
            weatherLayout3 = (LinearLayout) mConvertView.findViewById(R.id.weather_layout_3);
            weatherLayout4 = (LinearLayout) mConvertView.findViewById(R.id.weather_layout_4);

            // The slot lists are filled in display order, so list index i matches day i of the
            // weather report.
            tvWeatherDateDown.add((TextView) mConvertView.findViewById(R.id.weather_date_1));
            tvWeatherDateDown.add((TextView) mConvertView.findViewById(R.id.weather_date_2));
            tvWeatherDateDown.add((TextView) mConvertView.findViewById(R.id.weather_date_3));
            tvWeatherDateDown.add((TextView) mConvertView.findViewById(R.id.weather_date_4));

            ivWeatherImageDown.add((ImageView) mConvertView.findViewById(R.id.weather_image_1));
            ivWeatherImageDown.add((ImageView) mConvertView.findViewById(R.id.weather_image_2));
            ivWeatherImageDown.add((ImageView) mConvertView.findViewById(R.id.weather_image_3));
            ivWeatherImageDown.add((ImageView) mConvertView.findViewById(R.id.weather_image_4));

            final ImageView rightIcon = (ImageView) mConvertView.findViewById(R.id.headerRightIcon);
            // On page 1 the header icon shows a small suitcase and flips back to position 0.
            rightIcon.setImageResource(R.drawable.suitcase_small);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FoldableListLayout foldableListLayout = (FoldableListLayout)
                            row.getParent().getParent().getParent();
                    foldableListLayout.scrollToPosition(0);
                }
            });

            cityRatingLayout = mConvertView.findViewById(R.id.city_safe_layout);
            ratingDownload = mConvertView.findViewById(R.id.city_safe_rating);
            destinationNa = mConvertView.findViewById(R.id.trip_city_safe_rating_na);

            // Name, rating and the rating tap handler are all skipped when the card has no
            // destination.
            if (card.destination != null) {
                destinationName.setText(card.destination.name.name.toUpperCase());
                // When a rating index exists, the dial's maximum and progress are rounded to whole
                // numbers. A value of 7.6 out of 10, for example, shows as 8 of 10. Without an
                // index, the dial is hidden and the "not available" text is shown.
                if (card.destination.cityRating.index != null) {
                    ratingDownload.setVisibility(View.VISIBLE);
                    destinationNa.setVisibility(View.GONE);
                    ratingDownload.setMaximum(Math.round(card.destination.cityRating.index.maximum));
                    ratingDownload.setProgress(Math.round(card.destination.cityRating.index.value));
                } else {
                    ratingDownload.setVisibility(View.GONE);
                    destinationNa.setVisibility(View.VISIBLE);
                }

                // A tap picks the first source that has content: a non-empty detail URL opens
                // WebviewActivity with the URL and the override flag, then a description opens an
                // info dialog, and otherwise a dialog says the city information is missing.
                cityRatingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String alertTitle = context.getString(R.string.city_safe);
                        Bundle bundle = new Bundle();
                        String url = card.destination.cityRating.detailUrl;
                        String description = card.destination.cityRating.description;
                        Intent intent;
                        bundle.putString("title_text", context.getString(R.string.city_safe));
                        bundle.putString("ga", "City_Rating");
                        if (!UtilsText.chkNull(url).isEmpty()) {
                            intent = new Intent(context, WebviewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("override_url_loading", true);
                            context.startActivity(intent);
                        } else if (!UtilsText.isEmpty(description))  {
                            UtilsApp.notificationDialog(context, alertTitle,
                                    description,
                                    context.getString(R.string.alert_close)).show();
                        } else {
                            UtilsApp.notificationDialog(context, alertTitle,
                                    context.getString(R.string.alert_info_for_city_missing),
                                    context.getString(R.string.alert_close)).show();
                        }
                    }
                });
            }

            // At least one day is needed. Slots 2 to 4 get listeners only when the report has that
            // many days, so a tap on a slot always refers to a day that exists.
            if (card.weatherReport != null && card.weatherReport.days.size() > 0) {

                weatherLayout1.setOnClickListener(this);
                if (card.weatherReport.days.size() > 1) weatherLayout2.setOnClickListener(this);
                if (card.weatherReport.days.size() > 2) weatherLayout3.setOnClickListener(this);
                if (card.weatherReport.days.size() > 3) weatherLayout4.setOnClickListener(this);

                // Days are compared with today at the start of day in the default time zone,
                // ignoring clock time. For days [yesterday, today, tomorrow], index 1 fills the
                // top panel as well as its own slot.
                DateTime todayDate = new DateTime();
                for (int i = 0; i < card.weatherReport.days.size(); i++) {
                    DateTime weatherDate = new DateTime(card.weatherReport.days.get(i).getDate());
                    Integer resW = MapWeather.searchMap(MapWeather.ForecastMapSmallWhite,
                            card.weatherReport.days.get(i).conditions);
                    Integer resW1 = MapWeather.searchMap(MapWeather.ForecastMapLarge,
                            card.weatherReport.days.get(i).conditions);

                    // A condition with no small icon falls back to the Unknown icon; the large
                    // icon gets the same fallback, but only for today's entry, where it is used.
                    if (resW == null) {
                        resW = MapWeather.ForecastMapSmallWhite
                                .get(WeatherConditions.Unknown);
                    }

                    if (todayDate.withTimeAtStartOfDay().isEqual(weatherDate.withTimeAtStartOfDay())) {
                        if (resW1 == null) {
                            resW1 = MapWeather.ForecastMapLarge
                                    .get(WeatherConditions.Unknown);
                        }

                        weatherForecastTop.setText(card.weatherReport.days
                                .get(i).description.toUpperCase());
                        // The "from" field shows the day's maximum and the "to" field its minimum,
                        // each with a degree sign.
                        weatherTempFrom.setText((card.weatherReport.days
                                .get(i).temperature.maximum) + "\u00b0");
                        weatherTempTo.setText((card.weatherReport.days
                                .get(i).temperature.minimum) + "\u00b0");
                        weatherDateTop.setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());

                        tvWeatherDateDown.get(i).setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());

                        weatherImageTop.setImageResource(resW1);
                        ivWeatherImageDown.get(i).setImageResource(resW);

                    } else {
                        tvWeatherDateDown.get(i).setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());
                        ivWeatherImageDown.get(i).setImageResource(resW);
                    }
                    // the layout only has slots for the first four days
                    if (i == tvWeatherDateDown.size() - 1) break;
                }
            }
        }


        // The returned row is the one just inflated and now held in the static field.
        return mConvertView;
    }

    /**
     * Redraws the top panel with the tapped day. The slot id fixes the day index from 0 to 3, and
     * each case repeats the steps of today's branch in getView: large icon with Unknown fallback,
     * uppercased description, maximum then minimum temperature, and formatted date.
     */
    @Override
    public void onClick(View v) {
        DateTime weatherDate;
        Integer resource;

        // Ids other than the four weather slots fall through the switch and change nothing.
        switch (v.getId()) {
            case R.id.weather_layout_1:
                // Day 0 goes with the first slot; the other cases use indices 1, 2 and 3 in the
                // same way.
                weatherDate = new DateTime(card.weatherReport.days.get(0).getDate());
                resource = MapWeather.searchMap(MapWeather.ForecastMapLarge,
                        card.weatherReport.days.get(0).conditions);
                // Conditions with no large icon show the Unknown icon instead of passing null to
                // setImageResource.
                if (resource == null) {
                    resource = MapWeather.ForecastMapLarge.get(WeatherConditions.Unknown);
                }

                weatherForecastTop.setText(card.weatherReport.days
                        .get(0).description.toUpperCase());
                weatherTempFrom.setText((card.weatherReport.days
                        .get(0).temperature.maximum) + "\u00b0");
                weatherTempTo.setText((card.weatherReport.days
                        .get(0).temperature.minimum) + "\u00b0");
                weatherDateTop.setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());
                weatherImageTop.setImageResource(resource);
                break;
            case R.id.weather_layout_2:
                weatherDate = new DateTime(card.weatherReport.days.get(1).getDate());
                resource = MapWeather.searchMap(MapWeather.ForecastMapLarge,
                        card.weatherReport.days.get(1).conditions);
                if (resource == null) {
                    resource = MapWeather.ForecastMapLarge.get(WeatherConditions.Unknown);
                }

                weatherForecastTop.setText(card.weatherReport.days
                        .get(1).description.toUpperCase());
                weatherTempFrom.setText((card.weatherReport.days
                        .get(1).temperature.maximum) + "\u00b0");
                weatherTempTo.setText((card.weatherReport.days
                        .get(1).temperature.minimum) + "\u00b0");
                weatherDateTop.setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());
                weatherImageTop.setImageResource(resource);
                break;
            case R.id.weather_layout_3:
                weatherDate = new DateTime(card.weatherReport.days.get(2).getDate());
                resource = MapWeather.searchMap(MapWeather.ForecastMapLarge,
                        card.weatherReport.days.get(2).conditions);
                if (resource == null) {
                    resource = MapWeather.ForecastMapLarge.get(WeatherConditions.Unknown);
                }

                weatherForecastTop.setText(card.weatherReport.days
                        .get(2).description.toUpperCase());
                weatherTempFrom.setText((card.weatherReport.days
                        .get(2).temperature.maximum) + "\u00b0");
                weatherTempTo.setText((card.weatherReport.days
                        .get(2).temperature.minimum) + "\u00b0");
                weatherDateTop.setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());
                weatherImageTop.setImageResource(resource);
                break;
            case R.id.weather_layout_4:
                weatherDate = new DateTime(card.weatherReport.days.get(3).getDate());
                resource = MapWeather.searchMap(MapWeather.ForecastMapLarge,
                        card.weatherReport.days.get(3).conditions);
                if (resource == null) {
                    resource = MapWeather.ForecastMapLarge.get(WeatherConditions.Unknown);
                }

                weatherForecastTop.setText(card.weatherReport.days
                        .get(3).description.toUpperCase());
                weatherTempFrom.setText((card.weatherReport.days
                        .get(3).temperature.maximum) + "\u00b0");
                weatherTempTo.setText((card.weatherReport.days
                        .get(3).temperature.minimum) + "\u00b0");
                weatherDateTop.setText(UtilsApp.dtfDateWeather.print(weatherDate).toUpperCase());
                weatherImageTop.setImageResource(resource);
                break;
        }
    }
}
