/*
 * Serves as the shared base for the booking-step screens. It reads the booking parameter from
 * arguments, offers a cancel-booking menu action and drives a checklist of items the user must
 * finish before checkout. The checklist and the current step number are static, so every step
 * screen sees the same values. moveCheckList stores the list and opens item 0. Each step screen
 * knows its own index through currentPosition and calls moveNextCheckItem to open the next screen
 * or, after the last item, to pop back to the step-4 screen. Cancelling deletes the itinerary
 * through the API when one exists and then finishes the activity.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.BillingReferenceClassification;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;

import io.reactivex.Observable;

import java.util.List;

public class BookTripBaseFragment extends BaseFragment
{
    /**
     * Current booking step
     */
    protected static int currentBookTripStep;
    /**
     * BookingCheckItem s list to be completed before checking out booking
     */
    protected static List<BookingCheckItem> checkLists;
    /**
     * Current BookingCheckItem position of BookingCheckItem s list
     */
    protected int currentPosition;
    protected static Activity that;

    public BookingParameter bookingParameter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A subclass or caller may already have set the field; arguments are read only when it is
        // still null.
        if (bookingParameter == null)
        {
            if (getArguments() != null)
            {
                bookingParameter = (BookingParameter) getArguments().getSerializable("booking_params");
            }
        }
        // Without booking data no step can work, so the screen removes itself and skips the
        // warning check.
        if (bookingParameter == null)
        {
            popBackStack();
            return;
        }
        // Warnings are shown once and then cleared on the shared parameter, so later screens
        // holding the same object do not show them again.
        if (bookingParameter.getWarnings().size() > 0)
        {
            UtilsApp.showWarnings(getActivity(), bookingParameter.getWarnings());
            bookingParameter.setWarnings(null);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }


    @Override
    public void onDetach()
    {
        hideKeyboard();
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_booking, menu);
        // The developer menu group is always hidden on booking screens.
        menu.setGroupVisible(R.id.group_dev, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.cancel_booking)
        {
            // On step 1 the user leaves without a confirmation dialog or an API call.
            if (currentBookTripStep == 1)
            {
                gotoHome();
            }
            else
            {
                UtilsApp.buildAlertDialog(getActivity(), null, getString(R.string.alert_cancel_booking)).setNegativeButton(getString(R.string.alert_no), new CancelDialogClickListener()).setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // An itinerary id of 0 means none was created, so there is nothing to
                        // delete and the user just goes home.
                        if (bookingParameter.itineraryId != 0)
                        {
                            cancelBooking(bookingParameter.itineraryId);
                        }
                        else
                        {
                            gotoHome();
                        }
                        dialog.dismiss();
                    }
                }).show();
            }
            // Returning true consumes the cancel item so superclasses do not also handle it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the outcome handlers for the delete call made in cancelBooking.
     */
    final class DeleteItineraryRequestListener
    {
        public void onRequestFailure(Throwable t)
        {
            UtilsApp.processErrorResponse(getActivity(), t, true, null);
        }

        public void onRequestSuccess()
        {
            showProgress(false);
            gotoHome();
        }
    }

    public void hideKeyboard()
    {
        // With no focused view there is no keyboard window to hide, so the method does nothing.
        View view = this.getActivity().getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void gotoHome()
    {
        // Resets the app-wide booking flag before closing the activity that hosts the booking
        // flow.
        AppApplication.userIsBookingTrip = false;
        getActivity().finish();
    }

    protected BookingCheckItem getCurrentCheckItem()
    {
        // Throws if moveCheckList has not stored a list or currentPosition is past its end.
        return checkLists.get(currentPosition);
    }

    /**
     * Stores the BookingCheckItem s list and opens its first item
     *
     * @param lists to be completed BookingCheckItems list
     */
    protected void moveCheckList(List<BookingCheckItem> lists)
    {
        checkLists = lists;
        // A null or empty list only replaces the stored list; no screen opens.
        if (checkLists != null && checkLists.size() > 0)
        {
            moveNextCheckItem(0);
        }
    }

    /**
     * position increment automatically, and redirect to next BookingCheckItem
     */
    protected void moveNextCheckItem()
    {
        // For example, with 3 items and currentPosition 1 the item at index 2 opens. With
        // currentPosition 2 the list is finished.
        if ((currentPosition + 1) < checkLists.size())
        {
            moveNextCheckItem(currentPosition + 1);
        }
        else
        {
            hideKeyboard();
            // After the last item, the back stack is popped to the entry named by the step-4 title
            // with flag 0, returning to that screen.
            popBackStack(getString(R.string.book_trip_title_4), 0);
        }
    }

    private void moveNextCheckItem(int position)
    {
        // Each new screen receives its own index, so its later moveNextCheckItem call continues
        // from the right place. The fragment stays null if the item matches none of the checks
        // below.
        BookingCheckItem checkItem = checkLists.get(position);
        Fragment fragment = null;

        if (BookingCheckItem.PaymentOption.hasValue(checkItem))
        {
            fragment = BookTripSelectCardFragment.newInstance(bookingParameter, position);
        }

        else if (BookingCheckItem.BreakPolicy.hasValue(checkItem))
        {
            fragment = BookTripSelectBreakPolicy.newInstance(bookingParameter, position);
        }

        else if (BookingCheckItem.OrderType.hasValue(checkItem))
        {
            // When the billing reference field holds more than one item, the user first picks a
            // classification. With one or none, its reference items list opens directly without an
            // observable.
            if (bookingParameter.billingreferencefield.getItemCount() > 1)
            {
                fragment = BookTripClassificationsFragment.newInstance(bookingParameter, position);
            }
            else
            {
                BillingReferenceClassification classification = bookingParameter.billingreferencefield.getBillingReferenceClassification();
                fragment = BookTripReferenceItemsFragment.newInstance(bookingParameter, position, classification, null);
            }
        }

        else if (BookingCheckItem.Approver.hasValue(checkItem))
        {
            // Approver and consultant items both open the same authoriser picker.
            fragment = BookTripSelectAuthorisers.newInstance(bookingParameter, position);
        }

        else if (BookingCheckItem.Consultant.hasValue(checkItem))
        {
            fragment = BookTripSelectAuthorisers.newInstance(bookingParameter, position);
        }

        else if (BookingCheckItem.CustomFields.hasValue(checkItem))
        {
            fragment = BookTripCustomFields.newInstance(bookingParameter, position);
        }

        else if (BookingCheckItem.AcceptFareRules.hasValue(checkItem))
        {
            fragment = BookTripAcceptTermsFragment.newInstance(bookingParameter, position);
        }

        hideKeyboard();
        replaceFragment(fragment, null, true, true);
    }

    /**
     * Cancel current booking
     *
     * @param bookingId itinerary to delete
     */
    private void cancelBooking(int bookingId)
    {
        // The analytics label records the step number, e.g. "Step 3".
        UtilsApp.trackGAEvent("Mobile_Booking", "Booking_Cancelled", "Step " + currentBookTripStep);

        showProgress(true);
        final DeleteItineraryRequestListener listener = new DeleteItineraryRequestListener();
        // Wrapping the call in just(true).flatMap runs deleteItinerary only at subscription. The
        // result is handled on the schedulers from ApiClient.mySchedulers, and the subscription is
        // registered through addDisposable.
        addDisposable(
            Observable.just(true)
                .flatMap(ignored -> ApiClient.getApiService().deleteItinerary(bookingId))
                .compose(ApiClient.mySchedulers())
                .subscribe(
                        response -> listener.onRequestSuccess(),
                        e -> listener.onRequestFailure(e))
        );
    }
}
