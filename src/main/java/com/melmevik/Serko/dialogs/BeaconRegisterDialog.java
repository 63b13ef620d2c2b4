/*
 * Shows a full-screen, untitled dialog in which the user names a beacon and saves it to the
 * beacons table. The caller passes either a detected Estimote beacon, which becomes a new record,
 * or an existing record to rename, and a text watcher enables Save only while the input is
 * non-empty. Saving sets the name, creates or updates the row, hides the keyboard and dismisses
 * the dialog. The first beacon added to an empty table also brings up an alert explaining the
 * setup.
 */
package com.melmevik.Serko.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.estimote.sdk.Beacon;
import com.j256.ormlite.dao.Dao;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.database.model.DbBeacons;

import java.sql.SQLException;
import java.util.List;

public class BeaconRegisterDialog extends Dialog implements TextWatcher {
    private EditText mInputText;
    private ImageButton mClearButton, mCloseButton;
    private Button mSaveButton;
    /**
     * One setBeacon overload must be called before the user can press Save, because saveBeacon
     * writes through this record.
     */
    private DbBeacons mDbBeacon;

    public BeaconRegisterDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Blocks dismissal by touching outside; the back key is handled separately by
        // onBackPressed, which dismisses.
        setCancelable(false);
        setContentView(R.layout.dialog_beacon_register);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Opens the keyboard when the dialog appears; the dismiss listener switches the mode back
        // to hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mInputText = (EditText) findViewById(R.id.input_text);
        mInputText.addTextChangedListener(this);
        mInputText.requestFocus();
        
        mClearButton = (ImageButton) findViewById(R.id.btnClear);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged, which disables Save.
                mInputText.setText("");
                mClearButton.setVisibility(View.GONE);
            }
        });

        mCloseButton = (ImageButton) findViewById(R.id.btnClose);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilsApp.hideKeyboard(getContext(), mInputText);
                dismiss();
            }
        });

        mSaveButton = (Button) findViewById(R.id.btnSave);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBeacon();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any character, including a space, enables Save; saveBeacon then rejects names that are
        // blank after trimming.
        mClearButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
        mSaveButton.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Builds an active record from the beacon's key, UUID, major and minor without setting an id,
     * so saveData decides from the id whether it is new; the input text and button label are not
     * changed.
     */
    public void setBeacon(Beacon beacon) {
        mDbBeacon = new DbBeacons();
        mDbBeacon.setKey(DbBeacons.getBeaconKey(beacon));
        mDbBeacon.setUuid(beacon.getProximityUUID().toString());
        mDbBeacon.setMajor(beacon.getMajor());
        mDbBeacon.setMinor(beacon.getMinor());
        mDbBeacon.setActive(true);
    }

    /**
     * Fills the input with the record's name and labels the button Update when the id is non-zero,
     * Save otherwise; the views exist once the constructor has run.
     */
    public void setBeacon(DbBeacons dbBeacon) {
        mDbBeacon = dbBeacon;
        if(mInputText != null)
            mInputText.setText(mDbBeacon.getName());
        if(mSaveButton != null) {
            mSaveButton.setText((dbBeacon == null || dbBeacon.getId() == 0) ? R.string.btn_save : R.string.btn_update);
        }
    }

    private void saveBeacon() {
        String beaconName = mInputText.getText().toString();
        // A blank name does nothing and leaves the dialog open.
        if (beaconName.trim().length() == 0)
            return;

        // The name is stored as typed, with surrounding spaces kept.
        mDbBeacon.setName(beaconName);
        saveData(mDbBeacon);

        UtilsApp.hideKeyboard(getContext(), mInputText);
        dismiss();
    }

    private void saveData(DbBeacons dbBeacon) {
        boolean isNewBeacon = (dbBeacon.getId() == 0);
        int size = 0;
        try {
            Dao daoBeacons = AppApplication.getDatabaseHelper().getBeaconsDao();

            // The count is read before createOrUpdate, so it reflects only rows that existed
            // before this save.
            List<DbBeacons> dbBeaconList = daoBeacons.queryForAll();
            size = dbBeaconList.size();

            // Inserts when no row has this id and updates the matching row otherwise.
            daoBeacons.createOrUpdate(dbBeacon);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // First beacon registered: explain the setup to the user
            if(isNewBeacon && size == 0) {
                UtilsApp.buildAlertDialog(getContext(), "", getContext().getString(R.string.beacons_alert_setup))
                        .setNegativeButton(R.string.alert_ok, new CancelDialogClickListener())
                        .show();
            }
        }
    }
}
