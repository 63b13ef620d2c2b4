/*
 * Handles the result of a concierge cards request. On success it stores the cards in the shared
 * AppApplication state, sets the next poll alarm for the response expiry time, and then branches
 * on the Action given at construction to refresh the concierge pager, show a dialog, pop the back
 * stack or start an activity. On failure it either schedules up to three one-minute retry alarms,
 * when running inside AlarmService, or reports the error and shows the empty concierge view. Each
 * pager refresh calls populateNumOfCards, then populatePinView, then populatePager, because the
 * last two read the numPages value set by the first. State is shared through AppApplication static
 * fields (cards, current card position and type) and through preference keys that track retry
 * attempts, the last rating and booking, and the booking whose due leave alarm was sent.
 */
package com.melmevik.Serko.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.adapters.ConciergeCardGateOnTime;
import com.melmevik.Serko.adapters.ConciergePagerAdapter;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.conciergecards.ConciergeNoCard;
import com.melmevik.Serko.api.conciergecards.FlightDetailCard;
import com.melmevik.Serko.api.conciergecards.GateOnTimeCard;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.ConciergeCardTypes;
import com.melmevik.Serko.api.enums.NotificationTypes;
import com.melmevik.Serko.api.enums.RatingColour;
import com.melmevik.Serko.api.responses.ConciergeCardsResponse;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.services.AlarmService;
import com.melmevik.Serko.services.GpsTracker;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.widget.foldable.FoldableListLayout;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One instance serves one request. Most UI work casts the stored context to ConciergeActivity and
 * changes that activity's public fields directly, so those paths are guarded by instanceof checks
 * on the context.
 */
public class ConciergeUpdateRequestListener {
    private static final String TAG = ConciergeUpdateRequestListener.class.getSimpleName();
    /**
     * Number of cards, set only by populateNumOfCards and read by populatePinView, populatePager
     * and the pager's scroll listener.
     */
    private int numPages;
    /**
     * Screen density, used to turn the pager's page margin from dp into pixels.
     */
    private float density;
    /**
     * May be an activity or AlarmService, and the instanceof checks choose the behaviour from it.
     * On a foreground polling success it is replaced by AppApplication.alarmAppContext.
     */
    private Context context;
    private Action action;
    private GpsTracker gps;
    /**
     * Passed to every UtilsApp.manageAlarm call, for both the expiry, retry and due leave alarms.
     */
    private Intent oldAlarmIntent;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the listener,
     * and the delayed runnables below run on that thread.
     */
    private Handler handler = new Handler();

    public ConciergeUpdateRequestListener(Context tContext, Intent oldAlarmIntent, Action action) {
        this.context = tContext;
        this.oldAlarmIntent = oldAlarmIntent;
        this.action = action;
        // The tracker is kept so that both result callbacks can stop its updates once the request
        // has finished.
        this.gps = UtilsApp.whichGpsTracker(context);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rebuilds the strip of page dots with one inflated view per page. The old list is cleared
     * before it is replaced, so any other holder of that list also sees it empty.
     */
    private void populatePinView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ((ConciergeActivity) context).pinViews.clear();
        ((ConciergeActivity) context).pinViews = null;
        ((ConciergeActivity) context).pinViews = new ArrayList<>();
        ((ConciergeActivity) context).prefStepLayout.removeAllViews();
        // With zero pages the strip is left empty.
        for (int i = 0; i < numPages; i++) {
            FrameLayout fl = (FrameLayout) inflater.inflate(R.layout.viewpager_pager_dot, null);
            ((ConciergeActivity) context).prefStepLayout.addView(fl);
            ((ConciergeActivity) context).pinViews.add(fl);
        }
    }

