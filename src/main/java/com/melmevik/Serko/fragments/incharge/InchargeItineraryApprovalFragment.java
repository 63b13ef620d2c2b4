/*
 * Shows one itinerary that is waiting for approval and lets the approver approve or reject it.
 * onCreate reads "itinerary_id" from the arguments and starts a fetch, and pull-to-refresh runs
 * the same fetch again. The inner listener stores the result in lastDetail, and updateView fills
 * the header, footer, segment list and trip range. Approving first shows an out-of-policy
 * confirmation dialog when isBreakingPolicy is set or no detail has loaded; otherwise it calls the
 * approve endpoint directly. Rejecting opens InchargeRejectReasonFragment, and refresh requests
 * are passed on to the listener given to setHomeRefreshListListener.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.InchargeItinerarySegmentAdapter;
import com.melmevik.Serko.adapters.InchargePhotoRecyclerAdapter;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.ConfirmInPolicyApprovalClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;
import com.melmevik.Serko.incharge_api.ItinerarySegment;
import com.melmevik.Serko.incharge_api.ItinerarySingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSingleItineraryApprovalListener;
import com.melmevik.Serko.util.CacheUtils;

import io.reactivex.Observable;

import java.util.ArrayList;

import org.joda.time.DateTime;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own click handler, its own refresh listener for the reject screen, and the callback
 * for the in-policy confirmation dialog.
 */
