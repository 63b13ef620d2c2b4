/*
 * Shows the detail of one expense awaiting the in-charge user's decision and lets them approve or
 * reject it. onCreate reads the expense id from the arguments, and onActivityCreated fetches the
 * detail through the API. updateView draws the result, or on failure a cached detail stored for
 * the same id, and records whether the expense breaks policy. Approving checks the network, then
 * either sends the approval at once or, for an out-of-policy expense, shows a confirm dialog that
 * is handed this fragment, whose onInPolicySubmissionConfirmed sends the approval. Rejecting opens
 * a reject-reason fragment that reports back through onRefreshList, which notifies the home list
 * listener and pops this screen. Static fields carry the load flag and the cached detail's id
 * across instances, and the pull-to-refresh layout is shared through AppApplication.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.adapters.InchargePhotoRecyclerAdapter;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.ConfirmInPolicyApprovalClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.ExpenseSingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSingleExpenseApprovalListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.views.PreCachingLayoutManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;

import org.joda.time.DateTime;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The class is its own photo-click, button-click, list-refresh and policy-confirm listener, so the
 * photo adapter, both buttons, the reject-reason fragment and the confirm dialog all call back
 * into this instance.
 */
public class InchargeExpenseApprovalFragment extends BaseFragment implements InchargePhotoRecyclerAdapter.RecyclerViewPhotoClickListener, View.OnClickListener, InchargeRefreshListListener, ConfirmInPolicyApprovalClickListener.ApprovalInPolicyConfirmListener {
    /**
     * Set in each onCreate; the nested listener reaches the activity through it.
     */
    private Activity that;
    /**
     * Static, so it outlives this instance. It names the expense whose detail was last stored in
     * CacheUtils.expensesApprovalDetail and stays 0 until the first successful fetch.
     */
    private static int cachedDetailExpenseId;
    protected Bundle payload;
    /**
     * Static and shared by every instance, so creating any other instance of this fragment clears
     * it again.
     */
    private static boolean dataLoaded;
    /**
     * Read from the expense_id argument, where a missing key gives 0. Every request and the cache
     * check use it.
     */
    private int expenseId;
    private Animation sliddown;
    private Animation slideup;
    private RecyclerView photoRecyclerView;
    private InchargePhotoRecyclerAdapter expensePhotoRecyclerAdapter;
    private TextView expenseDateText;
    private TextView grossText;
    private TextView currencyAbvText;
    private TextView breakPolicyReasonText;
    private TextView claimantNameText;
    private Button btnApprove;
    private Button btnReject;
    private RelativeLayout approvalLayout;
    /**
     * Set from outside through setHomeRefreshListListener. onRefreshList forwards to it.
     */
    private InchargeRefreshListListener homeRefreshListListener;
    /**
     * Copied from the last detail drawn. submitApproveRequest uses it to decide whether the
     * out-of-policy confirm dialog appears.
     */
    private boolean isBreakingPolicy;
    private LinearLayout breakPolicyReasonRootLayout;

    private LinearLayout expenseApproverNoteLayout;
    private LinearLayout expenseFinanceNoteLayout;
    private LinearLayout expenseCommentNoteLayout;
    private LinearLayout expenseDescriptionLayout;
    private LinearLayout expenseMerchantLayout ;
    private LinearLayout expensePeopleLayout;

    private TextView expenseApproverNoteHeader;
    private TextView expenseFinanceNoteHeader;
    private TextView expenseCommentNoteHeader;
    private TextView expenseDescriptionHeader;
    private TextView expenseMerchantHeader ;
    private TextView expensePeopleHeader;

    private TextView expenseApproverNoteText;
    private TextView expenseFinanceNoteText;
    private TextView expenseCommentNoteText;
    private TextView expenseDescriptionText;
    private TextView expenseMerChantText;
    private TextView expensePeopleText;

    /**
     * Kept after the first inflate, so onCreateView returns the same view tree, with its lookups
     * and listeners, when the fragment's view is recreated.
     */
    private View rootView;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    public InchargeExpenseApprovalFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = getActivity();
        this.payload = getArguments();
        // Without arguments the method returns before it reads the id, loads the animations or
        // clears dataLoaded, so expenseId stays 0.
        if (this.payload == null) {
            return;
        }
        expenseId = this.payload.getInt("expense_id");

