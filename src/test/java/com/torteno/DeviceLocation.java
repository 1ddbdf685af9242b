package com.torteno;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: the device's location services, as Robolectric shadows. Robolectric's host has no Play
 * services app, so the fused location client the app asks for never answers; {@link Fixes} stands in
 * for that app: it keeps the callbacks the app registers and hands them each fix the test delivers.
 * {@link Addresses} is the device's geocoder, answering with the addresses the test gives it.
 */
public final class DeviceLocation {
    private DeviceLocation() {
    }

    /** A fix at the given place, as a GPS receiver reports it. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class Fixes {
        private static final List<LocationCallback> callbacks = new ArrayList<>();

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return (FusedLocationProviderClient) Proxy.newProxyInstance(Fixes.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (client, method, args) -> {
                        if (method.getName().equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                            callbacks.add((LocationCallback) args[1]);
                        } else if (method.getName().equals("removeLocationUpdates")) {
                            callbacks.remove(args[0]);
                        }
                        return Tasks.forResult(null);
                    });
        }

        /** Hands the fix to every callback waiting for updates. */
        public static void deliver(Location fix) {
            for (LocationCallback callback : new ArrayList<>(callbacks)) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            }
        }

        public static int waiting() {
            return callbacks.size();
        }

        @Resetter
        public static void reset() {
            callbacks.clear();
        }
    }

    @Implements(Geocoder.class)
    public static class Addresses {
        private static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return new ArrayList<>(addresses);
        }

        public static void add(Address address) {
            addresses.add(address);
        }

        @Resetter
        public static void reset() {
            addresses.clear();
        }
    }
}
