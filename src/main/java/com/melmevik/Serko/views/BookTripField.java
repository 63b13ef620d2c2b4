/*
 * Wraps one trip-field layout, binding its title, a button view and an input view, and forwards
 * clicks on the whole layout to a TripFieldListener along with whether the field is a dropdown.
 * Dropdown fields show the chosen value on the button and hide the input, while other fields write
 * the value into the input. setData and resetField update both the visible text and the cached
 * mTripCodeName and mObj. Mandatory styling only takes effect after mandatoryFieldFocusListener
 * has supplied a mandatory drawable; from then on each styling pass records in the caller's map
 * whether the styled view holds text.
 */
package com.melmevik.Serko.views;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionHelper;
import com.melmevik.Serko.api.CodeName;
import com.melmevik.Serko.fragments.incharge.InchargePendingExpenseFragment;
import com.melmevik.Serko.incharge_api.CustomFieldAbstract;
import com.melmevik.Serko.incharge_api.ReferenceField;

import java.util.Map;

/**
 * Helper to manage the common title, button and input views of a book trip field layout
 *
 */
public class BookTripField
{

    public TextView mTripFieldTitle;
    public TextView mTripFieldBtn, mTripFieldInput;
    public LinearLayout mLayout;
    /**
     * Holds the name and code of the current selection; setData fills both and resetField sets
     * both to null, keeping the same instance.
     */
    public CodeName mTripCodeName = new CodeName();
    public SuggestionHelper mObj;
    /**
     * Listener for this class
     */
    private TripFieldListener mListener;
    /**
     * Fixed at construction; decides whether the button (dropdown) or the input carries the value.
     */
    private boolean mIsDropdown;

    /**
     * Shared with the caller and maps a styled view to whether it currently has text; while null,
     * validity is simply not recorded.
     */
    private Map<View, Boolean> mMandatoryViewMap;

    /**
     * Captured in mandatoryFieldFocusListener so styling can restore the looks the views had;
     * until then they are null and zero.
     */
    private Drawable mFieldOriginalDrawable, mFieldMandatoryDrawable;
    private Drawable mBtnOriginalDrawable;
    private int mFieldOriginalTextColor, mFieldMandatoryTextColor;


