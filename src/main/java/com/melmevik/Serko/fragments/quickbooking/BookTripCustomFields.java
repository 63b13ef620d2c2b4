package com.melmevik.Serko.fragments.quickbooking;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.CustomField;
import com.melmevik.Serko.api.CustomFieldValue;
import com.melmevik.Serko.api.LookupItem;
import com.melmevik.Serko.api.enums.CustomFieldTypes;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.DataObservable;
import com.melmevik.Serko.core.DataObserver;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.main.SuggestionFragement;
import com.melmevik.Serko.widget.BookTripFieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Check item screen for the booking's custom fields. Every editable top-level field gets an input:
 * text fields are typed in, the other types pick one of their lookup items in
 * SuggestionFragement. A picked item that links to another custom field shows that field below
 * it. Next checks the entries and stores them as the booking's custom field values.
 */
public class BookTripCustomFields extends BookTripBaseFragment {
    private View mRootView;
    private LinearLayout mFieldsLayout;
    private Button mNextButton;

    /**
     * Current value per field id, kept for every field, shown or not.
     */
    private final Map<Integer, String> mValues = new HashMap<>();
    /**
     * Fields shown, in screen order, with their parent field id (0 for top-level fields).
     */
    private final List<CustomFieldValue> mEntries = new ArrayList<>();

    private final DataObservable mObservable = new DataObservable();
    private DataObserver mObserver;
    /**
     * Field whose lookup items are open in SuggestionFragement.
     */
    private CustomField mSelectingField;

    /**
     * The booking parameters and currentPosition are assigned straight on the new instance.
     */
    public static Fragment newInstance(BookingParameter bookingParameter, int position) {
        BookTripCustomFields fragment = new BookTripCustomFields();
        fragment.bookingParameter = bookingParameter;
        fragment.currentPosition = position;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (bookingParameter == null) return;

        // Values already entered win over the field's own value, which wins over its default.
        for (CustomFieldValue customFieldValue : bookingParameter.getCustomFieldValues()) {
            mValues.put(customFieldValue.id, customFieldValue.value);
        }
        for (int i = 0; i < bookingParameter.getCustomFieldsSize(); i++) {
            CustomField customField = bookingParameter.getCustomField(i);
            if (!mValues.containsKey(customField.id)) {
                mValues.put(customField.id, customField.value != null ? customField.value : customField.defaultValue);
            }
        }

        // The item picked in SuggestionFragement becomes the value of the field it was opened for.
        mObserver = new DataObserver() {
            @Override
            public void onChanged(Object item) {
                if (mSelectingField != null && item instanceof LookupItem) {
                    // The fields are rebuilt in onViewStateRestored, once the back stack has
                    // given the shown fields their saved state.
                    mValues.put(mSelectingField.id, ((LookupItem) item).value);
                    mSelectingField = null;
                }
            }
        };
        mObservable.registerObserver(mObserver);
    }

