/*
 * Declares the expense table operations: inserts that replace a conflicting row, a delete of every
 * row, and a LiveData of all rows ordered by id that updates when the table changes.
 */
package com.melmevik.Serko.data.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.melmevik.Serko.data.entity.DbExpense;

import io.reactivex.Completable;

import java.util.List;

@Dao
public interface DbExpenseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insert(DbExpense dbExpense);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertExpenses(DbExpense... dbExpenses);

    @Query("DELETE FROM expenses")
    Completable deleteAll();

    @Query("SELECT * from expenses ORDER BY id ASC")
    LiveData<List<DbExpense>> getAllItems();
}
