/*
 * Looks up the ground elevation at activity.position by trying up to five web services in turn,
 * running each later one only while no response was received, activity.elevation is still at or
 * below the -99999 sentinel, or elevationFound is false. Each stage writes its result to
 * activity.elevation so the next stage's check sees it. Once a value is found, it is stored on
 * markers[2] and compared with markers[1] to build the distance, grade and altitude-change text,
 * which goes to the UI thread and to the activity handler with what = 2. If every service fails, a
 * new task is started with a higher attempt count, and after three retries an unavailable message
 * is posted instead.
 */
package com.torlenex.android.deltaaltitude;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElevationTask extends
AsyncTask<TextView, Void, Double> {


	/**
	 * The activity is both input and output: position, units and markers are read from it, and
	 * elevation, currentAltitude and markers[2].altitude are written back into it.
	 */
	private MainActivity activity;
	/**
	 * Retry count handed from task to task; a failed lookup starts another task only while this is
	 * below 3.
	 */
	private int attempts;

	/**
	 * Set true only after a service's reply has been parsed into a number; every fallback stage
	 * tests it together with the response and the sentinel.
	 */
	boolean elevationFound = false;

	public ElevationTask(MainActivity activity, int attempts) {
		this.attempts = attempts;
		this.activity = activity;
		Log.i("Connection Attempts", this.attempts + " attempts");
	}

	/**
	 * Runs the service chain and the reporting on the calling thread and returns the final
	 * elevation, which is at or below -99999 when no service produced one.
	 */
	final Double fetchElevation() {
		// Sentinel for "no elevation yet"; the later checks all compare with <= -99999, so
		// anything at or below it counts as missing.
		double elevation = -99999;
		DefaultHttpClient client = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();

		StringBuilder webAddr = new StringBuilder();
		// This service takes x as longitude and y as latitude, so the order here is the reverse of
		// the later services.
		webAddr.append("https://nationalmap.gov/epqs/pqs.php?x=");
		webAddr.append(activity.position.longitude);
		webAddr.append("&y=");
		webAddr.append(activity.position.latitude);
		webAddr.append("&units=Meters");
		webAddr.append("&output=xml");

		HttpGet httpGet = new HttpGet(webAddr.toString());
		HttpResponse response = null;
		InputStream is = null;
		try {
			DefaultHttpClient secureClient = null;


			X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

			HttpParams params = client.getParams();
			// Connect and read timeouts of 2000 ms keep one unresponsive service from stalling the
			// whole chain.
			HttpConnectionParams.setConnectionTimeout(params, 2000);
			HttpConnectionParams.setSoTimeout(params, 2000);

			// The registry maps https to port 443 and http to port 80, and the single-connection
			// manager built from it backs the client that actually runs the request.
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hostnameVerifier);
			registry.register(new Scheme("https", socketFactory, 443));
			PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
			registry.register(new Scheme("http", plainSocketFactory, 80));
			SingleClientConnManager mgr = new SingleClientConnManager(params, registry);
			secureClient = new DefaultHttpClient(mgr, params);

			// This is a static setter, so it changes the default for every HttpsURLConnection
			// opened later in the process, not just this request.
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			response = secureClient.execute(httpGet, localContext);


			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
					StringBuffer buffer = new StringBuffer();
					int ch;
					// Each byte is appended as one char; only the ASCII tag names and the number
					// between them are searched for afterwards.
					while ((ch = is.read()) != -1) {
						buffer.append((char) ch);
					}

					// Only the first <Elevation> element is read; text between the tags that is
					// not a number throws, which the catch-all below turns into elevationFound =
					// false, leaving elevation at -99999.
					if (buffer.indexOf("<Elevation>") != -1) {
						// The elevation is located between "<Elevation>" and "</Elevation>"
						int startIndex = buffer.indexOf("<Elevation>");
						int endIndex = buffer.indexOf("</Elevation>");
						String strElv = buffer.substring(startIndex
								+ "<Elevation>".length(), endIndex);
						elevation = Double.parseDouble(strElv);
						elevationFound = true;

					}
					is.close();
				}
			}
		} catch (ClientProtocolException e) {
			elevationFound = false;
		} catch (IOException e) {
			elevationFound = false;
		} catch (Exception e) {
			elevationFound = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		// Written after every stage because each following stage's condition reads
		// activity.elevation rather than the local value.
		activity.elevation = elevation;

		// AirMap backup

		if (response == null || activity.elevation <= -99999 || !elevationFound) {
			// The second service takes latitude then longitude joined by an encoded comma and
			// answers in JSON.
			String url = "https://api.airmap.com/elevation/v1/ele?points=" + String.valueOf(activity.position.latitude) + "%2C" + String.valueOf(activity.position.longitude) + "&X-API-Key=" + "YOUR_AIRMAP_API_KEY";
			HttpGet get = new HttpGet(url);
			is = null;
			try {
				DefaultHttpClient secureClient = null;


				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

				// A new client with 2500 ms timeouts; the registry built from its params again
				// maps https to 443 and http to 80.
				client = new DefaultHttpClient();

				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 2500);
				HttpConnectionParams.setSoTimeout(params, 2500);

				SchemeRegistry registry = new SchemeRegistry();
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(hostnameVerifier);
				registry.register(new Scheme("https", socketFactory, 443));
				PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
				registry.register(new Scheme("http", plainSocketFactory, 80));
				SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
				secureClient = new DefaultHttpClient(mgr, client.getParams());

				HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
				response = secureClient.execute(get, localContext);


				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
					StringBuffer buffer = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						buffer.append((char) ch);
					}
					JSONObject json = new JSONObject(buffer.toString());


					// getString throws when status is absent, and that exception lands in the
					// catch below, so a reply without status counts as a failure.
					if (json.getString("status").equals("success")) {


						JSONArray data = json.getJSONArray("data");
						if (data != null && data.length() > 0) {
							if (data.get(0) != null) {
								// The first entry of the data array is taken as the elevation and
								// read as an Integer.
								elevation = (Integer) data.get(0);
								elevationFound = true;
							}
						} else {
							elevationFound = false;
						}

					} else {
						elevationFound = false;
					}
					is.close();
				}

			} catch (Exception he) {
				Log.i("HTTP_Exception", "http exception = " + he.getMessage());
				elevationFound = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {

					}
				}

			}
			// Only updated if this stage ran, so a success from the first service is left as it
			// was.
			activity.elevation = elevation;
		}

		// Google Elevation API backup

		if (response == null || activity.elevation <= -99999 || !elevationFound) {
			// The third service uses a plain client without the custom registry and returns XML
			// with a lowercase <elevation> tag.
			client = new DefaultHttpClient();
			localContext = new BasicHttpContext();

			webAddr = new StringBuilder();
			webAddr.append("https://maps.googleapis.com/maps/api/elevation/xml?locations=");
			webAddr.append(String.valueOf(activity.position.latitude));
			webAddr.append(",");
			webAddr.append(String.valueOf(activity.position.longitude));
			webAddr.append("&key=");
			webAddr.append("YOUR_GOOGLE_API_KEY");

			httpGet = new HttpGet(webAddr.toString());
			try {

				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 2000);
				HttpConnectionParams.setSoTimeout(params, 2000);
				response = client.execute(httpGet, localContext);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						is = entity.getContent();
						StringBuffer buffer = new StringBuffer();
						int ch;
						while ((ch = is.read()) != -1) {
							buffer.append((char) ch);
						}
						if (buffer.indexOf("<elevation>") != -1) {
							int startIndex = buffer.indexOf("<elevation>");
							int endIndex = buffer.indexOf("</elevation>");
							String strElv = buffer.substring(startIndex
									+ "<elevation>".length(), endIndex);
							elevation = Double.parseDouble(strElv);
							elevationFound = true;
							// For example, a parsed value of -32768 becomes 0.0 here and still
							// counts as found.
							if (elevation < -25000) {
								// Values below -25000 are replaced with 0
								elevation = 0.0;
							}
						}

						is.close();
					}
				}
			} catch (ClientProtocolException e) {
				elevationFound = false;
			} catch (IOException e) {
				elevationFound = false;
			} catch (Exception e) {
				elevationFound = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			activity.elevation = elevation;
		}


		// Try again with a different service if it was unable to connect
		if (response == null || activity.elevation <= -99999 || !elevationFound) {

			// The fourth service is reached over plain http and returns a JSON array.
			client = new DefaultHttpClient();
			localContext = new BasicHttpContext();

			webAddr = new StringBuilder();
			webAddr.append("http://www.datasciencetoolkit.org/coordinates2statistics/");

			webAddr.append(String.valueOf(activity.position.latitude));

			webAddr.append(",");

			webAddr.append(String.valueOf(activity.position.longitude));
			webAddr.append("?statistics=elevation");
			httpGet = new HttpGet(webAddr.toString());

			try {
				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 2000);
				HttpConnectionParams.setSoTimeout(params, 2000);
				response = client.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
					StringBuffer buffer = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						buffer.append((char) ch);
					}
					String result = buffer.toString();
					try {
						// The value is read along the path [0].statistics.elevation.value; any
						// missing level throws and sets elevationFound to false.
						JSONArray array = new JSONArray(result);
						JSONObject object = (JSONObject) array.get(0);
						object = (JSONObject) object.get("statistics");
						object = (JSONObject) object.get("elevation");
						elevation = (Integer) object.get("value");
						elevationFound = true;

					} catch (JSONException e) {
						Log.i("JSON_Elv", "Error " + e.getMessage());
						elevationFound = false;
					} catch (Exception ex) {
						elevationFound = false;
					}
					is.close();

				}
			} catch (IOException e) {
				elevationFound = false;
			} catch (Exception e) {
				elevationFound = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			activity.elevation = elevation;
		}


		// Try again with a different service if it was unable to connect
		if (response == null || activity.elevation <= -99999 || !elevationFound) {

			// The fifth and last service returns JSON of the form {results:[{elevation:...}]}.
			client = new DefaultHttpClient();
			localContext = new BasicHttpContext();

			webAddr = new StringBuilder();
			webAddr.append("https://api.open-elevation.com/api/v1/lookup?locations=");
			webAddr.append(String.valueOf(activity.position.latitude));
			webAddr.append(",");
			webAddr.append(String.valueOf(activity.position.longitude));

			httpGet = new HttpGet(webAddr.toString());

			try {
				HttpParams params = client.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 2000);
				HttpConnectionParams.setSoTimeout(params, 2000);
				response = client.execute(httpGet, localContext);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					is = entity.getContent();
					StringBuffer buffer = new StringBuffer();
					int ch;
					while ((ch = is.read()) != -1) {
						buffer.append((char) ch);
					}
					Log.i("OpenElev_Rsp", buffer.toString());
					String result = buffer.toString();

					try {
						JSONObject jobject = new JSONObject(result);
						JSONArray jarray = (JSONArray) jobject.get("results");
						JSONObject firstResult = (JSONObject) jarray.get(0);
						elevation = (Integer) firstResult.get("elevation");
						elevationFound = true;
						// The replacement -1000000 is below the -99999 sentinel, so the check
						// after this chain fails and the retry branch runs even though
						// elevationFound is true.
						if (elevation == 0.0) {
							// A zero elevation is treated as unavailable
							elevation = -1000000.00;
						}

					} catch (JSONException e) {
						Log.i("JSON_Elv", "Error " + e.getMessage());
					} catch (Exception ex) {
					}
					is.close();

				}
			} catch (IOException e) {
			} catch (Exception ex) {
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			activity.elevation = elevation;
		}

		// Assigned even when every service failed, so currentAltitude can hold the sentinel.
		activity.currentAltitude = elevation;
		// Any value above -99999 is treated as a valid elevation from here on.
		if (elevation > -99999) {
			// Store the new altitude on the end marker
			activity.markers[2].altitude = activity.currentAltitude;
			double delta = 0.0;
			double grade = 0;
			// Aerial distance between the two markers
			double aerial = 0.0;
			String unitOfMes;
			// A distance needs both markers, so it is computed only when at least one point exists
			// and distance display is not hidden; otherwise only the altitude is shown.
			if (activity.pointCount > 0 && !activity.hideDistance) {
				// Obtain distance and grade between start (markers[1]) and end (markers[2]) locations
				aerial = activity.computeAerialDistance(activity.markers[1].latitude, activity.markers[1].longitude, activity.markers[2].latitude, activity.markers[2].longitude);
				// The distance is converted with unitFactor and rounded to a whole unit, for
				// example 1234.4 with a factor of 1 becomes 1234.
				aerial = Math.round(aerial * activity.unitFactor);
				// Each altitude is rounded before subtracting. With unitFactor 1, altitudes 100.4
				// and 100.6 give delta = 101 - 100 = 1, not 0.2.
				delta = Math.abs(Math.round(activity.markers[2].altitude * activity.unitFactor)
						- Math.round(activity.markers[1].altitude * activity.unitFactor));

				grade = activity.computeGrade(delta, aerial);
				// The grade is rounded to two decimals, for example 3.14159 becomes 3.14.
				grade = (double) (Math.round(grade * 100)) / 100;
				unitOfMes = activity.unitLabel;
				// Convert to miles if the user chose feet and the aerial distance is greater than 5280 feet
				if (activity.units.equals("feet") && aerial > 5280) {
					// Rounding x*1000 and then dividing by 1000.0 leaves the converted distance
					// with at most three decimals.
					aerial = Math.round(aerial * 1000 * activity.distanceFactor);
					aerial = aerial / 1000.0;
					unitOfMes = " mi";
				}
				// Otherwise convert to kilometers if user chose meters and the aerial distance is greater than 1000 meters
				else if (activity.units.equals("meters")
						&& aerial > 1000) {
					aerial = Math.round(aerial * 1000 * activity.distanceFactor);
					aerial = aerial / 1000.0;
					unitOfMes = " km";
				} else {
					unitOfMes = activity.unitLabel;
				}

				// Output distance and grade to screen
				// on the UI thread, as Android refuses view changes from this background thread
				final String distance = "Aerial Distance = " + aerial + unitOfMes + "\nGrade = " + grade + " %";
				// The lambda can read distance because it is final.
				activity.runOnUiThread(() -> activity.distanceText.setText(distance));

				// In both texts, the percent change is relative to markers[1].altitude, for
				// example 200 to 210 gives 5.0% change; it is left out when that altitude is 0,
				// avoiding a division by zero. Equal altitudes are labelled drop, since only a
				// positive difference counts as a rise.
				if (!activity.pointsNamed) {
					// Points have no names; refer to them as A and B
					Message
							.obtain(
									activity.handler,
									2,
									"Δ Altitude from A to B\n\n"
											+ Math.round(activity.markers[1].altitude
													* activity.unitFactor)
											+ " \u2192 "
											+ Math.round(activity.markers[2].altitude
													* activity.unitFactor)
											+ activity.unitLabel + "\n\n"
											+ delta
											+ activity.unitLabel
											+ ((activity.markers[2].altitude - activity.markers[1].altitude) > 0 ? " rise"
													: " drop")
											+ "\n"
											+ ((activity.markers[1].altitude == 0) ? ""
													: ((Math
															.round((((activity.markers[2].altitude - activity.markers[1].altitude)
																	/ activity.markers[1].altitude) * 100) * 10.0) / 10.0) + "% change")))
							.sendToTarget();

				} else {
					// Refer to the points by their titles
					Message
							.obtain(
									activity.handler,
									2,
									"Δ Altitude from "
											+ activity.markers[1].title
											+ " to "
											+ activity.markers[2].title
											+ "\n\n"
											+ Math.round(activity.markers[1].altitude
													* activity.unitFactor)
											+ " \u2192 "
											+ Math.round(activity.markers[2].altitude
													* activity.unitFactor)
											+ activity.unitLabel + "\n\n"
											+ delta
											+ activity.unitLabel
											+ ((activity.markers[2].altitude - activity.markers[1].altitude) > 0 ? " rise"
													: " drop")
											+ "\n"
											+ ((activity.markers[1].altitude == 0) ? ""
													: ((Math
															.round((((activity.markers[2].altitude - activity.markers[1].altitude)
																	/ activity.markers[1].altitude) * 100) * 10.0) / 10.0) + "% change")))
							.sendToTarget();

				}
			} else {
				// If this was not a line, display the altitude only
				Message.obtain(
						activity.handler,
						2,
						"Altitude: "
								+ (Math.round(elevation * activity.unitFactor))
								+ activity.unitLabel)
								.sendToTarget();
			}
			// We set attempts to zero for next time
			this.attempts = 0;
		} else {
			if (elevation > -99999 && response != null && elevationFound) {
				// A valid elevation was found; report it as unavailable without retrying
				Message
				.obtain(activity.handler, 2,
						"Altitude not available.  Check your connection.")
						.sendToTarget();
				// We set attempts to zero for next time
				this.attempts = 0;

			} else if (this.attempts < 3) {
				// Couldn't get an elevation; retry with a new task
				this.attempts++;
				// Starting with attempts 0, this chain runs tasks with counts 1, 2 and 3; the task
				// at 3 posts the unavailable message instead of starting another one.
				ElevationTask elv = new ElevationTask(activity, this.attempts);
				elv.execute(new TextView[] {});
			} else {
				// Retried 3 times and still couldn't get an elevation
				Message
				.obtain(activity.handler, 2,
						"Altitude not available.  Check your connection.")
						.sendToTarget();

				// We set attempts to zero for next time
				this.attempts = 0;
			}

		}

		// The value goes to onPostExecute, which does nothing with it; the results reach the user
		// only through the handler messages and the activity fields.
		return elevation;
	}


	/**
	 * Runs on the AsyncTask worker thread, which is what allows the blocking network calls in
	 * fetchElevation.
	 */
	@Override
	protected Double doInBackground(TextView... valueText) {
		// The valueText parameter is not used
		return this.fetchElevation();
	}

	@Override
	protected void onPostExecute(Double result) {
		// The result is not used here
	}
}
