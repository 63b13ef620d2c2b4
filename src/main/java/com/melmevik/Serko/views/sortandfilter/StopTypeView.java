/*
 * Compound view showing one stop type as an icon and a label, used as a selectable option by
 * StopTypeContainer. The enabled and selected flags are mirrored in fields so that each setter can
 * recolor the icon using both. Disabled wins over selected; an enabled view shows either the
 * selected or the unselected color.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.QBItemFlight;

public class StopTypeView extends LinearLayout {

    private QBItemFlight.AirStopTypesEnum mStopTypesEnum;
    private TextView mStopTypeText;
    private ImageView mStopTypeImage;

    private boolean mEnabled = false;
    private boolean mSelected = false;

    public StopTypeView(Context context) {
        this(context, null);
    }

    public StopTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StopTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Merges the layout into this view; the child lookups below depend on it.
        LayoutInflater.from(context).inflate(R.layout.view_qb_filter_stop, this);

        mStopTypeText = (TextView) findViewById(R.id.stop_type_text);
        mStopTypeImage = (ImageView) findViewById(R.id.stop_type_image);

        // Starts disabled, which paints the disabled color. A container enables the view only for
        // stop types present in the data.
        setEnabled(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        mSelected = selected;

        // Uses the same color rule as setEnabled, so the two setters can be called in either order
        // with the same result.
        int newColor = (!mEnabled)
                ? getResources().getColor(R.color.list_selection_disabled)
                : (mSelected)
                ? getResources().getColor(R.color.list_selection_selected)
                : getResources().getColor(R.color.list_selection_unselected);

        mStopTypeImage.setColorFilter(newColor);

        // The label is marked selected too, so any state-based styling on it follows the option.
        mStopTypeText.setSelected(selected);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mEnabled = enabled;

        int newColor = (!mEnabled)
                ? getResources().getColor(R.color.list_selection_disabled)
                : (mSelected)
                ? getResources().getColor(R.color.list_selection_selected)
                : getResources().getColor(R.color.list_selection_unselected);

        mStopTypeImage.setColorFilter(newColor);

        mStopTypeText.setEnabled(enabled);
    }

    public void setStopTypesEnum(QBItemFlight.AirStopTypesEnum stopType) {
        mStopTypesEnum = stopType;

        // A null or unlisted type leaves the layout's default icon and label.
        if (mStopTypesEnum == QBItemFlight.AirStopTypesEnum.NONSTOP) {
            mStopTypeImage.setImageResource(R.drawable.nonstop_grey);
            mStopTypeText.setText(R.string.stop_type_non_stop);
        } else if (mStopTypesEnum == QBItemFlight.AirStopTypesEnum.ONESTOP) {
            mStopTypeImage.setImageResource(R.drawable.onestop_grey);
            mStopTypeText.setText(R.string.stop_type_one_stop);
        } else if (mStopTypesEnum == QBItemFlight.AirStopTypesEnum.MULTISTOP) {
            mStopTypeImage.setImageResource(R.drawable.multistop_grey);
            mStopTypeText.setText(R.string.stop_type_multi_stop);
        }
    }

    public QBItemFlight.AirStopTypesEnum getStopTypesEnum() {
        return mStopTypesEnum;
    }
}
