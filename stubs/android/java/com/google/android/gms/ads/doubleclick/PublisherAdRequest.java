// Stand-in for Google Mobile Ads (com.google.android.gms.ads.doubleclick.PublisherAdRequest): keeps
// the location and network extras of an ad request (no ad server is asked).
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest {

    private final Location location;
    private final List<NetworkExtras> networkExtras;

    private PublisherAdRequest(Builder builder) {
        location = builder.location;
        networkExtras = builder.networkExtras;
    }

    public static final class Builder {

        private Location location;
        private final List<NetworkExtras> networkExtras = new ArrayList<>();

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        /**
         * Each call appends, so two extras of one class are both kept; the Google Mobile Ads
         * builder keys extras by class, so a later one replaces the earlier.
         */
        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
