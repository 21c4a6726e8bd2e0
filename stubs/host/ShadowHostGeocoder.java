// Stand-in for the device's geocoding service, which can't be had here, as a Robolectric shadow of
// android.location.Geocoder (tests name it in @Config): Robolectric's own answers only the
// listener form of the name search, not the blocking one the app calls. It knows the places it
// is given: a name search finds those whose address holds the text, ignoring case; a reverse
// search finds the nearest within 25 km.
package host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowHostGeocoder {
    private static final List<Address> places = new ArrayList<>();

    public static synchronized void reset() {
        places.clear();
    }

    public static synchronized void add(String street, String city, String postalCode, double lat, double lng) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        a.setAddressLine(1, city + " " + postalCode);
        a.setThoroughfare(street);
        a.setLocality(city);
        a.setPostalCode(postalCode);
        a.setLatitude(lat);
        a.setLongitude(lng);
        places.add(a);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        synchronized (ShadowHostGeocoder.class) {
            for (Address a : places)
                if (found.size() < maxResults && (a.getAddressLine(0) + ", " + a.getAddressLine(1)).toLowerCase(Locale.US)
                        .contains(name.trim().toLowerCase(Locale.US)))
                    found.add(a);
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        float best = 25000;
        float[] metres = new float[1];
        synchronized (ShadowHostGeocoder.class) {
            for (Address a : places) {
                Location.distanceBetween(latitude, longitude, a.getLatitude(), a.getLongitude(), metres);
                if (metres[0] <= best && maxResults > 0) {
                    best = metres[0];
                    found.clear();
                    found.add(a);
                }
            }
        }
        return found;
    }
}
