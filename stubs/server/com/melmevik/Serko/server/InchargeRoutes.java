/*
 * Part of the stand-in for the app's API server (see ApiServer): the expense (Incharge) service.
 * Expenses are created, updated, submitted and deleted with their receipt files kept; expense and
 * itinerary approvals and rejections change status and leave the pending lists.
 */
package com.melmevik.Serko.server;

import com.google.gson.JsonParseException;
import com.melmevik.Serko.api.Currency;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.incharge_api.ExpenseApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ExpenseMultipleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ExpenseSingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ExpensesApprovalDetail;
import com.melmevik.Serko.incharge_api.GeneralLedgerField;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerSubmitValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerValue;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.ItineraryApprovalDetail;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummary;
import com.melmevik.Serko.incharge_api.ItineraryApprovalSummaryList;
import com.melmevik.Serko.incharge_api.ItineraryMultipleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.ItinerarySingleApprovalOrRejection;
import com.melmevik.Serko.incharge_api.PendingExpenseSummaryList;
import com.melmevik.Serko.incharge_api.ReferenceField;
import com.melmevik.Serko.incharge_api.ReferenceValue;
import com.melmevik.Serko.incharge_api.requests.ExpenseApproveReqObj;
import com.melmevik.Serko.incharge_api.requests.ExpenseRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ExpenseRejectReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryApproveReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryRejectListReqObj;
import com.melmevik.Serko.incharge_api.requests.ItineraryRejectReqObj;
import com.melmevik.Serko.incharge_api.requests.RejectReasonObj;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.melmevik.Serko.server.ApiServer.Access.INCHARGE;

final class InchargeRoutes {
    static final String SAVED = "Saved";
    static final String SUBMITTED = "Submitted";
    private static final String APPROVED = "Approved";
    private static final String REJECTED = "Rejected";
    private static final int MAX_THUMBNAIL = 2048;

