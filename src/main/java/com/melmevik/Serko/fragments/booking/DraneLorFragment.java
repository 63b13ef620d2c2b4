/*
 * Renders a rating screen for one flight from two serialized arguments: a flight leg and a rating
 * object. newInstance packs both into the fragment arguments. onCreate reads them back and leaves
 * the screen if either is missing. onCreateView inflates the layout once and caches its views, and
 * onViewCreated fills them. When the rating has two or more legs, a segment control lets the user
 * pick a leg, and refreshAmenitiesLayout rebuilds the amenity rows for that leg through the two
 * addAmenityItem overloads.
 */
package com.melmevik.Serko.fragments.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.dranelor.sdk.RHScoreDisplayType;
import com.dranelor.sdk.DranelorScoreView;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Amenity;
import com.melmevik.Serko.api.FlightLeg;
import com.melmevik.Serko.api.QBHappyRating;
import com.melmevik.Serko.api.RatingLegAmenities;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.segment.SegmentControl;
import com.squareup.picasso.Picasso;

/**
 * Shows the Dranelor score, amenity and speed descriptors, and per-leg amenities for one flight.
 */
public class DraneLorFragment extends BaseFragment {

    /**
     * Kept across view recreation so the layout is inflated, and its child views looked up, only
     * on the first onCreateView.
     */
    private ViewGroup rootView;
    private FlightLeg flightLeg;
    private QBHappyRating happyRating;
    private ViewGroup amenitiesLayout;
    private ImageView flightIcon;
    private ImageView dranelorBlocked;
    private TextView airlineName;
    private TextView flightDescription;
    private TextView flightNumber;
    private TextView flightAmenity;
    private TextView flightSpeed;
    private SegmentControl flightLegs;
    private DranelorScoreView dranelor;

