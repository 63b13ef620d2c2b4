/*
 * Builds a two-part side menu whose top and bottom item lists come from string and icon array
 * resources chosen in onCreate by the stored service scope, with an optional premium upgrade entry
 * appended to the top list. Clicks on either list go through selectItem, which remembers the
 * position and list, checks the row and either calls the host activity's scope-specific
 * NavigationDrawerCallbacks method at once or parks the choice in delayedSelection until the
 * drawer's close callback runs it. The host must call setUp before configuration changes or
 * options items reach this fragment, because mDrawerToggle is only created there. While a trip
 * booking is in progress, any selection first asks the user to confirm aborting it.
 */
package com.melmevik.Serko.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.DrawerAdapter;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.views.DrawerItem;

import java.util.ArrayList;

/**
 * Side menu with sliding drawer fragment.
 */
public class DrawerFragment extends Fragment {

    /**
     * Remember last selected position
     */
    private int mCurrentSelectedPosition = 0;

    /**
     * Whether the last selected position belongs to the top list
     */
    private boolean mCurrentSelectedTop = true;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Null until setUp runs; isDrawerOpen, closeDrawer and selectItem check for null, so before
     * setUp they skip all drawer work.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Both list views are created in onCreateView, which runs after onCreate has already called
     * selectItem, so selectItem checks them for null.
     */
    private ListView mDrawerListViewTop;
    private ListView mDrawerListViewBottom;
    /**
     * mDrawerBG fades in with the slide offset while mContainer, the content area, is shifted and
     * shrunk in onDrawerSlide.
     */
    private FrameLayout mDrawerBG;
    private FrameLayout mContainer;

    /**
     * Filled once in onCreate and handed to the adapters in onCreateView; top items are built with
     * flag true and bottom items with false.
     */
    private ArrayList<DrawerItem> drawerItemsTop;
    private ArrayList<DrawerItem> drawerItemsBottom;

    /**
     * The drawer view found by fragmentId in setUp; it is the view opened, closed and queried on
     * mDrawerLayout.
     */
    private View mFragmentContainerView;

    // Selection that is performed once the drawer has closed
    private Pair<Integer, Boolean> delayedSelection;

    public DrawerFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Picks four resource arrays and the initial selection from the service scope, builds both
     * item lists, then calls selectItem so the host learns the starting screen. onAttach has
     * already set mCallbacks, but no drawer exists yet, so only the check-free dispatch part of
     * selectItem runs; a starting position of top 1 would only be parked until the drawer next
     * closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerItemsTop = new ArrayList<>();
        drawerItemsBottom = new ArrayList<>();

        // Resource ids for the item texts and icons of each list, set by the scope branch below.
        int drawerItemsTopSecure = 0;
        int drawerIconsTopSecure = 0;
        int drawerItemsBottomSecure = 0;
        int drawerIconsBottomSecure = 0;

        // Show correct drawer menu items depending on access rights
        if (PrefUtils.getServiceScope() == LoginType.Both) {
            // Set standard drawer layout
            drawerItemsTopSecure = R.array.drawer_items_top_both;
            drawerIconsTopSecure = R.array.drawer_icons_top_both;
            drawerItemsBottomSecure = R.array.drawer_items_bottom_both;
            drawerIconsBottomSecure = R.array.drawer_icons_bottom_both;

            // Switch user position to where they came from
            if (PrefUtils.getServiceCurrent() != null) {

                // Online or the preferSOLHomePage flag wins over Incharge: a current service of
                // Incharge with the flag set still gives position 0, without the flag it gives 3,
                // and any other value keeps 0.
                if (PrefUtils.getServiceCurrent() == LoginType.Online || AppApplication.preferSOLHomePage) {
                    mCurrentSelectedPosition = 0;
                } else if (PrefUtils.getServiceCurrent() == LoginType.Incharge)
                    mCurrentSelectedPosition = 3;
            }
        } else if (PrefUtils.getServiceScope() == LoginType.Incharge) {
            // Show only inCharge drawer layout
            drawerItemsTopSecure = R.array.drawer_items_top_incharge;
            drawerIconsTopSecure = R.array.drawer_icons_top_incharge;
            drawerItemsBottomSecure = R.array.drawer_items_bottom_incharge;
            drawerIconsBottomSecure = R.array.drawer_icons_bottom_incharge;
        } else if (PrefUtils.getServiceScope() == LoginType.Online) {
            // Show only Online drawer layout
            drawerItemsTopSecure = R.array.drawer_items_top_online;
            drawerIconsTopSecure = R.array.drawer_icons_top_online;
            drawerItemsBottomSecure = R.array.drawer_items_bottom_online_only;
            drawerIconsBottomSecure = R.array.drawer_icons_bottom_online_only;
        }

