package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melmevik.Serko.database.model.DbPendingExpense;

import java.util.ArrayList;

/**
 * List of summaries for pending expenses
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PendingExpenseSummaryList
{
    /**
     * Each summary is read directly into the DbPendingExpense database model type. The list is
     * null if the key is absent.
     */
    public ArrayList<DbPendingExpense> expenseSummaries;
}
