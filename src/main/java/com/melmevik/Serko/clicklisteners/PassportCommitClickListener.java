/*
 * Handles the confirm button of a passport dialog. It checks that the number field has text and
 * that all four picker buttons carry a tag, copies those values into a request, and sends it to
 * the server. With no existing passport the request is posted as a new one; otherwise it is put
 * against that passport's id. The call runs through RxJava on the schedulers from ApiClient, its
 * result goes to a Post or Put listener, and its Disposable is handed to the hosting activity, so
 * the activity passed in must be a BaseActivity.
 */
package com.melmevik.Serko.clicklisteners;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.api.Passport;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.requests.PassportReqObj;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.PostListener;
import com.melmevik.Serko.network.PutListener;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public class PassportCommitClickListener implements DialogInterface.OnClickListener {
    private Activity that;
    private Passport passport;
    private EditText passportNumber;
    /**
     * These four buttons hold their chosen key in their tag, as SingleChoiceClickListener sets it,
     * and their display text elsewhere; onClick reads only the tags.
     */
    private Button passportIssuing;
    private Button passportNationality;
    private Button passportIssued;
    private Button passportExpires;

    public PassportCommitClickListener(Activity activity, Passport passport, EditText passportNumber, Button passportIssuing, Button passportNationality, Button passportIssued, Button passportExpires) {
        that = activity;
        this.passport = passport;
        this.passportNumber = passportNumber;
        this.passportIssuing = passportIssuing;
        this.passportNationality = passportNationality;
        this.passportIssued = passportIssued;
        this.passportExpires = passportExpires;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PassportReqObj req = new PassportReqObj();

        // Any missing value stops here with a short toast and no request; the method returns
        // before dismiss is reached.
        if (passportNumber.getText().toString().equals("") ||
                passportIssuing.getTag() == null ||
                passportNationality.getTag() == null ||
                passportIssued.getTag() == null ||
                passportExpires.getTag() == null) {
            Toast.makeText(that, that.getString(R.string.passport_must_fill_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The number is sent exactly as typed, with no trimming, so a field holding only spaces
        // passes the check above.
        req.number = passportNumber.getText().toString();
        req.issuingCountryCode = passportIssuing.getTag().toString();
        req.nationalityCountryCode = passportNationality.getTag().toString();
        req.issued = passportIssued.getTag().toString();
        req.expires = passportExpires.getTag().toString();

        // Shown before either branch; nothing in this method hides it again.
        AppApplication.ProgressbarVisible(true);
        // No existing passport means a new one is added, otherwise the existing one is updated
        if (passport == null){
            PostListener postListener = new PostListener(that, Action.ACTION_PASSPORT_ADD);
            // The API call is created inside flatMap, so it is built when the chain is subscribed
            // rather than when this statement runs.
            Disposable d = Observable.just(true)
                    .flatMap(b -> {
                        return ApiClient.getApiService().postPassport(req);
                    })
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response1 -> postListener.onRequestSuccess(response1), error -> postListener.onRequestFailure(error));

            ((BaseActivity) that).addDisposable(d);
        }else{
            PutListener putListener = new PutListener(that, Action.ACTION_PASSPORT_UPDATE, false);
            Disposable d = Observable.just(true)
                    .flatMap(b -> {
                        return ApiClient.getApiService().putPassport(passport.id, req);
                    })
                    .compose(ApiClient.mySchedulers())
                    .subscribe(response1 -> putListener.onRequestSuccess(response1), error -> putListener.onRequestFailure(error));

            ((BaseActivity) that).addDisposable(d);
        }
        // Dismissed right after subscribing, without waiting for the server's answer.
        dialogInterface.dismiss();
    }

}