    @Override
    public void onDestroy() {
        if (mObserver != null) {
            mObservable.unregisterObserver(mObserver);
            mObserver = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(R.string.book_trip_checklist_additional_info);

        // Built once and reused when returning from the lookup list.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_custom_fields, container, false);
            mFieldsLayout = mRootView.findViewById(R.id.custom_fields_layout);

            mNextButton = mRootView.findViewById(R.id.next_button);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveFields();
                }
            });

            // Custom fields already answered: label the button "Save"
            if (bookingParameter.isCompletedCustomField())
                mNextButton.setText(R.string.book_trip_save);

            buildFields();
        }

        return mRootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        buildFields();
    }

    /**
     * Rebuilds the list of shown fields and their inputs from the current values.
     */
    private void buildFields() {
        mEntries.clear();
        for (CustomField customField : bookingParameter.getCustomFields()) {
            // Same filter as BookingParameter.getCustomFieldsAvailableSize.
            if (customField.topLevel && !customField.disabled && !customField.hidden && !customField.readOnly) {
                addEntry(customField, 0);
            }
        }

        if (mFieldsLayout == null) return;
        mFieldsLayout.removeAllViews();
        for (CustomFieldValue entry : mEntries) {
            mFieldsLayout.addView(createFieldView(bookingParameter.getCustomFieldById(entry.id)));
        }
    }

    private void addEntry(CustomField customField, int parentId) {
        CustomFieldValue entry = new CustomFieldValue();
        entry.id = customField.id;
        entry.parentCustomFieldId = parentId;
        mEntries.add(entry);

        // A picked lookup item can bring in the field it links to, right below this one.
        LookupItem item = getLookupItem(customField, mValues.get(customField.id));
        if (item != null && item.linkedCustomFieldId != 0 && item.linkedCustomFieldId != customField.id) {
            CustomField linked = bookingParameter.getCustomFieldById(item.linkedCustomFieldId);
            if (linked != null && !linked.disabled && !linked.hidden && !linked.readOnly) {
                addEntry(linked, customField.id);
            }
        }
    }

    /**
     * Lookup item whose value equals value ignoring case, or null.
     */
    private LookupItem getLookupItem(CustomField customField, String value) {
        if (value == null || customField.lookupItems == null) return null;
        for (LookupItem item : customField.lookupItems) {
            if (value.equalsIgnoreCase(item.value)) return item;
        }
        return null;
    }

    private View createFieldView(final CustomField customField) {
        BookTripFieldView fieldView = new BookTripFieldView(getActivity());
        // Every field needs its own id, since the view saves its state under it.
        fieldView.setId(View.generateViewId());
        fieldView.setTitle(customField.description);
        fieldView.setHintText(getString(customField.isDropdown() ? R.string.custom_field_select : R.string.custom_field_enter,
                customField.description));

        String value = mValues.get(customField.id);
        if (customField.isDropdown()) {
            fieldView.setInputMode(BookTripFieldView.Mode.READONLY);
            LookupItem item = getLookupItem(customField, value);
            fieldView.setText(item != null ? item.getDisplayText() : UtilsText.chkNull(value));
            fieldView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLookupItem(customField);
                }
            });
        } else {
            fieldView.setInputMode(BookTripFieldView.Mode.EDIT);
            fieldView.setSingleLine(customField.fieldType != CustomFieldTypes.FreeText);
            if (customField.maxLength != null && customField.maxLength > 0) {
                fieldView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(customField.maxLength)});
            }
            fieldView.setText(UtilsText.chkNull(value));
            // Added after setText, so only typing updates the value.
            fieldView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mValues.put(customField.id, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return fieldView;
    }

    private void selectLookupItem(CustomField customField) {
        mSelectingField = customField;
        hideKeyboard();
        Fragment fragment = SuggestionFragement.newInstance(customField.description,
                getString(R.string.custom_field_select, customField.description),
                new ArrayList<>(customField.lookupItems), mObservable);
        replaceFragment(fragment, null, true, true);
    }

    /**
     * Checks every shown field; the first failing one is reported and nothing is stored. Otherwise
     * all shown fields are stored as the booking's custom field values, empty ones with "".
     */
    private void saveFields() {
        List<CustomFieldValue> values = new ArrayList<>();
        for (CustomFieldValue entry : mEntries) {
            CustomField customField = bookingParameter.getCustomFieldById(entry.id);
            String value = UtilsText.chkNull(mValues.get(entry.id)).trim();

            String error = null;
            if (value.isEmpty()) {
                if (customField.mandatory) {
                    error = getString(R.string.custom_field_required, customField.description);
                }
            } else if ((customField.minLength != null && value.length() < customField.minLength)
                    || (customField.maxLength != null && customField.maxLength > 0 && value.length() > customField.maxLength)
                    || (!UtilsText.isEmpty(customField.regularExpression) && !value.matches(customField.regularExpression))) {
                error = getString(R.string.custom_field_invalid, customField.description);
            }

            if (error != null) {
                UtilsApp.notificationDialog(getActivity(), getString(R.string.book_trip_checklist_additional_info), error, "").show();
                return;
            }

            CustomFieldValue customFieldValue = new CustomFieldValue();
            customFieldValue.id = entry.id;
            customFieldValue.parentCustomFieldId = entry.parentCustomFieldId;
            customFieldValue.value = value;
            values.add(customFieldValue);
        }

        bookingParameter.setCustomFieldValues(values);
        moveNextCheckItem();
    }
}
