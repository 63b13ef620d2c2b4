/*
 * Drives a bottom sort and filter bar in which a sort button and a filter button each open one
 * shared panel, the radio group, whose view tag records whether it is EXPANDED or COLLAPSED.
 * Opening fills the panel (sort radio buttons, or filter content plus a clear/apply row), hides
 * the other controls, rotates an arrow and pushes an empty back-stack entry. When the open
 * rotation ends, a one-shot back-stack listener waits for the next back-stack change and then
 * shrinks the panel to zero height and runs the close rotation, whose end restores the hidden
 * controls. The listener that handles sort, clear and apply is supplied from outside this class,
 * as SortFilterFlight does.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.core.BookingParameter;

import java.util.ArrayList;
import java.util.List;

public abstract class SortFilterAbstract
{
   protected LinearLayout mSortBtn;
   protected LinearLayout mFilterBtn;
   protected ImageView mSortArrow;
   protected ImageView mFilterArrow;
   protected RadioGroup mOptionsRadioGroup;
   protected TextView mSortValue;
   protected TextView mFilterValue;
   protected List<SortOption> mSortOptions = new ArrayList<>();
   protected Animation mRotationOpen;
   protected Animation mRotationClose;
   protected LayoutInflater mInflater;
   /**
    * Display density factor used to turn dp sizes into pixels, e.g. 48 dp at density 2.0 gives 96
    * px.
    */
   protected float density;
   /**
    * Key last passed to setSortOptionKey; stays null until then and is not updated while the
    * option list is null.
    */
   public String mDefaultSortOptionKey = null;
   protected View mBgBlur;
   public OnTaskPerformed mTaskPerformedListener;
   protected BookingParameter mBookingParameter;
   protected Activity that;
   /**
    * Height in dp of the clear/apply row, scaled by density in appendControlButtons (68 at density
    * 3.0 gives 204 px).
    */
   static final int BUTTON_LAYOUT_HEIGHT = 68;
   /**
    * States kept as the options radio group's view tag; a group with no tag yet is not EXPANDED,
    * so the first click expands it.
    */
   public enum SortOptionsEnum {EXPANDED, COLLAPSED};

   public SortFilterAbstract(final Activity that, ViewGroup layout,
                             List<SortOption> sortOptions, BookingParameter bookingParameter)
   {
      this.that = that;
      DisplayMetrics metrics = that.getResources().getDisplayMetrics();
      density = metrics.density;
      mBookingParameter =  bookingParameter;

      //--- Load animation
      mRotationOpen = AnimationUtils.loadAnimation(that, R.anim.rotate_0_to_90_degree);
      // These listeners read views that are assigned further down in this constructor, which works
      // because they only run once an animation is started after construction.
      mRotationOpen.setAnimationListener(new Animation.AnimationListener()
      {

         @Override
         public void onAnimationStart(Animation animation)
         {
            if ((SortOptionsEnum) mOptionsRadioGroup.getTag() == SortOptionsEnum.EXPANDED)
               mBgBlur.setVisibility(View.VISIBLE);
         }

         @Override
         public void onAnimationRepeat(Animation animation)
         {
         }

         @Override
         public void onAnimationEnd(Animation animation)
         {
            ((AppCompatActivity) that).getSupportFragmentManager().addOnBackStackChangedListener(
               new FragmentManager.OnBackStackChangedListener()
               {
                  @Override
                  public void onBackStackChanged()
                  {
                     if (((AppCompatActivity) that).getSupportFragmentManager() == null)
                        return;

                     ((AppCompatActivity) that).getSupportFragmentManager().removeOnBackStackChangedListener(this);
                     // The listener has just removed itself, so it acts once per opening, and it
                     // collapses only if the panel is still marked EXPANDED.
                     if ((SortOptionsEnum) mOptionsRadioGroup.getTag() == SortOptionsEnum.EXPANDED)
                     {
                        // Collapses by giving the panel zero height while keeping it
                        // bottom-aligned, and flips the tag so the next button click expands
                        // again.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                           RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mOptionsRadioGroup.setTag(SortOptionsEnum.COLLAPSED);
                        mOptionsRadioGroup.setLayoutParams(layoutParams);
                        mBgBlur.setVisibility(View.GONE);
                        // Both arrows rotate back because either button may have opened the panel;
                        // the close rotation's end handler then restores the hidden controls.
                        mSortArrow.startAnimation(mRotationClose);
                        mFilterArrow.startAnimation(mRotationClose);
                     }
                  }
               });
         }
      });
      mRotationClose = AnimationUtils.loadAnimation(that, R.anim.rotate_90_to_0_degree);
      mRotationClose.setAnimationListener(new Animation.AnimationListener()
      {

         @Override
         public void onAnimationStart(Animation animation)
         {
         }

         @Override
         public void onAnimationRepeat(Animation animation)
         {
         }

         @Override
         public void onAnimationEnd(Animation animation)
         {
            // Show all elements when animation is ended
            if ((SortOptionsEnum) mOptionsRadioGroup.getTag() == SortOptionsEnum.COLLAPSED)
            {
               // A sort button set to GONE (e.g. when there are no sort options) stays gone; only
               // the INVISIBLE state set while the filter panel was open is undone.
               if (mSortBtn.getVisibility() != View.GONE)
                  showHideSortButton(View.VISIBLE);
               mSortValue.setVisibility(View.VISIBLE);
               mFilterBtn.setVisibility(View.VISIBLE);
               mFilterValue.setVisibility(View.VISIBLE);
            }
         }
      });

      // Grab the resources
      mSortValue = layout.findViewById(R.id.sort_value);
      mBgBlur = layout.findViewById(R.id.bg_blur);
      mSortBtn = layout.findViewById(R.id.sort_btn);
      mFilterBtn = layout.findViewById(R.id.filter_btn);
      mSortArrow = layout.findViewById(R.id.sort_arrow);
      mFilterArrow = layout.findViewById(R.id.filter_arrow);
      mOptionsRadioGroup = layout.findViewById(R.id.sort_options_radio_group);
      mSortOptions = sortOptions;
      mFilterValue = layout.findViewById(R.id.filter_value);

      mInflater = (LayoutInflater) that.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   /**
    * Opens the panel by wrapping it to its content at the bottom of the parent, marking it
    * EXPANDED, showing the blur and committing an empty back-stack transaction, so Back or any
    * popBackStack call reaches the collapse listener.
    */
   protected void expandOptionsLayout()
   {
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      mOptionsRadioGroup.setTag(SortOptionsEnum.EXPANDED);
      mOptionsRadioGroup.setLayoutParams(layoutParams);
      mBgBlur.setVisibility(View.VISIBLE);
      ((AppCompatActivity)that).getSupportFragmentManager().beginTransaction().addToBackStack("SortFilterLayout").commit();
   }

   /**
    * Null leaves the current label unchanged.
    */
   public void setSortValueText(String sortValueText)
   {
      if (sortValueText != null)
         mSortValue.setText(sortValueText);
   }

   /**
    * Rebuilds the sort radio buttons from mSortOptions on every opening, then hides the filter
    * button and sort label and starts the sort arrow's open rotation; the caller still has to run
    * expandOptionsLayout.
    */
   protected void clickedExpandSortOption()
   {
      mOptionsRadioGroup.removeAllViews();
      int h = Math.round(48 * density);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
            (RadioGroup.LayoutParams.MATCH_PARENT, h);
      // Inflates sort items from SortOptionList
      for (int i = 0; i < mSortOptions.size(); i++)
      {
         RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.view_qb_sort_list_item, null);
         radioButton.setLayoutParams(layoutParams);
         radioButton.setText(mSortOptions.get(i).name);
         radioButton.setTypeface(AppApplication.fonts.getFontGenericMedium());
         radioButton.setTag(mSortOptions.get(i).key);
         mOptionsRadioGroup.addView(radioButton);
         // The stored selection is checked before the change listener is attached, so restoring it
         // does not trigger a sort.
         if (mSortOptions.get(i).isSelected)
            radioButton.setChecked(true);
         radioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
         {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               // Only the newly checked button acts, since the button being unchecked also fires
               // with isChecked false. A choice records the key, re-sorts through the listener,
               // then pops the back stack, which collapses the panel.
               if (isChecked)
               {
                  setSortOptionKey(buttonView.getTag().toString());
                  mTaskPerformedListener.performSort();
                  ((AppCompatActivity) that).getSupportFragmentManager().popBackStack();
               }
            }
         });
      }

      mFilterBtn.setVisibility(View.INVISIBLE);
      mSortValue.setVisibility(View.INVISIBLE);
      mSortArrow.startAnimation(mRotationOpen);
   }

   /**
    * Marks the option whose key equals sortOptionKey as selected and every other one unselected,
    * and shows its name in the sort label. With no match all end up unselected and the label keeps
    * its old text; with duplicate keys all matches are selected and the last one's name is shown.
    */
   public void setSortOptionKey(String sortOptionKey)
   {
      if (mSortOptions == null)
         return;
      mDefaultSortOptionKey = sortOptionKey;
      for (SortOption sortOption : mSortOptions)
      {
         if (sortOption.key.equals(sortOptionKey))
         {
            sortOption.isSelected = true;
            setSortValueText(sortOption.name);
         }
         else
            sortOption.isSelected = false;
      }
   }

   /**
    * Returns the first option flagged selected, or null when the list is null or nothing is
    * selected, which is the state setSortOptionKey leaves after an unknown key.
    */
   public SortOption getSelectedSortOption()
   {
      if (mSortOptions == null)
         return null;
      for (SortOption sortOption : mSortOptions)
         if (sortOption.isSelected)
            return sortOption;
      return null;
   }

   /**
    * Callbacks through which the panel's sort choice and its clear and apply buttons reach the
    * code that owns the data.
    */
   interface OnTaskPerformed
   {
      void performSort();
      void clearBtnOnClickEvent();
      void applyBtnOnClickEvent();
   }

   /**
    * Adds the clear/apply row below whatever the panel already holds and forwards its clicks to
    * mTaskPerformedListener, then hides the sort button (unless GONE) and the filter label and
    * rotates the filter arrow, mirroring clickedExpandSortOption for the filter side.
    */
   protected void appendControlButtons()
   {
      LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.view_qb_filter_buttons, null);
      int h = Math.round(BUTTON_LAYOUT_HEIGHT * density);
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
         (LinearLayout.LayoutParams.MATCH_PARENT, h);
      layout.setLayoutParams(layoutParams);
      Button clearButton = layout.findViewById(R.id.clear_button);
      clearButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mTaskPerformedListener.clearBtnOnClickEvent();
         }
      });
      Button applyButton = layout.findViewById(R.id.apply_button);
      applyButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            mTaskPerformedListener.applyBtnOnClickEvent();
         }
      });
      mOptionsRadioGroup.addView(layout);
      if (mSortBtn.getVisibility() != View.GONE)
         showHideSortButton(View.INVISIBLE);
      mFilterValue.setVisibility(View.INVISIBLE);
      mFilterArrow.startAnimation(mRotationOpen);
   }

   public void showHideSortButton(int visibility)
   {
      mSortBtn.setVisibility(visibility);
   }
}
