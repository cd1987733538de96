/*
 * Feeds status Bundles to Utilitaires.setStatusIrrigation on a JORO product, then checks the
 * status line ChaineStatut builds from what was stored. A second test checks getParamsFromQRCode
 * on a bare serial number, on a JSON code and on codes that give no serial number.
 */
package fr.welmevio.solemwf.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import fr.welmevio.solemwf.data_model.products.JORO;
import fr.welmevio.solemwf.data_model.products.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status answer of a watering controller, the status line built from it, and the QR codes. */
@RunWith(RobolectricTestRunner.class)
public class UtilitairesTest {

    @Test
    public void statusAnswerGivesTheWateringOrTheStopLine() {
        Product joro = new JORO(true);
        Bundle running = new Bundle();
        running.putInt("etat", 1);
        running.putInt("encoursvoie", 2);
        // A remaining time of 75 must show as 01:15, one hour fifteen.
        running.putInt("dureerestante", 75);
        running.putBoolean("origine", true);
        Utilitaires.setStatusIrrigation(joro, running);
        String line = Utilitaires.ChaineStatut(joro);
        assertTrue(line, line.contains("01:15"));
        // encoursvoie becomes the current station.
        assertEquals(2, joro.irrigationStatusData.getEncoursStation());

        Bundle stopped = new Bundle();
        stopped.putInt("etat", 0);
        stopped.putInt("delai", 3);
        Utilitaires.setStatusIrrigation(joro, stopped);
        // A stop answer resets the current station to 0.
        assertEquals(0, joro.irrigationStatusData.getEncoursStation());
        // The delai of 3 appears in the stop line.
        assertTrue(Utilitaires.ChaineStatut(joro).contains("3"));

        // A delai of 0 turns the line into the permanent-stop text.
        stopped.putInt("delai", 0);
        Utilitaires.setStatusIrrigation(joro, stopped);
        assertTrue(Utilitaires.ChaineStatut(joro).endsWith(App.getInstance().getString(fr.welmevio.solemwf.R.string.permanent)));
    }

    @Test
    public void qrCodeGivesTheSerialNumberOrNothing() throws Exception {
        // A bare serial number is trimmed and upper-cased.
        JSONObject bare = Utilitaires.getParamsFromQRCode(" b2a1000042 ", Product.ProductCategory.values()[0]);
        assertEquals("B2A1000042", bare.getString("serialNumber"));
        // A JSON code keeps its other fields, such as probes.
        JSONObject json = Utilitaires.getParamsFromQRCode("{\"serialNumber\":\"FE01\",\"probes\":[\"A1\"]}", null);
        assertEquals("A1", json.getJSONArray("probes").getString(0));
        assertNull(Utilitaires.getParamsFromQRCode("not a code", null));
        // JSON without a serialNumber gives null, just like text that is not a code.
        assertNull(Utilitaires.getParamsFromQRCode("{\"probes\":[]}", null));
    }
}
