/*
 * Drives the Incharge approval screens after an approver signs in, and checks each decision both
 * on screen and on the API replacement, which AppRunner.call reaches with the signed-in token. The
 * home fragment holds three sections. Each section is found by its layout id and read through its
 * count view, and clicking its header opens it; rows are found by the texts they show. pendingIds
 * reads what the server still lists as awaiting a decision, and decided posts a decision again to
 * read the server's refusal, which names the earlier outcome. The tests rely on the server's
 * seeded expense approvals: 5101 is the parking, 5102 the out-of-policy conference registration,
 * plus 5103.
 */
package com.melmevik.Serko.jobs;

import static com.melmevik.Serko.AppRunner.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.AppRunner;
import com.melmevik.Serko.AppTest;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.activities.PreferenceActivity;
import com.melmevik.Serko.activities.SubscriptionActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.fragments.incharge.InchargeExpenseApprovalFragment;
import com.melmevik.Serko.fragments.incharge.InchargeItineraryApprovalFragment;
import com.melmevik.Serko.fragments.incharge.InchargeRejectReasonFragment;
import com.melmevik.Serko.fragments.main.InchargeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Incharge approvals: the home lists, expense and itinerary approvals and rejections, and their notification settings. */
public class ApprovalJobsTest extends AppTest {
    /** [63] The home shows the three sections with counts; the list sorts by date or name; a pull reloads it. */
    @Test
    public void homeShowsCountsSortsAndRefreshes() throws Exception {
        // The seeded server gives 3 pending expenses, 3 expense approvals and 2 itinerary
        // approvals.
        TravelActivity travel = home();
        assertEquals("3", count(travel, R.id.incharge_pending_expense_layout));
        assertEquals("3", count(travel, R.id.incharge_expense_approval_layout));
        assertEquals("2", count(travel, R.id.incharge_itinerary_approval_layout));

        open(travel, R.id.incharge_expense_approval_layout);
        InchargeFragment fragment = (InchargeFragment) current(travel);
        // Date is the default order, so the conference registration heads the list.
        assertEquals("DATE", fragment.orderTypeText.getText().toString());
        assertEquals("Conference registration", rowText(travel, 0, R.id.expenseDescription));
        // One tap on the order label switches it to NAME and sorts again, which puts Alex
        // Traveller's claim first.
        fragment.orderTypeText.performClick();
        AppRunner.frames(travel, 500);
        assertEquals("NAME", fragment.orderTypeText.getText().toString());
        assertEquals("Alex Traveller", rowText(travel, 0, R.id.claimantName));

        // Someone else decides one expense on the server; a pull on the list loads the list again.
        call("POST", "expense/expenseApprovals/5103/approval", new JsonObject());
        // The approval of 5103 above went straight to the server, so the list still shows three
        // until this pull reloads it and the count falls to 2.
        pull(travel.findViewById(R.id.ptr_expense_approval_layout));
        assertTrue(AppRunner.idleUntil(() -> "2".equals(count(travel, R.id.incharge_expense_approval_layout)), 5000));
        // The list's adapter is a HeaderViewListAdapter, so the count is taken from the wrapped
        // adapter and leaves out any header and footer rows.
        assertEquals(2, ((HeaderViewListAdapter) expenseList(travel).getAdapter()).getWrappedAdapter().getCount());
    }

