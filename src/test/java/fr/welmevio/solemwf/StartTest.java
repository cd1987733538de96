package fr.welmevio.solemwf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.phone.Phone;

/**
 * The app started from its launcher on the phone stand-in reaches the home screen, and the controller that the
 * Bluetooth stand-in advertises, once associated, shows on the home grid.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.stop();
        System.clearProperty("solemwf.cloud");
        System.clearProperty("stubs.ble.controllers");
    }

    @Test
    public void theLauncherOpensHomeAndTheAdvertisedControllerJoinsTheGrid() throws Exception {
        File settings = File.createTempFile("ble-controllers", ".properties");
        settings.deleteOnExit();
        try (Writer w = new FileWriter(settings)) {
            w.write("controllers=porch\nporch.type=178\nporch.serial=B20601000A0009C1\nporch.name=Porch\nporch.mode=N\n");
        }
        System.setProperty("stubs.ble.controllers", settings.getPath());
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("solemwf.cloud", "http://127.0.0.1:" + free.getLocalPort());
        }

        phone = Phone.start();
        assertTrue(phone.command("show").contains("== SplashActivity"));
        String home = waitFor("== MainActivity");
        assertTrue(home, home.contains("holder_button \"Add a product\""));

        phone.command("tap Add a product");
        phone.command("tap Tempus DC-LCD");
        assertTrue(waitFor("\"Porch\"").contains("== HelpBlActivity"));
        phone.command("tap Porch");
        String grid = waitFor("titleTextView \"Porch\"");
        assertTrue(grid, grid.contains("== MainActivity"));
        assertTrue(grid, grid.contains("homelist"));
    }

    /** Lets up to 20 seconds pass until the screen shows this text, and returns the screen. */
    private String waitFor(String text) {
        String screen = phone.command("show");
        for (int i = 0; i < 20 && !screen.contains(text); i++) screen = phone.command("wait 1");
        assertTrue(screen, screen.contains(text));
        return screen;
    }
}
