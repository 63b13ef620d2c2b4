/*
 * A compound view that inflates a labelled input field above a list of suggestions and filters the
 * list as the user types. Each change in the field reaches onTextChanged, which records the text.
 * Once setAdapter has supplied an adapter, onTextChanged sends the query to the adapter's filter,
 * either at once or after a 250 ms pause for asynchronous filters. The filter is also given the
 * label and no-results text views. The children's saved state is nested in a bundle stored under
 * this view's own id.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionAdapter;
import com.melmevik.Serko.core.UtilsApp;

public class SuggestionListView extends LinearLayout implements TextWatcher {

  private static final String KEY = "suggestion_list_view";

  public SuggestionListView(Context context) {
    this(context, null);
  }

  public SuggestionListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SuggestionListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs, defStyle);
  }

  @Override
  protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    // Children save into a private array rather than the shared container. Every instance inflates
    // the same layout and so repeats its child ids; this keeps instances from overwriting each
    // other's state. The whole array is stored once under this view's id.
    final SparseArray<Parcelable> childrenStates = new SparseArray<>();
    super.dispatchSaveInstanceState(childrenStates);
    final Bundle bundle = new Bundle();
    bundle.putSparseParcelableArray(KEY, childrenStates);
    container.put(getId(), bundle);
  }

  @Override
  protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    // Reads back the bundle written under this view's id and gives the children only the nested
    // array, mirroring dispatchSaveInstanceState.
    final Bundle bundle = (Bundle) container.get(getId());
    final SparseArray<Parcelable> childrenStates = bundle.getSparseParcelableArray(KEY);
    super.dispatchRestoreInstanceState(childrenStates);
  }

  private View mRootView;

  private TextView mSuggestionTextLabel;
  private TextView mSuggestionNoResults;
  private ListView mListView;
  private BookTripFieldView mSuggestionField;

  private Mode mInputMode = Mode.EDIT;
  private CharSequence mTitleText;
  private CharSequence mHintText;
  private CharSequence mText;

  private SuggestionAdapter mSuggestionAdapter;
  private Runnable mFilterRunnable;

  private void init(AttributeSet attrs, int defStyle) {
    // Attributes are read by index from the styleable array. A missing mode falls back to 0, which
    // Mode.valueOf maps to EDIT.
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SuggestionListView, defStyle, 0);

    mInputMode = Mode.valueOf(a.getInt(0, 0));
    mTitleText = a.getString(2);
    mHintText = a.getString(1);

    a.recycle();

    // Load layout
    final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    mRootView = inflater.inflate(R.layout.view_suggestion_list, null);
    addView(mRootView, layoutParams);

    // Get views
    mSuggestionField = (BookTripFieldView) mRootView.findViewById(R.id.suggestion_field);
    mSuggestionField.addTextChangedListener(this);
    // This view's mode is translated into the field's own Mode enum.
    mSuggestionField.setInputMode(mInputMode == Mode.EDIT ? BookTripFieldView.Mode.EDIT : BookTripFieldView.Mode.READONLY);
    mSuggestionField.setTitle(mTitleText);
    mSuggestionField.setHintText(mHintText);
    mSuggestionTextLabel = (TextView) mRootView.findViewById(R.id.suggestion_label);
    mSuggestionNoResults = (TextView) mRootView.findViewById(R.id.suggestion_no_results);
    mListView = (ListView) mRootView.findViewById(R.id.list_view);

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // mText follows the field on every change, even before an adapter exists, so getText stays
    // current.
    mText = s.toString();
    // Filtering for text changes that arrive before setAdapter is skipped.
    if (mSuggestionAdapter == null) {
      return;
    }

    final String queryString = s.toString();
    // Asynchronous filters are debounced: each change removes the pending runnable and schedules a
    // new one. Typing "l" and then "lo" within 250 ms filters only "lo".
    if (mSuggestionAdapter.isAsyncFilter()) {
      if (mFilterRunnable != null) {
        removeCallbacks(mFilterRunnable);
      }

      mFilterRunnable = new Runnable() {
        @Override
        public void run() {
          // The adapter is checked again when the delayed task runs.
          if (mSuggestionAdapter != null) {
            mSuggestionAdapter.getFilter().filter(queryString);
          }
        }
      };
      postDelayed(mFilterRunnable, 250);
    } else {
      mSuggestionAdapter.getFilter().filter(queryString);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }

  public CharSequence getTitle() {
    return mTitleText;
  }

  public void setTitle(CharSequence titleText) {
    mTitleText = titleText;
    if (mSuggestionField != null) {
      mSuggestionField.setTitle(titleText);
    }
  }

  public CharSequence getHintText() {
    return mHintText;
  }

  public void setHintText(CharSequence hintText) {
    mHintText = hintText;
    if (mSuggestionField != null) {
      mSuggestionField.setHintText(hintText);
    }
  }

  public CharSequence getText() {
    return mText;
  }

  public void setText(CharSequence text) {
    mText = text;
    if (mSuggestionField != null) {
      mSuggestionField.setText(text);
      mSuggestionField.setText(text);
    }
  }

  public void hideKeyboard() {
    // Needs init to have run, because the edit child is looked up inside the field without a null
    // check.
    UtilsApp.hideKeyboard(getContext(), mSuggestionField.findViewById(R.id.field_edit));
  }

  public void requestInputFocus() {
    if (mSuggestionField != null) {
      mSuggestionField.requestInputFocus();
    }
  }

  public void setAdapter(SuggestionAdapter suggestionAdapter) {
    mSuggestionAdapter = suggestionAdapter;
    if (mListView != null) {
      mListView.setAdapter(mSuggestionAdapter);
      // Filtering the empty string fills the list before any typing. The cast below requires the
      // adapter's filter to be a SuggestionFilter.
      mSuggestionAdapter.getFilter().filter("");
      ((SuggestionAdapter.SuggestionFilter) mSuggestionAdapter.getFilter()).setTextViews(mSuggestionTextLabel, mSuggestionNoResults);
    }
    // The field is cleared even when there is no list view, and mText is reset to the empty
    // string.
    setText("");
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    if (mListView != null) {
      mListView.setOnItemClickListener(listener);
    }
  }

  public enum Mode {
    EDIT, READONLY;

    /**
     * Maps an attribute integer by ordinal: 1 gives READONLY, and every other value gives EDIT.
     */
    public static Mode valueOf(int mode) {
      if (READONLY.ordinal() == mode) {
        return READONLY;
      }
      return EDIT;
    }
  }

}