        // A pending offers notification overrides the position chosen above, 4 for Both and 3 for
        // Online; the Incharge scope keeps its position. Clearing the flag makes it apply to one
        // drawer creation only.
        if (AppApplication.offersNotification) {
            // Reset the notification flag and select the matching drawer item
            AppApplication.offersNotification = false;

            if (PrefUtils.getServiceScope() == LoginType.Both) {
                mCurrentSelectedPosition = 4;
            } else if (PrefUtils.getServiceScope() == LoginType.Online) {
                mCurrentSelectedPosition = 3;
            }
        }

        // Cleared on every creation, so the preference only affects the drawer built right after
        // it was set.
        AppApplication.preferSOLHomePage = false;

        // Add top menu items
        String[] itemsTop = getResources().getStringArray(drawerItemsTopSecure);
        TypedArray iconsTop = getResources().obtainTypedArray(drawerIconsTopSecure);

        // Icon entries are read by the same index as the texts; getResourceId yields -1 when an
        // entry at that index is not a resource.
        for (int i = 0; i < itemsTop.length; i++) {
            drawerItemsTop.add(new DrawerItem(itemsTop[i], iconsTop.getResourceId(i, -1), true));
        }
        // TypedArray instances must be recycled after use so the framework can reuse them.
        iconsTop.recycle();

        // If offers feature (Paywall): check if it needs to be added
        if (AppApplication.features.global.hasPaywall) {
            // Only for non-subscribers outside the inCharge-only scope
            if (!AppApplication.isPremiumSubscriber && PrefUtils.getServiceScope() != LoginType.Incharge) {
                // Appended after the scope items, so its position equals the length of the top
                // text array and it never shifts the positions above.
                TypedArray iconPremium = getResources().obtainTypedArray(R.array.drawer_icon_premium);
                drawerItemsTop.add(new DrawerItem(getResources().getString(R.string.drawer_premium_upgrade), iconPremium.getResourceId(0, -1), true));
                iconPremium.recycle();
            }
        }

        // Add bottom menu items
        String[] itemsBottom = getResources().getStringArray(drawerItemsBottomSecure);
        TypedArray iconsBottom = getResources().obtainTypedArray(drawerIconsBottomSecure);

        for (int i = 0; i < itemsBottom.length; i++) {
            drawerItemsBottom.add(new DrawerItem(itemsBottom[i], iconsBottom.getResourceId(i, -1), false));
        }
        iconsBottom.recycle();

        // Runs the dispatch for the initial position; the views and drawer parts are skipped since
        // they are still null.
        selectItem(mCurrentSelectedPosition, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Enabling the options menu is what routes action bar home taps to onOptionsItemSelected
        // and thus to the drawer toggle.
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the two lists from the items prepared in onCreate and the toggle row that shows
        // or hides the bottom list.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(
                R.layout.sidemenu_drawer, container, false);

