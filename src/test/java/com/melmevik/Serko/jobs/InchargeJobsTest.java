/*
 * Robolectric tests that drive the app's own-expense screens through their views, dialogs, widget
 * and push notification, then check the result against the server through AppRunner.call. Most
 * tests start from home(), which yields a signed-in TravelActivity, and reach the expense form
 * either by tapping a list row (openExpense) or by going through Add expense and the camera screen
 * (captureFromGallery, fromCamera, pickFromGallery). Field values are picked from server
 * suggestions with pick, the network is switched with network(), and server state is read back by
 * merchant with expense and expenseOrNull. Waits are polls with AppRunner.idleUntil and a time
 * limit, and AppRunner.frames gives layouts and animations time to settle before a view is
 * touched.
 */
package com.melmevik.Serko.jobs;

import static com.melmevik.Serko.AppRunner.call;
import static com.melmevik.Serko.jobs.ApprovalJobsTest.count;
import static com.melmevik.Serko.jobs.ApprovalJobsTest.current;
import static com.melmevik.Serko.jobs.ApprovalJobsTest.home;
import static com.melmevik.Serko.jobs.ApprovalJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.CameraActivity;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.fcm.MyFirebaseMessagingService;
import com.melmevik.Serko.fragments.incharge.InchargeInvoiceSlideFragment;
import com.melmevik.Serko.fragments.incharge.InchargePendingExpenseFragment;
import com.melmevik.Serko.fragments.main.InchargeFragment;
import com.melmevik.Serko.receivers.InchargeWidgetProvider;
import com.melmevik.Serko.views.ProfilePreferenceItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Incharge: the user's own expenses, from the receipt to the server. */
public class InchargeJobsTest extends AppTest {
    /** [64] Add expense opens the camera; a receipt from the gallery starts the form; Save sends the expense with its receipt. */
    @Test
    public void createsAnExpenseFromAGalleryReceipt() throws Exception {
        TravelActivity travel = home();
        // The pending count is read as a string and later parsed, so a value of "3" before means
        // the list must show "4" after the save.
        String before = count(travel, R.id.incharge_pending_expense_layout);
        captureFromGallery(travel);
        // Three seconds for the camera result to replace the list with the expense form.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargePendingExpenseFragment, 3000));
        // The photo strip keeps a camera tile at position 0, so one receipt shows as two items.
        assertEquals(2, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        ((EditText) travel.findViewById(R.id.edit_merchant)).setText("Paper Mill");
        ((EditText) travel.findViewById(R.id.edit_gross_amount)).setText("12.50");
        ((EditText) travel.findViewById(R.id.edit_notes)).setText("Printer paper");
        // Save should leave the form and add one row to the pending list, which the next poll
        // waits for.
        travel.findViewById(R.id.btn_save).performClick();

        // Both conditions must hold at once, so a list that appears before its count is refreshed
        // keeps the poll going, for up to 8000 ms.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && String.valueOf(Integer.parseInt(before) + 1).equals(count(travel, R.id.incharge_pending_expense_layout)), 8000));
        // The saved expense is found by merchant in the server's summary list; the first match is
        // used.
        JsonObject saved = expense("Paper Mill");
        assertEquals("Saved", saved.get("status").getAsString());
        assertEquals(12.5, saved.get("grossAmount").getAsDouble(), 0.001);
        // One invoice on the server for the one gallery receipt.
        assertEquals(1, saved.getAsJsonArray("invoices").size());
    }

    /** [66] An edited expense asks about unsaved changes on the way out; Save there puts the change on the server. */
    @Test
    public void editsAnExpenseAndSavesOnLeaving() throws Exception {
        // Expense 5002 is the one listed under Harbour Cafe, read back later by id.
        TravelActivity travel = home();
        openExpense(travel, "Harbour Cafe");
        EditText merchant = travel.findViewById(R.id.edit_merchant);
        assertEquals("Harbour Cafe", merchant.getText().toString());
        // The form shows the server's amount with two decimals.
        assertEquals("64.00", ((EditText) travel.findViewById(R.id.edit_gross_amount)).getText().toString());
        merchant.setText("Harbour Cafe and Bar");

        // Only a key-down is dispatched, which is enough to raise the unsaved-changes prompt here.
        back(travel);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsaved Changes", String.valueOf(shadowOf(prompt).getTitle()));
        // The positive button of the prompt saves before leaving.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 8000));
        // Read by id because the merchant text has just changed.
        JsonObject saved = call("GET", "expense/expenses/5002", null).getAsJsonObject();
        assertEquals("Harbour Cafe and Bar", saved.get("merchant").getAsString());
    }

    /** [66] A currency from the list; an expense type, its sub-types (another type clears the sub-type), a cost centre and a group from the server's suggestions, then Submit. */
    @Test
    @Config(shadows = PostedFilter.class)
    public void submitsAnExpenseWithItsCostCentreAndGroup() throws Exception {
        // Submitting removes the expense from the pending list, so the count is kept to expect one
        // fewer.
        TravelActivity travel = home();
        String before = count(travel, R.id.incharge_pending_expense_layout);
        openExpense(travel, "Harbour Cafe");
        View submit = travel.findViewById(R.id.btn_submit);
        // Submit starts disabled on this expense and is checked again once field 13 is filled.
        assertFalse(submit.isEnabled());

        Button currency = travel.findViewById(R.id.edit_currency);
        currency.performClick();
        ListView currencies = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Scans the currency list from the top until the item whose value is Australian Dollar,
        // then taps that row index.
        int aud = 0;
        while (!"Australian Dollar".equals(((ProfilePreferenceItem) currencies.getAdapter().getItem(aud)).getValue())) aud++;
        currencies.performItemClick(null, aud, aud);
        // The button keeps the currency code in its tag and the name as its text.
        assertEquals("AUD", currency.getTag());
        assertEquals("Australian Dollar", currency.getText().toString());

        pick(travel, 11, "", "Travel");
        // Returns the suggestions shown for field 12 once field 11 holds Travel.
        assertEquals(Arrays.asList("Taxi", "Parking"), pick(travel, 12, "", "Taxi"));
        // A new value in field 11 should clear field 12 and change its suggestions.
        pick(travel, 11, "", "Meals");
        // Field 12 no longer shows Taxi after field 11 moved to Meals.
        assertFalse(AppRunner.texts(travel.getWindow().getDecorView().findViewWithTag(12)).contains("Taxi"));
        assertEquals(Arrays.asList("Client lunch", "Team dinner"), pick(travel, 12, "", "Client lunch"));
        assertTrue(AppRunner.texts(travel.getWindow().getDecorView().findViewWithTag(11)).contains("Meals"));
        // Typing "eng" narrows the suggestions before Engineering is tapped.
        pick(travel, 13, "eng", "Engineering");
        assertTrue(submit.isEnabled());
        // The group field is found by the tag id the fragment publishes.
        pick(travel, InchargePendingExpenseFragment.GROUP_FIELD_TAG_ID, "", "Wellington client visit");
        submit.performClick();

        // Waits for the list with one row fewer than before, for up to 8000 ms.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && String.valueOf(Integer.parseInt(before) - 1).equals(count(travel, R.id.incharge_pending_expense_layout)), 8000));
        // The submitted expense is still readable by id even though it is gone from the pending
        // list.
        JsonObject sent = call("GET", "expense/expenses/5002", null).getAsJsonObject();
        assertEquals("Submitted", sent.get("status").getAsString());
        assertEquals("AUD", sent.get("currencyCode").getAsString());
        assertEquals(9902, sent.getAsJsonObject("groupValue").get("id").getAsInt());
        assertTrue(sent.getAsJsonArray("generalLedgerValues").toString().contains("Engineering"));
        assertTrue(sent.getAsJsonArray("generalLedgerValues").toString().contains("Meals"));
        assertTrue(sent.getAsJsonArray("generalLedgerValues").toString().contains("Client lunch"));
        // The cleared sub-type from the first expense type must not reach the server.
        assertFalse(sent.getAsJsonArray("generalLedgerValues").toString().contains("Taxi"));
        // The summary list no longer holds an expense under this merchant once it is submitted.
        assertTrue(expenseOrNull("Harbour Cafe") == null);
    }

    /**
     * [66] A cost centre the server marks closed: Submit names the field, and closing the notice
     * only saves; a Sub-type cleared by a new Expense type is saved empty.
     */
    @Test
    @Config(shadows = PostedFilter.class)
    public void aClosedCostCentreIsSavedButNotSubmitted() throws Exception {
        // The same path as the submit test, but field 13 gets Head office, which the server
        // reports as closed.
        TravelActivity travel = home();
        openExpense(travel, "Harbour Cafe");
        pick(travel, 11, "", "Travel");
        pick(travel, 12, "", "Taxi");
        // Choosing Meals clears Taxi, so the saved record must hold no Taxi value.
        pick(travel, 11, "", "Meals");
        pick(travel, 13, "head", "Head office");
        // Submit is refused and a notice names the closed field.
        travel.findViewById(R.id.btn_submit).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // All text views in the notice are gathered so the assertion message shows what was on
        // screen if it fails.
        String message = AppRunner.texts(notice.getWindow().getDecorView()).toString();
        assertTrue(message, message.contains("The expense cannot be submitted:") && message.contains("Cost centre"));
        // Closing the notice with its positive button saves the expense and returns to the list.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 8000));
        JsonObject saved = call("GET", "expense/expenses/5002", null).getAsJsonObject();
        // Status stays Saved, so nothing was submitted.
        assertEquals("Saved", saved.get("status").getAsString());
        assertTrue(saved.getAsJsonArray("generalLedgerValues").toString().contains("Head office"));
        assertTrue(saved.getAsJsonArray("generalLedgerValues").toString().contains("Meals"));
        // The sub-type cleared by the change of expense type is saved empty.
        assertFalse(saved.getAsJsonArray("generalLedgerValues").toString().contains("Taxi"));
    }

    /**
     * [66] A gross amount of just "." (the amount box lets it in): Submit warns that the amount is
     * not valid, and the form stays open with the server's copy unchanged.
     */
    @Test
    @Config(shadows = PostedFilter.class)
    public void submitWithALoneDecimalPointAsTheGrossAmountWarns() throws Exception {
        TravelActivity travel = home();
        openExpense(travel, "Harbour Cafe");
        pick(travel, 13, "eng", "Engineering");
        EditText gross = travel.findViewById(R.id.edit_gross_amount);
        // The amount box accepts a single decimal point, so the form holds "." with nothing else.
        gross.setText(".");
        assertEquals(".", gross.getText().toString());
        View submit = travel.findViewById(R.id.btn_submit);
        // Submit is enabled because field 13 is filled; the amount is only checked on submit.
        assertTrue(submit.isEnabled());
        submit.performClick(); // threw NumberFormatException before the mend

        // Texts from every shown dialog are pooled, since the warning need not be in the latest
        // one.
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) shown.addAll(AppRunner.texts(dialog.getWindow().getDecorView()));
        assertTrue(shown.toString(), shown.contains("Please enter a valid gross amount."));
        // A dialog titled Error must appear within 8000 ms.
        assertTrue(AppRunner.idleUntil(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 8000));
        // The form is still on screen after the warning.
        assertTrue(current(travel) instanceof InchargePendingExpenseFragment);
        // The server keeps status Saved and the original 64.00 amount.
        JsonObject kept = call("GET", "expense/expenses/5002", null).getAsJsonObject();
        assertEquals("Saved", kept.get("status").getAsString());
        assertEquals(64.0, kept.get("grossAmount").getAsDouble(), 0.001);
    }

