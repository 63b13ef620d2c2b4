/*
 * Pre-login landing screen. It inflates the login layout once and keeps it in rootView, so
 * returning to the fragment reuses the same views. It animates the logo, fades in the form, and
 * offers two actions. The online login button replaces this fragment with an InchargeLoginFragment
 * set up for LoginType.Online, and the sign-up button opens WebviewActivity on the sign-up URL.
 * Each onStart calls UtilsApp.resetLocalData, and each onResume asks the listener to hide the
 * action bar, passing R.color.transparent.
 */
package com.melmevik.Serko.fragments.main;

import android.app.Activity;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.WebviewActivity;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.fragments.incharge.InchargeLoginFragment;

public class SerkoTravelPreLoginFragment extends BaseFragment 
{
    private ViewGroup rootView;
    private Activity that;
    protected ImageView imgLogo;
    protected Button btnLoginOnline;
    protected Button btnSignUp;
    protected LinearLayout loginForm;
    
    private Animation login_logo;
    private Animation fadein;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentScreen("Login", null);
        that = getActivity();
        login_logo = AnimationUtils.loadAnimation(that, R.anim.login_logo);
        fadein = AnimationUtils.loadAnimation(that, R.anim.fade_in);
        // The form's fade-in starts 1400 ms after the logo animation, since both are started
        // together in onCreateView.
        fadein.setStartOffset(1400);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        UtilsApp.resetLocalData(that);
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onShowActionBar(((AppCompatActivity)that).getSupportActionBar(), false, false, "", R.color.transparent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated only once per fragment instance. Later calls return the cached
        // view, so listeners and entry animations are not set up again.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.app_login_main, container, false);

            imgLogo = (ImageView) rootView.findViewById(R.id.imgLogo);
            btnLoginOnline = (Button) rootView.findViewById(R.id.btn_login_online);
            btnSignUp = (Button) rootView.findViewById(R.id.btn_login_both);
            loginForm = (LinearLayout) rootView.findViewById(R.id.loginForm);
            btnLoginOnline.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Fragment fragment = new InchargeLoginFragment();
                    Bundle bd = new Bundle();
                    // The login fragment receives login_both false and the Online login type, and
                    // preferSOLHomePage is cleared before the fragment is replaced.
                    bd.putBoolean("login_both", false);
                    bd.putSerializable("login_type", LoginType.Online);
                                 
                    fragment.setArguments(bd);
                    AppApplication.preferSOLHomePage = false;
                    replaceFragment(fragment, null, true, true);
                }
            });
            
            //this is where we jump to the signup web page
            btnSignUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The sign-up page opens in WebviewActivity with its URL and title from string
                    // resources and override_url_loading set to false.
                    Intent intent = new Intent(that,WebviewActivity.class);
                    intent.putExtra("url",that.getString(R.string.url_sign_up));
                    intent.putExtra("title_text",that.getString(R.string.title_sign_up));
                    intent.putExtra("override_url_loading",false);
                    that.startActivity(intent);
                }
            });

            // Set Animation - login logo & login form
            imgLogo.startAnimation(login_logo);
            loginForm.startAnimation(fadein);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
}
