/*
 * Shows a list of key/value preferences as tickable rows and lets click listeners change which
 * rows are selected. The constructor turns a map into ProfilePreferenceItem rows, all unselected,
 * and getView draws each row's tick icon and typeface from its selection flag. The three nested
 * listeners each work through the AdapterView's adapter: they change item flags and then call
 * notifyDataSetChanged so rows redraw. One listener writes the selected keys to a shared static
 * field, and one also sends the chosen key to the server.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.api.TravellerExperience;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PutListener;
import com.melmevik.Serko.views.ProfilePreferenceItem;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Map;

public class PreferenceAdapter extends BaseAdapter {

    private final ArrayList<ProfilePreferenceItem> mItems = new ArrayList<ProfilePreferenceItem>();
    private final Context context;
    private final int rowLayout;
    private final int tickUsed;
    private boolean isConcierge;

    /**
     * tick is the drawable shown on selected rows, and isConcierge picks the typeface for
     * unselected rows; a null map gives an adapter with no rows.
     */
    public PreferenceAdapter(final Context context, Map<String, String> preferencesMap, final int rowLayout, final int tick, boolean isConcierge) {

        this.context = context;
        this.rowLayout = rowLayout;
        this.tickUsed = tick;
        this.isConcierge = isConcierge;

        if (preferencesMap == null) return;

        for (Map.Entry<String, String> entry : preferencesMap.entrySet()) {
            mItems.add(new ProfilePreferenceItem(entry.getKey().toString(), entry.getValue().toString(), 0, false));
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Returns the first selected item in list order, or null when none is selected.
     */
    public ProfilePreferenceItem getSelected() {

        ProfilePreferenceItem itemR = null;
        for (ProfilePreferenceItem item : mItems) {
            if (item.isSelected()) {
                return item;
            }
        }
        return itemR;
    }

    /**
     * Collects the keys of all selected items in list order; with none selected it returns an
     * empty array, not null.
     */
    public String[] getSelectedList() {
        ArrayList<String> itemR = new ArrayList<String>();
        for (ProfilePreferenceItem item : mItems) {
            if (item.isSelected()) {
                itemR.add(item.getKey());
            }
        }
        return itemR.toArray(new String[itemR.size()]);
    }

    /**
     * Selection is replaced, not merged: keys absent from the list are unselected, while a null
     * list leaves every flag as it is.
     */
    public void setSelected(ArrayList<String> selectedItems) {

        if (selectedItems == null) return;

        for (ProfilePreferenceItem item : mItems) {
            if (selectedItems.contains(item.getKey())) {
                item.setSelected(true);
            } else item.setSelected(false);
        }

    }


    public ProfilePreferenceItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The id is the item's hashCode, so it is only as distinct as ProfilePreferenceItem's
     * hashCode.
     */
    public long getItemId(int position) {
        return mItems.get(position).hashCode();
    }

    /**
     * Rows are recycled through a ViewHolder stored as the view's tag, so both the icon and the
     * typeface are reset on every call and a reused row never keeps the previous item's look.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(rowLayout, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.label);
            holder.image = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.image.setImageResource(getItem(position).isSelected() ? tickUsed : R.drawable.circle_white);

        // Selected rows are bold in both modes; unselected rows are medium in concierge mode and
        // light otherwise.
        if (isConcierge)
            holder.text.setTypeface(getItem(position).isSelected() ? AppApplication.fonts.getFontGenericBold() : AppApplication.fonts.getFontGenericMedium());
        else
            holder.text.setTypeface(getItem(position).isSelected() ? AppApplication.fonts.getFontGenericBold() : AppApplication.fonts.getFontGenericLight());
        holder.text.setText(mItems.get(position).getValue());

        return convertView;
    }

    /**
     * Multi-select: each click flips one item and then copies the full list of selected keys into
     * the static PreferenceActivity.travellerExperience, so that object always reflects what is
     * ticked on screen.
     */
    public static class OnMultiPreferenceClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
            ProfilePreferenceItem item = (ProfilePreferenceItem) parent.getItemAtPosition(pos);
            item.toggleSelection();
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
            PreferenceActivity.travellerExperience.nonPreferredMealTypes = ((PreferenceAdapter) parent.getAdapter()).getSelectedList();
        }
    }

    /**
     * Single-select listener that also saves the choice; the activity passed in must be a
     * ConciergeActivity and a BaseActivity, or the casts fail on click.
     */
    public static class OnConciergeConfigurationClick implements AdapterView.OnItemClickListener {

        private Activity activity;

        public OnConciergeConfigurationClick(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {

            // Clicks are ignored while a sync runs, and clicking the row that is already selected
            // does nothing, so no request is sent again.
            if (((ConciergeActivity) activity).isSyncRunning()) return;

            int numItems = parent.getAdapter().getCount();
            ProfilePreferenceItem t = (ProfilePreferenceItem) parent.getItemAtPosition(pos);

            if (t.isSelected()) return;

            // Clearing every row before ticking the clicked one keeps exactly one row selected.
            for (int i = 0; i < numItems; i++) {
                ProfilePreferenceItem item = (ProfilePreferenceItem) parent.getItemAtPosition(i);
                item.setSelected(false);
            }
            t.toggleSelection();
            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();


            // Keep the rest of the stored experience and only change the rating
            TravellerExperience request = new TravellerExperience();

            request.nonPreferredMealTypes = AppApplication.getProfile().travellerExperience.nonPreferredMealTypes;
            request.offlineCommunication = AppApplication.getProfile().travellerExperience.offlineCommunication;
            request.onTimePreference = AppApplication.getProfile().travellerExperience.onTimePreference;
            request.preferredTransport = AppApplication.getProfile().travellerExperience.preferredTransport;
            request.experienceRating = t.getKey();

            // The request runs through ApiClient's schedulers and reports to PutListener with a
            // silent-change action; the subscription is handed to the activity so it can be
            // disposed with it.
            AppApplication.ProgressbarVisible(true);

            PutListener listener = new PutListener(activity, Action.ACTION_PREFERENCE_SILENT_CHANGE, true);
            Disposable temp =  Observable.just(true)
                    .flatMap(aBoolean -> ApiClient.getApiService().updatePreferences(request))
                    .compose(ApiClient.mySchedulers())
                    .subscribe(result -> listener.onRequestSuccess(result),
                            throwable -> listener.onRequestFailure((Throwable) throwable));

            ((BaseActivity) activity).addDisposable(temp);


        }


    }


    /**
     * Radio-like selection that can also be emptied: clicking the selected row unticks it, and
     * clicking another row clears all others first. Nothing is saved here.
     */
    public static class OnPreferenceClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int pos, long id) {
            int numItems = parent.getAdapter().getCount();
            ProfilePreferenceItem t = (ProfilePreferenceItem) parent.getItemAtPosition(pos);
            if (t.isSelected()) {
                t.toggleSelection();
            } else {

                for (int i = 0; i < numItems; i++) {
                    ProfilePreferenceItem item = (ProfilePreferenceItem) parent.getItemAtPosition(i);
                    item.setSelected(false);
                }
                t.toggleSelection();
            }

            ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();


        }
    }

    static class ViewHolder {
        private TextView text;
        private ImageView image;
    }


}
