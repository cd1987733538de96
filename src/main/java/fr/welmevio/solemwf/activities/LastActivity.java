/*
 * Shows the final screen of an install or update flow: up to three lines of text passed as extras,
 * with the middle text also handed to DataManager. Back is swallowed and the toolbar has no up
 * button. Once the screen has been paused, the next resume sends the user to MainActivity using
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.DataManager;


public class LastActivity extends AppCompatActivity {
    /**
     * Set in onPause and checked in onResume; true means the screen has been left at least once.
     */
    private boolean mFromBackground = false;

    /**
     * Initialisation de l'écran final avec 3 lignes d'information.
     * @param savedInstanceState Instance pour la gestion fenêtres
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.last_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        TextView tv = (TextView) findViewById(R.id.enteteTextView);
        tv.setText(R.string.ConnexionPointAcces);

        mFromBackground = false;

        Bundle extras = getIntent().getExtras();

        // Header and footer keep their layout text when the extra is absent; the middle line is
        // always overwritten.
        String tete = extras.getString("fr.welmevio.solemwf.tete");
        String milieu = extras.getString("fr.welmevio.solemwf.milieu");
        String pied = extras.getString("fr.welmevio.solemwf.pied");

        if (tete != null) ((TextView) findViewById(R.id.upperTextView)).setText(tete);
        ((TextView) findViewById(R.id.middleTextView)).setText(milieu);
        if (pied != null) ((TextView) findViewById(R.id.lowerTextView)).setText(pied);

        // The middle text is passed to DataManager; on InstallActivity's skip path it is the
        // product's existing SSID.
        DataManager.getInstance().snSsidIpDropSsid(milieu);
    }

    /**
     * Retour à la page d'accueil.
     */
    private void launchHome() {
        // Eliminer cette activité
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
    * Methode de détection d'activation / reprise de l'application
    */
    @Override
    protected void onResume() {
        super.onResume();
        // Any resume after a pause, such as coming back from the background, leaves this screen
        // for home.
        if (mFromBackground) {
            launchHome();
        }
        mFromBackground = false;
    }

    /**
    * La touche "Retour" est ignorée.
    */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back, so the flow cannot be stepped backwards.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
    * Methode de détection de la mise en pause de l'activité
    */
    @Override
    public void onPause() {
        mFromBackground = true;
        super.onPause();
    }
}
