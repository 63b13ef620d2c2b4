/*
 * Runs a home screen with three collapsible sections: the user's pending expenses, expenses to
 * approve and itineraries to approve. Each section is filled by an RxJava request through
 * ApiClient, cached in CacheUtils and handed to an inner listener, and cached or locally stored
 * data is used offline. At most one section is open at a time, recorded in selectedItem, which
 * decides the list, checkboxes and id lists that approve, reject, sort and submit act on. A
 * connectivity receiver restyles the approval sections and uploads a stored offline expense; new
 * expenses start from the camera, a cached JPEG or a widget receipt.
 */
package com.melmevik.Serko.fragments.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.CameraActivity;
import com.melmevik.Serko.adapters.InchargeExpenseApprovalAdapter;
import com.melmevik.Serko.adapters.InchargeItineraryApprovalAdapter;
import com.melmevik.Serko.adapters.InchargePendingExpenseAdapter;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.ConfirmApprovalActionClickListener;
import com.melmevik.Serko.clicklisteners.ConfirmInPolicyApprovalClickListener;
import com.melmevik.Serko.clicklisteners.InchargeApprovalClickListener;
import com.melmevik.Serko.comparators.ExpenseApprovalListComparator;
import com.melmevik.Serko.comparators.ItineraryApprovalListComparator;
import com.melmevik.Serko.comparators.PendingExpenseListComparator;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.InchargeCheckCache;
import com.melmevik.Serko.core.SuffixFileFilter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.database.model.DbUserDetails;
import com.melmevik.Serko.database.utils.UtilsData;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.incharge.InchargeExpenseApprovalFragment;
import com.melmevik.Serko.fragments.incharge.InchargeItineraryApprovalFragment;
import com.melmevik.Serko.fragments.incharge.InchargePendingExpenseFragment;
import com.melmevik.Serko.fragments.incharge.InchargeRejectReasonFragment;
import com.melmevik.Serko.incharge_api.ExpenseApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ExpenseConfiguration;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerSubmitValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerValue;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummary;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummaryList;
import com.melmevik.Serko.incharge_api.PendingExpenseSummaryList;
import com.melmevik.Serko.incharge_api.ReferenceValue;
import com.melmevik.Serko.incharge_api.enums.ApprovalType;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;
import com.melmevik.Serko.incharge_api.enums.InvoiceCaptureMethod;
import com.melmevik.Serko.incharge_api.enums.OrderType;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;
import com.melmevik.Serko.incharge_api.enums.UserType;
import com.melmevik.Serko.incharge_api.requests.ExpenseApproveReqObj;
import com.melmevik.Serko.incharge_api.requests.ExpensePostReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryApproveReqObj;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.network.InchargeHomeListener;
import com.melmevik.Serko.network.InchargeMultipleExpenseApprovalListener;
import com.melmevik.Serko.network.InchargeMultipleItineraryApprovalListener;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSaveExpenseRequestListener;
import com.melmevik.Serko.network.InchargeSingleExpenseApprovalListener;
import com.melmevik.Serko.network.InchargeSingleItineraryApprovalListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Every child screen and dialog this class opens is handed this instance as its listener: approval
 * detail fragments, the reject-reason fragment, the pending expense form, the confirmation dialogs
 * and the approval request listeners. The overriding methods below are the entry points for those
 * callbacks, and most of them act on whichever approval section selectedItem names.
 */
