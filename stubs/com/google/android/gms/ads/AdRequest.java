// Stand-in for Google Mobile Ads (play-services-ads, not served here; an ad service is not
// rebuilt): an ad request with its test devices and location.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    public final List<String> testDevices;
    public final Location location;

    AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        location = builder.location;
    }

    public static final class Builder {
        final List<String> testDevices = new ArrayList<>();
        Location location;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
