package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnAP;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activité d'entrée des infos du réseau WiFi utilisé par le produit sur liaison BLE
 */

public class AccessActivity extends WFBLActivity implements
        AdapterView.OnItemSelectedListener {

    private final static String NO_PASSWORD = "";

    // nom du produit
    private String mProductName;

    // composants UI
    private EditText mSsidEditText;
    private EditText mPwdEditText;
    private TextView mPwdTextView;
    private Spinner mChannelSpinner;
    private RadioButton mWpa2RadioButton;

    // nom du réseau WiFi
    private String mSsidName;
    // mot de passe du réseau WiFi
    private String mSsidPwd = NO_PASSWORD;

    // taille minimale du mot de passe
    private int minPwdLength = 0;

    // type de sécurité du réseau WiFi
    private String mSecType = "";

    // install result that arrived while this screen was paused, handled when it resumes
    private ProductEvent mPausedResult;

    /**
     * Création activité
     *
     * @param savedInstanceState infos de l'état précédent
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.access_activity);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView enteteTextView = (TextView) findViewById(R.id.enteteTextView);
        enteteTextView.setText(R.string.ConfigWiFi);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // canal WiFi
        Bundle data = getIntent().getExtras();
        // The starting intent must carry extras, because getExtras() is read without a null check.
        int canal = data.getInt("fr.welmevio.solemwf.canal");
        // nom produit
        mProductName = data.getString("fr.welmevio.solemwf.nom");

        // nom WiFi
        mSsidEditText = (EditText) findViewById(R.id.ssidEditText);
        // setInputType replaces the whole input type rather than adding flags, so the later call
        // on this field sets its final type.
        mSsidEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // contrôle du nom WiFi
        mSsidEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mSsidEditText.setOnEditorActionListener(actionDone);
        mSsidEditText.setFilters(new InputFilter[]{
                mSsidInputFilter});

        // mot de passe WiFi
        mPwdTextView = (TextView) findViewById(R.id.pwdTextView);
        mPwdEditText = (EditText) findViewById(R.id.pwdEditText);
        mPwdEditText.addTextChangedListener(pwdChanged);
        mPwdEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // contrôle du mot de passe WiFi
        mPwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mPwdEditText.setFilters(new InputFilter[]{
                mPwdInputFilter});

        // type de sécurité du réseau WiFi
        RadioButton aucuneRadioButton = (RadioButton) findViewById(R.id.radio_aucune);
        mWpa2RadioButton = (RadioButton) findViewById(R.id.radio_wpa2);

        // par défaut = aucune sécurité
        aucuneRadioButton.setChecked(true);
        // le mot de passe WiFi est inutile dans ce cas
        mPwdTextView.setVisibility(View.GONE);
        // The hidden field, an empty mSecType and minPwdLength 0 must stay consistent with the
        // "none" branch of onRadioButtonClicked.
        mPwdEditText.setVisibility(View.GONE);

        // n° de canal WiFi
        mChannelSpinner = (Spinner) findViewById(R.id.channelSpinner);

        List<String> list = new ArrayList<String>();
        // Builds 11 entries, "channel 1" to "channel 11"; position i stands for channel i + 1.
        for (int i = 0; i < 11; i++) {
            list.add(getString(R.string.channel) + " " + String.valueOf(i + 1));
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.solemwf_spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.solemwf_dropdown_item);
        mChannelSpinner.setAdapter(dataAdapter);
        // Spinner position 0 holds channel 1, so the "canal" extra must be between 1 and 11 to
        // select an existing entry.
        mChannelSpinner.setSelection(canal - 1, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPausedResult != null) {
            ProductEvent result = mPausedResult;
            mPausedResult = null;
            onProductEvent(result);
        }
    }

    /**
     * Choix du type de sécurité du réseau WiFi
     *
     * @param view bouton sous-jacent au choix
     */
    public void onRadioButtonClicked(View view) {
        // Le bouton est-il sélectionné ?
        boolean checked = ((RadioButton) view).isChecked();
        // Action selon le bouton
        switch (view.getId()) {
            case R.id.radio_aucune:
                if (checked) {
                    // pas de mot de passe pour ce choix
                    mSecType = "";
                    mPwdTextView.setVisibility(View.GONE);
                    mPwdEditText.setVisibility(View.GONE);
                    minPwdLength = 0;
                }
                break;
            case R.id.radio_wpa2:
                if (checked) {
                    // sécurité WPA2 sélectionnée
                    mSecType = "WPA2";
                    mPwdTextView.setVisibility(View.VISIBLE);
                    mPwdEditText.setVisibility(View.VISIBLE);
                    // This 8 matches the minimum checked in onClickTransmit; change both together.
                    minPwdLength = 8;
                }
                break;
            default:
                // Ici, le bouton doit être l'un des précédents
                break;
        }
    }


    /**
     * Lancement de l'émission des données
     */
    @Override
    public void onClickTransmit(View v) {
        // vérifications nécessaires à l'émission des données

        // nom du réseau WiFi
        mSsidName = mSsidEditText.getText().toString();
        // Only an empty SSID is refused; a name of spaces is sent as typed.
        if (mSsidName.length() == 0) {
            // si il est absent => message informatif
            // invitation à entrer les informations manquantes
            App.getInstance().getInfoManager().showMessage(this, R.string.manquessid);
        } else {
            // mot de passe
            // (la longueur recommandée est contrôlée)
            mSsidPwd = mWpa2RadioButton.isChecked() ? mPwdEditText.getText().toString() : NO_PASSWORD;
            // With "none" chosen, an empty password is sent; only WPA2 enforces a length.
            boolean okPwd = true;
            if (mWpa2RadioButton.isChecked()) {
                // pour la sécurité WPA2 la longueur minimale est demandée
                if (mSsidPwd.length() < 8) {
                    // message d'erreur si le mot de passe est trop court
                    okPwd = false;
                    App.getInstance().getInfoManager().showMessage(this, R.string.manquemotdepasse);
                }
            }
            if (okPwd) {
                // toutes les informations nécessaires sont entrées
                sendInstall();
            }
        }
    }

    /**
     * Emission des données
     */
    private void sendInstall() {
        // The busy indicator stays on until onProductEvent receives a type 4 or type 1 event for
        // this product.
        showBusy(true);

        InstalleWFEnAP ip = new InstalleWFEnAP();
        ip.mMID = device.manufacturerData.getIDWeb();
        ip.mNom = mProductName;
        ip.mSSID = mSsidName;
        ip.mSecurite = mSecType;
        // Converts the spinner position back to a channel number, so position 5 sends channel 6.
        ip.mCanal = mChannelSpinner.getSelectedItemPosition() + 1;
        ip.mPWD = mSsidPwd;

        // The result arrives later through onProductEvent, not as a return value.
        device.exitWiFiInstall(ip);
    }

    /**
     * Contrôle de l'entrée du mot de passe
     */
    private TextWatcher pwdChanged = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // taille du mot de passe entré
            String pwd = mPwdEditText.getText().toString();
            // The colour uses utf8Length, while onClickTransmit checks length(); with no security
            // the minimum is 0, so the text never turns red.
            if (utf8Length(pwd) < minPwdLength) {
                mPwdEditText.setTextColor(Color.RED);
            } else {
                mPwdEditText.setTextColor(Color.BLACK);
            }
        }
    };

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // cache le clavier s'il y a une vue qui a le focus
        if (getCurrentFocus() != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Lancement de la dernière activité
     */
    private void startLastActivity() {
        // Name and SSID are stored on the device before saving, so the saved product keeps the
        // SSID used for the install.
        device.generalData.setName(mProductName);
        device.generalData.setSsidInstall(mSsidName);

        // sauvegarde du produit pour mémoriser le SSID
        DataManager.getInstance().saveProduct(device);

        Intent myIntent = new Intent(AccessActivity.this, LastActivity.class);
        // LastActivity shows a header, the SSID in the middle and a footer.
        myIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
        myIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
        myIntent.putExtra("fr.welmevio.solemwf.pied", getString(R.string.fininstallpied));

        startActivity(myIntent);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Notification d'un évènement lié au produit
     */

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // The base class handles every event first, even while this activity is not resumed.
        super.onProductEvent(event);
        // Once paused, this screen keeps the install result for onResume, so it does not
        // navigate from the background.
        if (!isResumed) {
            if (event.type == 4 || event.type == 1)
                mPausedResult = event;
            return;
        }

        // ne traite que l'évènement qui concerne ce produit
        if (event.product.equals(device)) {
            switch (event.type) {
                // Type 4 is treated as completion of the install, and type 1 as a failure.
                case 4:
                    // retour à l'état initial
                    showBusy(false);

                    // lancement de la dernière activité
                    startLastActivity();
                    break;
                case 1:
                    // une erreur s'est produite => retour à l'état initial
                    showBusy(false);
                    // The false argument selects the sound played on failure.
                    SoundPlayer.getInstance().playSound(false);

                    App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.echectransmit);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Fermeture du clavier sur l'action "terminé"
     */
    private TextView.OnEditorActionListener actionDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the "done" action; any other action keeps the editor's
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
                return true;
            }
            return false;
        }
    };


}
