/*
 * Builds the JSON body for saving an expense in one static call. A positive expenseId turns the
 * body into an edit by adding expenseId and a removedInvoices array; zero or a negative id leaves
 * both keys out. The nullable date, amounts and group value become explicit JSON nulls. A
 * JSONException is only printed, and the partly filled object is still returned.
 */
package com.melmevik.Serko.incharge_api.requests;

import com.melmevik.Serko.data.model.ExpenseDate;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpensePostReqObj {

    public static JSONObject getExpensePostReqObj(
            int expenseId,
            ExpenseDate expenseDate,
            BigDecimal grossAmount,
            BigDecimal taxAmount,
            String comments,
            String notes,
            String merchant,
            String currencyCode,
            boolean isCorporate,
            ArrayList<Integer> removeInvoices,
            JSONArray generalLedgerValues,
            JSONArray referenceValues,
            Integer groupValue,
            boolean submitExpenseForApproval) {
        JSONObject bodyReq = new JSONObject();
        try {
            // Example: expenseId 42 with removeInvoices [7, 9] gives expenseId 42 and
            // removedInvoices [7, 9], while a null list still gives an empty array.
            if (expenseId > 0) {
                JSONArray removedId = new JSONArray();
                if (removeInvoices != null) {
                    for (int i = 0; i < removeInvoices.size(); i++) {
                        removedId.put(removeInvoices.get(i));
                    }
                }
                bodyReq.put("expenseId", expenseId);
                bodyReq.put("removedInvoices", removedId);
            }
            // A null value is written as JSONObject.NULL so the key stays present with a JSON
            // null, and a date is serialized through its own toJSONObject.
            bodyReq.put("expenseDate", expenseDate == null ? JSONObject.NULL : expenseDate.toJSONObject());
            bodyReq.put("grossAmount", grossAmount == null ? JSONObject.NULL : grossAmount);
            bodyReq.put("taxAmount", taxAmount == null ? JSONObject.NULL : taxAmount);
            // These values go in as given, and org.json's put removes the key when the value is
            // null. So a null comment, note, merchant, currency code or ledger or reference array
            // is left out rather than sent as null.
            bodyReq.put("comments", comments);
            bodyReq.put("notes", notes);
            bodyReq.put("merchant", merchant);
            bodyReq.put("currencyCode", currencyCode);
            bodyReq.put("isCorporate", isCorporate);
            bodyReq.put("generalLedgerValues", generalLedgerValues);
            bodyReq.put("referenceValues", referenceValues);
            bodyReq.put("groupValue", groupValue == null ? JSONObject.NULL : groupValue);
            bodyReq.put("submit", submitExpenseForApproval);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bodyReq;
    }

}