        // Initialize Top Menu ListView.
        mDrawerListViewTop = (ListView) rootView.findViewById(R.id.top_menu_items);
        mDrawerListViewTop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });

        DrawerAdapter adapterTop = new DrawerAdapter(getActivity(), drawerItemsTop, true);
        mDrawerListViewTop.setAdapter(adapterTop);
        // The top row at the remembered position is checked regardless of mCurrentSelectedTop,
        // while the bottom row is checked only when the remembered selection belongs to the bottom
        // list.
        mDrawerListViewTop.setItemChecked(mCurrentSelectedPosition, true);

        // Initialize Bottom Menu ListView.
        mDrawerListViewBottom = (ListView) rootView.findViewById(R.id.bottom_menu_items);
        mDrawerListViewBottom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, false);
            }
        });

        DrawerAdapter adapterBottom = new DrawerAdapter(getActivity(), drawerItemsBottom, false);
        mDrawerListViewBottom.setAdapter(adapterBottom);
        if (!mCurrentSelectedTop) {
            mDrawerListViewBottom.setItemChecked(mCurrentSelectedPosition, true);
        }

        // Toggle showing the bottom menu
        final TextView menuShowText = (TextView) rootView.findViewById(R.id.menu_show_text);
        LinearLayout menuShowLayout = (LinearLayout) rootView.findViewById(R.id.menu_show_layout);
        // Each tap flips the bottom list between visible and gone and swaps the label between the
        // show-more and show-less strings.
        menuShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerListViewBottom.getVisibility() == View.VISIBLE) {
                    mDrawerListViewBottom.setVisibility(View.GONE);
                    menuShowText.setText(getActivity().getBaseContext().getString(R.string.drawer_show_more));
                } else {
                    mDrawerListViewBottom.setVisibility(View.VISIBLE);
                    menuShowText.setText(getActivity().getBaseContext().getString(R.string.drawer_show_less));
                }

            }

        });

        return rootView;
    }

    /**
     * Fails at attach time with a clear message when the host activity does not implement
     * NavigationDrawerCallbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem, which checks mCallbacks for null, stops dispatching to an
        // activity that is no longer attached.
        mCallbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Lets the toggle update its indicator for the new configuration; mDrawerToggle exists
        // only after setUp.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle returns true when the item is the home button, which opens or closes the
        // drawer; other items fall through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        // Hides the screen title while the drawer content stands for the app as a whole.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * False before setUp because the layout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelectedBoth(int position, boolean itemSelectedTop);

        void onNavigationDrawerItemSelectedIncharge(int position, boolean itemSelectedTop);

        void onNavigationDrawerItemSelectedOnline(int position, boolean itemSelectedTop);
    }

    /**
     * Dispatches to the callback that matches the stored scope; with a scope outside the three
     * checked values nothing is called.
     */
    private void performNavigationDrawerItemSelection(int position, boolean itemSelectedTop) {

        // Show correct items depending on access rights
        if (PrefUtils.getServiceScope() == LoginType.Both)
            mCallbacks.onNavigationDrawerItemSelectedBoth(position, itemSelectedTop);
        else if (PrefUtils.getServiceScope() == LoginType.Incharge)
            mCallbacks.onNavigationDrawerItemSelectedIncharge(position, itemSelectedTop);
        else if (PrefUtils.getServiceScope() == LoginType.Online)
            mCallbacks.onNavigationDrawerItemSelectedOnline(position, itemSelectedTop);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Keeps the drawer view and layout, turns off the dimming scrim, finds the content
        // container and background for the slide effect and builds the toggle.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Scrim color 0 means no darkening overlay; the mDrawerBG fade in onDrawerSlide takes its
        // place.
        mDrawerLayout.setScrimColor(0);
        mContainer = (FrameLayout) mDrawerLayout.findViewById(R.id.fragment_container);
        mDrawerBG = (FrameLayout) mDrawerLayout.findViewById(R.id.drawer_bg);

        // ActionBarDrawerToggle ties together the proper interactions between the navigation drawer and the action bar
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_navigation_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            // Runs a selection parked by selectItem exactly once after the drawer finishes
            // closing, then clears it so a later close does not repeat it.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setActionBarArrowDependingOnFragmentsBackStack();

                if (delayedSelection != null) {
                    performNavigationDrawerItemSelection(delayedSelection.first.intValue(), delayedSelection.second.booleanValue());
                    delayedSelection = null;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                setActionBarArrowDependingOnFragmentsBackStack();
            }

            // Moves the content right by half its width times the offset and shrinks it linearly
            // to 75%; with width 1000 and offset 0.5, translation is 250, multiplier 0.5 and scale
            // 0.75 + 0.25 * 0.5 = 0.875, and at offset 1 it reaches 500 and 0.75.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                float slideX = mContainer.getWidth();

                // Offset 0 or less restores the untouched content and hides the background.
                if (slideOffset <= 0) {
                    mDrawerBG.setAlpha(0);

                    mContainer.setTranslationX(0);
                    mContainer.setScaleX(1);
                    mContainer.setScaleY(1);
                } else if (slideOffset <= 1) {
                    mDrawerBG.setAlpha(slideOffset);

                    mContainer.setTranslationX(slideX * (slideOffset / 2));
                    float multiplier = 1f - Math.abs(slideOffset);
                    float scaleFactor = 0.75f + (1f - 0.75f) * multiplier;
                    mContainer.setScaleX(scaleFactor);
                    mContainer.setScaleY(scaleFactor);
                }
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Keeps the drawer indicator in step with back stack changes made anywhere in the
        // activity.
        getActivity().getSupportFragmentManager()
                .addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        setActionBarArrowDependingOnFragmentsBackStack();
                    }
                });
    }

    /**
     * The drawer indicator shows only at the root level; with any back stack entry, e.g. a count
     * of 1, it is turned off.
     */
    private void setActionBarArrowDependingOnFragmentsBackStack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        boolean rootLevel = fm.getBackStackEntryCount() == 0;

        mDrawerToggle.setDrawerIndicatorEnabled(rootLevel);
    }

    /**
     * When a trip booking is running, shows a confirmation instead; Yes clears the flag, pops the
     * whole back stack and calls selectItem again, which then takes the normal path, while No
     * leaves the state unchanged.
     */
    private void selectItem(final int position, final boolean itemSelectedTop) {

        // If user is creating a trip, ask if they want to abort
        if (AppApplication.userIsBookingTrip) {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getString(R.string.book_trip_abort_booking_title))
                    .setMessage(getString(R.string.book_trip_abort_booking_text))
                    .setNegativeButton(getString(R.string.alert_no), new CancelDialogClickListener())
                    .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppApplication.userIsBookingTrip = false;

                            // Pop until root fragment
                            ((BaseActivity) getActivity()).popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            dialog.cancel();
                            selectItem(position, itemSelectedTop);
                        }
                    });

            alert.show();

        } else {
            // Remembered before dispatch so onCreateView can restore the check; clearing
            // delayedSelection drops any earlier parked choice in favour of this one.
            mCurrentSelectedPosition = position;
            mCurrentSelectedTop = itemSelectedTop;
            delayedSelection = null;

            if (itemSelectedTop) {
                if (mDrawerListViewTop != null) {
                    mDrawerListViewTop.setItemChecked(position, true);
                }
                if (mCallbacks != null) {
                    // Top position 1 is performed once the drawer has closed
                    if (position == 1) {
                        // The callback for this position runs from onDrawerClosed instead of right
                        // away.
                        delayedSelection = new Pair<>(position, true);
                    } else {
                        performNavigationDrawerItemSelection(position, true);
                    }
                }
            } else {
                if (mDrawerListViewBottom != null) {
                    mDrawerListViewBottom.setItemChecked(position, true);
                }
                if (mCallbacks != null) {
                    // Bottom position 0 is performed once the drawer has closed
                    if (position == 0) {
                        // Parked like top position 1, with the progress spinner shown until the
                        // drawer closes and the callback runs.
                        delayedSelection = new Pair<>(position, false);
                        // Show spinner in the meantime
                        AppApplication.ProgressbarVisible(true);
                    } else {
                        performNavigationDrawerItemSelection(position, false);
                    }
                }
            }

            // Closing the drawer is what leads to onDrawerClosed, which runs a parked selection.
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Does nothing before setUp because the layout is still null.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }
}
