/*
 * Room entity for one row of the "expenses" table, keyed by a local offline id and also holding
 * the id the server assigned. Money amounts are BigDecimal values stored through
 * BigDecimalConverter. Dates, user details, invoice bytes, ledger values, reference values and the
 * group value are flattened into the same row with @Embedded. Every field has a getter and setter
 * that store the value unchecked, so callers decide what may be null. New instances start out
 * marked as synced.
 */
package com.melmevik.Serko.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.melmevik.Serko.data.converter.BigDecimalConverter;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.data.model.UserDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerValue;
import com.melmevik.Serko.incharge_api.ReferenceValue;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Room builds the columns from the annotated fields and matches accessors by name, so renaming a
 * field, accessor or column name changes the table schema.
 */
@Entity(tableName = "expenses", indices = @Index(value = "id"))
public class DbExpense {

    /**
     * Key column offline_id. Without autoGenerate Room assigns no value, so the caller must set
     * one before inserting; the boxed Integer lets it be null in memory.
     */
    @PrimaryKey
    @ColumnInfo(name = "offline_id")
    private Integer offlineId;

    /**
     * The Java field is named id but the column is online_id. getId and setId read and write it,
     * and it may stay null for rows stored without one.
     */
    @ColumnInfo(name = "online_id")
    private Integer id;

    @ColumnInfo(name = "x_request_id")
    private String xRequestId;

    @ColumnInfo(name = "created_date")
    private String createdDate;

    @ColumnInfo(name = "currency_code")
    private String currencyCode;

    /**
     * Room has no built-in mapping for BigDecimal, so the converter declared on the field turns it
     * into a storable type and back. BigDecimal keeps exact decimal amounts that a double would
     * round.
     */
    @ColumnInfo(name = "gross_amount")
    @TypeConverters({BigDecimalConverter.class})
    private BigDecimal grossAmount;

    @ColumnInfo(name = "tax_amount")
    @TypeConverters({BigDecimalConverter.class})
    private BigDecimal taxAmount;

    @ColumnInfo(name = "notes")
    private String notes;

    @ColumnInfo(name = "merchant")
    private String merchant;

    @ColumnInfo(name = "status")
    private String status;

    @ColumnInfo(name = "status_reason")
    private String statusReason;

    @ColumnInfo(name = "comments")
    private String comments;

    @ColumnInfo(name = "approver_comments")
    private String approverComments;

    @ColumnInfo(name = "finance_comments")
    private String financeComments;

    /**
     * Defaults to true, so any instance built in code counts as synced until setSynced(false) is
     * called. Rows read from the table take the stored value instead.
     */
    @ColumnInfo(name = "is_synced")
    private boolean isSynced = true;

    /**
     * A public field that also has the isCorporate() and setCorporate() accessors; both paths
     * change the same stored value.
     */
    @ColumnInfo(name = "is_corporate")
    public boolean isCorporate;

    @Embedded
    private ExpenseDate expenseDate;

    @Embedded
    private UserDetail userDetail;

    @Embedded
    private ArrayList<byte[]> invoicesByteArray;

    @Embedded
    public ArrayList<GeneralLedgerValue> generalLedgerValues;

    @Embedded
    public ArrayList<ReferenceValue> referenceValues;

    @Embedded
    public GeneralLedgerFieldValue groupValue;

    public Integer getOfflineId() {
        return offlineId;
    }

    public void setOfflineId(Integer offlineId) {
        this.offlineId = offlineId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ExpenseDate getExpenseDate() {
        return expenseDate;
    }

    public void setExpenseDate(ExpenseDate expenseDate) {
        this.expenseDate = expenseDate;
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

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public ArrayList<byte[]> getInvoicesByteArray() {
        return invoicesByteArray;
    }

    public void setInvoicesByteArray(ArrayList<byte[]> invoicesByteArray) {
        this.invoicesByteArray = invoicesByteArray;
    }

    public String getXRequestId() {
        return xRequestId;
    }

    public void setXRequestId(String xRequestId) {
        this.xRequestId = xRequestId;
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

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public ArrayList<GeneralLedgerValue> getGeneralLedgerValues() {
        return generalLedgerValues;
    }

    public void setGeneralLedgerValues(ArrayList<GeneralLedgerValue> generalLedgerValues) {
        this.generalLedgerValues = generalLedgerValues;
    }

    public ArrayList<ReferenceValue> getReferenceValues() {
        return referenceValues;
    }

    public void setReferenceValues(ArrayList<ReferenceValue> referenceValues) {
        this.referenceValues = referenceValues;
    }

    public GeneralLedgerFieldValue getGroupValue() {
        return groupValue;
    }

    public void setGroupValue(GeneralLedgerFieldValue groupValue) {
        this.groupValue = groupValue;
    }
}
