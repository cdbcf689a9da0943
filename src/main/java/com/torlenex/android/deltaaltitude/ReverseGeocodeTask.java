package com.torlenex.android.deltaaltitude;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Message;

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

/**
 * This class runs asynchronously to perform reverse geocoding.  It first tries to use android's
 * native geocoding service.  If that service is not available (as is the case with some phones)
 * then it requests geocode information from google's web api.
 */
class ReverseGeocodeTask extends AsyncTask {

    Context context;

    public ReverseGeocodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {


        Location[] locations = (Location[]) params;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        Location location = locations[0];
        BasicHttpContext localContext;
        HttpClient httpClient;
        String query;
        HttpGet httpGet;
        String result;
        String tempResult;
        Message message;

        try {
            // Throwing here sends devices without a geocoder backend to the web lookup in the
            // catch block.
            if (!Geocoder.isPresent()) {
                throw new IOException("Geocoder backend not implemented");
            }
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                String address;
                // getMaxAddressLineIndex is -1 when the address has no lines.
                if (addresses.get(0).getMaxAddressLineIndex() > -1) {
                    address = addresses.get(0).getAddressLine(0);
                } else {
                    address = "";
                }
                // Falls back to "locality, country", with missing parts left empty. For example, a
                // country of France with no locality gives ", France", and the leading comma is
                // stripped below to leave " France". The address is never empty here, so charAt(0)
                // cannot fail.
                if (address == null || address.equals("")) {
                    String locality = addresses.get(0).getLocality() == null ? "" : addresses.get(0).getLocality();
                    String countryName = addresses.get(0).getCountryName() == null ? "" : addresses.get(0).getCountryName();
                    address = locality + ", " + countryName;
                }
                address = address.replace("null ,", "");
                address = address.replace(", ,", ",");
                if (address.charAt(0) == ',') {
                    address = address.replaceFirst(",", "");
                }
                address = address.replace("United States", "U.S.A.");

                address = address.replace("United Kingdom", "U.K.");

                message = Message.obtain(((MainActivity) context).addressHandler, 1, address);
                message.sendToTarget();
            }
            // An empty result still posts an empty string, so the handler always gets a reply on
            // this path.
            if (addresses == null || addresses.size() == 0) {
                //Oh well, we tried.  Set an empty string for the address.
                message = Message.obtain(((MainActivity) context).addressHandler, 1, "");
                message.sendToTarget();
            }


        } catch (IOException e) {
            e.printStackTrace();
            //If the above code doesn't work and an exception is thrown, then
            //try the following one using networking.
            localContext = new BasicHttpContext();
            // Web lookup, used when the native geocoder is missing or throws IOException.
            httpClient = AndroidHttpClient.newInstance("Android");
            query = "https://maps.googleapis.com/maps/api/geocode/xml?latlng="
                    + location.getLatitude() + "," + location.getLongitude() + "&key=" + "YOUR_GOOGLE_API_KEY";
            // Prepare an HTTP get.
            httpGet = new HttpGet(query);
            try {
                // Execute the query
                HttpResponse response = httpClient.execute(httpGet, localContext);
                HttpEntity entity = response.getEntity();

                // Assuming that the result returned from the Google Maps geocoding
                // server was not empty, we parse the result looking for the
                // formatted address from the xml source.
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    int r;
                    StringBuffer bf = new StringBuffer();
                    // The service answers in UTF-8, so accented names keep their letters.
                    InputStreamReader reader = new InputStreamReader(instream, "UTF-8");
                    while ((r = reader.read()) != -1) {
                        bf.append((char) r);
                    }
                    result = bf.toString();
                    // Nothing is posted if the response has no formatted address or the request
                    // throws.
                    if (result.indexOf("<formatted_address>") != -1) {
                        // 19 is the length of "<formatted_address>", so the text between the first
                        // opening tag and the first closing tag is used. Any later addresses in
                        // the response are ignored.
                        tempResult = result.substring(result.indexOf("<formatted_address>") + 19, result.indexOf("</formatted_address>"));
                        tempResult = tempResult.replace("null ,", "");
                        tempResult = tempResult.replace(", ,", ",");
                        if (tempResult.charAt(0) == ',') {
                            tempResult = tempResult.replaceFirst(",", "");
                        }
                        tempResult = tempResult.replace("United States", "U.S.A.");
                        result = tempResult;

                        message = Message.obtain(((MainActivity) context).addressHandler, 1, result);
                        message.sendToTarget();
                    }
                    // Close the stream
                    instream.close();
                }
            } catch (ClientProtocolException error) {

            } catch (Exception ex) {
            } finally {
                ((AndroidHttpClient) httpClient).close();
            }

        }
        // Results reach the activity only through the handler; the task's own result is always
        // null.
        return null;
    }

}
