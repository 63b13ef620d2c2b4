/*
 * Drives the bag locator screen under Robolectric from start to finish. Each test stores bag tags
 * through the ORMLite DAO and fills the static in-range beacon list, then signs in and opens the
 * screen from the drawer. It then checks what the radar, the settings panel, the tag list and the
 * alert dialogs show. The tag table and BeaconManager.beaconsInRange live across tests. For that
 * reason prepare and cleanUp both empty the table, and cleanUp also empties the in-range list.
 * Helpers find list rows by their section header and read the radar's drawn entries by reflection.
 * They wait through AppRunner.idleUntil until a condition holds or its time runs out.
 */
package com.melmevik.Serko.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.database.model.DbBeacons;
import com.melmevik.Serko.fragments.beacon.BeaconsManageFragment;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.BeaconRadarView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The bag locator (drawer, Bag Locator): the radar, its settings, the bag tags and the bag alerts. */
public class BagLocatorJobsTest extends AppTest {
    /**
     * Proximity UUID shared by the three test tags. The tags differ only in minor (1, 2, 3) and in
     * RSSI, and all have measured power -60.
     */
    private static final UUID TAGS = UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
    /** Measured power -60 and RSSI -66: 2.0 m away. */
    private static final Beacon BLUE = new Beacon(TAGS, "C1:00:00:00:00:01", 7, 1, -60, -66);
    /**
     * RSSI -80 with measured power -60. In the radar test this tag is registered and active but
     * left out of range, so the radar lists it with no distance ("Green duffel ???").
     */
    private static final Beacon GREEN = new Beacon(TAGS, "C1:00:00:00:00:02", 7, 2, -60, -80);
    /**
     * RSSI -70. In the radar test this tag is registered inactive and still put in range. It must
     * not appear on the radar, which is why the radar list there has exactly two entries.
     */
    private static final Beacon GREY = new Beacon(TAGS, "C1:00:00:00:00:03", 7, 3, -60, -70);

    /**
     * The activity returned by sign-in. It is set only by openBagLocator, so every test calls that
     * before touching views.
     */
    private TravelActivity travel;

    @Before
    public void prepare() throws Exception {
        // Declares BLE hardware on Robolectric's package manager and switches the default adapter
        // on. Without this the app's Bluetooth checks would not let beacon monitoring start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // ORMLite keeps its helper, and with it the tags of the last test, for the whole run.
        AppApplication.getDatabaseHelper().getBeaconsDao().delete(stored());
    }

    @After
    public void cleanUp() throws Exception {
        // The next app start would otherwise find these tags and start monitoring them.
        AppApplication.getDatabaseHelper().getBeaconsDao().delete(stored());
        // Locks the same list monitor that inRange uses, so the clear cannot interleave with other
        // code holding that lock.
        synchronized (BeaconManager.beaconsInRange) {
            BeaconManager.beaconsInRange.clear();
        }
    }

    /** [85] The radar shows the active registered bags: one in range with its distance, one out of range. */
    @Test
    public void radarShowsTheRegisteredBags() throws Exception {
        // Two active tags and one inactive. Only BLUE and GREY are put in range below, which gives
        // one active tag in range, one active tag out of range and one inactive tag in range.
        register("Blue suitcase", BLUE, true);
        register("Green duffel", GREEN, true);
        register("Grey backpack", GREY, false);
        inRange(BLUE, GREY);

        openBagLocator("alex.traveller@example.com", "WELLINGTON CLIENT VISIT");
        // With tags already stored, the screen skips the intro and shows the radar. The
        // registration test checks the opposite case.
        assertFalse(travel.findViewById(R.id.intro_layout).isShown());
        // Allows up to 6 s for the radar to list BLUE at the 2.0 m that follows from its RSSI.
        assertTrue(AppRunner.idleUntil(() -> radar().contains("Blue suitcase 2.0m"), 6000));
        AppRunner.frames(travel, 300);
        AppRunner.screenshot(travel, "bag-radar");
        List<String> shown = radar();
        assertTrue(shown.toString(), shown.contains("Green duffel ???"));
        assertEquals(shown.toString(), 2, shown.size());
    }

