/*
 * Feeds a list view with the break policy reasons, reusing recycled rows through a ViewHolder
 * stored in the row's tag, so each row's TextView is looked up only once.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.IdName;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of break policy reasons; each row shows the reason's name.
 */
public class BreakPolicyReasonsAdapter extends BaseAdapter {

    private Activity context = null;
    private List<IdName> breakPolicyReasons = new ArrayList<IdName>();

    /**
     * A null list leaves the empty default, so getCount gives 0; otherwise the caller's list is
     * kept by reference, not copied.
     */
    public BreakPolicyReasonsAdapter(Activity context, List<IdName> reasons) {
        this.context = context;
        if (reasons != null) {
            this.breakPolicyReasons = reasons;
        }
    }

    @Override
    public int getCount() {
        return breakPolicyReasons.size();
    }

    public IdName getItem(int position) {
        return breakPolicyReasons.get(position);
    }

    public long getItemId(int position) {
        // Gives the reason's own id, not the position, so the id a click handler receives
        // identifies the reason directly.
        return breakPolicyReasons.get(position).id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and the findViewById lookup happen only for new rows; a recycled row brings
        // back the holder that setTag stored below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dialog_profile_options_item, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(getItem(position).name);

        return convertView;
    }

    static class ViewHolder {
        private TextView name;
    }
}
