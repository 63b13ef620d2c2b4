/*
 * Compound form field that shows a title above either an editable text box or a read-only label,
 * inflated from a layout into this FrameLayout. Text set through setText or setData is pushed to
 * both the edit box and the label. updateView then chooses which one is visible from the mode and
 * from whether the text is empty. Clicks on either child go to the listener given to
 * setOnClickListener, with this field as the source, and the children's saved state is stored in a
 * bundle under this view's own id.
 */
package com.melmevik.Serko.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SuggestionHelper;

public class BookTripFieldView extends FrameLayout implements View.OnClickListener {

	private static final String KEY = "book_trip_field_view";

	private Mode		mInputMode 				= Mode.EDIT;
	private CharSequence mTitleText;
	private CharSequence mHintText;
	private CharSequence mText;
	private TextView 	mTitleView;
	private TextView	mTextView;
	private EditText 	mEditView;
	private OnClickListener mOnClickListener;
	private Object 		mData;

	public enum Mode {
		EDIT, READONLY;

		/**
		 * Maps a stored attribute integer to a mode: only READONLY's ordinal (1) gives READONLY,
		 * and any other value gives EDIT.
		 */
		public static Mode valueOf(int code) {
			if (READONLY.ordinal() == code) {
				return READONLY;
			}

			return EDIT;
		}
	}

	public BookTripFieldView(Context context) {
		this(context, null);
	}

	public BookTripFieldView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BookTripFieldView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BookTripFieldView, defStyle, 0);
		
		// The mode attribute defaults to 0, which is EDIT.
		mInputMode = Mode.valueOf(a.getInt(R.styleable.BookTripFieldView_mode, 0));
		mTitleText  = a.getString(R.styleable.BookTripFieldView_title);
		mHintText  = a.getString(R.styleable.BookTripFieldView_hint);

		a.recycle();

		// layout 설정
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.view_book_trip_field, null, false);
		addView(view);

		//////////////////////////////
		// UI 얻기!!!
		mTitleView = (TextView)view.findViewById(R.id.field_title);
		mTextView = (TextView)view.findViewById(R.id.field_label);
		mEditView = (EditText)view.findViewById(R.id.field_edit);
		
		// setup views
		if (mTitleText != null) {
			setTitle(mTitleText);
		}
		
		if (mHintText != null) {
			setHintText(mHintText);
		}
		
		if (mText != null) {
			setText(mText);
		}
		
		// Runs after the child views are looked up, because updateView uses them without a null
		// check.
		setInputMode(mInputMode);

		// setup listeners
		mTextView.setOnClickListener(this);
		mEditView.setOnClickListener(this);
		// Enter is consumed for both key-down and key-up, so it hides the keyboard and never
		// reaches the edit box as a newline.
		mEditView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Hide the keyboard when the "enter" key is pressed
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                	hideSoftKeyboard(mEditView);
                    return true;
                }
                
                return false;
			}
		});
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	    // Save this view & children hierarchy states
		SparseArray<Parcelable> childStates = new SparseArray<Parcelable>();
		// Children save into a private array rather than the shared container, so two fields with
		// the same child ids do not overwrite each other's state.
		super.dispatchSaveInstanceState(childStates);
	    
	    // Save child states
	    Bundle bundle = new Bundle();
	    bundle.putSparseParcelableArray(KEY, childStates);
	    
	    // Put the bundle in the secondary container
	    container.put(getId(), bundle);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	    // Restore this view & children hierarchy states
	    Bundle bundle = (Bundle) container.get(getId());
	    // Reads the bundle stored under this view's id, so the id must match the one used when
	    // saving.
	    super.dispatchRestoreInstanceState(bundle.getSparseParcelableArray(KEY));
	}
	
	@Override
	public void onClick(View v) {
		// The source passed on is this field, not the inner child that was tapped.
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this);
		}
	}

	public CharSequence getTitle() {
		return mTitleText;
	}

	public void setTitle(CharSequence text) {
		mTitleText = text;
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	public CharSequence getHintText() {
		return mHintText;
	}

	public void setHintText(CharSequence text) {
		mHintText = text;
		if (mEditView != null) {
			mEditView.setHint(text);
		}
	}

	/**
	 * mText changes only through setText and setData; typing into the edit box does not update it
	 * here.
	 */
	public CharSequence getText() {
		return mText;
	}

	public void setText(CharSequence text) {
		mText = text;
		// updateView runs with the new text so read-only mode can switch between the label and the
		// edit box.
		updateView();
		
		if (mEditView != null) {
			mEditView.setText(text);
			mTextView.setText(text);
		}
	}

	public void setInputMode(Mode mode) {
		mInputMode = mode;
		updateView();
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object object) {
		mData = object;
		
		if (object == null) {
			// Null data clears the text; data of other types is stored without changing what is
			// shown.
			setText("");
		} else if (object instanceof SuggestionHelper) {
			setText(((SuggestionHelper)object).getDisplayText());
		}
	}

	private boolean isEmpty() {
		return mText == null || mText.length() == 0;
	}

	private void updateView() {
		mEditView.setFocusable(mInputMode == Mode.EDIT);
		mEditView.setFocusableInTouchMode(mInputMode == Mode.EDIT);
		
		if (mInputMode == Mode.EDIT) {
			mEditView.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
		} else {
			// In read-only mode an empty field still shows the non-focusable edit box, so its hint
			// stays visible; once text exists the label replaces it.
			mEditView.setVisibility(isEmpty() ? View.VISIBLE : View.GONE);
			mTextView.setVisibility(!isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		if (mEditView != null) {
			mEditView.addTextChangedListener(watcher);
		}
	}

	public void removeTextChangedListener(TextWatcher watcher) {
		if (mEditView != null) {
			mEditView.removeTextChangedListener(watcher);
		}
	}

	public void requestInputFocus() {
		if (mEditView != null && mInputMode == Mode.EDIT) {
			// Posted so it runs after the work already queued for the edit box; nothing happens in
			// read-only mode.
			mEditView.post(new Runnable() {
				@Override
				public void run() {
					showSoftKeyboard(mEditView);
				}
			});
		}
	}
	
	private void hideSoftKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	private void showSoftKeyboard(View v) {
		// Make sure that the TextView has focus
		boolean success = v.requestFocus();
		
		// The keyboard is requested only when the focus request succeeded.
		if (success) {
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Now force the keyboard to be shown
			mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	public void setFilters(InputFilter[] filters) {
		if (mEditView != null) {
			mEditView.setFilters(filters);
		}
	}

	public void setSingleLine(boolean flags) {
		if (mEditView != null) {
			mEditView.setSingleLine(flags);
			// Applied to both children so the edit box and the read-only label wrap the same way.
			mTextView.setSingleLine(flags);
		}
	}
}
