/*
 * Builds tickable option lists for profile pickers from several data shapes, including airports,
 * countries, currencies, memberships, preference lists, string maps and arrays, and draws them in
 * a row layout chosen by the Action. Each constructor turns its source into ProfilePreferenceItem
 * rows with a preset selection and sets the drawable used for ticked rows. getView shows an item's
 * own drawable when it is unselected. getFilter returns a lazily made OptionsFilter over the list
 * held when it is first called. The filter matches on item values and hands its results back
 * through overwriteItems, which swaps the shown list and refreshes.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Airports;
import com.melmevik.Serko.api.Countries;
import com.melmevik.Serko.api.Country;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.Currency;
import com.melmevik.Serko.api.IdName;
import com.melmevik.Serko.api.Location;
import com.melmevik.Serko.api.Membership;
import com.melmevik.Serko.api.Preference;
import com.melmevik.Serko.api.UserPreference;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.responses.MembershipProgramsResponse;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.views.ProfilePreferenceItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileOptionsAdapter extends BaseAdapter implements Filterable {

    private Activity context = null;
    private List<ProfilePreferenceItem> mItems = new ArrayList<ProfilePreferenceItem>();
    private Action action;
    private int tickedIcon;

    private Filter filter;


    /**
     * Chooses how to read items by runtime type; a type not matched below leaves the list empty.
     * For example, Countries with item_selected "NZ" preselects the country whose code is "NZ",
     * while membership programs are never preselected. Map keys and values are cast to String, so
     * a map holding other types fails here.
     */
    public <T> ProfileOptionsAdapter(Activity context, T items, Action action, String item_selected) {

        if (items instanceof Airports) {
            for (Location item : ((Airports) items).airports) {
                boolean item_is_selected = ((item_selected != null) && item.name.code.equals(item_selected)) ? true : false;
                mItems.add(new ProfilePreferenceItem(item.name.code, item.name.name, 0, item_is_selected));

            }
        } else if (items instanceof Countries) {
            for (Country item : ((Countries) items).countries) {
                boolean item_is_selected = ((item_selected != null) && item_selected.equals(item.code)) ? true : false;
                mItems.add(new ProfilePreferenceItem(item.code, item.name, 0, item_is_selected));
            }
        } else if (items instanceof MembershipProgramsResponse) {
            for (IdName item : ((MembershipProgramsResponse) items).programs) {
                mItems.add(new ProfilePreferenceItem(item.id, item.name, 0, false));
            }
        } else if (items instanceof Map<?, ?>) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) items).entrySet()) {
                boolean item_is_selected = ((item_selected != null) && ((String) entry.getKey()).toString().equals(item_selected)) ? true : false;
                mItems.add(new ProfilePreferenceItem((String) entry.getKey(), (String) entry.getValue(), 0, item_is_selected));
            }
        } else if (items instanceof Currencies) {
            for (Currency item : ((Currencies) items).items) {
                boolean item_is_selected = ((item_selected != null) && item.code.equals(item_selected)) ? true : false;
                mItems.add(new ProfilePreferenceItem(item.code, item.name, 0, item_is_selected));
            }
        } else if (items instanceof String[]) {
            for (String item : ((String[]) items)) {
                boolean item_is_selected = ((item_selected != null) && item.equals(item_selected)) ? true : false;
                mItems.add(new ProfilePreferenceItem(item, item, 0, item_is_selected));
            }
        }
        this.context = context;
        this.action = action;
        this.tickedIcon = R.drawable.preference_tick;

    }

    /**
     * Marks a Preference selected when some UserPreference has the same code, and copies that user
     * preference's id onto the Preference object itself, so the caller's list is changed.
     */
    public ProfileOptionsAdapter(Activity context, List<Preference> items, Action action, List<UserPreference> items_selected) {


        for (Preference item : items) {

            boolean is_selected = false;

            for (UserPreference selected_item : items_selected) {
                if (item.code.equals(selected_item.code)) {
                    item.id = selected_item.id;
                    is_selected = true;
                    break;
                }
            }

            mItems.add(new ProfilePreferenceItem(item, R.drawable.circle_grey_untick, is_selected));
        }
        this.context = context;
        this.action = action;
        this.tickedIcon = R.drawable.preference_tick_in_circle;

    }

    /**
     * Selection matches on the membership number, and a null array means nothing is preselected.
     */
    public ProfileOptionsAdapter(Activity context, List<Membership> items, Action action, String[] item_selected) {

        for (Membership item : items) {

            boolean is_selected = false;

            if (item_selected != null) {

                for (String curr_item : item_selected) {
                    if ((item.number.equals(curr_item))) {
                        is_selected = true;
                    }
                }

            }


            mItems.add(new ProfilePreferenceItem(item, 0, is_selected));
        }
        this.context = context;
        this.action = action;
        this.tickedIcon = R.drawable.preference_tick;

    }


    /**
     * A null map returns before context and action are set, leaving an empty adapter. Here the
     * ticked icon is a cross in a circle, and unselected rows show a grey circle.
     */
    public ProfileOptionsAdapter(Activity context, Map<String, String> mapList, Action action, String[] items_selected) {


        if (mapList == null) return;

        for (Map.Entry<String, String> item : mapList.entrySet()) {

            boolean is_selected = false;

            if (items_selected != null) {
                for (String selected_name : items_selected) {
                    if (item.getKey().toString().equals(selected_name)) {
                        is_selected = true;
                        break;
                    }
                }
            }

            mItems.add(new ProfilePreferenceItem(item.getKey(), item.getValue(), R.drawable.circle_grey_untick, is_selected));
        }


        this.context = context;
        this.action = action;
        this.tickedIcon = R.drawable.preference_x_in_circle;

    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    public ProfilePreferenceItem getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    /**
     * The layout is picked once per inflated view by action; only the meal and membership layouts
     * fill holder.code, and the text branch below uses the same actions so code is never touched
     * when it is null. Recycling works because action stays fixed for the adapter's life.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            holder = new ViewHolder();

            if (action == Action.ACTION_AIRLINE_FOOD_ADD) {
                convertView = inflater.inflate(R.layout.dialog_profile_meal_options_item, parent, false);
                holder.code = (TextView) convertView.findViewById(R.id.itemCode);
            } else if (action == Action.ACTION_DISLIKE_MEAL_ADD) {
                convertView = inflater.inflate(R.layout.dialog_profile_dislike_options_item, parent, false);
            } else if (action == Action.ACTION_PROFILE_MEMBERSHIP_SELECT) {
                convertView = inflater.inflate(R.layout.dialog_select_membership, parent, false);
                holder.code = (TextView) convertView.findViewById(R.id.itemCode);
            } else {
                convertView = inflater.inflate(R.layout.dialog_profile_options_item, parent, false);
            }

            holder.name = (TextView) convertView.findViewById(R.id.itemName);
            holder.tick = (ImageView) convertView.findViewById(R.id.itemTick);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ProfilePreferenceItem item = mItems.get(position);

        // Items built with drawable 0 show no image when unselected, because setImageResource(0)
        // clears the view.
        holder.tick.setImageResource(getItem(position).isSelected() ? tickedIcon : getItem(position).getDrawable());
        if (action == Action.ACTION_AIRLINE_FOOD_ADD) {
            holder.code.setText(item.getKey());
            holder.name.setText(UtilsText.chkNull(item.getValue()));
        } else if (action == Action.ACTION_PROFILE_MEMBERSHIP_SELECT) {
            holder.code.setText(item.getKey());
            holder.name.setText(UtilsText.chkNull(item.getValue()));
        } else
            holder.name.setText(item.getValue());

        return convertView;
    }


    /**
     * The filter is built once and keeps the list mItems held at that moment, so later searches
     * run over that full list even after overwriteItems has replaced mItems with a filtered one.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new OptionsFilter(this, mItems);
        }

        return filter;
    }

    static class ViewHolder {
        private TextView code;
        private TextView name;
        private ImageView tick;

    }

    public Action getAction() {
        return action;
    }

    /**
     * Replaces the shown list with the given one (no copy is made here) and redraws; getCount and
     * getView then read this list.
     */
    public void overwriteItems(List<ProfilePreferenceItem> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }


    public class OptionsFilter extends Filter {

        private List<ProfilePreferenceItem> items;
        private ProfileOptionsAdapter searchAdapter;


        public OptionsFilter(ProfileOptionsAdapter adapter, List<ProfilePreferenceItem> items) {
            this.items = items;
            this.searchAdapter = adapter;
        }

        /**
         * Runs off the UI thread as Android's Filter does; matching is a case-insensitive
         * substring test on the display value, so "zea" matches "New Zealand". A null or empty
         * constraint returns the full original list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();


            String filterString = (constraint == null) ? null : constraint.toString().toLowerCase();

            if ((filterString == null) || (filterString.length() == 0)) {
                results.values = items;
                results.count = items.size();

            } else {
                List<ProfilePreferenceItem> filterItem = new ArrayList<ProfilePreferenceItem>();

                for (ProfilePreferenceItem item : items) {
                    String filterableString = item.getValue().toLowerCase();

                    if (filterableString.contains(filterString)) {
                        filterItem.add(item);
                    }
                }
                results.values = filterItem;
                results.count = filterItem.size();
            }

            return results;
        }


        /**
         * When nothing matches, the list shown is left as it was instead of being emptied.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results.count > 0) {
                searchAdapter.overwriteItems((List<ProfilePreferenceItem>) results.values);
            }
        }
    }
}
