/*
 * Shows the change-flight concierge page, with earlier and later departure buttons, for the
 * ChangeFlightCard stored under key. A button gets a click handler only when the air segment
 * allows change and the card has that alternative departure; otherwise the button is disabled. On
 * a click, unless a sync is running in the ConciergeActivity, the chosen departure's local time,
 * the air segment id and the booking id go to the inherited populateDeparture.
 */
package com.melmevik.Serko.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.ConciergeActivity;
import com.melmevik.Serko.api.conciergecards.ChangeFlightCard;

import java.util.List;

public class ConciergeCardChangeFlight extends ConciergeBaseAdapter {

    /**
     * Reassigned on every getView call. The click handlers read this field when clicked, so they
     * act on the card bound most recently.
     */
    private ChangeFlightCard card;

    public ConciergeCardChangeFlight(Activity context, List<Integer> layouts, String title, int key) {
        super(context, layouts, title, key);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call, using the layout listed for the position.
        View rowView = inflater.inflate(layouts.get(position), parent, false);

        final TextView textTop = (TextView) rowView.findViewById(R.id.textTop);
        textTop.setText(title);
        final Button btn_earlier = (Button) rowView.findViewById(R.id.btn_earlier);
        final Button btn_later = (Button) rowView.findViewById(R.id.btn_later);

        // The cast requires the entry at key in the shared card collection to be a
        // ChangeFlightCard.
        card = (ChangeFlightCard) AppApplication.getCards().get(key);

        // To Make the amend option not clickable and fade
        if (card.air.change && card.departEarlier != null) {
            // Both conditions must hold: for example, with change true but departEarlier null, the
            // earlier button is disabled.
            btn_earlier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If sync is running disable functionality
                    if (((ConciergeActivity) context).isSyncRunning()) return;

                    populateDeparture(
                            card.departEarlier.getLocal(),
                            card.air.id,
                            card.bookingId);
                }
            });
        } else {
            btn_earlier.setEnabled(false);
        }

        // The later alternative is checked on its own, so one button can be active while the other
        // is disabled.
        if (card.air.change && card.departLater != null) {
            btn_later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If sync is running disable functionality
                    if (((ConciergeActivity) context).isSyncRunning()) return;

                    populateDeparture(
                            card.departLater.getLocal(),
                            card.air.id,
                            card.bookingId);
                }
            });
        } else {
            btn_later.setEnabled(false);
        }

        return rowView;
    }

}
