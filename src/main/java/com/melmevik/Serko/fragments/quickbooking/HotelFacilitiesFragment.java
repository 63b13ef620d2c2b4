/*
 * Displays a hotel's facilities as newline-separated text. Details come from the Serializable
 * "hotel_details" argument set by newInstance. They are replaced whenever a local broadcast
 * "ACTION_UPDATED_HOTEL_DETAILS" delivers a QBItemHotel, whose additionalDetails are then shown.
 * The text is built in updateDetails, which runs once the view exists and again on each broadcast.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.HotelAdditionalDetails;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.fragments.BaseFragment;

public class HotelFacilitiesFragment extends BaseFragment {
    private BroadcastReceiver mReceiver;
    private ViewGroup mRootView;
    private TextView mContent;
    private HotelAdditionalDetails mDetails;

    public static Fragment newInstance(HotelAdditionalDetails details) {
        Bundle b = new Bundle();
        // With null details the key is left out, so mDetails stays null and no text is set.
        if ( details != null )
            b.putSerializable("hotel_details", details);

        HotelFacilitiesFragment f = new HotelFacilitiesFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null )
            mDetails = (HotelAdditionalDetails) getArguments().getSerializable("hotel_details");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept across view re-creation. onViewCreated still rewrites the text
        // each time.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_hotel_facilities, container, false);
            mContent = (TextView) mRootView.findViewById(R.id.content);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateDetails();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered at most once per attachment and removed in onDetach. The broadcast extra
        // under "hotel_details" holds a whole hotel, unlike the argument of the same key, which
        // holds only its details.
        if ( mReceiver == null ) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ( intent.getSerializableExtra("hotel_details") != null ) {
                        QBItemHotel h = (QBItemHotel) intent.getSerializableExtra("hotel_details");
                        // If the new hotel has no additionalDetails, mDetails becomes null and
                        // updateDetails leaves the previous text in place.
                        mDetails = h.additionalDetails;
                        updateDetails();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATED_HOTEL_DETAILS");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if ( mReceiver != null ) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void updateDetails() {
        // Each facility is followed by a newline, so ["Pool", "Gym"] becomes "Pool\nGym\n".
        if ( mDetails != null ) {
            StringBuilder facilities = new StringBuilder();
            for (String f : mDetails.facilities) {
                facilities.append(f + "\n");
            }
            mContent.setText(facilities.toString());
        }
    }
}
