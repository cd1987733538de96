// Stand-in for the phone's geocoding service (Google's backend behind android.location.Geocoder), as a Robolectric
// shadow of Geocoder that a test names in @Config(shadows = Places.class). Robolectric's own ShadowGeocoder keeps
// its answers per Geocoder object and leaves the synchronous name search unanswered (it times out), while the app
// makes a new Geocoder in each background search; this one answers every Geocoder from one list of known places.
// Settings (for the phone, load()): the properties file named by the system property stubs.places, else the resource
// places.properties; "places" lists the ids, each with <id>.address, <id>.locality and <id>.position (latitude,longitude).
package stubs.phone;

import android.location.Address;
import android.location.Geocoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Known places: a name search returns those whose address holds the words, a position search the nearest. */
@Implements(Geocoder.class)
public class Places {

    private static final List<Address> PLACES = new ArrayList<>();

    /** Adds a place: its address line, its locality and its position. */
    public static synchronized void add(String line, String locality, double latitude, double longitude) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, line);
        a.setLocality(locality);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        PLACES.add(a);
    }

    /** Adds the places of the settings file. */
    public static void load() throws IOException {
        Properties settings = new Properties();
        String path = System.getProperty("stubs.places");
        try (InputStream in = path != null ? new FileInputStream(path) : Places.class.getClassLoader().getResourceAsStream("places.properties")) {
            if (in != null) settings.load(in);
        }
        for (String id : settings.getProperty("places", "").split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            String[] position = settings.getProperty(id + ".position").split(",");
            add(settings.getProperty(id + ".address"), settings.getProperty(id + ".locality"),
                    Double.parseDouble(position[0].trim()), Double.parseDouble(position[1].trim()));
        }
    }

    @Resetter
    public static synchronized void reset() {
        PLACES.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The places whose address line or locality contains every word of the text, at most max. */
    @Implementation
    protected List<Address> getFromLocationName(String text, int max) {
        List<Address> found = new ArrayList<>();
        synchronized (Places.class) {
            for (Address a : PLACES) {
                String where = (a.getAddressLine(0) + " " + a.getLocality()).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) all &= where.contains(word);
                if (all && found.size() < max) found.add(copy(a));
            }
        }
        return found;
    }

    /** The known places nearest to the position first, at most max. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        List<Address> found = new ArrayList<>();
        synchronized (Places.class) {
            for (Address a : PLACES) found.add(copy(a));
        }
        found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return found.subList(0, Math.min(max, found.size()));
    }

    private static Address copy(Address a) {
        Address c = new Address(a.getLocale());
        c.setAddressLine(0, a.getAddressLine(0));
        c.setLocality(a.getLocality());
        c.setLatitude(a.getLatitude());
        c.setLongitude(a.getLongitude());
        return c;
    }
}
