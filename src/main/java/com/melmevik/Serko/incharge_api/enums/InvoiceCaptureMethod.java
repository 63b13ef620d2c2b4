/*
 * Three plain constants naming the ways an invoice gets captured.
 */
package com.melmevik.Serko.incharge_api.enums;

public enum InvoiceCaptureMethod {
    FromWidget,
    NewExpenseItem,
    AddInvoice;
}