    /** [72] Two expenses checked for approval, one out of policy: the dialog offers all or in-policy only; all are approved. */
    @Test
    public void approvesSeveralExpensesAfterTheOutOfPolicyPrompt() throws Exception {
        TravelActivity travel = home();
        open(travel, R.id.incharge_expense_approval_layout);
        // The conference registration (5102) is out of policy and the parking (5101) is in policy;
        // this mix is what makes the submit raise the prompt.
        row(travel, "Conference registration").findViewById(R.id.approveCheckBox).performClick();
        row(travel, "Parking at the client site").findViewById(R.id.approveCheckBox).performClick();
        View footer = travel.findViewById(R.id.incharge_expense_approval_layout).findViewById(R.id.submit_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.findViewById(R.id.btnSubmit).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of Policy Item", shadowOf(dialog).getTitle().toString());
        assertEquals("In Policy Only", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive button approves both, so only 5103 stays pending and 5102 reads as already
        // approved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> "1".equals(count(travel, R.id.incharge_expense_approval_layout)), 5000));
        assertEquals(List.of(5103), pendingIds("expense/expenseApprovals", "expenseApprovalSummaries"));
        assertTrue(decided("expense/expenseApprovals/5102/approval").contains("approved"));
    }

    /** [72] The single out-of-policy approval asks once; "In Policy Only" on a mixed pair approves only the in-policy one. */
    @Test
    public void inPolicyOnlyLeavesTheOutOfPolicyExpense() throws Exception {
        TravelActivity travel = home();
        open(travel, R.id.incharge_expense_approval_layout);
        row(travel, "Conference registration").findViewById(R.id.approveCheckBox).performClick();
        row(travel, "Parking at the client site").findViewById(R.id.approveCheckBox).performClick();
        travel.findViewById(R.id.incharge_expense_approval_layout).findViewById(R.id.btnSubmit).performClick();
        // The neutral "In Policy Only" button approves the parking alone, so 5102 and 5103 remain
        // and the count drops from 3 to 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRunner.idleUntil(() -> "2".equals(count(travel, R.id.incharge_expense_approval_layout)), 5000));
        assertEquals(List.of(5102, 5103), pendingIds("expense/expenseApprovals", "expenseApprovalSummaries"));
    }

    /** [73] Rejecting asks for a reason: an empty one is refused, a given one is sent and the expense leaves the list. */
    @Test
    public void rejectsAnExpenseWithAReason() throws Exception {
        TravelActivity travel = home();
        open(travel, R.id.incharge_expense_approval_layout);
        // A checked reject box makes the submit open the reason screen instead of deciding at
        // once.
        row(travel, "Parking at the client site").findViewById(R.id.rejectCheckBox).performClick();
        travel.findViewById(R.id.incharge_expense_approval_layout).findViewById(R.id.btnSubmit).performClick();
        AppRunner.frames(travel, 500);
        assertTrue(current(travel) instanceof InchargeRejectReasonFragment);

        // With the reason empty the send is refused: the field stays empty, a toast is shown, and
        // all three expenses still wait on the server.
        travel.findViewById(R.id.btn_send).performClick();
        assertEquals("", ((EditText) travel.findViewById(R.id.edit_reject_reason)).getText().toString());
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(3, pendingIds("expense/expenseApprovals", "expenseApprovalSummaries").size());

        ((EditText) travel.findViewById(R.id.edit_reject_reason)).setText("No receipt for the second hour");
        // The wait needs both the list fragment back in the container and its count at 2.
        travel.findViewById(R.id.btn_send).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && "2".equals(count(travel, R.id.incharge_expense_approval_layout)), 5000));
        assertEquals(List.of(5102, 5103), pendingIds("expense/expenseApprovals", "expenseApprovalSummaries"));
        assertTrue(decided("expense/expenseApprovals/5101/approval").contains("rejected"));
    }

    /** [74] A row opens the expense with its details and receipt; its approve button, out of policy, confirms first. */
    @Test
    public void viewsAndApprovesAnExpenseAwaitingApproval() throws Exception {
        TravelActivity travel = home();
        // The detail texts come from the server's copy of 5102: a name, the amount 450.00, the
        // note and a single receipt in the image list.
        openFirstExpense(travel);
        assertTrue(current(travel) instanceof InchargeExpenseApprovalFragment);
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Jordan Lead") && texts.contains("450.00"));
        assertTrue(texts.toString(), texts.contains("Over the training budget; approved by the team lead."));
        androidx.recyclerview.widget.RecyclerView photos = travel.findViewById(R.id.image_recycler_view);
        assertEquals(1, photos.getAdapter().getItemCount());

        // Approving from the detail also asks first, because 5102 is out of policy; confirming
        // returns to the list with two left.
        travel.findViewById(R.id.btn_incharge_approve).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of Policy Item", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && "2".equals(count(travel, R.id.incharge_expense_approval_layout)), 5000));
        assertTrue(decided("expense/expenseApprovals/5102/approval").contains("approved"));
    }

