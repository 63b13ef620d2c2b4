/*
 * Loads and displays the seat map of one flight segment of a booking. onCreate reads the booking
 * id, the segment id, the currently selected seat and whether seats may be chosen. onCreateView
 * builds the layout once and, when arguments are present, starts the seat map request.
 * SeatMapRequestListener then either leaves the screen on failure or fills the fixed-header table,
 * enabling the sliding panel only when rows exist.
 */
package com.melmevik.Serko.fragments.booking;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SeatMapAdapter;
import com.melmevik.Serko.api.SeatMap;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.widget.SlidingUpPanelLayout;

import io.reactivex.Observable;

/**
 * This Fragment is responsible to show the Airplane's seat map for the current booking/flight.
 * It is put into the {@link SeatMapAdapter} to display.
 */
public class SeatSelectFragment extends BaseFragment {
    private static final String SCREEN_NAME = "Change Seat";
    private Activity activity;

    protected Bundle payload;
    private ViewGroup rootView;
    private int bookingId;
    private int segmentId;
    private String selectedSeat;
    /**
     * Defaults to true when the argument is absent, and is passed through to the adapter.
     */
    private boolean canSelectSeat;

    private TableFixHeaders tableFixHeaders;
    private SlidingUpPanelLayout mLayout;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setCurrentScreen("Seat_Plan", null);

        //Gather the payload
        payload = getArguments();
        if (payload == null) {
            return;
        }
        bookingId = payload.getInt("booking_id");
        segmentId = payload.getInt("segment_id");
        selectedSeat = payload.getString("selected_seat");
        canSelectSeat = payload.getBoolean("can_select_seat", true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root is cached, so the layout is built and the seat map requested only on the first
        // onCreateView, not after view recreation.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.seat_container, container, false);
            tableFixHeaders = (TableFixHeaders) rootView.findViewById(R.id.listSeats);

            mLayout = rootView.findViewById(R.id.sliding_layout);
            // Sliding stays disabled until a non-empty seat map arrives.
            mLayout.setSlidingEnabled(false);
            mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                // The bottom title tells the user which way to drag, switching between the
                // pull-down and pull-up text as the panel opens and closes.
                @Override
                public void onPanelExpanded(View panel) {
                    ((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(activity.getString(R.string.seat_pull_down_guide));
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    ((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(activity.getString(R.string.seat_pull_up_seatings));
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

            });

            if (payload != null) {
                SeatMapRequestListener listener = new SeatMapRequestListener();
                // flatMap defers getAirSeatMap until subscription, and the subscription is
                // registered through addDisposable.
                addDisposable(Observable.just(true)
                        .flatMap(__ -> ApiClient.getApiService().getAirSeatMap(bookingId, segmentId))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(listener::onRequestSuccess, listener::onRequestFailure)
                );
            }
        }


        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.seat_title_change_seat);
    }


    /**
     * Listener to handle the Server Request
     */
    private class SeatMapRequestListener {
        public void onRequestFailure(final Throwable t) {
            Log.e(getClass().getName(), " onRequestFailure");
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            UtilsApp.processErrorResponse(activity, t);
            // After the error is handled, the fragment pops itself off the back stack.
            popBackStack();
        }

        public void onRequestSuccess(final SeatMap seatMap) {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            rootView.findViewById(R.id.seatMapBottomTitle).setVisibility(View.VISIBLE);
            // An empty row list shows the unavailable message and returns, leaving sliding
            // disabled and no adapter set.
            if (seatMap.rows.size() == 0) {
                //show no seat map data available
                ((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(activity.getString(R.string.seat_data_unavailable));
                return;
            }

            mLayout.setSlidingEnabled(true);
            ((TextView) rootView.findViewById(R.id.seatMapBottomTitle)).setText(activity.getString(R.string.seat_pull_up_seatings));
            final SeatMapAdapter adapter = new SeatMapAdapter(activity, seatMap, bookingId, segmentId, canSelectSeat, selectedSeat);
            tableFixHeaders.setAdapter(adapter);
        }
    }
}
