/*
 * Shows the email and password login form for one login type (Online or Incharge, taken from the
 * fragment arguments) and drives both sign-in and the password-reset request. performRequest
 * checks the fields and calls ApiClient.login inside an Rx chain whose disposable goes to the base
 * fragment. The result reaches LoginRequestListener, which stores the token and service scope, for
 * Incharge ensures a local user row exists, and finally hands off to UtilsApp.updateProfile.
 * MainActivity.username is shared state: it prefills the email field, is overwritten with each
 * submitted email, and is read back on success to look up the local user.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.dao.Dao;
import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.requests.PasswordResetReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.database.model.DbUserDetails;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.sql.SQLException;

public class InchargeLoginFragment extends BaseFragment {
    private Activity activity;
    /**
     * True when the user picked the combined login; it keeps the skip menu item visible and delays
     * the profile action after an Online login.
     */
    private boolean loginBoth;
    private boolean loginHideBack;
    /**
     * Selects the layout, the reset endpoint and the scope saved on success; it stays null when no
     * arguments were passed.
     */
    private LoginType loginType;
    private Animation login_logo;
    private Animation fadein;
    private boolean dialogOpened = false;
    protected Button btnLogin;
    protected ImageView imgLogo;
    private EditText editEmail;
    private EditText editPassword;
    protected TextView textCant;
    protected LinearLayout loginForm;
    /**
     * Raw password from the last submitted attempt, passed to updateProfile once login succeeds.
     */
    private String oldPassword;
    protected Bundle payload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Login", null);
        activity = getActivity();
        login_logo = AnimationUtils.loadAnimation(this.activity, R.anim.login_logo);
        fadein = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in);
        // The form's fade-in waits 1400 ms after it is started, so it begins later than the logo
        // animation.
        fadein.setStartOffset(1400);

        payload = getArguments();
        if (payload != null) {
            loginBoth = payload.getBoolean("login_both");
            // A missing key defaults to false, so the back arrow shows unless the caller asks to
            // hide it.
            loginHideBack = payload.getBoolean("login_hide_back", false);
            loginType = (LoginType) payload.getSerializable("login_type");
        }
        ((MainActivity) activity).skipBtnReferencedFrom = loginType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView;
        // Each login type has its own layout; any other type, including null, returns no view at
        // all.
        if (loginType == LoginType.Online) {
            rootView = (ViewGroup) inflater.inflate(R.layout.incharge_login_sol, container, false);
        } else if (loginType == LoginType.Incharge) {
            rootView = (ViewGroup) inflater.inflate(R.layout.incharge_login_sic, container, false);
        } else {
            return null;
        }
        Fonts.decorateViews(rootView);

        imgLogo = (ImageView) rootView.findViewById(R.id.imgLogo);
        btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
        textCant = (TextView) rootView.findViewById(R.id.textCant);
        editEmail = (EditText) rootView.findViewById(R.id.editEmail);
        editPassword = (EditText) rootView.findViewById(R.id.editPassword);
        loginForm = (LinearLayout) rootView.findViewById(R.id.loginForm);
        // Prefills the email with the last name stored on the activity, which performRequest
        // updates on every attempt.
        editEmail.setText(((MainActivity) this.activity).username);
        editPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!dialogOpened)
                    performRequest(editEmail.getText(), v.getText());
                // Returning false leaves the IME action unconsumed, so the keyboard's default
                // handling still runs after the login request starts.
                return false;
            }
        });
        editEmail.setHintTextColor(getResources().getColor(R.color.login_input_hint));
        editPassword.setHintTextColor(getResources().getColor(R.color.login_input_hint));
        textCant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialogOpened) {
                    View v1 = LayoutInflater.from(activity).inflate(R.layout.dialog_field_update, null);
                    final EditText editText = (EditText) v1.findViewById(R.id.dialogEditText);
                    // The explanatory text differs by type; every type other than Incharge gets
                    // the Online wording.
                    String str_message = loginType == LoginType.Incharge ? activity.getString(R.string.alert_reset_password_incharge) : activity.getString(R.string.alert_reset_password_online);
                    editText.setHint(activity.getString(R.string.hint_email));
                    editText.setText(editEmail.getText());
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.alert_cant_login))
                            .setView(v1)
                            .setMessage(str_message)
                            .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                            .setPositiveButton(activity.getString(R.string.alert_submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only an empty field is rejected; a value of spaces passes
                                    // and is sent as typed.
                                    if (editText.getText().toString().isEmpty()) {
                                        Toast.makeText(activity, activity.getString(R.string.alert_enter_valid_email), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // only the first id of the pair is sent
                                        String deviceDetId = "YOUR_APP_ID_1;YOUR_APP_ID_2";
                                        // Splitting with limit -1 keeps trailing empty pieces, and
                                        // index 0 is the text before the first ';', or the whole
                                        // string when there is none.
                                        String device = deviceDetId.split("\\;", -1)[0];
                                        final PasswordResetReqObj reqObj = new PasswordResetReqObj(editText.getText().toString(), device);
                                        final PostListener listener = new PostListener(activity, Action.ACTION_RESET_PASSWORD);

                                        // Travel and incharge accounts reset through separate
                                        // endpoints; both results go to the same PostListener with
                                        // ACTION_RESET_PASSWORD.
                                        if (loginType ==LoginType.Online){
                                            Disposable disposable = Observable.just(true)
                                                    .flatMap(user -> ApiClient.getApiService().resetTravelPassword(reqObj))
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe(
                                                            result ->  listener.onRequestSuccess(result),
                                                            error ->   listener.onRequestFailure(error)
                                                    );

                                            addDisposable(disposable);
                                        }
                                        else if (loginType == LoginType.Incharge){
                                            Disposable disposable = Observable.just(true)
                                                    .flatMap(user -> ApiClient.getApiService().resetInchargePassword(reqObj))
                                                    .compose(ApiClient.mySchedulers())
                                                    .subscribe(
                                                            result ->   listener.onRequestSuccess(result),
                                                            error ->   listener.onRequestFailure(error)
                                                    );

                                            addDisposable(disposable);
                                        }

                                        // The progress indicator is turned on after the request is
                                        // queued and the dialog is closed straight away; the
                                        // PostListener callbacks handle the outcome.
                                        AppApplication.ProgressbarVisible(true);

                                        dialog.cancel();
                                    }
                                }
                            });

                    builder.create().show();
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialogOpened)
                    performRequest(editEmail.getText(), editPassword.getText());
            }
        });
        imgLogo.startAnimation(login_logo);
        loginForm.startAnimation(fadein);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        editEmail.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The two calls differ only in the third argument, which is false when loginHideBack is
        // set.
        if (loginHideBack)
            mListener.onShowActionBar(((AppCompatActivity) activity).getSupportActionBar(), true, false, "", R.color.transparent);
        else
            mListener.onShowActionBar(((AppCompatActivity) activity).getSupportActionBar(), true, true, "", R.color.transparent);
        // The skip item shows only for the combined login; the null check skips this while the
        // activity has no menu item.
        if (loginBoth) {
            if (((MainActivity) activity).menuSkip != null)
                ((MainActivity) activity).menuSkip.setVisible(true);
        } else {
            if (((MainActivity) activity).menuSkip != null)
                ((MainActivity) activity).menuSkip.setVisible(false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard of whichever view has focus so it does not stay up after leaving
        // the screen; nothing happens when no view is focused.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    private void performRequest(final CharSequence email, final CharSequence password) {
        // Trimming makes whitespace-only input count as empty, e.g. password "   " shows the
        // dialog, while " x " passes and is sent untrimmed.
        if (email.toString().trim().equals("") || password.toString().trim().equals("")) {
            UtilsApp.notificationDialog(activity, "", getString(R.string.alert_email_and_password_needed), getString(R.string.alert_close)).show();
        } else {
            // Saved before the call so the success handler can pass it to updateProfile.
            oldPassword = password.toString();
            AppApplication.ProgressbarVisible(true);
            final LoginRequestListener listener = new LoginRequestListener();
            // Starting from just(true) and flatMapping defers ApiClient.login until subscription;
            // success and failure both go to the one LoginRequestListener.
            Disposable disposable = Observable.just(true)
                    .flatMap(user -> ApiClient.login(email.toString(), password.toString(), loginType))
                    .compose(ApiClient.mySchedulers())
                    .subscribe(
                            result -> listener.onRequestSuccess(result),
                            error -> listener.onRequestFailure(error)
                    );

            addDisposable(disposable);
            ((MainActivity) activity).username = email;
        }
    }

    /**
     * Receives the login result; both callbacks rely on the fields captured when the request was
     * made.
     */
    private class LoginRequestListener {

        public void onRequestFailure(Throwable error) {
            Log.e(this.getClass().getName(), " onRequestFailure");
            AppApplication.ProgressbarVisible(false);
            // The progress indicator is turned off before UtilsApp.processErrorResponse reports
            // the error.
            UtilsApp.processErrorResponse(activity, error);
        }

        public void onRequestSuccess(Token result) {
            PrefUtils.saveToken(result);
            // The first successful login records its own type and clears the stored PIN; any later
            // login, while a scope is already saved, widens the scope to Both. E.g. Online then
            // Incharge leaves scope Both.
            if (PrefUtils.getServiceScope() == null) {
                PrefUtils.removePreferences("PIN");
                PrefUtils.saveServiceScope(loginType);
            } else {
                PrefUtils.saveServiceScope(LoginType.Both);
            }
            if (loginType == LoginType.Incharge) {

                String userName = ((MainActivity) activity).username.toString();

                try {
                    Dao<DbUserDetails, Object> dao = AppApplication.getDatabaseHelper().getUserDetailsDao();
                    DbUserDetails dbUserDetails = new DbUserDetails();
                    // Inserts a row only when no row has this user name, so repeated logins do not
                    // add duplicates.
                    if (dao.queryBuilder().where().eq("user_name", userName).countOf() == 0) {
                        dbUserDetails.setUserName(userName);
                        dao.createOrUpdate(dbUserDetails);

                    }
                    DbUserDetails dbUserDetails1 = dao.queryBuilder().where().eq("user_name", userName).queryForFirst();
                    if (dbUserDetails1 != null) {
                        // The row's id is saved as USER_ID; an SQLException is only printed, so
                        // the flow still continues to updateProfile.
                        PrefUtils.putPreferences("USER_ID", dbUserDetails1.getId());
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            PrefUtils.saveServiceCurrent(loginType);
            final Action action;
            // Only the Online step of a combined login uses the delayed profile action; every
            // other case uses ACTION_PROFILE_LOGIN.
            if (loginBoth && loginType == LoginType.Online)
                action = Action.ACTION_PROFILE_LOGIN_DELAYED;
            else
                action = Action.ACTION_PROFILE_LOGIN;

            // Hands the saved password and login type to the shared profile update, which takes
            // over after login.
            UtilsApp.updateProfile(activity, true, action, oldPassword, loginType);
        }
    }


}
