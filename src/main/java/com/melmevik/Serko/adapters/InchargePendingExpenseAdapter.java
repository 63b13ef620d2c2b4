/*
 * Feeds a ListView with one row per pending expense, showing its date, notes, gross amount,
 * currency, merchant, a corporate-or-cash marker and a status badge. The constructor registers the
 * adapter as the list's scroll listener. onScrollStateChanged then keeps a flinging flag that
 * getView reads to slide each newly bound row in from below or from above. Inflated rows are
 * reused through a ViewHolder kept in the view's tag. The caller's list is stored by reference, so
 * later changes to it show once the adapter is notified.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbPendingExpense;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class InchargePendingExpenseAdapter extends BaseAdapter implements AbsListView.OnScrollListener {


    private ArrayList<DbPendingExpense> pendingExpensesList;
    private Context context = null;
    /**
     * Starts at -1, so during a fling the first bound row (position 0) counts as moving down the
     * list and gets up_from_bottom.
     */
    private int lastPosition = -1;
    /**
     * Written only by onScrollStateChanged and read by getView to decide whether to animate.
     */
    private boolean flinging;

    public InchargePendingExpenseAdapter(Context context, ArrayList<DbPendingExpense> pendingExpensesList, ListView listView) {

        this.context = context;
        this.pendingExpensesList = pendingExpensesList;
        // A ListView holds a single scroll listener, so this replaces any listener set on it
        // before.
        listView.setOnScrollListener(this);
    }

    @Override
    public int getCount() {
        return pendingExpensesList.size();
    }

    @Override
    public Object getItem(int position) {
        return pendingExpensesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and child lookups happen only for a fresh view; a recycled view already
        // carries its holder as its tag.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(R.layout.incharge_pending_expense_item, parent, false);


            holder = new ViewHolder();
            holder.dateExpense = (TextView) view.findViewById(R.id.dateExpense);
            holder.expenseDescription = (TextView) view.findViewById(R.id.expenseDescription);
            holder.gross = (TextView) view.findViewById(R.id.gross);
            holder.currencyAbbrev = (TextView) view.findViewById(R.id.currencyAbbrev);
            holder.statusText = (TextView) view.findViewById(R.id.status_text);
            holder.merchant = (TextView) view.findViewById(R.id.merchant_text);
            holder.cardTypeImage = (ImageView) view.findViewById(R.id.card_type_icon);
            holder.cardTypeText = (TextView) view.findViewById(R.id.card_type_text);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // The direction comes from the last bound position. With lastPosition 7, binding 8 uses
        // up_from_bottom, while binding 3 uses down_from_top.
        if (flinging) {
            Animation animation = AnimationUtils.loadAnimation(context,
                    (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);

            view.startAnimation(animation);
        }
        // Updated even when not flinging, so the direction is right for the first row bound after
        // a fling starts.
        lastPosition = position;


        final DbPendingExpense expense = pendingExpensesList.get(position);

        final DateTime dateTime = expense.getExpenseDateTime();


        holder.dateExpense.setText(UtilsApp.dtfDateExpense.print(dateTime).toUpperCase());
        holder.expenseDescription.setText(expense.getNotes());
        holder.gross.setText(UtilsApp.getCostStringIncharge(expense.getGrossAmount()));
        holder.currencyAbbrev.setText(expense.getCurrencyCode());
        holder.merchant.setText(expense.getMerchant());

        // Both branches set the icon and the text, so a recycled row never keeps the previous
        // expense's card type.
        if (expense.isCorporate()) {
            holder.cardTypeImage.setImageResource(R.drawable.incharge_corporate_icon);
            holder.cardTypeText.setText(context.getString(R.string.expense_detail_corporate));
        } else {
            holder.cardTypeImage.setImageResource(R.drawable.incharge_cash_icon);
            holder.cardTypeText.setText(context.getString(R.string.expense_detail_non_corporate));
        }


        if (expense != null && expense.getStatus() != null) {

            // Status strings are matched exactly and case-sensitively. "Saved" splits on the sync
            // flag: unsynced shows pending sync, synced shows not submitted.
            if (expense.getStatus().equals("Saved") && !expense.isSynced()) {
                holder.statusText.setText(R.string.status_pending_sync);
                holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.status_sync));

            } else if (expense.getStatus().equals("Saved") && expense.isSynced()) {
                holder.statusText.setText(R.string.status_not_submitted);
                holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.status_1));
            } else if (expense.getStatus().equals("SubmitFailed")) {
                holder.statusText.setText(R.string.status_submit_failed);
                holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.status_3));
            } else if (expense.getStatus().equals("SubmitPending")) {
                holder.statusText.setText(R.string.status_processing);
                holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.status_2));
            } else {
                // An unrecognised status clears the text and uses a transparent background, so a
                // recycled badge shows nothing stale.
                holder.statusText.setText("");
                holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.transparent));

            }

        } else {
            // A missing status is blanked the same way as an unknown one.
            holder.statusText.setText("");
            holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }


        return view;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // True only in SCROLL_STATE_FLING; touch scrolling and idle both clear the flag, which
        // stops animations.
        flinging = scrollState == SCROLL_STATE_FLING;
    }

    static class ViewHolder {
        private TextView dateExpense;
        private TextView expenseDescription;
        private TextView gross;
        private TextView currencyAbbrev;
        private TextView merchant;
        private ImageView cardTypeImage;
        private TextView cardTypeText;

        private TextView statusText;
        private ImageView syncedIcon;
    }
}