    /**
     * Test rating for Red or Orange, if so create Tray Notification
     */
    private void calculateGateOnTimeRatingChanged(ConciergeCardsResponse cardsResponse) {
        // A response without cards skips both the rating check and the due leave alarm.
        if (cardsResponse.cards == null) {
            return;
        }

        GateOnTimeCard gateOnTimeCard = null;
        // Only the first GateOnTime card is considered.
        for (ConciergeCard conciergeCard : cardsResponse.cards) {
            if (conciergeCard.type == ConciergeCardTypes.GateOnTime) {
                gateOnTimeCard = (GateOnTimeCard) conciergeCard;
                break;
            }
        }

        // Only the first travel time entry drives the rating, the ground transport flag and the
        // due leave time.
        if (gateOnTimeCard != null && gateOnTimeCard.travelTimesToGate != null) {
            int bookingId = gateOnTimeCard.bookingId;
            RatingColour ratingColour = gateOnTimeCard.travelTimesToGate.get(0).rating;
            // The defaults 0 and "" mean nothing has been stored yet. In that case any non-zero
            // booking id goes to the different-booking branch, which saves the values without
            // notifying.
            int oldBookingId = PrefUtils.getIntPreferences("RATING_CHANGED_BOOKING_ID", 0);
            String oldRating = PrefUtils.getStringPreferences("RATING_CHANGED_RATING", "");

            boolean isGroundTransport = gateOnTimeCard.travelTimesToGate.get(0).groundTransportType != null;

            // Trace: stored Red, new Orange for the same booking gives no notification and saves
            // Orange. Stored Orange, new Red notifies with the red message and saves Red. An
            // unchanged rating saves nothing.
            if (bookingId == oldBookingId) {
                if (!oldRating.equals(ratingColour.toString())) {
                    // Both orange and red, check needed to avoid notification correcting from Red to Orange
                    if (ratingColour == RatingColour.Red) {
                        checkRatingNotification(true, context.getString(R.string.concierge_rating_red), ratingColour.toString(), null, isGroundTransport);
                    } else if (ratingColour == RatingColour.Orange && !oldRating.equals(RatingColour.Red.toString())) {
                        checkRatingNotification(true, context.getString(R.string.concierge_rating_orange), ratingColour.toString(), null, isGroundTransport);
                    } else {
                        // Any other change of rating is saved silently. A null booking id leaves
                        // the stored booking id as it is.
                        checkRatingNotification(false, null, ratingColour.toString(), null, isGroundTransport);
                    }
                }
            } else {
                // Different booking therefore we do nothing except save rating and bookingId
                checkRatingNotification(false, null, ratingColour.toString(), bookingId, isGroundTransport);
            }

            // schedule a due leave alarm ALARM_DUE_LEAVE_BUFFER_MINS before shouldLeaveBy, unless one was already sent for this booking
            if (bookingId != PrefUtils.getIntPreferences("DUE_LEAVE_SENT_ID", 0) &&
                    !UtilsText.isEmpty(gateOnTimeCard.travelTimesToGate.get(0).timeToGateDetails.getShouldLeaveBy())) {
                // Example: shouldLeaveBy at 10:30 gives an alarm at 10:15. Alarm code
                // PENDING_INTENT_ALARM_DUE_LEAVE keeps this alarm apart from the
                // PENDING_INTENT_ALARM_RECEIVE used for expiry and retry polls.
                DateTime dueLeaveTime = new DateTime(gateOnTimeCard.travelTimesToGate.get(0).timeToGateDetails.getShouldLeaveBy());
                // The booking id goes to manageAlarm as its last argument, together with the due
                // leave alarm code.
                Log.e(TAG, "Scheduling alarm for Due Leave at " + UtilsApp.dtfDateTime.print(dueLeaveTime));
                UtilsApp.manageAlarm(context, oldAlarmIntent, dueLeaveTime.minusMinutes(Const.Timeout.ALARM_DUE_LEAVE_BUFFER_MINS).toString(), Const.Keys.PENDING_INTENT_ALARM_DUE_LEAVE, bookingId);
            } else {
                // This branch is also taken when shouldLeaveBy is empty, not only when the stored
                // DUE_LEAVE_SENT_ID matches the booking.
                Log.e("", "Notification for this booking has already been sent to user, id:" + PrefUtils.getIntPreferences("DUE_LEAVE_SENT_ID", 0));
            }
        }
    }

    /**
     * Create a local notification when requested for ground transport, then save the given rating and booking id
     */
    private void checkRatingNotification(boolean createNotification, String message, String rating, Integer bookingId, boolean isGroundTransport) {
        // A rating change on a journey without ground transport is still saved below, but it never
        // raises a notification.
        if (createNotification && isGroundTransport) {
            Log.e("", "Rating has changed, creating local notification");
            Bundle bundle = new Bundle();
            // The bundle carries the launch action, a data string that wraps the local
            // notification type in brackets, and the message text.
            bundle.putSerializable("launch_action", Action.ACTION_OPEN_SOL);
            bundle.putString("data", "[" + NotificationTypes.Local.getStringValue() + "]");
            bundle.putString("message", message);
            UtilsApp.appCreateNotification(context, bundle);
        }

        //save these new values
        if (rating != null) {
            // Every caller in this class passes a non-null rating, so the stored rating always
            // follows the latest check.
            PrefUtils.putPreferences("RATING_CHANGED_RATING", rating);
        }
        if (bookingId != null) {
            PrefUtils.putPreferences("RATING_CHANGED_BOOKING_ID", bookingId);
        }
    }

