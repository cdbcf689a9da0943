/*
 * Feeds the OtherApps items into rows of edit_waypoint_list_rowsource, letting ArrayAdapter fill
 * the text and then picking each row's icon from a fixed table keyed by list position, so the
 * order of context.items must match the case order.
 */
package com.torlenex.android.deltaaltitude;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
  * An adapter that populates the listview with apps.
  */
class AppListAdapter extends ArrayAdapter { 

AppListAdapter(OtherApps context) { 
	// ArrayAdapter writes each item's toString into the view with id rowlayout.
	super(context, R.layout.edit_waypoint_list_rowsource, R.id.rowlayout, context.items);
} 

@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		// Positions above 12 set no image, so such a row shows whatever icon its inflated or
		// recycled view already holds.
		switch (position) {
		
		case 0:
			iv.setImageResource(R.drawable.ic_launcher);
			break;
			
		case 1:
			iv.setImageResource(R.drawable.altimeter_icon);
			break;
			
		case 2:
			iv.setImageResource(R.drawable.car_icon);
			break;
			
		case 3:
			iv.setImageResource(R.drawable.satellite_icon);
			break;
			
		case 4:
			iv.setImageResource(R.drawable.polaris_icon);
			break;
			
		case 5:
			iv.setImageResource(R.drawable.hansel_icon);
			break;
			
		case 6:
			iv.setImageResource(R.drawable.icon);
			break;
			
		case 7:
			iv.setImageResource(R.drawable.speed_icon);
			break;
			
		case 8:
			iv.setImageResource(R.drawable.flashlight_icon);
			break;
			
		case 9:
			iv.setImageResource(R.drawable.mapit_icon);
			break;
			
		case 10:
			iv.setImageResource(R.drawable.geodesy_icon);
			break;
			
		case 11:
			iv.setImageResource(R.drawable.land_icon);
			break;
			
		case 12:
			iv.setImageResource(R.drawable.compass_icon);
			break;
		}
		return view;
	}
}