public class InchargeItineraryApprovalFragment extends BaseFragment implements InchargePhotoRecyclerAdapter.RecyclerViewPhotoClickListener,
		View.OnClickListener, InchargeRefreshListListener, ConfirmInPolicyApprovalClickListener.ApprovalInPolicyConfirmListener {

	/**
	 * The activity that created this fragment, set in onCreate.
	 */
	private Activity that;
	/**
	 * Kept across onCreateView calls, so the views are inflated once and the header and footer are
	 * added to the list only once.
	 */
	private View rootView;
	private LinearLayout headerView;
	private LinearLayout footerView;
	private AlertDialog.Builder alertDialogBuilder;
	private AlertDialog alertDialog;
	private InchargeRefreshListListener homeRefreshListListener;

	private TextView dateExpiresText;
	private TextView travellerNameText;
	private TextView grossText;
	private TextView currencyAbvText;
	private TextView tripDuration;

	private Button btnApprove;
	private Button btnReject;

	private ExpandableListView itinerarySegmentList;
	protected Bundle payload;

	/**
	 * Stays 0 when the fragment was created without arguments.
	 */
	private int itineraryId;

	/**
	 * Copied from the last detail drawn by updateView, and read by submitApproveRequest to decide
	 * whether a confirmation dialog is needed.
	 */
	private boolean isBreakingPolicy;

	/**
	 * Holds the detail most recently drawn, so a failed refresh can redraw it.
	 */
	private ItineraryApprovalDetail lastDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		that = getActivity();

		payload = getArguments();

		// Without arguments, no fetch is started and the id keeps its default value.
		if (payload == null) {
			return;
		}

		itineraryId = payload.getInt("itinerary_id");

		getTravelApprovalDetails();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitleText(that.getString(R.string.itinerary_approval_title));

		// A view that already exists is returned as it is, so on a second call no listeners are
		// attached and no views are re-inflated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.incharge_travel_approval_detail, container, false);

			// The header and footer are inflated without a parent and attached to the
			// ExpandableListView, so they scroll together with the segments.
			headerView = (LinearLayout) inflater.inflate(R.layout.incharge_travel_approval_detail_header, null, false);
			footerView = (LinearLayout) inflater.inflate(R.layout.incharge_travel_approval_detail_footer, null, false);

			dateExpiresText = headerView.findViewById(R.id.date_expires);
			tripDuration = rootView.findViewById(R.id.trip_duration);
			travellerNameText = headerView.findViewById(R.id.traveller_name);
			btnApprove = rootView.findViewById(R.id.btn_incharge_approve);
			btnReject = rootView.findViewById(R.id.btn_incharge_reject);
			itinerarySegmentList = rootView.findViewById(R.id.itinerary_segment_list);
			itinerarySegmentList.addHeaderView(headerView);
			itinerarySegmentList.addFooterView(footerView);

			btnApprove.setOnClickListener(this);
			btnReject.setOnClickListener(this);

			btnReject.setText(getString(R.string.btn_reject));
			btnApprove.setText(getString(R.string.btn_approve));

			grossText = footerView.findViewById(R.id.total_gross);
			currencyAbvText = footerView.findViewById(R.id.currency_abv);

			// Stored in a static AppApplication field so the request listeners can find the layout
			// and end its refresh animation.
			AppApplication.mPullToRefreshLayout = rootView.findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(that).allChildrenArePullable().listener(new OnRefreshListener() {
				@Override
				public void onRefreshStarted(View view) {
					getTravelApprovalDetails();
				}
			}).setup(AppApplication.mPullToRefreshLayout);

		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void getTravelApprovalDetails() {
		showProgress(true);

		InchargeTravelApprovalDetailRequestListener approvalDetailRequestListener = new InchargeTravelApprovalDetailRequestListener();
		// Observable.just(true).flatMap defers the API call until subscription, and the
		// subscription is registered through addDisposable.
		addDisposable(Observable.just(true)
				.flatMap((Boolean b) -> ApiClient.getApiService().getExpenseItineraryApprovalById(itineraryId))
				.compose(ApiClient.mySchedulers())
				.subscribe(itineraryApprovalDetail -> {
							// The detail is written to the shared CacheUtils slot before the
							// listener runs, so a later failed fetch can fall back to it.
							CacheUtils.itineraryApprovalDetail = (ItineraryApprovalDetail) itineraryApprovalDetail;
							approvalDetailRequestListener.onRequestSuccess((ItineraryApprovalDetail) itineraryApprovalDetail);
						},
						approvalDetailRequestListener::onRequestFailure)
		);
	}

	/**
	 * Receives the outcome of getTravelApprovalDetails. Both paths hide the progress indicator and
	 * stop any pull-to-refresh in progress before drawing.
	 */
	public class InchargeTravelApprovalDetailRequestListener {

		/**
		 * Reports the error through UtilsApp and then redraws the best detail it has. If the
		 * cached detail belongs to another itinerary, the lastDetail from an earlier success is
		 * used, and if there is none the screen is left unchanged.
		 */
		public void onRequestFailure(Throwable error) {
			showProgress(false);
			if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
				AppApplication.mPullToRefreshLayout.setRefreshComplete();
			}
			Log.e("InchargeTravelApprovalFragment", "onRequestFailure");
			UtilsApp.processErrorResponse(that, error);
			// On failure, the last cached detail is shown, if it is this itinerary's.
			if (CacheUtils.itineraryApprovalDetail != null && CacheUtils.itineraryApprovalDetail.id == itineraryId) {
				lastDetail = CacheUtils.itineraryApprovalDetail;
			}
			if (lastDetail != null) {
				updateView(lastDetail);
			}
		}

		public void onRequestSuccess(ItineraryApprovalDetail response) {

			showProgress(false);

			if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
				AppApplication.mPullToRefreshLayout.setRefreshComplete();
			}

			// Set before updateView, so that a later failure can fall back to this response.
			lastDetail = response;
			updateView(response);
		}
	}


	@Override
	public void onClick(View v) {
		// Both buttons share this handler, and the view id selects the action.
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

	@Override
	public void onMenuItemClick(int position) {

	}

	/**
	 * Without a connection, a notification dialog is shown and no request is made.
	 */
	private void onApproveClicked() {
		boolean isNetworkConnected = UtilsNetwork.isNetworkAvailable(that);
		if (!(isNetworkConnected)) {
			AlertDialog dialog = UtilsApp.notificationDialog(that, "",
					that.getString(R.string.alert_unable_to_connect_error), "");
			dialog.show();
			return;
		}

		submitApproveRequest();
	}

	private void submitApproveRequest() {
		// isBreakingPolicy is false until updateView has run, so an approval before the details
		// arrive also asks for the out-of-policy confirmation.
		if (isBreakingPolicy || lastDetail == null) {
			// A list of one id is handed to the dialog's confirm listener. Confirming calls back
			// onInPolicySubmissionConfirmed.
			ArrayList<Integer> itineraries = new ArrayList<>();
			itineraries.add(itineraryId);

			alertDialogBuilder = new AlertDialog.Builder(that);

			// Setting title, message and the cancel / confirm buttons
			alertDialogBuilder.setTitle(that.getString(R.string.alert_approve_out_of_policy_item_title))
					.setMessage(that.getString(R.string.alert_approve_out_of_policy_item_body))
					.setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener())
					.setPositiveButton(that.getString(R.string.alert_confirm), new ConfirmInPolicyApprovalClickListener(itineraries, this, false));

			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			callApprovalApproveRequest();
		}
	}

	/**
	 * Sends the approval for itineraryId, passing this fragment as both fragment arguments of
	 * InchargeSingleItineraryApprovalListener. The emitted item is cast to
	 * ItinerarySingleApprovalOrRejection before it is passed on.
	 */
	private void callApprovalApproveRequest() {
		showProgress(true);
		InchargeSingleItineraryApprovalListener listener = new InchargeSingleItineraryApprovalListener(that, InchargeItineraryApprovalFragment.this, InchargeItineraryApprovalFragment.this,
				false);
		addDisposable(Observable.just(true)
				.flatMap((Boolean b) -> ApiClient.getApiService().approvalExpenseItinerary(itineraryId))
				.compose(ApiClient.mySchedulers())
				.subscribe(itineraryRejection -> {
							listener.onRequestSuccess((ItinerarySingleApprovalOrRejection) itineraryRejection);
						},
						listener::onRequestFailure)
		);
	}

	/**
	 * Ignores both arguments and always approves this fragment's itineraryId.
	 */
	@Override
	public void onInPolicySubmissionConfirmed(
			ArrayList<Integer> itineraryUuids,
			boolean isApprove) {
		callApprovalApproveRequest();
	}

	/**
	 * Applies the same connectivity check as approval before leaving this screen.
	 */
	private void onRejectClicked() {
		boolean isNetworkConnected = UtilsNetwork.isNetworkAvailable(that);
		if (!(isNetworkConnected)) {
			AlertDialog dialog = UtilsApp.notificationDialog(that, "",
					that.getString(R.string.alert_unable_to_connect_error), "");
			dialog.show();
			return;
		}

		submitRejectRequest();
	}

	/**
	 * Opens the reject-reason screen with this itinerary as the only checked item and
	 * "is_expense_approval" set to false. This fragment is registered as that screen's refresh
	 * listener.
	 */
	private void submitRejectRequest() {
		ArrayList<Integer> itineraries = new ArrayList<>();
		itineraries.add(itineraryId);
		Bundle bundle;
		InchargeRejectReasonFragment rejectFragment = new InchargeRejectReasonFragment();
		rejectFragment.setCheckedRejectItems(itineraries);
		rejectFragment.setRefreshListener(this);
		bundle = new Bundle();
		bundle.putBoolean("is_expense_approval", false);
		rejectFragment.setArguments(bundle);
		replaceFragment(rejectFragment, null, true, true);
	}

	@Override
	public void onRefreshCallRejectItems() {

	}

	/**
	 * Forwards the refresh to the home listener only when the network is available, and that
	 * listener must already be set by then. The back stack is popped whenever closeExpenseDetail
	 * is true, whether or not there is a connection.
	 */
	@Override
	public void onRefreshList(boolean closeExpenseDetail) {
		boolean isNetworkConnected = UtilsNetwork.isNetworkAvailable(that);

		if (isNetworkConnected) homeRefreshListListener.onRefreshList(closeExpenseDetail);

		if (closeExpenseDetail) {
			popBackStack();
		}
	}

	@Override
	public void onRefreshOfflineExpenses(DbPendingExpense pendingExpense, ExpenseActionType actionType) {

	}

	@Override
	public void onRefreshSynData(DbPendingExpense receipt, boolean removeFromList) {

	}

	/**
	 * Draws a detail onto the views created in onCreateView and updates isBreakingPolicy, which
	 * later decides whether approval needs a confirmation dialog.
	 */
	private void updateView(ItineraryApprovalDetail itineraryApprovalDetail) {
		DateTime dtExpiry = new DateTime(itineraryApprovalDetail.expiryDate);
		dateExpiresText.setText(UtilsText.getExpiryDateText(that, dtExpiry));

		travellerNameText.setText(itineraryApprovalDetail.travellerFirstName + " "
				+ itineraryApprovalDetail.travellerLastName);
		currencyAbvText.setText(itineraryApprovalDetail.currencyCode);

		grossText.setText(UtilsApp.getCostStringIncharge(itineraryApprovalDetail.totalGross));
		isBreakingPolicy = itineraryApprovalDetail.isBreakingPolicy;

		InchargeItinerarySegmentAdapter segmentAdapter = new InchargeItinerarySegmentAdapter(that, itineraryApprovalDetail);
		itinerarySegmentList.setAdapter(segmentAdapter);

		// With no segments, the trip range is hidden instead of computed.
		if (itineraryApprovalDetail.segments.size() > 0) {
			// Trip spans from the earliest segment start to the latest segment end
			DateTime tripStartDate = new DateTime(itineraryApprovalDetail.segments.get(0).startDate);
			DateTime tripEndDate = new DateTime(itineraryApprovalDetail.segments.get(0).endDate);
			for (ItinerarySegment segment : itineraryApprovalDetail.segments) {
				// The range starts from the first segment and widens to the earliest start and
				// latest end. For example, segments covering days 3–5 and days 1–2 give days 1–5.
				if (!tripStartDate.isBefore(new DateTime(segment.startDate))) {
					tripStartDate = new DateTime(segment.startDate);
				}

				if (!tripEndDate.isAfter(new DateTime(segment.endDate))) {
					tripEndDate = new DateTime(segment.endDate);
				}

				// Runs on every pass, so the range becomes visible again after an earlier detail
				// that had no segments hid it.
				tripDuration.setVisibility(View.VISIBLE);

			}
			tripDuration.setText(UtilsApp.dtfDateCompressed.print(tripStartDate).toUpperCase() + " - "
					+ UtilsApp.dtfDateCompressed.print(tripEndDate).toUpperCase());
		} else {
			tripDuration.setVisibility(View.GONE);
		}

	}

	/**
	 * Must be called before onRefreshList runs while a connection is available, because that
	 * method uses this listener without checking it.
	 */
	public void setHomeRefreshListListener(InchargeRefreshListListener pRefreshListListener) {
		homeRefreshListListener = pRefreshListListener;
	}
}
