/*
 * Holds one expense record kept on the device as an ORMLite row in the PendingExpense table;
 * Jackson can also fill it from JSON, dropping any property the class lacks. Plain fields map to
 * columns, while ExpenseDate, the ledger and reference lists and the invoice byte arrays are
 * stored as Java-serialized blobs, so those types must stay serializable and changing them can
 * stop older rows from loading. The user is a foreign column that holds only the user row's id.
 * The static column names let query code such as UtilsData filter on user or sync state without
 * repeating strings.
 */
package com.melmevik.Serko.database.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerValue;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.ReferenceValue;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable(tableName = "PendingExpense")
public class DbPendingExpense {
    /**
     * Column names shared with query builders; changing a value renames the column that those
     * queries filter on.
     */
    public static final String OFFLINE_ID = "offline_id";
    public static final String CREATED_DATE = "created_date";
    public static final String COLUMN_USER = "user";
    public static final String IS_SYNCED = "is_synced";

    /**
     * Plain column with no generated value, separate from offlineId; as an int it reads 0 until
     * set.
     */
    @DatabaseField(columnName = "id")
    private int id;
    /**
     * Primary key the database assigns on create, so a new local row gets its value only when it
     * is inserted.
     */
    @DatabaseField(columnName = OFFLINE_ID, generatedId = true)
    private int offlineId;
    @DatabaseField(columnName = "status")
    private String status;
    @DatabaseField(columnName = "statusReason")
    private String statusReason;
    /**
     * Stored as serialized bytes rather than as a date column, so SQL cannot sort or filter on it.
     */
    @DatabaseField(columnName = "expense_date", dataType = DataType.SERIALIZABLE)
    private ExpenseDate expenseDate;
    @DatabaseField(columnName = "gross_amount")
    private BigDecimal grossAmount;
    @DatabaseField(columnName = "tax_amount")
    private BigDecimal taxAmount;
    @DatabaseField(columnName = "notes")
    private String notes;
    @DatabaseField(columnName = "merchant")
    private String merchant;
    @DatabaseField(columnName = "is_corporate")
    public boolean isCorporate;
    @DatabaseField(columnName = "currency_code")
    private String currencyCode;
    /**
     * Foreign reference: only the user's id is written to this column, and a loaded row carries a
     * user object holding just that id unless it is refreshed.
     */
    @DatabaseField(columnName = COLUMN_USER, foreign = true)
    private DbUserDetails userDetails;
    @DatabaseField(columnName = CREATED_DATE)
    private String createdDate;
    @DatabaseField(columnName = "invoices", dataType = DataType.SERIALIZABLE)
    private ArrayList<byte[]> invoicesByteArray = new ArrayList<>();
    /**
     * Defaults to true, so a row saved without setSynced(false) counts as already synced: the
     * online query in UtilsData skips it and deleteOfflineData(false) removes it.
     */
    @DatabaseField(columnName = IS_SYNCED)
    private boolean isSynced = true;
    @DatabaseField(columnName = "x_request_id")
    private String xRequestId;
    @DatabaseField(columnName = "general_ledger_values", dataType = DataType.SERIALIZABLE)
    public ArrayList<GeneralLedgerValue> generalLedgerValues = new ArrayList<>();
    @DatabaseField(columnName = "group_value", dataType = DataType.SERIALIZABLE)
    public GeneralLedgerFieldValue groupValue;
    @DatabaseField(columnName = "reference_values", dataType = DataType.SERIALIZABLE)
    public ArrayList<ReferenceValue> referenceValues = new ArrayList<>();
    @DatabaseField(columnName = "comments")
    private String comments;
    @DatabaseField(columnName = "approverComments")
    private String approverComments;
    @DatabaseField(columnName = "financeComments")
    private String financeComments;
    /**
     * Not a DatabaseField, so ORMLite neither stores nor loads it; it lives only in memory.
     */
    private ArrayList<Invoice> invoices = new ArrayList<>();

    public DbPendingExpense() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public int getOfflineId() {
        return offlineId;
    }

    public void setOfflineId(int offlineId) {
        this.offlineId = offlineId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ExpenseDate getExpenseDate() {
        return expenseDate;
    }

    public String getExpenseDateString() {
        return null;
    }

    /**
     * Builds midnight of the stored day in the JVM default time zone and takes the month as 1 to
     * 12, matching how setExpenseDateString fills it; returns null while no date is set.
     */
    public DateTime getExpenseDateTime() {
        return (expenseDate != null)
                ? new DateTime(expenseDate.getYear(), expenseDate.getMonth(), expenseDate.getDay(), 0, 0, 0)
                : null;
    }

    public void setExpenseDate(ExpenseDate expenseDate) {
        this.expenseDate = expenseDate;
    }

    /**
     * Parses with UtilsApp.dtfLocalTimeZone (the form of the expense form's date tag) and keeps
     * only year, month and day. If parsing throws IllegalArgumentException, the previous
     * expenseDate stays.
     */
    public void setExpenseDateString(String expenseDate) {
        try {
            DateTime dateTime = UtilsApp.dtfLocalTimeZone.parseDateTime(expenseDate);
            this.expenseDate = new ExpenseDate.Builder()
                    .setYear(dateTime.getYear())
                    .setMonth(dateTime.getMonthOfYear())
                    .setDay(dateTime.getDayOfMonth())
                    .build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public BigDecimal getGrossAmount() {
        return grossAmount;
    }

    public void setGrossAmount(BigDecimal grossAmount) {
        this.grossAmount = grossAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public boolean isCorporate() {
        return isCorporate;
    }

    public void setCorporate(boolean corporate) {
        isCorporate = corporate;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public DbUserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(DbUserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Returns the in-memory list, which is empty after a database load because this field is not
     * persisted.
     */
    public ArrayList<Invoice> getInvoices() {
        return invoices;
    }

    /**
     * Replaces only the in-memory list; the stored invoice bytes are left as they are.
     */
    public void setInvoices(ArrayList<Invoice> invoices) {
        this.invoices = invoices;
    }

    public boolean isSynced() {
        return isSynced;
    }

    /**
     * Setting false makes the row appear in the online branch of
     * UtilsData.getOfflinePendingExpenses.
     */
    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public ArrayList<byte[]> getInvoicesByteArray() {
        return invoicesByteArray;
    }

    /**
     * Appends to the current list instead of replacing it, so calling this twice keeps both sets
     * of entries; an empty argument leaves the list unchanged.
     */
    public void setInvoicesByteArray(ArrayList<byte[]> invoicesByteArray) {
        this.invoicesByteArray.addAll(invoicesByteArray);
    }

    public String getXRequestId() {
        return xRequestId;
    }

    public void setXRequestId(String xRequestId) {
        this.xRequestId = xRequestId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getApproverComments() {
        return approverComments;
    }

    public void setApproverComments(String approverComments) {
        this.approverComments = approverComments;
    }

    public String getFinanceComments() {
        return financeComments;
    }

    public void setFinanceComments(String financeComments) {
        this.financeComments = financeComments;
    }
}
