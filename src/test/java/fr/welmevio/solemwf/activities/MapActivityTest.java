/*
 * Checks that a logged-in user's tracker, seeded with a four-point location history, opens from
 * the home grid on the map screen and keeps only the points of the last 14 days. The test builds
 * the seed JSON and logs in through CloudUserFixture. It waits for the tracker's tile and taps it,
 * then starts MapActivity from the captured intent and reads its private track list by reflection.
 * The fixture is closed by try-with-resources, and the home activity is torn down inside that
 * block.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.CloudUserFixture.await;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tall;
import static fr.welmevio.solemwf.activities.CloudUserFixture.tap;
import static fr.welmevio.solemwf.activities.CloudUserFixture.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.welmevio.solemwf.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.cloud.CloudStore;

/**
 * Job 32: the tracker (TAGGY, type 0xFE) of a logged-in user opened from the home grid shows its
 * track from the cloud stand-in. Google's map renderer is not rebuilt: nothing is drawn here, the
 * screen keeps the track it would draw.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void trackerMapKeepsTheLastFortnightOfItsCloudTrack() throws Exception {
        // Dates are relative to the current time, so the 14-day cut falls between the first point
        // and the others on any run.
        long now = System.currentTimeMillis();
        long day = 24 * 3600000L;
        JSONArray track = new JSONArray();
        // Each row is days ago, latitude, longitude. 20 days is outside the 14-day window, while
        // 3, 2 and 0.05 days (72 minutes) are inside it, so three points should be kept in the
        // seeded order.
        double[][] points = {{20, 45.70, 4.80}, {3, 45.74, 4.81}, {2, 45.75, 4.82}, {0.05, 45.76, 4.83}};
        for (double[] p : points) {
            // The cast truncates the offset in milliseconds; for example 0.05 × 86,400,000 gives
            // 4,320,000 ms.
            track.put(new JSONObject().put("date", CloudStore.iso(now - (long) (p[0] * day))).put("latitude", p[1]).put("longitude", p[2]));
        }
        // The module's own latitude and longitude equal the newest point of its history.
        JSONObject seed = new JSONObject().put("modules", new JSONArray().put(new JSONObject()
                .put("serialNumber", "FE0000123456780042").put("manufacturerType", "FE").put("name", "Bike")
                .put("owner", "demo@example.com").put("latitude", 45.76).put("longitude", 4.83).put("locationHistory", track)));
        try (CloudUserFixture cloud = CloudUserFixture.login(seed.toString())) {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            View grid = home.get().findViewById(android.R.id.content);
            // The tile appears only once the home screen has loaded the account's modules, so the
            // test polls for it rather than tapping at once.
            await(() -> text(tall(grid), "Bike") != null, "the tracker's tile");
            tap(grid, "Bike");
            // Robolectric does not start the next activity; the shadow records the intent, which
            // is then used to build the map screen.
            Intent next = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());

            MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
            // The list object is fetched once and the await below polls its size, so the screen
            // must fill this same list rather than replace it.
            List<LatLng> history = ReflectionHelpers.getField(map, "moduleLocationHistory");
            await(() -> history.size() == 3, "the track of the last 14 days");
            for (int i = 0; i < 3; i++) {
                // History entry i matches seeded point i + 1, since point 0, 20 days old, is
                // dropped; 1e-9 allows for double rounding.
                assertEquals(points[i + 1][1], history.get(i).latitude, 1e-9);
                assertEquals(points[i + 1][2], history.get(i).longitude, 1e-9);
            }
            // A tracker's map is read-only; the reverse geocoder has no answer here.
            assertEquals(View.GONE, map.findViewById(R.id.search_layout).getVisibility());
            assertEquals(View.GONE, map.findViewById(R.id.okButton).getVisibility());
            assertEquals(map.getString(R.string.lastLocation), ((TextView) map.findViewById(R.id.locationTitle)).getText().toString());
            assertEquals(map.getString(R.string.noLocationAvailable), ((TextView) map.findViewById(R.id.locationInfo)).getText().toString());
            // Pause, stop and destroy run inside the try block, so the home screen ends before the
            // fixture is closed.
            home.pause().stop().destroy();
        }
    }
}
