/*
 * Manages beacons: a RecyclerView lists stored beacons with their distance and an active switch,
 * followed by beacons in range that are not stored yet. Data comes from the base class, since each
 * ranging callback runs the dedupe and sync, and setData then rebuilds the adapter's lists and a
 * flat list of view types that decides every position. Tapping an unregistered row opens the
 * register dialog, up to MAX_DEVICES, and tapping a registered row opens it for editing. A left
 * fling or long press shows a remove button. After each add, edit, remove or toggle,
 * updateMonitoring starts or stops monitoring in the application.
 */
package com.melmevik.Serko.fragments.beacon;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.dialogs.BeaconRegisterDialog;
import com.melmevik.Serko.widget.DividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BeaconsManageFragment extends BaseBeaconsFragment {

    private View mRootView;
    private RecyclerView mRecyclerView;
    private ViewAdapter mViewAdapter;

    public static Fragment newInstance() {
        return new BeaconsManageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so the adapter, layout manager and divider are built once
        // per fragment instance and the same view is returned again later.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_beacons_manage, container, false);
            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);

            Drawable itemDivider = ContextCompat.getDrawable(getActivity(), R.drawable.shape_divider_line);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(itemDivider);
            mRecyclerView.addItemDecoration(dividerItemDecoration);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            mRecyclerView.setLayoutManager(linearLayoutManager);

            mViewAdapter = new ViewAdapter(getActivity());
            mRecyclerView.setAdapter(mViewAdapter);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the base onViewCreated so mRegistered has just been loaded; mUnregistered may
        // still be empty until the first ranging callback.
        if (mViewAdapter != null) {
            mViewAdapter.setData(mRegistered, mUnregistered);
        }
        setTitleText(R.string.manage_locator_beacons);
    }

    @Override
    public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        // The base call refreshes mDevices, the row links in mRegistered and mUnregistered before
        // the adapter copies them.
        super.onBeaconsDiscovered(region, list);
        if (mViewAdapter != null) {
            mViewAdapter.setData(mRegistered, mUnregistered);
        }
    }

    /**
     * The dialog does the storing; on dismiss, saved or cancelled, the rows are reloaded and split
     * again against the last ranged devices. The adapter itself only picks this up at the next
     * ranging callback or another setData call.
     */
    private void addBeacon(Beacon device) {
        BeaconRegisterDialog registerDialog = new BeaconRegisterDialog(getActivity());
        registerDialog.setBeacon(device);
        registerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                syncDatabase();
                sync(mDevices);
                updateMonitoring();
            }
        });
        registerDialog.show();
    }

    /**
     * Same refresh path as addBeacon, with the stored row handed to the dialog for editing.
     */
    private void editBeacon(DbBeacons beacon) {
        BeaconRegisterDialog registerDialog = new BeaconRegisterDialog(getActivity());
        registerDialog.setBeacon(beacon);
        registerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                syncDatabase();
                sync(mDevices);
                updateMonitoring();
            }
        });
        registerDialog.show();
    }

    /**
     * Deletes through the helper's DAO and only logs an SQLException; unlike the dialog paths it
     * pushes the new lists to the adapter at once.
     */
    private void removeBeacon(DbBeacons beacon) {
        try {
            AppApplication.getDatabaseHelper().getBeaconsDao().delete(beacon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        syncDatabase();
        sync(mDevices);
        if (mViewAdapter != null) {
            mViewAdapter.setData(mRegistered, mUnregistered);
        }
        updateMonitoring();
    }

    /**
     * Saves the active flag set by the switch; no reload is needed because the adapter holds the
     * same row object that was changed.
     */
    private void updateBeacon(DbBeacons beacon) {
        try {
            AppApplication.getDatabaseHelper().getBeaconsDao().update(beacon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        updateMonitoring();
    }

    /**
     * Monitoring runs only while tracking is enabled and app.isExistenceActive() holds; every
     * other combination stops it.
     */
    private void updateMonitoring() {
        AppApplication app = (AppApplication) getActivity().getApplication();
        if (mEnableTracking && app.isExistenceActive())
            app.startBeaconMonitoring();
        else
            app.stopBeaconMonitoring();
    }

    /************************************************************************
     * View Types
     ************************************************************************/
    enum ViewType {
        /**
         * Each constant's ordinal is the RecyclerView view type id that both onCreateViewHolder
         * and onBindViewHolder compare against.
         */
        REGISTERED_HEADER,
        REGISTERED_ITEM,

        UNREGISTERED_HEADER,
        UNREGISTERED_ITEM,

        /**
         * setData always appends SPACE last, as a blank pad below the list.
         */
        SPACE
    }

    /************************************************************************
     * View Holders
     ************************************************************************/

    final class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        public HeaderViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.title_text);
        }

        public void init(String title) {
            titleText.setText(title);
        }
    }

    /**
     * Holder for the bottom Space row, which binds no data.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for a stored beacon; a hidden edit layout holding the remove button is shown by a left
     * fling or long press and hidden by a right fling or a tap.
     */
    final class RegisteredViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {

        private final TextView deviceName;
        private final TextView distance;
        private final Switch useBeacon;
        private final ImageButton btnRemove;
        private final View editLayout;
        private GestureDetector mGestureDetector;

        public RegisteredViewHolder(View itemView) {
            super(itemView);

            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            distance = (TextView) itemView.findViewById(R.id.distance);
            useBeacon = (Switch) itemView.findViewById(R.id.use_beacon);
            btnRemove = (ImageButton) itemView.findViewById(R.id.btnRemove);
            editLayout = itemView.findViewById(R.id.edit_layout);

            mGestureDetector = new GestureDetector(itemView.getContext(), new GestureListener());
        }

        /**
         * Every listener is set again on each bind because holders are recycled across rows.
         */
        public void init(final DbBeacons beacon) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap first closes an open edit layout; only a tap on a closed row opens the
                    // edit dialog.
                    if (editLayout.getVisibility() == View.VISIBLE) {
                        editLayout.setVisibility(View.GONE);
                    } else {
                        editBeacon(beacon);
                    }
                }
            });

            itemView.setOnTouchListener(this);

            deviceName.setText(beacon.getName());
            // Distance comes from the Beacon that sync linked to the row; a null link means the
            // beacon was absent from the last ranging result.
            distance.setText((beacon.beacon == null) ? getString(R.string.beacons_out_of_range) : getString(R.string.beacons_distance, Utils.computeAccuracy(beacon.beacon)));
            // The old listener is removed before setChecked so that binding a recycled holder does
            // not fire the previous row's listener and save a stale flag.
            useBeacon.setOnCheckedChangeListener(null);
            useBeacon.setChecked(beacon.isActive());
            useBeacon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    beacon.setActive(isChecked);
                    updateBeacon(beacon);
                }
            });

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBeacon(beacon);
                    // Hides the edit layout so that the recycled holder does not reappear with it
                    // open.
                    editLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
                // Compares the x of the pointer that started each event; a move of at least 40
                // pixels counts. Start 300 and end 220 give previous - current = 80, which shows
                // the layout, while a move of 30 pixels changes nothing. Every fling is consumed.
                float previous = MotionEventCompat.getX(start, MotionEventCompat.getActionIndex(start));
                float current = MotionEventCompat.getX(finish, MotionEventCompat.getActionIndex(finish));

                if (current - previous >= 40) {
                    editLayout.setVisibility(View.GONE);
                } else if (previous - current >= 40) {
                    editLayout.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                editLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row for a beacon in range that has no stored match, showing its MAC address and estimated
     * distance.
     */
    final class UnregisteredViewHolder extends RecyclerView.ViewHolder {

        private final TextView deviceName;
        private final TextView distance;

        public UnregisteredViewHolder(View itemView) {
            super(itemView);

            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            distance = (TextView) itemView.findViewById(R.id.distance);
        }

        public void init(final Beacon beacon) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts the fragment's mRegistered rather than the adapter copy; with 3
                    // stored beacons a toast is shown instead of the register dialog.
                    if (mRegistered.size() < MAX_DEVICES) {
                        addBeacon(beacon);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.beacons_alert_maximum, MAX_DEVICES), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            deviceName.setText(String.valueOf(beacon.getMacAddress()));
            distance.setText(getString(R.string.beacons_distance, Utils.computeAccuracy(beacon)));
        }
    }

    /************************************************************************
     * Recycler View Adapter
     ************************************************************************/
    final class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Height of the bottom spacer in dp, converted to pixels with the display density; a
         * density of 2.0 gives 320 px.
         */
        private static final int DEFAULT_SPACE = 160;
        private final Context mContext;
        /**
         * Copies of the fragment's lists, so later changes there only appear after setData; these
         * names shadow the fragment's fields inside this class.
         */
        private List<Beacon> mUnregistered = new ArrayList<>();
        private List<DbBeacons> mRegistered = new ArrayList<>();
        /**
         * One entry per adapter position, in display order; its size is the item count.
         */
        private List<ViewType> mViewTypes = new ArrayList<>();

        public ViewAdapter(Context context) {
            mContext = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a view type that matches no constant.
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == ViewType.REGISTERED_HEADER.ordinal()) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.beacons_header_item, parent, false);
                viewHolder = new HeaderViewHolder(view);

            } else if (viewType == ViewType.REGISTERED_ITEM.ordinal()) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.beacons_registered_item, parent, false);
                viewHolder = new RegisteredViewHolder(view);

            } else if (viewType == ViewType.UNREGISTERED_HEADER.ordinal()) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.beacons_header_item, parent, false);
                viewHolder = new HeaderViewHolder(view);

            } else if (viewType == ViewType.UNREGISTERED_ITEM.ordinal()) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.beacons_unregistered_item, parent, false);
                viewHolder = new UnregisteredViewHolder(view);

            } else if (viewType == ViewType.SPACE.ordinal()) {
                Space view = new Space(mContext);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (DEFAULT_SPACE * mContext.getResources().getDisplayMetrics().density)));
                viewHolder = new ViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            // Registered items follow their header at position 0, so row i sits at position i + 1.
            if (viewType == ViewType.REGISTERED_HEADER.ordinal()) {
                ((HeaderViewHolder) holder).init(getString(R.string.beacons_registered_title));
            } else if (viewType == ViewType.REGISTERED_ITEM.ordinal()) {
                ((RegisteredViewHolder) holder).init(mRegistered.get(position - 1));

            } else if (viewType == ViewType.UNREGISTERED_HEADER.ordinal()) {
                ((HeaderViewHolder) holder).init(getString(R.string.beacons_unregistered_title));

            } else if (viewType == ViewType.UNREGISTERED_ITEM.ordinal()) {
                // With no registered rows the unregistered header is at 0, so the offset is 1;
                // otherwise it comes after the first header and the rows, giving size + 2. With 2
                // registered rows the second header is at 3, so position 4 maps to index 4 - 4 =
                // 0.
                int offset = (mRegistered.isEmpty()) ? 1 : mRegistered.size() + 2;
                ((UnregisteredViewHolder) holder).init(mUnregistered.get(position - offset));
            }
        }

        @Override
        public int getItemCount() {
            return mViewTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mViewTypes.get(position).ordinal();
        }

        /**
         * Rebuilds the copies and the position list from scratch. Each list that isListEmpty
         * reports as having items adds a header plus one entry per item, and the spacer is always
         * added. One registered and two unregistered beacons give [REGISTERED_HEADER,
         * REGISTERED_ITEM, UNREGISTERED_HEADER, UNREGISTERED_ITEM, UNREGISTERED_ITEM, SPACE]; with
         * both lists empty only SPACE remains.
         */
        public void setData(List<DbBeacons> registered, List<Beacon> unregistered) {
            mRegistered.clear();
            mUnregistered.clear();
            mViewTypes.clear();

            if (!UtilsApp.isListEmpty(registered)) {
                mRegistered.addAll(registered);
                mViewTypes.add(ViewType.REGISTERED_HEADER);
                for (DbBeacons r : registered) {
                    mViewTypes.add(ViewType.REGISTERED_ITEM);
                }
            }

            if (!UtilsApp.isListEmpty(unregistered)) {
                mUnregistered.addAll(unregistered);
                mViewTypes.add(ViewType.UNREGISTERED_HEADER);
                for (Beacon r : unregistered) {
                    mViewTypes.add(ViewType.UNREGISTERED_ITEM);
                }
            }
            mViewTypes.add(ViewType.SPACE);
            // A full refresh, because the positions of any section may have shifted.
            notifyDataSetChanged();
        }
    }
}
