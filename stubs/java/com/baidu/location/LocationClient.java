// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient: takes the fix from the device's own
// LocationManager (the providers the option's mode allows), gives it in the option's coordinate type with the address
// android.location.Geocoder finds, and delivers it to the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * In this stub, unlike the Baidu SDK, which locates through Baidu's own positioning service, start
 * never asks the device for a fresh fix. It only reads the last known GPS or network location, so
 * a device with nothing cached gives a BDLocation of type 62 with Double.MIN_VALUE coordinates.
 */
public class LocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile ScheduledExecutorService locator;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Locates now and, with a scan span of 1000 ms or more, again each span until stop(). */
    public synchronized void start() {
        if (locator != null) return;
        final ScheduledExecutorService executor = locator = Executors.newSingleThreadScheduledExecutor();
        Runnable locate = new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (locator != executor) return;
                        for (BDLocationListener listener : listeners) listener.onReceiveLocation(location);
                    }
                });
            }
        };
        if (option.scanSpan >= 1000) {
            executor.scheduleWithFixedDelay(locate, 0, option.scanSpan, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(locate);
        }
    }

    public synchronized void stop() {
        if (locator != null) locator.shutdownNow();
        locator = null;
    }

    private BDLocation locate() {
        LocationClientOption.LocationMode mode = option.mode;
        boolean gps = mode == LocationClientOption.LocationMode.Device_Sensors
                || (mode == LocationClientOption.LocationMode.Hight_Accuracy && option.openGps);
        Location fix = DeviceFix.last(context, gps, mode != LocationClientOption.LocationMode.Device_Sensors);
        BDLocation location = new BDLocation();
        if (fix == null) return location;
        if (LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
            location.locType = BDLocation.TypeGpsLocation;
        } else {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            location.locType = network != null && network.isConnected() ? BDLocation.TypeNetWorkLocation : BDLocation.TypeOffLineLocation;
        }
        double[] point = DeviceFix.convert(option.coorType, fix.getLatitude(), fix.getLongitude());
        location.latitude = point[0];
        location.longitude = point[1];
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    location.addrStr = address.getAddressLine(0);
                    location.country = address.getCountryName();
                    location.province = address.getAdminArea();
                    location.city = address.getLocality();
                    location.district = address.getSubLocality();
                    location.street = address.getThoroughfare();
                    location.streetNumber = address.getSubThoroughfare();
                }
            } catch (IOException e) {
                // no geocoder answer: the fix goes without its address
            }
        }
        return location;
    }
}
