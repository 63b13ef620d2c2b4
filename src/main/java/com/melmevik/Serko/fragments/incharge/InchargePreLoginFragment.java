/*
 * Entry screen that lets the user pick Online, Incharge or combined login and opens
 * InchargeLoginFragment set up for that choice. Each onStart resets local data through UtilsApp,
 * and onResume sets the action bar for this screen. The view is inflated once and cached, so
 * returning to this fragment reuses the same buttons and listeners. onClick turns the pressed
 * button into arguments and a preferSOLHomePage flag before replacing this fragment.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;

public class InchargePreLoginFragment extends BaseFragment implements View.OnClickListener {
    private Activity activity;
    private Animation login_logo;
    private Animation fadein;
    protected Button btnLoginOnline;
    protected Button btnLoginIncharge;
    protected Button btnLoginBoth;
    protected ImageView imgLogo;
    protected LinearLayout loginForm;
    private ViewGroup rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Login",null);
        activity = getActivity();
        login_logo = AnimationUtils.loadAnimation(this.activity, R.anim.login_logo);
        fadein = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in);
        // The form's fade-in waits 1400 ms after it is started, so it begins later than the logo
        // animation.
        fadein.setStartOffset(1400);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the login form, so no earlier session data
        // stays behind while the user chooses again.
        UtilsApp.resetLocalData(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the login form, this call passes false as the second and third arguments.
        mListener.onShowActionBar(((AppCompatActivity) this.activity).getSupportActionBar(), false, false, "", R.color.transparent);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached rootView is returned on later calls, so inflation, listener setup and the
        // intro animations happen only once per fragment instance.
        if(rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.app_login_main, container, false);
            imgLogo = (ImageView) rootView.findViewById(R.id.imgLogo);
            btnLoginOnline = (Button) rootView.findViewById(R.id.btn_login_online);
            btnLoginIncharge = (Button) rootView.findViewById(R.id.btn_login_incharge);
            btnLoginBoth = (Button) rootView.findViewById(R.id.btn_login_both);
            loginForm = (LinearLayout) rootView.findViewById(R.id.loginForm);
            btnLoginOnline.setOnClickListener(this);
            btnLoginIncharge.setOnClickListener(this);
            btnLoginBoth.setOnClickListener(this);

            imgLogo.startAnimation(login_logo);
            loginForm.startAnimation(fadein);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        // A fresh login fragment is built on each click, with its arguments filled by the switch
        // below.
        final InchargeLoginFragment fragment = new InchargeLoginFragment();
        Bundle args = new Bundle();
        switch (v.getId()) {
            // The combined choice starts with the Online form and sets preferSOLHomePage; the two
            // single choices clear that flag.
            case R.id.btn_login_both:
                args.putBoolean("login_both", true);
                args.putSerializable("login_type", LoginType.Online);
                AppApplication.preferSOLHomePage = true;
                break;
            case R.id.btn_login_incharge:
                args.putBoolean("login_both", false);
                args.putSerializable("login_type", LoginType.Incharge);
                AppApplication.preferSOLHomePage = false;
                break;
            case R.id.btn_login_online:
                args.putBoolean("login_both", false);
                args.putSerializable("login_type", LoginType.Online);
                AppApplication.preferSOLHomePage = false;
                break;
            default:
                // Clicks from any other view do nothing and open no fragment.
                return;

        }
        fragment.setArguments(args);
        replaceFragment(fragment, null, true, true);
    }




}
