/*
 * Shows a fare or room-rate rule text under a heading, with a bottom action that is visible only
 * for room-rate rules. newInstance puts the heading, body and flag into the arguments; onCreate
 * reads them and closes the screen when the body is empty. onCreateView builds the views once and
 * sets the bottom view to send a local ACTION_OPEN_HOTEL_DETAILS broadcast before closing, and
 * onViewCreated fills the texts and picks the title from the flag.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;

public class ViewRuleFragment extends BaseFragment
{
  private TextView mHeadingView;
  private TextView mContentView;
  private TextView mBottomView;
  private ViewGroup mRootView;
  private String mTitleText;
  private String mContentText;
  /**
   * Chooses both whether the bottom action is shown and which screen title is used.
   */
  private boolean mIsRoomRateRules;

  public static Fragment newInstance(String headerText, String contentText, boolean isRoomRatesRules)
  {
    Bundle args = new Bundle();
    args.putString("title_text", headerText);
    args.putString("content_text", contentText);
    args.putBoolean("room_rate_rules", isRoomRatesRules);

    Fragment fragment = new ViewRuleFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (getArguments() != null)
    {
      mTitleText = getArguments().getString("title_text");
      mContentText = getArguments().getString("content_text");
      mIsRoomRateRules = getArguments().getBoolean("room_rate_rules");
    }

    // With no rule text there is nothing to display, so the fragment leaves the back stack.
    if (UtilsText.isEmpty(mContentText))
      popBackStack();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    if (mRootView == null)
    {
      mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_view_fare_rule, container, false);
      mHeadingView = mRootView.findViewById(R.id.heading);
      mContentView = mRootView.findViewById(R.id.content);
      mBottomView = mRootView.findViewById(R.id.bottom);

      mBottomView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // The broadcast goes through LocalBroadcastManager, so only receivers inside this app
          // process can react to it and open hotel details before this screen is popped.
          Intent intent = new Intent("ACTION_OPEN_HOTEL_DETAILS");
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

          popBackStack();
        }
      });
    }

    return mRootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Texts are set here rather than at inflation, so they are applied again whenever the cached
    // root view is returned for a recreated view.
    mHeadingView.setText(mTitleText);
    mContentView.setText(mContentText);
    mBottomView.setVisibility(mIsRoomRateRules ? View.VISIBLE : View.GONE);
    setTitleText(mIsRoomRateRules ? R.string.hotel_details_room_rate_rules_title : R.string.flight_fare_rules_title);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }
}
