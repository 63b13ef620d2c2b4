/*
 * One page of a subscription pager. The caller sets the public fields before the view is built.
 * onCreateView adds a square image, sized to 90% of the screen width, centred in the image holder,
 * then shows either the purchased panel or the price panel. For example, a 1080 px wide screen
 * gives a 972 by 972 px image.
 */
package com.melmevik.Serko.fragments.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmevik.Serko.R;

public class SubscriptionScreensFragment extends Fragment {
    private FrameLayout layout;
    /**
     * Drawable resource shown in the square image.
     */
    public int imageReference;
    /**
     * Price text. It is displayed only when non-null and the user is not already subscribed.
     */
    public String price;
    public boolean alreadyPremiumSubscriber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's own layout_ attributes are ignored, and
        // the pager supplies the layout params.
        layout = (FrameLayout) inflater.inflate(R.layout.viewpager_subscription_item, null);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int images_full_width = (int) (screenWidth*0.9);
        ImageView iview_full = new ImageView(getActivity());

        iview_full.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iview_full.setImageResource(imageReference);
        iview_full.setAdjustViewBounds(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(images_full_width, images_full_width);
        //Ensure centering
        params.gravity = Gravity.CENTER;
        iview_full.setLayoutParams(params);
        FrameLayout image_holder = (FrameLayout) layout.findViewById(R.id.premium_image_holder);
        image_holder.addView(iview_full);

        // Subscriber: purchased panel shown, info hidden. Non-subscriber with a price: info panel
        // shown with that price. Non-subscriber with a null price: both panels hidden.
        layout.findViewById(R.id.premium_purchased_layout).setVisibility(alreadyPremiumSubscriber? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.premium_info_layout).setVisibility(alreadyPremiumSubscriber || price == null ? View.GONE : View.VISIBLE);
        if (!alreadyPremiumSubscriber && price != null)
            ((TextView)layout.findViewById(R.id.premium_price)).setText(price);

        return layout;
    }
}
