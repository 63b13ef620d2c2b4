/*
 * Runs the four-digit PIN entry screen, both at login and, when the "lock_screen" argument is
 * true, as a lock screen. Each keypad tap in onClick edits pinCode, and updatePinLayout then
 * enables one indicator per entered digit. At the fourth digit, checkPin compares the entry with
 * the stored "PIN" preference through UtilsApp.checkPassword. A match resets the attempt counter
 * and the lock state, then either finishes the activity or opens TravelActivity. A miss raises the
 * stored PIN_ATTEMPTS count; at three it logs out, and below that it shows a retry dialog that
 * clears the entry.
 */
package com.melmevik.Serko.fragments.authenticate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.util.PrefUtils;

import java.util.ArrayList;

public class PinFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * This fragment's activity, set when it is created.
	 */
	public Activity that;
	private ViewGroup rootView;

	private FrameLayout key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyLogout, keyDel;
	private FrameLayout pinKeyboard;
	/**
	 * The four PIN indicators, in entry order; filled once in onCreateView, and updatePinLayout
	 * indexes them 0 to 3.
	 */
	private ArrayList<View> pinItems = new ArrayList<View>();
	/**
	 * Digits typed so far; reset to empty when a wrong-PIN dialog is cancelled.
	 */
	private String pinCode = "";
	private Animation fadein, animSlideInFromRight;

	/**
	 * lockscreen comes from the "lock_screen" argument and stays false when there are no
	 * arguments. dialogOpened is set when a check starts and cleared when the retry dialog is
	 * cancelled.
	 */
	private boolean lockscreen, dialogOpened = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
			lockscreen = args.getBoolean("lock_screen");
		that = getActivity();
		fadein = AnimationUtils.loadAnimation(that, R.anim.fade_in);
		animSlideInFromRight = AnimationUtils.loadAnimation(that, R.anim.slide_in_from_right);
		// Lock-screen mode uses shorter start offsets (100 and 300 ms instead of 400 and 600), so
		// the PIN view animates in sooner.
		if (!lockscreen) {
			setCurrentScreen("Pin_Login", null);
			fadein.setStartOffset(400);
			animSlideInFromRight.setStartOffset(600);
		} else {
			setCurrentScreen("Pin_Login", null);
			fadein.setStartOffset(100);
			animSlideInFromRight.setStartOffset(300);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating and adding the indicators only when rootView is null keeps pinItems at exactly
		// four entries if the view is requested again.
		if (rootView == null) {
			rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pin, container, false);

			pinKeyboard = (FrameLayout) rootView.findViewById(R.id.pin_keyboard);

			pinItems.add(rootView.findViewById(R.id.pinItem1));
			pinItems.add(rootView.findViewById(R.id.pinItem2));
			pinItems.add(rootView.findViewById(R.id.pinItem3));
			pinItems.add(rootView.findViewById(R.id.pinItem4));
			View pin = rootView.findViewById(R.id.pin);

			key0 = (FrameLayout) rootView.findViewById(R.id.key_0);
			key1 = (FrameLayout) rootView.findViewById(R.id.key_1);
			key2 = (FrameLayout) rootView.findViewById(R.id.key_2);
			key3 = (FrameLayout) rootView.findViewById(R.id.key_3);
			key4 = (FrameLayout) rootView.findViewById(R.id.key_4);
			key5 = (FrameLayout) rootView.findViewById(R.id.key_5);
			key6 = (FrameLayout) rootView.findViewById(R.id.key_6);
			key7 = (FrameLayout) rootView.findViewById(R.id.key_7);
			key8 = (FrameLayout) rootView.findViewById(R.id.key_8);
			key9 = (FrameLayout) rootView.findViewById(R.id.key_9);
			keyLogout = (FrameLayout) rootView.findViewById(R.id.key_logout);
			keyDel = (FrameLayout) rootView.findViewById(R.id.key_del);

			key0.setOnClickListener(this);
			key1.setOnClickListener(this);
			key2.setOnClickListener(this);
			key3.setOnClickListener(this);
			key4.setOnClickListener(this);
			key5.setOnClickListener(this);
			key6.setOnClickListener(this);
			key7.setOnClickListener(this);
			key8.setOnClickListener(this);
			key9.setOnClickListener(this);
			keyLogout.setOnClickListener(this);
			keyDel.setOnClickListener(this);

			pin.startAnimation(animSlideInFromRight);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the keypad once the host activity exists.
		pinKeyboard.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Digits append, delete drops the last digit, and logout sends a logout; every tap then
		// refreshes the indicators.
		switch (v.getId()) {
			case R.id.key_0:
				pinCode += "0";
				break;
			case R.id.key_1:
				pinCode += "1";
				break;
			case R.id.key_2:
				pinCode += "2";
				break;
			case R.id.key_3:
				pinCode += "3";
				break;
			case R.id.key_4:
				pinCode += "4";
				break;
			case R.id.key_5:
				pinCode += "5";
				break;
			case R.id.key_6:
				pinCode += "6";
				break;
			case R.id.key_7:
				pinCode += "7";
				break;
			case R.id.key_8:
				pinCode += "8";
				break;
			case R.id.key_9:
				pinCode += "9";
				break;
			case R.id.key_del:
				// The guard keeps substring from getting a negative end index on an empty PIN, so
				// delete does nothing then.
				if (pinCode.length() > 0)
					pinCode = pinCode.substring(0, pinCode.length() - 1);
				break;
			case R.id.key_logout:
				UtilsApp.sendLogout(getActivity(), false, that.getString(R.string.alert_logged_out_message));
				break;
    		default:
				break;
		}
		updatePinLayout(pinCode.length());

		// Only the exact length 4 triggers a check; for example "123" plus a tap on 4 gives "1234"
		// and calls checkPin.
		if (pinCode.length() == 4) 
			checkPin();		
	}

	private void updatePinLayout(int length) {
		// Indicator j is enabled when more than j digits are entered: length 2 enables items 0 and
		// 1 and disables 2 and 3.
		for (int j = 0; j < 4; j++) {
			if (length > j)
				pinItems.get(j).setEnabled(true);
			else
				pinItems.get(j).setEnabled(false);
		}
	}

	private void checkPin() {
		dialogOpened = true;
		try {
			// Compares the entry with the stored "PIN" preference, which is read with an empty
			// default.
			if (UtilsApp.checkPassword(pinCode, PrefUtils.getStringPreferences("PIN", ""))) {

		     	// A correct PIN resets the failure count to 0.
		     	PrefUtils.putPreferences("PIN_ATTEMPTS", 0);
                UtilsApp.setLocked(that, false);

                // clear the stored lock time
                UtilsApp.setTimeLockinSharedPref(that, null);
				// In lock-screen mode the host activity just finishes; otherwise TravelActivity is
				// opened with FLAG_ACTIVITY_CLEAR_TOP.
				if (lockscreen)
					getActivity().finish();
				else
					mListener.onActivityChange(TravelActivity.class, false, "", Intent.FLAG_ACTIVITY_CLEAR_TOP); // Login successful TravelActivity launching
			} else {
				// The count is stored first and re-read below. With 2 stored, a wrong PIN writes
				// 3, which reaches the limit and logs out instead of showing the dialog.
				int pinAttempts = PrefUtils.getIntPreferences("PIN_ATTEMPTS", 0);
				PrefUtils.putPreferences("PIN_ATTEMPTS", pinAttempts + 1);

				AlertDialog.Builder builder = new AlertDialog.Builder(that);

				builder.setTitle(that.getString(R.string.alert_wrong_pin));
				String message = that.getString(R.string.alert_please_try_again);
				pinAttempts = PrefUtils.getIntPreferences("PIN_ATTEMPTS", 0);
				if (pinAttempts >= 3) {
					message = that.getString(R.string.alert_pin_try_exhausted_must_login);
					UtilsApp.trackGAEvent("Authentication", "Pin_Attempts_Exhausted", "");
					UtilsApp.sendLogout(getActivity(), false, message);
				} else {
					// Copied into an effectively final local so the anonymous cancel listener can
					// capture it.
					int finalPinAttempts = pinAttempts;
					builder.setMessage(message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Cancelling, including through the OK button, reopens input: the flag
                            // clears, the entry empties and every indicator is disabled.
                            dialogOpened = false;
                            pinCode = "";
                            updatePinLayout(pinCode.length());

                            if (finalPinAttempts >= 3)
                                that.finish();
                        }

                    }).setPositiveButton(that.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							// cancel() rather than dismiss() makes the OnCancelListener's reset
							// run for OK too.
							dialog.cancel();
						}

					});
                    AlertDialog alert = builder.create();
					// The dialog is shown only while the activity is not finishing, so it is not
					// attached to a window that is closing.
					if (!that.isFinishing())
						alert.show();
				}
			}

		} catch (Exception e) {
			// Any exception during the check is handled like exhausted attempts: it is tracked
			// with the same event and the user is logged out with an empty message.
			e.printStackTrace();
			UtilsApp.trackGAEvent("Authentication", "Pin_Attempts_Exhausted", "");
			UtilsApp.sendLogout(getActivity(), false, "");
		}

	}

}