    /** [65] Signed out, the widget opens sign-in; signed in, it opens the camera, and a receipt from there starts a new expense with it. */
    @Test
    public void quickCaptureFromTheWidget() throws Exception {
        // The first widget is made before home(), so its tap happens while signed out.
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // The shadow creates a widget instance of the provider with the given layout and returns
        // its id.
        int signedOut = shadowOf(widgets).createWidget(InchargeWidgetProvider.class, R.layout.widget_incharge);
        shadowOf(widgets).getViewFor(signedOut).findViewById(R.id.widget_incharge_button).performClick();
        // A signed-out tap must lead to MainActivity.
        Intent toSignIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toSignIn.getComponent().getClassName());

        // home() signs in, and a second widget is made afterwards so its tap sees the signed-in
        // state.
        TravelActivity signedIn = home();
        String before = count(signedIn, R.id.incharge_pending_expense_layout);
        // Camera permission is granted first so the widget goes straight to the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int widget = shadowOf(widgets).createWidget(InchargeWidgetProvider.class, R.layout.widget_incharge);
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_incharge_button).performClick();
        Intent toCamera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        // The camera screen is built from the started intent, as the system would do.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        // After the gallery pick the camera screen starts the app with the receipt.
        pickFromGallery(camera);
        Intent toApp = shadowOf(camera).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toApp).setup().get();
        // The app opens on its lock screen, and the PIN leads on to TravelActivity.
        TravelActivity travel = AppRunner.next(enterPin(main), TravelActivity.class);
        // Up to 10 seconds for the form to appear after unlocking.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargePendingExpenseFragment
                && travel.findViewById(R.id.edit_merchant) != null, 10000));
        // Extra frames let the photo strip lay out before its items are counted.
        AppRunner.frames(travel, 500);
        // Camera tile plus the one receipt from the widget's capture.
        assertEquals(2, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        ((EditText) travel.findViewById(R.id.edit_merchant)).setText("Night Owl Taxi");
        ((EditText) travel.findViewById(R.id.edit_gross_amount)).setText("27.00");
        ((EditText) travel.findViewById(R.id.edit_notes)).setText("Late ride home");
        travel.findViewById(R.id.btn_save).performClick();
        // Polls the server quietly until the expense appears, since a request failing mid-poll
        // must not end the test.
        assertTrue(AppRunner.idleUntil(() -> expenseOrNullQuietly("Night Owl Taxi") != null, 8000));
        assertEquals(27.0, expense("Night Owl Taxi").get("grossAmount").getAsDouble(), 0.001);
        assertEquals(1, expense("Night Owl Taxi").getAsJsonArray("invoices").size());
    }

    /** [64] Skip on the camera screen opens the new expense form with no receipt. */
    @Test
    public void skipOpensANewExpenseWithoutAReceipt() throws Exception {
        TravelActivity travel = home();
        // With permission granted, Add expense opens the camera screen rather than asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        travel.findViewById(R.id.btn_add_expense).performClick();
        // true takes the Skip path in fromCamera.
        fromCamera(travel, true);
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargePendingExpenseFragment, 3000));
        // Only the camera tile: no receipt was added.
        assertEquals(1, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
    }

    /** [64] A receipt captured but never handed to its form (the app went away) opens the next new expense, with no camera. */
    @Test
    public void aLeftoverCaptureOpensTheNextNewExpense() throws Exception {
        TravelActivity travel = home();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera screen is started but its result is never delivered back to the list.
        travel.findViewById(R.id.btn_add_expense).performClick();
        // The gallery receipt is taken on the camera screen, leaving a capture no form has
        // received.
        pickFromGallery(Robolectric.buildActivity(CameraActivity.class, shadowOf(travel).getNextStartedActivity()).setup().get());
        // A second Add expense with a capture waiting should open the form directly.
        travel.findViewById(R.id.btn_add_expense).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargePendingExpenseFragment, 3000));
        // No activity was started, so the camera screen was not shown again.
        assertNull(shadowOf(travel).getNextStartedActivity());
        // Camera tile plus the leftover receipt.
        assertEquals(2, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
    }

    /** [67] The camera tile of the photo strip adds a receipt to a saved expense; Save uploads it. */
    @Test
    public void addsAReceiptToAnExpense() throws Exception {
        TravelActivity travel = home();
        openExpense(travel, "Blue Cabs");
        RecyclerView photos = travel.findViewById(R.id.image_recycler_view);
        // Camera tile plus one saved receipt.
        assertEquals(2, photos.getAdapter().getItemCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Adds one more receipt through the camera tile.
        addReceipt(travel);
        assertEquals(3, photos.getAdapter().getItemCount());
        travel.findViewById(R.id.btn_save).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 8000));
        JsonObject saved = call("GET", "expense/expenses/5001", null).getAsJsonObject();
        // The server then holds two invoices for expense 5001.
        assertEquals(2, saved.getAsJsonArray("invoices").size());
    }

    /** [68] A receipt opens full size; Remove in its menu takes it off the form, and Save off the server. */
    @Test
    public void viewsAndRemovesAReceipt() throws Exception {
        TravelActivity travel = home();
        openExpense(travel, "Harbour Cafe");
        RecyclerView photos = travel.findViewById(R.id.image_recycler_view);
        // Frames let the strip lay out so a view holder exists for position 1.
        AppRunner.frames(travel, 300);
        // Position 1 is the first receipt, just after the camera tile.
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRunner.frames(travel, 800);
        assertTrue(current(travel) instanceof InchargeInvoiceSlideFragment);
        ImageView image = travel.findViewById(R.id.invoice_image);
        // The full-size image loads asynchronously, so its drawable is polled for up to 5000 ms.
        assertTrue(AppRunner.idleUntil(() -> image.getDrawable() != null, 5000));
        assertEquals(View.VISIBLE, image.getVisibility());

        // Remove is reached through the delete menu item and confirmed with the dialog's positive
        // button.
        shadowOf(travel).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Frames let the receipt view close and the form return.
        AppRunner.frames(travel, 800);
        assertTrue(current(travel) instanceof InchargePendingExpenseFragment);
        // Only the camera tile is left, so the form has no receipt.
        assertEquals(1, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        travel.findViewById(R.id.btn_save).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 8000));
        // After Save the server holds no invoices for expense 5002.
        assertEquals(0, call("GET", "expense/expenses/5002", null).getAsJsonObject().getAsJsonArray("invoices").size());
    }

    /** [70] Delete from the menu, confirmed, removes the expense from the server and the list. */
    @Test
    public void deletesAnExpense() throws Exception {
        TravelActivity travel = home();
        // The count before deletion is compared with the list's count afterwards.
        String before = count(travel, R.id.incharge_pending_expense_layout);
        openExpense(travel, "Blue Cabs");
        shadowOf(travel).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the list to show one row fewer, for up to 8000 ms.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && String.valueOf(Integer.parseInt(before) - 1).equals(count(travel, R.id.incharge_pending_expense_layout)), 8000));
        // No summary on the server may still carry id 5001.
        for (JsonElement each : call("GET", "expense/expenses", null).getAsJsonObject().getAsJsonArray("expenseSummaries")) {
            assertFalse(each.getAsJsonObject().get("id").getAsInt() == 5001);
        }
    }

    /** [69] Offline, a new expense with two receipts is kept on the device, and so is a receipt added to it later; when the network is back they go to the server. */
    @Test
    public void savesOfflineAndSendsWhenTheNetworkIsBack() throws Exception {
        TravelActivity travel = home();
        String before = count(travel, R.id.incharge_pending_expense_layout);
        // The network is down before Add expense, so the new expense is kept on the device.
        network(false);
        captureFromGallery(travel);
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargePendingExpenseFragment, 3000));
        // A second receipt is added while still offline.
        addReceipt(travel);
        // Camera tile plus two receipts.
        assertEquals(3, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        ((EditText) travel.findViewById(R.id.edit_merchant)).setText("Airport Bus");
        ((EditText) travel.findViewById(R.id.edit_gross_amount)).setText("4.50");
        ((EditText) travel.findViewById(R.id.edit_notes)).setText("Bus to town");
        travel.findViewById(R.id.btn_save).performClick();
        // The list gains a row from the device copy within 5000 ms.
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && String.valueOf(Integer.parseInt(before) + 1).equals(count(travel, R.id.incharge_pending_expense_layout)), 5000));
        // Nothing reached the server yet.
        assertTrue(expenseOrNull("Airport Bus") == null);

        // openExpense reopens the list first if it is already showing, so the offline row is found
        // in its current order.
        openExpense(travel, "Airport Bus");
        // The device copy still holds both receipts.
        assertEquals(3, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        addReceipt(travel);
        // Camera tile plus three receipts after the later addition.
        assertEquals(4, ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).getAdapter().getItemCount());
        travel.findViewById(R.id.btn_save).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 5000));

        // The network is marked as connected again.
        network(true);
        // The connectivity broadcast is sent by hand so anything listening for network changes
        // reacts to the restored state.
        travel.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppRunner.idleUntil(() -> expenseOrNullQuietly("Airport Bus") != null, 8000));
        // All three receipts reach the server.
        assertEquals(3, expense("Airport Bus").getAsJsonArray("invoices").size());
    }

    /** [71] A push about a failed submission opens that expense and tells why. */
    @Test
    public void opensAnExpenseThatFailedToSubmit() throws Exception {
        home();
        Map<String, String> payload = new HashMap<>();
        // The data field is a string holding a two-number array, passed as the app receives it.
        payload.put("data", "[14, 5003]");
        payload.put("message", "Your expense could not be submitted");
        // The service is set up and handed the push directly, as the messaging library would
        // deliver it.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("sender", payload, System.currentTimeMillis(), null));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 320 is tapped by sending its content intent.
        shadowOf(notifications).getNotification(320).contentIntent.send();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app is started from the intent that tap launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The lock screen has to be passed before the form can show.
        TravelActivity travel = AppRunner.next(enterPin(main), TravelActivity.class);
        // Waits up to 10 seconds for the form holding Corner Roasters.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.edit_merchant) != null
                && "Corner Roasters".equals(((EditText) travel.findViewById(R.id.edit_merchant)).getText().toString()), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reason from the server is shown in a dialog over the form.
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).toString(), AppRunner.texts(dialog.getWindow().getDecorView()).contains("The cost centre Head office is closed."));
        // Submit stays disabled for this expense.
        assertFalse(travel.findViewById(R.id.btn_submit).isEnabled());
    }

    //region Helpers
    /**
     * Robolectric's own filter shadow publishes its results inside filter(); the platform runs the
     * filter on a worker and publishes later on the main thread, which this does.
     */
    @Implements(Filter.class)
    public static class PostedFilter {
        /**
         * The real Filter instance, so its protected methods can be called by reflection.
         */
        @RealObject
        private Filter filter;

        /**
         * Replaces Filter.filter with the two-argument signature the widgets call.
         */
        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Filtering runs at once on the calling thread and its results are kept for the posted
            // step.
            Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                    ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
            // Publishing is posted to the main looper so it happens on a later loop turn, and the
            // parameter type is taken from the results object.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                    ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                    new ReflectionHelpers.ClassParameter<>(results.getClass(), results)));
        }
    }

    /**
     * Makes sure the pending list is open, taps the row for the merchant, and waits for the form
     * to show that merchant.
     */
    private static void openExpense(TravelActivity travel, String merchant) {
        ListView list = travel.findViewById(R.id.listPendingExpense);
        // A list left open after an offline save may show an older order: it is closed and opened again.
        if (list.isShown()) open(travel, R.id.incharge_pending_expense_layout);
        open(travel, R.id.incharge_pending_expense_layout);
        // The row is found by its merchant text.
        int row = ApprovalJobsTest.rowIndex(list, merchant);
        // The row view is taken as a child at the same index, so the row must be among the
        // children shown.
        list.performItemClick(list.getChildAt(row), row, row);
        // Up to 5000 ms for the form to open with this merchant in its box.
        assertTrue(AppRunner.idleUntil(() -> travel.findViewById(R.id.edit_merchant) != null
                && merchant.equals(((EditText) travel.findViewById(R.id.edit_merchant)).getText().toString()), 5000));
    }

    /** Taps a custom field, types into the search box and taps the server's suggestion; gives the suggestions shown. */
    private static List<String> pick(TravelActivity travel, int fieldId, String typed, String suggestion) {
        // Custom fields are found by their view tag, which holds the field id.
        travel.getWindow().getDecorView().findViewWithTag(fieldId).performClick();
        // Frames let the edit section slide in before its visibility is checked.
        AppRunner.frames(travel, 800);
        View editor = travel.findViewById(R.id.booking_editable_section);
        assertEquals(View.VISIBLE, editor.getVisibility());
        ((EditText) editor.findViewById(R.id.view_book_trip_input)).setText(typed);
        ListView suggestions = editor.findViewById(R.id.suggestion_listview);
        // Suggestions come from the server, so the list is polled until it is visible and not
        // empty.
        assertTrue(AppRunner.idleUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getCount() > 0, 5000));
        // A few more frames so every suggestion row is laid out before reading and tapping.
        AppRunner.frames(travel, 300);
        // The texts are read before the tap, as the list hides afterwards.
        List<String> shown = AppRunner.texts(suggestions);
        int row = ApprovalJobsTest.rowIndex(suggestions, suggestion);
        suggestions.performItemClick(suggestions.getChildAt(row), row, row);
        AppRunner.frames(travel, 800);
        // The edit section closes once a suggestion is chosen.
        assertEquals(View.GONE, editor.getVisibility());
        // The field then shows the chosen suggestion.
        assertTrue(AppRunner.texts(travel.getWindow().getDecorView().findViewWithTag(fieldId)).contains(suggestion));
        return shown;
    }

    /** The back key on the form. */
    private static void back(TravelActivity travel) {
        // The event goes to the current fragment's view, where the form listens for the back key.
        current(travel).getView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        AppRunner.frames(travel, 300);
    }

    /** The PIN chosen at sign-in, on the lock screen the app shows when it is opened again. */
    private static MainActivity enterPin(MainActivity main) {
        // Frames let the lock screen lay out before its keys are pressed.
        AppRunner.frames(main, 500);
        // Keys 1, 2, 3 and 4 are pressed in order, each followed by frames so the screen handles
        // it.
        for (int key : new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4}) {
            main.findViewById(key).performClick();
            AppRunner.frames(main, 200);
        }
        return main;
    }

    /**
     * Returns null both when no expense matches and when the request fails, so a poll treats a
     * failed call as not yet there.
     */
    private static JsonObject expenseOrNullQuietly(String merchant) {
        try {
            return expenseOrNull(merchant);
        } catch (IOException e) {
            return null;
        }
    }

    /** Add expense, the camera screen, its gallery button, and a picked image handed back as the system would. */
    private static void captureFromGallery(TravelActivity travel) throws IOException {
        // Permission is granted first so Add expense starts the camera screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        travel.findViewById(R.id.btn_add_expense).performClick();
        fromCamera(travel, false);
    }

    /** The camera tile of the form's photo strip, and a receipt from the gallery. */
    private static void addReceipt(TravelActivity travel) throws Exception {
        Thread.sleep(1000); // the camera names its files by the second
        // Frames let the strip lay out so position 0, the camera tile, has a view holder to click.
        AppRunner.frames(travel, 300);
        ((RecyclerView) travel.findViewById(R.id.image_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        fromCamera(travel, false);
    }

    /** The camera screen the app started, its Skip or gallery button, and the result handed back as the system would. */
    private static void fromCamera(TravelActivity travel, boolean skip) throws IOException {
        // Waits up to 3000 ms for the app to start an activity, then takes that intent.
        assertTrue(AppRunner.idleUntil(() -> shadowOf(travel).peekNextStartedActivity() != null, 3000));
        Intent cameraIntent = shadowOf(travel).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // Skip or a gallery pick both finish the camera screen with a result.
        if (skip) camera.findViewById(R.id.camera_skip).performClick();
        else pickFromGallery(camera);
        // The camera screen must finish for its result to be meaningful.
        assertTrue(camera.isFinishing());
        // The camera's result code and intent are handed back to the list screen against the
        // intent that started it.
        shadowOf(travel).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Frames let the form open and load its receipt.
        AppRunner.frames(travel, 800);
    }

    /** The camera screen's gallery button, and a picked image handed back as the system would. */
    private static void pickFromGallery(CameraActivity camera) throws IOException {
        // The gallery button must start a chooser intent.
        camera.findViewById(R.id.camera_gallery).performClick();
        Intent chooser = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The image goes to the app's cache directory under one fixed name, overwritten by each
        // call.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        // A 60 by 90 white bitmap is enough to be a readable receipt image.
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser is answered with RESULT_OK and a file Uri, as a gallery app would.
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /**
     * Sets the connectivity shadow's active network to Wi-Fi, connected or disconnected to match
     * the flag.
     */
    private static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Like expenseOrNull but fails the test with the merchant's name when no expense matches.
     */
    private static JsonObject expense(String merchant) throws IOException {
        JsonObject found = expenseOrNull(merchant);
        assertNotNull("The server holds no expense from " + merchant, found);
        return found;
    }

    /**
     * Fetches the server's expense summaries and returns the first whose merchant equals the given
     * text, or null if none does.
     */
    private static JsonObject expenseOrNull(String merchant) throws IOException {
        // Each summary is expected to carry a merchant string; equals is called on the argument,
        // so it must not be null.
        for (JsonElement each : call("GET", "expense/expenses", null).getAsJsonObject().getAsJsonArray("expenseSummaries")) {
            if (merchant.equals(each.getAsJsonObject().get("merchant").getAsString())) return each.getAsJsonObject();
        }
        return null;
    }
    //endregion
}
