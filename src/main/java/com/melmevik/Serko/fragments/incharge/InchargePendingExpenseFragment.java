/*
 * Shows one pending expense for adding or editing. onCreate reads the fragment arguments, and
 * onCreateView builds the form once. updateView then fills it from defaults, from a server fetch
 * by id, or from an expense object it is handed. Mandatory inputs are tracked in
 * mMandatoryViewMap, and every put on it re-evaluates whether the submit button is enabled. Saving
 * sends a multipart upload to the server (plain save or submit) when a network is available, and
 * writes to the local ORMLite table otherwise. Ledger, reference and group fields come from
 * mExpenseConfiguration, and their suggestion lists are fetched as the user types.
 */
package com.melmevik.Serko.fragments.incharge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.CameraActivity;
import com.melmevik.Serko.adapters.InchargePhotoRecyclerAdapter;
import com.melmevik.Serko.adapters.ProfileOptionsAdapter;
import com.melmevik.Serko.adapters.SuggestionAdapter;
import com.melmevik.Serko.api.Currencies;
import com.melmevik.Serko.api.Currency;
import com.melmevik.Serko.api.LookupItem;
import com.melmevik.Serko.api.Profile;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.clicklisteners.DateDialogClickListener;
import com.melmevik.Serko.clicklisteners.DeleteExpenseItemClickListener;
import com.melmevik.Serko.clicklisteners.SingleChoiceClickListener;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.SuffixFileFilter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.data.model.ExpenseDate;
import com.melmevik.Serko.database.model.DbPendingExpense;
import com.melmevik.Serko.database.model.DbUserDetails;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.ExpenseConfiguration;
import com.melmevik.Serko.incharge_api.GeneralLedgerField;
import com.melmevik.Serko.incharge_api.GeneralLedgerFieldValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerSubmitValue;
import com.melmevik.Serko.incharge_api.GeneralLedgerValue;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.ReferenceField;
import com.melmevik.Serko.incharge_api.ReferenceValue;
import com.melmevik.Serko.incharge_api.enums.ExpenseActionType;
import com.melmevik.Serko.incharge_api.enums.InvoiceCaptureMethod;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;
import com.melmevik.Serko.incharge_api.requests.ExpensePostReqObj;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.network.InchargeHomeListener;
import com.melmevik.Serko.network.InchargeRefreshListListener;
import com.melmevik.Serko.network.InchargeSaveExpenseRequestListener;
import com.melmevik.Serko.util.CacheUtils;
import com.melmevik.Serko.util.PrefUtils;
import com.melmevik.Serko.views.BookTripField;
import com.melmevik.Serko.views.DecimalDigitsInputFilter;
import com.melmevik.Serko.views.PreCachingLayoutManager;
import com.melmevik.Serko.views.customview.CustomLayoutContainer;
import com.melmevik.Serko.views.customview.LayoutAnimator;
import com.melmevik.Serko.widget.SearchView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Registered as its own click and key listener, as the photo strip's click target, and as the
 * BookTripField callback that opens the suggestion overlay for a custom field.
 */
