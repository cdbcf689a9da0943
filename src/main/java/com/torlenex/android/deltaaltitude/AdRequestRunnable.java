/*
 * Builds an ad request, adding the last cached network-provider location when one exists, and
 * loads it into the activity's ad view; activity.locationManager and activity.adView must be set
 * first.
 */
package com.torlenex.android.deltaaltitude;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds an ad request and loads it into the activity's ad view.
 */
class AdRequestRunnable implements Runnable {
	MainActivity activity;
	
	public AdRequestRunnable(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {


		AdRequest.Builder builder = new AdRequest.Builder();
		  builder.addTestDevice("DF726FCC88D423DB627B5F449F91500B");
		  try {
			  // Without location permission this throws; the catch drops the location and the
			  // request still loads.
			  Location location = activity.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			  if (location != null) {
				  builder.setLocation(location);
			  }
		  } catch (SecurityException e) {
			  
		  }
		  builder.addTestDevice("4ABC6CE668F321CA6BE0FDF5DC4DC923");
		  AdRequest adRequest = builder.build();
		  activity.adView.loadAd(adRequest);
		
	}

}