        slideup = AnimationUtils.loadAnimation(that, R.anim.slide_up);
        sliddown = AnimationUtils.loadAnimation(that, R.anim.slide_down);
        // Cleared for every new instance so that onActivityCreated fetches this expense.
        dataLoaded = false;
        // Puts back on the activity the pop flag that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            ((BaseActivity) that).mInchargeShouldPopFragment = savedInstanceState.getBoolean("KEY_IS_POPPED");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The title is set on every view creation, including when the kept rootView is returned.
        setTitleText(R.string.expense_approval_title);
        // Every lookup and listener below runs only on the first inflation. Later calls go
        // straight to the return.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.incharge_expense_approval_detail,
                    container, false);
            photoRecyclerView = (RecyclerView) rootView.findViewById(R.id.image_recycler_view);
            approvalLayout = (RelativeLayout) rootView.findViewById(R.id.approval_layout);
            // item layouts
            expenseApproverNoteLayout = (LinearLayout)rootView.findViewById(R.id.expense_approver_note_layout) ;
            expenseFinanceNoteLayout = (LinearLayout)rootView.findViewById(R.id.expense_finance_note_layout) ;
            expenseCommentNoteLayout = (LinearLayout)rootView.findViewById(R.id.expense_comment_note_layout) ;
            expenseDescriptionLayout = (LinearLayout)rootView.findViewById(R.id.expense_description_layout) ;
            expenseMerchantLayout = (LinearLayout)rootView.findViewById(R.id.expense_merchant_layout) ;
            expensePeopleLayout = (LinearLayout)rootView.findViewById(R.id.expense_people_layout);
            // item headers
            expenseApproverNoteHeader = (TextView)expenseApproverNoteLayout.findViewById(R.id.expense_list_header);
            expenseFinanceNoteHeader = (TextView)expenseFinanceNoteLayout.findViewById(R.id.expense_list_header);
            expenseCommentNoteHeader = (TextView)expenseCommentNoteLayout.findViewById(R.id.expense_list_header);
            expenseDescriptionHeader = (TextView)expenseDescriptionLayout.findViewById(R.id.expense_list_header);
            expenseMerchantHeader = (TextView)expenseMerchantLayout.findViewById(R.id.expense_list_header);
            expensePeopleHeader = (TextView)expensePeopleLayout.findViewById(R.id.expense_list_header);
            // item values
            expenseApproverNoteText = (TextView)expenseApproverNoteLayout.findViewById(R.id.text_expense_list_row);
            expenseFinanceNoteText = (TextView)expenseFinanceNoteLayout.findViewById(R.id.text_expense_list_row);
            expenseCommentNoteText = (TextView)expenseCommentNoteLayout.findViewById(R.id.text_expense_list_row);
            expenseDescriptionText = (TextView)expenseDescriptionLayout.findViewById(R.id.text_expense_list_row);
            expenseMerChantText = (TextView)expenseMerchantLayout.findViewById(R.id.text_expense_list_row);
            expensePeopleText = (TextView)expensePeopleLayout.findViewById(R.id.text_expense_list_row);

            claimantNameText = (TextView) rootView.findViewById(R.id.claimant_name);
            expenseDateText = (TextView) rootView.findViewById(R.id.expense_date);
            grossText = (TextView) rootView.findViewById(R.id.expense_gross);
            currencyAbvText = (TextView) rootView.findViewById(R.id.expense_currency_abv);
            breakPolicyReasonText = (TextView) rootView.findViewById(R.id.break_policy_reason);
            breakPolicyReasonRootLayout = (LinearLayout) rootView.findViewById(R.id.breaking_policy_root_layout);
            // buttons
            btnApprove = (Button) rootView.findViewById(R.id.btn_incharge_approve);
            btnReject = (Button) rootView.findViewById(R.id.btn_incharge_reject);
            btnApprove.setOnClickListener(this);
            btnReject.setOnClickListener(this);
            // Lays out the invoice photos as a horizontal strip. Up to RETAIN_ITEMS off-screen
            // item views are kept before they are recycled.
            PreCachingLayoutManager preCachingLayoutManager = new PreCachingLayoutManager(that, 2600);
            preCachingLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            photoRecyclerView.setLayoutManager(preCachingLayoutManager);
            photoRecyclerView.setHasFixedSize(true);
            photoRecyclerView.setItemViewCacheSize(InchargePhotoRecyclerAdapter.RETAIN_ITEMS);

            // The layout is published on AppApplication so the request listener can end the
            // refresh spinner. Pulling on any child reloads the detail.
            AppApplication.mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
            ActionBarPullToRefresh.from(that).allChildrenArePullable().listener(new OnRefreshListener() {
                @Override
                public void onRefreshStarted(View view) {
                    getExpenseApprovalDetails();
                }
            }).setup(AppApplication.mPullToRefreshLayout);

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the activity's pop flag whenever this screen returns to the foreground.
        if (((BaseActivity) that).mInchargeShouldPopFragment) {
            ((BaseActivity) that).mInchargeShouldPopFragment = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Headers are set here. Their values arrive later through updateView.
        expenseApproverNoteHeader.setText(that.getText(R.string.expense_approver_note_title));
        expenseFinanceNoteHeader.setText(that.getText(R.string.expense_finance_note_title));
        expenseCommentNoteHeader.setText(that.getText(R.string.expense_comment_note_title));
        expenseDescriptionHeader.setText(that.getText(R.string.txt_description));
        expensePeopleHeader.setText(that.getText(R.string.txt_people_involved) );
        expenseMerchantHeader.setText(that.getText(R.string.txt_merchant)) ;

        // Fetches once per created fragment. A return from the back stack skips the request.
        if (!dataLoaded) {
            dataLoaded = true;
            getExpenseApprovalDetails();
        }
    }

    private void getExpenseApprovalDetails() {
        // Progress is shown before the request and hidden by either listener method.
        showProgress(true);
        final InchargeExpensesApprovalDetailRequestListener listener = new InchargeExpensesApprovalDetailRequestListener();
        // Starting from just(true) and flat-mapping places the API call inside the chain, so it is
        // made only on subscription. The Boolean is ignored.
        addDisposable(Observable.just(true)
                .flatMap(new Function<Boolean, Observable<ExpensesApprovalDetail>>() {
                    @Override
                    public Observable<ExpensesApprovalDetail> apply(final Boolean onError) {
                        return ApiClient.getApiService().getExpenseApprovalById(expenseId);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(new Consumer<ExpensesApprovalDetail>() {
                    @Override
                    public void accept(ExpensesApprovalDetail expensesApprovalDetail) throws Exception {
                        // The cache holds a single detail whatever the expenseId. onRequestFailure
                        // displays it only when it was stored for this expenseId.
                        CacheUtils.expensesApprovalDetail = expensesApprovalDetail;
                        cachedDetailExpenseId = expenseId;
                        listener.onRequestSuccess(expensesApprovalDetail);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onRequestFailure(throwable);
                    }
                }));
    }


    @Override
    public void onMenuItemClick(int position) {
        // Opens the invoice screen for the tapped photo position through the host listener. The
        // adapter exists only after a detail with invoices has been drawn.
        expensePhotoRecyclerAdapter.openInvoiceFragment(mListener, position, SummaryItem.EXPENSE_APPROVAL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the activity's pop flag so onCreate can restore it after recreation.
        outState.putBoolean("KEY_IS_POPPED", ((BaseActivity) that).mInchargeShouldPopFragment);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View v) {
        // Only the approve and reject buttons register this listener, so any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_incharge_approve:
                onApproveClicked();
                break;
            case R.id.btn_incharge_reject:
                onRejectClicked();
                break;
            default:
                break;
        }
    }

    private void onApproveClicked() {
        // When offline, an error dialog with an empty title is shown and nothing is sent.
        if (!UtilsNetwork.isNetworkAvailable(that)) {
            UtilsApp.notificationDialog(that, "", that.getString(R.string.alert_unable_to_connect_error), "").show();
        } else {
            submitApproveRequest();
        }
    }

    private void submitApproveRequest() {

        // Out-of-policy expenses need an extra confirmation. The confirm button's listener gets a
        // one-item id list, this fragment as its confirm listener, and false.
        if (isBreakingPolicy) {
            final ArrayList<Integer> expenseIds = new ArrayList<>();
            expenseIds.add(expenseId);
            alertDialogBuilder =  new AlertDialog.Builder(that).
                    setTitle(that.getString(R.string.alert_approve_out_of_policy_item_title))
                    .setMessage(that.getString(R.string.alert_approve_out_of_policy_item_body))
                    .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).
                    setPositiveButton(that.getString(R.string.alert_confirm), new
                            ConfirmInPolicyApprovalClickListener(expenseIds, InchargeExpenseApprovalFragment.this,false));
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            // In-policy expenses are approved without a dialog.
            callApprovalApproveRequest();
        }

    }

    private void callApprovalApproveRequest() {
        showProgress(true);
        // Success and failure of the approval are both handed to
        // InchargeSingleExpenseApprovalListener, which receives the activity and this fragment for
        // its callbacks.
        final InchargeSingleExpenseApprovalListener listener = new InchargeSingleExpenseApprovalListener(that, InchargeExpenseApprovalFragment.this,InchargeExpenseApprovalFragment.this,false);
        addDisposable(Observable.just(true)
                .flatMap(new Function<Boolean, Observable<ExpenseSingleApprovalOrRejection>>() {
                    @Override
                    public Observable<ExpenseSingleApprovalOrRejection> apply(final Boolean onError) {
                        // Sends the approval for this single expense id.
                        return  ApiClient.getApiService().approvalExpense(expenseId);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(new Consumer<ExpenseSingleApprovalOrRejection>() {
                    @Override
                    public void accept(ExpenseSingleApprovalOrRejection expensesApprovalDetail) throws Exception {
                        listener.onRequestSuccess(expensesApprovalDetail);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onRequestFailure(throwable);
                    }
                }));
    }
    private void onRejectClicked() {
        if (!UtilsNetwork.isNetworkAvailable(that)) {
            // Unlike the approval path, this offline dialog carries the offline title.
            UtilsApp.notificationDialog(that, that.getString(R.string.book_trip_offline_title),
                    that.getString(R.string.alert_unable_to_connect_error), "").show();
        } else {
            submitRejectionRequest();
        }
    }
    /**
     * Rejection needs a reason, so this opens InchargeRejectReasonFragment with a one-item id
     * list, this fragment as its refresh listener, and the is_expense_approval flag in its
     * arguments.
     */
    private void submitRejectionRequest() {
        final ArrayList<Integer> expenseIds = new ArrayList<>();
        expenseIds.add(expenseId);
        Fragment rejectReason = new InchargeRejectReasonFragment();
        ((InchargeRejectReasonFragment) rejectReason).setCheckedRejectItems(expenseIds);
        ((InchargeRejectReasonFragment) rejectReason).setRefreshListener(this);
        Bundle data = new Bundle();
        data.putBoolean("is_expense_approval", true);
        rejectReason.setArguments(data);
        replaceFragment(rejectReason, null,
                true, true);
    }
    @Override
    public void onRefreshList(boolean isRefresh) {

        // The home list is told to refresh only while online. The pop below happens either way.
        if (UtilsNetwork.isNetworkAvailable(that)) {
            homeRefreshListListener.onRefreshList(isRefresh);
        }
        // Removing current fragment from backstack
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                popBackStack();
            }
        });
    }

    /**
     * This screen keeps no offline expenses, so this callback and the two after it do nothing.
     */
    @Override
    public void onRefreshOfflineExpenses(DbPendingExpense dbPendingExpense, ExpenseActionType expenseActionType) {
    }

    @Override
    public void onRefreshCallRejectItems() {
    }

    @Override
    public void onRefreshSynData(DbPendingExpense dbPendingExpense, boolean isSynced) {

    }

    @Override
    public void onInPolicySubmissionConfirmed(ArrayList<Integer> selectedExpenses, boolean isRejectRequest) {
        // Both arguments are ignored. The id list holds only this expense, so confirming just
        // sends the approval.
        callApprovalApproveRequest();
    }

    /**
     * Receives the outcome of the detail request. It is an inner class so it can reach the
     * fragment's views, expenseId and activity.
     */
    public class InchargeExpensesApprovalDetailRequestListener {

        /**
         * On failure the progress and pull-to-refresh are ended and the error is reported. The
         * cached detail of this expense is then shown; without one, the screen is popped.
         */
        public void onRequestFailure(Throwable e) {
            showProgress(false);
            // The refresh layout is checked for null and for an active refresh, because a fetch
            // started by onActivityCreated runs without a pull.
            if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
                AppApplication.mPullToRefreshLayout.setRefreshComplete();
            }
            Log.e("InchargeExpenseApprovalRequestListener", "onRequestFailure");
            UtilsApp.processErrorResponse(that, e);


            // Example: if the cache was stored for id 42 while this screen shows 57, detail is
            // null, so the screen is popped rather than showing the other expense.
            ExpensesApprovalDetail detail = cachedDetailExpenseId == expenseId ? CacheUtils.expensesApprovalDetail : null;
            if (detail != null) {
                updateView(detail);
            }else{
                ((AppCompatActivity) InchargeExpenseApprovalFragment.this.that).getSupportFragmentManager().popBackStack();
            }

        }

        public void onRequestSuccess(ExpensesApprovalDetail detail) {
            showProgress(false);
            // Performs the same spinner cleanup as the failure path before drawing.
            if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
                AppApplication.mPullToRefreshLayout.setRefreshComplete();
            }
            updateView(detail);
        }
    }

    private void updateView(ExpensesApprovalDetail expensesApprovalDetail) {
        if (expensesApprovalDetail == null) {
            return;
        }
        // Example: first name Ana and last name Ruiz give "Ana Ruiz". A null last name gives "Ana"
        // with no trailing space.
        String lastName = expensesApprovalDetail.claimantLastName == null ? "" : (" " + expensesApprovalDetail.claimantLastName);
        claimantNameText.setText(expensesApprovalDetail.claimantFirstName + lastName);
        DateTime dateTime = expensesApprovalDetail.getExpenseDateTime();
        // The date is printed with the app's expense date format, then upper-cased.
        expenseDateText.setText(UtilsApp.dtfDateExpense.print(dateTime).toUpperCase());
        grossText.setText(UtilsApp.getCostStringIncharge(expensesApprovalDetail.grossAmount));
        // A null currency code leaves the field blank.
        currencyAbvText.setText(expensesApprovalDetail.currencyCode != null ? String.valueOf(expensesApprovalDetail.currencyCode) : "");

        // Each optional row is hidden when its value is null or zero-length, and shown with the
        // value otherwise.
        setItemView(expensesApprovalDetail.description,expenseDescriptionLayout,expenseDescriptionText);
        setItemView(expensesApprovalDetail.peopleInvolved,expensePeopleLayout,expensePeopleText);
        setItemView(expensesApprovalDetail.merchant,expenseMerchantLayout,expenseMerChantText);
        setItemView(expensesApprovalDetail.approverComments,expenseApproverNoteLayout,expenseApproverNoteText);
        setItemView(expensesApprovalDetail.financeComments,expenseFinanceNoteLayout,expenseFinanceNoteText);
        setItemView(expensesApprovalDetail.comments,expenseCommentNoteLayout,expenseCommentNoteText);
        breakPolicyReasonText.setText(expensesApprovalDetail.breakPolicyReason);

        // The adapter is rebuilt only when invoices exist. Otherwise the adapter from an earlier
        // draw, or null, is set again below.
        if (expensesApprovalDetail.invoices != null && expensesApprovalDetail.invoices.size() > 0) {
            expensePhotoRecyclerAdapter = new InchargePhotoRecyclerAdapter(that, this, expensesApprovalDetail.invoices, expenseId, SummaryItem.EXPENSE_APPROVAL);
        }
        // The reason panel is shown only when the expense breaks policy and has a reason. Nothing
        // here hides it once it is shown.
        if (expensesApprovalDetail.isBreakingPolicy && expensesApprovalDetail.breakPolicyReason != null) {
            breakPolicyReasonRootLayout.setVisibility(View.VISIBLE);
        }
        photoRecyclerView.setAdapter(expensePhotoRecyclerAdapter);
        // The flag is stored even when no reason is given, so approval still asks for
        // confirmation.
        isBreakingPolicy = expensesApprovalDetail.isBreakingPolicy;
        // The approve and reject bar appears only once a detail has been drawn, so the buttons
        // cannot act before then.
        approvalLayout.setVisibility(View.VISIBLE);
    }

    private   void setItemView(String itemValue,LinearLayout rootLayout,TextView valueTextView){
        // Null and zero-length values both hide the row.
        if (TextUtils.isEmpty(itemValue)){
            rootLayout.setVisibility(View.GONE); // Hide the layout
        }else{
            rootLayout.setVisibility(View.VISIBLE);
            valueTextView.setText(itemValue);
        }
    }

    /**
     * Must be called before a rejection completes, because onRefreshList calls this listener while
     * online without a null check.
     */
    public void setHomeRefreshListListener(InchargeRefreshListListener refreshListListener) {
        this.homeRefreshListListener = refreshListListener;
    }
}
