/*
 * Shared base for beacon screens: on creation it opens the beacon DAO, checks for BLE and a
 * Bluetooth adapter, asks the user to switch Bluetooth on, and takes the application's
 * BeaconManager and Region. While resumed it connects the manager and ranges that region. Each
 * ranging callback removes duplicate beacons into mDevices and passes them to sync, which splits
 * them against the stored rows that syncDatabase loads in onViewCreated. A receiver registered
 * while the fragment is attached reacts to Bluetooth state changes, and the setters save the
 * tracking and alert flags to preferences.
 */
package com.melmevik.Serko.fragments.beacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.j256.ormlite.dao.Dao;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.fragments.BaseFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract so that subclasses supply the views; they inherit the ranging listener role and the
 * shared lists below.
 */
public abstract class BaseBeaconsFragment extends BaseFragment implements BeaconManager.RangingListener {

    protected static final String TAG = "BaseBeaconsFragment";

    /**
     * Cap on registered beacons: the manage screen shows a toast instead of the register dialog
     * once mRegistered holds this many.
     */
    protected static final int MAX_DEVICES = 3;

    /**
     * Beacons from the latest ranging callback, with duplicate keys removed; rebuilt on every
     * callback and passed again to sync by subclasses after database changes.
     */
    protected List<Beacon> mDevices = new ArrayList<>();
    protected BeaconManager mBeaconManager;
    protected Region mBeaconRegion;
    /**
     * Starts true; the resumed connection only starts ranging while it is set, and
     * setEnableTracking changes it.
     */
    protected boolean mEnableTracking = true;
    protected boolean mEnableAlert = true;

    /**
     * Set once in onCreate by setupDatabase; syncDatabase needs it to be set.
     */
    protected Dao<DbBeacons,Object> mBeaconDao;
    /**
     * Every stored beacon row, reloaded by syncDatabase and null until the first load succeeds;
     * sync links each row's beacon field to the matching ranged Beacon.
     */
    protected List<DbBeacons> mRegistered;
    /**
     * Ranged beacons whose key matches no stored row, rebuilt on each sync.
     */
    protected List<Beacon> mUnregistered = new ArrayList<>();


    /**
     * Stays null when the device lacks BLE or Bluetooth, because onCreate returns before assigning
     * it.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null only between registerReceiver and unregisterReceiver, which keeps repeated
     * registration from happening.
     */
    protected BroadcastReceiver mReceiver;
    protected static final int REQUEST_ENABLE_BT = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupDatabase();

