/*
 * Holds app-wide UI state: two boolean flags that start false, plus holders for bookings and
 * concierge cards that callers post into. It also passes reads and writes through to the DAOs of
 * the database obtained in the constructor. Reads return the DAOs' LiveData. Inserts and deletes
 * return the DAOs' Completables without subscribing, so the caller controls scheduling. clear and
 * clearBeacons instead run their work themselves on the RxJava io scheduler. postBooking keeps
 * bookingsLiveData ordered by each booking's first-segment sort key.
 */
package com.melmevik.Serko.data.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melmevik.Serko.api.Booking;
import com.melmevik.Serko.api.Bookings;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.data.AppDatabase;
import com.melmevik.Serko.data.entity.DbBeacon;
import com.melmevik.Serko.data.entity.DbBooking;
import com.melmevik.Serko.data.entity.DbExpense;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

public class ApplicationViewModel extends AndroidViewModel {

    public MutableLiveData<Boolean> isEnabledBleAlert = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> isEnabledTracking = new MutableLiveData<>(false);

    public MutableLiveData<Bookings> bookingsLiveData = new MutableLiveData<>();
    public MutableLiveData<ConciergeCardsResponse> conciergeCards = new MutableLiveData<>();
    public MutableLiveData<List<ConciergeCard>> conciergeCardList = new MutableLiveData<>();

    private final AppDatabase database;

    public ApplicationViewModel(@NonNull Application application) {
        super(application);

        // Uses the application context so the database reference does not hold on to any activity.
        database = AppDatabase.getDatabase(application.getApplicationContext());
    }

    public LiveData<List<DbBeacon>> getBeacons() {
        return database.beaconDao().getAllItems();
    }

    public LiveData<List<DbBooking>> getBookings() {
        return database.bookingDao().getAllItems();
    }

    public LiveData<List<DbExpense>> getExpenses() {
        return database.expenseDao().getAllItems();
    }

    /**
     * Room refuses clearAllTables on the main thread, so the wipe runs through async on the io
     * scheduler and returns before it finishes.
     */
    public void clear() {
        async(() -> {
            database.clearAllTables();
        });
    }

    public void clearBeacons() {
        async(() -> {
            database.beaconDao().deleteAll();
        });
    }

    public Completable addBeacon(DbBeacon tick) {
        return database.beaconDao().insert(tick);
    }

    public Completable addBeacon(DbBeacon... tick) {
        return database.beaconDao().insertBeacons(tick);
    }

    public Completable deleteBeaconById(int id) {
        return database.beaconDao().deleteById(id);
    }

    public Completable addBooking(DbBooking tick) {
        return database.bookingDao().insert(tick);
    }

    public Completable addBooking(DbBooking... tick) {
        return database.bookingDao().insertBookings(tick);
    }

    public Completable addExpense(DbExpense tick) {
        return database.expenseDao().insert(tick);
    }

    public Completable addExpenses(DbExpense... tick) {
        return database.expenseDao().insertExpenses(tick);
    }

    /**
     * Finds the first stored booking whose first-segment key sorts after b's, comparing
     * case-insensitively, and inserts b just before it. For example, with keys "A", "C" and new
     * "B", n stops at 1. Equal keys keep their arrival order.
     */
    public void postBooking(Booking b) {
        Bookings s = bookingsLiveData.getValue();
        // No bookings have been posted yet, so an empty Bookings is used.
        if (s == null) s = new Bookings();

        // Insert at correct position
        int n = 0;
        if (!s.isEmpty()) {
            // Every booking involved must have at least one segment, or get(0) throws.
            String t = b.segments.get(0).timelineSortbyUtc;

            for (Booking x : s.bookings) {
                if (x.segments.get(0).timelineSortbyUtc.compareToIgnoreCase(t) > 0) {
                    break;
                }

                n++;
            }
        }

        // n ranges from 0 to the list size; when it equals the size, the booking is appended at
        // the end. postValue delivers the update to observers on the main thread.
        s.bookings.add(n, b);
        bookingsLiveData.postValue(s);
    }

    /**
     * fromCallable needs a non-null value to emit, so the Runnable is wrapped and a dummy true is
     * returned.
     */
    private void async(final Runnable r) {
        Observable.fromCallable(() -> {
            r.run();
            return true;
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Runs a value-returning task on the io scheduler and discards its result.
     */
    private <T> void async(final Callable<T> r) {
        Observable.fromCallable(r).subscribeOn(Schedulers.io()).subscribe();
    }
}
