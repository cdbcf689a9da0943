package com.torlenex.android.deltaaltitude;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Background task that turns the Location given as first parameter into a short address and posts
 * it to the MainActivity handler with what = 1. The context must be a MainActivity, because the
 * result is written into its markers[2] and handler.
 */
class AddressLookupTask extends AsyncTask {

	Context context;

	public AddressLookupTask(Context ctx) {
		context = ctx;
	}

	@Override
	protected Object doInBackground(Object[] locationReceived) {// This method fetches the address using Android's built in Geocoder and, as a fallback, Google's Geocoding REST API.
		// Location parameter containing latitude and longitude of current position
		Location location = ((Location[]) locationReceived)[0];

		// We use Android's built in Geocoder first
		Geocoder geocoder;
		String bestMatch = "";
		geocoder = new Geocoder(context, Locale.getDefault());
		String address = "";
		try{
			// Must first check for a backend service; without one we fall back to the web service
			if (!Geocoder.isPresent()){
				// Throwing here sends control into the same catch block as geocoder failures, so
				// both cases fall through to the web request.
				throw new IOException("Geocoder backend not implemented");
			}
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			// Ask geocoder for locations next to the given location.  In this case, we only want the first address returned (max result 1)
			List<Address> 
			addresses = geocoder.getFromLocation(latitude, longitude, 1);
			// Must first make sure we received something
			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0); 
				// Format the first line of address (if available), otherwise city and country name.
				// If the first address line is null or empty, we defer to city and country instead.  If it is valid, we use it.
				address = (addr.getMaxAddressLineIndex() > -1) ? addr.getAddressLine(0) : "";
				// Example: locality "Paris" with a null country gives "Paris, ", and both null
				// gives ", ".
				bestMatch = (address == null || address.equals("")) ? 
						(((addr.getLocality() == null) ? "" : addr.getLocality()) + ", " + ((addr.getCountryName() == null) ? "" : addr.getCountryName())) 
						: address;
				// The previous step will produce an invalid address if there's no available fields, so we fix the commas.
				bestMatch = bestMatch.replace("null ,", "");
				bestMatch = bestMatch.replace(", ,", ",");
				// Only the first comma is removed and the space after it stays, so ", France"
				// becomes " France".
				if (bestMatch.charAt(0) == ','){
					bestMatch = bestMatch.replaceFirst(",", "");
				}
				bestMatch = bestMatch.replace("United States", "U.S.A.");
				bestMatch = bestMatch.replace("United Kingdom", "U.K.");
				Log.i("android_geo", bestMatch);

				((MainActivity)context).markers[2].title = bestMatch; 
				// Send a message to the activity's handler that the address has been found.
				// The message's "what" is 1 and its obj is bestMatch
				Message.obtain(((MainActivity)context).handler, 1, bestMatch).sendToTarget();
			}
			else if (addresses == null || addresses.size() == 0) { // Address was null or invalid
				// We dont pass a null string to the handler; an empty string is sent instead
				Message.obtain(((MainActivity)context).handler, 1, "").sendToTarget();
			}
		}
		catch(IOException ex){ // The geocoder couldn't find an address
			// The web lookup runs only on an IOException. An empty geocoder result sends ""
			// instead and makes no web request.
			ex.printStackTrace();
			// Try fetching the address from the web instead

			String locationAddress = "";
			HttpClient httpclient = AndroidHttpClient.newInstance("Android");
			HttpContext localContext = new BasicHttpContext();
			StringBuilder webAddr = new StringBuilder();
			webAddr.append("https://maps.googleapis.com/maps/api/geocode/xml?latlng=");
			webAddr.append(location.getLatitude());
			webAddr.append(",");
			webAddr.append(location.getLongitude());
			webAddr.append("&key=").append("YOUR_GOOGLE_API_KEY");
			HttpGet httpGet = new HttpGet(webAddr.toString());

			try {
				HttpResponse response = httpclient.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null){// Our address returned from the server is an xml document containing a <formatted_address> element
					InputStream is = entity.getContent();
					StringBuffer buffer = new StringBuffer();
					int ch;
					// The service answers in UTF-8, so accented names keep their letters.
					InputStreamReader reader = new InputStreamReader(is, "UTF-8");
					while((ch = reader.read()) != -1){
						buffer.append((char)ch);
					}
					Log.i("web_geo", buffer.toString());
					if (buffer.indexOf("<formatted_address>") != -1){
						// Fetch the address, which is located between "<formatted_address>" and "</formatted_address>"
						locationAddress = buffer.substring(buffer.indexOf("<formatted_address>") + "<formatted_address>".length(), buffer.indexOf("</formatted_address>"));
						// Clean up the string if necessary
						locationAddress = locationAddress.replace("null ,", "");
						locationAddress = locationAddress.replace(", ,", ",");
						if (locationAddress.charAt(0) == ','){
							locationAddress = locationAddress.replaceFirst(",", "");
						}
						locationAddress = locationAddress.replace("United States", "U.S.A.");
						locationAddress = locationAddress.replace("United Kingdom", "U.K.");
						// Pass the address to the end marker
						((MainActivity)context).markers[2].title = locationAddress;
						// Pass a message to the main activity that addresss is found
						Message.obtain(((MainActivity)context).handler, 1, locationAddress).sendToTarget();
					}
					is.close();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				((AndroidHttpClient) httpclient).close();
			}

		}
		// The address reaches the activity only through the handler message. The return value is
		// always null, and a failed web request sends no message.
		return null;
	}

}
