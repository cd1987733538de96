/*
 * Drives the module access screens against the CloudTestBase cloud: access requests between two
 * accounts, ownership transfer, module details and the installation guide. Each test seeds the
 * same store with seedOlive, logs in, and launches screens with their intents. It then waits with
 * await on the screens' state or on the cloud store. In the first test the demo account asks for
 * access to two controllers of the OLIVE account, which accepts one and denies the other. The
 * other two tests sync the account's modules into DataManager before opening screens that look a
 * device up by serial number.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudStore;

/** Module access requests, module users and owner transfer, module details and the installation guide (jobs 47, 48, 55). */
@RunWith(RobolectricTestRunner.class)
public class ModuleAccessTest extends CloudTestBase {

    /**
     * Two controllers belong to OLIVE; a third belongs to the demo account (EMAIL), lists OLIVE
     * among its users and carries a Bluetooth address shown later by the info screen.
     */
    private void seedOlive() throws Exception {
        seed("{\"users\":[" + OLIVE_USER + "],\"modules\":[" + module("B2060000C0FFEE01", 6, "Lawn", "6.2.36", OLIVE, "") + ","
                + module("B2060000C0FFEE02", 6, "Hedge", "6.2.36", OLIVE, "") + ","
                + module("E2040000A1B2C3D4", 4, "Garden", "5.0.11", EMAIL,
                        ",\"BleMacAddress\":\"C8:B9:61:00:00:01\",\"users\":[\"" + OLIVE + "\"]") + "]}");
    }

    @Test
    public void accessIsAskedListedApprovedAndDenied() throws Exception {
        seedOlive();
        logIn(EMAIL, PASSWORD);
        // This screen serves as the Activity for addModuleToUser, and its result is checked once
        // both requests are sent.
        ModuleAccessRequestsActivity mine = launch(ModuleAccessRequestsActivity.class, intent(ModuleAccessRequestsActivity.class));
        // Adding Olive's controllers to this account: the cloud says they belong to someone else.
        for (int i = 1; i <= 2; i++) {
            String sn = "B2060000C0FFEE0" + i;
            // A copy of i for the lambda below, which can only capture effectively final locals.
            int asked = i;
            // Each pass builds a product with the serial and software version of a seeded module
            // owned by OLIVE, so the cloud reports it as already owned.
            Product lawn = DataManager.getInstance().createProductWithManufacturerType(0xB2);
            lawn.manufacturerData.setSN(sn);
            lawn.manufacturerData.setVSoft("6.2.36");
            Networking.addModuleToUser(mine, lawn, true, null, null);
            // The expected popup text is built from the same string resource, with the owner's
            // address as the popup shows it.
            String message = mine.getString(R.string.deviceAlreadyOwnedMessage, "o***@example.com");
            await("the owned popup", () -> alert(message) != null);
            tap(alert(message), AlertDialog.BUTTON_POSITIVE);
            // The request count must reach asked, 1 then 2, and the screen must be finishing
            // before the next pass starts.
            await("the request sent", () -> cloud.store().accessRequests.size() == asked && mine.isFinishing());
        }
        // The screen finished with RESULT_OK after the requests were sent.
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());

        ModuleAccessRequestsActivity sent = launch(ModuleAccessRequestsActivity.class, intent(ModuleAccessRequestsActivity.class));
        RecyclerView sentList = sent.findViewById(R.id.recyclerView);
        // A new screen loads the list again; under this account the rows show as sent and none as
        // received.
        await("the sent requests", () -> row(sentList, "Hedge") != null);
        assertNotNull(row(sentList, sent.getString(R.string.sent)));
        assertNull(row(sentList, sent.getString(R.string.received)));

        // Logging in as OLIVE switches the session, so the same screen now lists both requests as
        // received, with the asker shown by name and email.
        logIn(OLIVE, "olive123");
        ModuleAccessRequestsActivity received = launch(ModuleAccessRequestsActivity.class, intent(ModuleAccessRequestsActivity.class));
        RecyclerView list = received.findViewById(R.id.recyclerView);
        await("the received requests", () -> row(list, "Lawn") != null && row(list, "Hedge") != null
                && row(list, "Demo User (" + EMAIL + ")") != null);
        row(list, "Lawn").findViewById(R.id.acceptButton).performClick();
        row(list, "Hedge").findViewById(R.id.denyButton).performClick();

