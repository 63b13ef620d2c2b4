/*
 * Binds a list of itinerary approval summaries to reusable rows and keeps two lists of summary
 * ids, one for rows ticked to approve and one for rows ticked to reject. getView inflates or
 * reuses a row and fills it through setUpViews from the summary and those two lists. It then
 * attaches fresh click handlers that update the lists and report the whole changed list to the
 * click listener. The adapter also listens to its ListView's scroll state so that rows bound
 * during a fling slide in. The public set and clear methods change the selections in bulk and
 * redraw the visible rows.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummary;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Adapter for itinerary to show status of approvals for an itinerary
 */
public class InchargeItineraryApprovalAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Held by reference, not copied: the constructor stores the caller's list. getCount, getItem
     * and setUpViews all read it by position.
     */
    private ArrayList<ItineraryApprovalSummary> itinerariesApprovalList;
    private Context context;
    private InchargeApprovalClickListener approvalClickListener;
    /**
     * Ids, not positions, of summaries ticked for approval, so a selection follows its item
     * whatever row view is showing it. This same list object is what the click listener receives
     * on each change.
     */
    private ArrayList<Integer> selectedApproveItems;
    /**
     * Ids ticked for rejection. The click handlers take an id out of this list when it goes into
     * the approve list, and the reverse.
     */
    private ArrayList<Integer> selectedRejectionItems;
    /**
     * Position of the last row bound, compared with the next bound position to pick the slide
     * direction. Starting at -1 makes the first bound row count as moving down the list.
     */
    private int lastPosition = -1;
    /**
     * True only while the list is in the fling state, as set by onScrollStateChanged.
     */
    private boolean flinging;

    public InchargeItineraryApprovalAdapter(Context context,
                                            ArrayList<ItineraryApprovalSummary> itinerariesApprovalList,
                                            InchargeApprovalClickListener approvalClickListener,
                                            ListView listView) {
        super();
        this.context = context;
        this.itinerariesApprovalList = itinerariesApprovalList;
        this.approvalClickListener = approvalClickListener;
        this.selectedApproveItems = new ArrayList<>();
        this.selectedRejectionItems = new ArrayList<>();
        // Makes this adapter the list's single scroll listener, replacing any set before. The
        // flinging flag depends on this registration.
        listView.setOnScrollListener(this);
    }

    @Override
    public int getCount() {
        return itinerariesApprovalList.size();
    }

    @Override
    public Object getItem(int position) {
        return itinerariesApprovalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes when the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // For a new row, the child views are looked up once and cached in a holder stored as
            // the view's tag, so reused rows skip findViewById.
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.incharge_approve_reject_item, parent, false);

            holder.expenseExpiresTextView = (TextView) convertView.findViewById(R.id.expenseExpires);
            holder.policyNameTextView = (TextView) convertView.findViewById(R.id.policyName);
            holder.claimantNameTextView = (TextView) convertView.findViewById(R.id.claimantName);
            holder.grossTextView = (TextView) convertView.findViewById(R.id.gross);
            holder.currencyAbbrevTextView = (TextView) convertView.findViewById(R.id.currencyAbbrev);
            holder.startDateTextView = (TextView) convertView.findViewById(R.id.startDate);
            holder.approvalHeaderLayout = (LinearLayout) convertView.findViewById(R.id.approval_header_layout);
            holder.approveCheckBox = (CheckBox) convertView.findViewById(R.id.approveCheckBox);
            holder.rejectCheckBox = (CheckBox) convertView.findViewById(R.id.rejectCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Animates only during a fling. A higher position than the previous bind (for example 6
        // after 5) slides up from the bottom; a lower one slides down from the top.
        if (flinging) {
            convertView.startAnimation(AnimationUtils.loadAnimation(context,
                    position > this.lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top));
        }
        this.lastPosition = position;

        // Binding must set every field and both check boxes, because a reused view still shows the
        // previous item's values.
        setUpViews(holder, position);

        // Handlers are attached again on every bind. They read the id from the check box tags at
        // click time, so a recycled row acts on the item it currently shows.
        setOnClickListener(holder);

        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Any other state, idle or touch scrolling, turns the slide animation off.
        flinging = scrollState == SCROLL_STATE_FLING;
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

    }

    private void setUpViews(ViewHolder holder, int position) {
        ItineraryApprovalSummary summary = itinerariesApprovalList.get(position);

        holder.expenseExpiresTextView.setText(UtilsText.getExpiryDateText(context, new DateTime(summary.expiryDate)));
        if (summary.isBreakingPolicy == true) {
            holder.policyNameTextView.setText(context.getString(R.string.incharge_break_policy));
            holder.approvalHeaderLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.header_breaking_policy_semi_trans));
        } else {
            holder.policyNameTextView.setText(context.getString(R.string.incharge_in_policy));
            holder.approvalHeaderLayout.setBackgroundColor(
                    context.getResources().getColor(R.color.header_title_semi_trans));
        }
        // The last name is optional: first name "Ann" with a null last name shows "Ann", and with
        // "Lee" shows "Ann Lee".
        String claimantName = summary.travellerLastName == null ? "" : " " + summary.travellerLastName;
        holder.claimantNameTextView.setText(summary.travellerFirstName + claimantName);

        holder.grossTextView.setText(UtilsApp.getCostStringIncharge(summary.totalGross));
        holder.currencyAbbrevTextView.setText(summary.currencyCode);
        DateTime startDate = new DateTime(summary.startDate);
        holder.startDateTextView.setVisibility(View.VISIBLE);
        // The start-date view is made visible on each bind and shows the begins label followed by
        // the formatted date in upper case.
        holder.startDateTextView.setText(context.getString(R.string.txt_begins)
                + UtilsApp.dtfDateExpense.print(startDate).toUpperCase());

        holder.rejectCheckBox.setText(context.getString(R.string.btn_reject));
        holder.approveCheckBox.setText(context.getString(R.string.btn_approve));
        /*contains data when user checked any approved/rejected checkBoxes*/
        /******* For approve checkBox change its color according to selected items *******/
        if (selectedApproveItems.contains(itinerariesApprovalList.get(position).id)) {
            // Checked state and text colour come from the id lists rather than from the reused
            // view, so ticks survive scrolling and recycling.
            holder.approveCheckBox.setChecked(true);
            holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.btn_approve));
        } else {
            holder.approveCheckBox.setChecked(false);
            holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
        }
        /******* For reject checkBox change its color according to selected items *******/
        if (selectedRejectionItems.contains(itinerariesApprovalList.get(position).id)) {
            holder.rejectCheckBox.setChecked(true);
            holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.btn_reject));
        } else {
            holder.rejectCheckBox.setChecked(false);
            holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
        }
        // Both boxes carry the same summary id as tag. The click handlers read it back to know
        // which item to add or remove.
        holder.approveCheckBox.setTag(itinerariesApprovalList.get(position).id);
        holder.approveCheckBox.setTypeface(AppApplication.fonts.getFontGenericBold());

        holder.rejectCheckBox.setTag(itinerariesApprovalList.get(position).id);
        holder.rejectCheckBox.setTypeface(AppApplication.fonts.getFontGenericBold());
    }

    /**
     * Makes the two boxes of one row mutually exclusive choices. Ticking one clears the other on
     * screen, records the id in its own list and drops it from the opposite list if present. The
     * opposite list is reported only when it changed; the box's own list is always reported, also
     * after unticking.
     */
    private void setOnClickListener(final ViewHolder holder) {
        holder.approveCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The opposite box is cleared before this box's state is read, so the two boxes
                // are never left ticked together.
                holder.rejectCheckBox.setChecked(false);
                holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));

                if (holder.approveCheckBox.isChecked()) {
                    holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.btn_approve));
                    selectedApproveItems.add((Integer) holder.approveCheckBox.getTag());

                    if (selectedRejectionItems.contains(holder.approveCheckBox.getTag())) {
                        // getTag returns Object, so List.remove(Object) runs and deletes the id
                        // value, not the element at that index. Both boxes hold the same id.
                        selectedRejectionItems.remove(holder.rejectCheckBox.getTag());
                        approvalClickListener.onRejectSelected(selectedRejectionItems);
                    }
                } else {
                    holder.approveCheckBox.setTextColor(context.getResources().getColor(R.color.incharge_text_label));
                    // Same remove(Object) overload: removing id 7 deletes the value 7, not the
                    // entry at index 7.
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

                if (holder.rejectCheckBox.isChecked()) {
                    holder.rejectCheckBox.setTextColor(context.getResources().getColor(R.color.btn_reject));
                    selectedRejectionItems.add((Integer) holder.rejectCheckBox.getTag());

                    if (selectedApproveItems.contains(holder.approveCheckBox.getTag())) {
                        // Both tags hold the same id, so removing by the reject box's tag drops
                        // this item's approval.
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
     * Copies the given ids into the approval selection, then redraws so visible boxes pick up the
     * new state. The click listener is not called from here.
     */
    public void setAllSelectedApproveItems(ArrayList<Integer> listItem) {
        selectedApproveItems.addAll(listItem);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the approval selection and redraws every visible row unticked, without notifying the
     * click listener.
     */
    public void clearAllSelectedApproveItems() {
        selectedApproveItems.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Copies the given ids into the rejection selection and redraws. The approve list is left
     * untouched here.
     */
    public void setAllSelectedRejectItems(ArrayList<Integer> listItem) {
        selectedRejectionItems.addAll(listItem);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the rejection selection and redraws, without notifying the click listener.
     */
    public void clearAllSelectedRejectItems() {
        selectedRejectionItems.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The view holder for the itinerary item
     */
    static class ViewHolder {
        /**
         * Per-row cache of the child views found once at inflation, stored as the row view's tag.
         */
        private TextView expenseExpiresTextView;
        private TextView policyNameTextView;
        private TextView claimantNameTextView;
        private TextView grossTextView;
        private TextView currencyAbbrevTextView;
        private TextView startDateTextView;
        private LinearLayout approvalHeaderLayout;
        private CheckBox approveCheckBox;
        private CheckBox rejectCheckBox;
    }
}
