/*
 * Specialises the sort and filter bar for flight results. The sort and filter buttons each toggle
 * the shared panel: while it is expanded a click pops the back stack to collapse it, otherwise the
 * panel is filled and expanded. The filter panel holds a stop-type container and a unique-flights
 * container built from all adapter items, and opening it reloads their stored configuration, so
 * edits made without Apply are dropped. Clear and Apply store the containers' state, update the
 * on/off label, collapse the panel and ask the adapter to filter using the current sort option.
 */
package com.melmevik.Serko.views.sortandfilter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.melmevik.Serko.R;
import com.melmevik.Serko.adapters.SearchResultsFlightsAdapter;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.SortOption;
import com.melmevik.Serko.core.BookingParameter;

import java.util.List;

public class SortFilterFlight extends SortFilterAbstract
{
   private StopTypeContainer stopTypeContainer;
   public UniqueFlightsContainer uniqueFlightsContainer;
   public QBItemFlight.AirStopTypesEnum mSortOptionsStopType;
   /**
    * Reference to the adapter of the search results flights
    */
   private SearchResultsFlightsAdapter mAdapter;

   public SortFilterFlight(final Activity that, ViewGroup layout,
                           List<SortOption> sortOptions, SearchResultsFlightsAdapter adapters,
                           BookingParameter bookingParameter)
   {
      super(that, layout, sortOptions, bookingParameter);
      mAdapter = adapters;
      setupTaskListener();

      // Without sort options the sort button is GONE, and the base class leaves a GONE button
      // alone when it later shows or hides it.
      if (sortOptions == null)
         showHideSortButton(View.GONE);
      else
      {
         mSortBtn.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               if ((SortOptionsEnum) mOptionsRadioGroup.getTag() == SortOptionsEnum.EXPANDED)
                  ((AppCompatActivity) that).getSupportFragmentManager().popBackStack();
               else
               {
                  clickedExpandSortOption();
                  expandOptionsLayout();
               }
            }
         });
      }

      mFilterBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if ((SortOptionsEnum) mOptionsRadioGroup.getTag() == SortOptionsEnum.EXPANDED)
               ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
            else
            {
               // The panel is filled first, then both containers return to their last stored
               // state, discarding unapplied edits, and only then is the panel expanded.
               clickedExpandFilterOption();
               stopTypeContainer.restoreStoredConfiguration();
               uniqueFlightsContainer.restoreStoredConfiguration();

               // Expands options layout
               expandOptionsLayout();
            }
         }
      });

      // Initializes stop type container
      stopTypeContainer = new StopTypeContainer(that, 3,
         mAdapter.getAllItems(), mOptionsRadioGroup);
      // The click handlers above use both containers; this works because clicks only arrive after
      // the constructor has built them.
      uniqueFlightsContainer = new UniqueFlightsContainer(that, mAdapter.getAllItems(), mOptionsRadioGroup);
   }

   /**
    * Puts the stop-type and unique-flights sections into the emptied panel, then appends the
    * clear/apply row below them.
    */
   private void clickedExpandFilterOption()
   {
      mOptionsRadioGroup.removeAllViews();
      mOptionsRadioGroup.addView(stopTypeContainer.getLayout());
      mOptionsRadioGroup.addView(uniqueFlightsContainer.getLayout());
      appendControlButtons();
   }

   /**
    * Installs the OnTaskPerformed used by the panel only if none is set; sorting asks the adapter
    * to re-sort by the currently selected option.
    */
   private void setupTaskListener()
   {
      if (mTaskPerformedListener  == null)
         mTaskPerformedListener = new OnTaskPerformed()
         {
            @Override
            public void performSort()
            {
               mAdapter.performSort(getSelectedSortOption());
            }

            @Override
            public void clearBtnOnClickEvent()
            {
               // Clear resets both containers to their defaults and stores that as the applied
               // state, so the next opening of the filter panel shows the defaults.
               stopTypeContainer.restoreDefaultConfiguration();
               uniqueFlightsContainer.restoreDefaultConfiguration();
               stopTypeContainer.storeConfiguration();
               uniqueFlightsContainer.storeConfiguration();
               mFilterValue.setText(updateFilterOnOffText());
               ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
               mAdapter.flightFilter(stopTypeContainer.getSelectedView().getStopTypesEnum(),
                  uniqueFlightsContainer.getUniqueFlights(), getSelectedSortOption());
            }

            @Override
            public void applyBtnOnClickEvent()
            {
               // Apply stores the current selections so the next opening restores them, then
               // filters the adapter with them and the selected sort option.
               stopTypeContainer.storeConfiguration();
               uniqueFlightsContainer.storeConfiguration();
               mFilterValue.setText(updateFilterOnOffText());
               ((AppCompatActivity)that).getSupportFragmentManager().popBackStack();
               mAdapter.flightFilter(stopTypeContainer.getSelectedView().getStopTypesEnum(),
                  uniqueFlightsContainer.getUniqueFlights(), getSelectedSortOption());
            }
      };
   }

   /**
    * Returns a string resource id that setText resolves: off only while both containers are in
    * their default configuration, on if either differs.
    */
   private int updateFilterOnOffText()
   {
      if (stopTypeContainer.isDefaultConfiguration() && uniqueFlightsContainer.isDefaultConfiguration())
         return R.string.sort_option_off;
      else
         return R.string.sort_option_on;
   }
}
