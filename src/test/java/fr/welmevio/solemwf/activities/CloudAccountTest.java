/*
 * Drives the account screens end to end under Robolectric. Each test seeds or logs into the cloud
 * held by CloudTestBase, launches an activity from an explicit intent, fills in its views and
 * clicks. It then checks both the app's state in App and DataManager and what the cloud's store
 * recorded. Network work completes later, so results are gated with await before the assertions.
 * Hand-offs between screens are read from the shadow's next started intent and launched by hand,
 * and tests that need a session call logIn first.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import fr.welmevio.solemwf.CloudTestBase;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.fcm.MyFcmListenerService;
import fr.welmevio.solemwf.com.web.CustomHurlStack;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.products.Product;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudStore;

/** The cloud account jobs (49–54), each screen launched by intent as Android would launch it, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest extends CloudTestBase {

    @Test
    public void logInSyncsTheAccountsModulesProgramsAndGroups() throws Exception {
        // One module owned by the test account, plus a group naming that module's id, so the sync
        // after login has both a device and a group to bring back.
        seed("{\"modules\":[" + module("E2040000A1B2C3D4", 4, "Garden", "5.0.11", EMAIL, "") + "],"
                + "\"agriculturalModuleGroups\":[{\"owner\":\"" + EMAIL + "\",\"name\":\"Orchard\",\"modules\":[\"E2040000A1B2C3D4\"]}]}");
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        // Login is asynchronous: nothing can be asserted until the activity finishes itself.
        login.findViewById(R.id.sign_in_button).performClick();

        await("the home screen", login::isFinishing);
        // The session's user id must be the seeded account's, and the email must be added to the
        // adressesConnues set in the preferences file named by getKey().
        assertEquals(USER_ID, App.getInstance().getUserJSON().optString("id"));
        assertTrue(App.getInstance().getSharedPreferences(App.getInstance().getKey(), 0)
                .getStringSet("adressesConnues", null).contains(EMAIL));
        // Robolectric does not start the next activity itself, so the intent the login screen sent
        // is checked and then launched to run the home screen's sync.
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        launch(MainActivity.class, home);

        // The module, its programs and its groups arrive in separate steps, so each is awaited on
        // its own rather than all at once.
        await("the module", () -> DataManager.getInstance().getDevice("E2040000A1B2C3D4") != null);
        Product garden = DataManager.getInstance().getDevice("E2040000A1B2C3D4");
        // The expected id is read from the cloud store, so this holds whatever programs the seed
        // generates for the module; program 0 locally must match the store's first program.
        String firstProgram = CloudStore.objects(cloud.store().module("E2040000A1B2C3D4").programs).get(0).getString("id");
        await("its programs", () -> firstProgram.equals(garden.irrigationData.mPrograms[0].getId()));
        await("the groups", () -> !DataManager.getInstance().getAgriculturalModuleGroupsList().isEmpty());
        assertEquals("Orchard", DataManager.getInstance().getAgriculturalModuleGroupsList().get(0).getName());
    }

    @Test
    public void signUpCreatesTheAccountAndLogsIn() {
        // requestType 3 opens the form in sign-up mode; the profile edit below arrives with 20
        // instead.
        PersonalActivity personal = launch(PersonalActivity.class, intent(PersonalActivity.class).putExtra("requestType", 3));
        ((EditText) personal.findViewById(R.id.register_form_first_name)).setText("Ada");
        ((EditText) personal.findViewById(R.id.register_form_last_name)).setText("Lovelace");
        ((EditText) personal.findViewById(R.id.register_form_city)).setText("London");
        ((EditText) personal.findViewById(R.id.register_form_email)).setText("ada@example.com");
        ((EditText) personal.findViewById(R.id.register_form_password)).setText("engine42");
        personal.findViewById(R.id.validate_button).performClick();

        // The confirmation dialog only appears once the cloud has created the account, so the
        // store lookup after it finds the new user.
        await("the confirmation", () -> alert(personal.getString(R.string.accountCreatedSuccessfullyTitle)) != null);
        JSONObject created = cloud.store().userByEmail("ada@example.com");
        assertEquals("London", created.optString("city"));
        // Sign-up also logs in: the session's user id is the one the cloud assigned to the new
        // account.
        assertEquals(created.optString("id"), App.getInstance().getUserJSON().optString("id"));
        tap(alert(personal.getString(R.string.accountCreatedSuccessfullyTitle)), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(personal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAccountShowsTheAvatarAndEditsTheProfile() throws Exception {
        logIn(EMAIL, PASSWORD);
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        // The settings tab of the (hidden) bottom bar hosts the account page.
        main.bottomNavigationView.setSelectedItemId(R.id.item_settings);
        await("the account page", () -> main.fragment instanceof AccountFragment && main.fragment.isResumed());
        ImageView avatar = main.findViewById(R.id.profileImageView);
        await("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
        // Only a BitmapDrawable ends the wait, so a placeholder of another drawable type keeps it
        // waiting; the width of 1 is what the decoded avatar must have.
        assertEquals(1, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        ListView personalRow = main.findViewById(R.id.section1);
        // The first row of section1 opens the profile editor, which must be asked for with
        // requestType 20.
        personalRow.performItemClick(personalRow.getAdapter().getView(0, null, personalRow), 0, 0);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(20, edit.getIntExtra("requestType", 0));
        PersonalActivity personal = launch(PersonalActivity.class, edit);
        // The form is prefilled from the account, so the seeded city shows before it is changed.
        assertEquals("Lyon", ((EditText) personal.findViewById(R.id.register_form_city)).getText().toString());
        ((EditText) personal.findViewById(R.id.register_form_city)).setText("Grenoble");
        personal.findViewById(R.id.validate_button).performClick();

        // Both the session copy and the cloud's record must carry the new city, and the stored
        // password must be left as it was by a profile edit.
        await("the saved profile", () -> "Grenoble".equals(App.getInstance().getUserJSON().optString("city")));
        assertEquals("Grenoble", cloud.store().users.get(USER_ID).optString("city"));
        assertEquals(PASSWORD, cloud.store().users.get(USER_ID).optString("password"));
    }

    @Test
    public void forgotPasswordAsksTheCloudForAResetMail() {
        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        login.findViewById(R.id.forgotTextView).performClick();
        // The dialog is found by its title; its email field is part of the dialog's own layout,
        // not the activity's.
        AlertDialog dialog = alert(login.getString(R.string.forgotenPassword));
        ((EditText) dialog.findViewById(R.id.email)).setText(EMAIL);
        tap(dialog, AlertDialog.BUTTON_POSITIVE);

        await("the confirmation", () -> alert(login.getString(R.string.motdepasse)) != null);
        assertEquals(EMAIL, cloud.store().passwordRequests.get(0).optString("email"));
        // The reset request needs an app token, so one with the "Bearer " prefix must exist
        // afterwards.
        assertTrue(App.getInstance().getAppToken().startsWith("Bearer "));
    }

    @Test
    public void logOutRemovesThePushTokenAndTheSession() throws Exception {
        logIn(EMAIL, PASSWORD);
        // Creating the push service and handing it a token is how a new token reaches the app; it
        // is sent to the cloud asynchronously.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("fcm-token-1");
        await("the push token", () -> "fcm-token-1".equals(Networking.getInternalRegistrationId()));
        MainActivity main = launch(MainActivity.class, intent(MainActivity.class));
        main.bottomNavigationView.setSelectedItemId(R.id.item_settings);
        await("the account page", () -> main.fragment instanceof AccountFragment && main.fragment.isResumed());

        ListView disconnect = main.findViewById(R.id.section2);
        // The first row of section2 logs out.
        disconnect.performItemClick(disconnect.getAdapter().getView(0, null, disconnect), 0, 0);

        // Token and user JSON are cleared by the click itself, so they are checked at once, while
        // removing the push token from the cloud and returning to the product page are awaited.
        assertEquals("", App.getInstance().getUserToken());
        assertEquals(0, App.getInstance().getUserJSON().length());
        await("the token removed", () -> Networking.getInternalRegistrationId().isEmpty());
        assertTrue(cloud.store().pushTokens.get(USER_ID).isEmpty());
        await("the home page", () -> main.fragment instanceof ProductFragment);
    }

    @Test
    public void thePrivacyPolicyOpensInTheBrowser() throws Exception {
        // A browser on the phone: an activity that views https links.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
        // Without an activity whose filter accepts VIEW intents on https, the privacy link would
        // have nothing to resolve to.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        LoginActivity login = launch(LoginActivity.class, intent(LoginActivity.class));
        login.findViewById(R.id.privacyTextView).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link must be the base URL for this context followed by "/privacy-policy".
        assertEquals(Uri.parse(WebConstants.getBaseUrl(login) + "/privacy-policy"), view.getData());

        // The browser finds the page on the cloud.
        HttpURLConnection page = (HttpURLConnection) new URL(CustomHurlStack.UrlRewriter.rewrite(view.getDataString())).openConnection();
        try (InputStream in = page.getInputStream()) {
            assertEquals(200, page.getResponseCode());
            assertTrue(new String(in.readAllBytes()).contains("privacy-policy"));
        }
    }
}