    /** [86] The settings panel: tracking off stops monitoring and hides its option; alerts off is kept. */
    @Test
    public void switchesTrackingAndAlerts() throws Exception {
        register("Blue suitcase", BLUE, true);
        inRange(BLUE);
        openBagLocator("alex.traveller@example.com", "WELLINGTON CLIENT VISIT");
        assertTrue(AppRunner.idleUntil(() -> radar().contains("Blue suitcase 2.0m"), 6000));
        AppApplication app = (AppApplication) travel.getApplication();

        // The settings panel is found from the radar's root view. It is opened by a tap on the
        // radar's parent view, and its tracking option row must show with it.
        View root = travel.findViewById(R.id.radar_view).getRootView().findViewById(R.id.setting_view);
        ((View) travel.findViewById(R.id.radar_view).getParent()).performClick();
        AppRunner.frames(travel, 500);
        assertTrue(root.isShown());
        assertTrue(travel.findViewById(R.id.setting_item_option).isShown());

        // The condition never holds, so this call only lets 2.1 s pass before the tracking switch
        // is read.
        AppRunner.idleUntil(() -> false, 2100);
        Switch tracking = switchOf(R.id.setting_item_1);
        assertTrue(tracking.isChecked());
        tracking.performClick();
        // The getter's default is the opposite of the expected value, so a missing preference
        // cannot make the assertion pass. The same holds for the later checks of the tracking and
        // alert preferences.
        assertFalse(PrefUtils.getBooleanPreferences("BAG_LOCATION_TRACKING", true));
        assertFalse(app.isBeaconMonitoring());
        // Turning tracking off also hides the option row that belongs to it.
        assertFalse(travel.findViewById(R.id.setting_item_option).isShown());
        // The radar itself takes at most one update per two seconds of wall-clock time, so whether
        // this switch clears it at once depends on when the last ranging update came.

        tracking.performClick();
        assertTrue(PrefUtils.getBooleanPreferences("BAG_LOCATION_TRACKING", false));
        assertTrue(app.isBeaconMonitoring());
        AppRunner.frames(travel, 300);
        // The alert switch is in the second setting item. Turning alerts off is checked only
        // through its stored preference, which must read false.
        Switch alerts = switchOf(R.id.setting_item_2);
        alerts.performClick();
        assertFalse(PrefUtils.getBooleanPreferences("BAG_LOCATION_ALERT", true));
    }

    /**
     * [87] From the intro: a tag in range is registered (a blank name is refused), renamed,
     * switched off and removed.
     */
    @Test
    public void registersRenamesSwitchesAndRemovesABagTag() throws Exception {
        // No tag is stored yet, so the intro shows and offers the manage button. BLUE in range is
        // what the manage list will show as unregistered.
        inRange(BLUE);
        openBagLocator("alex.traveller@example.com", "WELLINGTON CLIENT VISIT");
        assertTrue(travel.findViewById(R.id.intro_layout).isShown());
        travel.findViewById(R.id.manage).performClick();
        assertTrue(AppRunner.idleUntil(() -> fragment() instanceof BeaconsManageFragment, 5000));
        // The first row under the unregistered-tags header. Its distance text of 2.0 m comes from
        // BLUE's RSSI.
        View unregistered = row(travel.getString(R.string.beacons_unregistered_title), 1);
        assertTrue(texts(unregistered).toString(), texts(unregistered).contains("2.0 m"));

        unregistered.performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = form.findViewById(R.id.input_text);
        // A name made only of spaces must be refused: the form stays open and no row is written.
        name.setText("   ");
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(form.isShowing());
        assertTrue(stored().isEmpty());

        // The same form stays in use for the valid name.
        name.setText("Blue suitcase");
        form.findViewById(R.id.btnSave).performClick();
        assertFalse(form.isShowing());
        List<DbBeacons> beacons = stored();
        assertEquals(1, beacons.size());
        assertEquals("Blue suitcase", beacons.get(0).getName());
        // The stored key is the one derived from BLUE, which ties the new row to the tag in range.
        assertEquals(DbBeacons.getBeaconKey(BLUE), beacons.get(0).getKey());
        assertTrue(beacons.get(0).isActive());
        // Saving a new tag shows an alert about setting up bag alerts. Its negative button is
        // pressed so the user stays on the list.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppRunner.texts(setup.getWindow().getDecorView()).contains(travel.getString(R.string.beacons_alert_setup)));
        setup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idleUntil(() -> false, 200);
        // Monitoring starts, but no flight has just landed: no bag alert.
        assertTrue(((AppApplication) travel.getApplication()).isBeaconMonitoring());
        // Gives any bag alert 1.5 s to appear. The latest alert must still be the setup one, and
        // the failure message lists the text of whichever alert is latest.
        AppRunner.idleUntil(() -> false, 1500);
        assertTrue(AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).toString(),
                ShadowAlertDialog.getLatestAlertDialog() == setup);

