// Stands in for the phone's geocoding service behind android.location.Geocoder (Robolectric's finds nothing): a name
// is looked up in the small place list stubs/places.txt (the places of the stub data: Lyon, its streets, the garages),
// and a point gets the address of the nearest place there that has a street.
package stubs.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderHost {
    private static final float NEAR_METRES = 5000;

    @Implementation
    protected static boolean isPresent() {
        // Always true in this stub, whatever the setup; Android's Geocoder.isPresent reports
        // whether a geocoding backend is installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        // A null name gives an empty list here (words treats it as empty text), where Android's
        // Geocoder throws IllegalArgumentException.
        List<String> asked = words(name);
        List<String[]> found = new ArrayList<>();
        for (String[] place : places())
            if (!asked.isEmpty() && words(text(place)).containsAll(asked))
                found.add(place);
        found.sort(Comparator.comparingInt(place -> words(text(place)).size()));
        List<Address> addresses = new ArrayList<>();
        for (String[] place : found.subList(0, Math.min(maxResults, found.size())))
            addresses.add(address(place));
        return addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Latitude and longitude are not range-checked in this stub, where Android's Geocoder
        // throws IllegalArgumentException for values outside ±90 and ±180.
        String[] nearest = null;
        float best = NEAR_METRES;
        float[] metres = new float[1];
        for (String[] place : places()) {
            Location.distanceBetween(latitude, longitude, Double.parseDouble(place[5]), Double.parseDouble(place[6]), metres);
            if (!place[1].isEmpty() && metres[0] <= best) {
                best = metres[0];
                nearest = place;
            }
        }
        List<Address> addresses = new ArrayList<>();
        if (nearest != null && maxResults > 0)
            addresses.add(address(nearest));
        return addresses;
    }

    /** The lines of stubs/places.txt: name, street, postal code, city, country, latitude, longitude. */
    private static List<String[]> places() throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "places.txt")))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                places.add(Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new));
        return places;
    }

    private static String text(String[] place) {
        return String.join(" ", Arrays.copyOf(place, 5));
    }

    /** Lower-case words without accents or punctuation. */
    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        List<String> words = new ArrayList<>();
        for (String word : plain.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!word.isEmpty())
                words.add(word);
        return words;
    }

    private static Address address(String[] place) {
        Address address = new Address(Locale.getDefault());
        address.setFeatureName(place[0].isEmpty() ? place[1] : place[0]);
        int line = 0;
        if (!place[1].isEmpty()) {
            address.setAddressLine(line++, place[1]);
            address.setThoroughfare(place[1].replaceFirst("^\\d+\\s+", ""));
        }
        address.setAddressLine(line, place[2] + " " + place[3] + ", " + place[4]);
        address.setPostalCode(place[2]);
        address.setLocality(place[3]);
        address.setCountryName(place[4]);
        address.setLatitude(Double.parseDouble(place[5]));
        address.setLongitude(Double.parseDouble(place[6]));
        return address;
    }
}