        CloudStore store = cloud.store();
        // Both answers go out by network calls, so the test waits until no request in the store is
        // still pending.
        await("the answers", () -> store.accessRequests.values().stream().noneMatch(r -> r.optString("status").equals("pending")));
        // Accepting adds the asker's id to Lawn's users; denying leaves Hedge's users without it.
        assertTrue(store.module("B2060000C0FFEE01").users.contains(USER_ID));
        assertFalse(store.module("B2060000C0FFEE02").users.contains(USER_ID));
        // With no pending request left, a refresh shows the holder view instead of rows.
        received.onClickRefresh(null);
        await("the emptied list", () -> received.holder.getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownershipIsTransferredToAnotherUser() throws Exception {
        seedOlive();
        logIn(EMAIL, PASSWORD);
        // Loads the account's modules into DataManager so the screens can find Garden by serial.
        syncModules();
        ModuleUsersActivity users = launch(ModuleUsersActivity.class,
                intent(ModuleUsersActivity.class).putExtra("deviceSerialNumber", "E2040000A1B2C3D4"));
        RecyclerView list = users.findViewById(R.id.recyclerView);
        await("the users", () -> row(list, "Olive Tree") != null);
        // The current user's row carries the you label, and the send button stays hidden until
        // another user is picked.
        assertNotNull(row(list, users.getString(R.string.you)));
        assertEquals(View.GONE, users.findViewById(R.id.sendButton).getVisibility());

        // Picking OLIVE's row chooses the new owner and shows the send button.
        row(list, "Olive Tree").findViewById(R.id.container).performClick();
        assertEquals(View.VISIBLE, users.findViewById(R.id.sendButton).getVisibility());
        users.findViewById(R.id.sendButton).performClick();

        await("the transfer", users::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
        CloudStore.Module garden = cloud.store().module("E2040000A1B2C3D4");
        // After the transfer OLIVE owns the module, the old owner is no longer among its users,
        // and the device leaves the local list.
        assertEquals(OLIVE_ID, garden.data.getString("owner"));
        assertFalse(garden.users.contains(USER_ID));
        assertNull(DataManager.getInstance().getDevice("E2040000A1B2C3D4"));
    }

    @Test
    public void moduleDetailsAndTheInstallationGuide() throws Exception {
        seedOlive();
        logIn(EMAIL, PASSWORD);
        syncModules();
        InfoActivity info = launch(InfoActivity.class, intent(InfoActivity.class).putExtra("deviceSerialNumber", "E2040000A1B2C3D4"));
        // The type name, the Bluetooth address without its colons, the serial and the software
        // version come from the seeded Garden module.
        assertEquals("Tempus DC-4", ((TextView) info.findViewById(R.id.typeTextView)).getText().toString());
        assertEquals("C8B961000001", ((TextView) info.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("E2040000A1B2C3D4", ((TextView) info.findViewById(R.id.serieTextView)).getText().toString());
        assertEquals("5.0.11", ((TextView) info.findViewById(R.id.softTextView)).getText().toString());

        // The guide of a category is asked for when its help screen starts (WelcomeActivity opens it).
        HelpBlActivity help = launch(HelpBlActivity.class, intent(HelpBlActivity.class)
                .putExtra("fr.welmevio.solemwf.productCategory", Product.ProductCategory.joro)
                .putExtra("fr.welmevio.solemwf.clientCode", App.getClientID()));
        // The guide's address is fetched as the help screen starts, so the test waits for the
        // field to be set.
        await("the guide's address", () -> help.installationGuideURL != null);
        assertTrue(help.installationGuideURL.endsWith("/documents/installation-guide/joro"));
        // The address passes through UrlRewriter before it is opened; the page served for it names
        // the category in its text.
        try (InputStream page = new URL(CustomHurlStack.UrlRewriter.rewrite(help.installationGuideURL)).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("installation-guide / joro"));
        }
    }
}
