/*
 * Collects a written reason from an approver and sends it as a rejection for one or several
 * expense or itinerary items. Before the fragment is shown, the caller supplies the item ids
 * through setCheckedRejectItems and a list-refresh listener through setRefreshListener. The
 * argument bundle chooses between the expense and itinerary endpoints and decides whether
 * cancelling also refreshes the list. onClick checks that the reason is not blank, then one of the
 * two send methods sends either a list request (more than one id) or a single request (first id),
 * and hands the result to an approval listener. The up button and the Back key both lead to a
 * confirm dialog that pops the back stack.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.R;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.requests.ExpenseRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ExpenseRejectReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryRejectReqObj;
import com.melmevik.Serko.incharge_api.requests.RejectReasonObj;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.InchargeMultipleExpenseApprovalListener;
import com.melmevik.Serko.network.InchargeMultipleItineraryApprovalListener;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSingleExpenseApprovalListener;
import com.melmevik.Serko.network.InchargeSingleItineraryApprovalListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class InchargeRejectReasonFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * Fragment arguments; when null, onCreate returns early and both flags below stay false.
     */
    protected Bundle payload;
    private View rootView;
    private ArrayList<Integer> checkedRejectItems;
    private EditText editRejectReason;
    private TextView textWarnRejectReason;
    private Button btnSend;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    /**
     * True selects the expense endpoints in onClick; false, the default, selects the itinerary
     * endpoints.
     */
    private boolean isExpenseApproval;
    /**
     * When true, confirming the cancel dialog also calls refreshListListener.onRefreshList(false)
     * after popping the back stack.
     */
    private boolean isPendingApproveResfresh;
    /**
     * Passed to every approval listener and used by the cancel dialog, so it must be set whenever
     * a send or a refreshing cancel can happen.
     */
    private InchargeRefreshListListener refreshListListener;

    /**
     * Holds this fragment's activity from onCreate. The toasts, dialogs, listeners and keyboard
     * hiding all go through it.
     */
    private Activity that;
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = getActivity();
        payload = getArguments();

        if (payload == null)
        {
            return;
        }
        isExpenseApproval = payload.getBoolean("is_expense_approval");
        isPendingApproveResfresh = payload.getBoolean("is_pending_approval_refresh");

    }
    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate (R.layout.incharge_approval_reject_reason,container,false);
        editRejectReason = rootView.findViewById(R.id.edit_reject_reason);
        textWarnRejectReason = rootView.findViewById(R.id.text_warn_reject_reason);
        btnSend = rootView.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.title_reject_reason);

        // The up button does not close the screen directly; it asks for confirmation first, just
        // as the Back key does in onKey.
        setDisplayHomeAsUpEnabled(true, v -> {
            showConfirmCloseAlert();
        });
    }
    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable and focused to receive key events, otherwise onKey would
        // never see Back and the fragment would be popped without the confirm dialog.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this);

        // With more than one id the plural warning is formatted with the count (3 ids gives the
        // format filled with 3). One id, an empty list or no list all show the single-item
        // warning.
        if(checkedRejectItems!=null && checkedRejectItems.size() >1)
        {
            textWarnRejectReason.setText(String.format(getResources().getString(R.string.txt_reason_for_rejection_warn_multple), checkedRejectItems.size()));
        }
        else
        {
            textWarnRejectReason.setText(getResources().getString(R.string.txt_reason_for_rejection_warn_single));
        }



    }


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_send) {
            // The trimmed copy is only used for the emptiness check: "   " is refused with a
            // toast, while " late " passes and the send methods read the untrimmed text again.
            String reject_reason = editRejectReason.getText().toString().trim();
            if (reject_reason.equals("")) {
                Toast.makeText(that, that.getString(R.string.alert_reject_reason_needed), Toast.LENGTH_SHORT).show();
            } else {
                if(isExpenseApproval)
                    sendExpenseRejectionRequest();
                else
                    sendItineraryRejectionRequest();
            }
        }
    }

    /**
     * Shows progress before building the request. With two or more ids it builds one
     * ExpenseRejectReqObj per id, all with the same reason, and sends them as one list. Otherwise
     * it rejects only the first id, so the list must hold at least one id.
     */
    private void sendExpenseRejectionRequest() {
        showProgress(true);
        if(checkedRejectItems!=null && checkedRejectItems.size() >1)
        {
            ArrayList<ExpenseRejectReqObj> rejectArrayList = new ArrayList<>();
            for(int i=0;i<checkedRejectItems.size();i++)
            {
                ExpenseRejectReqObj rejectReqObj = new ExpenseRejectReqObj(checkedRejectItems.get(i), editRejectReason.getText().toString());
                rejectArrayList.add(rejectReqObj);
            }
            ExpenseRejectListReqObj expenseRejectListReqObj = new ExpenseRejectListReqObj(rejectArrayList);
            InchargeMultipleExpenseApprovalListener multipleExpenseApprovalListener =
                    new InchargeMultipleExpenseApprovalListener(that, this, refreshListListener, false);

            // Observable.just(true).flatMap defers the API call until subscription. The shared
            // schedulers are applied through compose, and success and failure both go to the
            // listener. The disposable is registered with the base fragment so it can be disposed
            // with the fragment.
            final Disposable disposable = Observable.just (true)
                    .flatMap(value -> ApiClient.getApiService ().rejectExpenses(expenseRejectListReqObj))
                    .compose (ApiClient.mySchedulers ())
                    .subscribe (multipleExpenseApprovalListener::onRequestSuccess, multipleExpenseApprovalListener::onRequestFailure);
            addDisposable(disposable);
        }
        else
        {
            // Single-item branch: reached with exactly one id, or with an empty or unset list,
            // where get(0) inside the flatMap has nothing to read.
            RejectReasonObj rejectReasonObj = new RejectReasonObj(editRejectReason.getText().toString());
            InchargeSingleExpenseApprovalListener singleExpenseApprovalListener =
                    new InchargeSingleExpenseApprovalListener(that, this, refreshListListener, false);

            final Disposable disposable = Observable.just (true)
                    .flatMap (value -> ApiClient.getApiService ().rejectExpense(checkedRejectItems.get(0), rejectReasonObj))
                    .compose (ApiClient.mySchedulers ())
                    .subscribe (singleExpenseApprovalListener::onRequestSuccess, singleExpenseApprovalListener::onRequestFailure);
            addDisposable(disposable);
        }

    }

    /**
     * Mirrors sendExpenseRejectionRequest with the itinerary request types and endpoints: a list
     * request for two or more ids, otherwise a single request for the first id.
     */
    private void sendItineraryRejectionRequest() {
        showProgress(true);
        if(checkedRejectItems!=null && checkedRejectItems.size() >1)
        {
            ArrayList<ItineraryRejectReqObj> rejectItineraryArrayList = new ArrayList<>();
            for(int i=0;i<checkedRejectItems.size();i++)
            {
                ItineraryRejectReqObj rejectReqObj = new ItineraryRejectReqObj(checkedRejectItems.get(i), editRejectReason.getText().toString());
                rejectItineraryArrayList.add(rejectReqObj);
            }
            ItineraryRejectListReqObj itineryRejectListReqObj = new ItineraryRejectListReqObj(rejectItineraryArrayList);
            InchargeMultipleItineraryApprovalListener multipleItineraryApprovalListener =
                    new InchargeMultipleItineraryApprovalListener(that, this, refreshListListener, false);

            final Disposable disposable = Observable.just (true)
                    .flatMap(value -> ApiClient.getApiService ().rejectExpenseItineraries(itineryRejectListReqObj))
                    .compose (ApiClient.mySchedulers ())
                    .subscribe (multipleItineraryApprovalListener::onRequestSuccess, multipleItineraryApprovalListener::onRequestFailure);
            addDisposable(disposable);
        }
        else
        {
            RejectReasonObj rejectReasonObj = new RejectReasonObj(editRejectReason.getText().toString());
            InchargeSingleItineraryApprovalListener singleItineraryApprovalListener =
                    new InchargeSingleItineraryApprovalListener(that, this, refreshListListener, false);

            final Disposable disposable = Observable.just (true)
                    .flatMap (value -> ApiClient.getApiService ().rejectExpenseItinerary(checkedRejectItems.get(0), rejectReasonObj))
                    .compose (ApiClient.mySchedulers ())
                    .subscribe (singleItineraryApprovalListener::onRequestSuccess, singleItineraryApprovalListener::onRequestFailure);
            addDisposable(disposable);
        }


    }

    /**
     * Copies the ids into a fresh list, so later changes to the caller's list do not change what
     * is sent. Passing null throws at addAll.
     */
    public void setCheckedRejectItems(ArrayList<Integer> checkedRejectItems) {
        this.checkedRejectItems = new ArrayList<>();
        this.checkedRejectItems.addAll(checkedRejectItems);
    }

    public void setRefreshListener(InchargeRefreshListListener refreshListener)
    {
        this.refreshListListener = refreshListener;
    }

    /**
     * The early return keeps one dialog at a time when Back or up is pressed repeatedly.
     * Confirming casts the held activity to AppCompatActivity to pop the back stack, then
     * optionally refreshes the list. The negative button is handled by CancelDialogClickListener.
     */
    public void showConfirmCloseAlert() {

        if (alertDialog != null && alertDialog.isShowing())
        {
            return;
        }

        alertDialogBuilder = new AlertDialog.Builder(that);
        alertDialogBuilder.setTitle(that.getString(R.string.alert_cancel_reject_invoice_header))
                .setMessage(that.getString(R.string.alert_cancel_reject_invoice))
                .setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
                .setPositiveButton(that.getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((AppCompatActivity) that).getSupportFragmentManager().popBackStack();
                        if(isPendingApproveResfresh)
                        {
                            refreshListListener.onRefreshList(false);
                        }
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the soft keyboard through the held activity's decor view, so it does not stay open
        // after this screen goes away.
        UtilsApp.hideSoftInput(that, that.getWindow().getDecorView());
    }

    /**
     * Back is consumed (returns true) so the system does not pop the fragment itself. The key
     * listener is called for both the press and the release, and the isShowing guard in
     * showConfirmCloseAlert keeps that to one dialog. Other keys return false and take their
     * normal path.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            showConfirmCloseAlert();
            return true;
        }
        return false;
    }
}
