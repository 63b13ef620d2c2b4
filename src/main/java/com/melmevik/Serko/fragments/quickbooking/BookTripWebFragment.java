package com.melmevik.Serko.fragments.quickbooking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.melmevik.Serko.R;
import com.melmevik.Serko.api.TermsAndConditionsLink;
import com.melmevik.Serko.fragments.BaseFragment;

/**
 * Shows one terms and conditions link: its title in the action bar and its page in a web view.
 */
public class BookTripWebFragment extends BaseFragment {

  private ViewGroup mRootView;
  private WebView mWebView;

  private TermsAndConditionsLink mLink;

  public static BookTripWebFragment newInstance(TermsAndConditionsLink link) {
    Bundle args = new Bundle();
    args.putSerializable("link", link);
    BookTripWebFragment fragment = new BookTripWebFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mLink = (TermsAndConditionsLink) getArguments().getSerializable("link");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Requires a link supplied through newInstance.
    setTitleText(mLink.title);

    // The root view is built once and reused, so the page is loaded only the first time the view
    // is created.
    if (mRootView == null) {
      mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_book_trip_web, container, false);
      mWebView = mRootView.findViewById(R.id.webview);

      // Links followed inside the page stay in this view instead of opening a browser.
      mWebView.setWebViewClient(new WebViewClient());
      mWebView.loadUrl(mLink.uri);
    }

    return mRootView;
  }
}
