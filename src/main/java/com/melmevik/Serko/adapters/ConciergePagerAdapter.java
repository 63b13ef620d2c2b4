/*
 * Supplies the pages of a fragment pager from the application's card list. A position whose card
 * is an AirportTransitCard gets a map fragment built from that card's coordinates, name and
 * upper-cased heading, and every other position gets a ConciergeItemFragment for that index.
 * Fragments made in getItem are kept in viewCollection by position and removed in destroyItem, so
 * callers can reach the live pages. The page count is fixed at construction and is not checked
 * against the card list's size.
 */
package com.melmevik.Serko.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.api.ConciergeCard;
import com.melmevik.Serko.api.conciergecards.AirportTransitCard;
import com.melmevik.Serko.fragments.booking.MapFragment;
import com.melmevik.Serko.fragments.main.ConciergeItemFragment;

import java.util.List;

public class ConciergePagerAdapter extends FragmentStatePagerAdapter {
	
	public SparseArray<Fragment> viewCollection = new SparseArray<Fragment>();
	
	private int numPages;
	
	public ConciergePagerAdapter(FragmentManager fm, int numPages) {
		super(fm);
		this.numPages = numPages;
	}

	@Override
	public Fragment getItem(int position) {
		System.gc();
		Fragment conciergeFragment = null;
		
		// getConciergeCardByKey yields null for a null, empty or too short list, and instanceof
		// null is false, so such positions fall through to the plain item fragment.
		if(getConciergeCardByKey(position) instanceof AirportTransitCard) {
			conciergeFragment = MapFragment.newInstance(
					((AirportTransitCard)(AppApplication.getCards().get(position))).coordinates,
					"Travel_Concierge_Airport_Transit",
					((AirportTransitCard)(AppApplication.getCards().get(position))).name, 
					((ConciergeCard)AppApplication.getCards().get(position)).heading.toUpperCase(), 
					position, 
					true);
		}
		else {
			conciergeFragment = ConciergeItemFragment.newInstance(position);
		}
		
		if(conciergeFragment != null) {
			viewCollection.put(position, conciergeFragment);
		}
				
		return conciergeFragment;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		try{
			super.destroyItem(container, position, object);
			// The entry is removed only after the superclass call returns; if it throws
			// IllegalStateException, the fragment stays in viewCollection.
			viewCollection.delete(position);
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public int getCount() {
		return numPages;
	}
	
	
	private ConciergeCard getConciergeCardByKey(int key) {
		List<ConciergeCard> cards = AppApplication.getCards();
		if(cards != null && !cards.isEmpty()) {
			if(cards.size() > key) {
				return cards.get(key);
			}
			return null;
		}
		return null;
		
	}

}