        // Without BLE support show an alert and skip the bluetooth setup
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            UtilsApp.buildAlertDialog(getActivity(), "", getString(R.string.ble_not_supported))
                    .setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            }).show();

            return;
        }

        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // Above API 17 the adapter comes from BluetoothManager; older versions use the static
        // default adapter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mBluetoothAdapter = manager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            UtilsApp.buildAlertDialog(getActivity(), "", getString(R.string.error_bluetooth_not_supported))
                    .setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            }).show();

            return;
        }

        // When Bluetooth is off the user is asked to turn it on, and setupBle still runs right
        // away so the manager is ready once the radio comes up.
        if (!mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.isEnabled()) {
            enableBluetooth();
        }

        setupBle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        syncDatabase();
    }

    @Override
    public void onAttach(Activity activity) {
        // Paired with onDetach so that the receiver only listens while the fragment is attached.
        registerReceiver();
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is not set up when the device lacks BLE or Bluetooth
        if (mBeaconManager == null)
            return;
        // Ranging waits for the service-ready callback and checks mEnableTracking again at that
        // moment; the listener is set at once so results reach onBeaconsDiscovered.
        mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                if (mEnableTracking)
                    mBeaconManager.startRanging(mBeaconRegion);
            }
        });
        mBeaconManager.setRangingListener(this);
    }

    @Override
    public void onPause() {
        // Stops ranging before disconnecting, and skips both when Bluetooth setup never ran.
        if (mBeaconManager != null) {
            mBeaconManager.stopRanging(mBeaconRegion);
            mBeaconManager.disconnect();
        }
        super.onPause();
    }

    @Override
    public void onBeaconsDiscovered(Region region, List<Beacon> list) {
        // Keeps the first beacon for each key in reported order, comparing keys without case; a
        // list [A, a, B] whose first two keys differ only in case yields [A, B].
        mDevices.clear();
        for (int i = 0; i < list.size(); i++) {
            String key = DbBeacons.getBeaconKey(list.get(i));
            boolean found = false;
            for (Beacon b : mDevices) {
                if (key.equalsIgnoreCase(DbBeacons.getBeaconKey(b))) {
                    found = true;
                    break;
                }
            }
            if (!found)
                mDevices.add(list.get(i));
        }
        sync(mDevices);
    }

    /**
     * Takes the region and manager from the application rather than creating them, so every
     * fragment ranges the same region; this runs again when Bluetooth turns on.
     */
    protected void setupBle() {
        AppApplication app = (AppApplication) getActivity().getApplication();
        mBeaconRegion = app.getBeaconRegion();
        mBeaconManager = app.getBeaconManager();
    }

    /**
     * The answer is not read from the activity result; the receiver's STATE_ON branch reacts when
     * the radio comes up.
     */
    protected void enableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * A failure is only logged and leaves mBeaconDao null.
     */
    protected void setupDatabase() {
        try {
            mBeaconDao = AppApplication.getDatabaseHelper().getBeaconsDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the previous mRegistered is kept.
     */
    protected void syncDatabase() {
        try {
            mRegistered = mBeaconDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored rows every device counts as unregistered. Otherwise each row is relinked to
     * the first device with a matching key, ignoring case, and devices matching no row go to
     * mUnregistered. Example: rows {K1, K2} and devices {k1, K3} leave K1 linked, K2 with a null
     * beacon, and mUnregistered = [K3].
     */
    protected void sync(List<Beacon> devices) {
        mUnregistered.clear();
        if (UtilsApp.isListEmpty(mRegistered)) {
            if (devices != null)
                mUnregistered.addAll(devices);
        } else {
            for (DbBeacons b : mRegistered) {
                // Cleared first so that a row whose beacon has left range reads as out of range.
                b.beacon = null;
                if (!UtilsApp.isListEmpty(devices)) {
                    for (Beacon device : devices) {
                        if (DbBeacons.getBeaconKey(device).equalsIgnoreCase(b.getKey())) {
                            b.beacon = device;
                            break;
                        }
                    }
                }
            }
            if (!UtilsApp.isListEmpty(devices)) {
                for (Beacon device : devices) {
                    boolean found = false;
                    String key = DbBeacons.getBeaconKey(device);
                    for (DbBeacons b : mRegistered) {
                        if (key.equalsIgnoreCase(b.getKey())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        mUnregistered.add(device);
                }
            }
        }
    }

    /**
     * STATE_OFF asks again to enable Bluetooth and STATE_ON rebinds the manager and region;
     * transitional states and the ERROR default change nothing.
     */
    protected void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                enableBluetooth();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                setupBle();;
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }
                    }
                }
            };

            final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Nulling the field lets a later registerReceiver build and register a new receiver.
     */
    protected void unregisterReceiver() {
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void savePrefs(String key, boolean state) {
        // apply queues the write to disk in the background instead of blocking.
        SharedPreferences.Editor editor = UtilsApp.getPrefs(getActivity()).edit();
        editor.putBoolean(key, state);
        editor.apply();
    }

    /**
     * Updates ranging in this fragment and monitoring in the application together; enabling
     * restarts monitoring only when app.isExistenceActive() is true, while disabling always stops
     * it.
     */
    protected void setEnableTracking(boolean enableTracking) {
        AppApplication app = (AppApplication) getActivity().getApplication();
        mEnableTracking = enableTracking;
        savePrefs("BAG_LOCATION_TRACKING", enableTracking);

        if (enableTracking) {
            if (mBeaconManager != null)
                mBeaconManager.startRanging(mBeaconRegion);
            if (app.isExistenceActive())
                app.startBeaconMonitoring();
        } else {
            if (mBeaconManager != null)
                mBeaconManager.stopRanging(mBeaconRegion);
            app.stopBeaconMonitoring();
        }
    }

    /**
     * Stores and saves the flag; this class never reads mEnableAlert itself.
     */
    protected void setEnableAlert(boolean enableAlert) {
        mEnableAlert = enableAlert;
        savePrefs("BAG_LOCATION_ALERT", enableAlert);
    }

}
