/*
 * Drives one page of a paged preference flow. Depending on the arguments set by create, a page
 * shows a quick-tips screen, a selectable preference list backed by PreferenceAdapter, or a
 * four-digit PIN keypad. List pages load their current choice from the shared static
 * PreferenceActivity.travellerExperience and write the chosen key back in onStop. On the PIN page,
 * each key press appends to pinCode and refreshes the four indicator views, and at four digits
 * checkPin runs a create-then-confirm cycle driven by slide animations before saving the PIN and
 * submitting the preferences. The host is cast to PreferenceActivity throughout and must implement
 * OnFragmentChangeListener.
 */
package com.melmevik.Serko.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.adapters.PreferenceAdapter;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.MapPreference;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferenceFragment extends BaseFragment implements Animation.AnimationListener, View.OnClickListener {

    /**
     * Host activity, shared by every instance of this fragment. It is set in onCreate and cleared
     * in onDestroy only when that host is going away. Most casts to PreferenceActivity read the
     * host through this field rather than getActivity().
     */
    public static Activity that;
    protected OnFragmentChangeListener mListener;
    private PreferenceAdapter adapter;
    private int mPageNumber;
    private boolean mIsPinScreen;
    private TextView keyLogoutText;
    private FrameLayout key0;
    private FrameLayout key1;
    private FrameLayout key2;
    private FrameLayout key3;
    private FrameLayout key4;
    private FrameLayout key5;
    private FrameLayout key6;
    private FrameLayout key7;
    private FrameLayout key8;
    private FrameLayout key9;
    private FrameLayout keyDel;
    private FrameLayout keyLogout;
    private View pin;
    /**
     * First PIN entry, kept while the user types the confirmation. An empty value means the next
     * four digits are the first entry.
     */
    private String pinCreateNew = "";
    /**
     * The four PIN indicator views in display order. updatePinLayout enables the first N of them
     * for N typed digits; the list stays empty on non-PIN pages.
     */
    private ArrayList<View> pinItems = new ArrayList<View>();
    private Animation animSlideOutToLeft;
    private Animation animSlideOutToRight;
    private Animation animSlideInFromRight;
    private Animation animSlideInFromLeft;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * While true, the Next button press is ignored.
     */
    private boolean dialogOpened = false;
    String mGA = "";
    /**
     * Digits typed so far on the PIN screen. checkPin runs when its length reaches exactly four,
     * and onAnimationEnd resets it to empty.
     */
    private String pinCode = "";

    /**
     * Takes the host as the listener. A host lacking OnFragmentChangeListener fails here with a
     * descriptive ClassCastException rather than at the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentChangeListener");
        }
    }

    @Override
    public void onClick(View v) {
        if(mIsPinScreen){
            if(!((PreferenceActivity) that).showSICScreenOnly && adapter != null && PreferenceActivity.travellerExperience.nonPreferredMealTypes != null)
                PreferenceActivity.travellerExperience.nonPreferredMealTypes = adapter.getSelectedList();
        }

        // Each digit key appends its digit. Delete drops the last digit and does nothing when
        // pinCode is empty. Logout calls UtilsApp.sendLogout.
        switch (v.getId()){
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
                if(pinCode.length() > 0){
                    pinCode = pinCode.substring(0, pinCode.length() - 1);
                }
                break;
            case R.id.key_logout:
                UtilsApp.sendLogout(getActivity(),false, "You have been logged out");
                break;
            default:
                break;
        }

        // The indicators are redrawn after every key, delete included, so the filled dots track
        // the current length of pinCode.
        updatePinLayout(pinCode.length());

        // For example, a fourth digit makes the length 4 and triggers checkPin, while a delete
        // that leaves 3 digits does not.
        if(pinCode.length() == 4){
            checkPin();
        }
    }

    /**
     * Stores the page index and the PIN flag in the argument bundle, which Android keeps across
     * fragment recreation; onCreate reads both back.
     */
    public static PreferenceFragment create(int pageNumber, boolean pin) {
        PreferenceFragment fragment = new PreferenceFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putBoolean("is_pin_screen", pin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt("page");
        mIsPinScreen = getArguments().getBoolean("is_pin_screen");
        if(mIsPinScreen){
            setCurrentScreen("Create_Pin", null);
        }
        // Publishes the host through the static field before onCreateView, which casts it to
        // PreferenceActivity.
        that = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = null;

        if (!mIsPinScreen)
        {
            // The quick-tips layout is used for page 5, or for any page when the activity shows
            // only the SIC screen. Other non-PIN pages get the list layout.
            if (((PreferenceActivity)that).showSICScreenOnly || mPageNumber == 5)
            {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.quick_tips, container, false);
                setUpQuickTipsView(rootView);
            } else {
                rootView = (ViewGroup) inflater.inflate(
                        R.layout.viewpager_preference, container, false);
                setUpOtherPreferenceView(rootView);
            }

            ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.imageView);
            // In SIC-only mode every lookup uses index 5, so the background, top text and button
            // text match the quick-tips page. For example, page 2 in normal mode uses
            // Background[2] and the third entry of each string array.
            int bgResId = ((PreferenceActivity) that).showSICScreenOnly? MapPreference.Background[5] : MapPreference.Background[mPageNumber];
            backgroundImage.setImageResource(bgResId);

            TextView textTop = (TextView) rootView.findViewById(R.id.textTop);
            Button btnNext = (Button) rootView.findViewById(R.id.btnNext);

            // textTop and btnNext are null-checked, so a layout without either view is still
            // accepted.
            if (textTop != null) {
                textTop.setTypeface(AppApplication.fonts.getFontGenericLight());
                int index = ((PreferenceActivity) that).showSICScreenOnly ? 5 : mPageNumber;
                String text = getResources().getStringArray(R.array.preference_top_text)[index];
                textTop.setText(text);
            }


            if (btnNext != null) {
                int index = ((PreferenceActivity)that).showSICScreenOnly? 5 : mPageNumber;
                String text = getResources().getStringArray(R.array.preference_button_text)[index];
                btnNext.setText(text);

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no dialog is flagged open, the host advances to the next page with
                        // passAnim false.
                        if (!dialogOpened) {
                            mListener.onNextButtonPressed(false);
                        }
                    }
                });
            }
        } else if(mIsPinScreen){
            // PIN page: it hands the keyboard view to the activity, wires the ten digit keys and
            // delete to this fragment's onClick, and makes the keyboard visible at the end.
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_new_pin, container, false);
            pin = rootView.findViewById(R.id.pin);
            ((PreferenceActivity) getActivity()).pinKeyboard = (FrameLayout) rootView.findViewById(R.id.pin_keyboard);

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
            keyLogoutText = (TextView) rootView.findViewById(R.id.key_logout_text);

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

            keyDel.setOnClickListener(this);

            keyLogoutText.setText("");

            ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.imageView);
            // The PIN page uses background index 6, after the index 5 used by quick tips.
            backgroundImage.setImageResource(MapPreference.Background[6]);

            alertDialogBuilder = new AlertDialog.Builder(that);

            // Two slide-outs and two slide-ins drive the create and confirm transitions. This
            // fragment listens to all four, so onAnimationEnd can tell by identity which one
            // finished.
            animSlideOutToLeft = AnimationUtils.loadAnimation(that, R.anim.slide_out_to_left);
            animSlideOutToRight = AnimationUtils.loadAnimation(that, R.anim.slide_out_to_right);
            animSlideInFromRight = AnimationUtils.loadAnimation(that, R.anim.slide_in_from_right);
            animSlideInFromLeft = AnimationUtils.loadAnimation(that, R.anim.slide_in_from_left);

            animSlideOutToLeft.setAnimationListener(this);
            animSlideOutToRight.setAnimationListener(this);
            animSlideInFromRight.setAnimationListener(this);
            animSlideInFromLeft.setAnimationListener(this);

            // The list is cleared first, so a view rebuilt by the same instance does not append a
            // second set. pinItem1 through pinItem4 is the order in which digits fill.
            pinItems.clear();
            pinItems.add(rootView.findViewById(R.id.pinItem1));
            pinItems.add(rootView.findViewById(R.id.pinItem2));
            pinItems.add(rootView.findViewById(R.id.pinItem3));
            pinItems.add(rootView.findViewById(R.id.pinItem4));

            ((PreferenceActivity) getActivity()).pinKeyboard.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
    
    /**
     * Fills the three tip rows from the first three entries of drawer_items_top_both and places
     * the arrow under the action bar. It then sets the rows by service scope: Both shows all
     * three, Online shows trips and concierge, and Incharge only changes the top text, leaving the
     * rows at their layout visibility.
     */
    private void setUpQuickTipsView(ViewGroup rootView) 
    {
        String[] bottomItems = getResources().getStringArray(R.array.drawer_items_top_both);

        ImageView topArrow = (ImageView) rootView.findViewById(R.id.tips_arrow);
        RelativeLayout actionBarView = (RelativeLayout) rootView.findViewById(R.id.actionbar_view);

        TextView tipsTopText = (TextView) rootView.findViewById(R.id.tips_text_top);

        LinearLayout tipsMyTripLayout = (LinearLayout) rootView.findViewById(R.id.tips_my_trip_layout);
        ImageView tipsMyTripIcon = (ImageView) tipsMyTripLayout.findViewById(R.id.tips_item_icon);
        TextView tipsMyTripText = (TextView) tipsMyTripLayout.findViewById(R.id.tips_item_text);

        tipsMyTripIcon.setImageResource(R.drawable.sidemenu_my_trips);
        tipsMyTripText.setText(bottomItems[0]);

        LinearLayout tipsConciergeLayout = (LinearLayout) rootView.findViewById(R.id.tips_concierge_layout);
        ImageView tipsConciergeIcon = (ImageView) tipsConciergeLayout.findViewById(R.id.tips_item_icon);
        TextView tipsConciergeText = (TextView) tipsConciergeLayout.findViewById(R.id.tips_item_text);

        tipsConciergeIcon.setImageResource(R.drawable.sidemenu_travel_concierge);
        tipsConciergeText.setText(bottomItems[1]);

        LinearLayout tipsInChargeLayout = (LinearLayout) rootView.findViewById(R.id.tips_incharge_layout);
        ImageView tipsInChargeIcon = (ImageView) tipsInChargeLayout.findViewById(R.id.tips_item_icon);
        TextView tipsInChargeText = (TextView) tipsInChargeLayout.findViewById(R.id.tips_item_text);

        tipsInChargeIcon.setImageResource(R.drawable.sidemenu_expense_manager);
        tipsInChargeText.setText(bottomItems[2]);

        // measure(0, 0) passes UNSPECIFIED specs, so the action bar view has a measured height
        // before layout. The arrow gets 10dp of left padding, and its top padding is that height
        // minus 10dp. For example, at density 2.0, 10dp is 20px, so a 112px bar gives a top
        // padding of 92.
        actionBarView.measure(0, 0);
        topArrow.setPadding((int)getDpFromPx(10), actionBarView.getMeasuredHeight() - (int) getDpFromPx(10), 0, 0);


        if(PrefUtils.getServiceScope() == LoginType.Both){
            tipsMyTripLayout.setVisibility(View.VISIBLE);
            tipsConciergeLayout.setVisibility(View.VISIBLE);
            tipsInChargeLayout.setVisibility(View.VISIBLE);
            tipsTopText.setText(that.getString(R.string.preference_quick_tips_top));
        }else if(PrefUtils.getServiceScope() == LoginType.Incharge){
            tipsTopText.setText(that.getString(R.string.preference_quick_tips_top_incharge));
        }else if (PrefUtils.getServiceScope() == LoginType.Online){
            tipsMyTripLayout.setVisibility(View.VISIBLE);
            tipsConciergeLayout.setVisibility(View.VISIBLE);
            tipsTopText.setText(that.getString(R.string.preference_quick_tips_top));
        }
    }

    /**
     * Converts a value in dp to pixels for the current display density, rounded to a whole number.
     */
    private float getDpFromPx(float dp) {
        // The added 0.5 rounds before truncation: 10dp at density 1.5 gives 15.5, which becomes
        // 15.
        return (int) (dp * that.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Pages 1 to 4 each get an adapter over their MapPreference options, preselected from the
     * matching travellerExperience field. Pages 1 to 3 are single-choice with a tick icon, and
     * page 3 uses the smaller item layout. Page 4, meal types, is multi-choice with a cross icon.
     * Any other page number leaves adapter null and the list without an adapter.
     */
    private void setUpOtherPreferenceView(ViewGroup rootView) 
    {
        ListView mListView = (ListView) rootView.findViewById(R.id.listPreference);

        if (mListView != null) {

            switch (mPageNumber) {
                case 1:
                    adapter = new PreferenceAdapter(that, MapPreference.PreferredTransport, R.layout.viewpager_preference_item, R.drawable.circle_white_tick, false);
                    adapter.setSelected(new ArrayList<String>(Arrays.asList(PreferenceActivity.travellerExperience.preferredTransport)));
                    mListView.setOnItemClickListener(new PreferenceAdapter.OnPreferenceClick());
                    break;
                case 2:
                    adapter = new PreferenceAdapter(that, MapPreference.Rating, R.layout.viewpager_preference_item, R.drawable.circle_white_tick, false);
                    adapter.setSelected(new ArrayList<String>(Arrays.asList(PreferenceActivity.travellerExperience.experienceRating)));
                    mListView.setOnItemClickListener(new PreferenceAdapter.OnPreferenceClick());
                    break;
                case 3:
                    adapter = new PreferenceAdapter(that, MapPreference.OnTimePreference, R.layout.viewpager_preference_item_sm, R.drawable.circle_white_tick, false);
                    adapter.setSelected(new ArrayList<String>(Arrays.asList(PreferenceActivity.travellerExperience.onTimePreference)));
                    mListView.setOnItemClickListener(new PreferenceAdapter.OnPreferenceClick());
                    break;
                case 4:
                    adapter = new PreferenceAdapter(that, MapPreference.NonPreferredMealTypes, R.layout.viewpager_preference_item, R.drawable.preference_accept_cross, false);
                    // Meal types are not written back in onStop, which handles only pages 1 to 3.
                    adapter.setSelected(new ArrayList<>(Arrays.asList(PreferenceActivity.travellerExperience.nonPreferredMealTypes)));
                    mListView.setOnItemClickListener(new PreferenceAdapter.OnMultiPreferenceClick());
                    break;
                default:
                    break;
            }   

            if (adapter != null)
                mListView.setAdapter(adapter);
        }
    }

    /**
     * Two-step create and confirm. For example, entering 1234 stores it and slides left to the
     * confirm prompt. Entering 1243 next clears the stored entry, shows a mismatch toast and
     * slides right to start over. Entering 1234 a second time saves
     * UtilsApp.encryptPassword("1234") under "PIN", tracks the event and submits the preference
     * data.
     */
    private void checkPin(){

        if(pinCode.length() == 4){

            // An empty stored entry means this is the first of the two entries.
            if(pinCreateNew.equals("")){
                pinCreateNew = pinCode.toString();
                pin.startAnimation(animSlideOutToLeft);
            }
            else if(!pinCreateNew.equals(pinCode)){
                pinCreateNew = "";

                Toast.makeText(that, that.getString(R.string.alert_pin_mismatch), Toast.LENGTH_SHORT).show();
                pin.startAnimation(animSlideOutToRight);
            }
            else {
                PrefUtils.putPreferences("PIN", UtilsApp.encryptPassword(pinCreateNew));
                Toast.makeText(that, that.getString(R.string.alert_pin_created), Toast.LENGTH_SHORT).show();
                UtilsApp.trackGAEvent("Authentication", "Pin_Created", "");
                ((PreferenceActivity)that).submitPreferenceData();
            }
        }
    }
    
    /**
     * Re-syncs the indicators with any digits still held in pinCode when the fragment starts
     * again. On list pages updatePinLayout returns at once because pinItems is empty.
     */
    @Override
    public void onStart() 
    {
        super.onStart();

        if(pinCode != null)
            updatePinLayout(pinCode.length());
    }
    
    /**
     * Before the page stops, this writes the selected option's key back for pages 1 to 3, so
     * leaving a page commits its choice. It is skipped in SIC-only mode, when there is no adapter,
     * or when nothing is selected.
     */
    @Override
    public void onStop() {
        if (!((PreferenceActivity)that).showSICScreenOnly && adapter != null && adapter.getSelected() != null)
        {
            switch (mPageNumber) {
                case 1:
                    PreferenceActivity.travellerExperience.preferredTransport = adapter.getSelected().getKey();
                    break;
                case 2:
                    PreferenceActivity.travellerExperience.experienceRating = adapter.getSelected().getKey();
                    break;
                case 3:
                    PreferenceActivity.travellerExperience.onTimePreference = adapter.getSelected().getKey();
                    break;  
                default:
                    break;
            }   
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points at this fragment's own host and that
        // host is finishing or being recreated. A host that is staying keeps its reference.
        Activity activity = getActivity();
        if (activity != null && that == activity && (activity.isFinishing() || activity.isChangingConfigurations()))
            that = null;
        super.onDestroy();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs after a slide-out. A left slide means the first entry was taken, so the action bar
     * shows the confirm prompt. A right slide means a mismatch, so it shows the create prompt
     * again. In both cases pinCode and the indicators are cleared and the pin view slides back in
     * from the opposite side. Slide-in endings do nothing. Back support is shown when the activity
     * has more than one preference page.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        boolean hasSub = ((PreferenceActivity) that).numPrefPages > 1;
        if(animation == animSlideOutToLeft){
            mListener.onShowActionBar(((AppCompatActivity)that).getSupportActionBar(), true, hasSub, that.getString(R.string.preference_confirm_pin), -1);
            pinCode = "";
            updatePinLayout(pinCode.length());
            pin.startAnimation(animSlideInFromRight);
        } else if (animation == animSlideOutToRight) {

            mListener.onShowActionBar(((AppCompatActivity)that).getSupportActionBar(), true, hasSub, that.getString(R.string.preference_create_pin), -1);
            pinCode = "";
            updatePinLayout(pinCode.length());

            pin.startAnimation(animSlideInFromLeft);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Indicator i is enabled when digitCount > i. For example, 2 digits enable items 0 and 1 and
     * disable items 2 and 3. The loop assumes exactly four indicators once any have been
     * collected.
     */
    private void updatePinLayout(int digitCount){

        if(pinItems.size() == 0)
            return;

        for (int i = 0; i < 4; i++) {
            if(digitCount > i){
                pinItems.get(i).setEnabled(true);
            }else{
                pinItems.get(i).setEnabled(false);
            }
        }
    }

    /**
     * Callbacks the host implements: advancing to the next page, and showing or hiding the action
     * bar with back support, title text and a back-button resource. The PIN page passes -1 for
     * that resource.
     */
    public interface OnFragmentChangeListener {
        void onNextButtonPressed(boolean passAnim);
        void onShowActionBar(ActionBar mActionBar, boolean isShow, boolean backSup, String pinText, int backButtonResid);
    }


}