        // After saving, the tag is listed under the registered header.
        View registered = row(travel.getString(R.string.beacons_registered_title), 1);
        assertEquals("Blue suitcase", ((TextView) registered.findViewById(R.id.device_name)).getText().toString());
        registered.performClick();
        // Tapping a registered row opens the same name form, filled with the current name and
        // showing an update button instead of save.
        Dialog rename = ShadowDialog.getLatestDialog();

        assertEquals("Blue suitcase", ((EditText) rename.findViewById(R.id.input_text)).getText().toString());
        assertEquals(travel.getString(R.string.btn_update), ((TextView) rename.findViewById(R.id.btnSave)).getText().toString());
        ((EditText) rename.findViewById(R.id.input_text)).setText("Red suitcase");
        rename.findViewById(R.id.btnSave).performClick();
        // Renaming changes the existing row rather than adding one, so there is still exactly one
        // row.
        assertEquals("Red suitcase", stored().get(0).getName());
        assertEquals(1, stored().size());

        registered = row(travel.getString(R.string.beacons_registered_title), 1);
        // Waits up to 3 s for the row to show the new name. The row is then looked up once more so
        // that the click below goes to the row now on screen, not to an earlier view reference.
        assertTrue(AppRunner.idleUntil(() -> texts(row(travel.getString(R.string.beacons_registered_title), 1)).contains("Red suitcase"), 3000));
        registered = row(travel.getString(R.string.beacons_registered_title), 1);
        // The row's use switch turns the stored tag inactive, and monitoring stops with it.
        registered.findViewById(R.id.use_beacon).performClick();
        assertFalse(stored().get(0).isActive());
        assertFalse(((AppApplication) travel.getApplication()).isBeaconMonitoring());

