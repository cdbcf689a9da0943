/*
 * Gates the fine location permission before the main screen: if it is already granted the activity
 * forwards straight to SplashScreen, otherwise it shows the location_request_activity prompt.
 * requestLocationPermission asks for the permission under request code 4, and
 * skipLocationPermission opens MainActivity without it. onRequestPermissionsResult opens
 * MainActivity on a grant or shows a yes/no dialog on a denial.
 */
package com.torlenex.android.deltaaltitude;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean has_permission;
        has_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (has_permission) {
            startActivity(new Intent(this, SplashScreen.class));
            // finish and return keep the prompt layout from being set and remove this activity, so
            // Back does not return to it.
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_request_activity);

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 4 matches the request code passed in requestFineLocation; other codes are ignored.
            case 4:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    return;
                } else {
                    // On denial the user is asked again; the No and Yes buttons are handled by
                    // ReturnToMainListener and PermissionYesListener, both given this activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.location_request_scrn_txt);
                    builder.setNegativeButton(R.string.no, new ReturnToMainListener(this));
                    builder.setPositiveButton(R.string.yes, new PermissionYesListener(this));
                    builder.show();
                }
        }
    }

    public void requestFineLocation() {
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                4);
    }

    public void requestLocationPermission(View view) {
        requestFineLocation();
    }

    public void skipLocationPermission(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
