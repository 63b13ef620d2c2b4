package com.melmevik.Serko.incharge_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Expenses Invoice List
*/
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpensesInvoiceList
{
    /**
     * Read from the JSON key "_embedded" only because the field name matches that key exactly.
     */
    public ArrayList<Invoice> _embedded;
}
