/*
 * Shows expense approval items in a ListView and lets the user mark each one for approval or
 * rejection, tracking the choices as two lists of expense ids. getView inflates or reuses a row
 * and binds it through setUpViews, then attaches click handlers. These handlers keep an id out of
 * the opposite list and report each change to the InchargeApprovalClickListener. The constructor
 * registers the adapter as the list's scroll listener, so rows bound during a fling slide in. The
 * set and clear methods change the id lists from outside and redraw the rows.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.clicklisteners.InchargeApprovalClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class InchargeExpenseApprovalAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	private Context context;
	private ArrayList<ExpensesApprovalDetail> expenseApprovalList;
	/**
	 * Hold expense ids, not positions, so a row's checked state follows its expense when rows are
	 * recycled; contains and remove match Integer values.
	 */
	private ArrayList<Integer> selectedApproveItems, selectedRejectionItems;

	private boolean flinging;
	/**
	 * Position bound by the previous getView call, compared with the next one to tell scroll
	 * direction; -1 means nothing bound yet.
	 */
	private int lastPosition = -1;

	private InchargeApprovalClickListener approvalClickListener;

	public InchargeExpenseApprovalAdapter(Context context, ArrayList<ExpensesApprovalDetail> expenseApprovalList,
			InchargeApprovalClickListener approvalClickListener, ListView lstDashBoard) {
		this.context = context;
		this.expenseApprovalList = expenseApprovalList;
		this.approvalClickListener = approvalClickListener;

		this.selectedApproveItems = new ArrayList<>();
		this.selectedRejectionItems = new ArrayList<>();

		// The adapter must be built with the ListView it serves; another scroll listener set on
		// that list later would replace this one and leave flinging unchanged.
		lstDashBoard.setOnScrollListener(this);
	}

	@Override
	public int getCount() {
		return expenseApprovalList.size();
	}

	@Override
	public Object getItem(int position) {
		return expenseApprovalList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.incharge_approve_reject_item, parent, false);

			holder = new ViewHolder();

			initViews(holder, convertView);
			// Storing the holder as the row's tag lets a recycled row skip the findViewById
			// lookups in initViews.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// For example, binding position 12 right after 11 during a fling plays up_from_bottom, and
		// binding 3 after 4 plays down_from_top. lastPosition is updated on every call, fling or
		// not.
		if (flinging) {
			Animation animation = AnimationUtils.loadAnimation(context,
					position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
			convertView.startAnimation(animation);
		}
		lastPosition = position;
		// setUpViews runs first because it stores the expense id in both checkbox tags, which the
		// click handlers read.
		setUpViews(holder, position);
		setOnClickListener(holder);
		return convertView;
	}

	private void initViews(final ViewHolder holder, View convertView) {
		holder.expenseExpires = (TextView) convertView.findViewById(R.id.expenseExpires);
		holder.policyName = (TextView) convertView.findViewById(R.id.policyName);
		holder.claimantName = (TextView) convertView.findViewById(R.id.claimantName);
		holder.accountType = (TextView) convertView.findViewById(R.id.accountType);
		holder.expenseDescription = (TextView) convertView.findViewById(R.id.expenseDescription);
		holder.gross = (TextView) convertView.findViewById(R.id.gross);
		holder.currencyAbbrev = (TextView) convertView.findViewById(R.id.currencyAbbrev);
		holder.approveCheckBox = (CheckBox) convertView.findViewById(R.id.approveCheckBox);
		holder.rejectCheckBox = (CheckBox) convertView.findViewById(R.id.rejectCheckBox);
		holder.btnApprove = (LinearLayout) convertView.findViewById(R.id.btnApprove);
		holder.btnReject = (LinearLayout) convertView.findViewById(R.id.btnReject);
		holder.approvalHeaderLayout = (LinearLayout) convertView.findViewById(R.id.approval_header_layout);
	}

	private void setUpViews(final ViewHolder holder, int position) {
		ExpensesApprovalDetail expense = expenseApprovalList.get(position);
		DateTime dateCreated = expense.getExpenseDateTime();
		holder.expenseExpires.setText(UtilsApp.dtfDateExpense.print(dateCreated).toUpperCase());

		if (expense.isBreakingPolicy) {
			holder.policyName.setText(context.getString(R.string.incharge_break_policy));
			holder.approvalHeaderLayout.setBackgroundColor(context.getResources().getColor(
					R.color.header_breaking_policy_semi_trans));
		} else {
			holder.policyName.setText(context.getString(R.string.incharge_in_policy));
			holder.approvalHeaderLayout.setBackgroundColor(context.getResources()
					.getColor(R.color.header_title_semi_trans));
		}

		// A null last name is dropped together with its separating space, so only the first name
		// shows.
		String claimantLastName = expense.claimantLastName == null ? "" : (" " + expense.claimantLastName);
		
		
		holder.claimantName.setText(expense.claimantFirstName + claimantLastName);
		holder.accountType.setVisibility(View.VISIBLE);
		if (expense.isCorporate)
			holder.accountType.setText(context.getString(R.string.txt_expense_corporate));
		else
			holder.accountType.setText(context.getString(R.string.txt_expense_non_corporate));

		holder.expenseDescription.setVisibility(View.VISIBLE);
		holder.expenseDescription.setText(expense.description);
		holder.gross.setText(UtilsApp.getCostStringIncharge(expense.grossAmount));
		holder.currencyAbbrev.setText(expense.currencyCode);

		// SET REJECT BUTTON(CHECKBOX) TEXT AND APPROVE BUTTON(CHECKBOX) TEXT
		holder.rejectCheckBox.setText(context.getString(R.string.btn_reject));
		holder.approveCheckBox.setText(context.getString(R.string.btn_approve));

		// CHECK IF ITEM IS MARKED AS APPROVE SELECTED OR NOT
		if (selectedApproveItems.contains(expenseApprovalList.get(position).id)) {
			holder.approveCheckBox.setChecked(true);
			holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.btn_approve));
		} else {
			holder.approveCheckBox.setChecked(false);
			holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
		}

		// CHECK IF ITEM IS MARKED AS REJECT SELECTED OR NOT
		if (selectedRejectionItems.contains(expenseApprovalList.get(position).id)) {
			holder.rejectCheckBox.setChecked(true);
			holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.btn_reject));
		} else {
			holder.rejectCheckBox.setChecked(false);
			holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
		}

		holder.approveCheckBox.setTag(expenseApprovalList.get(position).id);
		holder.approveCheckBox.setTypeface(AppApplication.fonts.getFontGenericBold());

		holder.rejectCheckBox.setTag(expenseApprovalList.get(position).id);
		holder.rejectCheckBox.setTypeface(AppApplication.fonts.getFontGenericBold());
	}

	private void setOnClickListener(final ViewHolder holder) {
		holder.approveCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking approve unchecks reject in the view. If this id was marked for
				// rejection, it is removed there and the shorter rejection list is reported. The
				// approval list is reported after every click.
				holder.rejectCheckBox.setChecked(false);
				holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
				if (holder.approveCheckBox.isChecked()) {
					holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.btn_approve));
					selectedApproveItems.add((Integer) holder.approveCheckBox.getTag());
					if (selectedRejectionItems.contains(holder.approveCheckBox.getTag())) {
						// Both checkboxes carry the same id tag, so either tag names this expense;
						// remove(Object) drops the Integer value, not an index.
						selectedRejectionItems.remove(holder.rejectCheckBox.getTag());
						approvalClickListener.onRejectSelected(selectedRejectionItems);
					}
				} else {
					holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
					selectedApproveItems.remove(holder.approveCheckBox.getTag());
				}
				approvalClickListener.onApproveSelected(selectedApproveItems);
			}
		});

		holder.rejectCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				holder.approveCheckBox.setChecked(false);
				holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
				// Mirrors the approve handler: a checked reject adds the id and pulls it from the
				// approval list, reporting that list only when it changed.
				if (holder.rejectCheckBox.isChecked()) {
					holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.btn_reject));
					selectedRejectionItems.add((Integer) holder.rejectCheckBox.getTag());
					if (selectedApproveItems.contains(holder.approveCheckBox.getTag())) {
						selectedApproveItems.remove(holder.rejectCheckBox.getTag());
						approvalClickListener.onApproveSelected(selectedApproveItems);
					}
				} else {
					holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
					selectedRejectionItems.remove(holder.rejectCheckBox.getTag());
				}
				approvalClickListener.onRejectSelected(selectedRejectionItems);
			}
		});

	}

	/**
	 * HOLDER FOR STORING REFERENCE OF VARIOUS VIEWS.
	 */
	static class ViewHolder {
		private TextView expenseExpires;
		private TextView policyName;
		private TextView claimantName;
		private TextView accountType;
		private TextView expenseDescription;
		private TextView gross;
		private TextView currencyAbbrev;
		private CheckBox approveCheckBox;
		private CheckBox rejectCheckBox;
		private LinearLayout btnApprove;
		private LinearLayout btnReject;
		private LinearLayout approvalHeaderLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Idle and touch scrolling turn the animation off, so only rows bound during a fling
		// animate.
		if (scrollState == SCROLL_STATE_FLING) {
			flinging = true;
		} else {
			flinging = false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Adds to the current approval selection rather than replacing it, then redraws so visible
	 * rows show the new checked state.
	 */
	public void setAllSelectedApproveItems(ArrayList<Integer> _selectedApproveItems) {
		this.selectedApproveItems.addAll(_selectedApproveItems);
		notifyDataSetChanged();
	}
	
	/**
	 * Only redraws the rows; approvalClickListener is not told of the cleared list.
	 */
	public void clearAllSelectedApproveItems() {
		this.selectedApproveItems.clear();
		notifyDataSetChanged();
	}

	public void setAllSelectedRejectItems(ArrayList<Integer> _selectedRejectItems) {
		this.selectedRejectionItems.addAll(_selectedRejectItems);
		notifyDataSetChanged();
	}
	
	public void clearAllSelectedRejectItems() {
		this.selectedRejectionItems.clear();
		notifyDataSetChanged();
	}

}
