/*
 * Checks how XmlInstall.parseXml turns a module's XML answer into a Bundle. Hotspots become a
 * parcelable list of per-hotspot bundles, the informations bundle also takes the root's
 * numeroserie, and errors become a string list under "erreurs" that replaces the other content.
 * The last test checks that TcpManager hands the shared semaphore's permit back even when a run
 * throws.
 */
package fr.welmevio.solemwf.com.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML answers of an installing Wi-Fi module, as the install screens read them. */
@RunWith(RobolectricTestRunner.class)
public class XmlInstallTest {

    @Test
    public void hotspotsAndInformationsAreDecoded() {
        // The serial number sits on the root wfbe element yet is read back from the informations
        // bundle, and the second hotspot has no rssi, which must not drop it from the count of 2.
        Bundle answer = new XmlInstall().parseXml("<?xml version=\"1.0\"?><wfbe numeroserie=\"58B961000001\">"
                + "<hotspots><hotspot ssid=\"home\" rssi=\"-40\"/><hotspot ssid=\"shed\"/></hotspots>"
                + "<informations vsoft=\"3.1\"/></wfbe>");
        ArrayList<Bundle> hotspots = answer.getParcelableArrayList("hotspots");
        assertEquals(2, hotspots.size());
        assertEquals("home", hotspots.get(0).getString("ssid"));
        Bundle informations = answer.getBundle("informations");
        assertEquals("3.1", informations.getString("vsoft"));
        assertEquals("58B961000001", informations.getString("numeroserie"));
    }

    @Test
    public void errorsTakePrecedenceAndBadHierarchyIsAnError() {
        // An erreurs element wins over the hotspots element before it: the result carries only the
        // libelle strings.
        Bundle refused = new XmlInstall().parseXml("<wfbe><hotspots/><erreurs><erreur libelle=\"busy\"/></erreurs></wfbe>");
        assertEquals("busy", refused.getStringArrayList("erreurs").get(0));
        assertFalse(refused.containsKey("hotspots"));

        // A hotspot directly under wfbe, outside hotspots, breaks the expected nesting and is
        // reported as an error.
        Bundle misplaced = new XmlInstall().parseXml("<wfbe><hotspot ssid=\"x\"/></wfbe>");
        assertTrue(misplaced.getStringArrayList("erreurs").get(0).startsWith("Hierarchie"));

        // A garbled answer is a parse error, not the hotspots read before the fault.
        Bundle garbled = new XmlInstall().parseXml("<wfbe><hotspots><hotspot ssid=\"home\"/></wfbe>");
        assertFalse(garbled.containsKey("hotspots"));
        assertEquals(1, garbled.getStringArrayList("erreurs").size());
    }

    @Test
    public void aFailedRunGivesBackTheSharedPermit() {
        // A single permit: if a failing run kept it, availablePermits would read 0 at the end.
        Semaphore shared = new Semaphore(1);
        TcpManager manager = new TcpManager("127.0.0.1");
        manager.setSemaphore(shared);
        manager.setCommand("", 50);
        // This first run has a command to send and returns normally.
        manager.run();
        // The run cleared the request: run again without a new command fails, yet frees the permit.
        try {
            manager.run();
            fail("no command to send");
        } catch (NullPointerException expected) {
        }
        // Still one permit after both runs, the throwing one included.
        assertEquals(1, shared.availablePermits());
    }
}