public class InchargePendingExpenseFragment extends BaseFragment
        implements InchargePhotoRecyclerAdapter.RecyclerViewPhotoClickListener, InchargeRefreshListListener, View.OnClickListener, View.OnKeyListener, BookTripField.TripFieldListener {
    /**
     * Field id written onto the group field in setupCustomGroupField. findFieldById,
     * getFilteredResults and getParentLayoutPositionY compare against it to send the group field
     * down its own path: expense-groups lookup and the optional section.
     */
    public static int GROUP_FIELD_TAG_ID = 65000;
    /**
     * Character limits applied by MaximumTextWatcher to the comment-style notes, the merchant and
     * the notes input.
     */
    private static final int MAXIMUM_COMMENTS = 500;
    private static final int MAXIMUM_MERCHANT = 50;
    private static final int MAXIMUM_NOTES = 100;
    /**
     * Static Activity reference set in onCreate. It serves as the Context for dialogs, resources
     * and the inflater, and it is cast to BaseActivity and AppCompatActivity for the pop flag and
     * the fragment manager.
     */
    public static Activity that;
    /**
     * Kept so showConfirmCloseAlert can skip building a second unsaved-changes prompt while one is
     * still showing.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    private CompoundButton btnExpenseTypeCorporate;
    private CompoundButton btnExpenseTypeNonCorporate;
    private Button btnSave;
    private Button btnSubmit;
    /**
     * Copied from CacheUtils.currencies in updateView. While it is null, tapping the currency
     * button does nothing.
     */
    private Currencies currencies;
    /**
     * Bare currency code resolved in updateView. It comes from the loaded expense, or for a new
     * one from the last used preference falling back to the profile default. It is stored as
     * editCurrency's tag.
     */
    private String currencyCode;
    /**
     * Images added in this session, starting with new_invoice_path for a new expense plus every
     * camera capture. They are uploaded as multipart parts and merged into the photo adapter by
     * resumeExistingInvoices.
     */
    private ArrayList<com.melmevik.Serko.incharge_api.Invoice> currentInvoices;
    /**
     * Screen density used to turn the 10 dp custom-field spacers into pixels.
     */
    private float density;
    private EditText editApproverNote;
    private EditText editCommentNote;
    private Button editCurrency;
    private Button editExpenseDate;
    private EditText editFinanceNote;
    private EditText editGrossAmount;
    private EditText editMerchant;
    private EditText editNotes;
    private EditText editTaxAmount;
    /**
     * Expense being edited. It is filled by getExpenseDetails and stays null for a new expense.
     */
    public DbPendingExpense expenseData;
    /**
     * Read with getInt, so it is 0 when the argument is missing. A positive value sends
     * onCreateView down the server-fetch path.
     */
    private int expenseId;
    private InchargePhotoRecyclerAdapter expensePhotoRecyclerAdapter;
    /**
     * Latest suggestion request. getFilteredResults disposes it before starting another, so
     * results from an older keystroke cannot overwrite newer ones.
     */
    private Disposable fieldDataRequest;
    /**
     * When true, closeFragment asks homeDataListener to reload the home data. The flag is also
     * handed to the delete and save listeners.
     */
    private boolean forceInchargeReload;
    /**
     * Set by text watchers, key presses and selector clicks. showConfirmCloseAlert reads it to
     * decide whether to prompt. It is reset after each fetch because updateView's setText calls
     * trip the watchers.
     */
    public boolean hasBeenModified;
    private InchargeHomeListener homeDataListener;
    private InchargeRefreshListListener homeRefreshListListener;
    /**
     * Which expense type button is checked. refreshExpenseTypeSelector keeps the buttons and this
     * flag in step.
     */
    private boolean isCorporate;
    private boolean isNewExpense;
    private LinearLayout layoutExpenseType;
    private ImageButton mBtnClear;
    private CustomLayoutContainer mCustomLayoutContainer;
    public ExpenseConfiguration mExpenseConfiguration;
    /**
     * The next four fields hold the normal background and hint color taken from editNotes, plus
     * the mandatory-highlight pair. BookTripField.setFieldStyling switches between them.
     */
    private Drawable mFieldMandatoryDrawable;
    private int mFieldMandatoryTextColor;
    private Drawable mFieldOriginalDrawable;
    private int mFieldOriginalTextColor;
    private ScrollView mInchargeScrollViewLayout;
    private LinearLayout mLayoutCustomFields;
    private FrameLayout mLayoutFieldsParent;
    private LinearLayout mLayoutMandatoryInformationFields;
    private LinearLayout mLayoutOptionalFields;
    private LinearLayout mLayoutOptionalInformationFields;
    private LinearLayout mLayoutOptionalInformationOuter;
    private Profile mProfile;
    private FrameLayout mSectionDividerMandatory;
    private FrameLayout mSectionDividerOptional;
    private TextView mSectionMandatorySubtitle;
    private TextView mSectionMandatoryTitle;
    private TextView mSectionOptionalTitle;
    /**
     * Maps each mandatory input to whether it currently counts as filled. Because MandatoryMap
     * re-runs checkSubmitButtonEnabled on every put, one false entry keeps submit disabled.
     */
    private Map<View, Boolean> mMandatoryViewMap = new MandatoryMap<>();
    private Bundle payload;
    private RecyclerView photoRecyclerView;
    private InchargeRefreshListListener refreshListener;
    private ViewGroup rootView;
    private View textExpenseInstruction;
    /**
     * Parsed amounts set by onSaveAction. They are null when the input is empty or does not parse
     * as a BigDecimal.
     */
    private BigDecimal txtGrossAmount;
    private BigDecimal txtTaxAmount;
    /**
     * Creation time in milliseconds. It is stored on a locally saved record as its request id.
     */
    private String xRequestId;

    // Compare to the current values.
    private String oldExpenseDate = null;
    /**
     * Both old values are captured at the end of updateView. They stay null until then and are
     * compared through UtilsText.chkNull.
     */
    private String oldCurrency = null;

    /**
     * Returned from the scroll view's touch listener. When true every touch is consumed, so the
     * form cannot be scrolled.
     */
    private boolean isBlockedScrollView = false;

    /**
     * Reads the arguments into the fields. With no arguments it returns before the profile,
     * invoice list, dialog builder and request id are set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        that = getActivity();
        density = getResources().getDisplayMetrics().density;
        payload = getArguments();
        if (payload == null) {
            return;
        }
        isNewExpense = payload.getBoolean("is_new_expense", false);
        forceInchargeReload = payload.getBoolean("force_incharge_reload", false);
        expenseId = payload.getInt("expense_id");
        mProfile = AppApplication.getInchargeProfile();
        currentInvoices = new ArrayList<>();
        // A new expense starts as corporate when the profile has a corporate account, or when
        // there is no profile at all. onCreateView may later switch it to non-corporate.
        if (isNewExpense) {
            if (mProfile != null) {
                isCorporate = mProfile.hasCorporateAccount;
            } else {
                isCorporate = true;
            }

            // A photo captured before this screen opened becomes the first entry in
            // currentInvoices. resumeExistingInvoices shows it once the adapter exists.
            String newInvoicePath = payload.getString("new_invoice_path", null);
            if (!TextUtils.isEmpty(newInvoicePath)) {
                com.melmevik.Serko.incharge_api.Invoice newInvoiceItem = new Invoice();
                newInvoiceItem.filename = newInvoicePath;
                currentInvoices.add(newInvoiceItem);
            }
        } else {
            // An existing expense takes its type from the arguments here, and updateView
            // overwrites it with the loaded expense's own flag.
            isCorporate = payload.getBoolean("is_corporate", true);
        }
        alertDialogBuilder = new AlertDialog.Builder(that);
        xRequestId = String.valueOf(System.currentTimeMillis());
        // Restores the activity's pop-pending flag after recreation, so onResume can leave this
        // screen.
        if (savedInstanceState != null) {
            ((BaseActivity) that).mInchargeShouldPopFragment = savedInstanceState.getBoolean("KEY_IS_POPPED");
        }
    }

    /**
     * The title and up action are set on every call. The view tree is inflated and wired only
     * while rootView is null, so returning from the back stack reuses the same hierarchy and its
     * listeners.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleText(getString(isNewExpense ? R.string.title_add_expense : R.string.title_expense_item));
        setDisplayHomeAsUpEnabled(true, view -> showConfirmCloseAlert());
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.incharge_pending_expense_detail, container, false);
            Fonts.decorateViews(rootView);
            // Horizontal photo strip. The numeric argument is passed to PreCachingLayoutManager as
            // given.
            PreCachingLayoutManager mLayoutManager = new PreCachingLayoutManager(that, 2600);
            mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            photoRecyclerView = rootView.findViewById(R.id.image_recycler_view);
            photoRecyclerView.setLayoutManager(mLayoutManager);
            photoRecyclerView.setHasFixedSize(true);
            photoRecyclerView.setItemViewCacheSize(InchargePhotoRecyclerAdapter.RETAIN_ITEMS);
            photoRecyclerView.requestLayout();
            editNotes = rootView.findViewById(R.id.edit_notes);
            editExpenseDate = rootView.findViewById(R.id.edit_expense_date);
            editGrossAmount = rootView.findViewById(R.id.edit_gross_amount);
            editTaxAmount = rootView.findViewById(R.id.edit_tax_amount);
            editCurrency = rootView.findViewById(R.id.edit_currency);
            editMerchant = rootView.findViewById(R.id.edit_merchant);
            btnSave = rootView.findViewById(R.id.btn_save);
            btnSubmit = rootView.findViewById(R.id.btn_submit);
            editCommentNote = rootView.findViewById(R.id.edit_comment_notes);
            editApproverNote = rootView.findViewById(R.id.edit_approver_notes);
            editFinanceNote = rootView.findViewById(R.id.edit_finance_notes);
            // Key listeners feed onKey, which marks the form modified and closes the keyboard on
            // Enter. The watchers trim text that exceeds each limit.
            editNotes.setOnKeyListener(this);
            editExpenseDate.setOnClickListener(new DateDialogClickListener(that, editExpenseDate, true));
            editMerchant.setOnKeyListener(this);
            editNotes.addTextChangedListener(new MaximumTextWatcher(editNotes, MAXIMUM_NOTES));
            editMerchant.addTextChangedListener(new MaximumTextWatcher(editMerchant, MAXIMUM_MERCHANT));
            editCommentNote.setOnKeyListener(this);
            editApproverNote.setOnKeyListener(this);
            editFinanceNote.setOnKeyListener(this);
            editCommentNote.addTextChangedListener(new MaximumTextWatcher(editCommentNote, MAXIMUM_COMMENTS));
            editApproverNote.addTextChangedListener(new MaximumTextWatcher(editApproverNote, MAXIMUM_COMMENTS));
            editFinanceNote.addTextChangedListener(new MaximumTextWatcher(editFinanceNote, MAXIMUM_COMMENTS));
            layoutExpenseType = (LinearLayout) rootView.findViewById(R.id.layout_expense_type);
            btnExpenseTypeCorporate = (CompoundButton) rootView.findViewById(R.id.btn_expense_type_corporate);
            btnExpenseTypeNonCorporate = (CompoundButton) rootView.findViewById(R.id.btn_expense_type_non_corporate);
            mLayoutFieldsParent = (FrameLayout) rootView.findViewById(R.id.layout_fields_parent);
            btnExpenseTypeCorporate.setOnClickListener(this);
            btnExpenseTypeNonCorporate.setOnClickListener(this);

            mInchargeScrollViewLayout = rootView.findViewById(R.id.booking_scrollview_layout);
            // Lets isBlockedScrollView freeze scrolling by consuming touch events.
            mInchargeScrollViewLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return isBlockedScrollView;
                }
            });
            // The corporate or out-of-pocket choice is shown only when the profile has both
            // account types. The checked-change listeners are attached only in that case.
            if (mProfile == null || !mProfile.hasCorporateAccount || !mProfile.hasOutOfPocketAccount) {
                layoutExpenseType.setVisibility(View.GONE);
            } else {
                layoutExpenseType.setVisibility(View.VISIBLE);
                btnExpenseTypeCorporate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each checked-state change flips isCorporate and restyles both buttons,
                        // as a call with isInit false does.
                        refreshExpenseTypeSelector(false);
                    }
                });
                btnExpenseTypeNonCorporate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        refreshExpenseTypeSelector(false);
                    }
                });
            }
            textExpenseInstruction = rootView.findViewById(R.id.text_expense_instruction);
            editCurrency.setOnClickListener(this);
            btnSave.setOnClickListener(this);
            btnSubmit.setOnClickListener(this);
            mLayoutCustomFields = rootView.findViewById(R.id.layout_custom_fields);
            // Captured from editNotes before any mandatory styling, so styled fields can be
            // restored to exactly these values.
            mFieldOriginalDrawable = editNotes.getBackground();
            mFieldOriginalTextColor = editNotes.getCurrentHintTextColor();
            mFieldMandatoryDrawable = getResources().getDrawable(R.drawable.shape_input_mandatory);
            mFieldMandatoryTextColor = getResources().getColor(R.color.field_mandatory);
            // Notes are always required. Gross amount and merchant are required only while the
            // expense has no photo. Tax is not tracked as mandatory, but its changes still mark
            // the form modified and recheck submit.
            editTextFieldListener(editNotes, false, true);
            editTextFieldListener(editGrossAmount, true, true);
            editTextFieldListener(editMerchant, true, true);
            editTextFieldListener(editTaxAmount, true, false);
            mSectionDividerMandatory = rootView.findViewById(R.id.section_divider_mandatory);
            mSectionDividerMandatory.setOnClickListener(this);
            mSectionDividerOptional = rootView.findViewById(R.id.section_divider_optional);
            mSectionDividerOptional.setOnClickListener(this);
            mSectionMandatoryTitle = mSectionDividerMandatory.findViewById(R.id.section_title);
            mSectionMandatorySubtitle = mSectionDividerMandatory.findViewById(R.id.section_subtitle);
            mSectionMandatoryTitle.setText(that.getString(R.string.expense_mandatory_title));
            mSectionMandatorySubtitle.setText(that.getString(R.string.expense_mandatory_subtitle));
            mSectionOptionalTitle = mSectionDividerOptional.findViewById(R.id.section_title);
            mSectionMandatoryTitle.setText(that.getString(R.string.expense_mandatory_title));
            mSectionMandatorySubtitle.setText(that.getString(R.string.expense_mandatory_subtitle));
            mSectionOptionalTitle.setText(that.getString(R.string.expense_optional_title));

            // The section divider click handlers show and hide these containers.
            mLayoutMandatoryInformationFields = rootView.findViewById(R.id.layout_mandatory_information_fields);
            mLayoutOptionalInformationFields = rootView.findViewById(R.id.layout_optional_information_fields);
            mLayoutOptionalInformationOuter = rootView.findViewById(R.id.layout_optional_information_outer);
            mBtnClear = rootView.findViewById(R.id.clear_button);
            mBtnClear.setOnClickListener(this);

            // updateView(null) sets the defaults and creates the photo adapter, and
            // resumeExistingInvoices then adds any seeded photo. A count below 2 means only the
            // add tile is present, so with an out-of-pocket account the expense defaults to
            // non-corporate. onActivityCreated later syncs the buttons to that value.
            if (isNewExpense) {
                updateView(null);
                resumeExistingInvoices();
                if (expensePhotoRecyclerAdapter.getItemCount() < 2) {
                    if (mProfile != null && mProfile.hasOutOfPocketAccount) {
                        isCorporate = false;
                    }
                }
            } else if (expenseData == null || expenseId > 0) {
                if (UtilsNetwork.isNetworkAvailable(that)) {
                    getExpenseDetails();
                } else {
                    AppCompatActivity activity = (AppCompatActivity) InchargePendingExpenseFragment.that;
                    activity.getSupportFragmentManager().popBackStack();
                }
            } else {
                updateView(expenseData);
                hasBeenModified = false;
            }
            // On the fetch path the adapter does not exist yet, so this does nothing and
            // updateView expands the section later.
            expandMandatorySection();

            // The pull-to-refresh layout is kept in a static application field so the fetch
            // callbacks can end its refresh spinner. Pulling re-runs getExpenseDetails.
            AppApplication.mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
            ActionBarPullToRefresh.from(that).allChildrenArePullable().listener(new OnRefreshListener() {
                public void onRefreshStarted(View view) {
                    getExpenseDetails();
                }
            }).setup(AppApplication.mPullToRefreshLayout);
            mCustomLayoutContainer = new CustomLayoutContainer(rootView);
            // Each edit in the overlay's search input re-queries suggestions for whichever custom
            // field is active.
            if (mCustomLayoutContainer.input instanceof EditText) {
                mCustomLayoutContainer.input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        Log.d(toString() + " afterTextChanged", s.toString());
                        InchargePendingExpenseFragment inchargePendingExpenseFragment = InchargePendingExpenseFragment.this;
                        inchargePendingExpenseFragment.getFilteredResults(inchargePendingExpenseFragment.mCustomLayoutContainer.mActiveFieldId, s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
            }
        }
        // Runs on every view creation, including a reused rootView, so the section title follows
        // the current photo count.
        renameMandatorySection();
        return this.rootView;
    }

    /**
     * The adapter count includes the add tile, so a count below 2 means no photo and the section
     * is titled as mandatory rather than additional. Re-registering gross amount and merchant
     * recomputes their map entries, so a new photo lifts their requirement.
     */
    private void renameMandatorySection() {
        if (expensePhotoRecyclerAdapter != null) {
            boolean isNoPhoto = expensePhotoRecyclerAdapter.getItemCount() < 2;
            mSectionMandatoryTitle.setText(isNoPhoto ? that.getString(R.string.expense_mandatory_title) : that.getString(R.string.expense_additional_title));
            mSectionMandatorySubtitle.setText(isNoPhoto ? that.getString(R.string.expense_mandatory_subtitle) : that.getString(R.string.expense_additional_subtitle));
            editTextFieldListener(editGrossAmount, true, true);
            editTextFieldListener(editMerchant, true, true);
        }
    }

    /**
     * Expands the mandatory section only when no photo has been added. It does nothing before
     * updateView has created the adapter.
     */
    private void expandMandatorySection() {
        if (expensePhotoRecyclerAdapter != null) {
            boolean isNoPhoto = expensePhotoRecyclerAdapter.getItemCount() < 2;
            expandMandatorySection(isNoPhoto);
        }
    }

    /**
     * Enables submit only when every value in mMandatoryViewMap is true and a network is
     * available. An empty map therefore enables it whenever online. For example, {notes: true,
     * gross: false} leaves submit disabled.
     */
    private boolean checkSubmitButtonEnabled() {
        boolean areFieldsCorrect = true;
        for (final Map.Entry<View, Boolean> entry : mMandatoryViewMap.entrySet()) {
            if (entry.getValue().equals(false)) {
                areFieldsCorrect = false;
            }
        }
        if (!UtilsNetwork.isNetworkAvailable(that)) {
            areFieldsCorrect = false;
        }
        btnSubmit.setEnabled(areFieldsCorrect);
        return areFieldsCorrect;
    }

    /**
     * The section arrow is rotated 90 degrees while the section is open and reset to 0 when it is
     * closed.
     */
    private void expandMandatorySection(boolean expand) {
        mLayoutMandatoryInformationFields.setVisibility(expand ? View.VISIBLE : View.GONE);
        ((ImageView) mSectionDividerMandatory.findViewById(R.id.section_arrow)).setRotation(expand ? 90 : 0);
    }

    private void expandOptionalSection(boolean expand) {
        mLayoutOptionalInformationOuter.setVisibility(expand ? View.VISIBLE : View.GONE);
        ((ImageView) mSectionDividerOptional.findViewById(R.id.section_arrow)).setRotation(expand ? 90 : 0);
    }

    /**
     * Ledger fields are added first, then reference fields, both into mLayoutCustomFields. The
     * group field goes into the optional section. Nothing is built while mExpenseConfiguration is
     * null.
     */
    private void setupCustomFields(LayoutInflater inflater2) {
        if (mExpenseConfiguration != null) {
            setupCustomGeneralLedgerFields(inflater2);
            setupCustomReferenceFields(inflater2);
            setupCustomGroupField(inflater2);
        }
    }

    /**
     * Dropdown fields use the dummy layout. A mandatory field registers with mMandatoryViewMap
     * through its focus listener. An optional text field only gets a watcher that marks the form
     * modified and rechecks submit. Editing an existing expense requires expenseData, whose
     * generalLedgerValues are searched by fieldId.
     */
    private void setupCustomGeneralLedgerFields(LayoutInflater inflater2) {
        if (mExpenseConfiguration.generalLedgerFields != null) {
            for (GeneralLedgerField field : mExpenseConfiguration.generalLedgerFields) {
                LinearLayout favmField = (LinearLayout) inflater2.inflate(field.isDropdown() ? R.layout.favm_input_field_dummy : R.layout.favm_input_field, null);
                field.bookTripField = new BookTripField(this, favmField, field);
                if (field.mandatory) {
                    field.bookTripField.mandatoryFieldFocusListener(mFieldMandatoryDrawable, mFieldMandatoryTextColor, mMandatoryViewMap);
                } else if (!field.isDropdown()) {
                    EditText childEditText = field.bookTripField.mLayout.findViewById(R.id.view_book_trip_input);
                    if (childEditText != null) {
                        childEditText.addTextChangedListener(new EditTextFieldWatcher(childEditText, false, false));
                    }
                }
                GeneralLedgerFieldValue tmpValue = new GeneralLedgerFieldValue();
                // A new expense takes the configured default value. An existing one copies the
                // first stored value with a matching field id and a non-null value. With neither,
                // the field gets an empty GeneralLedgerFieldValue.
                if (isNewExpense) {
                    if (field.defaultValue != null) {
                        tmpValue.valueId = field.defaultValue.valueId;
                        tmpValue.description = field.defaultValue.description;
                        tmpValue.canSubmit = field.defaultValue.canSubmit;
                    }
                } else {
                    for (GeneralLedgerValue fieldValue : expenseData.generalLedgerValues) {
                        if (Integer.valueOf(fieldValue.fieldId).compareTo(field.fieldId) == 0 && fieldValue.value != null) {
                            tmpValue.valueId = fieldValue.value.valueId;
                            tmpValue.description = fieldValue.value.description;
                            tmpValue.canSubmit = fieldValue.value.canSubmit;
                            break;
                        }
                    }
                }
                field.bookTripField.setData(tmpValue);
                View spacer = new Space(that);
                // Each field is preceded by a 10 dp spacer. At density 2.0 that is (int)(2.0 × 10)
                // = 20 px.
                spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10.0f)));
                mLayoutCustomFields.addView(spacer);
                mLayoutCustomFields.addView(field.bookTripField.mLayout);
            }
        }
    }

    /**
     * Follows the same pattern as the ledger fields, but optional text fields also get the
     * configured maxLength limit. A reference value is plain text, used both as the value and as
     * its display name.
     */
    private void setupCustomReferenceFields(LayoutInflater inflater2) {
        if (mExpenseConfiguration.referenceFields != null) {
            for (ReferenceField field : mExpenseConfiguration.referenceFields) {
                LinearLayout favmField = (LinearLayout) inflater2.inflate(field.isDropdown() ? R.layout.favm_input_field_dummy : R.layout.favm_input_field, null);
                field.bookTripField = new BookTripField(this, favmField, field);

                if (field.mandatory) {
                    field.bookTripField.mandatoryFieldFocusListener(mFieldMandatoryDrawable, mFieldMandatoryTextColor, mMandatoryViewMap);
                } else if (!field.isDropdown()) {
                    EditText childEditText = field.bookTripField.mLayout.findViewById(R.id.view_book_trip_input);
                    if (childEditText != null) {
                        childEditText.addTextChangedListener(new EditTextFieldWatcher(childEditText, false, false));
                        childEditText.addTextChangedListener(new MaximumTextWatcher(childEditText, field.maxLength));
                    }
                }

                LookupItem tmpValue = new LookupItem();
                if (isNewExpense) {
                    tmpValue.value = field.defaultValue;
                    tmpValue.displayName = field.defaultValue;
                } else {
                    // Copies the first stored value whose field id matches, even when that value
                    // is null.
                    for (ReferenceValue fieldValue : expenseData.referenceValues) {
                        if (Integer.valueOf(fieldValue.fieldId).compareTo(field.fieldId) == 0) {
                            tmpValue.value = fieldValue.value;
                            tmpValue.displayName = fieldValue.value;
                            break;
                        }
                    }
                }
                field.bookTripField.setData(tmpValue);
                View spacer = new Space(that);
                spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (density * 10.0f)));
                mLayoutCustomFields.addView(spacer);
                mLayoutCustomFields.addView(field.bookTripField.mLayout);
            }
        }
    }

    /**
     * The group field's id is overwritten with GROUP_FIELD_TAG_ID so lookups route to the
     * expense-groups endpoint. Unlike the other fields, an optional group field gets no text
     * watcher, and it is placed in the optional section.
     */
    private void setupCustomGroupField(LayoutInflater inflater2) {
        GeneralLedgerField groupField = mExpenseConfiguration.groupField;
        if (groupField != null) {
            LinearLayout groupFavmField = (LinearLayout) inflater2.inflate(groupField.isDropdown() ? R.layout.favm_input_field_dummy : R.layout.favm_input_field, null);
            groupField.fieldId = GROUP_FIELD_TAG_ID;
            groupField.bookTripField = new BookTripField(this, groupFavmField, groupField);
            if (groupField.mandatory) {
                groupField.bookTripField.mandatoryFieldFocusListener(mFieldMandatoryDrawable, mFieldMandatoryTextColor, mMandatoryViewMap);
            }
            GeneralLedgerFieldValue tmpValue = new GeneralLedgerFieldValue();
            if (isNewExpense) {
                if (groupField.defaultValue != null) {
                    tmpValue.valueId = groupField.defaultValue.valueId;
                    tmpValue.description = groupField.defaultValue.description;
                }
            } else if (expenseData.groupValue != null) {
                tmpValue.valueId = expenseData.groupValue.valueId;
                tmpValue.description = expenseData.groupValue.description;
            }
            groupField.bookTripField.setData(tmpValue);
            mLayoutOptionalInformationFields.addView(groupField.bookTripField.mLayout);
        }
    }

    /**
     * refreshExpenseTypeSelector(true) only syncs the buttons to isCorporate without flipping it.
     * Making the root view focusable and listening for keys lets onKey intercept the back key.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshExpenseTypeSelector(true);
        if (!isNewExpense) {
            textExpenseInstruction.setVisibility(View.GONE);
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(this);
    }

    /**
     * Closes the keyboard whenever the screen goes to the background.
     */
    public void onPause() {
        super.onPause();
        UtilsApp.hideSoftInput(that, that.getWindow().getDecorView());
    }

    /**
     * The pop is posted to run after onResume finishes, while the activity flag is cleared at once
     * so the pop happens a single time.
     */
    public void onResume() {
        super.onResume();
        if (((BaseActivity) that).mInchargeShouldPopFragment) {
            new Handler().post(() -> popBackStack());
            ((BaseActivity) that).mInchargeShouldPopFragment = false;
        }
    }

    /**
     * Handles every registered click. The variable z starts false and becomes true only when the
     * tapped section is hidden, so each divider tap toggles its section.
     */
    public void onClick(View v) {
        int id = v.getId();
        boolean z = false;
        switch (id) {
            case R.id.btn_expense_type_corporate:
                hasBeenModified = true;
                checkSubmitButtonEnabled();
                return;
            case R.id.btn_expense_type_non_corporate:
                hasBeenModified = true;
                checkSubmitButtonEnabled();
                return;
            case R.id.btn_save :
                onSaveAction(false);
                return;
            case R.id.btn_submit :
                if (canSubmitCheck()) {
                    // A passing check submits. A failing pre-check shows its warning, then still
                    // saves as a plain save because onSaveAction receives false.
                    onSaveAction(preSubmitChecks());
                    return;
                }
                return;
            case R.id.clear_button:
                // Needs mExpenseConfiguration and its group field to be non-null.
                mExpenseConfiguration.groupField.bookTripField.resetField();
                return;
            case R.id.edit_currency:
                if (currencies == null) {
                    return;
                }
                hasBeenModified = true;
                checkSubmitButtonEnabled();
                // The adapter receives the current code from editCurrency's tag.
                // SingleChoiceClickListener writes the chosen currency back to editCurrency.
                ProfileOptionsAdapter profileOptionsAdapter = new ProfileOptionsAdapter(that, currencies, Action.ACTION_GET_CURRENCIES, editCurrency.getTag().toString());
                SearchView searchView = new SearchView(that, profileOptionsAdapter);
                alertDialogBuilder = new AlertDialog.Builder(that);
                alertDialogBuilder.setTitle(that.getString(R.string.profile_select_currency)).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).setSingleChoiceItems(profileOptionsAdapter, -1, new SingleChoiceClickListener(that, profileOptionsAdapter, editCurrency));
                // The search box is added only when the currency list has more than 5 entries.
                if (currencies.items.size() > 5) {
                    searchView.setHint(that.getString(R.string.profile_search_currency));
                    alertDialogBuilder.setView(searchView);
                }
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
            case R.id.section_divider_mandatory:
                if (mLayoutMandatoryInformationFields.getVisibility() == View.GONE) {
                    z = true;
                }
                expandMandatorySection(z);
                return;
            case R.id.section_divider_optional:
                if (mLayoutOptionalInformationOuter.getVisibility() == View.GONE) {
                    z = true;
                }
                expandOptionalSection(z);
                return;
            default:
                return;
        }
    }

    /**
     * Saves the activity's pop-pending flag so onCreate can restore it after recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("KEY_IS_POPPED", ((BaseActivity) that).mInchargeShouldPopFragment);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_invoice, menu);
    }

    /**
     * Delete asks for confirmation. The actual removal is handled by
     * DeleteExpenseItemClickListener with the current expense and listeners. The superclass result
     * is returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            alertDialogBuilder = new AlertDialog.Builder(that);
            alertDialogBuilder.setTitle(that.getString(R.string.alert_delete)).setMessage(that.getString(R.string.alert_remove_expense_item)).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).setPositiveButton(that.getString(R.string.alert_delete), new DeleteExpenseItemClickListener(that, isNewExpense, expenseData, refreshListener, forceInchargeReload));
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REQ_CAMERA_PERMISSION is the camera permission request made in onClickAddImage. When it
        // is granted, the add-photo flow is re-run, and it checks the permission again.
        if (Const.Requests.REQ_CAMERA_PERMISSION == requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onClickAddImage();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The adapter count includes the add tile, so a count of 6 means 5 photos already exist and
     * capture is refused. Without camera permission it requests one and returns.
     * onRequestPermissionsResult calls back here after a grant.
     */
    private void onClickAddImage() {
        if (expensePhotoRecyclerAdapter.getItemCount() > 5) {
            UtilsApp.notificationDialog(that, "", getString(R.string.alert_invoice_amount_exceeded, 5), "").show();
            return;
        }
        boolean canCapture = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!canCapture) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Const.Requests.REQ_CAMERA_PERMISSION);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, Const.Requests.REQ_CAMERA_PERMISSION);
            }
            return;
        }
        Intent intent = new Intent(that, CameraActivity.class);
        intent.putExtra("invoice_capture_method", InvoiceCaptureMethod.AddInvoice);
        // CAMERA_REQUEST is matched in onActivityResult to pick up the captured file path.
        startActivityForResult(intent, Const.Keys.CAMERA_REQUEST);
    }

    /**
     * Position 0 is the add-photo tile. Any other position opens that invoice through the adapter,
     * using mListener.
     */
    public void onMenuItemClick(int position) {
        if (position == 0) {
            onClickAddImage();
        } else {
            expensePhotoRecyclerAdapter.openInvoiceFragment(mListener, position, SummaryItem.EXPENSE_PENDING);
        }
    }

    /**
     * Back while the form's scroll view is visible shows the close prompt and consumes the key.
     * Otherwise it returns false so normal back handling runs. Enter in merchant or notes closes
     * the keyboard and is consumed. Other keys on the listed inputs mark the form modified and
     * pass through.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean z = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mInchargeScrollViewLayout.getVisibility() != View.VISIBLE) {
                z = false;
            } else {
                showConfirmCloseAlert();
            }
            return z;
        } else if (keyCode != KeyEvent.KEYCODE_ENTER || !(v.getId() == R.id.edit_merchant || v.getId() == R.id.edit_notes)) {
            if (v.getId() == R.id.edit_notes || v.getId() == R.id.edit_expense_date || v.getId() == R.id.edit_gross_amount || v.getId() == R.id.edit_tax_amount || v.getId() == R.id.edit_currency || v.getId() == R.id.edit_merchant ) {
                hasBeenModified = true;
            }
            return false;
        } else {
            UtilsApp.hideSoftInput(that, v);
            hasBeenModified = true;
            return true;
        }
    }

    /**
     * A successful capture adds the returned file path to currentInvoices and merges it into the
     * strip. The width is recomputed, and renameMandatorySection lifts the gross amount and
     * merchant requirement now that a photo exists. Submit is then rechecked.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Const.Keys.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            hasBeenModified = true;
            com.melmevik.Serko.incharge_api.Invoice newInvoiceItem = new Invoice();
            newInvoiceItem.filename = data.getStringExtra("new_invoice_path");
            currentInvoices.add(newInvoiceItem);
            resumeExistingInvoices();
            calcRecyclerLayoutWidth();
            renameMandatorySection();
            checkSubmitButtonEnabled();
        }
    }

    /**
     * Forwards the refresh to the home list only when online. A true refresh pops this screen even
     * offline.
     */
    public void onRefreshList(boolean refresh) {
        if (UtilsNetwork.isNetworkAvailable(that)) {
            homeRefreshListListener.onRefreshList(refresh);
        }
        if (refresh) {
            popBackStack();
        }
    }

    /**
     * Listener passed to the delete and save handlers, and told about offline saves.
     */
    public void setRefreshListener(InchargeRefreshListListener refreshListener2) {
        refreshListener = refreshListener2;
    }

    public void setHomeDataListener(InchargeHomeListener inchargeHomeListener) {
        homeDataListener = inchargeHomeListener;
    }

    /**
     * Adds only filenames the adapter does not already hold, so calling it again after each
     * capture does not duplicate photos. It does nothing before the adapter exists.
     */
    private void resumeExistingInvoices() {
        if (expensePhotoRecyclerAdapter != null) {
            for (Invoice invoice : currentInvoices) {
                if (!expensePhotoRecyclerAdapter.findByFilename(invoice.filename)) {
                    expensePhotoRecyclerAdapter.addItem(invoice);
                }
            }
            calcRecyclerLayoutWidth();
        }
    }

    /**
     * An existing, synced expense cannot be saved offline, so while offline it closes without
     * asking. Otherwise it prompts when the expense is new, the form was modified, or the date or
     * currency text differs from the rendered values. Cancel keeps the screen, No discards and
     * closes, and Save runs a plain save. An unchanged form closes directly.
     */
    public void showConfirmCloseAlert() {
        if (!isNewExpense && !UtilsNetwork.isNetworkAvailable(that) && expenseData.isSynced()) {
            closeFragment();
        } else if (isNewExpense || hasBeenModified || !UtilsText.chkNull(oldExpenseDate).equals(editExpenseDate.getText().toString()) || !UtilsText.chkNull(oldCurrency).equals(editCurrency.getText().toString())) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialogBuilder = new AlertDialog.Builder(that);
                alertDialogBuilder.setTitle(that.getString(R.string.alert_header_unsaved_changes)).setMessage(that.getString(R.string.alert_save_changes)).setNegativeButton(that.getString(R.string.alert_cancel), new CancelDialogClickListener()).setNeutralButton(that.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                }).setPositiveButton(that.getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onSaveAction(false);
                    }
                });
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            closeFragment();
        }
    }

    /**
     * Returns false when any ledger field blocks submission. The caller then does not save, and
     * the plain save runs when the dialog is dismissed. For example, two blocked fields named A
     * and B give the body text followed by "\nA\nB".
     */
    private boolean canSubmitCheck() {
        boolean canSubmit = true;
        StringBuilder builder = new StringBuilder();
        for (GeneralLedgerField field: mExpenseConfiguration.generalLedgerFields != null ? mExpenseConfiguration.generalLedgerFields : new ArrayList<GeneralLedgerField>()) {
            GeneralLedgerFieldValue value = (GeneralLedgerFieldValue)field.bookTripField.mObj;
            // A ledger value that has a description but is flagged as not submittable blocks
            // submission. Its field name is listed in the dialog. Dismissing the dialog saves
            // without submitting. This requires mExpenseConfiguration.
            if (value.description != null  && !value.canSubmit) {
                builder.append("\n" + field.description);
            }
        }
        if (builder.length() > 0) {
            String errorString = builder.insert(0, that.getString(R.string.expense_can_not_submit_body)).toString();
            AlertDialog dialog = UtilsApp.notificationDialog(that, that.getString(R.string.expense_can_not_submit_title),
                    errorString, that.getString(R.string.alert_close));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onSaveAction(false);
                }
            });
            dialog.show();
            canSubmit = false;
        }
        return canSubmit;
    }

    /**
     * The date and currency tags must be non-empty. Gross and tax must each be empty or contain at
     * least one digit. For example, "12.50" passes, while "." fails and shows the invalid gross
     * amount warning. Each failure shows its dialog and returns false.
     */
    private Boolean preSubmitChecks() {
        String allocatedDate = editExpenseDate.getTag().toString();
        String grossAmount = editGrossAmount.getText().toString();
        String taxAmount = editTaxAmount.getText().toString();
        String grossAmountRegex = ".*\\d.*";
        if (!UtilsText.isEmpty(allocatedDate) && !UtilsText.isEmpty(editCurrency.getTag().toString())) {
            if (grossAmount.isEmpty() || grossAmount.matches(grossAmountRegex)) {
                if (taxAmount.isEmpty() || taxAmount.matches(grossAmountRegex)) {
                    return true;
                }
                UtilsApp.notificationDialog(that, that.getString(R.string.alert_title_warning), that.getString(R.string.alert_invalid_tax_amount), that.getString(R.string.alert_ok)).show();
                return false;
            }
            UtilsApp.notificationDialog(that, that.getString(R.string.alert_title_warning), that.getString(R.string.alert_invalid_gross_amount), that.getString(R.string.alert_ok)).show();
            return false;
        }
        UtilsApp.notificationDialog(that, that.getString(R.string.alert_title_warning), that.getString(R.string.alert_mandatory_fields), that.getString(R.string.alert_ok)).show();
        return false;
    }

    /**
     * The currency tag is stored as the last used currency before anything else, so the next new
     * expense defaults to it. Unparsable amounts become null rather than failing. Online, the
     * expense is sent to the server and submitted when the flag is true. Offline, only a new or
     * still-unsynced expense can be saved locally.
     */
    private void onSaveAction(Boolean preSubmitResult) {
        PrefUtils.putPreferences("LAST_CURRENCY_USED", (String) editCurrency.getTag());
        if (preSubmitResult == null) {
            return;
        }
        if (editGrossAmount == null || editGrossAmount.getText().length() == 0) {
            txtGrossAmount = null;
        } else {
            try {
                txtGrossAmount = new BigDecimal(editGrossAmount.getText().toString());
            } catch (NumberFormatException e) {
                txtGrossAmount = null;
            }
        }
        if (editTaxAmount == null || editTaxAmount.getText().length() == 0) {
            txtTaxAmount = null;
        } else {
            try {
                txtTaxAmount = new BigDecimal(editTaxAmount.getText().toString());
            } catch (NumberFormatException e) {
                txtTaxAmount = null;
            }
        }
        if (UtilsNetwork.isNetworkAvailable(that)) {
            saveExpensesToServer(preSubmitResult);
        } else if (isNewExpense || (expenseData != null && !expenseData.isSynced())) {
            saveExpensesLocally();
        } else {
            UtilsApp.notificationDialog(that, getString(R.string.alert_error), getString(R.string.alert_cannot_save_offline), "").show();
        }
    }

    /**
     * Fetches the expense by id with a progress indicator. On success the result is cached in
     * CacheUtils.dbPendingExpense and rendered. On failure the cached copy is rendered if it has
     * the same id. hasBeenModified is reset last because updateView's setText calls trigger the
     * watchers that set it.
     */
    private void getExpenseDetails() {
        Boolean showProgress = true;
        showProgress(showProgress);
        GeneralRequestListener<DbPendingExpense> request = new GeneralRequestListener<DbPendingExpense>() {
            public void onRequestSuccess(DbPendingExpense data) {
                showProgress(false);
                expenseData = data;
                updateView(data);
                if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
                    AppApplication.mPullToRefreshLayout.setRefreshComplete();
                }
                // A SubmitFailed status disables submit and shows the server's reason.
                if (data != null && data.getStatus().equals("SubmitFailed")) {
                    btnSubmit.setEnabled(false);
                    UtilsApp.notificationDialog(that, that.getString(R.string.alert_submit_failed), data.getStatusReason(), that.getString(R.string.alert_ok)).show();
                }
                hasBeenModified = false;
            }

            public void onRequestFailure(Throwable throwable) {
                showProgress(false);
                if (AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
                    AppApplication.mPullToRefreshLayout.setRefreshComplete();
                }
                UtilsApp.processErrorResponse(that, throwable);
                if (CacheUtils.dbPendingExpense != null && CacheUtils.dbPendingExpense.getId() == expenseId) {
                    updateView(CacheUtils.dbPendingExpense);
                }
                hasBeenModified = false;
            }
        };
        // The just/flatMap wrapper only starts the call. addDisposable receives the subscription.
        addDisposable(Observable.just(showProgress)
                .flatMap(ignored -> ApiClient.getApiService().getExpenseById(expenseId))
                .compose(ApiClient.mySchedulers())
                .subscribe(data -> {
                    CacheUtils.dbPendingExpense = data;
                    request.onRequestSuccess(data);
                },
                error -> request.onRequestFailure(error)));
    }

    /**
     * A mandatory field is styled by setFieldStyling, which reports whether it has content. A
     * field that a photo can stand in for is restored to normal styling and counted as filled once
     * a photo exists. Either way, its watcher keeps the map entry current.
     */
    private void editTextFieldListener(EditText target, boolean isInvoiceReq, boolean isMandatory) {
        if (isMandatory) {
            boolean hasContent = BookTripField.setFieldStyling(target, mFieldOriginalDrawable, mFieldMandatoryDrawable, mFieldOriginalTextColor, mFieldMandatoryTextColor);
            if (isInvoiceReq) {
                if (expensePhotoRecyclerAdapter != null && expensePhotoRecyclerAdapter.getItemCount() > 1) {
                    BookTripField.setFieldStyling(target, mFieldOriginalDrawable, mFieldOriginalDrawable, mFieldOriginalTextColor, mFieldOriginalTextColor);
                    hasContent = true;
                }
            }
            mMandatoryViewMap.put(target, hasContent);
        }
        target.addTextChangedListener(new EditTextFieldWatcher(target, isInvoiceReq, isMandatory));
    }

    /**
     * This method will interpret the expense item object and populate the UI.
     * You can supply the method with a null to just set the defaults.
     * <p>
     * This is also used to render an existing items on the screen as it gets populated from a query.
     *
     * @param data an Expense item to get populated to the UI.
     */
    private void updateView(final DbPendingExpense data) {
        // The blank Invoice at index 0 is the add-photo tile. This is why adapter counts below 2
        // mean no photo anywhere in this class.
        ArrayList<com.melmevik.Serko.incharge_api.Invoice> invoiceData = new ArrayList<>();
        invoiceData.add(new Invoice());
        // Each call replaces the amount inputs' filters with a single DecimalDigitsInputFilter.
        editGrossAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        editTaxAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter()});
        LayoutInflater inflater = (LayoutInflater) that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no expense, the date is now: the text is in display format, while the tag is in the
        // local-time-zone format that saving parses. The currency is the profile default,
        // overridden by a stored last-used currency.
        if (data == null) {
            editExpenseDate.setText(UtilsApp.dtfDateAlt.print(DateTime.now()));
            editExpenseDate.setTag(UtilsApp.dtfLocalTimeZone.print(DateTime.now()));
            currencyCode = mProfile != null ? mProfile.defaultCurrencyCode : "";
            if (PrefUtils.hasPreferences("LAST_CURRENCY_USED"))
                currencyCode = PrefUtils.getStringPreferences("LAST_CURRENCY_USED", currencyCode);
            setupCustomFields(inflater);
        } else {
            DateTime date = data.getExpenseDateTime();
            editExpenseDate.setText(UtilsApp.dtfDateAlt.print(date));
            editExpenseDate.setTag(UtilsApp.dtfLocalTimeZone.print(new DateTime(date)));
            // A zero or null amount leaves the input blank rather than showing 0.
            if (data.getGrossAmount() != null && data.getGrossAmount().compareTo(BigDecimal.ZERO) != 0) {
                editGrossAmount.setText(UtilsApp.getCostStringIncharge(data.getGrossAmount()));
            }
            if (data.getTaxAmount() != null && data.getTaxAmount().compareTo(BigDecimal.ZERO) != 0) {
                editTaxAmount.setText(UtilsApp.getCostStringIncharge(data.getTaxAmount()));
            }
            // Runs of two or more whitespace characters become one space, so "a   b" shows as "a
            // b". The save paths apply the same collapse.
            editNotes.setText(data.getNotes() != null ? data.getNotes().replaceAll("\\s{2,}", " ") : "");
            editMerchant.setText(data.getMerchant() != null ? data.getMerchant().replaceAll("\\s{2,}", " ") : "");
            currencyCode = data.getCurrencyCode();
            isCorporate = data.isCorporate();
            editCommentNote.setText(data.getComments() != null ? data.getComments().replaceAll("\\s{2,}", " ") : "");
            editApproverNote.setText(data.getApproverComments() != null ? data.getApproverComments().replaceAll("\\s{2,}", " ") : "");
            editFinanceNote.setText(data.getFinanceComments() != null ? data.getFinanceComments().replaceAll("\\s{2,}", " ") : "");
            boolean approverCommentEmpty = TextUtils.isEmpty(data.getApproverComments());
            boolean financeCommentEmpty = TextUtils.isEmpty(data.getFinanceComments());
            // Approver and finance notes are shown only when the expense carries them.
            editApproverNote.setVisibility(approverCommentEmpty ? View.GONE : View.VISIBLE);
            editFinanceNote.setVisibility(financeCommentEmpty ? View.GONE : View.VISIBLE);
            // An unsynced expense keeps its images as byte arrays. They are written back out as
            // JPEG files in a folder whose path is the external cache directory path with the
            // offline id appended directly. The folder is deleted and recreated first, so earlier
            // copies do not accumulate.
            if (!data.isSynced()) {
                data.getInvoices().clear();
                if (data.getInvoicesByteArray().size() > 0) {
                    File orgDir = new File(that.getExternalCacheDir() + String.valueOf(data.getOfflineId()));
                    if (orgDir.exists()) {
                        UtilsApp.deleteDir(orgDir);
                    }
                    orgDir.mkdir();
                    for (byte[] byteArrayInv : data.getInvoicesByteArray()) {
                        Bitmap bitmapInv = BitmapFactory.decodeByteArray(byteArrayInv, 0, byteArrayInv.length);
                        FileOutputStream out = null;
                        try {
                            // Each file name carries the current time in milliseconds and the
                            // image's place in the list, so two images written in the same
                            // millisecond keep a file each.
                            String filename = "image-" + System.currentTimeMillis() + "-" + data.getInvoices().size() + ".jpg";
                            File destination = new File(orgDir, filename);
                            out = new FileOutputStream(destination);
                            bitmapInv.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            com.melmevik.Serko.incharge_api.Invoice newInvoiceItem = new Invoice();
                            newInvoiceItem.filename = destination.getAbsolutePath();
                            data.getInvoices().add(newInvoiceItem);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // The stored invoices follow the add tile in the strip.
            if (data.getInvoices() != null && data.getInvoices().size() > 0) {
                invoiceData.addAll(data.getInvoices());
            }
            // Both containers are emptied first so rendering again does not add a second set of
            // custom fields.
            if (mExpenseConfiguration != null) {
                mLayoutCustomFields.removeAllViews();
                mLayoutOptionalInformationFields.removeAllViews();
                setupCustomFields(inflater);
            }
        }
        // Update the old values to compare to.
        oldExpenseDate = editExpenseDate.getText().toString();
        // Brings the type buttons in line with the isCorporate value just set, without flipping
        // it.
        refreshExpenseTypeSelector(true);
        // The tag keeps the bare code. The text becomes "CODE - Name" when the cached currency
        // list has that code, so "EUR" with name "Euro" shows "EUR - Euro". Without a cached list
        // the text is the bare code. An unmatched code leaves the text and oldCurrency unchanged.
        editCurrency.setTag(currencyCode);
        if (currencyCode != null) {
            currencies = CacheUtils.currencies;
            if (currencies == null) {
                editCurrency.setText(currencyCode);
                oldCurrency = editCurrency.getText().toString();
            } else {
                for (Currency i : currencies.items) {
                    String currencyDesc = i.code + " - " + i.name;
                    if (currencyCode.equals(i.code)) {
                        editCurrency.setText(currencyDesc);
                        oldCurrency = editCurrency.getText().toString();
                        break;
                    }
                }
            }
        }
        // A new adapter is built on each render. The section title, expansion and width below all
        // depend on its count.
        expensePhotoRecyclerAdapter = new InchargePhotoRecyclerAdapter(that, this, invoiceData, expenseId, SummaryItem.EXPENSE_PENDING);
        photoRecyclerView.setAdapter(expensePhotoRecyclerAdapter);
        renameMandatorySection();
        expandMandatorySection();
        calcRecyclerLayoutWidth();
    }

    /**
     * Sizes the photo strip from its item count: 3 items give a desired width of getDpFromPx(300).
     * The strip gets that fixed width when the screen is wider, and otherwise wraps its content.
     */
    public void calcRecyclerLayoutWidth() {
        android.view.ViewGroup.LayoutParams layoutParams2 = photoRecyclerView.getLayoutParams();
        int count = expensePhotoRecyclerAdapter.getItemCount();
        int DESIRED_LAYOUT_WIDTH = UtilsApp.getDpFromPx(that, count * 100);
        DisplayMetrics metrics = new DisplayMetrics();
        that.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > DESIRED_LAYOUT_WIDTH) {
            layoutParams2.width = DESIRED_LAYOUT_WIDTH;
        } else {
            layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        photoRecyclerView.setLayoutParams(layoutParams2);
    }

    /**
     * Re-runs the submit check, which includes the network test.
     */
    public void networkBroadcastUpdateBtnState() {
        checkSubmitButtonEnabled();
    }

    /**
     * Only fields whose selected object has a code are sent, with the code parsed as an Integer. A
     * null list yields "[]". The loop runs outside the try, so a non-numeric code throws from
     * here. Jackson output is reparsed into a JSONArray, and a serialization failure returns null.
     */
    private JSONArray jsonGLValues(List<GeneralLedgerField> list) {
        // convert list to JSON
        List<GeneralLedgerSubmitValue> submitList = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (GeneralLedgerField field: list != null ? list : new ArrayList<GeneralLedgerField>()) {
            GeneralLedgerSubmitValue value = new GeneralLedgerSubmitValue();
            value.fieldId = field.fieldId;
            if (field.bookTripField.mObj != null && field.bookTripField.mObj.getCode() != null) {
                value.value = Integer.valueOf(field.bookTripField.mObj.getCode());
                submitList.add(value);
            }
        }
        try {
            String jsonVal = mapper.writeValueAsString(submitList);
            return new JSONArray(jsonVal);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any other conversion failure yields no values.
        }
        return null;
    }

    /**
     * Every reference field is sent with its raw input text, even when empty. The list must be
     * non-null.
     */
    private JSONArray jsonReferenceValues(List<ReferenceField> list) {
        // convert list to JSON
        List<ReferenceValue> submitList = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (ReferenceField field: list) {
            ReferenceValue value = new ReferenceValue();
            value.fieldId = field.fieldId;
            value.value = field.bookTripField.mTripFieldInput.getText().toString();
            submitList.add(value);
        }
        try {
            String jsonVal = mapper.writeValueAsString(submitList);
            return new JSONArray(jsonVal);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // Any other conversion failure yields no values.
        }
        return null;
    }

    /**
     * Requires mExpenseConfiguration. The group id comes from the group field's selected code. An
     * unparsable date tag leaves expenseDate null and the request is still built. A new expense is
     * sent with id -1 and posted, while an existing one is updated by id with the adapter's
     * removed invoices.
     */
    private void saveExpensesToServer(final boolean doSubmit) {
        Boolean showProgress = true;
        showProgress(showProgress);
        ArrayList<String> newInvoicesPath = new ArrayList<>();
        for (com.melmevik.Serko.incharge_api.Invoice invoice : currentInvoices) {
            newInvoicesPath.add(invoice.filename);
        }
        Integer groupUserId = mExpenseConfiguration.groupField != null && mExpenseConfiguration.groupField.bookTripField.mObj != null && mExpenseConfiguration.groupField.bookTripField.mObj.getCode() != null ?
                Integer.valueOf(mExpenseConfiguration.groupField.bookTripField.mObj.getCode()) : null;
        ExpenseDate expenseDate = null;
        try {
            DateTime allocatedDate = UtilsApp.dtfLocalTimeZone.parseDateTime(editExpenseDate.getTag().toString());
            expenseDate = new ExpenseDate.Builder()
                    .setYear(allocatedDate.getYear())
                    .setMonth(allocatedDate.getMonthOfYear())
                    .setDay(allocatedDate.getDayOfMonth())
                    .build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        JSONObject expensePostRequestObj = ExpensePostReqObj.getExpensePostReqObj(
                isNewExpense ? -1 : expenseData.getId(),
                expenseDate,
                txtGrossAmount,
                txtTaxAmount,
                editCommentNote.getText().toString().replaceAll("\\s{2,}", " "),
                editNotes.getText().toString().replaceAll("\\s{2,}", " "),
                editMerchant.getText().toString().replaceAll("\\s{2,}", " "),
                editCurrency.getTag().toString(),
                isCorporate,
                expensePhotoRecyclerAdapter.getRemovedInvoices(),
                jsonGLValues(mExpenseConfiguration.generalLedgerFields),
                jsonReferenceValues(mExpenseConfiguration.referenceFields),
                groupUserId,
                doSubmit);
        List<MultipartBody.Part> invoiceFiles = new ArrayList<>();
        File tmpFile;
        // Each captured file becomes a part named by its 1-based position: invoice1, invoice2, and
        // so on.
        for (int i = 0; i < newInvoicesPath.size(); i++) {
            tmpFile = new File(newInvoicesPath.get(i));
            RequestBody invoiceFile = RequestBody.create(MediaType.parse("image/*"), tmpFile);
            invoiceFiles.add(MultipartBody.Part.createFormData("invoice" + (i+1), tmpFile.getName(), invoiceFile));
        }
        RequestBody expensePostReqObjJSON = RequestBody.create(MediaType.parse("multipart/form-data"), expensePostRequestObj.toString());
        // The save listener handles the response with the same refresh listener and reload flag.
        InchargeSaveExpenseRequestListener request = new InchargeSaveExpenseRequestListener(that, false, null, refreshListener, forceInchargeReload);
        addDisposable(Observable.just(showProgress)
                .flatMap(ignored -> {
                    if (isNewExpense) {
                        return ApiClient.getApiService().postExpense(invoiceFiles, expensePostReqObjJSON);
                    } else {
                        return ApiClient.getApiService().updateExpenseById(expenseData.getId(), invoiceFiles, expensePostReqObjJSON);
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(data -> request.onRequestSuccess(data),
                    error -> request.onRequestFailure(error)));
        // Submit is disabled as soon as the request is queued. A later checkSubmitButtonEnabled
        // call finds all fields complete and brings it back.
        btnSubmit.setEnabled(false);
    }

    /**
     * Builds a fresh record from the form with status Saved, unsynced, and carrying xRequestId.
     * Ledger values are copied field by field, and the group value is the group field's current
     * object. Images are read into byte arrays before closeFragment empties the cache directory.
     * Any exception shows the cannot-save dialog and keeps the screen open.
     */
    private void saveExpensesLocally() {
        try {
            Dao<DbPendingExpense, Object> pendingExpenseDao = AppApplication.getDatabaseHelper().getPendingExpenseDao();
            DbPendingExpense savePendingExpense = new DbPendingExpense();
            savePendingExpense.setExpenseDateString(editExpenseDate.getTag().toString());
            savePendingExpense.setGrossAmount(txtGrossAmount);
            savePendingExpense.setTaxAmount(txtTaxAmount);
            savePendingExpense.setMerchant(editMerchant.getText().toString().replaceAll("\\s{2,}", " "));
            savePendingExpense.setCurrencyCode(editCurrency.getTag().toString());
            savePendingExpense.setNotes(editNotes.getText().toString().replaceAll("\\s{2,}", " "));
            savePendingExpense.setSynced(false);
            savePendingExpense.setXRequestId(xRequestId);
            savePendingExpense.setStatus("Saved");
            savePendingExpense.setComments(editCommentNote.getText().toString().replaceAll("\\s{2,}", " "));

            // Convert mExpenseConfiguration custom fields to serializable form
            ArrayList<GeneralLedgerValue> custGeneralLedgerValuesList = new ArrayList<>();
            // Requires configured ledger and reference field lists. A null list throws and falls
            // to the outer catch.
            for (GeneralLedgerField field : mExpenseConfiguration.generalLedgerFields) {
                GeneralLedgerValue value = new GeneralLedgerValue();
                value.value = new GeneralLedgerFieldValue();
                value.fieldId = field.fieldId;
                value.value.valueId = ((GeneralLedgerFieldValue) field.bookTripField.mObj).valueId;
                value.value.description = ((GeneralLedgerFieldValue) field.bookTripField.mObj).description;
                value.value.canSubmit = ((GeneralLedgerFieldValue) field.bookTripField.mObj).canSubmit;
                custGeneralLedgerValuesList.add(value);
            }
            savePendingExpense.generalLedgerValues = custGeneralLedgerValuesList;

            ArrayList<ReferenceValue> custReferenceValuesList = new ArrayList<>();
            for (ReferenceField field : mExpenseConfiguration.referenceFields) {
                ReferenceValue value = new ReferenceValue();
                value.fieldId = field.fieldId;
                value.value = field.bookTripField.mTripFieldInput.getText().toString();
                custReferenceValuesList.add(value);
            }
            savePendingExpense.referenceValues = custReferenceValuesList;
            savePendingExpense.groupValue = mExpenseConfiguration.groupField != null ? (GeneralLedgerFieldValue) mExpenseConfiguration.groupField.bookTripField.mObj : null;

            File saveLocalPath;
            // New expenses, and expenses already synced, pick up images from the cache directory
            // root, where captures land. An unsynced expense keeps its offline id and reads from
            // its own offline folder, so the update hits the same record; the captures of this
            // session are moved there first.
            if (isNewExpense || (expenseData != null && expenseData.isSynced())) {
                saveLocalPath = new File(that.getExternalCacheDir().getPath());
            } else {
                savePendingExpense.setOfflineId(expenseData.getOfflineId());
                saveLocalPath = new File(that.getExternalCacheDir() + String.valueOf(expenseData.getOfflineId()));
                saveLocalPath.mkdir();
                for (Invoice invoice : currentInvoices) {
                    new File(invoice.filename).renameTo(new File(saveLocalPath, new File(invoice.filename).getName()));
                }
            }
            if (currentInvoices != null && currentInvoices.size() > 0) {
                savePendingExpense.setInvoices(currentInvoices);
            }
            // Every .jpg file directly inside the chosen folder is stored, re-encoded as JPEG at
            // quality 90.
            File[] files = saveLocalPath.listFiles(new SuffixFileFilter(".jpg"));
            Bitmap bitmap = null;
            ArrayList<byte[]> invoicesByteArray = new ArrayList<>();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File offlineFile = new File(files[i].getAbsolutePath());
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(offlineFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // A file that cannot be decoded leaves bitmap null, so compress throws and the
                    // outer catch reports the save as failed.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    byte[] byteArray = stream.toByteArray();
                    invoicesByteArray.add(byteArray);
                }
            }
            savePendingExpense.setInvoicesByteArray(invoicesByteArray);
            // Links the record to the stored user details for the USER_ID preference, read with a
            // default of 0.
            DbUserDetails existingUserDetails = (DbUserDetails) AppApplication.getDatabaseHelper().getUserDetailsDao().queryForId(PrefUtils.getIntPreferences("USER_ID", 0));
            savePendingExpense.setUserDetails(existingUserDetails);
            savePendingExpense.setCorporate(isCorporate);
            // New or synced expenses are created or updated and reported as SAVE. An unsynced
            // expense is updated and reported as EDIT.
            if (isNewExpense || (expenseData != null && expenseData.isSynced())) {
                pendingExpenseDao.createOrUpdate(savePendingExpense);
                refreshListener.onRefreshOfflineExpenses(savePendingExpense, ExpenseActionType.SAVE);
            } else {
                UpdateBuilder<DbPendingExpense, Object> updateBuilder = pendingExpenseDao.updateBuilder();
                updateBuilder.where().eq("offline_id", expenseData.getOfflineId());
                pendingExpenseDao.update(savePendingExpense);
                refreshListener.onRefreshOfflineExpenses(savePendingExpense, ExpenseActionType.EDIT);
            }
            UtilsApp.notificationDialog(that, getString(R.string.alert_success), getString(R.string.alert_expense_saved_offline), "").show();
            closeFragment();
        } catch (Exception e) {
            e.printStackTrace();
            UtilsApp.notificationDialog(that, getString(R.string.alert_error), getString(R.string.alert_cannot_save_offline), "").show();
        }
    }

    /**
     * Empties the external cache directory, where captures land, and only logs a failure to do so.
     * When forced, it then reloads the home data and pops this screen.
     */
    private void closeFragment() {
        try {
            UtilsApp.cleanDirectory(that.getExternalCacheDir());
        } catch (IOException ioe) {
            Log.e("resetLocalData", that.getString(R.string.alert_error_couldnt_clean_cache_dir) + ioe.getMessage());
        }
        if (forceInchargeReload) {
            homeDataListener.onLoadHomeData();
        }
        AppCompatActivity activity = (AppCompatActivity) InchargePendingExpenseFragment.that;
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * With isInit false it flips isCorporate: true checks non-corporate and stores false. With
     * isInit true the pre-negation cancels that flip, so only the buttons change. For example,
     * isCorporate false becomes true, then the corporate branch checks non-corporate and stores
     * false again. The checked button is disabled so it cannot be re-tapped.
     */
    private void refreshExpenseTypeSelector(boolean isInit) {
        if (isInit) {
            isCorporate = !this.isCorporate;
        }
        if (isCorporate) {
            btnExpenseTypeNonCorporate.setTextColor(that.getResources().getColor(R.color.incharge_checked_text));
            btnExpenseTypeNonCorporate.setChecked(true);
            btnExpenseTypeNonCorporate.setEnabled(false);
            btnExpenseTypeCorporate.setEnabled(true);
            btnExpenseTypeCorporate.setTextColor(that.getResources().getColor(R.color.incharge_unchecked_text));
            btnExpenseTypeCorporate.setChecked(false);
            isCorporate = false;
            return;
        }
        btnExpenseTypeCorporate.setTextColor(that.getResources().getColor(R.color.incharge_checked_text));
        btnExpenseTypeCorporate.setChecked(true);
        btnExpenseTypeCorporate.setEnabled(false);
        btnExpenseTypeNonCorporate.setEnabled(true);
        btnExpenseTypeNonCorporate.setTextColor(that.getResources().getColor(R.color.incharge_unchecked_text));
        btnExpenseTypeNonCorporate.setChecked(false);
        isCorporate = true;
    }

    /**
     * The id comes from the field layout's tag and routes the next search. The old list and its
     * no-results view are hidden.
     */
    private void resetSuggestionAdapter(int fieldId) {
        mCustomLayoutContainer.mActiveFieldId = fieldId;
        mCustomLayoutContainer.suggestionListView.setVisibility(View.GONE);
        mCustomLayoutContainer.suggestionAdapter = null;
        mCustomLayoutContainer.suggestionNoResults.setVisibility(View.GONE);
    }

    /**
     * An empty query is sent as null. The group id queries expense groups. For any other id, if a
     * ledger field names it in linkedFieldId, that field's selected code filters the results. For
     * example, field A with linkedFieldId 7 supplies its code when field 7 is searched. Otherwise
     * no link is sent.
     */
    private void getFilteredResults(final int fieldId, String requestParam) {
        if (fieldDataRequest != null && !fieldDataRequest.isDisposed()) {
            fieldDataRequest.dispose();
        }
        if (requestParam == null || requestParam.isEmpty()) {
            requestParam = null;
        }
        final GeneralRequestListener<GeneralLedgerFieldValue[]> request = new GeneralRequestListener<GeneralLedgerFieldValue[]>() {
            public void onRequestSuccess(GeneralLedgerFieldValue[] data) {
                setupSuggestionAdapter(data);
                mCustomLayoutContainer.suggestionListView.setVisibility(View.VISIBLE);
            }

            public void onRequestFailure(Throwable throwable) {
                Log.e("GetGroupFielddData", "onRequestFailure");
                UtilsApp.processErrorResponse(that, throwable);
            }
        };
        final String selectedFilter = requestParam;
        fieldDataRequest = Observable.just(true)
                .flatMap(showProgress -> {
                    if (Integer.valueOf(fieldId).compareTo(GROUP_FIELD_TAG_ID) == 0) {
                        return (ApiClient.getApiService().getExpenseGroups(selectedFilter));
                    } else {
                        for (GeneralLedgerField field : mExpenseConfiguration.generalLedgerFields) {
                            if (Integer.valueOf(fieldId).compareTo(field.linkedFieldId) == 0 && field.bookTripField != null) {
                                String linkedId = field.bookTripField.mObj.getCode();
                                return (ApiClient.getApiService().getLedgerField(fieldId, selectedFilter, linkedId));
                            }
                        }
                        // No linked field found
                        return (ApiClient.getApiService().getLedgerField(fieldId, selectedFilter, null));
                    }
                })
                .compose(ApiClient.mySchedulers())
                .subscribe(data -> request.onRequestSuccess(data),
                        error -> request.onRequestFailure(error));
        addDisposable(fieldDataRequest);
    }

    /**
     * A null result gives an empty list. Picking an item marks the form modified and sets the
     * value on the active field. If that field names a linked field, the linked field is cleared
     * back to an empty value. The fragment back stack is then popped.
     */
    private void setupSuggestionAdapter(GeneralLedgerFieldValue[] data) {
        List<GeneralLedgerFieldValue> suggestions = new ArrayList<>();
        if (data != null) {
            suggestions = Arrays.asList(data);
        }
        SuggestionAdapter<GeneralLedgerFieldValue> adapter = new SuggestionAdapter(that, R.layout.textview_suggestion, suggestions, false, false, null);
        mCustomLayoutContainer.setAdapter(adapter);
        mCustomLayoutContainer.suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GeneralLedgerFieldValue selectedValue = (GeneralLedgerFieldValue) parent.getItemAtPosition(position);
                BookTripField selectedField;
                hasBeenModified = true;
                checkSubmitButtonEnabled();
                GeneralLedgerField selectedLedgerField = findFieldById(mCustomLayoutContainer.mActiveFieldId);
                if (selectedLedgerField != null && selectedLedgerField.bookTripField != null) {
                    selectedLedgerField.bookTripField.setData(selectedValue);
                    if (selectedLedgerField.linkedFieldId > 0) {
                        // Reset a linked field to the empty value a field without one starts with.
                        selectedField = findFieldById(selectedLedgerField.linkedFieldId).bookTripField;
                        if (selectedField != null) {
                            selectedField.resetField();
                            selectedField.setData(new GeneralLedgerFieldValue());
                        }
                    }
                }
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The group id returns the group field. Otherwise it searches the ledger fields by id and
     * returns null when nothing matches. Reference fields are not searched.
     */
    private GeneralLedgerField findFieldById(int fieldId) {
        if (Integer.valueOf(fieldId).compareTo(GROUP_FIELD_TAG_ID) == 0) {
            return mExpenseConfiguration.groupField;
        } else {
            for (GeneralLedgerField generalLedgerField : mExpenseConfiguration.generalLedgerFields) {
                if (Integer.valueOf(fieldId).compareTo(generalLedgerField.fieldId) == 0) {
                    return generalLedgerField;
                }
            }
        }
        return null;
    }

    public void setHomeRefreshListListener(InchargeRefreshListListener homeRefreshListListener) {
        this.homeRefreshListListener = homeRefreshListListener;
    }

    /**
     * The tag holds the field id, and the group field is measured from the optional section
     * instead of the custom-field container. The result adds the parent frame, section and field
     * offsets, less twice getDpFromPx(25). It is the target passed to LayoutAnimator.
     */
    private float getParentLayoutPositionY(View parentLayout) {
        float parentType = (Integer.valueOf((Integer)parentLayout.getTag()).compareTo(GROUP_FIELD_TAG_ID) == 0) ? mLayoutOptionalInformationOuter.getY() : mLayoutCustomFields.getY();
        return (mLayoutFieldsParent.getY() + parentType + (parentLayout.getY() - (2.f * UtilsApp.getDpFromPx(that, 25f))));
    }

    /**
     * Online, gaining focus animates the suggestion overlay to the field and points the search at
     * that field's id. Losing focus does nothing. Offline, it shows the offline dialog.
     */
    public void tripFieldClicked(View parentLayout, boolean hasFocus) {
        if (UtilsNetwork.isNetworkAvailable(that)) {
            if (hasFocus) {
                new LayoutAnimator(that, parentLayout, getParentLayoutPositionY(parentLayout), mCustomLayoutContainer).startAnimation();
                resetSuggestionAdapter((Integer)parentLayout.getTag());
            }
        } else {
            UtilsApp.notificationDialog(that, getString(R.string.book_trip_offline_title), getString(R.string.book_trip_offline), "").show();
        }
    }

    /**
     * These three list callbacks have no effect here. onRefreshList is the only refresh callback
     * this fragment acts on.
     */
    public void onRefreshSynData(DbPendingExpense expense, boolean DELETE) {
    }

    public void onRefreshOfflineExpenses(DbPendingExpense expense, ExpenseActionType action) {

    }

    public void onRefreshCallRejectItems() {

    }

    /**
     * After each change it marks the form modified. A mandatory field is restyled and its map
     * entry rewritten, which rechecks submit. A field that a photo can stand in for counts as
     * filled once a photo exists. A non-mandatory field just rechecks submit.
     */
    private class EditTextFieldWatcher implements TextWatcher {
        private final EditText mEditText;
        private final boolean mInvoiceIsPending;
        private final boolean mIsMandatory;

        public EditTextFieldWatcher(EditText editText, boolean invoiceIsPending, boolean isMandatory) {
            mEditText = editText;
            mInvoiceIsPending = invoiceIsPending;
            mIsMandatory = isMandatory;
        }

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            hasBeenModified = true;
            if (mIsMandatory) {
                boolean hasContent = BookTripField.setFieldStyling(mEditText, mFieldOriginalDrawable, mFieldMandatoryDrawable, mFieldOriginalTextColor, mFieldMandatoryTextColor);
                if (mInvoiceIsPending) {
                    if (expensePhotoRecyclerAdapter != null && expensePhotoRecyclerAdapter.getItemCount() > 1) {
                        BookTripField.setFieldStyling(mEditText, mFieldOriginalDrawable, mFieldOriginalDrawable, mFieldOriginalTextColor, mFieldOriginalTextColor);
                        hasContent = true;
                    }
                }
                mMandatoryViewMap.put(mEditText, hasContent);
            } else {
                checkSubmitButtonEnabled();
            }
        }
    }

    /**
     * Only put is overridden, so only put calls refresh the submit button. The fragment's code
     * writes to the map only through put.
     */
    private class MandatoryMap<K, V> extends HashMap<K, V> {

        @Override
        public V put(K key, V value) {
            V result = super.put(key, value);
            checkSubmitButtonEnabled();
            return result;
        }
    }

    /**
     * Text longer than the limit shows an alert and is cut to the first mMaximum characters, with
     * the caret at the end. For example, pasting 60 characters into the merchant field keeps 50.
     * The truncating setText re-enters this method at exactly the limit, which does not exceed it,
     * so the watcher does not loop.
     */
    private class MaximumTextWatcher implements TextWatcher {
        private final EditText mEditText;
        private final int mMaximum;

        public MaximumTextWatcher(EditText editText, int maximum) {
            this.mEditText = editText;
            this.mMaximum = maximum;
        }

        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > mMaximum) {
                UtilsApp.buildAlertDialog(that, "", getString(R.string.alert_maximum_characters)).show();
                mEditText.setText(s.subSequence(0, mMaximum));
                mEditText.setSelection(mMaximum);
            }
        }
    }
}