        // Sends a touch down with no matching up, and the 800 ms wait that follows reveals the
        // row's remove button.
        long t = SystemClock.uptimeMillis();
        registered.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        AppRunner.idleUntil(() -> false, 800);
        View remove = registered.findViewById(R.id.btnRemove);
        assertTrue(remove.isShown());
        remove.performClick();
        assertTrue(stored().isEmpty());
        AppRunner.frames(travel, 300);
        // Once removed from the database, the tag is still in range, so it returns to the
        // unregistered section with its distance.
        assertTrue(texts(row(travel.getString(R.string.beacons_unregistered_title), 1)).contains("2.0 m"));
    }

    /** [88] Soon after a flight lands, the registered bag coming into range and going out of it is told. */
    @Test
    public void tellsWhenTheBagArrivesAndLeaves() throws Exception {
        // The tag is in range before sign-in. This account's trip, unlike the one in the
        // registration test, is the one after which a bag alert is expected.
        inRange(BLUE);
        openBagLocator("jo.arriving@example.com", "WELLINGTON ARRIVAL");
        travel.findViewById(R.id.manage).performClick();
        assertTrue(AppRunner.idleUntil(() -> fragment() instanceof BeaconsManageFragment, 5000));
        row(travel.getString(R.string.beacons_unregistered_title), 1).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.input_text)).setText("Blue suitcase");
        form.findViewById(R.id.btnSave).performClick();
        // Kept so the wait below can tell the arrival alert apart from the setup alert that saving
        // shows first.
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        // The expected arrival text is the bag_enter_region string with the bag's name filled in.
        String near = travel.getString(R.string.bag_enter_region, "Blue suitcase");
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != setup
                && AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(near), 5000));
        AlertDialog arrived = ShadowAlertDialog.getLatestAlertDialog();
        // on the open screen's window: the application's own context has none to show it on
        assertSame(travel, ((android.content.ContextWrapper) arrived.getContext()).getBaseContext());
        arrived.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Calling inRange with no arguments empties the in-range list, so the tag leaves range.
        // The leave alert is then awaited, and it too must differ from the previous alert.
        inRange();
        String gone = travel.getString(R.string.bag_leave_region, "Blue suitcase");
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != arrived
                && AppRunner.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains(gone), 5000));
    }

    //region Helpers

    /** Signs in and opens Bag Locator from the drawer. */
    private void openBagLocator(String email, String trip) {
        // Signs in with the online button and the shared test password. The returned activity is
        // kept in travel for the rest of the test.
        travel = AppRunner.signIn(R.id.btn_login_online, email, "Travel2024!");
        // Allows up to 10 s for the trip's title to appear, so the trips have loaded before the
        // drawer is used.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains(trip), 10000));
        DrawerLayout drawer = travel.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        AppRunner.frames(travel, 500);
        ListView top = travel.findViewById(R.id.top_menu_items);
        // Position 2 of the top menu is the Bag Locator entry.
        shadowOf(top).performItemClick(2);
        AppRunner.frames(travel, 800);
        // The radar view must exist whether the intro shows or the radar does. Both the intro test
        // and the radar tests pass through this wait.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.radar_view) != null, 5000));
        AppRunner.frames(travel, 300);
    }

    /**
     * The fragment now in the activity's content container. It is used to tell when the manage
     * screen has replaced the bag locator.
     */
    private androidx.fragment.app.Fragment fragment() {
        return travel.getSupportFragmentManager().findFragmentById(travel.getContainerViewId());
    }

    /** A bag tag the user registered earlier on this device. */
    private static void register(String name, Beacon beacon, boolean active) throws Exception {
        // Key, UUID, major and minor all come from the Beacon, so the stored row matches that same
        // Beacon when it is put in range.
        DbBeacons row = new DbBeacons();
        row.setName(name);
        row.setKey(DbBeacons.getBeaconKey(beacon));
        row.setUuid(beacon.getProximityUUID().toString());
        row.setMajor(beacon.getMajor());
        row.setMinor(beacon.getMinor());
        row.setActive(active);
        AppApplication.getDatabaseHelper().getBeaconsDao().create(row);
    }

    /**
     * Every stored tag row. It is used both to check writes and to delete everything around each
     * test.
     */
    private static List<DbBeacons> stored() throws Exception {
        return AppApplication.getDatabaseHelper().getBeaconsDao().queryForAll();
    }

    /**
     * Replaces the whole in-range list under its lock. With no arguments the list is left empty,
     * which puts every tag out of range.
     */
    private static void inRange(Beacon... beacons) {
        synchronized (BeaconManager.beaconsInRange) {
            BeaconManager.beaconsInRange.clear();
            for (Beacon beacon : beacons) BeaconManager.beaconsInRange.add(beacon);
        }
    }

    /** What the radar draws: "name description" per bag. */
    private List<String> radar() {
        // Reads the radar's private mDevices list and each entry's name and description by
        // reflection, joined with a space. For example, "Blue suitcase" and "2.0m" give "Blue
        // suitcase 2.0m".
        try {
            BeaconRadarView view = travel.findViewById(R.id.radar_view);
            Field field = BeaconRadarView.class.getDeclaredField("mDevices");
            field.setAccessible(true);
            List<String> shown = new ArrayList<>();
            for (Object info : (List<?>) field.get(view)) {
                Field name = info.getClass().getDeclaredField("name");
                Field description = info.getClass().getDeclaredField("description");
                name.setAccessible(true);
                description.setAccessible(true);
                shown.add(name.get(info) + " " + description.get(info));
            }
            return shown;
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an assertion failure instead of a test error.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first Switch among the direct children of the setting item. Switches nested
     * deeper are not searched.
     */
    private Switch switchOf(int item) {
        ViewGroup group = travel.findViewById(item);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Switch) return (Switch) group.getChildAt(i);
        }
        throw new AssertionError("no switch");
    }

    /** The row that comes this many rows after the section header with that title. */
    private View row(String header, int after) {
        // Waits up to 4 s and ignores the result of that wait. The lookup then runs once more so
        // that the assertion below reports the window's texts if the row is still missing.
        AppRunner.idleUntil(() -> rowOrNull(header, after) != null, 4000);
        View row = rowOrNull(header, after);
        assertNotNull(header + " " + AppRunner.texts(travel.getWindow().getDecorView()), row);
        return row;
    }

    private View rowOrNull(String header, int after) {
        AppRunner.frames(travel, 50);
        RecyclerView list = travel.findViewById(R.id.recycler_view);
        if (list == null) return null;
        // Only the children the RecyclerView has laid out are scanned. The bound keeps i + after
        // inside them, so a header with too few rows after it is skipped. For example, a header at
        // child 0 with after 1 returns child 1.
        for (int i = 0; i + after < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(header)) return list.getChildAt(i + after);
        }
        return null;
    }

    private static List<String> texts(View view) {
        return AppRunner.texts(view);
    }
    //endregion
}