    /** The expenseAction part of an expense post or put (the app builds it in ExpensePostReqObj). */
    static class ExpenseAction {
        Integer expenseId;
        List<Integer> removedInvoices;
        ExpenseDate expenseDate;
        BigDecimal grossAmount;
        BigDecimal taxAmount;
        String comments;
        String notes;
        String merchant;
        String currencyCode;
        boolean isCorporate;
        List<GeneralLedgerSubmitValue> generalLedgerValues;
        List<ReferenceValue> referenceValues;
        Integer groupValue;
        boolean submit;
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] bytes;
    }

    private InchargeRoutes() {
    }

    static void register(ApiServer server) {
        Store store = server.store;

        //region Configuration
        server.route("GET", "expense/configuration", INCHARGE, call -> data(call).configuration);

        server.route("GET", "expense/configuration/generalLedgerFields/{fieldId}", INCHARGE, call -> {
            InchargeData data = data(call);
            int fieldId = call.pathInt("fieldId");
            ledgerField(data, fieldId);
            String f = call.query("f");
            String linked = call.query("linkedFieldValue");
            Integer linkedId = null;
            if (!TravelRoutes.isBlank(linked)) {
                try {
                    linkedId = Integer.valueOf(linked);
                } catch (NumberFormatException e) {
                    throw ApiException.badRequest("linkedFieldValue must be a value id.");
                }
            }
            List<GeneralLedgerFieldValue> values = new ArrayList<>();
            for (InchargeData.LedgerValue value : data.ledgerValues.getOrDefault(String.valueOf(fieldId), new ArrayList<>())) {
                if (linkedId != null && value.linkedValueId != null && !linkedId.equals(value.linkedValueId)) continue;
                if (matches(value.value.description, f)) values.add(value.value);
            }
            return values.toArray(new GeneralLedgerFieldValue[0]);
        });

        server.route("GET", "expense/configuration/groups", INCHARGE, call -> {
            String f = call.query("f");
            List<GeneralLedgerFieldValue> values = new ArrayList<>();
            for (GeneralLedgerFieldValue group : data(call).groups) {
                if (matches(group.description, f)) values.add(group);
            }
            return values.toArray(new GeneralLedgerFieldValue[0]);
        });
        //endregion

        //region Expenses
        server.route("GET", "expense/expenses", INCHARGE, call -> {
            PendingExpenseSummaryList list = new PendingExpenseSummaryList();
            list.expenseSummaries = new ArrayList<>();
            for (DbPendingExpense expense : data(call).expenses) {
                if (!SUBMITTED.equals(expense.getStatus())) list.expenseSummaries.add(expense);
            }
            return list;
        });

        server.route("GET", "expense/expenses/{expenseId}", INCHARGE, call -> expense(data(call), call.pathInt("expenseId")));

        server.route("POST", "expense/expenses", INCHARGE, call -> {
            InchargeData data = data(call);
            List<Part> parts = multipart(call);
            ExpenseAction action = action(parts);
            DbPendingExpense expense = new DbPendingExpense();
            expense.setId(store.nextId());
            expense.setCreatedDate(Store.LOCAL.format(LocalDateTime.now().withNano(0)));
            apply(store, call.user, data, expense, action, parts);
            data.expenses.add(expense);
            call.status = 201;
            return expense;
        });

        server.route("PUT", "expense/expenses/{expenseId}", INCHARGE, call -> {
            InchargeData data = data(call);
            DbPendingExpense expense = expense(data, call.pathInt("expenseId"));
            if (SUBMITTED.equals(expense.getStatus())) {
                throw new ApiException(409, "already_submitted", "Expense " + expense.getId() + " has been submitted.");
            }
            List<Part> parts = multipart(call);
            ExpenseAction action = action(parts);
            if (action.expenseId != null && action.expenseId != expense.getId()) {
                throw ApiException.badRequest("expenseId does not match the expense in the path.");
            }
            apply(store, call.user, data, expense, action, parts);
            return expense;
        });

        server.route("DELETE", "expense/expenses/{expenseId}", INCHARGE, call -> {
            InchargeData data = data(call);
            DbPendingExpense expense = expense(data, call.pathInt("expenseId"));
            if (SUBMITTED.equals(expense.getStatus())) {
                throw new ApiException(409, "already_submitted", "A submitted expense cannot be deleted.");
            }
            data.expenses.remove(expense);
            for (Invoice invoice : expense.getInvoices()) data.files.remove(invoice.id);
            return ApiServer.NO_CONTENT;
        });

        server.route("GET", "expense/expenses/{expenseId}/invoices/{invoiceId}", INCHARGE, call -> {
            DbPendingExpense expense = expense(data(call), call.pathInt("expenseId"));
            sendFile(call, file(data(call), expense.getInvoices(), call.pathInt("invoiceId")), null);
            return ApiServer.SENT;
        });

        server.route("GET", "expense/expenses/{expenseId}/invoices/{invoiceId}/thumbnail", INCHARGE, call -> {
            DbPendingExpense expense = expense(data(call), call.pathInt("expenseId"));
            sendFile(call, file(data(call), expense.getInvoices(), call.pathInt("invoiceId")), call);
            return ApiServer.SENT;
        });
        //endregion

        //region Expense approvals
        server.route("GET", "expense/expenseApprovals", INCHARGE, call -> {
            ExpenseApprovalSummaryList list = new ExpenseApprovalSummaryList();
            list.expenseApprovalSummaries = new ArrayList<>(data(call).expenseApprovals);
            return list;
        });

        server.route("GET", "expense/expenseApprovals/{expenseId}", INCHARGE, call ->
                expenseApproval(data(call), call.pathInt("expenseId")));

        server.route("POST", "expense/expenseApprovals/{expenseId}/approval", INCHARGE, call -> {
            InchargeData data = data(call);
            int id = call.pathInt("expenseId");
            expenseApprovalOrDecided(data, id);
            return decideExpense(data, id, APPROVED, null);
        });

        server.route("POST", "expense/expenseApprovals/{expenseId}/rejection", INCHARGE, call -> {
            InchargeData data = data(call);
            int id = call.pathInt("expenseId");
            expenseApprovalOrDecided(data, id);
            return decideExpense(data, id, REJECTED, reason(call.body(RejectReasonObj.class).reason));
        });

        server.route("POST", "expense/expenseApprovals/approvals", INCHARGE, call -> {
            InchargeData data = data(call);
            ExpenseApproveReqObj request = call.body(ExpenseApproveReqObj.class);
            if (request.expenseIds == null || request.expenseIds.isEmpty()) throw ApiException.badRequest("expenseIds are required.");
            ExpenseMultipleApprovalOrRejection response = new ExpenseMultipleApprovalOrRejection();
            response.results = new ArrayList<>();
            for (Integer id : request.expenseIds) response.results.add(decideExpense(data, id, APPROVED, null));
            return response;
        });

        server.route("POST", "expense/expenseApprovals/rejections", INCHARGE, call -> {
            InchargeData data = data(call);
            ExpenseRejectListReqObj request = call.body(ExpenseRejectListReqObj.class);
            if (request.rejections == null || request.rejections.isEmpty()) throw ApiException.badRequest("rejections are required.");
            for (ExpenseRejectReqObj rejection : request.rejections) reason(rejection.reason);
            ExpenseMultipleApprovalOrRejection response = new ExpenseMultipleApprovalOrRejection();
            response.results = new ArrayList<>();
            for (ExpenseRejectReqObj rejection : request.rejections) {
                response.results.add(decideExpense(data, rejection.expenseId, REJECTED, rejection.reason.trim()));
            }
            return response;
        });

        server.route("GET", "expense/expenseApprovals/{expenseId}/invoices/{invoiceId}", INCHARGE, call -> {
            ExpensesApprovalDetail approval = expenseApproval(data(call), call.pathInt("expenseId"));
            sendFile(call, file(data(call), approval.invoices, call.pathInt("invoiceId")), null);
            return ApiServer.SENT;
        });

        server.route("GET", "expense/expenseApprovals/{expenseId}/invoices/{invoiceId}/thumbnail", INCHARGE, call -> {
            ExpensesApprovalDetail approval = expenseApproval(data(call), call.pathInt("expenseId"));
            sendFile(call, file(data(call), approval.invoices, call.pathInt("invoiceId")), call);
            return ApiServer.SENT;
        });
        //endregion

        //region Itinerary approvals
        server.route("GET", "expense/itineraryApprovals", INCHARGE, call -> {
            ItineraryApprovalSummaryList list = new ItineraryApprovalSummaryList();
            list.itineraryApprovalSummaries = new ArrayList<>();
            for (ItineraryApprovalDetail detail : data(call).itineraryApprovals) {
                ItineraryApprovalSummary summary = new ItineraryApprovalSummary();
                summary.id = detail.id;
                summary.startDate = detail.segments == null || detail.segments.isEmpty() ? null
                        : detail.segments.stream().map(s -> s.startDate).filter(s -> s != null).min(String::compareTo).orElse(null);
                summary.totalGross = detail.totalGross;
                summary.currencyCode = detail.currencyCode;
                summary.travellerFirstName = detail.travellerFirstName;
                summary.travellerLastName = detail.travellerLastName;
                summary.isBreakingPolicy = detail.isBreakingPolicy;
                summary.expiryDate = detail.expiryDate;
                list.itineraryApprovalSummaries.add(summary);
            }
            return list;
        });

        server.route("GET", "expense/itineraryApprovals/{itineraryId}", INCHARGE, call ->
                itineraryApproval(data(call), call.pathInt("itineraryId")));

        server.route("POST", "expense/itineraryApprovals/{itineraryId}/approval", INCHARGE, call -> {
            InchargeData data = data(call);
            int id = call.pathInt("itineraryId");
            itineraryApprovalOrDecided(data, id);
            return decideItinerary(data, id, APPROVED);
        });

        server.route("POST", "expense/itineraryApprovals/{itineraryId}/rejection", INCHARGE, call -> {
            InchargeData data = data(call);
            int id = call.pathInt("itineraryId");
            itineraryApprovalOrDecided(data, id);
            reason(call.body(RejectReasonObj.class).reason);
            return decideItinerary(data, id, REJECTED);
        });

        server.route("POST", "expense/itineraryApprovals/approvals", INCHARGE, call -> {
            InchargeData data = data(call);
            ItineraryApproveReqObj request = call.body(ItineraryApproveReqObj.class);
            if (request.itineraryIds == null || request.itineraryIds.isEmpty()) throw ApiException.badRequest("itineraryIds are required.");
            ItineraryMultipleApprovalOrRejection response = new ItineraryMultipleApprovalOrRejection();
            response.results = new ArrayList<>();
            for (Integer id : request.itineraryIds) response.results.add(decideItinerary(data, id, APPROVED));
            return response;
        });

        server.route("POST", "expense/itineraryApprovals/rejections", INCHARGE, call -> {
            InchargeData data = data(call);
            ItineraryRejectListReqObj request = call.body(ItineraryRejectListReqObj.class);
            if (request.rejections == null || request.rejections.isEmpty()) throw ApiException.badRequest("rejections are required.");
            for (ItineraryRejectReqObj rejection : request.rejections) reason(rejection.reason);
            ItineraryMultipleApprovalOrRejection response = new ItineraryMultipleApprovalOrRejection();
            response.results = new ArrayList<>();
            for (ItineraryRejectReqObj rejection : request.rejections) {
                response.results.add(decideItinerary(data, rejection.itineraryId, REJECTED));
            }
            return response;
        });
        //endregion
    }

    //region Seed files

    /** Reads the seeded receipt files of every expense and approval; returns the highest id seen. */
    static int loadFiles(InchargeData data, File dir) throws IOException {
        int maxId = 0;
        List<Invoice> invoices = new ArrayList<>();
        for (DbPendingExpense expense : data.expenses) {
            maxId = Math.max(maxId, expense.getId());
            invoices.addAll(expense.getInvoices());
        }
        for (ExpensesApprovalDetail approval : data.expenseApprovals) {
            maxId = Math.max(maxId, approval.id);
            if (approval.invoices != null) invoices.addAll(approval.invoices);
        }
        for (ItineraryApprovalDetail approval : data.itineraryApprovals) maxId = Math.max(maxId, approval.id);
        for (Invoice invoice : invoices) {
            InchargeData.StoredFile file = new InchargeData.StoredFile();
            file.filename = invoice.filename;
            file.contentType = invoice.contentType;
            file.bytes = Files.readAllBytes(new File(dir, invoice.filename).toPath());
            data.files.put(invoice.id, file);
            maxId = Math.max(maxId, invoice.id);
        }
        return maxId;
    }
    //endregion

    //region Expenses

    private static void apply(Store store, UserAccount user, InchargeData data, DbPendingExpense expense,
                              ExpenseAction action, List<Part> parts) {
        // Check everything before anything changes.
        if (action.expenseDate == null || action.expenseDate.getYear() == null || action.expenseDate.getMonth() == null
                || action.expenseDate.getDay() == null) {
            throw ApiException.badRequest("expenseDate is required.");
        }
        LocalDate date;
        try {
            date = LocalDate.of(action.expenseDate.getYear(), action.expenseDate.getMonth(), action.expenseDate.getDay());
        } catch (DateTimeException e) {
            throw ApiException.badRequest("expenseDate is not a valid date.");
        }
        if (date.isAfter(LocalDate.now())) throw ApiException.badRequest("expenseDate may not be in the future.");
        if (action.grossAmount == null || action.grossAmount.signum() <= 0) {
            throw ApiException.badRequest("grossAmount must be more than zero.");
        }
        if (action.taxAmount != null && (action.taxAmount.signum() < 0 || action.taxAmount.compareTo(action.grossAmount) > 0)) {
            throw ApiException.badRequest("taxAmount must be between zero and grossAmount.");
        }
        if (TravelRoutes.isBlank(action.currencyCode) || currency(store, action.currencyCode) == null) {
            throw ApiException.badRequest("Unknown currency " + action.currencyCode + ".");
        }
        List<GeneralLedgerValue> ledger = new ArrayList<>();
        if (action.generalLedgerValues != null) {
            for (GeneralLedgerSubmitValue submitted : action.generalLedgerValues) {
                ledgerField(data, submitted.fieldId);
                GeneralLedgerValue value = new GeneralLedgerValue();
                value.fieldId = submitted.fieldId;
                value.value = ledgerValue(data, submitted.fieldId, submitted.value);
                ledger.add(value);
            }
        }
        GeneralLedgerFieldValue group = null;
        if (action.groupValue != null) {
            group = data.groups.stream().filter(g -> g.valueId.equals(action.groupValue)).findFirst()
                    .orElseThrow(() -> ApiException.badRequest("Unknown group " + action.groupValue + "."));
        }
        List<ReferenceValue> references = new ArrayList<>();
        if (action.referenceValues != null) {
            for (ReferenceValue value : action.referenceValues) {
                ReferenceField field = data.configuration.referenceFields.stream().filter(r -> r.fieldId == value.fieldId)
                        .findFirst().orElseThrow(() -> ApiException.badRequest("Unknown reference field " + value.fieldId + "."));
                if (value.value != null && field.maxLength > 0 && value.value.length() > field.maxLength) {
                    throw ApiException.badRequest(field.description + " may be at most " + field.maxLength + " characters.");
                }
                references.add(value);
            }
        }
        List<Invoice> kept = new ArrayList<>(expense.getInvoices());
        if (action.removedInvoices != null) {
            for (Integer removed : action.removedInvoices) {
                if (kept.stream().noneMatch(i -> i.id == removed)) {
                    throw ApiException.badRequest("Expense " + expense.getId() + " has no invoice " + removed + ".");
                }
                kept.removeIf(i -> i.id == removed);
            }
        }
        List<Part> files = new ArrayList<>();
        for (Part part : parts) {
            if (part.filename == null) continue;
            if (part.bytes.length == 0) throw ApiException.badRequest("The file " + part.filename + " is empty.");
            files.add(part);
        }
        if (action.submit) {
            for (GeneralLedgerField field : data.configuration.generalLedgerFields) {
                GeneralLedgerValue value = ledger.stream().filter(v -> v.fieldId == field.fieldId).findFirst().orElse(null);
                if (field.mandatory && value == null) throw ApiException.badRequest(field.description + " is required to submit.");
                if (value != null && !value.value.canSubmit) {
                    throw ApiException.badRequest(value.value.description + " cannot be used on a submitted expense.");
                }
            }
            if (kept.isEmpty() && files.isEmpty()) throw ApiException.badRequest("A receipt is required to submit.");
        }

        expense.setExpenseDate(action.expenseDate);
        expense.setGrossAmount(action.grossAmount);
        expense.setTaxAmount(action.taxAmount);
        expense.setComments(action.comments);
        expense.setNotes(action.notes);
        expense.setMerchant(action.merchant);
        expense.setCurrencyCode(action.currencyCode.toUpperCase(Locale.ROOT));
        expense.setCorporate(action.isCorporate);
        expense.generalLedgerValues = new ArrayList<>(ledger);
        expense.referenceValues = new ArrayList<>(references);
        expense.groupValue = group;
        for (Invoice invoice : expense.getInvoices()) {
            if (!kept.contains(invoice)) data.files.remove(invoice.id);
        }
        for (Part part : files) {
            Invoice invoice = new Invoice();
            invoice.id = store.nextId();
            invoice.filename = part.filename;
            invoice.contentType = part.contentType == null || part.contentType.endsWith("/*")
                    ? guessType(part) : part.contentType;
            InchargeData.StoredFile file = new InchargeData.StoredFile();
            file.filename = invoice.filename;
            file.contentType = invoice.contentType;
            file.bytes = part.bytes;
            data.files.put(invoice.id, file);
            kept.add(invoice);
        }
        expense.setInvoices(new ArrayList<>(kept));
        expense.setStatus(action.submit ? SUBMITTED : SAVED);
        expense.setStatusReason(null);
    }

    private static ExpenseAction action(List<Part> parts) {
        for (Part part : parts) {
            if (!"expenseAction".equals(part.name)) continue;
            try {
                ExpenseAction action = Store.READER.fromJson(new String(part.bytes, StandardCharsets.UTF_8), ExpenseAction.class);
                if (action != null) return action;
            } catch (JsonParseException | IllegalStateException e) {
                throw ApiException.badRequest("expenseAction could not be read.");
            }
        }
        throw ApiException.badRequest("The expenseAction part is required.");
    }

    /** Splits a multipart/form-data body into its parts. */
    static List<Part> multipart(Call call) {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/") || at < 0) {
            throw ApiException.badRequest("A multipart/form-data body is required.");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] body = call.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') break;
            headerStart += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) throw ApiException.badRequest("The multipart body is broken.");
            Part part = new Part();
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = parameter(line, "name");
                    part.filename = parameter(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            int contentEnd = next - 2; // CRLF before the next delimiter
            part.bytes = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String parameter(String header, String name) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String guessType(Part part) {
        String name = part.filename.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        return part.contentType != null && part.contentType.startsWith("image/") ? "image/jpeg" : "application/octet-stream";
    }
    //endregion

    //region Approvals

    private static ExpenseSingleApprovalOrRejection decideExpense(InchargeData data, Integer id, String decision, String reason) {
        ExpenseSingleApprovalOrRejection result = new ExpenseSingleApprovalOrRejection();
        result.expenseId = id == null ? 0 : id;
        ExpensesApprovalDetail approval = null;
        for (ExpensesApprovalDetail each : data.expenseApprovals) {
            if (id != null && each.id == id) approval = each;
        }
        if (approval == null) {
            result.success = false;
            String earlier = id == null ? null : data.expenseDecisions.get(id);
            result.reason = earlier != null ? "Expense " + id + " has already been " + earlier.toLowerCase(Locale.ROOT) + "."
                    : "There is no expense " + id + " waiting for approval.";
            return result;
        }
        data.expenseApprovals.remove(approval);
        data.expenseDecisions.put(approval.id, decision);
        if (reason != null) approval.approverComments = reason;
        result.success = true;
        result.reason = decision;
        return result;
    }

    private static ItinerarySingleApprovalOrRejection decideItinerary(InchargeData data, Integer id, String decision) {
        ItinerarySingleApprovalOrRejection result = new ItinerarySingleApprovalOrRejection();
        result.itineraryId = id == null ? 0 : id;
        ItineraryApprovalDetail approval = null;
        for (ItineraryApprovalDetail each : data.itineraryApprovals) {
            if (id != null && each.id == id) approval = each;
        }
        if (approval == null) {
            result.success = false;
            String earlier = id == null ? null : data.itineraryDecisions.get(id);
            result.reason = earlier != null ? "Itinerary " + id + " has already been " + earlier.toLowerCase(Locale.ROOT) + "."
                    : "There is no itinerary " + id + " waiting for approval.";
            return result;
        }
        data.itineraryApprovals.remove(approval);
        data.itineraryDecisions.put(approval.id, decision);
        result.success = true;
        result.reason = decision;
        return result;
    }

    /** A single decision on an unknown id is a 404; on an id decided before, the result says so. */
    private static void expenseApprovalOrDecided(InchargeData data, int id) {
        if (!data.expenseDecisions.containsKey(id)) expenseApproval(data, id);
    }

    private static void itineraryApprovalOrDecided(InchargeData data, int id) {
        if (!data.itineraryDecisions.containsKey(id)) itineraryApproval(data, id);
    }

    private static String reason(String reason) {
        if (TravelRoutes.isBlank(reason)) throw ApiException.badRequest("A reason is required to reject.");
        return reason.trim();
    }
    //endregion

    //region Helpers

    private static InchargeData data(Call call) {
        if (call.user.incharge == null) throw ApiException.notFound("This account has no expense data.");
        return call.user.incharge;
    }

    private static DbPendingExpense expense(InchargeData data, int id) {
        for (DbPendingExpense expense : data.expenses) {
            if (expense.getId() == id) return expense;
        }
        throw ApiException.notFound("There is no expense " + id + ".");
    }

    private static ExpensesApprovalDetail expenseApproval(InchargeData data, int id) {
        for (ExpensesApprovalDetail approval : data.expenseApprovals) {
            if (approval.id == id) return approval;
        }
        throw ApiException.notFound("There is no expense " + id + " waiting for approval.");
    }

    private static ItineraryApprovalDetail itineraryApproval(InchargeData data, int id) {
        for (ItineraryApprovalDetail approval : data.itineraryApprovals) {
            if (approval.id == id) return approval;
        }
        throw ApiException.notFound("There is no itinerary " + id + " waiting for approval.");
    }

    private static GeneralLedgerField ledgerField(InchargeData data, int fieldId) {
        for (GeneralLedgerField field : data.configuration.generalLedgerFields) {
            if (field.fieldId == fieldId) return field;
        }
        throw ApiException.notFound("There is no general-ledger field " + fieldId + ".");
    }

    private static GeneralLedgerFieldValue ledgerValue(InchargeData data, int fieldId, int valueId) {
        for (InchargeData.LedgerValue value : data.ledgerValues.getOrDefault(String.valueOf(fieldId), new ArrayList<>())) {
            if (value.value.valueId == valueId) return value.value;
        }
        throw ApiException.badRequest("Field " + fieldId + " has no value " + valueId + ".");
    }

    private static Currency currency(Store store, String code) {
        for (Currency currency : store.reference.currencies) {
            if (currency.code.equalsIgnoreCase(code)) return currency;
        }
        return null;
    }

    private static InchargeData.StoredFile file(InchargeData data, List<Invoice> invoices, int invoiceId) {
        if (invoices != null) {
            for (Invoice invoice : invoices) {
                if (invoice.id == invoiceId && data.files.containsKey(invoiceId)) return data.files.get(invoiceId);
            }
        }
        throw ApiException.notFound("There is no invoice " + invoiceId + ".");
    }

    /** Sends a receipt file; for a thumbnail, an image scaled to fit width x height. */
    private static void sendFile(Call call, InchargeData.StoredFile file, Call thumbnailOf) throws IOException {
        byte[] bytes = file.bytes;
        String type = file.contentType;
        if (thumbnailOf != null) {
            Integer width = thumbnailOf.queryInt("width");
            Integer height = thumbnailOf.queryInt("height");
            if (width == null || height == null || width < 1 || height < 1 || width > MAX_THUMBNAIL || height > MAX_THUMBNAIL) {
                throw ApiException.badRequest("width and height must be from 1 to " + MAX_THUMBNAIL + ".");
            }
            BufferedImage image = type.startsWith("image/") ? ImageIO.read(new ByteArrayInputStream(bytes)) : null;
            if (image == null) throw ApiException.notFound("Invoice " + file.filename + " has no thumbnail.");
            double scale = Math.min(1.0, Math.min(width / (double) image.getWidth(), height / (double) image.getHeight()));
            int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "png", out);
            bytes = out.toByteArray();
            type = "image/png";
        }
        call.exchange.getResponseHeaders().set("Content-Type", type);
        call.exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = call.exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean matches(String description, String filter) {
        return TravelRoutes.isBlank(filter) || description != null
                && description.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT));
    }
    //endregion
}
