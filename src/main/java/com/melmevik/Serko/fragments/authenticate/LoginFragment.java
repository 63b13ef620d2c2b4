/*
 * Shows the online login screen: an email and password form with a logo animation, a sign-in
 * action and a password-reset dialog. The Login button and the password field's editor action both
 * call performRequest. performRequest checks that neither field is blank, remembers the password
 * and starts the login call on ApiClient. The result goes to LoginRequestListener, which stores
 * the token and login type and then updates the profile with the remembered password. The reset
 * dialog sends the entered email to the reset endpoint through a PostListener, and each
 * subscription is handed to addDisposable.
 */
package com.melmevik.Serko.fragments.authenticate;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.api.requests.PasswordResetReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.data.model.Token;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.util.PrefUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class LoginFragment extends BaseFragment {
    private Activity activity;
    private ViewGroup rootView;

    private EditText editEmail, editPassword;
    /**
     * Password of the last submitted login, kept so LoginRequestListener can pass it to
     * UtilsApp.updateProfile after the token arrives.
     */
    private String oldPassword;
    protected Button btnLogin;
    protected TextView textCant;
    private Animation fadein, login_logo;
    protected ImageView imgLogo;
    protected LinearLayout loginForm;
    private boolean dialogOpened = false;
    /**
     * Fragment arguments, read once in onCreate; getArguments returns null when none were
     * supplied.
     */
    protected Bundle payload;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Login",null);
        // This is an instance field, so each fragment keeps its own activity and its
        // callbacks use that activity.
        activity = getActivity();
        login_logo = AnimationUtils.loadAnimation(activity, R.anim.login_logo);
        fadein = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        // Delays the form's fade-in by 1400 ms after it is started in onCreateView, so the form
        // appears after the logo animation has begun.
        fadein.setStartOffset(1400);

        payload = getArguments();
    }

    @Override
    public void onStart() {
        super.onStart();
        {
            // Runs on every start, not just the first, so the action bar call and
            // UtilsApp.resetLocalData repeat whenever the fragment comes back to the foreground.
            mListener.onShowActionBar(((AppCompatActivity)activity).getSupportActionBar(), false, false, "", 0);
            UtilsApp.resetLocalData(activity);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once. On later calls, such as a return from the back
        // stack, the cached rootView is returned with its listeners, and the animations do not
        // replay.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);

            Fonts.decorateViews(rootView);

            imgLogo     = (ImageView) rootView.findViewById(R.id.imgLogo);
            btnLogin    = (Button)    rootView.findViewById(R.id.btnLogin);
            textCant    = (TextView)  rootView.findViewById(R.id.textCant);
            editEmail   = (EditText)  rootView.findViewById(R.id.editEmail);
            editPassword = (EditText) rootView.findViewById(R.id.editPassword);
            loginForm   = (LinearLayout)rootView.findViewById(R.id.loginForm);

            // Any editor action on the password field, such as the keyboard's done key, submits
            // the current email and this field's text. Returning false lets the system's default
            // handling still run.
            editPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (!dialogOpened) {
                        performRequest(editEmail.getText(), v.getText());
                    }
                    return false;
                }
            });

            editEmail.setHintTextColor(getResources().getColor(R.color.login_input_hint));
            editPassword.setHintTextColor(getResources().getColor(R.color.login_input_hint));

            textCant.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!dialogOpened) {
                        final LayoutInflater li = LayoutInflater.from(activity);
                        View dialogView = li.inflate(R.layout.dialog_field_update, null);
                        final EditText editText = (EditText) dialogView.findViewById(R.id.dialogEditText);
                        editText.setHint(activity.getString(R.string.hint_email));
                        // Prefills the reset dialog with whatever is in the login email field.
                        editText.setText(editEmail.getText());

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.alert_cant_login))
                                .setView(dialogView)
                                .setMessage(activity.getString(R.string.alert_reset_password_online))
                                .setNegativeButton(activity.getString(R.string.alert_cancel), new CancelDialogClickListener())
                                .setPositiveButton(activity.getString(R.string.alert_submit), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only a completely empty field is rejected; the text is
                                        // not trimmed or checked for email format here.
                                        if (editText.getText().toString().isEmpty()) {
                                            Toast.makeText(activity, activity.getString(R.string.alert_enter_valid_email), Toast.LENGTH_SHORT).show();
                                        } else {
                                            String keys = "YOUR_API_KEY;YOUR_SECONDARY_API_KEY";
                                            // Splitting on the escaped ';' and taking index 0
                                            // picks the first key in the list; the -1 limit only
                                            // affects trailing entries, not index 0.
                                            String apiKey = keys.split("\\;", -1)[0];
                                            AppApplication.ProgressbarVisible(true);
                                            PasswordResetReqObj obj = new PasswordResetReqObj(editText.getText().toString(), apiKey);
                                            PostListener listener = new PostListener(activity, Action.ACTION_RESET_PASSWORD);
                                            // just(true).flatMap builds the reset request only
                                            // when subscribed. compose applies
                                            // ApiClient.mySchedulers(), and both the response and
                                            // any error go to the PostListener created for
                                            // ACTION_RESET_PASSWORD.
                                            Disposable d = Observable.just(true)
                                                .flatMap(it -> ApiClient.getApiService().resetTravelPassword(obj))
                                                .compose(ApiClient.mySchedulers())
                                                .subscribe(response -> listener.onRequestSuccess(response), throwable -> listener.onRequestFailure(throwable));
                                            addDisposable(d);
                                            // The dialog closes right after the request is
                                            // started, without waiting for its response.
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
                    if (!dialogOpened) {
                        performRequest(editEmail.getText(), editPassword.getText());
                    }
                }
            });

            // Both animations start together; the form's 1400 ms start offset staggers it behind
            // the logo.
            imgLogo.startAnimation(login_logo);
            loginForm.startAnimation(fadein);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focuses the email field once the host activity exists, so typing starts there.
        editEmail.requestFocus();
    }

    private void performRequest(CharSequence userName, CharSequence passWord) {
        // Both values are trimmed only for this check: whitespace-only input such as "  " shows
        // the required-fields dialog, while untrimmed values are what get sent.
        if (userName.toString().trim().equals("") || passWord.toString().trim().equals("")) {
            UtilsApp.notificationDialog(activity, "", getString(R.string.alert_email_and_password_needed), getString(R.string.alert_close)).show();
        } else {
            // invokes the web service
            oldPassword = passWord.toString();
            AppApplication.ProgressbarVisible(true);
            LoginRequestListener listener = new LoginRequestListener();
            // flatMap from just(true) creates the login Observable only when subscribed, and the
            // token or the error is handed to the LoginRequestListener built just above.
            Disposable d = Observable.just(true)
                    .flatMap(it -> ApiClient.login(userName.toString(), passWord.toString(), LoginType.Online))
                    .compose(ApiClient.mySchedulers())
                    .subscribe(token -> listener.onRequestSuccess(token), throwable -> listener.onRequestFailure(throwable));
            // Hands the subscription to BaseFragment.addDisposable rather than keeping it in this
            // class.
            addDisposable(d);
        }
    }

    /**
     * Inner class, so it reads the fragment's oldPassword and the fragment's activity at callback
     * time.
     */
    private class LoginRequestListener {

        public void onRequestFailure(Throwable t) {
            Log.e(getClass().getName(), " onRequestFailure");
            // Hides the progress shown in performRequest before the error is passed to
            // UtilsApp.processErrorResponse.
            AppApplication.ProgressbarVisible(false);
            UtilsApp.processErrorResponse(activity, t);
        }

        public void onRequestSuccess(Token response) {
            Token tokenObj = response;

            // Saves the token, removes the stored PIN preference and records Online as both
            // current service and scope, all before the profile update.
            PrefUtils.saveToken(tokenObj);
            PrefUtils.removePreferences("PIN");
            PrefUtils.saveServiceCurrent(LoginType.Online);
            PrefUtils.saveServiceScope(LoginType.Online);

            // Hands the profile update the submitted password, tagged ACTION_PROFILE_LOGIN with
            // the Online login type.
            UtilsApp.updateProfile(activity, true, Action.ACTION_PROFILE_LOGIN, oldPassword, LoginType.Online);
        }
    }

}
