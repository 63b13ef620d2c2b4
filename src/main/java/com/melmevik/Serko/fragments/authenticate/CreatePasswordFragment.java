/*
 * Lets the user type a new password twice and, when the entry is non-blank and both match, sends
 * it with the old password from the arguments. Online logins go to the travel-password endpoint
 * and Incharge logins to the in-charge one, and ChangePasswordListener handles the response or
 * error. Arguments must carry old_password and login_type, and the host must be a MainActivity. A
 * dialogOpened flag keeps the keyboard action and the Save button from validating again while the
 * error alert is up.
 */
package com.melmevik.Serko.fragments.authenticate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.api.Password;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.Fonts;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.ChangePasswordListener;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * A simple {@link Fragment} subclass
 */
public class CreatePasswordFragment extends BaseFragment
{
    protected Button btnSave;
    private EditText editPasswordA;
    private EditText editPasswordB;
    private Activity activity;
    private LoginType loginType;
    private String oldPassword;
    private boolean loginBoth;
    /**
     * Set at the start of every comparison and cleared either when validation passes or when the
     * alert is cancelled, so taps made while the alert is visible do nothing.
     */
    private boolean dialogOpened = false;

    public CreatePasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Create_New_Password", null);
        activity = getActivity();
        // The bundle is dereferenced without a check, so the fragment must be created with
        // arguments set.
        Bundle arguments = getArguments();

        oldPassword = arguments.getString("old_password");
        loginType = (LoginType)arguments.getSerializable("login_type");
        // Defaults to false and is forwarded only on the Online path.
        loginBoth = arguments.getBoolean("login_both", false);

        // The cast requires a MainActivity host; the skip menu item is hidden while creating a
        // password.
        if (((MainActivity) activity).menuSkip != null)
        {
            ((MainActivity) activity).menuSkip.setVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // mListener is used directly; it is set in onAttach, which runs before onStart.
        mListener.onShowActionBar(
                ((AppCompatActivity) activity).getSupportActionBar(), true, false,
                activity.getString(R.string.actionbar_create_new_password), R.color.actionbar_primary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_create_password, container, false);
        Fonts.decorateViews(view);
        editPasswordA = (EditText) view.findViewById(R.id.editPasswordA);
        editPasswordB = (EditText) view.findViewById(R.id.editPasswordB);
        btnSave = (Button) view.findViewById(R.id.btnSave);

        editPasswordB.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!dialogOpened) {
                    comparePassword(editPasswordA.getText(), editPasswordB.getText());
                }
                // Returning false lets the editor's default action also run after validation.
                return false;
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!dialogOpened) {
                    comparePassword(editPasswordA.getText(), editPasswordB.getText());
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        editPasswordA.requestFocus();
    }

    private void comparePassword(CharSequence passwordA, CharSequence passwordB)
    {
        String msg;
        dialogOpened = true;

        // Blankness is tested on the trimmed text, but equality is exact: "abc" and "abc" pass, "
        // " fails as empty, and "abc" versus "abc " fails as a mismatch.
        if(!passwordA.toString().trim().equals("") && passwordA.toString().equals(passwordB.toString()))
        {
            UtilsApp.hideSoftInput(activity, activity.getCurrentFocus());

            Password password = new Password();
            password.oldPassword = oldPassword;
            password.newPassword = passwordA.toString();

            AppApplication.ProgressbarVisible(true);
            // No alert is shown on this path, so the flag is cleared before the request starts.
            dialogOpened = false;

            if (loginType == LoginType.Online)
            {
                final ChangePasswordListener listener = new ChangePasswordListener(activity, loginType, loginBoth);

                // A zero-second timer starts the chain so the API call runs inside flatMap under
                // mySchedulers; the subscription is handed to the host through addDisposable.
                addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                        .flatMap(l -> ApiClient.getApiService().putTravelPassword(password))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)));
            }
            else if (loginType == LoginType.Incharge)
            {
                // In-charge requests always pass false for loginBoth; any other login type sends
                // nothing.
                final ChangePasswordListener listener = new ChangePasswordListener(activity, loginType, false);

                addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                        .flatMap(l -> ApiClient.getApiService().saveInchargePassword(password))
                        .compose(ApiClient.mySchedulers())
                        .subscribe(response -> listener.onRequestSuccess(response),
                                e -> listener.onRequestFailure(e)));
            }
        }
        else
        {
            // Blankness is checked first, so blank fields get the empty-password message even when
            // the two fields differ.
            if(passwordA.toString().trim().equals(""))
            {
                msg = activity.getString(R.string.alert_password_can_not_be_empty);
            }
            else
            {
                msg = activity.getString(R.string.alert_passwords_did_not_match);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.alert_oops));
            builder.setMessage(msg)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            dialogOpened = false;
                        }
                    })
                    .setPositiveButton(activity.getString(R.string.alert_ok),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // cancel invokes the OnCancelListener above, so both OK and
                                    // the back key reset dialogOpened.
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}