    public BookTripField(TripFieldListener listener, LinearLayout layout, String title, String hint, Object tag, boolean showTitle,
                         boolean isDropdown)
    {
        mListener = listener;
        mLayout = layout;
        mIsDropdown = isDropdown;
        mTripFieldTitle = layout.findViewById(R.id.view_book_trip_title);
        mTripFieldBtn = layout.findViewById(R.id.view_book_trip_btn);
        mTripFieldBtn.setHint(hint);
        mTripFieldTitle.setText(title);
        mTripFieldInput = layout.findViewById(R.id.view_book_trip_input);
        mTripFieldInput.setHint(hint);
        layout.setTag(tag);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.tripFieldClicked(v, mIsDropdown);
            }
        });
        // GONE rather than INVISIBLE, so the hidden title takes no space in the layout.
        if (!showTitle)
        {
            mTripFieldTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the custom field's description as title, a select or enter hint formatted with it, and
     * its field id as tag, with the title hidden; the listener must be an
     * InchargePendingExpenseFragment or the cast throws ClassCastException.
     */
    public BookTripField(TripFieldListener listener, LinearLayout layout, CustomFieldAbstract cfa)
    {
        this(listener, layout, cfa.description,
                ((InchargePendingExpenseFragment) listener).getString(cfa.isDropdown() ? R.string.custom_field_select : R.string.custom_field_enter, cfa.description),
                cfa.fieldId, false, cfa.isDropdown());
        if(cfa instanceof ReferenceField)
            setMaxLength(((ReferenceField) cfa).maxLength);
    }


    /**
     * Shorthand for a field with a visible title that behaves as a dropdown.
     */
    public BookTripField(TripFieldListener listener, LinearLayout layout, String title, String hint, Object tag)
    {
        this(listener, layout, title, hint, tag, true, true);
    }

    /**
     * The map is stored even when mandatoryDrawable is null, but then the method returns early and
     * styling stays off; the original backgrounds and colour are read here, so this must run
     * before any styling changes them.
     */
    public void mandatoryFieldFocusListener(Drawable mandatoryDrawable, int mandatoryTextColor, Map<View, Boolean> mandatoryMap)
    {
        mMandatoryViewMap = mandatoryMap;
        if (mandatoryDrawable == null) return;
        mFieldMandatoryDrawable = mandatoryDrawable;
        mFieldMandatoryTextColor = mandatoryTextColor;
        mFieldOriginalDrawable = mTripFieldInput.getBackground();
        mBtnOriginalDrawable = mTripFieldBtn.getBackground();
        // The input's text colour is later used as the normal hint colour for both views.
        mFieldOriginalTextColor = mTripFieldInput.getCurrentTextColor();

        if (!mIsDropdown)
        {
            // Restyles on every edit, so the mandatory look clears with the first typed character
            // and returns when the text is emptied.
            mTripFieldInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    setFieldStyling(mTripFieldInput);
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });
        }
        else
        {
            // The button starts as true in the map; setData or resetField later overwrite this
            // entry with the real state.
            mMandatoryViewMap.put(mTripFieldBtn, true);
        }
    }

    /**
     * Sets the value on the view and caches it in
     * {@link BookTripField#mTripCodeName}
     *
     * @param obj Object to be shown in {@link BookTripField#mLayout}
     */
    public void setData(SuggestionHelper obj)
    {
        // If mTripFieldInput is null neither branch runs, yet the selection below is still cached.
        if (mIsDropdown && mTripFieldInput != null)
        {
            mTripFieldInput.setVisibility(View.GONE);
            mTripFieldBtn.setText(obj.getDisplayText());
            mTripFieldBtn.setVisibility(View.VISIBLE);
            setFieldStyling(mTripFieldBtn);
        }
        else if (!mIsDropdown && mTripFieldInput != null)
        {
            mTripFieldInput.setText(obj.getDisplayText());
            setFieldStyling(mTripFieldInput);
        }
        mTripCodeName.name = obj.getName();
        mTripCodeName.code = obj.getCode();
        mObj = obj;
    }

    /**
     * Returns a dropdown to showing an empty input with the button hidden; the button is still
     * restyled, so its map entry becomes false.
     */
    public void resetField()
    {
        if (mIsDropdown && mTripFieldInput != null)
        {
            mTripFieldInput.setText("");
            mTripFieldInput.setVisibility(View.VISIBLE);
            mTripFieldBtn.setText("");
            mTripFieldBtn.setVisibility(View.GONE);
            setFieldStyling(mTripFieldBtn);
        }
        else if (!mIsDropdown && mTripFieldInput != null)
        {
            mTripFieldInput.setText("");
            setFieldStyling(mTripFieldInput);
        }
        mTripCodeName.name = null;
        mTripCodeName.code = null;
        mObj = null;
    }

    /**
     * Restyles both views from their own text, then styles the given view again to get its
     * validity and store it under that view. Example: after setData on a dropdown, the button has
     * text, gets its original background and is stored as true.
     */
    private boolean setFieldStyling(TextView view)
    {
        setFieldStyling(mTripFieldInput, mFieldOriginalDrawable, mFieldMandatoryDrawable, mFieldOriginalTextColor, mFieldMandatoryTextColor);
        setFieldStyling(mTripFieldBtn, mBtnOriginalDrawable, mFieldMandatoryDrawable, mFieldOriginalTextColor, mFieldMandatoryTextColor);

        boolean isValid = setFieldStyling(view, view == mTripFieldBtn ? mBtnOriginalDrawable : mFieldOriginalDrawable, mFieldMandatoryDrawable, mFieldOriginalTextColor, mFieldMandatoryTextColor);
        if(mMandatoryViewMap != null)
        {
            mMandatoryViewMap.put(view, isValid);
        }
        return isValid;
    }

    /**
     * Zero means no limit and leaves the filters untouched; any other value replaces all existing
     * input filters with a single length filter.
     */
    private void setMaxLength(int maxLength)
    {
        if(maxLength == 0)
            return;
        InputFilter[] inputFilter = { new InputFilter.LengthFilter(maxLength)};

        mTripFieldInput.setFilters(inputFilter);
    }

    /**
     * With a mandatory drawable, an empty field gets that drawable and the mandatory hint colour
     * and a non-empty one gets the originals; without it the field is left unchanged. Either way
     * the result is whether the field has at least one character.
     */
    public static boolean setFieldStyling(TextView field, Drawable originalDrawable, Drawable mandatoryDrawable, int originalTextColor, int mandatoryTextColor)
    {
        if(mandatoryDrawable != null)
        {
            field.setBackground(field.getText().length() == 0 ? mandatoryDrawable : originalDrawable);
            field.setHintTextColor(field.getText().length() == 0 ? mandatoryTextColor : originalTextColor);
        }
        return field.getText().length() > 0;
    }


    public void setVisibility(int visibility)
    {
        mLayout.setVisibility(visibility);
    }

    /**
     * Listener notified when {@link BookTripField#mLayout} is clicked,
     * via {@link TripFieldListener#tripFieldClicked(View, boolean)}
     */
    public interface TripFieldListener
    {
        /**
         * Used to trigger callback for {@link BookTripField#mLayout}
         *
         * @param isDropdown {@code true} if the clicked field is a dropdown
         */
        void tripFieldClicked(View v, boolean isDropdown);
    }
}