    /**
     * Both values are stored as Serializable under the keys "flight" and "rating", which are the
     * keys onCreate reads back.
     */
    public static DraneLorFragment newInstance(final FlightLeg flightLeg, final QBHappyRating happyRating) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("flight", flightLeg);
        bundle.putSerializable("rating", happyRating);
        DraneLorFragment fragment = new DraneLorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            flightLeg = (FlightLeg) getArguments().getSerializable("flight");
            happyRating = (QBHappyRating) getArguments().getSerializable("rating");
        }

        // If either value is absent, whether because there are no arguments or a key is missing,
        // the fragment pops itself off the back stack.
        if (flightLeg == null || happyRating == null) {
            popBackStack();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.dranelor_score);

        // On a later onCreateView, for example when returning from the back stack, the cached root
        // and its views are returned unchanged.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_route_happy, container, false);
            flightIcon = (ImageView) rootView.findViewById(R.id.flight_icon);
            dranelorBlocked = (ImageView) rootView.findViewById(R.id.dranelor_blocked);
            airlineName = (TextView) rootView.findViewById(R.id.airline_name);
            flightDescription = (TextView) rootView.findViewById(R.id.flight_description);
            flightNumber = (TextView) rootView.findViewById(R.id.flight_number);
            flightAmenity = (TextView) rootView.findViewById(R.id.flight_amenity);
            flightSpeed = (TextView) rootView.findViewById(R.id.flight_speed);
            flightLegs = (SegmentControl) rootView.findViewById(R.id.flight_legs);
            amenitiesLayout = (ViewGroup) rootView.findViewById(R.id.amenities_layout);
            dranelor = (DranelorScoreView) rootView.findViewById(R.id.dranelor);
            dranelor.setDisplayType(RHScoreDisplayType.EMOTICON);
            dranelor.setFontSize(27);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Flight icon
        if (flightLeg.airlineImageUrl != null) {
            // Picasso loads the image asynchronously into the icon; with a null URL the icon keeps
            // whatever the layout sets.
            Picasso.get().load(UtilsApp.buildImageUrl(flightLeg.airlineImageUrl)).into(flightIcon);
        }

        // Airline name
        airlineName.setText(UtilsText.chkNull(flightLeg.airline.name));

        // Flight description
        String start = "";
        String end = "";

        try {
            // Leg ids are split on "-": the origin is the part before the dash in the first leg,
            // and the destination is the part after it in the last leg. For legs "AKL-SYD" and
            // "SYD-LAX" this gives AKL and LAX. An id without a dash makes index 1 throw, which
            // leaves end empty.
            start = happyRating.legs.get(0).id.split("-")[0];
            end = happyRating.legs.get(happyRating.legs.size() - 1).id.split("-")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            // Keeps whatever codes were read before the malformed id.
        } finally {
            flightDescription.setText(getString(R.string.flight_from_to, start, end));
        }
        // This call replaces the text set in the finally block, so the view ends up showing the
        // depart and arrive airport codes of flightLeg.
        flightDescription.setText(getString(R.string.flight_from_to, flightLeg.departAirport.code, flightLeg.arriveAirport.code));

        String num = flightLeg.flightNumber;
        // The stop count is the number of legs minus one: three legs give the stop-over text with
        // 2, while one leg, or none, gives the non-stop text.
        String formatted = (happyRating.legs.size() > 1)
                ? getString(R.string.flight_stop_over, num, happyRating.legs.size() - 1)
                : getString(R.string.flight_none_stop, num);
        flightNumber.setText(formatted);

        // Feature gate: when allowed, the score value is set and the blocked image is hidden;
        // otherwise the score view is hidden and the blocked image is shown in its place.
        if (UtilsApp.featureActionable(null, AppApplication.features.myTrips.flightDetails.draneLor)) {
            // DraneLorScore
            dranelor.setScoreValue(happyRating.rating.index.value);
            dranelorBlocked.setVisibility(View.GONE);

        } else {
            // DraneLorScore
            dranelor.setVisibility(View.GONE);
            dranelorBlocked.setVisibility(View.VISIBLE);
        }

        // Flight amenity
        flightAmenity.setText(happyRating.amenity.descriptor);

        // Flight speed
        flightSpeed.setText(happyRating.speed.descriptor);

        // Flight legs
        if (happyRating.legs.size() < 2) {
            // A single leg needs no picker, so the segment control is hidden and only the first
            // leg's amenities are shown.
            flightLegs.setVisibility(View.GONE);
        } else {
            flightLegs.setVisibility(View.VISIBLE);
            flightLegs.setSegmentCount(happyRating.legs.size());
            flightLegs.setOnChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    // checkedId is used directly as the index into legs, so the segment at
                    // position i has to report i for the matching leg's amenities to load.
                    refreshAmenitiesLayout(amenitiesLayout, happyRating.legs.get(checkedId));
                }
            });

            for (int i = 0; i < happyRating.legs.size(); i++) {
                String label = "";
                try {
                    String id = happyRating.legs.get(i).id;
                    // The label is the arrival code after the dash; a malformed id without a dash
                    // leaves the label empty.
                    String segment = id.split("-")[1];
                    label = segment;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Keeps the empty label for a malformed id.
                } finally {
                    // Every leg except the last is wrapped in the via text; for "AKL-SYD" and
                    // "SYD-LAX" the segments read as via SYD, then LAX.
                    if (i < happyRating.legs.size() - 1) {
                        label = getString(R.string.flight_via, label);
                    }

                    flightLegs.setSegmentText(i, label);
                }
            }
        }

        // Amenities layout
        refreshAmenitiesLayout(amenitiesLayout, happyRating.legs.get(0));
    }

    private void addAmenityItem(final ViewGroup layout, @DrawableRes int icon, String text) {
        // The row is inflated without a parent and then attached to the given layout by addView.
        View amenityItem = LayoutInflater.from(getActivity()).inflate(R.layout.feature_item, null, false);
        ImageView featureIcon = (ImageView) amenityItem.findViewById(R.id.feature_icon);
        TextView featureText = (TextView) amenityItem.findViewById(R.id.feature_text);
        featureIcon.setImageResource(icon);
        featureText.setText(text);
        layout.addView(amenityItem);
    }

    private void addAmenityItem(final ViewGroup layout, final String category, final String name) {
        // Amenity icon
        @DrawableRes int amenityImage = 0;
        // The amenity code is matched case-insensitively to a grey icon; a code not in this list
        // leaves the resource id at 0.
        if (category.equalsIgnoreCase("AddOn")) {
            amenityImage = R.drawable.grey_question_mark;
        } else if (category.equalsIgnoreCase("Aircraft")) {
            amenityImage = R.drawable.grey_plane;
        } else if (category.equalsIgnoreCase("Entertainment")) {
            amenityImage = R.drawable.grey_entertainment;
        } else if (category.equalsIgnoreCase("FreshFood")) {
            amenityImage = R.drawable.grey_meal;
        } else if (category.equalsIgnoreCase("Power")) {
            amenityImage = R.drawable.grey_plug;
        } else if (category.equalsIgnoreCase("Seating")) {
            amenityImage = R.drawable.grey_seat;
        } else if (category.equalsIgnoreCase("Suitcase")) {
            amenityImage = R.drawable.grey_suitcase;
        } else if (category.equalsIgnoreCase("WiFi")) {
            amenityImage = R.drawable.grey_wifi;
        }

        // Add amenity
        addAmenityItem(layout, amenityImage, name);
    }

    private void refreshAmenitiesLayout(final ViewGroup layout, final RatingLegAmenities legAmenities) {
        // The layout is cleared first so that switching legs replaces the rows instead of
        // appending to them; a null leg or a null amenity list leaves it empty.
        layout.removeAllViews();

        // Verify if leg has amenities
        if (legAmenities == null || legAmenities.amenities == null) {
            return;
        }

        // Add each amenity
        for (Amenity amenity : legAmenities.amenities) {
            // The amenity code picks the icon and the name becomes the row text.
            addAmenityItem(layout, amenity.code, amenity.name);
        }
    }

}
