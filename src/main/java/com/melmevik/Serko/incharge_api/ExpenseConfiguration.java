/*
 * Holds the ledger fields, the group field and the reference fields; both lists start empty and
 * groupField starts null.
 */
package com.melmevik.Serko.incharge_api;

import java.util.ArrayList;
import java.util.List;

// Settings for expenses
public class ExpenseConfiguration
{
    public List<GeneralLedgerField> generalLedgerFields = new ArrayList<>();

    public GeneralLedgerField groupField;

    public List<ReferenceField> referenceFields = new ArrayList<>();
}
