/*
 * Tests the Room layer through ApplicationViewModel. Writes are RxJava Completables that run on
 * the io scheduler and are waited for. Reads come back as LiveData, and await pumps that LiveData
 * until it holds a value. The plain Application named in Config takes the place of the app's own
 * Application class, so only the database code runs.
 */
package com.melmevik.Serko.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.melmevik.Serko.data.entity.DbBeacon;
import com.melmevik.Serko.data.entity.DbExpense;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.data.model.UserDetail;
import com.melmevik.Serko.data.viewmodel.ApplicationViewModel;

import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Room layer (AppDatabase and its hand-written DAOs) through the app's view model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationViewModelTest {

    /**
     * LiveData loads only while it has an active observer, which is why an empty observer is
     * attached. The loaded value is delivered on the main looper, so each pass runs that looper
     * and then sleeps 10 ms. After 500 passes, about five seconds, the value is returned even if
     * it is still null.
     */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        data.observeForever(value -> { });
        for (int i = 0; i < 500 && data.getValue() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return data.getValue();
    }

    /**
     * Every beacon shares one UUID and minor 1; only key, name and major tell them apart.
     */
    private static DbBeacon beacon(String key, String name, int major) {
        DbBeacon beacon = new DbBeacon();
        beacon.setKey(key);
        beacon.setName(name);
        beacon.setUuid("B9407F30-F5F8-466E-AFF9-25556B57FE6D");
        beacon.setMajor(major);
        beacon.setMinor(1);
        beacon.setActive(true);
        return beacon;
    }

    @Test
    public void beaconsAreStoredInIdOrderAndDeletedById() throws Exception {
        ApplicationViewModel model = new ApplicationViewModel(RuntimeEnvironment.getApplication());
        // Both beacons are added in one call. The delete of id 1 relies on the first row inserted
        // getting id 1, which removes Suitcase.
        model.addBeacon(beacon("k1", "Suitcase", 10), beacon("k2", "Backpack", 20)).subscribeOn(Schedulers.io()).blockingAwait();
        model.deleteBeaconById(1).subscribeOn(Schedulers.io()).blockingAwait();
        // subscribeOn moves the database work off the test thread, which Robolectric runs as the
        // main thread. blockingAwait holds the test until that work completes.
        model.addBeacon(beacon("k3", "Laptop bag", 30)).subscribeOn(Schedulers.io()).blockingAwait();

        // Backpack (major 20) and Laptop bag remain and are read back in id order.
        List<DbBeacon> beacons = await(model.getBeacons());
        assertEquals(2, beacons.size());
        assertEquals("Backpack", beacons.get(0).getName());
        assertEquals(20, beacons.get(0).getMajor());
        assertEquals("Laptop bag", beacons.get(1).getName());
        assertTrue(beacons.get(1).isActive());
    }

    @Test
    public void expensesKeepTheirEmbeddedDateUserAndAmounts() throws Exception {
        ExpenseDate date = new ExpenseDate();
        date.setYear(2026);
        date.setMonth(11);
        date.setDay(30);
        UserDetail user = new UserDetail();
        user.setId(42);
        user.setUserName("sam");
        // The date and the user are nested objects set whole on the expense; the assertions read
        // their fields back from the stored row.
        DbExpense expense = new DbExpense();
        expense.setExpenseDate(date);
        expense.setUserDetail(user);
        expense.setGrossAmount(new BigDecimal("123.45"));
        expense.setTaxAmount(new BigDecimal("16.10"));
        expense.setMerchant("Cafe");
        expense.setCurrencyCode("NZD");

        ApplicationViewModel model = new ApplicationViewModel(RuntimeEnvironment.getApplication());
        model.addExpense(expense).subscribeOn(Schedulers.io()).blockingAwait();

        DbExpense stored = await(model.getExpenses()).get(0);
        assertEquals(Integer.valueOf(30), stored.getExpenseDate().getDay());
        assertEquals("sam", stored.getUserDetail().getUserName());
        // BigDecimal equals also compares scale, so the stored amount must come back as 123.45
        // with two decimals.
        assertEquals(new BigDecimal("123.45"), stored.getGrossAmount());
        assertEquals("Cafe", stored.getMerchant());
    }
}