public class InchargeFragment extends BaseFragment implements View.OnClickListener,
        ConfirmApprovalActionClickListener.ExpenseApprovalActionConfirmListener,
        ConfirmInPolicyApprovalClickListener.ApprovalInPolicyConfirmListener, InchargeApprovalClickListener,
        InchargeRefreshListListener, InchargeHomeListener {

    /**
     * Set from getActivity() in onCreate, and every later call in this class uses it as the
     * Context and BaseActivity.
     */
    private Activity that;

    /**
     * Inflated once per fragment instance and reused, so onCreateView returns the same tree after
     * a child fragment is popped and every view field below stays bound to it.
     */
    private ViewGroup rootView;
    private View headerView;
    /**
     * Non-selectable footer added to the pending expense list each time that list is expanded.
     */
    private View spacerView;

    /**
     * Holds the add-expense button. populateAddExpenseBtn shows it only to claimant user types and
     * only while no approval list is open; expanding either approval list hides it.
     */
    private FrameLayout layoutAddExpense;
    private Button btnAddExpense;

    /**
     * Made visible by onLoadHomeData on its non-widget path and by onRefreshList, so a widget
     * launch goes to the new expense form without showing the home lists.
     */
    private LinearLayout mainLayout;

    /**
     * Label inside the order menu item. It shows DATE or NAME for the open approval list, and a
     * tap cycles that list's sort. It stays null until onCreateOptionsMenu has run.
     */
    public TextView orderTypeText;
    /**
     * Four pull-to-refresh containers. Each one is wired by setUpPullToRefreshLayout to
     * callRefreshDetails, and setRefreshComplete stops whichever of them are still refreshing.
     */
    private PullToRefreshLayout ptrPendingExpenseLayout;
    private PullToRefreshLayout ptrPendingExpenseListLayout;
    private PullToRefreshLayout ptrItineraryApprovalLayout;
    private PullToRefreshLayout ptrExpenseApprovalLayout;

    /**
     * Ids of the items ticked for rejection or approval, kept separately for each approval
     * section. The values are item ids, not list positions. They are filled by the adapter
     * callbacks and by approve-all or reject-all, emptied by clearAllApprovalSelections, and sent
     * by onSubmitClicked.
     */
    private ArrayList<Integer> itineraryCheckedRejectItems;
    private ArrayList<Integer> itineraryCheckedApproveItems;
    private ArrayList<Integer> expenseCheckedRejectItems;
    private ArrayList<Integer> expenseCheckedApproveItems;

    private LinearLayout pendingExpenseLayout;
    private LinearLayout expenseApprovalLayout;
    private LinearLayout itineraryApprovalLayout;

    /**
     * Tappable header rows of the three sections. A tap toggles that section's list, and offline
     * mode gives the two approval rows the offline background colour.
     */
    private LinearLayout pendingExpenseSectionLayout;
    private LinearLayout itineraryApprovalSectionLayout;
    private LinearLayout expenseApprovalSectionLayout;

    /**
     * Expanded bodies of the sections. Their visibility is the state that callRefreshDetails,
     * onSubmitClicked and populateAddExpenseBtn read to find out which section is open.
     */
    private LinearLayout pendingExpenseListLayout;
    private LinearLayout itineraryApprovalListLayout;
    private LinearLayout expenseApprovalListLayout;

    /**
     * These swap places with the section progress bars. A count row is hidden while its section's
     * request runs, and setRefreshComplete shows it again.
     */
    private LinearLayout pendingExpenseCountLayout;
    private LinearLayout itineraryApprovalCountLayout;
    private LinearLayout expenseApprovalCountLayout;

    /**
     * Arrows that rotationOpen and rotationClose turn as a section expands or collapses; offline
     * mode also drops the two approval arrows to half alpha.
     */
    private ImageView expenseApprovalArrow;
    private ImageView itineraryApprovalArrow;
    public TextView expenseApprovalCount;
    public TextView itineraryApprovalsCount;
    private TextView expenseApprovalTitle;
    private TextView itineraryApprovalTitle;

    /**
     * Footer buttons of the two approval lists. All four report to onClick, and the visible list
     * decides which section Submit acts on.
     */
    private Button expenseApprovalBtnClear;
    private Button expenseApprovalBtnSubmit;
    private Button itineraryApprovalBtnClear;
    private Button itineraryApprovalBtnSubmit;

    private ImageView pendingExpenseArrow;
    private TextView pendingExpenseTitle;

    /**
     * Clear and submit bar of each approval list. updateFooterDisplay shows it only while the open
     * section has at least one ticked id.
     */
    public LinearLayout expenseApprovalSubmitFooter;
    public LinearLayout itineraryApprovalSubmitFooter;

    public TextView pendingExpenseCount;
    /**
     * Backing list of the pending expense adapter. It holds stored offline records merged with
     * server summaries, sorted by PendingExpenseListComparator, and its size is the count shown in
     * the section header.
     */
    private ArrayList<DbPendingExpense> pendingExpenseItemDbList;

    /**
     * Backing lists of the two approval adapters. Each response replaces them, and they are then
     * sorted by that section's current order. Ids in the checked lists refer to entries here.
     */
    private ArrayList<ExpensesApprovalDetail> expenseApprovalList;
    private ArrayList<ItineraryApprovalSummary> itineraryApprovalList;
    /**
     * Expenses read from the local database by requestPendingExpenses. They are merged into
     * pendingExpenseItemDbList before every sort, whether the server answers or not.
     */
    private ArrayList<DbPendingExpense> offlineExpenseDbList;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the fragment's whole
     * lifetime, not only while the fragment is on screen.
     */
    private BroadcastReceiver mNetworkStateIntentReceiver;
    private IntentFilter mNetworkStateChangedFilter;

    /**
     * Each adapter is recreated every time its list expands and is null before that;
     * clearAllApprovalSelections uses the null to skip a section that was never opened.
     */
    private InchargeExpenseApprovalAdapter expenseApprovalAdapter;
    private InchargeItineraryApprovalAdapter itineraryApprovalAdapter;
    public CheckBox itineraryApprovalRejectCheckBox;
    public CheckBox itineraryApprovalApproveCheckBox;
    public CheckBox expenseApprovalRejectCheckBox;
    public CheckBox expenseApprovalApproveCheckBox;
    private ListView listPendingExpense;
    private ListView listItineraryApproval;
    private ListView listExpenseApproval;
    /**
     * Shared by every confirmation dialog this class builds; only the latest builder and dialog
     * are kept.
     */
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    /**
     * Loaded once in onCreate. slideup animates a list body as it appears, and the two rotations
     * turn the section arrows open and closed.
     */
    private Animation slideup;
    private Animation rotationOpen;
    private Animation rotationClose;
    /**
     * Current sort of each approval list. Both start at Date, and each tap on the menu label flips
     * the open list between Date and Name.
     */
    private OrderType currentExpenseApprovalOrderType;
    private OrderType currentItineraryApprovalOrderType;
    private ImageView pendingExpenseIcon;
    private ImageView itineraryApprovalIcon;
    private ImageView expenseApprovalIcon;

    /**
     * Set in onCreateOptionsMenu. The approval expand and collapse methods toggle its visibility,
     * so they rely on the options menu having been created first.
     */
    private MenuItem orderMenuItem;
    private ProgressBar pendingExpenseProgressBar;
    private ProgressBar itineraryApprovalProgressBar;
    private ProgressBar expenseApprovalProgressBar;
    /**
     * Each flag is true from the start of a section's network request until its listener reports
     * success or failure. Pull-to-refresh and the section header taps are refused with a toast
     * while the relevant flag is set.
     */
    private boolean isPendingExpenseLoading;
    private boolean isItineraryApprovalLoading;
    private boolean isExpenseApprovalLoading;

    /**
     * Static, so all instances of this class share it. onCreate resets it to false and
     * onActivityCreated sets it to true, so the launch extras are handled only once for each
     * creation.
     */
    private static boolean dataLoaded;
    /**
     * Latest configuration delivered through requestConfiguration. It is passed on to every
     * pending expense form this class opens.
     */
    private ExpenseConfiguration mExpenseConfiguration;
    /**
     * Read from the launch extras. When true, onLoadHomeData goes straight to a new expense, and
     * onClickNewExpense clears it once the form opens.
     */
    private boolean openedByWidget = false;
    /** The receipt captured from the widget, if any; onClickNewExpense hands it to the form once. */
    private String widgetInvoicePath;
    /**
     * Which section is open: NONE, EXPENSE_PENDING, EXPENSE_APPROVAL or ITINERARY_APPROVAL. Most
     * handlers switch on it, and any value other than the two approval ones leaves approve, reject
     * and sort handling untouched.
     */
    private SummaryItem selectedItem;
    /**
     * Alpha values for the approval arrows and icons: half-transparent while offline and fully
     * opaque once connectivity returns.
     */
    private static final float SEMI_TRANSPARENT_VALUE = 0.5f;
    private static final float NORMAL_OPAQUE_VALUE = 1f;

    /**************************** INITIALIZE FRAGMENT ************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else because the animations, the receiver registration and the
        // currency error handling below all use it as their Context.
        that = getActivity();

        // Both approval lists start sorted by date; the order menu label cycles from here.
        currentExpenseApprovalOrderType = OrderType.Date;
        currentItineraryApprovalOrderType = OrderType.Date;

        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
        rotationOpen = AnimationUtils.loadAnimation(that, R.anim.rotate_0_to_90_degree);
        rotationClose = AnimationUtils.loadAnimation(that, R.anim.rotate_90_to_0_degree);

        pendingExpenseItemDbList = new ArrayList<>();
        offlineExpenseDbList = new ArrayList<>();
        expenseApprovalList = new ArrayList<>();
        itineraryApprovalList = new ArrayList<>();

        expenseCheckedApproveItems = new ArrayList<>();
        expenseCheckedRejectItems = new ArrayList<>();

        itineraryCheckedApproveItems = new ArrayList<>();
        itineraryCheckedRejectItems = new ArrayList<>();

        // Connectivity changes let the approval sections switch between online and offline styling
        // without a reload.
        mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Reset on each creation so that onActivityCreated processes the launch extras for this
        // new instance.
        dataLoaded = false;

        // No section is open at start, so handlers that switch on the selected item do nothing
        // until a list expands.
        setSelectedItem(SummaryItem.NONE);

        // Any connectivity broadcast re-runs updateViewForOfflineMode. When the network is back,
        // that method also starts an upload of stored offline expenses.
        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    updateViewForOfflineMode();
                }
            }
        };
        that.registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);

        // Currencies are fetched at most once per process while the fetch succeeds. The result
        // goes into the static CacheUtils.currencies, and the request is skipped while that field
        // holds a value. A failure goes to processErrorResponse and leaves the field null, so the
        // next onCreate tries again.
        if (CacheUtils.currencies == null) {
            final GeneralRequestListener<Currencies> listener = new GeneralRequestListener<Currencies>() {
                @Override
                public void onRequestFailure(Throwable throwable) {
                    Log.e("" + this.getClass().getName(), "OnRequestFailure");
                    UtilsApp.processErrorResponse(that, throwable);
                }

                @Override
                public void onRequestSuccess(Currencies objectResponse) {
                    Log.e(this.getClass().getName(), "Currencies returned : " + objectResponse.items.size());
                }
            };

            // Observable.just(true).flatMap defers the API call until subscription.
            // compose(ApiClient.mySchedulers()) applies the project's threading to the call and
            // its result, and addDisposable registers the subscription with the base fragment.
            // Every request in this class follows this same shape.
            addDisposable(Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getCurrencies())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(currencies -> {
                        CacheUtils.currencies = currencies;
                        listener.onRequestSuccess(CacheUtils.currencies);
                    }, throwable -> listener.onRequestFailure(throwable)));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only on a fresh start. A restored state or an earlier pass skips the extras
        // handling, so a notification is not acted on twice.
        if (savedInstanceState == null && !dataLoaded) {
            dataLoaded = true;
            // Extras left on the host activity by a notification or widget launch. They are set to
            // null below, so no later pass can act on them again.
            if (((BaseActivity) that).notificationExtras != null) {//from notification
                openedByWidget = ((BaseActivity) that).notificationExtras.getBoolean("from_widget");
                widgetInvoicePath = ((BaseActivity) that).notificationExtras.getString("new_invoice_path");
                if (!openedByWidget) {
                    String notificationData = ((BaseActivity) that).notificationExtras.getString("data");
                    // The payload is a bracketed list such as "[type, 42]". The brackets are
                    // stripped and the text is split on commas, so part 0 is the type string and
                    // part 1 the item id. With fewer than two parts nothing opens, and a
                    // non-numeric id makes parseInt throw.
                    String[] notificationDataParts = notificationData.replace("[", "").replace("]", "").split(",");

                    if (notificationDataParts.length >= 2) {
                        String notificationTypeString = notificationDataParts[0].trim();
                        Integer itemId = Integer.parseInt(notificationDataParts[1].trim());

                        SummaryItem notificationType;

                        // Both itinerary notification types open the itinerary approval screen. An
                        // unmatched type gives null, which matches no branch in
                        // onExpenseItemClicked: online nothing opens, and offline the itinerary
                        // toast shows.
                        if (notificationTypeString.equals(NotificationTypes.ExpenseApprovalPending.getStringValue()))
                            notificationType = SummaryItem.EXPENSE_APPROVAL;
                        else if (notificationTypeString.equals(NotificationTypes.ItineraryApprovalPending.getStringValue()))
                            notificationType = SummaryItem.ITINERARY_APPROVAL;
                        else if (notificationTypeString.equals(NotificationTypes.ItineraryApprovalUrgent.getStringValue()))
                            notificationType = SummaryItem.ITINERARY_APPROVAL;
                        else if (notificationTypeString.equals(NotificationTypes.ExpenseSubmitFailed.getStringValue()))
                            notificationType = SummaryItem.EXPENSE_SUBMIT_FAILED;
                        else
                            notificationType = null;

                        onExpenseItemClicked(notificationType, itemId);
                    }

                }
                ((BaseActivity) that).notificationExtras = null;
            } else {
                //clean up the external cache directory
                if ((that.getExternalCacheDir()) != null) {
                    // Only launches without notification extras reach this branch. A failed clean
                    // is logged and startup carries on, and any JPEG left in the cache directory
                    // can later be picked up by onClickNewExpense as a receipt.
                    try {
                        UtilsApp.cleanDirectory(that.getExternalCacheDir());
                    } catch (IOException e) {
                        Log.e("resetLocalData", that.getString(R.string.alert_error_couldnt_clean_cache_dir) + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set on every call, including when the cached view tree is returned after a
        // child screen is popped.
        setTitleText(that.getString(R.string.incharge_title));

        // Inflation and view lookup happen once per instance. Later calls, for example after
        // returning from a child fragment, return the same tree with its expanded sections and
        // ticks intact.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.incharge_main, container, false);
            Fonts.decorateViews(rootView);

            //footer view shared by the expense and itinerary approval lists
            headerView = inflater.inflate(R.layout.fragment_trip_header, null, false);

            spacerView = inflater.inflate(R.layout.incharge_fragment_spacer, null);
            // Must run before the pull-to-refresh lookups, because the pending list's container is
            // searched inside pendingExpenseLayout, which initViews assigns.
            initViews();
            // Enables onCreateOptionsMenu, which creates orderMenuItem and orderTypeText for the
            // approval lists.
            setHasOptionsMenu(true);

            ptrPendingExpenseLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_pending_expense_layout);
            ptrPendingExpenseListLayout = (PullToRefreshLayout) pendingExpenseLayout.findViewById(R.id.ptr_pending_expense_list_layout);
            ptrExpenseApprovalLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_expense_approval_layout);
            ptrItineraryApprovalLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_itinerary_approval_layout);

            setUpPullToRefreshLayout(ptrPendingExpenseLayout);
            setUpPullToRefreshLayout(ptrPendingExpenseListLayout);
            setUpPullToRefreshLayout(ptrExpenseApprovalLayout);
            setUpPullToRefreshLayout(ptrItineraryApprovalLayout);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //reuse the cached profile if it is less than an hour old
        long timeNow = Calendar.getInstance().getTimeInMillis();
        long cacheStartTime = PrefUtils.getLongPreferences("EXPENSE_PROFILE_TIMESTAMP", 0L);
        long fromLastTimeSpent = timeNow - cacheStartTime;

        // 3600000 ms is one hour, and a stored timestamp of 0 means none was saved, so the cache
        // check runs. Example: a profile stamped at 1,000,000 ms with the time now 4,000,000 ms
        // gives 3,000,000 ms, which is under the limit, so the stored profile is used and the home
        // data loads at once.
        if (AppApplication.getInchargeProfile() != null && cacheStartTime != 0L && fromLastTimeSpent < 3600000L) {
            onLoadHomeData();
        } else {
            // Cache check that receives this fragment as its listener; onLoadHomeData is this
            // class's entry point for loaded home data.
            InchargeCheckCache inchargeCheckCache = new InchargeCheckCache(that, this);
            inchargeCheckCache.execute();
        }

        // Re-syncs the expense approve-all and reject-all checkboxes with the kept id lists. Both
        // calls do nothing unless the expense approval section is the open one.
        resetApproveAllSelections(expenseCheckedApproveItems);
        resetRejectAllSelections(expenseCheckedRejectItems);

        // Re-applies the open rotation to the arrow of any section left expanded when the fragment
        // comes back.
        rotateArrowSection();
        // Pull-to-refresh is wired again on every resume as well as in onCreateView.
        setUpPullToRefreshLayout(ptrPendingExpenseLayout);
        setUpPullToRefreshLayout(ptrPendingExpenseListLayout);
        setUpPullToRefreshLayout(ptrExpenseApprovalLayout);
        setUpPullToRefreshLayout(ptrItineraryApprovalLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is caught and logged so that destruction completes.
            that.unregisterReceiver(mNetworkStateIntentReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("InchargeFragment", "onDestroy():Unable to unregisterReceiver");
        }
    }

    @Override
    public void onRefreshList(boolean shouldGoBack) {
        // Called after a child screen finishes. The home layout is shown, the add button is
        // re-evaluated and every visible list is reloaded.
        mainLayout.setVisibility(View.VISIBLE);
        populateAddExpenseBtn();
        callRefreshDetails();

        // When asked, sets the host's pop flag to true and pops the back stack so the user returns
        // to this screen.
        if (shouldGoBack) {
            ((BaseActivity) that).mInchargeShouldPopFragment = true;
            popBackStack();
        }
    }

    @Override
    public void onRefreshOfflineExpenses(DbPendingExpense dbPendingExpense, ExpenseActionType actionType) {
        // Updates the in-memory list without a network round trip. EDIT swaps the record that has
        // the same offline id for the new one, appending it unsorted; SAVE appends; DELETE removes
        // the match. Each change inside the loop is followed at once by break, so iteration stops
        // before the modified list is read again.
        switch (actionType) {
            case EDIT:
                for (DbPendingExpense pendingExpense : pendingExpenseItemDbList) {
                    if (pendingExpense.getOfflineId() == dbPendingExpense.getOfflineId()) {
                        pendingExpenseItemDbList.remove(pendingExpense);
                        pendingExpenseItemDbList.add(dbPendingExpense);
                        break;
                    }
                }
                break;
            case SAVE:
                pendingExpenseItemDbList.add(dbPendingExpense);
                break;
            case DELETE:
                DbPendingExpense expenseToDelete = null;
                for (DbPendingExpense pendingExpense : pendingExpenseItemDbList) {
                    if (pendingExpense.getOfflineId() == dbPendingExpense.getOfflineId()) {
                        expenseToDelete = pendingExpense;
                        break;
                    }
                }

                if (expenseToDelete != null)
                    pendingExpenseItemDbList.remove(expenseToDelete);
                break;
        }

        // The count is refreshed and the list is rebuilt and expanded, which also marks the
        // pending section as the selected one.
        pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));
        expandPendingExpenseList();
    }

    @Override
    public void onRefreshSynData(DbPendingExpense dbPendingExpense, boolean shouldExitToDashboard) {
        Log.i("InchargeFragment", "onRefreshSynData");
        // Starts another upload pass over the stored offline expenses on a background thread.
        new SyncLocalExpensesToServer().execute();
        // Deletes the temporary JPEG folder that the upload task wrote for this expense; its path
        // is the external cache directory path with the offline id appended.
        File oldCacheDir = new File(that.getExternalCacheDir() + String.valueOf(dbPendingExpense.getOfflineId()));

        if (oldCacheDir.exists())
            UtilsApp.deleteDir(oldCacheDir);

        // Marks the in-memory copy as synced and gives it the server id, so a later tap opens the
        // form with that id.
        for (DbPendingExpense pendingExpense : pendingExpenseItemDbList) {
            if (pendingExpense.getOfflineId() == dbPendingExpense.getOfflineId()) {
                pendingExpense.setSynced(true);
                pendingExpense.setId(dbPendingExpense.getId());

                pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));
                expandPendingExpenseList();
                break;
            }
        }

        if (shouldExitToDashboard) {
            ((BaseActivity) that).mInchargeShouldPopFragment = true;
            popBackStack();
        }
    }

    @Override
    public void onRefreshCallRejectItems() {
        // Sends only the rejections of the open approval section, with an empty approve list.
        // submitCheckedItems then goes straight to the reject-reason screen with the
        // pending-approval refresh flag set. With no reject ids, nothing happens.
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:
                ArrayList<Integer> emptyList = new ArrayList<>();
                submitCheckedItems(emptyList, expenseCheckedRejectItems, true, true);
                break;

            case ITINERARY_APPROVAL:
                //code to reject approvals
                ArrayList<Integer> emptyList2 = new ArrayList<>();
                submitCheckedItems(emptyList2, itineraryCheckedRejectItems, false, true);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order, menu);
        orderMenuItem = menu.findItem(R.id.action_order);
        orderTypeText = (TextView) orderMenuItem.getActionView().findViewById(R.id.txt_order);
        // Each tap flips the open approval list's sort between Date and Name, re-sorts its backing
        // list and re-expands it, which rebuilds the adapter with the kept ticks. With no approval
        // section open, the tap does nothing.
        orderTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderType orderType;
                switch (getSelectedItem()) {
                    case EXPENSE_APPROVAL:
                        orderType = setNextExpenseApprovalSortType();
                        Collections.sort(expenseApprovalList, new ExpenseApprovalListComparator(orderType));
                        expandExpenseApprovalList();
                        break;

                    case ITINERARY_APPROVAL:
                        clearExpiredItineraries(); //cleans expired itineraries on reorder
                        orderType = setNextItineraryApprovalSortType();
                        Collections.sort(itineraryApprovalList, new ItineraryApprovalListComparator(orderType));
                        expandItineraryApprovalList();
                        break;
                }
            }
        });

        // The order item is shown only while an approval list is open, labelled with that list's
        // current order.
        if (getSelectedItem().equals(SummaryItem.EXPENSE_APPROVAL)) {
            orderMenuItem.setVisible(true);
            setMenuOrderText(currentExpenseApprovalOrderType);
        } else if (getSelectedItem().equals(SummaryItem.ITINERARY_APPROVAL)) {
            orderMenuItem.setVisible(true);
            setMenuOrderText(currentItineraryApprovalOrderType);
        } else {
            orderMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Both approval footers and both checkbox pairs share these ids and this single handler.
        // Which section they act on comes from selectedItem or from which list body is visible,
        // not from the view that was clicked.
        switch (v.getId()) {
            case R.id.approveCheckBox:
                onApproveAllClicked();
                break;

            case R.id.rejectCheckBox:
                onRejectAllClicked();
                break;

            case R.id.btnClear:
                clearAllApprovalSelections();
                break;
            case R.id.btnSubmit:
                onSubmitClicked();
                break;
            case R.id.btn_add_expense:
                onClickNewExpense();
                break;
        }
    }

    @Override
    public void onLoadHomeData() {
        // Without a profile there is no user type to choose sections by, so nothing loads.
        if (AppApplication.getInchargeProfile() == null) {
            return;
        }

        // A widget launch skips the home lists. Configuration is requested first, so a cached
        // configuration is already stored when onClickNewExpense opens the form.
        if (openedByWidget) {
            requestConfiguration();
            onClickNewExpense();
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            populateAddExpenseBtn();
            requestPendingExpenses(false);
            requestConfiguration();

            // The approval sections are loaded and shown only for approver types; claimant-only
            // users and users with no account have them hidden.
            if (getUserType() == UserType.APPROVER_AND_CLAIMANT || getUserType() == UserType.APPROVER_ONLY) {
                requestExpenseApprovals(false);
                requestItineraryApprovals(false);
                expenseApprovalLayout.setVisibility(View.VISIBLE);
                itineraryApprovalLayout.setVisibility(View.VISIBLE);
            } else if ((getUserType() == UserType.CLAIMANT_ONLY || getUserType() == UserType.A_NOBODY)) {
                expenseApprovalLayout.setVisibility(View.GONE);
                itineraryApprovalLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onApproveSelected(ArrayList<Integer> approveItemsIndex) {

        // The callback's list replaces the kept ids rather than being merged with them. The
        // approve-all box is then ticked only when the counts match: 3 ids against 3 items checks
        // it, and 2 against 3 clears it.
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:

                expenseCheckedApproveItems.clear();
                expenseCheckedApproveItems.addAll(approveItemsIndex);

                resetApproveAllSelections(expenseCheckedApproveItems);

                break;

            case ITINERARY_APPROVAL:
                itineraryCheckedApproveItems.clear();
                itineraryCheckedApproveItems.addAll(approveItemsIndex);

                resetApproveAllSelections(itineraryCheckedApproveItems);

                break;
        }
        // Shows or hides the submit bar according to whether anything is now ticked in the open
        // section.
        updateFooterDisplay();
    }

    @Override
    public void onRejectSelected(ArrayList<Integer> rejectItemsIndex) {

        // Mirror of onApproveSelected for the reject ids and the reject-all box.
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:

                expenseCheckedRejectItems.clear();
                expenseCheckedRejectItems.addAll(rejectItemsIndex);

                resetRejectAllSelections(expenseCheckedRejectItems);

                break;

            case ITINERARY_APPROVAL:
                itineraryCheckedRejectItems.clear();
                itineraryCheckedRejectItems.addAll(rejectItemsIndex);

                resetRejectAllSelections(itineraryCheckedRejectItems);

                break;
        }
        updateFooterDisplay();
    }

    @Override
    public void onApproveAllConfirmed() {
        // Clears approvals and rejections alike first, so approving everything drops any earlier
        // rejections in that section.
        clearAllApprovalSelections();
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:

                // Every id in the backing list becomes an approval. The approve box is then ticked
                // and given the approve colour, while the reject box returns to the label colour.
                for (int i = 0; i < expenseApprovalList.size(); i++) {
                    Integer id = expenseApprovalList.get(i).id;
                    expenseCheckedApproveItems.add(id);
                }

                expenseApprovalApproveCheckBox.setChecked(true);
                expenseApprovalRejectCheckBox.setChecked(false);
                expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.btn_approve));
                expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));

                expenseApprovalAdapter.setAllSelectedApproveItems(expenseCheckedApproveItems);
                break;

            case ITINERARY_APPROVAL:
                for (int i = 0; i < itineraryApprovalList.size(); i++) {
                    Integer id = itineraryApprovalList.get(i).id;
                    itineraryCheckedApproveItems.add(id);
                }
                itineraryApprovalAdapter.setAllSelectedApproveItems(itineraryCheckedApproveItems);
                itineraryApprovalApproveCheckBox.setChecked(true);
                itineraryApprovalRejectCheckBox.setChecked(false);
                itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.btn_approve));
                itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                break;
        }

        updateFooterDisplay();
    }

    @Override
    public void onRejectAllConfirmed() {
        // Same as approve-all but in reverse: all selections are cleared, every id becomes a
        // rejection and the reject box is ticked and coloured.
        clearAllApprovalSelections();
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:
                for (int i = 0; i < expenseApprovalList.size(); i++) {
                    Integer id = expenseApprovalList.get(i).id;
                    expenseCheckedRejectItems.add(id);
                }

                expenseApprovalApproveCheckBox.setChecked(false);
                expenseApprovalRejectCheckBox.setChecked(true);
                expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.btn_reject));

                expenseApprovalAdapter.setAllSelectedRejectItems(expenseCheckedRejectItems);
                break;

            case ITINERARY_APPROVAL:
                for (int i = 0; i < itineraryApprovalList.size(); i++) {
                    Integer id = itineraryApprovalList.get(i).id;
                    itineraryCheckedRejectItems.add(id);
                }

                itineraryApprovalApproveCheckBox.setChecked(false);
                itineraryApprovalRejectCheckBox.setChecked(true);
                itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.btn_reject));

                itineraryApprovalAdapter.setAllSelectedRejectItems(itineraryCheckedRejectItems);
                break;
        }

        updateFooterDisplay();
    }

    @Override
    public void onInPolicySubmissionConfirmed(ArrayList<Integer> approveItemsIndex, boolean hasRejectItems) {
        // The dialogs built in submitCheckedItems and showInPolicyAlert attach
        // ConfirmInPolicyApprovalClickListener with either the full approve list or only the
        // in-policy subset. This method sends whichever ids arrive.
        inPolicyApprovalsOnlyRequest(approveItemsIndex, hasRejectItems);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // CAMERA_REQUEST is the request code onClickNewExpense uses to start CameraActivity. Cancelled
        // captures fall through and nothing opens.
        if (requestCode == Const.Keys.CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // Opens the new expense form. The captured image path is passed on only when the
                // camera result carries one; otherwise the form gets no path.
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_new_expense", true);

                if (data.hasExtra("new_invoice_path"))
                    bundle.putString("new_invoice_path", data.getStringExtra("new_invoice_path"));

                InchargePendingExpenseFragment fragment = new InchargePendingExpenseFragment();
                commonOpenInchargePendingExpenseFragment(fragment, bundle);


            }
        }
    }

    /**
     * Shared launch path for the pending expense form. It clears the host's pop flag, attaches the
     * arguments and both listeners, and passes the current configuration, which is still null if
     * none has arrived yet.
     */
    private void commonOpenInchargePendingExpenseFragment(InchargePendingExpenseFragment fragment, Bundle bundle) {
        ((BaseActivity) that).mInchargeShouldPopFragment = false;
        fragment.setArguments(bundle);
        fragment.setRefreshListener(this);
        fragment.setHomeDataListener(this);
        fragment.mExpenseConfiguration = mExpenseConfiguration;

        replaceFragment(fragment, null, true, true);
    }

    /**
     * Switches the approval sections between normal and offline styling: background colour, text
     * colour and half alpha on arrows and icons. It also enables or disables the submit button of
     * the open approval section. It touches the views directly, so it relies on initViews having
     * run.
     */
    private void updateViewForOfflineMode() {
        if (UtilsNetwork.isNetworkAvailable(that)) {

            if (getSelectedItem() == SummaryItem.EXPENSE_APPROVAL) {
                expenseApprovalBtnSubmit.setEnabled(true);
            } else if (getSelectedItem() == SummaryItem.ITINERARY_APPROVAL) {
                itineraryApprovalBtnSubmit.setEnabled(true);
            }
            //areas of section
            itineraryApprovalSectionLayout.setBackgroundColor(that.getResources().getColor(R.color.incharge_main_item));
            expenseApprovalSectionLayout.setBackgroundColor(that.getResources().getColor(R.color.incharge_main_item));

            //text (title and count)
            expenseApprovalTitle.setTextColor(that.getResources().getColor(R.color.text_standard));
            itineraryApprovalTitle.setTextColor(that.getResources().getColor(R.color.text_standard));
            expenseApprovalCount.setTextColor(that.getResources().getColor(R.color.text_standard));
            itineraryApprovalsCount.setTextColor(that.getResources().getColor(R.color.text_standard));

            //images
            expenseApprovalArrow.setAlpha(NORMAL_OPAQUE_VALUE);
            itineraryApprovalArrow.setAlpha(NORMAL_OPAQUE_VALUE);
            expenseApprovalIcon.setAlpha(NORMAL_OPAQUE_VALUE);
            itineraryApprovalIcon.setAlpha(NORMAL_OPAQUE_VALUE);

            // Regaining the network also pushes a stored offline expense to the server.
            new SyncLocalExpensesToServer().execute();

        } else {
            if (getSelectedItem() == SummaryItem.EXPENSE_APPROVAL) {
                expenseApprovalBtnSubmit.setEnabled(false);
            } else if (getSelectedItem() == SummaryItem.ITINERARY_APPROVAL) {
                itineraryApprovalBtnSubmit.setEnabled(false);
            }


            itineraryApprovalSectionLayout.setBackgroundColor(that.getResources().getColor(R.color.incharge_main_item_offline));
            expenseApprovalSectionLayout.setBackgroundColor(that.getResources().getColor(R.color.incharge_main_item_offline));

            //text (title and count)
            expenseApprovalTitle.setTextColor(that.getResources().getColor(R.color.text_offline));
            itineraryApprovalTitle.setTextColor(that.getResources().getColor(R.color.text_offline));
            expenseApprovalCount.setTextColor(that.getResources().getColor(R.color.text_offline));
            itineraryApprovalsCount.setTextColor(that.getResources().getColor(R.color.text_offline));

            //images
            expenseApprovalArrow.setAlpha(SEMI_TRANSPARENT_VALUE);
            itineraryApprovalArrow.setAlpha(SEMI_TRANSPARENT_VALUE);
            expenseApprovalIcon.setAlpha(SEMI_TRANSPARENT_VALUE);
            itineraryApprovalIcon.setAlpha(SEMI_TRANSPARENT_VALUE);
        }
    }

    /**
     * All three sections reuse one row layout, so each section's widgets are found by the same ids
     * inside its own container. The approve-all and reject-all checkboxes and the footer buttons
     * send their clicks to onClick, and each section header toggles its own list.
     */
    private void initViews() {
        mainLayout = (LinearLayout) rootView.findViewById(R.id.incharge_main_layout);

        pendingExpenseLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_pending_expense_layout);
        pendingExpenseIcon = (ImageView) pendingExpenseLayout.findViewById(R.id.incharge_main_icon);
        pendingExpenseTitle = (TextView) pendingExpenseLayout.findViewById(R.id.incharge_main_title);
        pendingExpenseArrow = (ImageView) pendingExpenseLayout.findViewById(R.id.incharge_main_arrow);
        pendingExpenseCount = (TextView) pendingExpenseLayout.findViewById(R.id.incharge_main_count);
        pendingExpenseProgressBar = (ProgressBar) pendingExpenseLayout.findViewById(com.melmevik.Serko.R.id.progress_bar);
        pendingExpenseCountLayout = (LinearLayout) pendingExpenseLayout.findViewById(R.id.incharge_main_count_layout);

        pendingExpenseIcon.setImageResource(R.drawable.incharge_outline_icon);
        pendingExpenseTitle.setText(that.getString(R.string.my_expenses_title));
        pendingExpenseListLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_pending_expense_list);

        pendingExpenseSectionLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_main_section_layout);
        pendingExpenseSectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPendingExpenseList();
            }
        });

        // Add Expense Layout
        layoutAddExpense = (FrameLayout) rootView.findViewById(R.id.layout_add_expense);
        btnAddExpense = (Button) rootView.findViewById(R.id.btn_add_expense);
        // The add button goes through onClick to onClickNewExpense.
        btnAddExpense.setOnClickListener(this);

        // Expense approval Section
        expenseApprovalLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_expense_approval_layout);
        expenseApprovalIcon = (ImageView) expenseApprovalLayout.findViewById(R.id.incharge_main_icon);
        expenseApprovalTitle = (TextView) expenseApprovalLayout.findViewById(R.id.incharge_main_title);
        expenseApprovalArrow = (ImageView) expenseApprovalLayout.findViewById(R.id.incharge_main_arrow);

        expenseApprovalIcon.setImageResource(R.drawable.incharge_approval_logo);
        expenseApprovalTitle.setText(that.getString(R.string.expense_approvals_title));
        expenseApprovalListLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_expense_approval_list);
        expenseApprovalCount = (TextView) expenseApprovalLayout.findViewById(R.id.incharge_main_count);
        expenseApprovalProgressBar = (ProgressBar) expenseApprovalLayout.findViewById(R.id.progress_bar);
        expenseApprovalCountLayout = (LinearLayout) expenseApprovalLayout.findViewById(R.id.incharge_main_count_layout);

        expenseApprovalSubmitFooter = (LinearLayout) expenseApprovalLayout.findViewById(R.id.submit_footer);
        expenseApprovalBtnClear = (Button) expenseApprovalSubmitFooter.findViewById(R.id.btnClear);
        expenseApprovalBtnSubmit = (Button) expenseApprovalSubmitFooter.findViewById(R.id.btnSubmit);
        expenseApprovalBtnClear.setOnClickListener(this);
        expenseApprovalBtnSubmit.setOnClickListener(this);

        // The all-checkboxes sit inside the list body rather than the header row, so they are
        // visible only while that list is expanded.
        expenseApprovalRejectCheckBox = (CheckBox) expenseApprovalListLayout.findViewById(R.id.rejectCheckBox);
        expenseApprovalApproveCheckBox = (CheckBox) expenseApprovalListLayout.findViewById(R.id.approveCheckBox);
        expenseApprovalRejectCheckBox.setOnClickListener(this);
        expenseApprovalApproveCheckBox.setOnClickListener(this);

        expenseApprovalSectionLayout = (LinearLayout) expenseApprovalLayout.findViewById(R.id.incharge_main_section_layout);
        expenseApprovalSectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickExpenseApprovalList();
            }
        });

        // Itinerary Approval Section
        itineraryApprovalLayout = (LinearLayout) mainLayout.findViewById(R.id.incharge_itinerary_approval_layout);
        itineraryApprovalIcon = (ImageView) itineraryApprovalLayout.findViewById(R.id.incharge_main_icon);
        itineraryApprovalTitle = (TextView) itineraryApprovalLayout.findViewById(R.id.incharge_main_title);
        itineraryApprovalArrow = (ImageView) itineraryApprovalLayout.findViewById(R.id.incharge_main_arrow);
        itineraryApprovalsCount = (TextView) itineraryApprovalLayout.findViewById(R.id.incharge_main_count);
        itineraryApprovalProgressBar = (ProgressBar) itineraryApprovalLayout.findViewById(com.melmevik.Serko.R.id.progress_bar);
        itineraryApprovalCountLayout = (LinearLayout) itineraryApprovalLayout.findViewById(R.id.incharge_main_count_layout);

        itineraryApprovalIcon.setImageResource(R.drawable.incharge_plane_outline_icon);
        itineraryApprovalTitle.setText(that.getString(R.string.itinerary_approvals_title));
        itineraryApprovalListLayout = (LinearLayout) mainLayout.findViewById(R.id.itinerary_approval_list);

        itineraryApprovalSubmitFooter = (LinearLayout) itineraryApprovalLayout.findViewById(R.id.submit_footer);
        itineraryApprovalBtnClear = (Button) itineraryApprovalSubmitFooter.findViewById(R.id.btnClear);
        itineraryApprovalBtnSubmit = (Button) itineraryApprovalSubmitFooter.findViewById(R.id.btnSubmit);
        itineraryApprovalBtnClear.setOnClickListener(this);
        itineraryApprovalBtnSubmit.setOnClickListener(this);

        itineraryApprovalRejectCheckBox = (CheckBox) itineraryApprovalListLayout.findViewById(R.id.rejectCheckBox);
        itineraryApprovalApproveCheckBox = (CheckBox) itineraryApprovalListLayout.findViewById(R.id.approveCheckBox);
        itineraryApprovalRejectCheckBox.setOnClickListener(this);
        itineraryApprovalApproveCheckBox.setOnClickListener(this);

        itineraryApprovalSectionLayout = (LinearLayout) itineraryApprovalLayout.findViewById(R.id.incharge_main_section_layout);
        itineraryApprovalSectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickItineraryApprovalList();
            }
        });

    }

    private void setUpPullToRefreshLayout(PullToRefreshLayout layout) {
        // allChildrenArePullable lets a pull start from any child view. A refresh starts only when
        // no section is loading; if any section is still loading, a wait toast shows instead.
        ActionBarPullToRefresh.from(that)
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        if (!isPendingExpenseLoading && !isItineraryApprovalLoading && !isExpenseApprovalLoading)
                            callRefreshDetails();
                        else
                            Toast.makeText(getActivity(), getString(R.string.alert_please_wait_expenses), Toast.LENGTH_SHORT).show();

                    }
                })
                .setup(layout);
    }

    private void callRefreshDetails() {
        // Selections are cleared first, because the reloaded lists may no longer contain the
        // ticked ids.
        clearAllApprovalSelections();

        // Offline or without a profile, a dialog explains why and the pull indicator is stopped
        // before returning.
        if (!UtilsNetwork.isNetworkAvailable(that)) {
            UtilsApp.notificationDialog(that, "", that.getString(R.string.alert_unable_to_connect_error), "").show();
            setRefreshComplete();
            return;

        } else if (AppApplication.getInchargeProfile() == null) {
            setRefreshComplete();
            UtilsApp.notificationDialog(that, "Sorry", "Could not retrieve your profile", null).show();
            return;
        } else if (getUserType() == UserType.APPROVER_AND_CLAIMANT || getUserType() == UserType.APPROVER_ONLY) {
            // With a list open, only that section reloads and it re-expands, since the refresh
            // flag is true. With none open, all three reload without expanding. The checks run in
            // this order, so the pending list wins if more than one body is visible.
            if (pendingExpenseListLayout.getVisibility() == View.VISIBLE) {
                requestPendingExpenses(true);
            } else if (expenseApprovalListLayout.getVisibility() == View.VISIBLE) {
                requestExpenseApprovals(true);
            } else if (itineraryApprovalListLayout.getVisibility() == View.VISIBLE) {
                requestItineraryApprovals(true);
            } else {
                requestPendingExpenses(false);
                requestExpenseApprovals(false);
                requestItineraryApprovals(false);
            }
        } else if ((getUserType() == UserType.CLAIMANT_ONLY || getUserType() == UserType.A_NOBODY)) {
            expenseApprovalLayout.setVisibility(View.GONE);
            itineraryApprovalLayout.setVisibility(View.GONE);

            if (pendingExpenseListLayout.getVisibility() == View.VISIBLE) {
                requestPendingExpenses(true);
            } else {
                requestPendingExpenses(false);
            }
        }

        // Configuration is refetched on every path that gets past the checks above.
        requestConfiguration();
    }

    public void setMenuOrderText(OrderType orderType) {
        // Any order other than Date is shown as NAME.
        if (orderType.equals(OrderType.Date)) {
            orderTypeText.setText(OrderType.Date.toString().toUpperCase());
        } else {
            orderTypeText.setText(OrderType.Name.toString().toUpperCase());
        }
    }

    /**
     * Handles one pending expenses response. isListRefreshRequired decides whether a non-empty
     * result re-expands the list; callRefreshDetails sets it only when the list was already open.
     */
    private class InchargePendingExpensesRequestListener {

        private boolean isListRefreshRequired;

        private InchargePendingExpensesRequestListener(boolean requireListRefresh) {
            isListRefreshRequired = requireListRefresh;
        }

        public void onRequestFailure(Throwable throwable) {
            isPendingExpenseLoading = false;
            setRefreshComplete();
            Log.e("InchargePendingExpense", "onRequestFailure");

            UtilsApp.processErrorResponse(that, throwable);

            // On failure the list is rebuilt from what is left: the stored offline records alone
            // when there is no cached server list, or the offline records plus the cached
            // summaries. Example: 2 offline records and a cached list of 3 give a count of 5.
            PendingExpenseSummaryList summaryList = CacheUtils.pendingExpenseSummaryList;
            if (summaryList == null) {
                // With no cache and no offline records, the count is left as it was and an open
                // list is collapsed.
                if (offlineExpenseDbList != null && offlineExpenseDbList.size() > 0) {
                    pendingExpenseItemDbList.clear();
                    pendingExpenseItemDbList.addAll(offlineExpenseDbList);
                    Collections.sort(pendingExpenseItemDbList, new PendingExpenseListComparator());
                    pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));

                    if (isListRefreshRequired)
                        expandPendingExpenseList();
                } else if (pendingExpenseListLayout.getVisibility() == View.VISIBLE)
                    collapsePendingExpenseList();

                Log.e("InchargePendingExpense", "cache is null");
            } else { //cache is not null
                pendingExpenseItemDbList.clear();
                pendingExpenseItemDbList.addAll(offlineExpenseDbList);
                if (summaryList.expenseSummaries != null)
                    pendingExpenseItemDbList.addAll(summaryList.expenseSummaries);
                Collections.sort(pendingExpenseItemDbList, new PendingExpenseListComparator());
                pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));

                // If the merged list is empty even after adding offline records, the section
                // collapses, which also resets the selected item to NONE.
                if (pendingExpenseItemDbList.size() == 0)
                    collapsePendingExpenseList();
                else if (isListRefreshRequired)
                    expandPendingExpenseList();

                Log.e("InchargePendingExpense", "cache is not null" + pendingExpenseItemDbList.size());
            }
        }

        public void onRequestSuccess(PendingExpenseSummaryList objectResponse) {
            isPendingExpenseLoading = false;
            // Offline records go into the rebuilt list first on every success, so unsynced local
            // expenses stay visible next to the server data.
            pendingExpenseItemDbList.clear();
            pendingExpenseItemDbList.addAll(offlineExpenseDbList);

            setRefreshComplete();

            if (objectResponse.expenseSummaries != null && objectResponse.expenseSummaries.size() > 0) {

                pendingExpenseItemDbList.addAll(objectResponse.expenseSummaries);
                // Server summaries are stored locally in the background so they are available when
                // the device is offline.
                SaveOfflineAsyncTask saveOfflineAsyncTask = new SaveOfflineAsyncTask(objectResponse.expenseSummaries);
                saveOfflineAsyncTask.execute();
            }

            Collections.sort(pendingExpenseItemDbList, new PendingExpenseListComparator());
            pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));

            // An empty result collapses the section even when it was not open, which resets the
            // selected item and re-evaluates the add button.
            if (pendingExpenseItemDbList.size() == 0)
                collapsePendingExpenseList();
            else if (isListRefreshRequired) {
                expandPendingExpenseList();
            }
        }
    }

    /**
     * Writes each expense to the local database, linked to the stored user found by the USER_ID
     * preference, which defaults to 0. ORMLite's createOrUpdate inserts new rows or updates rows
     * with the same id, so repeated saves do not add duplicate rows. A SQLException stops the loop
     * and is only printed.
     */
    private void saveOffline(ArrayList<DbPendingExpense> pendingExpenses) {

        if (pendingExpenses == null || pendingExpenses.size() <= 0)
            return;
        Dao<DbPendingExpense, Object> saveExpensesDao;
        try {
            saveExpensesDao = AppApplication.getDatabaseHelper().getPendingExpenseDao();
            Dao<DbUserDetails, Object> savedUserDao = AppApplication.getDatabaseHelper().getUserDetailsDao();

            int userId = PrefUtils.getIntPreferences("USER_ID", 0);
            DbUserDetails user = savedUserDao.queryForId(userId);

            for (DbPendingExpense pendingExpense : pendingExpenses) {

                pendingExpense.setUserDetails(user);

                boolean is_synced = pendingExpense.isSynced();
                pendingExpense.setSynced(is_synced);

                saveExpensesDao.createOrUpdate(pendingExpense);

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the database work off the main thread: it first clears stored data through
     * UtilsData.deleteOfflineData(false), then saves the given server expenses. The field's
     * initial empty list is replaced by the constructor argument.
     */
    private class SaveOfflineAsyncTask extends AsyncTask<Void, Void, Void> {
        ArrayList<DbPendingExpense> pendingExpenses = new ArrayList<>();

        private SaveOfflineAsyncTask(ArrayList<DbPendingExpense> pendingExpenses) {
            this.pendingExpenses = pendingExpenses;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... arg2) {
            UtilsData.deleteOfflineData(false);

            saveOffline(pendingExpenses);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    private void populateAddExpenseBtn() {
        // Claimant types see the add button unless an approval list is open. The button is enabled
        // here only when a configuration is cached; InchargeConfigurationListener enables it when
        // one arrives. Approver-only users and users with no account never see it.
        if (getUserType() == UserType.APPROVER_AND_CLAIMANT || getUserType() == UserType.CLAIMANT_ONLY) {
            if (expenseApprovalListLayout.getVisibility() == View.VISIBLE || itineraryApprovalListLayout.getVisibility() == View.VISIBLE)
                layoutAddExpense.setVisibility(View.GONE);
            else
                layoutAddExpense.setVisibility(View.VISIBLE);

            btnAddExpense.setEnabled(CacheUtils.expenseConfiguration != null);

        } else if (getUserType() == UserType.APPROVER_ONLY || getUserType() == UserType.A_NOBODY)
            layoutAddExpense.setVisibility(View.GONE);
    }

    /**
     * Hides the pending list, restores the approval sections for approvers, re-evaluates the add
     * button and resets the selection to NONE.
     */
    private void collapsePendingExpenseList() {
        pendingExpenseListLayout.setVisibility(View.GONE);
        pendingExpenseArrow.startAnimation(rotationClose);

        if (getUserType() == UserType.APPROVER_AND_CLAIMANT || getUserType() == UserType.APPROVER_ONLY) {
            expenseApprovalLayout.setVisibility(View.VISIBLE);
            itineraryApprovalLayout.setVisibility(View.VISIBLE);
        }

        populateAddExpenseBtn();
        setSelectedItem(SummaryItem.NONE);
    }

    /**
     * Creates a new adapter over pendingExpenseItemDbList on each expand, so the list reflects the
     * latest contents. A row tap opens the form with that expense's id, its corporate flag and the
     * record itself.
     */
    private void expandPendingExpenseList() {
        pendingExpenseListLayout.setVisibility(View.VISIBLE);
        pendingExpenseArrow.startAnimation(rotationOpen);

        listPendingExpense = (ListView) pendingExpenseListLayout.findViewById(R.id.listPendingExpense);

        listPendingExpense.addFooterView(spacerView, null, false);

        listPendingExpense.setAdapter(new InchargePendingExpenseAdapter(that, pendingExpenseItemDbList, listPendingExpense));
        listPendingExpense.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                InchargePendingExpenseFragment fragment = new InchargePendingExpenseFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("expense_id", pendingExpenseItemDbList.get(position).getId());
                bundle.putBoolean("is_corporate", pendingExpenseItemDbList.get(position).isCorporate());

                fragment.expenseData = pendingExpenseItemDbList.get(position);

                commonOpenInchargePendingExpenseFragment(fragment, bundle);
            }
        });

        pendingExpenseListLayout.startAnimation(slideup);
        // Marking EXPENSE_PENDING means the approval handlers, which switch on the selected item,
        // ignore input while this list is open.
        setSelectedItem(SummaryItem.EXPENSE_PENDING);
    }

    /**
     * Restores the pending and itinerary sections that expanding had hidden, hides the order menu
     * and resets the selection to NONE; orderMenuItem must already exist.
     */
    private void collapseExpenseApprovalList() {
        pendingExpenseLayout.setVisibility(View.VISIBLE);
        expenseApprovalArrow.startAnimation(rotationClose);
        expenseApprovalListLayout.setVisibility(View.GONE);
        itineraryApprovalLayout.setVisibility(View.VISIBLE);
        orderMenuItem.setVisible(false);

        populateAddExpenseBtn();
        setSelectedItem(SummaryItem.NONE);
    }

    /**
     * Hides the pending section and the add button, shows the order menu, and binds a new adapter
     * preloaded with the kept approve and reject ids, so the ticks survive a resort or refresh.
     */
    private void expandExpenseApprovalList() {
        expenseApprovalListLayout.setVisibility(View.VISIBLE);
        expenseApprovalArrow.startAnimation(rotationOpen);

        pendingExpenseLayout.setVisibility(View.GONE);
        layoutAddExpense.setVisibility(View.GONE);

        setMenuOrderText(currentExpenseApprovalOrderType);
        orderMenuItem.setVisible(true);

        listExpenseApproval = (ListView) expenseApprovalListLayout.findViewById(R.id.list_approvals);
        LinearLayout approve_reject_all_item_layout = (LinearLayout) expenseApprovalListLayout.
                findViewById(R.id.approve_reject_all_item_layout);

        // Approve-all and reject-all make no sense for a single item, so that row shows only when
        // there are two or more entries.
        if (expenseApprovalList.size() <= 1)
            approve_reject_all_item_layout.setVisibility(View.GONE);
        else
            approve_reject_all_item_layout.setVisibility(View.VISIBLE);

        expenseApprovalAdapter = new InchargeExpenseApprovalAdapter(that, expenseApprovalList, this, listExpenseApproval);

        listExpenseApproval.setAdapter(expenseApprovalAdapter);
        expenseApprovalAdapter.setAllSelectedRejectItems(expenseCheckedRejectItems);
        expenseApprovalAdapter.setAllSelectedApproveItems(expenseCheckedApproveItems);

        listExpenseApproval.addFooterView(headerView, null, false);
        listExpenseApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A row tap opens the approval detail using the item's id, not its position.
                onExpenseItemClicked(SummaryItem.EXPENSE_APPROVAL, expenseApprovalList.get(position).id);
            }
        });

        expenseApprovalListLayout.startAnimation(slideup);
        setSelectedItem(SummaryItem.EXPENSE_APPROVAL);
    }

    /**
     * Mirror of collapseExpenseApprovalList for the itinerary section; it restores the pending and
     * expense sections.
     */
    private void collapseItineraryApprovalList() {
        pendingExpenseLayout.setVisibility(View.VISIBLE);
        itineraryApprovalArrow.startAnimation(rotationClose);
        itineraryApprovalListLayout.setVisibility(View.GONE);
        expenseApprovalLayout.setVisibility(View.VISIBLE);
        orderMenuItem.setVisible(false);

        populateAddExpenseBtn();
        setSelectedItem(SummaryItem.NONE);
    }

    /**
     * Works like the expense version, but it also hides the expense section, and it removes
     * expired itineraries from the backing list before binding, which updates the header count as
     * well.
     */
    private void expandItineraryApprovalList() {
        itineraryApprovalListLayout.setVisibility(View.VISIBLE);
        itineraryApprovalArrow.startAnimation(rotationOpen);

        expenseApprovalListLayout.setVisibility(View.GONE);
        expenseApprovalLayout.setVisibility(View.GONE);
        pendingExpenseLayout.setVisibility(View.GONE);
        layoutAddExpense.setVisibility(View.GONE);

        listItineraryApproval = (ListView) itineraryApprovalLayout.findViewById(R.id.list_approvals);
        LinearLayout approve_reject_all_item_layout = (LinearLayout) itineraryApprovalLayout.
                findViewById(R.id.approve_reject_all_item_layout);

        clearExpiredItineraries(); //cleans expired itineraries before population

        if (itineraryApprovalList.size() <= 1)
            approve_reject_all_item_layout.setVisibility(View.GONE);
        else
            approve_reject_all_item_layout.setVisibility(View.VISIBLE);

        listItineraryApproval.addFooterView(headerView, null, false);
        listItineraryApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onExpenseItemClicked(SummaryItem.ITINERARY_APPROVAL, itineraryApprovalList.get(position).id);
            }
        });

        itineraryApprovalAdapter = new InchargeItineraryApprovalAdapter(that, itineraryApprovalList, this, listItineraryApproval);
        listItineraryApproval.setAdapter(itineraryApprovalAdapter);
        itineraryApprovalAdapter.setAllSelectedRejectItems(itineraryCheckedRejectItems);
        itineraryApprovalAdapter.setAllSelectedApproveItems(itineraryCheckedApproveItems);

        setMenuOrderText(currentItineraryApprovalOrderType);
        orderMenuItem.setVisible(true);

        itineraryApprovalListLayout.startAnimation(slideup);
        setSelectedItem(SummaryItem.ITINERARY_APPROVAL);
    }

    /**
     * Opens the detail screen for one item by id; both list taps and notifications use it. Online,
     * the two approval types open their approval fragments, and a failed submission opens the
     * pending expense form. Offline nothing opens, and the toast uses the expense text for expense
     * approvals and the itinerary text for anything else.
     */
    private void onExpenseItemClicked(SummaryItem selectedItem, int id) {
        if (UtilsNetwork.isNetworkAvailable(that)) {
            if (selectedItem == SummaryItem.ITINERARY_APPROVAL) {
                Fragment fragment = new InchargeItineraryApprovalFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("itinerary_id", id);
                fragment.setArguments(bundle);
                ((InchargeItineraryApprovalFragment) fragment).setHomeRefreshListListener(this);
                replaceFragment(fragment, null, true, true);
            } else if (selectedItem == SummaryItem.EXPENSE_APPROVAL) {
                Fragment fragment = new InchargeExpenseApprovalFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("expense_id", id);
                fragment.setArguments(bundle);
                ((InchargeExpenseApprovalFragment) fragment).setHomeRefreshListListener(this);
                replaceFragment(fragment, null, true, true);
            } else if (selectedItem == SummaryItem.EXPENSE_SUBMIT_FAILED) {
                // If a configuration is cached, it is stored synchronously here, so the form
                // receives it; a network fetch finishes later.
                requestConfiguration();
                InchargePendingExpenseFragment fragment = new InchargePendingExpenseFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("expense_id", id);
                fragment.setHomeRefreshListListener(this);
                commonOpenInchargePendingExpenseFragment(fragment, bundle);
            }

        } else {

            String text = selectedItem == SummaryItem.EXPENSE_APPROVAL ? getString(R.string.alert_offline_expense_item)
                    : getString(R.string.alert_offline_itinerary_expense_item);
            Toast.makeText(that, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSubmitClicked() {
        // Sends the expense id lists when the expense body is visible, and the itinerary lists
        // otherwise.
        if (expenseApprovalListLayout.getVisibility() == View.VISIBLE) {
            submitCheckedItems(expenseCheckedApproveItems, expenseCheckedRejectItems, true, false);
        } else {
            submitCheckedItems(itineraryCheckedApproveItems, itineraryCheckedRejectItems, false, false);
        }
    }

    /**
     * The checkbox has already toggled when this runs. Ticking reject-all while some, but not all,
     * items are ticked for approval unticks it again and shows a confirmation dialog whose confirm
     * button carries REJECT and this fragment. Otherwise everything is rejected at once. Example:
     * 2 of 5 approved asks first, while 0 or 5 of 5 does not. Unticking clears only the reject ids
     * and hides the footer.
     */
    private void onRejectAllClicked() {

        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:
                if (expenseApprovalRejectCheckBox.isChecked()) {
                    if (expenseCheckedApproveItems.size() > 0 &&
                            expenseCheckedApproveItems.size() != expenseApprovalList.size()) {
                        expenseApprovalRejectCheckBox.setChecked(false);
                        alertDialogBuilder = new AlertDialog.Builder(that);
                        alertDialogBuilder.setTitle(that.getString(R.string.alert_header_change_selection))
                                .setMessage(that.getString(R.string.alert_confirm_rejection))
                                .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setPositiveButton(that.getString(R.string.alert_confirm),
                                        new ConfirmApprovalActionClickListener(ApprovalType.REJECT, this));

                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else {
                        onRejectAllConfirmed();
                    }
                } else {
                    expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                    hideSubmitFooter(SummaryItem.EXPENSE_APPROVAL);

                    expenseCheckedRejectItems.clear();
                    expenseApprovalAdapter.clearAllSelectedRejectItems();
                }

                break;

            case ITINERARY_APPROVAL:
                if (itineraryApprovalRejectCheckBox.isChecked()) {
                    if (itineraryCheckedApproveItems.size() > 0 &&
                            itineraryCheckedApproveItems.size() != itineraryApprovalList.size()) {
                        itineraryApprovalRejectCheckBox.setChecked(false);
                        alertDialogBuilder = new AlertDialog.Builder(that);
                        alertDialogBuilder.setTitle(that.getString(R.string.alert_header_change_selection))
                                .setMessage(that.getString(R.string.alert_confirm_rejection))
                                .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setPositiveButton(that.getString(R.string.alert_confirm),
                                        new ConfirmApprovalActionClickListener(ApprovalType.REJECT, this));

                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else
                        onRejectAllConfirmed();

                } else {
                    itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                    hideSubmitFooter(SummaryItem.ITINERARY_APPROVAL);

                    itineraryCheckedRejectItems.clear();
                    itineraryApprovalAdapter.clearAllSelectedRejectItems();
                }
                break;
        }
    }

    /**
     * Mirror of onRejectAllClicked: ticking approve-all while some, but not all, items are
     * rejected asks for confirmation with APPROVE; otherwise onApproveAllConfirmed runs directly.
     * Unticking clears only the approve ids and hides the footer.
     */
    private void onApproveAllClicked() {

        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:
                if (expenseApprovalApproveCheckBox.isChecked()) {
                    if (expenseCheckedRejectItems.size() > 0 &&
                            expenseCheckedRejectItems.size() != expenseApprovalList.size()) {
                        expenseApprovalApproveCheckBox.setChecked(false);
                        alertDialogBuilder = new AlertDialog.Builder(that);
                        alertDialogBuilder.setTitle(that.getString(R.string.alert_header_change_selection))
                                .setMessage(that.getString(R.string.alert_confirm_approve))
                                .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setPositiveButton(that.getString(R.string.alert_confirm),
                                        new ConfirmApprovalActionClickListener(ApprovalType.APPROVE, this));
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else
                        onApproveAllConfirmed();

                } else {
                    expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                    hideSubmitFooter(SummaryItem.EXPENSE_APPROVAL);

                    expenseCheckedApproveItems.clear();
                    expenseApprovalAdapter.clearAllSelectedApproveItems();
                }

                break;

            case ITINERARY_APPROVAL:
                if (itineraryApprovalApproveCheckBox.isChecked()) {
                    if (itineraryCheckedRejectItems.size() > 0 &&
                            itineraryCheckedRejectItems.size() != itineraryApprovalList.size()) {
                        itineraryApprovalApproveCheckBox.setChecked(false);
                        alertDialogBuilder = new AlertDialog.Builder(that);
                        alertDialogBuilder.setTitle(that.getString(R.string.alert_header_change_selection))
                                .setMessage(that.getString(R.string.alert_confirm_approve))
                                .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setPositiveButton(that.getString(R.string.alert_confirm),
                                        new ConfirmApprovalActionClickListener(ApprovalType.APPROVE, this));
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else
                        onApproveAllConfirmed();

                } else {
                    itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                    hideSubmitFooter(SummaryItem.ITINERARY_APPROVAL);

                    itineraryCheckedApproveItems.clear();
                    itineraryApprovalAdapter.clearAllSelectedApproveItems();
                }
                break;
        }
    }

    private void hideSubmitFooter(SummaryItem item) {
        // The null checks let this run before initViews has bound the footers.
        switch (item) {
            case EXPENSE_APPROVAL:
                if (expenseApprovalSubmitFooter != null)
                    expenseApprovalSubmitFooter.setVisibility(View.GONE);
                break;

            case ITINERARY_APPROVAL:
                if (itineraryApprovalSubmitFooter != null)
                    itineraryApprovalSubmitFooter.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Splits the ticked approvals into in-policy and out-of-policy ids. Several approvals with any
     * out-of-policy item go to showInPolicyAlert, a single out-of-policy approval gets its own
     * confirm dialog, and approvals that are all in policy are sent at once. With no approvals but
     * some rejections, the reject-reason screen opens with the reject ids.
     */
    private void submitCheckedItems(ArrayList<Integer> checkedApprovedItems, ArrayList<Integer> checkedRejectedItem, boolean isExpenseApprovals, boolean isPendingApprovalRefresh) {
        boolean hasRejectedItems = checkedRejectedItem != null && checkedRejectedItem.size() > 0;

        if (checkedApprovedItems.size() > 0) {
            ArrayList<Integer> inPolicyCheckedItems = new ArrayList<>();
            inPolicyCheckedItems.addAll(getInPolicyItems(checkedApprovedItems)); //This are In Policy Approved Items

            int inPolicyItemCount = inPolicyCheckedItems.size();
            // Example: 5 ticked with 3 in policy gives 2 out of policy, so the mixed dialog in
            // showInPolicyAlert is shown.
            int outOfPolicyItemCount = checkedApprovedItems.size() - inPolicyItemCount; //This are Out Policy Approved Items

            if (checkedApprovedItems.size() > 1) {
                if (outOfPolicyItemCount > 0) {
                    showInPolicyAlert(checkedApprovedItems, inPolicyCheckedItems, outOfPolicyItemCount, hasRejectedItems);
                } else {
                    this.inPolicyApprovalsOnlyRequest(checkedApprovedItems, hasRejectedItems);
                }
            } else {
                if (outOfPolicyItemCount > 0) {
                    alertDialogBuilder = new AlertDialog.Builder(that);
                    alertDialogBuilder.setTitle(that.getString(R.string.alert_approve_out_of_policy_item_title))
                            .setMessage(that.getString(R.string.alert_approve_out_of_policy_item_body))
                            .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(that.getString(R.string.alert_confirm),
                                    new ConfirmInPolicyApprovalClickListener(checkedApprovedItems, this, hasRejectedItems));

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    this.inPolicyApprovalsOnlyRequest(checkedApprovedItems, hasRejectedItems);
                }
            }
        } else {
            // With neither approvals nor rejections, nothing is sent.
            if (hasRejectedItems) {
                //open reason fragment
                InchargeRejectReasonFragment fragment = new InchargeRejectReasonFragment();
                fragment.setCheckedRejectItems(checkedRejectedItem);
                fragment.setRefreshListener(this);

                Bundle bundle = new Bundle();
                // The reason screen learns which section the ids belong to and whether the request
                // came from the pending-approval refresh path.
                bundle.putBoolean("is_expense_approval", isExpenseApprovals);
                bundle.putBoolean("is_pending_approval_refresh", isPendingApprovalRefresh);

                fragment.setArguments(bundle);

                replaceFragment(fragment, null, true, true);
            }
        }
    }

    /**
     * Sends the ids it is given. Two or more use the bulk endpoint with a request object, exactly
     * one uses the single-item endpoint with that id, and an empty list sends nothing. The
     * endpoint family comes from the selected item at the time of sending, and hasRejectedItems is
     * passed to the response listener.
     */
    private void inPolicyApprovalsOnlyRequest(ArrayList<Integer> inPolicyCheckedItems, boolean hasRejectedItems) {
        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:

                if (inPolicyCheckedItems.size() > 1) {
                    ExpenseApproveReqObj requestObj = new ExpenseApproveReqObj(inPolicyCheckedItems);

                    final InchargeMultipleExpenseApprovalListener listener = new InchargeMultipleExpenseApprovalListener(that, this, this, hasRejectedItems);
                    Disposable disposable = Observable.just(true)
                            .flatMap(aBoolean -> ApiClient.getApiService().approvalExpenses(requestObj))
                            .compose(ApiClient.mySchedulers())
                            .subscribe(response -> listener.onRequestSuccess(response),
                                    error -> listener.onRequestFailure(error));

                    addDisposable(disposable);
                } else if (inPolicyCheckedItems.size() > 0) {
                    final InchargeSingleExpenseApprovalListener listener = new InchargeSingleExpenseApprovalListener(that, this, this, hasRejectedItems);

                    Disposable disposable = Observable.just(true)
                            .flatMap(aBoolean -> ApiClient.getApiService().approvalExpense(inPolicyCheckedItems.get(0)))
                            .compose(ApiClient.mySchedulers())
                            .subscribe(response -> listener.onRequestSuccess(response),
                                    error -> listener.onRequestFailure(error));

                    addDisposable(disposable);
                }
                break;
            case ITINERARY_APPROVAL:
                if (inPolicyCheckedItems.size() > 1) {
                    ItineraryApproveReqObj requestObj = new ItineraryApproveReqObj(inPolicyCheckedItems);
                    final InchargeMultipleItineraryApprovalListener listener = new InchargeMultipleItineraryApprovalListener(that, this, this, hasRejectedItems);

                    Disposable disposable = Observable.just(true)
                            .flatMap(aBoolean -> ApiClient.getApiService().approvalExpenseItineraries(requestObj))
                            .compose(ApiClient.mySchedulers())
                            .subscribe(response -> listener.onRequestSuccess(response),
                                    error -> listener.onRequestFailure(error));

                    addDisposable(disposable);
                } else if (inPolicyCheckedItems.size() > 0) {
                    final InchargeSingleItineraryApprovalListener listener = new InchargeSingleItineraryApprovalListener(that, this, this, hasRejectedItems);
                    Disposable disposable = Observable.just(true)
                            .flatMap(aBoolean -> ApiClient.getApiService().approvalExpenseItinerary(inPolicyCheckedItems.get(0)))
                            .compose(ApiClient.mySchedulers())
                            .subscribe(response -> listener.onRequestSuccess(response),
                                    error -> listener.onRequestFailure(error));

                    addDisposable(disposable);
                }
                break;
        }
    }

    /**
     * Picks the dialog by how many approvals break policy. With exactly one, it uses singular
     * wording with cancel, in-policy-only and confirm-all buttons. When every approval breaks
     * policy, the in-policy-only button is left out, since that subset is empty. Otherwise it uses
     * plural wording with all three buttons. Example: 4 ticked and 4 out gives the second form; 4
     * ticked and 2 out gives the third.
     */
    private void showInPolicyAlert(ArrayList<Integer> checkedApprovedItems, ArrayList<Integer> inPolicyCheckedItems, int outOfPolicyItemCount, boolean hasRejectedItems) {
        alertDialogBuilder = new AlertDialog.Builder(that);
        if (outOfPolicyItemCount == 1) {
            alertDialogBuilder.setTitle(that.getString(R.string.alert_approve_out_of_policy_item_title))
                    .setMessage(that.getString(R.string.alert_approve_out_of_policy_item_body))
                    .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                    .setNeutralButton(that.getString(R.string.alert_in_policy_only),
                            new ConfirmInPolicyApprovalClickListener(inPolicyCheckedItems, this, hasRejectedItems))
                    .setPositiveButton(that.getString(R.string.alert_confirm),
                            new ConfirmInPolicyApprovalClickListener(checkedApprovedItems, this, hasRejectedItems));
        } else if (outOfPolicyItemCount == checkedApprovedItems.size()) {
            alertDialogBuilder.setTitle(that.getString(R.string.alert_approve_out_of_policy_items_title))
                    .setMessage(that.getString(R.string.alert_approve_out_of_policy_items_body))
                    .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                    .setPositiveButton(that.getString(R.string.alert_confirm),
                            new ConfirmInPolicyApprovalClickListener(checkedApprovedItems, this, hasRejectedItems));
        } else {
            alertDialogBuilder.setTitle(that.getString(R.string.alert_approve_out_of_policy_items_title))
                    .setMessage(that.getString(R.string.alert_approve_out_of_policy_items_body))
                    .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                    .setNeutralButton(that.getString(R.string.alert_in_policy_only),
                            new ConfirmInPolicyApprovalClickListener(inPolicyCheckedItems, this, hasRejectedItems))
                    .setPositiveButton(that.getString(R.string.alert_confirm),
                            new ConfirmInPolicyApprovalClickListener(checkedApprovedItems, this, hasRejectedItems));
        }

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Keeps each ticked id whose backing item is not marked isBreakingPolicy, in backing-list
     * order. Ids missing from the backing list are dropped, so the caller counts them as out of
     * policy.
     */
    private ArrayList<Integer> getInPolicyItems(ArrayList<Integer> checkedApprovedItems) {
        ArrayList<Integer> inPolicyCheckedItems = new ArrayList<>();

        switch (getSelectedItem()) {
            case EXPENSE_APPROVAL:
                for (ExpensesApprovalDetail expense : expenseApprovalList) {
                    for (int i = 0; i < checkedApprovedItems.size(); i++) {
                        if (expense.id == checkedApprovedItems.get(i) && !expense.isBreakingPolicy) {
                            inPolicyCheckedItems.add(checkedApprovedItems.get(i));
                        }
                    }
                }
                break;
            case ITINERARY_APPROVAL:
                for (ItineraryApprovalSummary expense : itineraryApprovalList) {
                    for (int i = 0; i < checkedApprovedItems.size(); i++) {
                        if (expense.id == checkedApprovedItems.get(i) && !expense.isBreakingPolicy) {
                            inPolicyCheckedItems.add(checkedApprovedItems.get(i));
                        }
                    }
                }
                break;
        }
        return inPolicyCheckedItems;
    }

    /**
     * Resets the ticks, checkboxes and footer of the open approval section only. A null adapter
     * means the list has never been expanded, so there is nothing to clear.
     */
    private void clearAllApprovalSelections() {
        if (getSelectedItem() == SummaryItem.EXPENSE_APPROVAL) {
            if (expenseApprovalAdapter != null) {
                expenseCheckedApproveItems.clear();
                expenseCheckedRejectItems.clear();
                expenseApprovalAdapter.clearAllSelectedApproveItems();
                expenseApprovalAdapter.clearAllSelectedRejectItems();

                expenseApprovalRejectCheckBox.setChecked(false);
                expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                expenseApprovalApproveCheckBox.setChecked(false);
                expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));

                hideSubmitFooter(SummaryItem.EXPENSE_APPROVAL);
            }
        } else if (getSelectedItem() == SummaryItem.ITINERARY_APPROVAL) {
            if (itineraryApprovalAdapter != null) {
                itineraryCheckedApproveItems.clear();
                itineraryCheckedRejectItems.clear();
                itineraryApprovalAdapter.clearAllSelectedRejectItems();
                itineraryApprovalAdapter.clearAllSelectedApproveItems();

                itineraryApprovalRejectCheckBox.setChecked(false);
                itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
                itineraryApprovalApproveCheckBox.setChecked(false);
                itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));

                hideSubmitFooter(SummaryItem.ITINERARY_APPROVAL);
            }
        }
    }

    /**
     * Header tap: collapses an open list, refuses while loading, expands after hiding every other
     * list body when there are items, and otherwise toasts that there are none.
     */
    private void onClickPendingExpenseList() {
        if (pendingExpenseListLayout.getVisibility() == View.VISIBLE) {
            pendingExpenseArrow.startAnimation(rotationClose);
            collapsePendingExpenseList();
        } else if (isPendingExpenseLoading) {
            Toast.makeText(getActivity(), getString(R.string.alert_please_wait_expenses), Toast.LENGTH_SHORT).show();
        } else if (pendingExpenseItemDbList.size() > 0) {
            pendingExpenseListLayout.setVisibility(View.GONE);
            itineraryApprovalListLayout.setVisibility(View.GONE);
            expenseApprovalListLayout.setVisibility(View.GONE);

            pendingExpenseArrow.startAnimation(rotationOpen);
            expandPendingExpenseList();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_expenses_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delivers any cached configuration at once, then, when online, fetches a fresh one, caches it
     * and delivers it again. Offline with no cache, nothing is delivered.
     */
    private void requestConfiguration() {
        final InchargeConfigurationListener listener = new InchargeConfigurationListener();

        if (CacheUtils.expenseConfiguration != null) {
            listener.onRequestSuccess(CacheUtils.expenseConfiguration);
        }

        if (UtilsNetwork.isNetworkAvailable(that)) {
            Disposable disposable = Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getExpenseConfiguration())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> {
                                CacheUtils.expenseConfiguration = response;
                                listener.onRequestSuccess(CacheUtils.expenseConfiguration);
                            },
                            error -> listener.onRequestFailure(error));

            addDisposable(disposable);
        }
    }

    private class InchargeConfigurationListener {

        public void onRequestFailure(Throwable throwable) {
            Log.e("InchargeConfiguration", "onRequestFailure");
            UtilsApp.processErrorResponse(that, throwable);
        }

        /**
         * Keeps the configuration for the forms this class opens and enables the add button.
         */
        public void onRequestSuccess(ExpenseConfiguration objectResponse) {
            mExpenseConfiguration = objectResponse;
            btnAddExpense.setEnabled(true);
        }
    }

    /**
     * Stored offline expenses are reloaded on every call, because both the online and the offline
     * path merge them. Online, a spinner replaces the count until the listener runs. Offline, the
     * list is rebuilt from stored records alone when there are any; with none, it keeps its
     * previous contents.
     */
    private void requestPendingExpenses(boolean onRefreshListRequired) {
        offlineExpenseDbList.clear();
        offlineExpenseDbList.addAll(UtilsData.getOfflinePendingExpenses(that));

        if (UtilsNetwork.isNetworkAvailable(that)) {
            isPendingExpenseLoading = true;
            pendingExpenseCountLayout.setVisibility(View.GONE);
            pendingExpenseProgressBar.setVisibility(View.VISIBLE);

            final InchargePendingExpensesRequestListener listener = new InchargePendingExpensesRequestListener(onRefreshListRequired);

            Disposable disposable = Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getExpenses())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> {
                                CacheUtils.pendingExpenseSummaryList = response;
                                listener.onRequestSuccess(response);
                            },
                            error -> listener.onRequestFailure(error));

            addDisposable(disposable);
        } else if (offlineExpenseDbList != null && offlineExpenseDbList.size() > 0) {
            pendingExpenseItemDbList.clear();
            pendingExpenseItemDbList.addAll(offlineExpenseDbList);

            Collections.sort(pendingExpenseItemDbList, new PendingExpenseListComparator());
            pendingExpenseCount.setText(String.valueOf(pendingExpenseItemDbList.size()));

            if (onRefreshListRequired)
                expandPendingExpenseList();
        }
    }

    /**
     * Mirror of the pending header tap for expense approvals. After expanding, the submit bar
     * reappears if ticks were kept.
     */
    private void onClickExpenseApprovalList() {
        if (expenseApprovalListLayout.getVisibility() == View.VISIBLE) {
            expenseApprovalArrow.startAnimation(rotationClose);
            collapseExpenseApprovalList();
        } else if (isExpenseApprovalLoading) {
            Toast.makeText(getActivity(), getString(R.string.alert_please_wait_expenses), Toast.LENGTH_SHORT).show();
        } else if (expenseApprovalList.size() > 0) {
            pendingExpenseListLayout.setVisibility(View.GONE);
            itineraryApprovalListLayout.setVisibility(View.GONE);
            expenseApprovalArrow.startAnimation(rotationOpen);
            expandExpenseApprovalList();
            updateFooterDisplay();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_expense_approvals_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline, the last cached server list is replayed through the same success handler, so the
     * count and list match the last fetch; the loading flag and spinner are not set in that case.
     */
    private void requestExpenseApprovals(final boolean isListRefreshRequired) {

        final InchargeExpensesApprovalRequestListener listener = new InchargeExpensesApprovalRequestListener(isListRefreshRequired);

        if (UtilsNetwork.isNetworkAvailable(that)) {
            isExpenseApprovalLoading = true;
            expenseApprovalCountLayout.setVisibility(View.GONE);
            expenseApprovalProgressBar.setVisibility(View.VISIBLE);

            Disposable disposable = Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getExpenseApprovals())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> {
                                CacheUtils.expenseApprovalSummaryList = response;
                                listener.onRequestSuccess(response);
                            },
                            error -> listener.onRequestFailure(error));

            addDisposable(disposable);
        } else {
            ExpenseApprovalSummaryList cachedList = CacheUtils.expenseApprovalSummaryList;
            if (cachedList != null)
                listener.onRequestSuccess(cachedList);
        }
    }

    /**
     * Mirror of the expense approval header tap for itineraries.
     */
    private void onClickItineraryApprovalList() {
        if (itineraryApprovalListLayout.getVisibility() == View.VISIBLE) {
            itineraryApprovalArrow.startAnimation(rotationClose);
            collapseItineraryApprovalList();
        } else if (isItineraryApprovalLoading) {
            Toast.makeText(getActivity(), getString(R.string.alert_please_wait_expenses), Toast.LENGTH_SHORT).show();
        } else if (itineraryApprovalList.size() > 0) {
            pendingExpenseListLayout.setVisibility(View.GONE);
            expenseApprovalListLayout.setVisibility(View.GONE);

            itineraryApprovalArrow.startAnimation(rotationOpen);
            expandItineraryApprovalList();
            updateFooterDisplay();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_travel_approvals_available), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as requestExpenseApprovals, caching into
     * CacheUtils.itineraryApprovalSummaryList.
     */
    private void requestItineraryApprovals(boolean isListRefreshRequired) {

        final InchargeItinerariesApprovalRequestListener listener = new InchargeItinerariesApprovalRequestListener(isListRefreshRequired);

        if (UtilsNetwork.isNetworkAvailable(that)) {
            isItineraryApprovalLoading = true;
            itineraryApprovalCountLayout.setVisibility(View.GONE);
            itineraryApprovalProgressBar.setVisibility(View.VISIBLE);

            Disposable disposable = Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().getExpenseItineraryApprovals())
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response -> {
                                CacheUtils.itineraryApprovalSummaryList = response;
                                listener.onRequestSuccess(response);
                            },
                            error -> listener.onRequestFailure(error));

            addDisposable(disposable);
        } else {
            ItineraryApprovalSummaryList cachedList = CacheUtils.itineraryApprovalSummaryList;
            if (cachedList != null)
                listener.onRequestSuccess(cachedList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQ_CAMERA_PERMISSION is the request code onClickNewExpense uses for the camera
        // permission. Only a granted result re-enters that method, which checks the grant again
        // itself.
        if (Const.Requests.REQ_CAMERA_PERMISSION == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onClickNewExpense();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Without camera permission it asks for it, and a grant calls this method again. With
     * permission, any JPEG left in the external cache or a widget launch opens the form straight
     * away; otherwise the camera opens.
     */
    private void onClickNewExpense() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        boolean permissionCameraGranted = hasCameraPermission == PackageManager.PERMISSION_GRANTED;

        if (!permissionCameraGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        Const.Requests.REQ_CAMERA_PERMISSION);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        Const.Requests.REQ_CAMERA_PERMISSION);
            }
        } else {
            File folder = that.getExternalCacheDir();
            File[] files = folder.listFiles(new SuffixFileFilter(".jpg"));

            // openedByWidget and widgetInvoicePath are cleared so the widget path runs only once.
            // The widget's receipt path is preferred over the first cached file, and with neither
            // the form gets a null invoice path.
            if (files.length > 0 || openedByWidget) {
                openedByWidget = false;

                InchargePendingExpenseFragment fragment = new InchargePendingExpenseFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_new_expense", true);
                bundle.putBoolean("force_incharge_reload", true);
                bundle.putString("new_invoice_path", widgetInvoicePath != null ? widgetInvoicePath
                        : files.length > 0 ? files[0].getPath() : null);
                widgetInvoicePath = null;
                fragment.setArguments(bundle);

                commonOpenInchargePendingExpenseFragment(fragment, bundle);
            } else {
                Intent intent = new Intent(that, CameraActivity.class);
                intent.putExtra("invoice_capture_method", InvoiceCaptureMethod.NewExpenseItem);
                // The result comes back through onActivityResult under the same code, CAMERA_REQUEST.
                startActivityForResult(intent, Const.Keys.CAMERA_REQUEST);
            }
        }
    }

    /**
     * Flips between Date and Name, then stores and returns the new order for sorting and for the
     * menu label.
     */
    private OrderType setNextExpenseApprovalSortType() {
        if (currentExpenseApprovalOrderType.equals(OrderType.Date)) {
            currentExpenseApprovalOrderType = OrderType.Name;
        } else {
            currentExpenseApprovalOrderType = OrderType.Date;
        }
        return currentExpenseApprovalOrderType;
    }

    /**
     * Itinerary counterpart of setNextExpenseApprovalSortType.
     */
    private OrderType setNextItineraryApprovalSortType() {
        if (currentItineraryApprovalOrderType.equals(OrderType.Date)) {
            currentItineraryApprovalOrderType = OrderType.Name;
        } else {
            currentItineraryApprovalOrderType = OrderType.Date;
        }
        return currentItineraryApprovalOrderType;
    }

    private void setSelectedItem(SummaryItem item) {
        selectedItem = item;
    }

    private SummaryItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Swaps each section's spinner back to its count unless that section's request is still
     * running, then stops every pull-to-refresh that is active. Example: if expense approvals
     * finish while itineraries still load, the itinerary spinner stays and the other counts show.
     */
    private void setRefreshComplete() {
        if (!isPendingExpenseLoading) {
            pendingExpenseCountLayout.setVisibility(View.VISIBLE);
            pendingExpenseProgressBar.setVisibility(View.GONE);
        }
        if (!isExpenseApprovalLoading) {
            expenseApprovalCountLayout.setVisibility(View.VISIBLE);
            expenseApprovalProgressBar.setVisibility(View.GONE);
        }
        if (!isItineraryApprovalLoading) {
            itineraryApprovalCountLayout.setVisibility(View.VISIBLE);
            itineraryApprovalProgressBar.setVisibility(View.GONE);
        }

        if (ptrPendingExpenseLayout != null && ptrPendingExpenseLayout.isRefreshing()) {
            ptrPendingExpenseLayout.setRefreshComplete();
        }
        if (ptrPendingExpenseListLayout != null && ptrPendingExpenseListLayout.isRefreshing()) {
            ptrPendingExpenseListLayout.setRefreshComplete();
        }
        if (ptrItineraryApprovalLayout != null && ptrItineraryApprovalLayout.isRefreshing()) {
            ptrItineraryApprovalLayout.setRefreshComplete();
        }
        if (ptrExpenseApprovalLayout != null && ptrExpenseApprovalLayout.isRefreshing()) {
            ptrExpenseApprovalLayout.setRefreshComplete();
        }
    }

    /**
     * The submit bar shows when either id list of the open section is non-empty, and Submit is
     * enabled only while a network is available.
     */
    private void updateFooterDisplay() {

        switch (getSelectedItem()) {

            case EXPENSE_APPROVAL:
                if (expenseCheckedApproveItems.isEmpty() && expenseCheckedRejectItems.isEmpty()) {
                    expenseApprovalSubmitFooter.setVisibility(View.GONE);
                } else {
                    expenseApprovalSubmitFooter.setVisibility(View.VISIBLE);

                    if (UtilsNetwork.isNetworkAvailable(that)) {
                        expenseApprovalBtnSubmit.setEnabled(true);
                    } else {
                        expenseApprovalBtnSubmit.setEnabled(false);
                    }
                }

                break;

            case ITINERARY_APPROVAL:
                if (itineraryCheckedApproveItems.isEmpty() && itineraryCheckedRejectItems.isEmpty()) {
                    itineraryApprovalSubmitFooter.setVisibility(View.GONE);
                } else {
                    itineraryApprovalSubmitFooter.setVisibility(View.VISIBLE);

                    if (UtilsNetwork.isNetworkAvailable(that)) {
                        itineraryApprovalBtnSubmit.setEnabled(true);
                    } else {
                        itineraryApprovalBtnSubmit.setEnabled(false);
                    }
                }

                break;
        }
    }

    /**
     * Ticks the reject-all box when the id count is at least the backing list's size, and clears
     * it otherwise. Only counts are compared: 3 ids against 3 items ticks it, and 0 ids against an
     * empty list ticks it as well.
     */
    private void resetRejectAllSelections(ArrayList<Integer> checkRejectItemsId) {

        if (getSelectedItem() == SummaryItem.EXPENSE_APPROVAL) {
            if (checkRejectItemsId.size() < expenseApprovalList.size()) {
                expenseApprovalRejectCheckBox.setChecked(false);
                expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
            } else {
                expenseApprovalRejectCheckBox.setChecked(true);
                expenseApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.btn_reject));
            }
        } else if (getSelectedItem() == SummaryItem.ITINERARY_APPROVAL) {
            if (checkRejectItemsId.size() < itineraryApprovalList.size()) {
                itineraryApprovalRejectCheckBox.setChecked(false);
                itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
            } else {
                itineraryApprovalRejectCheckBox.setChecked(true);
                itineraryApprovalRejectCheckBox.setTextColor(that.getResources().getColor(R.color.btn_reject));
            }
        }
    }

    /**
     * Approve counterpart of resetRejectAllSelections, using the approve colour.
     */
    private void resetApproveAllSelections(ArrayList<Integer> checkApproveItemsId) {

        if (getSelectedItem() == SummaryItem.EXPENSE_APPROVAL) {
            if (checkApproveItemsId.size() < expenseApprovalList.size()) {
                expenseApprovalApproveCheckBox.setChecked(false);
                expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
            } else {
                expenseApprovalApproveCheckBox.setChecked(true);
                expenseApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.btn_approve));
            }
        } else if (getSelectedItem() == SummaryItem.ITINERARY_APPROVAL) {
            if (checkApproveItemsId.size() < itineraryApprovalList.size()) {
                itineraryApprovalApproveCheckBox.setChecked(false);
                itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.incharge_text_label));
            } else {
                itineraryApprovalApproveCheckBox.setChecked(true);
                itineraryApprovalApproveCheckBox.setTextColor(that.getResources().getColor(R.color.btn_approve));
            }
        }
    }

    /**
     * Applies one itinerary approvals response. Success with items replaces and sorts the backing
     * list and re-expands it if asked. A null or empty result clears the list, sets the count to 0
     * and collapses an open list. Failure falls back to the cached list in the same way, or
     * collapses when there is none.
     */
    private class InchargeItinerariesApprovalRequestListener {

        private boolean isListRefreshRequired;

        private InchargeItinerariesApprovalRequestListener(boolean requireListRefresh) {
            isListRefreshRequired = requireListRefresh;
        }

        public void onRequestFailure(Throwable throwable) {
            isItineraryApprovalLoading = false;
            setRefreshComplete();
            Log.e("InchargeTravelApproval", "onRequestFailure");
            UtilsApp.processErrorResponse(that, throwable);

            ItineraryApprovalSummaryList summaryList = CacheUtils.itineraryApprovalSummaryList;
            if (summaryList == null || summaryList.itineraryApprovalSummaries == null) {
                if (itineraryApprovalListLayout.getVisibility() == View.VISIBLE)
                    collapseItineraryApprovalList();
                Log.e("InchargeTravelApproval", "cache is null");
            } else {
                itineraryApprovalsCount.setText(String.valueOf(summaryList.itineraryApprovalSummaries.size()));
                itineraryApprovalList.clear();
                itineraryApprovalList.addAll(summaryList.itineraryApprovalSummaries);
                Collections.sort(itineraryApprovalList, new ItineraryApprovalListComparator(currentItineraryApprovalOrderType));

                if (isListRefreshRequired)
                    expandItineraryApprovalList();

                Log.e("InchargeTravelApproval", "cache is not null");
            }
        }

        public void onRequestSuccess(ItineraryApprovalSummaryList objectResponse) {
            isItineraryApprovalLoading = false;
            setRefreshComplete();

            if (objectResponse.itineraryApprovalSummaries != null && objectResponse.itineraryApprovalSummaries.size() > 0) {

                itineraryApprovalsCount.setText(String.valueOf(objectResponse.itineraryApprovalSummaries.size()));
                itineraryApprovalList.clear();
                itineraryApprovalList.addAll(objectResponse.itineraryApprovalSummaries);
                Collections.sort(itineraryApprovalList, new ItineraryApprovalListComparator(currentItineraryApprovalOrderType));

                if (isListRefreshRequired)
                    expandItineraryApprovalList();
            } else {
                if (itineraryApprovalListLayout.getVisibility() == View.VISIBLE)
                    collapseItineraryApprovalList();

                itineraryApprovalList.clear();
                itineraryApprovalsCount.setText("0");
            }
        }
    }

    /**
     * Expense counterpart of the itinerary listener. It sorts by the current expense order, and on
     * failure it falls back to CacheUtils.expenseApprovalSummaryList.
     */
    private class InchargeExpensesApprovalRequestListener {

        private boolean isListRefreshRequired;

        private InchargeExpensesApprovalRequestListener(boolean requireListRefresh) {
            isListRefreshRequired = requireListRefresh;
        }

        public void onRequestFailure(Throwable throwable) {
            isExpenseApprovalLoading = false;
            setRefreshComplete();
            Log.e("InchargeExpenseApproval", "onRequestFailure");
            UtilsApp.processErrorResponse(that, throwable);

            ExpenseApprovalSummaryList summaryList = CacheUtils.expenseApprovalSummaryList;
            if (summaryList == null || summaryList.expenseApprovalSummaries == null) {
                if (expenseApprovalListLayout.getVisibility() == View.VISIBLE)
                    collapseExpenseApprovalList();
                Log.e("InchargeExpenseApproval", "cache is null");
            } else {
                expenseApprovalCount.setText(String.valueOf(summaryList.expenseApprovalSummaries.size()));
                expenseApprovalList.clear();
                expenseApprovalList.addAll(summaryList.expenseApprovalSummaries);
                Collections.sort(expenseApprovalList, new ExpenseApprovalListComparator(currentExpenseApprovalOrderType));

                if (isListRefreshRequired)
                    expandExpenseApprovalList();

                summaryList.expenseApprovalSummaries.size();
                Log.e("InchargeExpenseApproval", "cache is not null");
            }
        }

        public void onRequestSuccess(ExpenseApprovalSummaryList objectResponse) {
            isExpenseApprovalLoading = false;
            setRefreshComplete();

            if (objectResponse.expenseApprovalSummaries != null && objectResponse.expenseApprovalSummaries.size() > 0) {

                expenseApprovalCount.setText(String.valueOf(objectResponse.expenseApprovalSummaries.size()));
                expenseApprovalList.clear();
                expenseApprovalList.addAll(objectResponse.expenseApprovalSummaries);
                Collections.sort(expenseApprovalList, new ExpenseApprovalListComparator(currentExpenseApprovalOrderType));

                if (isListRefreshRequired)
                    expandExpenseApprovalList();
            } else {
                if (expenseApprovalListLayout.getVisibility() == View.VISIBLE)
                    collapseExpenseApprovalList();

                expenseApprovalList.clear();
                expenseApprovalCount.setText("0");
            }
        }
    }

    /**
     * Drops itineraries whose expiryDate, read through Joda DateTime, is before the current time,
     * then writes the remaining count to the header. The expired items are collected first and
     * removed afterwards, so the list is not changed while it is being iterated.
     */
    private void clearExpiredItineraries() {

        ArrayList<ItineraryApprovalSummary> expiredItineraries = new ArrayList<>();
        for (ItineraryApprovalSummary itineraryApprovalSummary : itineraryApprovalList) {
            DateTime expiryDate = new DateTime(itineraryApprovalSummary.expiryDate);
            if (expiryDate.isBeforeNow()) {
                expiredItineraries.add(itineraryApprovalSummary);
            }
        }

        for (ItineraryApprovalSummary itinerary : expiredItineraries) {
            itineraryApprovalList.remove(itinerary);
        }

        itineraryApprovalsCount.setText(itineraryApprovalList.size() + "");

    }

    /**
     * Uploads one stored offline expense. doInBackground builds the JSON body, writes each stored
     * invoice image to a JPEG in a temporary folder, and adds the paths of any invoice files.
     * onPostExecute, back on the main thread, posts everything as multipart parts.
     */
    private class SyncLocalExpensesToServer extends AsyncTask<Void, Void, Boolean> {

        private JSONObject expensePostReqObj;
        private ArrayList<DbPendingExpense> pendingExpenses;
        private DbPendingExpense expense;
        private ArrayList<String> paths;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg2) {
            pendingExpenses = UtilsData.getOfflinePendingExpenses(that);

            // With no stored offline expense it returns false and nothing is sent.
            if (pendingExpenses == null || pendingExpenses.size() == 0)
                return false;

            // Only the first stored expense is handled per run; onRefreshSynData starts another
            // run.
            expense = pendingExpenses.get(0);


            // The group value id is optional; it stays null when the group value or its id is
            // missing.
            Integer valueId = null;
            if (expense != null && expense.groupValue != null && expense.groupValue.valueId != null)
                valueId = expense.groupValue.valueId;

            expensePostReqObj = ExpensePostReqObj.getExpensePostReqObj(-1, expense.getExpenseDate(), expense.getGrossAmount(), expense.getTaxAmount(),
                    expense.getComments(), expense.getNotes(), expense.getMerchant(), expense.getCurrencyCode(), expense.isCorporate(), null,
                    jsonGLFieldValues(expense.generalLedgerValues), jsonReferenceFieldValues(expense.referenceValues), valueId, false);

            ArrayList<Invoice> invoiceList = new ArrayList<>();
            paths = new ArrayList<>();
            if (expense.getInvoicesByteArray().size() > 0) {//create a temp folder and save Jpeg
                // Any folder left from an earlier run for this offline id is deleted and
                // recreated, so it holds only this run's images.
                File oldCacheDir = new File(that.getExternalCacheDir() + String.valueOf(expense.getOfflineId()));

                if (oldCacheDir.exists())
                    UtilsApp.deleteDir(oldCacheDir);

                oldCacheDir.mkdir();

                for (byte[] imageBytes : expense.getInvoicesByteArray()) {

                    FileOutputStream out = null;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                    try {
                        // File names come from the current time in milliseconds and the image's
                        // place, for example "image-1700000000000-0.jpg".
                        String timeStamp = System.currentTimeMillis() + "";
                        String imageFileName = "image-" + timeStamp + "-" + paths.size() + ".jpg";


                        File imageFile = new File(oldCacheDir, imageFileName);
                        out = new FileOutputStream(imageFile);

                        // Use the compress method on the BitMap object to write image to the OutputStream
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        paths.add(imageFile.getAbsolutePath());

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Invoices that already exist as files add their filename as an upload path after the
            // written JPEGs.
            if (expense.getInvoices() != null && expense.getInvoices().size() > 0) {
                invoiceList.addAll(expense.getInvoices());
                for (Invoice invoice : invoiceList) {
                    paths.add(invoice.filename);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                // Shows the global progress indicator before posting. The save listener receives
                // the expense and this fragment.
                AppApplication.ProgressbarVisible(true);

                final InchargeSaveExpenseRequestListener listener = new InchargeSaveExpenseRequestListener(that,
                        true, expense, InchargeFragment.this, false);

                List<MultipartBody.Part> invoiceList = new ArrayList<>();

                for (int i = 0; i < paths.size(); i++) {
                    // Parts are numbered from 1, so the first path becomes "invoice1".
                    MultipartBody.Part file = prepareFilePart("invoice" + (i + 1), paths.get(i));
                    invoiceList.add(file);
                }

                // The expense JSON is sent as one text body next to the file parts.
                RequestBody requestFile =
                        RequestBody.create(
                                MediaType.parse("multipart/form-data"),
                                expensePostReqObj.toString());

                Disposable disposable = Observable.just(true)
                        .flatMap(aBoolean -> ApiClient.getApiService().postExpense(invoiceList, requestFile))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(response -> listener.onRequestSuccess(response),
                                error -> listener.onRequestFailure(error));
                addDisposable(disposable);
            }
        }

        private MultipartBody.Part prepareFilePart(String partName, String filePath) {
            File file = new File(filePath);
            RequestBody requestFile =
                    RequestBody.create(
                            MediaType.parse("image/*"),
                            file);

            // MultipartBody.Part is used to send also the actual file name
            return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
        }
    }

    /**
     * Converts ledger values into submit objects holding the field id and the numeric code,
     * skipping values without a code, then serialises them with Jackson into an org.json array.
     * Integer.valueOf throws on a non-numeric code, and that happens outside the try. A
     * serialisation failure returns null.
     */
    private JSONArray jsonGLFieldValues(List<GeneralLedgerValue> allGeneralLedgerList) {
        List<GeneralLedgerSubmitValue> generalLedgerSubmitValues = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        for (GeneralLedgerValue fieldCode : allGeneralLedgerList) {
            if (fieldCode.value.getCode() != null) {
                GeneralLedgerSubmitValue generalLedgerSubmitValue = new GeneralLedgerSubmitValue();
                generalLedgerSubmitValue.fieldId = fieldCode.fieldId;
                generalLedgerSubmitValue.value = Integer.valueOf(fieldCode.value.getCode());
                generalLedgerSubmitValues.add(generalLedgerSubmitValue);
            }
        }

        try {
            try {
                String json = mapper.writeValueAsString(generalLedgerSubmitValues);
                return new JSONArray(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {//Do Nothing
        }
        return null;
    }

    /**
     * Copies each reference value that has a value into a new object carrying only the field id
     * and the value, then serialises them the same way; it returns null on failure.
     */
    private JSONArray jsonReferenceFieldValues(List<ReferenceValue> allReferenceValueList) {
        List<ReferenceValue> generalLedgerSubmitValues = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();

        for (ReferenceValue fieldCode : allReferenceValueList) {
            if (fieldCode.value != null) {
                ReferenceValue generalLedgerSubmitValue = new ReferenceValue();
                generalLedgerSubmitValue.fieldId = fieldCode.fieldId;
                generalLedgerSubmitValue.value = fieldCode.value;
                generalLedgerSubmitValues.add(generalLedgerSubmitValue);
            }
        }

        try {
            try {
                String json = mapper.writeValueAsString(generalLedgerSubmitValues);
                return new JSONArray(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {//Do Nothing
        }
        return null;
    }


    /**
     * Re-applies the open rotation to the arrow of each section whose list is visible. The null
     * checks cover a call before initViews.
     */
    private void rotateArrowSection() {

        if (pendingExpenseListLayout != null && pendingExpenseListLayout.getVisibility() == View.VISIBLE)
            pendingExpenseArrow.startAnimation(rotationOpen);

        if (expenseApprovalListLayout != null && expenseApprovalListLayout.getVisibility() == View.VISIBLE)
            expenseApprovalArrow.startAnimation(rotationOpen);

        if (itineraryApprovalListLayout != null && itineraryApprovalListLayout.getVisibility() == View.VISIBLE)
            itineraryApprovalArrow.startAnimation(rotationOpen);

    }

    /**
     * Reads the cached profile on every call. Approver plus a corporate or out-of-pocket account
     * gives APPROVER_AND_CLAIMANT, approver without accounts gives APPROVER_ONLY, accounts without
     * approval give CLAIMANT_ONLY, and neither, or no profile at all, gives A_NOBODY.
     */
    private UserType getUserType() {
        if (AppApplication.getInchargeProfile() == null)
            return UserType.A_NOBODY;
        else if (AppApplication.getInchargeProfile().isApprover) {
            if (AppApplication.getInchargeProfile().hasCorporateAccount || AppApplication.getInchargeProfile().hasOutOfPocketAccount)
                return UserType.APPROVER_AND_CLAIMANT;
            else
                return UserType.APPROVER_ONLY;
        } else {
            if (AppApplication.getInchargeProfile().hasCorporateAccount || AppApplication.getInchargeProfile().hasOutOfPocketAccount)
                return UserType.CLAIMANT_ONLY;
            else
                return UserType.A_NOBODY;
        }
    }
}
