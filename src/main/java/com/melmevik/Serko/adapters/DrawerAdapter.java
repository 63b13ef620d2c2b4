/*
 * Adapts a list of DrawerItem entries to rows of a navigation drawer list, showing each item's
 * icon and title. Bold items use their own layout and view type. The isTopSection flag is fixed
 * per adapter and decides whether every icon in it gets a colour tint.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmevik.Serko.R;
import com.melmevik.Serko.views.DrawerItem;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DrawerItem> navDrawerItems;
	private boolean isTopSection;

	public DrawerAdapter(Context context,
			ArrayList<DrawerItem> navDrawerItems, boolean isTopSection) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.isTopSection = isTopSection;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with getViewTypeCount (2): bold rows are type 1 and others type 0, so the
		// list only hands getView a recycled row inflated from the matching layout.
		return navDrawerItems.get(position).isBold() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its layout and only gets its icon and title rebound. Because its
		// view type matches the item's boldness, the layout choice below matters only for fresh
		// rows.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (navDrawerItems.get(position).isBold())
				convertView = mInflater.inflate(
						R.layout.sidemenu_drawer_item_bold, parent, false);
			else
				convertView = mInflater.inflate(R.layout.sidemenu_drawer_item,
						parent, false);
		}

		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

		imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
		// Only the top section icons are tinted.
		if (isTopSection)
			imgIcon.setColorFilter(context.getResources().getColor(
					R.color.side_menu_top_icon_tint_color));
		txtTitle.setText(navDrawerItems.get(position).getTitle());

		return convertView;
	}

}
