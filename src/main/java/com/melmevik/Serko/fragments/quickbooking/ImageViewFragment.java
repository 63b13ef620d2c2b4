/*
 * Shows a swipeable gallery of image URLs that opens at a given index. newInstance packs the URLs,
 * a placeholder drawable resource id and the start index, and onCreate reads them back.
 * onCreateView builds a ViewPager backed by the inner PhotoAdapter, plus a page indicator sized to
 * the number of URLs. On each page change the fragment updates the one-based title and the
 * indicator.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.widget.ImageViewEx;
import com.melmevik.Serko.widget.pageindicator.PageIndicatorView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
    private int mImageHolder;
    private int mImagePosition;
    private List<String> mImageUrls;
    private PageIndicatorView mPageIndicator;
    private PhotoAdapter mPagerAdapter;
    private Drawable mPlaceHolder;
    private ViewGroup mRootView;
    private ViewPager mViewPager;

    /**
     * The list is copied into an ArrayList because putSerializable needs a Serializable value and
     * a plain List need not be one; the caller's list is not changed.
     */
    public static Fragment newInstance(List<String> imageUrls, int imageHolder, int imagePosition) {
        final Bundle args = new Bundle();
        args.putSerializable("image_list", new ArrayList<>(imageUrls));
        args.putInt("image_holder", imageHolder);
        args.putInt("image_position", imagePosition);
        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mImageUrls = (List<String>) getArguments().getSerializable("image_list");
            mImageHolder = getArguments().getInt("image_holder");
            mImagePosition = getArguments().getInt("image_position");
            // imageHolder must be a drawable resource id. The drawable is loaded once here and
            // used as the placeholder for every page.
            mPlaceHolder = ContextCompat.getDrawable(getActivity(), mImageHolder);
        }
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once and reused on view re-creation, so the pager, its adapter and its cached page
        // views are kept.
        if (this.mRootView == null) {
            this.mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_imave_view, container, false);

            mViewPager = (ViewPager) this.mRootView.findViewById(R.id.viewpager);
            mPageIndicator = (PageIndicatorView) this.mRootView.findViewById(R.id.page_indicator);

            mPageIndicator.setSize(mImageUrls.size());

            setUpViewPager();
        }
        return this.mRootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is one-based: index 0 shows Image 1.
        setTitleText("Image " + (mImagePosition + 1));
        super.onViewCreated(view, savedInstanceState);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Keeps the title and indicator in step with swipes. mImagePosition is overwritten so that a
     * later onViewCreated titles the page now shown.
     */
    public void onPageSelected(int position) {
        mImagePosition = position;
        setTitleText("Image " + (mImagePosition + 1));
        mPageIndicator.setCurrentPage(position);
    }

    /**
     * The start index is applied only after the adapter is set, because setCurrentItem needs the
     * pages to exist.
     */
    private void setUpViewPager() {
        mPagerAdapter = new PhotoAdapter(getActivity());
        mPagerAdapter.setData(mImageUrls);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mImagePosition);
    }

    /**
     * Pager adapter that keeps its own copy of the URL list and caches one ImageViewEx per
     * position, so a page that is destroyed and later instantiated again reuses its view instead
     * of reloading the image.
     */
    final class PhotoAdapter extends PagerAdapter {
        private static final boolean DEBUG = false;
        private static final String TAG = "PhotoAdapter";
        private List<View> mViews = new LinkedList<>();
        private List<String> mImageUrls = new LinkedList<>();
        private int mCurrentItem = 0;
        private final Context mContext;

        public PhotoAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Only detaches the view from the pager; it stays in mViews for instantiateItem to reuse.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void finishUpdate(ViewGroup container) {
        }

        public int getCount() {
            return this.mImageUrls.size();
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity check is enough.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public Parcelable saveState() {
            return super.saveState();
        }

        public void startUpdate(ViewGroup container) {
        }

        /**
         * Looks up the cached view for this position and creates and loads a new one only on a
         * miss.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            View frameLayout = mViews.size() > position ? (View) this.mViews.get(position) : null;
            if (frameLayout == null) {
                frameLayout = new ImageViewEx(this.mContext);
                ((View) frameLayout).setBackgroundColor(-16777216);
                String url = getItem(position);

                // An empty URL skips Picasso and shows the placeholder directly. Otherwise Picasso
                // shows the placeholder until the image loads.
                if(!UtilsText.isEmpty(url)){
                    Picasso.get().load(url).placeholder(mPlaceHolder).into(((ImageViewEx)frameLayout));
                }else{
                    ((ImageViewEx)frameLayout).setImageDrawable(mPlaceHolder);
                }

                // Pads the cache with nulls so that set can index the position. With two cached
                // views and position 4, three nulls are added (sizes 3, 4, 5), and index 4 is then
                // replaced.
                while (this.mViews.size() <= position) {
                    this.mViews.add(null);
                }
                this.mViews.set(position, frameLayout);
            }
            container.addView(frameLayout);
            return frameLayout;
        }

        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
            }
            this.mCurrentItem = position;
        }

        /**
         * Replaces the adapter's list with a copy of the given URLs and tells the pager to refresh
         * its page count.
         */
        public void setData(List<String> imageUrls) {
            this.mImageUrls.clear();
            this.mImageUrls.addAll(imageUrls);
            notifyDataSetChanged();
        }

        /**
         * Indexes the adapter's own list directly; the pager asks only for positions from 0 to
         * getCount() - 1.
         */
        public String getItem(int position) {
            return this.mImageUrls.get(position);
        }
    }
}
