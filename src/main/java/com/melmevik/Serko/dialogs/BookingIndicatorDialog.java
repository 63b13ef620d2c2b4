/*
 * Shows a full-screen, untitled loading dialog with an animated indicator, an optional message and
 * description, and a close button for stopping a booking search. Setters called before onCreate
 * store their values in fields, and onCreate applies them once the views exist; later calls write
 * to the views directly. The indicator starts when the dialog is shown and is cancelled on
 * dismiss. When cancelable, back or close asks for confirmation, after which stopProcessing ends
 * the shared pull-to-refresh, clears a travel activity's subscriptions, reports elapsed search
 * time and dismisses.
 */
package com.melmevik.Serko.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.BaseActivity;
import com.melmevik.Serko.activities.TravelActivity;
import com.melmevik.Serko.api.requests.AnalyticsReqObj;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.widget.indicator.IndicatorStyle;
import com.melmevik.Serko.widget.indicator.IndicatorView;

import org.joda.time.DateTime;

public class BookingIndicatorDialog extends AlertDialog {
    /**
     * Kept alongside the Dialog's own flag because onBackPressed and the close button read it.
     */
    private boolean mCancelable;
    private IndicatorStyle mIndicatorStyle = IndicatorStyle.STYLE_5_BALL_PULSE;
    private CharSequence mMessage;

    private RelativeLayout mBodyLayout;
    private ImageButton mCloseButton;
    private IndicatorView mIndicatorView;
    private TextView mDescriptionView, mMessageView;
    private View mDecor;
    /**
     * Pending decor visibility; its default 0 equals View.VISIBLE, so the window shows if this is
     * never set.
     */
    private int mVisibility;
    private CharSequence mDescription;
    /**
     * Replaced through setParamsGA; without that call the timing is taken from a fresh default
     * object.
     */
    private AnalyticsReqObj mAnalyticsReqObj = new AnalyticsReqObj();

    public BookingIndicatorDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed(){
        // When not cancelable the back key does nothing, since super.onBackPressed is never
        // called.
        if(mCancelable) {
            Context context = getContext();
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.alert_stop_processing))
                    .setMessage(context.getString(R.string.alert_stop_this_request))
                    .setNegativeButton(context.getString(R.string.alert_cancel), new CancelDialogClickListener())
                    .setPositiveButton(context.getString(R.string.alert_stop), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the confirmation first, then stops the work and dismisses
                            // this dialog.
                            dialog.cancel();
                            stopProcessing();
                        }
                    })
                    .show();
        }
    }

    private void stopProcessing() {
        // Static, application-wide reference, completed only while it is refreshing.
        if(AppApplication.mPullToRefreshLayout != null && AppApplication.mPullToRefreshLayout.isRefreshing()) {
            AppApplication.mPullToRefreshLayout.setRefreshComplete();
        }

        Activity ownerActivity = getOwnerActivity();
        // Only a TravelActivity owner has its requests cleared; the owner is the Activity the
        // dialog was created with or one set through setOwnerActivity.
        if(ownerActivity instanceof TravelActivity) {
            BaseActivity baseActivity = (BaseActivity) ownerActivity;
            baseActivity.clearCompositeDisposable();
            baseActivity.tripDataQueue(ownerActivity, -1000, "IndicatorDialog stopProcessing");
        }

        DateTime startDate = new DateTime(mAnalyticsReqObj.startDateTimeUtc);
        DateTime finishDate = new DateTime();
        // Integer division of the elapsed milliseconds by 1000 drops the remainder, so 12,345 ms
        // is reported as 12 seconds.
        int msTime = (int) (finishDate.getMillis() - startDate.getMillis());
        long time = msTime / 1000;
        UtilsApp.trackGAEvent("Mobile_Booking", "Search_Cancelled", mAnalyticsReqObj.activityId, time);

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_indicator);
        getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mDecor = getWindow().getDecorView();
        // Applies a visibility requested through setVisibility before the dialog was created.
        mDecor.setVisibility(mVisibility);

        mBodyLayout = (RelativeLayout) findViewById(R.id.body);
        mMessageView = (TextView) findViewById(R.id.message);
        mCloseButton = (ImageButton) findViewById(R.id.close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the back key's path, so the close button also asks for confirmation
                // first.
                onBackPressed();
            }
        });
        // Reflects any setCancelable call made before creation.
        mCloseButton.setVisibility(mCancelable ? View.VISIBLE : View.GONE);

        mIndicatorView = (IndicatorView) findViewById(R.id.indicator);

        mDescriptionView = (TextView) findViewById(R.id.description);

        // Restores the style, description and message that setters saved while the views did not
        // yet exist.
        if (mIndicatorStyle != null)
            setIndicatorStyle(mIndicatorStyle);
        // Called even when the description is null, so its view is hidden if none was given.
        setDescription(mDescription);
        if (mMessage != null)
            setMessage(mMessage);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != mIndicatorView) {
                    mIndicatorView.cancel();
                }
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (null != mIndicatorView) {
                    mIndicatorView.start();
                }
            }
        });
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelable = cancelable;
        // Before onCreate the button does not exist yet, and onCreate applies mCancelable then.
        if(mCloseButton != null)
            mCloseButton.setVisibility(mCancelable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMessage(CharSequence message) {
        if (null != mMessageView) {
            mMessageView.setText(message);
        } else {
            mMessage = message;
        }
    }

    /**
     * mBodyLayout is assigned only in onCreate, so both setView overloads must be called after the
     * dialog has been created.
     */
    @Override
    public void setView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mBodyLayout.addView(view, params);
    }

    @Override
    public void setView(View view, int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(left, top, right, bottom);
        mBodyLayout.addView(view, params);
    }

    public void setIndicatorStyle(IndicatorStyle style) {
        if (null != mIndicatorView)
            mIndicatorView.setIndicatorStyle(style);
        else
            mIndicatorStyle = style;
    }

    public void setDescription(CharSequence description) {
        if (null != mDescriptionView) {
            mDescriptionView.setText(description);
            // A null description hides the view instead of showing empty text.
            mDescriptionView.setVisibility(description != null ? View.VISIBLE : View.GONE);
        } else {
            mDescription = description;
        }
    }

    /**
     * Resolves a string resource id through the dialog's context.
     */
    public void setDescription(int id) {
        setDescription(getContext().getString(id));
    }

    public void setParamsGA(AnalyticsReqObj analyticsReqObj) {
        mAnalyticsReqObj = analyticsReqObj;
    }

    /**
     * Set the Visibility of a View, not the Dialog
     */
    public void setVisibility(int visibility) {
        if(mDecor != null)
            mDecor.setVisibility(visibility);
        else
            mVisibility = visibility;
    }
}
