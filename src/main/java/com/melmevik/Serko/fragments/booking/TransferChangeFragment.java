/*
 * Shows a screen for changing a transfer booking and lets the user phone the booking's agency.
 * onCreate reads the booking id and confirmation from the fragment arguments and stores the
 * hosting activity in a static field. onCreateView then looks up the booking by that id, builds
 * the layout once and wires the call button only when the agency has a phone number. onDestroy
 * clears the static activity if it still points here.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;

public class TransferChangeFragment extends BaseFragment implements View.OnClickListener {

  public static Activity that;
  // Fragment Data Variables
  protected Bundle mBundleData;
  private int bookingId;
  private String confirmation;
  private Booking booking;
  private ViewGroup rootView;
  private Button    btnCallAgent;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    setTitleText(R.string.transfer_change_booking);


    booking = AppApplication.getBookings(false).getBookingById(true, this.bookingId);

    if (booking == null) {
      // With no matching booking the fragment shows no view at all.
      return null;
    }

    // rootView survives view recreation, so the layout is inflated only on the first call.
    if (rootView == null) {
      uiSetup(inflater, container);
    }
    return rootView;
  }

  private void uiSetup(LayoutInflater inflater, ViewGroup container) {
    rootView = (ViewGroup) inflater.inflate(R.layout.fragment_change_transfer, container, false);
    btnCallAgent = (Button)rootView.findViewById(R.id.btn_call_agent);
    ((TextView)rootView.findViewById(R.id.header_title)).setText(confirmation);

    // An empty phone number disables the button, so onClick never dials an empty number.
    if (!UtilsText.isEmpty(booking.agency.phone)) {
      btnCallAgent.setOnClickListener(this);
    } else {
      btnCallAgent.setEnabled(false);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mBundleData = this.getArguments();

    // Missing arguments leave bookingId at 0 and confirmation null, and onCreateView still looks
    // up id 0.
    if (mBundleData == null) {
      return;
    }
    bookingId = mBundleData.getInt("booking_id");
    confirmation = mBundleData.getString("confirmation");
    that = getActivity();
  }

  @Override public void onClick(View v) {
    int viewId = v.getId();

    if (viewId == R.id.btn_call_agent) {
      UtilsApp.makePhoneCall(getActivity(), booking.agency.phone);
    }
  }

  @Override public void onDestroy() {
    // Clears the shared reference only if no other instance has replaced it with a different
    // activity.
    if (that == getActivity()) {
      that = null;
    }
    super.onDestroy();
  }
}
