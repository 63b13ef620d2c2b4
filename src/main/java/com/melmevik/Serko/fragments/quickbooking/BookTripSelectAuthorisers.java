/*
 * Lets the user choose either an approver or a consultant for the booking being built, depending
 * on which check item is current. onCreate takes the titles and the candidate list from
 * bookingParameter and finds the entry already flagged as selected. The view switches between a
 * field that shows the current choice and a searchable suggestion list. Tapping the field opens
 * the list, and picking an entry records it in bookingParameter and advances the flow with
 * moveNextCheckItem.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionAdapter;
import com.melmevik.Serko.api.Authoriser;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.widget.BookTripFieldView;
import com.melmevik.Serko.widget.SuggestionListView;

import java.util.List;

public class BookTripSelectAuthorisers extends BookTripBaseFragment implements View.OnClickListener {

	private String mTitleText;
	private String mDescriptionText;
	private String mHintText;

	private List<Authoriser> mItems;
	private Authoriser mCurrentItem;
	private BookingCheckItem mCheckItem;

	private View mRootView;
	private BookTripFieldView mSuggestionInput;
	private SuggestionListView mSuggestionListView;
	private SuggestionAdapter mSuggestionAdapter;

	/**
	 * The booking parameter and step position are set directly on the new instance's inherited
	 * fields rather than passed in a Bundle.
	 */
	public static Fragment newInstance(BookingParameter bookingParameter, int position) {
		BookTripSelectAuthorisers fragment = new BookTripSelectAuthorisers();
		fragment.bookingParameter = bookingParameter;
		fragment.currentPosition = position;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCheckItem = getCurrentCheckItem();
		// Any check item other than Approver is handled as the consultant step.
		if (mCheckItem == BookingCheckItem.Approver) {
			mTitleText = getString(R.string.book_trip_authorizer_title);
			mDescriptionText = getString(R.string.book_trip_authorizer);
			mHintText = getString(R.string.book_trip_authorizer_hint);
			mItems = bookingParameter.getApprovers();
		} else {
			mTitleText = getString(R.string.book_trip_consultant_title);
			mDescriptionText = getString(R.string.book_trip_consultant);
			mHintText = getString(R.string.book_trip_consultant_hint);
			mItems = bookingParameter.getConsultants();
		}

		// The first entry with selected set becomes the current choice. If none is flagged,
		// mCurrentItem stays null and the view opens on the suggestion list.
		for (Authoriser auth : mItems) {
			if (auth.selected) { // Current authoriser
				mCurrentItem = auth;
				break;
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitleText(mTitleText);

		// The root view is built only once, so a later onCreateView returns the same views and
		// adapter.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_authorisers, container, false);

			mSuggestionInput = (BookTripFieldView) mRootView.findViewById(R.id.suggestion_input);
			mSuggestionInput.setData(mCurrentItem);
			mSuggestionInput.setTitle(mDescriptionText);
			mSuggestionInput.setHintText(mHintText);
			mSuggestionInput.setOnClickListener(this);

			mSuggestionListView = (SuggestionListView) mRootView.findViewById(R.id.suggestion_listview);
			mSuggestionListView.setTitle(mDescriptionText);
			mSuggestionListView.setHintText(mHintText);

			// The adapter shows the same mItems list that onCreate picked for this step.
			mSuggestionAdapter = new SuggestionAdapter<Authoriser>(getActivity(),
					R.layout.textview_suggestion, mItems, false, false, null);
			mSuggestionListView.setAdapter(mSuggestionAdapter);
			mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					Authoriser item = (Authoriser) adapterView.getItemAtPosition(i);
					selectItem(item);
					mSuggestionInput.setVisibility(View.VISIBLE);
					mSuggestionListView.hideKeyboard();
					mSuggestionListView.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out));
					mSuggestionListView.setVisibility(View.GONE);
				}
			});

			// With an existing choice the field is shown. Without one the list is shown and takes
			// input focus, so the user can start typing right away.
			if (mCurrentItem != null) {
				mSuggestionInput.setVisibility(View.VISIBLE);
				mSuggestionListView.setVisibility(View.GONE);
			} else {
				mSuggestionInput.setVisibility(View.GONE);
				mSuggestionListView.setVisibility(View.VISIBLE);
				mSuggestionListView.requestInputFocus();
			}
		}

		return mRootView;
	}

	@Override
	public void onClick(View view) {
		Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOutAnim.setAnimationListener(fadeoutAnimListener());
		mSuggestionInput.startAnimation(fadeOutAnim);
		mSuggestionInput.setVisibility(View.GONE);
		mSuggestionListView.setVisibility(View.VISIBLE);
		mSuggestionListView.requestInputFocus();
	}

	/**
	 * Saves the item's id through the approver or consultant method that matches mCheckItem.
	 * Because moveNextCheckItem runs at the end, every pick moves the flow on.
	 */
	private void selectItem(Authoriser item) {
		mSuggestionInput.setData(item);
		if (mCheckItem == BookingCheckItem.Approver) {
			bookingParameter.selectApprover(item.id);
		} else {
			bookingParameter.selectConsultant(item.id);
		}
		mCurrentItem = item;

		moveNextCheckItem();
	}

	private Animation.AnimationListener fadeoutAnimListener() {
		return new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};
	}
}