    /**
     * Shows either the empty layout or the card pager, then moves the pager to the card the user
     * last looked at.
     */
    private void populatePager() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Manipulate empty view
        FrameLayout layout = (FrameLayout) ((Activity) context).findViewById(R.id.default_concierge_layout);
        // The empty and holder views are removed first so that repeated refreshes do not stack
        // copies inside the default layout.
        View emptyView = layout.findViewById(R.id.concierge_empty);
        View holderView = layout.findViewById(R.id.concierge_holder);
        if (emptyView != null) {
            layout.removeView(emptyView);
        }
        if (holderView != null) {
            layout.removeView(holderView);
        }

        // With no cards the adapter is dropped, the pager is hidden and a freshly inflated empty
        // layout is shown.
        if (numPages == 0) {
            ((ConciergeActivity) context).mPagerAdapter = null;
            if (((ConciergeActivity) context).mPager != null) {
                ((ConciergeActivity) context).mPager.setVisibility(View.GONE);
            }
            LinearLayout emptyLayout = (LinearLayout) inflater.inflate(R.layout.concierge_empty, null);
            layout.setVisibility(View.VISIBLE);
            layout.addView(emptyLayout);
            // In the pager branch this method does not hide the progress bar, so callers of that
            // path do it themselves.
            AppApplication.ProgressbarVisible(false);
        } else {
            layout.setVisibility(View.GONE);
            ((ConciergeActivity) context).setCurrentConciergePin(AppApplication.currentCardPosition);
            ((ConciergeActivity) context).mHScroll = (HorizontalScrollView) ((Activity) context).findViewById(R.id.horizontal_scroll);

            // The pager is looked up and configured only once. Later refreshes reuse it and its
            // listener, and only the adapter is replaced.
            if (((ConciergeActivity) context).mPager == null) {
                ((ConciergeActivity) context).mPager = (ViewPager) ((Activity) context).findViewById(R.id.fragment_pager);
                ((ConciergeActivity) context).mPager.setOffscreenPageLimit(2);
                ((ConciergeActivity) context).mPager.setPageMargin((int) (-27 * density));
                ((ConciergeActivity) context).mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Keeping both the position and the type lets later refreshes restore the
                        // same card even if the order of the cards changes.
                        AppApplication.currentCardPosition = position;
                        AppApplication.currentCardType = AppApplication.getCards().get(position).type;
                        ((ConciergeActivity) context).setCurrentConciergePin(position);
                    }

                    /**
                     * Scroll the pin strip along with the pager
                     */
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Maps the pager's scroll onto the pin strip's scrollable range. Example:
                        // width 1000 and margin -54 give 892. A child width of 2000 gives a range
                        // of 1108 and 4 pages give 3568. Position 1 at offset 0.5 is then (892 +
                        // 446) * 1108 / 3568, which is cut to 415 px.
                        int mScreenWidth = ((ConciergeActivity) context).mPager.getWidth() + ((ConciergeActivity) context).mPager.getPageMargin() * 2;
                        double mTotalWidth = ((ConciergeActivity) context).mHScroll.getChildAt(0).getWidth() - mScreenWidth;
                        double mMaxScrollPointerWidth = numPages * mScreenWidth;
                        int scrollToPosition = (int) ((position * mScreenWidth + (double) mScreenWidth * positionOffset) * (mTotalWidth / mMaxScrollPointerWidth));
                        ((ConciergeActivity) context).mHScroll.scrollTo(scrollToPosition, 0);
                    }
                });
            }
            // If creating or setting the adapter throws IllegalStateException, the method returns
            // without restoring the current page.
            try {
                ((ConciergeActivity) context).mPager.setVisibility(View.VISIBLE);
                ((ConciergeActivity) context).mPagerAdapter = new ConciergePagerAdapter(((AppCompatActivity) context).getSupportFragmentManager(), numPages);
                ((ConciergeActivity) context).mPager.setAdapter(((ConciergeActivity) context).mPagerAdapter);
            } catch (IllegalStateException ex) {
                return;
            }

            // Set pager to current view
            if (AppApplication.currentCardType != null) {
                // When the saved position now holds a different type, the saved type is searched
                // for. Example: GateOnTime moved from index 2 to index 0, so the pager opens at 0.
                if (!AppApplication.getCards().get(AppApplication.currentCardPosition).type.equals(AppApplication.currentCardType)) {
                    int resetPosition = 0;
                    boolean found = false;
                    for (int i = 0, size = AppApplication.getCards().size(); i < size; i++) {
                        if (AppApplication.getCards().get(i).type.equals(AppApplication.currentCardType)) {
                            resetPosition = i;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        AppApplication.currentCardPosition = resetPosition;
                        ((ConciergeActivity) context).mPager.setCurrentItem(resetPosition, false);
                    } else {
                        // The saved type no longer exists, so the first card becomes the current
                        // card and its type the current type.
                        AppApplication.currentCardType = AppApplication.getCards().get(0).type;
                        AppApplication.currentCardPosition = 0;
                        ((ConciergeActivity) context).setCurrentConciergePin(0);
                        ((ConciergeActivity) context).mPager.setCurrentItem(0, false);
                    }
                } else {
                    ((ConciergeActivity) context).mPager.setCurrentItem(AppApplication.currentCardPosition, false);
                }
            } else {
                ((ConciergeActivity) context).mPager.setCurrentItem(AppApplication.currentCardPosition, false);
            }
        }
    }

    /**
     * A null response or null cards give zero pages. Example: viewing position 4 of 5 cards and
     * then receiving 3 cards resets to position 0 and clears the type, so populatePager does not
     * search for a stale type.
     */
    private void populateNumOfCards(ConciergeCardsResponse cardsResponse) {
        numPages = (cardsResponse != null && cardsResponse.cards != null ? cardsResponse.cards.size() : 0);
        if (AppApplication.currentCardPosition >= numPages) {
            AppApplication.currentCardPosition = 0;
            AppApplication.currentCardType = null;
        }
    }

    /**
     * Build a new response that keeps the order of the current cards, replacing each with the new card of the same type
     */
    private ConciergeCardsResponse populateNewResponse(ConciergeCardsResponse newResponse) {
        // Returns null for an empty card list. The metadata and bookings are taken from the new
        // response, and only the card list is merged.
        ConciergeCardsResponse oldResponse;
        if (newResponse.cards == null || newResponse.cards.size() == 0) {
            return null;
        } else {
            oldResponse = new ConciergeCardsResponse();
            oldResponse.issuedUtc = newResponse.issuedUtc;
            oldResponse.expiresUtc = newResponse.expiresUtc;
            oldResponse.windspeedUnits = newResponse.windspeedUnits;
            oldResponse.temperatureUnits = newResponse.temperatureUnits;
            oldResponse.coordinates = newResponse.coordinates;
            oldResponse.cards = new ArrayList<>();
            oldResponse.bookings = newResponse.bookings;

            // Iterates over the current cards, so their order is kept. A type missing from the new
            // response keeps its old card, a type that only exists in the new response is added
            // after them, and the first new card of a matching type wins.
            for (int i = 0, size = AppApplication.getCards().size(); i < size; i++) {
                // Reads the cards currently stored in AppApplication, so it must run before
                // setConciergeCardsResponse replaces them.
                ConciergeCard card = AppApplication.getCards().get(i);
                for (ConciergeCard newCard : newResponse.cards) {
                    if (card.type.equals(newCard.type)) {
                        card = newCard;
                        break;
                    }
                }
                oldResponse.cards.add(card);
            }
            // Example: current [FlightDetail, GateOnTime] and new [GateOnTime', X] give
            // [FlightDetail, GateOnTime', X]. A second new card of a type that is already present
            // is dropped.
            for (ConciergeCard newCard : newResponse.cards) {
                boolean known = false;
                for (ConciergeCard card : oldResponse.cards) {
                    if (card.type.equals(newCard.type)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    oldResponse.cards.add(newCard);
                }
            }

            return oldResponse;
        }
    }

    /**
     * Handles a failed request: hides the progress bar, stops GPS updates, and then either
     * reschedules a retry or shows the empty pager.
     */
    public void onRequestFailure(Throwable error) {
        Log.e(getClass().getName(), " onRequestFailure");
        // Tells the trip data queue of a TravelActivity that this request is done, passing -1 and
        // a label for the failure.
        if (context instanceof TravelActivity) {
            ((BaseActivity) context).tripDataQueue(context, -1, "ConciergeUpdateRequestListener RequestFailure");
        }

        // A push-triggered request hides the progress bar even when the context is not a
        // ConciergeActivity.
        if (context instanceof ConciergeActivity || action == Action.ACTION_PUSH_TRIGGERED) {
            AppApplication.ProgressbarVisible(false);
        }

        if (gps != null) {
            gps.stopTrackerUpdates();
        }


        if (context instanceof AlarmService) {
            Log.e(TAG, "Context is instance of AlarmService");
        }

        if (context instanceof ConciergeActivity) {
            Log.e(TAG, "Context is instance of ConciergeActivity");
        }

        // Failures during background polling are retried silently rather than shown to the user.
        if (context instanceof AlarmService) {
            // if user is logged out, do not reschedule alarm
            if (PrefUtils.getToken() == null) {
                return;
            }

            if (context instanceof ConciergeActivity && ((ConciergeActivity) context).syncItem != null) {
                if (((ConciergeActivity) context).syncItem.getActionView() != null) {
                    ((ConciergeActivity) context).syncItem.getActionView().clearAnimation();
                }
                ((ConciergeActivity) context).syncItem.setActionView(null);
            }

            // load current number of failed attempts from preferences and increment if value is less than max
            int numOfRetryAttempts = PrefUtils.getIntPreferences("POLL_RETRY_ATTEMPTS", 0);
            // The stored counts 0, 1 and 2 each schedule one more attempt, raising the count to 1,
            // 2 and 3. At 3 no alarm is set until a success resets the count.
            if (numOfRetryAttempts < 3) {
                PrefUtils.putPreferences("POLL_RETRY_ATTEMPTS", numOfRetryAttempts + 1);
                Log.e(TAG, " Background polling failed, rescheduling attempt:" + numOfRetryAttempts + "1");
                DateTime alarmDateTime = new DateTime().plusMinutes(1);
                // The retry uses the same alarm code as the expiry alarm set on success, with 0 as
                // the last argument.
                UtilsApp.manageAlarm(context, oldAlarmIntent, alarmDateTime.toString(), Const.Keys.PENDING_INTENT_ALARM_RECEIVE, 0);
            }
        } else {
            // In foreground contexts the error is passed to UtilsApp.processErrorResponse before
            // the views are reset.
            UtilsApp.processErrorResponse(context, error);

            if (context instanceof ConciergeActivity && ((ConciergeActivity) context).syncItem != null) {
                if (((ConciergeActivity) context).syncItem.getActionView() != null) {
                    ((ConciergeActivity) context).syncItem.getActionView().clearAnimation();
                }
                ((ConciergeActivity) context).syncItem.setActionView(null);
            }

            if (context instanceof ConciergeActivity) {
                // Passing null gives zero pages, so the pager is replaced by the empty layout.
                populateNumOfCards(null);
                populatePinView();
                populatePager();
            }
        }
    }

    /**
     * Handles a successful response. The work shared by all actions is done first: reset the retry
     * count, stop the progress spinner and GPS, and set the expiry alarm. Then the branch for the
     * request's action runs.
     */
    public void onRequestSuccess(ConciergeCardsResponse response) {
        Log.e(TAG, " onRequestSuccess");
        if (context instanceof TravelActivity) {
            ((BaseActivity) context).tripDataQueue(context, -1, "ConciergeUpdateRequestListener RequestSuccess");
        }

        // if previous response was a error, then reset retry attempt count
        if (PrefUtils.getIntPreferences("POLL_RETRY_ATTEMPTS", 0) > 0) {
            PrefUtils.putPreferences("POLL_RETRY_ATTEMPTS", 0);
        }

        // A foreground poll without an alarm app context is handled as a background poll, which
        // only runs the rating check.
        if (action == Action.ACTION_POLLING_FOREGROUND) {
            if (AppApplication.alarmAppContext != null) {
                context = AppApplication.alarmAppContext;
            } else {
                action = Action.ACTION_POLLING_BACKGROUND;
            }
        }

        if (context instanceof ConciergeActivity && ((ConciergeActivity) context).syncItem != null) {
            if (((ConciergeActivity) context).syncItem.getActionView() != null) {
                ((ConciergeActivity) context).syncItem.getActionView().clearAnimation();
            }
            ((ConciergeActivity) context).syncItem.setActionView(null);
        }

        if (gps != null) {
            gps.stopTrackerUpdates();
        }

        // A null response or a logged-out user stops here, after the spinner and GPS have been
        // stopped, and no new poll alarm is set.
        if (response == null || PrefUtils.getToken() == null) {
            return;
        }

        Log.e(TAG, "Scheduling alarm for Expiry at " + UtilsApp.dtfDateTime.print(new DateTime(response.expiresUtc)));
        // Code PENDING_INTENT_ALARM_RECEIVE is shared with the failure retry alarm in onRequestFailure.
        UtilsApp.manageAlarm(context, oldAlarmIntent, response.expiresUtc, Const.Keys.PENDING_INTENT_ALARM_RECEIVE, 0);

        // Remove ConciergeNoCards
        List<ConciergeCard> cardsWithoutNoCards = new ArrayList<>();
        // Null cards become an empty list here, so later branches see an empty list rather than
        // null.
        if (response.cards != null) {
            for (ConciergeCard card : response.cards) {
                if (!(card instanceof ConciergeNoCard)) {
                    cardsWithoutNoCards.add(card);
                }
            }
        }
        response.cards = cardsWithoutNoCards;

        if (action == Action.ACTION_POLLING_FOREGROUND) {
            Log.e("", "ConciergeUpdateRequestListener : Polling Foreground");
            if (context instanceof ConciergeActivity) {
                AppApplication.ProgressbarVisible(false);
            }

            // Clear the local notification
            NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
            // A new foreground result replaces the alarm notification, so that notification is
            // cancelled.
            nmc.cancel(Const.Keys.NOTIFICATION_ALARM);

            calculateGateOnTimeRatingChanged(response);

            // The merged response keeps the user's card order. An empty card list stores null,
            // which the pager shows as zero pages.
            ConciergeCardsResponse newResponse = populateNewResponse(response);
            AppApplication.setConciergeCardsResponse(newResponse);
            if (context instanceof ConciergeActivity) {
                populateNumOfCards(newResponse);
                populatePinView();
                populatePager();

                // Scroll gate on time lists to their second item once the pager has laid out
                if (AppApplication.currentCardType != null && AppApplication.getCards().get(AppApplication.currentCardPosition).type.equals(ConciergeCardTypes.GateOnTime)) {
                    // After a one second delay for the pager to lay out its pages, each page's
                    // foldable list that uses a ConciergeCardGateOnTime adapter is scrolled to
                    // item 1.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            for (int i = 0; i < ((ConciergeActivity) context).mPager.getChildCount(); i++) {
                                View view = ((ConciergeActivity) context).mPager.getChildAt(i).findViewById(R.id.foldable_list);
                                if (view != null) {
                                    FoldableListLayout f = (FoldableListLayout) view;
                                    if (f.getAdapter() instanceof ConciergeCardGateOnTime) {
                                        f.scrollToPosition(1);
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            }
        } else if (action == Action.ACTION_AIR_SEAT_CHANGE) {
            // A seat change stores the response as received, with no merge, and flags that
            // bookings must be updated.
            AppApplication.setConciergeCardsResponse(response);
            AppApplication.forceBookingUpdate = true;
            if (context instanceof ConciergeActivity) {
                AppApplication.ProgressbarVisible(false);
                AlertDialog alertDialog = UtilsApp.notificationDialog(context, context.getString(R.string.alert_success), context.getString(R.string.seat_change_submitted), "");
                // The dialog is shown only while the activity is not finishing. The back stack is
                // popped and the pager is rebuilt either way.
                if (!((Activity) context).isFinishing()) {
                    alertDialog.show();
                }
                ((BaseActivity) context).popBackStack();
                populateNumOfCards(response);
                populatePinView();
                populatePager();
            }

        } else if (action == Action.ACTION_CANCEL_BOOKING || action == Action.ACTION_CANCEL_SEGMENT || action == Action.ACTION_CANCEL_LAST_SEGMENT) {
            // A cancellation stores the new cards and flags a trip update. The UI part runs only
            // inside a ConciergeActivity or a TravelActivity.
            AppApplication.setConciergeCardsResponse(response);

            // Trigger a forced trip update as things have changed
            AppApplication.forceTripUpdate = true;

            if (context instanceof ConciergeActivity || context instanceof TravelActivity) {
                AppApplication.ProgressbarVisible(false);
                Toast.makeText(context, context.getString(R.string.trip_cancelled_message), Toast.LENGTH_SHORT).show();
                ((BaseActivity) context).popBackStack();
                // Cancelling the last segment pops the back stack twice.
                if (action == Action.ACTION_CANCEL_LAST_SEGMENT) {
                    ((BaseActivity) context).popBackStack();
                }
            }
        } else if (action == Action.ACTION_CONCIERGE_OPEN) {
            // Opening the concierge stores the cards unmerged, runs the rating check, and rebuilds
            // the pager from this response.
            AppApplication.setConciergeCardsResponse(response);
            if (context instanceof ConciergeActivity) {
                AppApplication.ProgressbarVisible(false);
                calculateGateOnTimeRatingChanged(response);
                populateNumOfCards(response);
                populatePinView();
                populatePager();
                // After 1.5 seconds the view of the current page is brought to the front and
                // redrawn. A NullPointerException during this is caught and only printed.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (((ConciergeActivity) context).mPagerAdapter != null &&
                                    ((ConciergeActivity) context).mPagerAdapter.viewCollection.size() >= AppApplication.currentCardPosition) {
                                View v = ((ConciergeActivity) context).mPagerAdapter.viewCollection.get(AppApplication.currentCardPosition).getView();
                                if (v != null) {
                                    v.bringToFront();
                                    v.requestLayout();
                                    v.invalidate();
                                }
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1500);
            }

        } else if (action == Action.ACTION_TRIPS_OPEN) {
            // Opening trips looks for a change of the active booking, taking the booking id of the
            // first FlightDetail card.
            AppApplication.setConciergeCardsResponse(response);
            if (response.cards != null && response.cards.size() > 0) {
                calculateGateOnTimeRatingChanged(response);
                int activeBookingId = 0;
                for (ConciergeCard card : response.cards) {
                    if (card.type == ConciergeCardTypes.FlightDetail) {
                        activeBookingId = ((FlightDetailCard) card).bookingId;
                        break;
                    }
                }
                // Example: stored 0 and card booking 42 saves 42, clears TRAVEL_MODE and offers to
                // open the concierge. A later response with booking 42 shows nothing, and a
                // response without a FlightDetail card (id 0) is ignored.
                if (PrefUtils.getIntPreferences("ACTIVE_BOOKING_ID", 0) != activeBookingId && activeBookingId != 0) {
                    PrefUtils.putPreferences("ACTIVE_BOOKING_ID", activeBookingId);
                    PrefUtils.removePreferences("TRAVEL_MODE");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.alert_info))
                            .setMessage(context.getString(R.string.trip_within_24_hours_message))
                            .setNegativeButton(context.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(context.getString(R.string.alert_view), new DialogInterface.OnClickListener() {
                                // The positive button opens ConciergeActivity from the current
                                // context.
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(context, ConciergeActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                    AlertDialog alert11 = builder.create();
                    if (!((Activity) context).isFinishing()) {
                        alert11.show();
                    }
                }
            }
        } else if (action == Action.ACTION_PUSH_TRIGGERED) {
            AppApplication.setConciergeCardsResponse(response);
            Intent conciergeIntent = new Intent(context, ConciergeActivity.class);
            // The pending notification extras are passed on and then cleared, so a later push does
            // not reuse them.
            conciergeIntent.putExtra("notification_extras", ((BaseActivity) context).notificationExtras);
            ((BaseActivity) context).notificationExtras = null;
            context.startActivity(conciergeIntent);
        } else if (action == Action.ACTION_POLLING_BACKGROUND) {
            Log.e("", "ConciergeUpdateRequestListener : Polling Background");
            // Background polling only checks the rating and the due leave alarm, and does not
            // store the cards.
            calculateGateOnTimeRatingChanged(response);
        } else if (action == Action.ACTION_AIR_CHANGE_BOOKING) {
            // A changed air booking only stores the new cards, with no UI work.
            AppApplication.setConciergeCardsResponse(response);
        }
    }
}