    /** [74] An expense whose detail can no longer be fetched never shows the expense opened before it. */
    @Test
    public void anExpenseDecidedElsewhereDoesNotShowThePreviousExpense() throws Exception {
        TravelActivity travel = home();
        openFirstExpense(travel);
        // Going back leaves a list that has not been reloaded, so it still shows the parking row
        // after the server decides it below.
        travel.onBackPressed();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment, 5000));

        // Another approver approves the parking on the server; its row, still listed here, is opened.
        call("POST", "expense/expenseApprovals/5101/approval", new JsonObject());
        ListView list = expenseList(travel);
        int parking = rowIndex(list, "Parking at the client site");
        // The child index is used as the position, which holds only while the list is at its top.
        list.performItemClick(list.getChildAt(parking), parking, parking);
        // Fetching the already decided expense gives an alert dialog. The frames then let the
        // screen draw before the check that Tech Conference Ltd, from the expense opened earlier,
        // is not shown.
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AppRunner.frames(travel, 500);
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertFalse(texts.toString(), texts.contains("Tech Conference Ltd"));
    }

    /** [75] An itinerary opens with its segments and is approved there; the other is rejected from the list with a reason. */
    @Test
    public void approvesAndRejectsItineraries() throws Exception {
        TravelActivity travel = home();
        open(travel, R.id.incharge_itinerary_approval_layout);
        // The itinerary section has its own list_approvals, so the list is looked up inside that
        // section's container.
        ListView list = travel.findViewById(R.id.itinerary_approval_list).findViewById(R.id.list_approvals);
        int jordan = rowIndex(list, "Jordan Lead");
        list.performItemClick(list.getChildAt(jordan), jordan, jordan);
        // The detail loads from the server; the text "1 FLIGHTS" marks that its segments have been
        // drawn.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains("1 FLIGHTS"), 5000));
        assertTrue(current(travel) instanceof InchargeItineraryApprovalFragment);
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Jordan Lead") && texts.contains("389.00") && texts.contains("In policy"));
        travel.findViewById(R.id.btn_incharge_approve).performClick();
        // After the approve only 5201 is still pending, which shows that Jordan Lead's itinerary
        // was the other one.
        assertTrue(AppRunner.idleUntil(() -> "Approval requested.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(List.of(5201), pendingIds("expense/itineraryApprovals", "itineraryApprovalSummaries"));
        travel.onBackPressed();
        assertTrue(AppRunner.idleUntil(() -> current(travel) instanceof InchargeFragment
                && "1".equals(count(travel, R.id.incharge_itinerary_approval_layout)), 5000));

        // Back home, the open list shows what is left.
        assertEquals(View.VISIBLE, travel.findViewById(R.id.itinerary_approval_list).getVisibility());
        // The list is looked up again after coming back home, instead of reusing the reference
        // taken before the detail opened.
        list = travel.findViewById(R.id.itinerary_approval_list).findViewById(R.id.list_approvals);
        // The one row left is 5201. Its reject box and the submit open the same reason screen that
        // expenses use.
        list.getChildAt(0).findViewById(R.id.rejectCheckBox).performClick();
        travel.findViewById(R.id.incharge_itinerary_approval_layout).findViewById(R.id.btnSubmit).performClick();
        AppRunner.frames(travel, 500);
        ((EditText) travel.findViewById(R.id.edit_reject_reason)).setText("Flights too dear");
        travel.findViewById(R.id.btn_send).performClick();
        // A reject with a reason empties the section: the count reads 0, the server lists none,
        // and 5201 reads as already rejected.
        assertTrue(AppRunner.idleUntil(() -> "0".equals(count(travel, R.id.incharge_itinerary_approval_layout)), 5000));
        assertTrue(pendingIds("expense/itineraryApprovals", "itineraryApprovalSummaries").isEmpty());
        assertTrue(decided("expense/itineraryApprovals/5201/approval").contains("rejected"));
    }

    /** [76] Signed in to both services, Profile (drawer) offers the approval notifications; a choice there is put on the server. */
    @Test
    public void setsApprovalNotifications() throws Exception {
        TravelActivity travel = signInToBoth();
        // Profile shows once the travel profile has loaded.
        assertTrue(AppRunner.idleUntil(() -> AppApplication.getProfile() != null, 10000));
        // The drawer is opened directly, and the menu_show_layout row is tapped before the bottom
        // list is read.
        DrawerLayout drawer = travel.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        AppRunner.frames(travel, 500);
        travel.findViewById(R.id.menu_show_layout).performClick();
        AppRunner.frames(travel, 300);
        ListView bottom = travel.findViewById(R.id.bottom_menu_items);
        // The row is built from the adapter with no view to reuse, so its label can be read
        // whether or not the list has laid it out.
        assertEquals("Profile", AppRunner.texts(bottom.getAdapter().getView(0, null, bottom)).get(0));
        shadowOf(bottom).performItemClick(0);
        AppRunner.frames(travel, 800);
        // The failure message lists the screen's texts, so a failure shows what opened in place of
        // the profile.
        assertTrue(AppRunner.texts(travel.getWindow().getDecorView()).toString(), AppRunner.idleUntil(() -> travel.findViewById(R.id.btnExpenseNotifications) != null, 5000));
        AppRunner.frames(travel, 500);
        assertEquals(View.VISIBLE, travel.findViewById(R.id.btnExpenseNotifications).getVisibility());
        List<String> texts = AppRunner.texts(travel.getWindow().getDecorView());
        // The server starts with expense notifications on and itineraries set to urgent only.
        assertTrue(texts.toString(), texts.contains("Expense notifications on") && texts.contains("Urgent itineraries only"));

        travel.findViewById(R.id.btnItineraryNotifications).performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Choosing the first option, "All itineraries", updates the button text and puts the
        // setting on the server.
        shadowOf(options).performItemClick(0);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains("All itineraries"), 5000));
        JsonObject profile = call("GET", "expense/profile/notifications", null).getAsJsonObject();
        // The server now has itinerary notifications on, and the expense setting is still on.
        assertTrue(profile.get("itineraryApprovalNotificationEnabled").getAsBoolean());
        assertTrue(profile.get("expenseApprovalNotificationEnabled").getAsBoolean());
    }

    //region Helpers
    static TravelActivity home() {
        // Signs in through the launcher's Incharge choice. The wait for an expense count of 3
        // shows that the home's sections have loaded from the server.
        TravelActivity travel = AppRunner.signIn(R.id.btn_login_incharge, "sam.approver@example.com", "Expense2024!");
        assertTrue(AppRunner.idleUntil(() -> "3".equals(count(travel, R.id.incharge_expense_approval_layout)), 10000));
        AppRunner.frames(travel, 500);
        return travel;
    }

    /** "Log in to both": the travel form, then the expense form, then the paywall and setup skipped (PIN 1234 twice). */
    private static TravelActivity signInToBoth() {
        // Follows the same walk as AppRunner.signIn, except that the both-choice shows two forms
        // in turn and every wait is asserted.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> false, 500);
        activity.findViewById(R.id.btn_login_both).performClick();
        Activity main = activity;
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null, 5000));
        // The travel form's login button is kept so the second form can be told apart from it: the
        // second form's btnLogin is a different view.
        View travelForm = main.findViewById(R.id.btnLogin);
        ((EditText) main.findViewById(R.id.editEmail)).setText("sam.approver@example.com");
        ((EditText) main.findViewById(R.id.editPassword)).setText("Travel2024!");
        travelForm.performClick();
        assertTrue(AppRunner.idleUntil(() -> main.findViewById(R.id.btnLogin) != null && main.findViewById(R.id.btnLogin) != travelForm, 10000));
        ((EditText) main.findViewById(R.id.editPassword)).setText("Expense2024!");
        // Only the password is typed into the second form; its email field is left as it shows.
        main.findViewById(R.id.btnLogin).performClick();
        // Each pass peeks at the next started activity without removing it, and AppRunner.next
        // then takes that intent and starts the activity. Reaching the home screen ends the loop.
        while (true) {
            final Activity from = activity;
            assertTrue(AppRunner.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
            String next = shadowOf(from).peekNextStartedActivity().getComponent().getClassName();
            if (next.equals(TravelActivity.class.getName())) return AppRunner.next(from, TravelActivity.class);
            activity = next.equals(SubscriptionActivity.class.getName()) ? AppRunner.next(from, SubscriptionActivity.class) : AppRunner.next(from, PreferenceActivity.class);
            // The paywall and the setup screen are both skipped through their menu item. A second
            // of frames lets the setup screen show its PIN keyboard, if it has one.
            shadowOf(activity).clickMenuItem(R.id.action_skip);
            AppRunner.frames(activity, 1000);
            View keyboard = activity.findViewById(R.id.pin_keyboard);
            if (keyboard != null && keyboard.isShown()) {
                // Eight taps with i % 4 press 1, 2, 3, 4 and then 1, 2, 3, 4 again: the PIN is
                // typed and then confirmed.
                for (int i = 0; i < 8; i++) {
                    activity.findViewById(new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4}[i % 4]).performClick();
                    AppRunner.frames(activity, 200);
                }
            }
        }
    }

    static Fragment current(TravelActivity travel) {
        return travel.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String count(TravelActivity travel, int section) {
        View layout = travel.findViewById(section);
        // A missing section gives null rather than an exception, so wait conditions such as
        // "3".equals(count(...)) can run before the home has been built.
        if (layout == null) return null;
        return ((TextView) layout.findViewById(R.id.incharge_main_count)).getText().toString();
    }

    static void open(TravelActivity travel, int section) {
        // The 800 ms of frames let the section's list open before its rows are read.
        travel.findViewById(section).findViewById(R.id.incharge_main_section_layout).performClick();
        AppRunner.frames(travel, 800);
    }

    /** The expense approvals, and their first row opened: Tech Conference Ltd's registration. */
    static void openFirstExpense(TravelActivity travel) {
        open(travel, R.id.incharge_expense_approval_layout);
        ListView list = expenseList(travel);
        // Position 0 is the first row, which under the default date order is the conference
        // registration.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.texts(travel.getWindow().getDecorView()).contains("Tech Conference Ltd"), 5000));
    }

    static ListView expenseList(TravelActivity travel) {
        return travel.findViewById(R.id.incharge_expense_approval_list).findViewById(R.id.list_approvals);
    }

    /**
     * position is a child index of the ListView; it matches the adapter position only while the
     * list is at its top.
     */
    static String rowText(TravelActivity travel, int position, int id) {
        return ((TextView) expenseList(travel).getChildAt(position).findViewById(id)).getText().toString();
    }

    static View row(TravelActivity travel, String text) {
        ListView list = expenseList(travel);
        return list.getChildAt(rowIndex(list, text));
    }

    static int rowIndex(ListView list, String text) {
        // Only rows that currently have views are searched; a text that is not found fails the
        // test at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i)).contains(text)) return i;
        }
        throw new AssertionError("No row shows " + text);
    }

    /** A pull down on a pull-to-refresh layout, as a finger makes it. */
    static void pull(View layout) {
        // For example, a 100 px tall layout gets a down at y 5, moves at 5, 25, 45, 65 and 85, and
        // an up at 100. Each move's event time is offset by its y, so the times rise.
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 5; y <= layout.getHeight(); y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
    }

    static List<Integer> pendingIds(String path, String field) throws IOException {
        List<Integer> ids = new ArrayList<>();
        JsonArray items = call("GET", path, null).getAsJsonObject().getAsJsonArray(field);
        // A reply without the array gives an empty list.
        if (items != null) for (JsonElement item : items) ids.add(item.getAsJsonObject().get("id").getAsInt());
        // Ids are sorted in natural order so the tests can compare them with List.of whatever
        // order the server uses.
        ids.sort(null);
        return ids;
    }

    /** What the server says about deciding an item again: "... has already been approved." or "... rejected.". */
    static String decided(String path) throws IOException {
        // A second decision must be refused, with success false, before the reason is read.
        JsonObject result = call("POST", path, new JsonObject()).getAsJsonObject();
        assertFalse(result.get("success").getAsBoolean());
        return result.get("reason").getAsString();
    }

    //endregion
}
