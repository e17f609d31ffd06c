/*
 * Stand-in for ReactiveLocationProvider of android-reactive-location2
 * (pl.charmas.android.reactivelocation2.ReactiveLocationProvider). The served library goes through
 * Google Play services, which these machines lack, so this one reads android.location.LocationManager
 * (GPS and network providers) instead. Only the members this app calls. This is not the real library.
 */
package pl.charmas.android.reactivelocation2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class ReactiveLocationProvider {

    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    /**
     * Emits each new location from the GPS and network providers, at the request's interval (and no
     * closer than its smallest displacement), on the main thread. Updates stop when the subscription
     * is disposed.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) {
                final LocationManager locationManager = getLocationManager();
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        emitter.onNext(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        locationManager.removeUpdates(listener);
                    }
                });
                List<String> available = locationManager.getAllProviders();
                for (String provider : PROVIDERS) {
                    if (available.contains(provider)) {
                        locationManager.requestLocationUpdates(provider, request.getInterval(),
                                request.getSmallestDisplacement(), listener, Looper.getMainLooper());
                    }
                }
            }
        });
    }

    /**
     * Emits the newest location the GPS and network providers last reported, then completes. Completes
     * without a value when neither has one.
     */
    public Observable<Location> getLastKnownLocation() {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @Override
            public void subscribe(ObservableEmitter<Location> emitter) {
                LocationManager locationManager = getLocationManager();
                List<String> available = locationManager.getAllProviders();
                Location newest = null;
                for (String provider : PROVIDERS) {
                    if (!available.contains(provider)) {
                        continue;
                    }
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                if (newest != null) {
                    emitter.onNext(newest);
                }
                emitter.onComplete();
            }
        });
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
