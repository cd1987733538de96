/*
 * Runs the installation screen for a connected product. On the first resume it asks the inherited
 * device to identify itself, then handles ProductEvent replies on the main thread. The
 * general-information reply fills in the name, decides which of the four list rows (name, skip,
 * access-point mode, WiFi client mode) can be used, and may open a firmware-update prompt. Row
 * taps open a rename dialog, request leaving the install, or start AccessActivity or SSIDActivity.
 * The update path runs Otafu and ends on LastActivity. The inner adapter's enabled flags are
 * shared state: they gate row clicks and set row colors.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.URLOtafu;
import fr.welmevio.solemwf.com.otafu.Otafu;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Installation du produit BT.
 */
public class InstallActivity extends WFBLActivity {
    /**
     * Extras transmis à la fin de l'Activité.
     */
    public static final String PRODUCT_TYPE = "bleinstallactivity_product_type";
    /**
     * Both keys are filled only by endActivity, and only when mProduct is set; the type and BLE
     * address come from the product's manufacturer data.
     */
    public static final String PRODUCT_ADDRESS = "bleinstallactivity_product_address";
    /**
     * True from onCreate until the first onPause, so onResume requests identification once per
     * creation instead of on every return to this screen.
     */
    private boolean mJustCreated = false;        // Initialisé à vrai à la création

    protected NonScrollableListView mSection1List;
    /**
     * Holds the per-row enabled flags; handleSection1ListClick consults them, so a row disabled
     * here ignores taps.
     */
    protected Section1Adapter mSection1Adapter;

    /**
     * Set from device in onCreate; onProductEvent drops events for any other product, and
     * endActivity reads its type and address.
     */
    private Product mProduct;
    /**
     * Install SSID the product already has, taken from its general data; a non-empty value enables
     * the skip row and becomes the middle text on LastActivity.
     */
    private String mExistingSsid;
    /**
     * Current product name; null until the general-information reply or a validated rename sets
     * it.
     */
    private String mName;


    /**
     * Initialise l'écran d'installation.
     *
     * @param savedInstanceState État sauvegardé
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.install_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        TextView tv = (TextView) findViewById(R.id.enteteTextView);
        tv.setText(R.string.installation);
        // Read by onResume, which runs right after onCreate, to trigger identification.
        mJustCreated = true;

        // Gestion de l'affichage du clavier
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // gestion de la première liste
        mSection1List = findViewById(R.id.section1);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleSection1ListClick(position);
            }
        });
        // mName has not been set yet at this point; the adapter receives the real name later
        // through setName.
        mSection1Adapter = new InstallActivity.Section1Adapter(this, R.layout.custom_listitem, mName);
        mSection1List.setAdapter(mSection1Adapter);

        // 1 Ignorer l'installation, 2 Mode point d'accès, 3 Mode client WiFi
        mSection1Adapter.setEnabled(1, false);
        // Only row 0 (rename) stays enabled; the others wait for the general-information event,
        // which re-enables them according to the product's data.
        mSection1Adapter.setEnabled(2, false);
        mSection1Adapter.setEnabled(3, false);

        // Identification
        mProduct = device;
    }

    /**
     * Lorsque l'Activité reçoit le focus, on vérifie si c'est son premier affichage. Dans ce cas on lance une demande d'identification de la carte par laquelle arrivera une notification.
     */
    @Override
    public void onResume() {
        super.onResume();
        // mJustCreated is cleared in onPause, so coming back from AccessActivity, SSIDActivity or
        // InfoActivity does not ask for identification again.
        if (mJustCreated) {
            askIdent();
        }
    }

    /**
     * Traitement des actions de l'utilisateur sur la liste principale.
     *
     * @param index Indice de l'action
     */
    public void handleSection1ListClick(int index) {
        // Rows whose enabled flag is false do nothing when tapped.
        if (!mSection1Adapter.getEnabled(index)) {
            return;
        }
        switch (index) {
            case 0:
                onClickName();
                break;
            case 1:
                askSkip();
                break;
            case 2: {
                Intent intent = new Intent(this, AccessActivity.class);
                // The channel is computed from the hotspot list as it is at tap time.
                intent.putExtra("fr.welmevio.solemwf.canal", findBestChannel());
                intent.putExtra("fr.welmevio.solemwf.nom", mName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
            break;
            case 3: {
                Intent intent = new Intent(this, SSIDActivity.class);
                intent.putExtra("fr.welmevio.solemwf.nom", mName);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
            break;
        }
    }

    /**
     * Lorsque l'Activité perd le focus, on positionne un drapeau indiquant que ce n'est plus le premier affichage.
     */
    @Override
    public void onPause() {
        // Cleared before super.onPause, so any later onResume, for example after returning from a
        // child screen, skips identification.
        mJustCreated = false;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    //-----------------------------------------------------------------------------
    // Demande d'identification de la carte
    //-----------------------------------------------------------------------------
    private void askIdent() {
        // The busy indicator stays up until onProductEvent gets a reply (type 3 or 4) or a
        // disconnect (type 1), each of which turns it off.
        showBusy(true);
        device.identificationInstall();
    }

    //-----------------------------------------------------------------------------
    // Demande de sortie de l'installation WiFi.
    // La réponse arrive par un événement produit.
    //-----------------------------------------------------------------------------
    private void askSkip() {
        // The exit is not performed here: launchSkip runs only when the product answers with event
        // type 4.
        showBusy(true);
        device.exitWiFiInstall();
    }

    //-----------------------------------------------------------------------------
    // Saut de l'installation
    //-----------------------------------------------------------------------------
    private void launchSkip() {
        // Petit son de confirmation 
        SoundPlayer.getInstance().playSound(true);
        // The existing SSID is passed as the middle line; LastActivity shows it and hands it to
        // DataManager.
        Intent intent = new Intent(this, LastActivity.class);
        intent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
        intent.putExtra("fr.welmevio.solemwf.milieu", mExistingSsid);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    //-----------------------------------------------------------------------------
    // Changement de nom
    //-----------------------------------------------------------------------------
    public void onClickName() {
        LayoutInflater li = getLayoutInflater();
        // Inflates against a throwaway LinearLayout so layout params are resolved without
        // attaching the view to it.
        View v = li.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText nomEditText = v.findViewById(R.id.editText);
        nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The visible-password variation, combined with the no-suggestions flag, asks the keyboard
        // not to offer corrections for the name.
        nomEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nomEditText.setFocusable(true);

        AlertDialog.Builder nomDlg = new AlertDialog.Builder(this);
        nomDlg.setTitle(R.string.ChangerNom);
        nomDlg.setMessage(R.string.changerlenommessage);

        nomEditText.setText(mName);
        // Puts the cursor after the current name so that typing appends to it.
        nomEditText.setSelection(nomEditText.length());
        nomDlg.setView(v);

        // The limit value is set to 32 before mNameInputFilter is attached to the field.
        mMaxLenghtInputFilter = 32;
        nomEditText.setFilters(new InputFilter[]{mNameInputFilter});

        nomDlg.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that the ALWAYS_VISIBLE mode, set after show, forces open.
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });
        nomDlg.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Validating stores the name and enables the access-point row. The client WiFi row
                // is enabled only when the scan list is not empty.
                mName = nomEditText.getText().toString();
                mSection1Adapter.setName(mName);
                mSection1Adapter.notifyDataSetChanged();
                mSection1Adapter.setEnabled(2, true);

                if (device.installationData.listeHotSpots.size() > 0) {
                    mSection1Adapter.setEnabled(3, true);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
            }
        });

        // The dialog buttons exist only once it is shown, so getButton and the color changes must
        // come after show().
        final AlertDialog dlg = nomDlg.show();
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // Validate starts disabled because the field holds the unchanged name; the watcher below
        // enables it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        nomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //This method is called to notify you that, within s, the count characters beginning at start have replaced old text that had a length of before.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This method is called to notify you that, within s, the count characters beginning at start are about to be replaced by new text with a length of after.
            }

            @Override
            public void afterTextChanged(Editable s) {
                //This method is called to notify you that, somewhere within s, the text has been changed.

                Button positiveButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                String nomEntre = nomEditText.getText().toString();

                // Empty text or the unchanged name keeps Validate off. For example, with the
                // current name "A1", typing "A12" enables it, and deleting back to "A1" disables
                // it again.
                if (nomEntre.length() == 0 || nomEntre.equals(mName)) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });

        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Permet d'afficher l'activité ou l'écran avec les informations du produit.
     *
     * @param v View
     */
    public void onClickInfo(View v) {
        // Nothing happens when no device is attached.
        if (device != null) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    // Cherche le meilleur canal pour le Point d'Accès 
    private int findBestChannel() {
        // occupation[k] counts the scanned hotspots on channel k+1, for channels 1 to 13.
        int[] occupation = new int[13];
        for (int i = 0; i < 13; i++) {
            occupation[i] = 0;
        }

        for (int i = 0; i < device.installationData.listeHotSpots.size(); i++) {
            int ch = device.installationData.listeHotSpots.get(i).mCanal;
            // Channels outside 1..13 are ignored.
            if (ch >= 1 && ch <= 13) {
                occupation[ch - 1]++;
            }
        }

        // Cherche 5 canaux libres consécutifs et renvoie celui du milieu
        for (int i = 0; i < 9; i++) {
            // Each bit of resu marks one free channel in the window of indices i..i+4, and 0x1F
            // means all five are free. For example, hotspots on channels 1, 2 and 6 make every
            // window up to i=5 fail. Then i=6 (channels 7 to 11) succeeds and returns 9, the
            // middle channel (index i+2, channel i+3). With no hotspots, i=0 succeeds and channel
            // 3 is returned.
            int resu;
            resu = 0;
            if (occupation[i] == 0) resu += 1;
            if (occupation[i + 1] == 0) resu += 2;
            if (occupation[i + 2] == 0) resu += 4;
            if (occupation[i + 3] == 0) resu += 8;
            if (occupation[i + 4] == 0) resu += 16;
            if (resu == 0x1F) {
                return i + 3;
            }
        }

        // On se replie sur 3 canaux libres consécutifs et on renvoie celui du milieu
        for (int i = 0; i < 10; i++) {
            // Same bitmask over three channels: 7 means indices i..i+2 are free, and i+2 is the
            // channel number of the middle index i+1. The loop stops at i=9, so windows cover
            // channels 1 to 12.
            int resu;
            resu = 0;
            if (occupation[i] == 0) resu += 1;
            if (occupation[i + 1] == 0) resu += 2;
            if (occupation[i + 2] == 0) resu += 4;
            if (resu == 7) {
                return i + 2;
            }
        }

        // On prend le canal le moins occupé parmi les 11 premiers
        int indiceMini = 0;
        // Only channels 1 to 11 are candidates, and the strict < keeps the lowest-numbered channel
        // among ties. For example, counts 2, 1, 1 on channels 1 to 3 give channel 2.
        int minimaNbrOccur = 65535;

        for (int i = 0; i < 11; i++) {
            if (occupation[i] < minimaNbrOccur) {
                minimaNbrOccur = occupation[i];
                indiceMini = i;
            }
        }
        // Converts the 0-based index back to a channel number.
        return indiceMini + 1;
    }

    /**
     * Demande une mise à jour Otafu si elle existe.
     *
     * @param product Ref du produit.
     * @return true si une mise à jour est demandée. false sinon.
     */
    protected boolean askForUpdateByOtafu(Product product) {
        boolean retour = false;

        // When no update is available, nothing is shown and false is returned.
        boolean existeMaj = VersionManager.isUpdateAvailable(this, product, App.getInstance().getPackageName());

        if (existeMaj) {
            boolean bisRequiseFinale = VersionManager.isUpdateObligatory(this, product);

            // Alerte pour demander si l'utilisateur veut ou pas faire la mise à jour.
            AlertDialog.Builder popup = new AlertDialog.Builder(this);

            popup.setTitle(R.string.majrequisetitre);
            // An optional update gets a Cancel button; an obligatory one has none. With
            // setCancelable(false) below, the update button is then the only way to close the
            // dialog.
            if (!bisRequiseFinale) {
                popup.setMessage(R.string.majrequisetext);
                popup.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
            } else {
                popup.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
            }

            popup.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    // Posting defers startOtafu until the current click callback has returned and
                    // the dialog is dismissed.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startOtafu();
                        }
                    });
                }
            });

            popup.setCancelable(false);
            AlertDialog alert = popup.show();
            TextView messageView = alert.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setGravity(Gravity.CENTER);
            }

            final Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }

            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

            // True means a prompt was shown, not that the update was accepted.
            retour = true;
        }

        return retour;
    }

    /**
     * Temporisation avant de lancer la mise à jour.
     */
    public void startOtafu() {
        App.getInstance().getInfoManager().showProgress(mThisActivity);
        // Only major version 4 with minor ≥ 1 (for example 4.1 or 4.3) first gets an OTAFU request
        // through URLOtafu and then a 3000 ms wait before the update starts. Version 4.0 or a
        // major other than 4 starts at once.
        if (device.manufacturerData.getMajorVSoft() == 4 && device.manufacturerData.getMinorVSoft() >= 1) {
            URLOtafu URLOtafuInterface = new URLOtafu(device, device.isWifiAndHttpV2());
            URLOtafuInterface.demandeOTAFU();

            Handler handler = new Handler();
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    startOtafuSuite();
                }
            };

            handler.postDelayed(run, 3000);
        } else {
            startOtafuSuite();
        }
    }

    /**
     * Lance l'update.
     */
    public void startOtafuSuite() {
        // Hides the progress that startOtafu showed before Otafu takes over; Otafu reports
        // completion to mOtafuOKHandler.
        App.getInstance().getInfoManager().hide();
        Otafu otafu = new Otafu(this, mOtafuOKHandler, device);
        otafu.Start();
    }

    /**
     * Handler de retour de l'Otafu. Affiche l'écran final.
     */
    protected Handler mOtafuOKHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code -1 is acted on: it plays the success sound and shows a dialog
            // whose OK leads to launchOtafuEnd. Other codes are ignored here.
            if (msg.what == -1) {
                SoundPlayer.getInstance().playSound(true);

                AlertDialog.Builder builderAlert = new AlertDialog.Builder(InstallActivity.this);

                builderAlert.setMessage(InstallActivity.this.getString(R.string.majterminee));
                builderAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        launchOtafuEnd();
                    }
                });

                AlertDialog alertdialog = builderAlert.show();
                alertdialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(InstallActivity.this.mThisActivity, R.color.welmevio_green));
            }
        }
    };

    /**
     * Écran final après l'otafu.
     */
    private void launchOtafuEnd() {
        // The stored software version is replaced with the version available for this product type
        // and output count. For example, {4, 2, 1} becomes "4.2.1" and {4, 2} becomes "4.2"; any
        // other length leaves the version unchanged.
        int[] version = VersionManager.getWFVersionAvailableForType(mThisActivity, device.manufacturerData.getType(), device.manufacturerData.getNbOut());
        if (version.length == 3) {
            device.manufacturerData.setVSoft(String.format(Locale.FRANCE, "%d.%d.%d", version[0], version[1], version[2]));
        } else if (version.length == 2) {
            device.manufacturerData.setVSoft(String.format(Locale.FRANCE, "%d.%d", version[0], version[1]));
        }
        // Saved after the version change, so the persisted product carries the new version.
        DataManager.getInstance().saveProduct(device);

        // On est plus dans le scanner
        App.getInstance().mbFromHandleClick = false;

        // No footer extra is passed, so LastActivity leaves its lower TextView untouched.
        Intent intent = new Intent(this, LastActivity.class);
        intent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.modulemaj));
        intent.putExtra("fr.welmevio.solemwf.milieu", getString(R.string.allerreglages));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Traite les événements du produit (déconnexion, informations générales, sortie de l'installation).
     *
     * @param event Événement du produit
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events are dropped while the inherited isResumed flag is false, and also when they
        // concern any product other than mProduct.
        if (!isResumed) {
            return;
        }
        if (!event.product.equals(mProduct)) {
            return;
        }

        // Any event type other than 1, 3 or 4 is ignored.
        switch (event.type) {
            case 1: // Déconnexion
                showBusy(false);
                abend();
                break;

            case 3: // Informations générales
                showBusy(false);
                // The product's stored name replaces mName and is pushed into row 0, and the
                // access-point row becomes usable at once.
                mName = device.generalData.getName();
                mSection1Adapter.setName(mName);
                mSection1Adapter.notifyDataSetChanged();
                mSection1Adapter.setEnabled(2, true);

                mExistingSsid = device.generalData.getSsidInstall();
                // Skip is offered only when the product already has a non-empty install SSID.
                if (mExistingSsid != null && mExistingSsid.length() > 0) {
                    mSection1Adapter.setEnabled(1, true);
                } else {
                    mSection1Adapter.setEnabled(1, false);
                }

                // Autre AP
                if (device.installationData.listeHotSpots.size() > 0) {
                    // WiFi client mode needs both scanned hotspots and a non-empty name; with no
                    // hotspots, the row shows the no-other-AP text instead.
                    if (mName.length() > 0) {
                        mSection1Adapter.setEnabled(3, true);
                    }
                } else {
                    mSection1Adapter.setAutreAp(false);
                }

                // Teste si une mise à jour est demandée
                askForUpdateByOtafu(device);
                break;

            case 4: // Sortie de l'installation
                showBusy(false);
                // Reply to the exit request sent by askSkip.
                launchSkip();
                break;
        }
    }

    /**
     * En cas de perte de connexion, affiche un message puis termine l'Activité.
     */
    private void abend() {
        // Failure sound and message come first; endActivity runs 2000 ms after the message is
        // shown.
        SoundPlayer.getInstance().playSound(false);
        App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Code 0 equals Activity.RESULT_CANCELED.
                endActivity(0);
            }
        };
        handler.postDelayed(run, 2000);
    }

    /**
     * Termine l'Activité en renvoyant le type et l'adresse du produit.
     *
     * @param code Code sortie de l'Activité
     */
    private void endActivity(int code) {
        // Without a product no result intent is set, but the activity still finishes.
        if (mProduct != null) {
            Intent intent = new Intent();
            intent.putExtra(PRODUCT_TYPE, mProduct.manufacturerData.getType());
            intent.putExtra(PRODUCT_ADDRESS, mProduct.manufacturerData.getBleAddress());
            setResult(code, intent);
        }
        finish();
    }

    /**
     * Adapteur de la liste pour page principale.
     */
    protected class Section1Adapter extends ArrayAdapter<String> {
        /**
         * One flag per row 0..3, all true at construction; an index outside that range throws
         * ArrayIndexOutOfBoundsException.
         */
        boolean[] enabled;
        /**
         * Set to false once the product reports no scanned hotspots; row 3 then shows the
         * no-other-AP text.
         */
        boolean autreAp;
        /**
         * Name shown in row 0; set through setName, which does not refresh the list itself.
         */
        String mName;
        protected Context mContext;

        /**
         * Constructeur
         *
         * @param context : Contexte de l'activité
         * @param resource : Id de la ressource
         * @param name : nom du produit
         */
        protected Section1Adapter(Context context, int resource, String name) {
            // No items are added to the ArrayAdapter; getCount and getView build the four rows on
            // their own.
            super(context, resource);
            mContext = context;
            mName = name;
            enabled = new boolean[4];
            for (int i = 0; i < 4; i++) {
                enabled[i] = true;
            }
            autreAp = true;
        }

        /**
         * Active ou désactive une ligne de la liste.
         *
         * @param index Indice de l'action
         * @param enable Paramètre actif si vrai
         */
        protected void setEnabled(int index, boolean enable) {
            // Refreshes at once so the row color follows the new state.
            enabled[index] = enable;
            notifyDataSetChanged();
        }

        /**
         * Indique si l'indice actif ou pas
         *
         * @param index Obtenir l'indice de l'action active
         * @return boolean Obtenir le paramètre actif
         */
        boolean getEnabled(int index) {
            return enabled[index];
        }

        /**
         * Actualiser si autre AP existe
         *
         * @param other other
         */
        void setAutreAp(boolean other) {
            autreAp = other;
            notifyDataSetChanged();
        }

        /**
         * Permet de gérer la modification du nom du produit (venant de l'utilisateur)
         * @param name Nom du produit modifié
         */
        protected void setName(String name) {
            // Callers follow this with notifyDataSetChanged to redraw the title.
            mName = name;
        }

        @Override
        public int getCount() {
            // Fixed at four rows: name, skip, access-point mode and WiFi client mode.
            return 4;
        }

        /**
         * Classe interne pour chaque ligne.
         */
        class Holder {
            ImageView ivProduct; // image du produit
            TextView tvTitle;    // Le titre (grey si n/a)
            TextView tvInfo;     // Info supplémentaire
            ImageView ivAlert;   //Avertisseur
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is filled when a row is inflated; a recycled row reuses the holder
            // stored in its tag.
            Holder holder = new Holder();
            int idl = -1;

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext)
                        .getLayoutInflater();

                // Row 0 uses the name layout with icon and info text; rows 1 to 3 use a centered
                // layout.
                if (position == 0) {
                    convertView = inflater.inflate(R.layout.name_listitem, parent,
                            false);
                } else {
                    convertView = inflater.inflate(R.layout.centered_custom_listitem, parent,
                            false);
                }

                holder.ivProduct = convertView.findViewById(R.id.productImageView);
                holder.tvTitle = convertView.findViewById(R.id.titleTextView);
                holder.tvInfo = convertView.findViewById(R.id.infoTextView);
                holder.ivAlert = convertView.findViewById(R.id.alertImageView);

                switch (position) {
                    case 0:
                        holder.ivProduct.setImageResource(R.drawable.name);
                        Drawable tmpDrawable = holder.ivProduct.getDrawable();
                        // mutate() gives this view its own drawable state, so the green tint does
                        // not spread to other users of the same resource.
                        tmpDrawable.mutate();
                        tmpDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        holder.tvTitle.setText(mName);
                        holder.tvInfo.setText(R.string.toucheznom);

                        holder.ivAlert.setImageResource(R.drawable.info);
                        tmpDrawable = holder.ivAlert.getDrawable();
                        tmpDrawable.mutate();
                        tmpDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

                        // The info icon opens InfoActivity, separately from the row click, which
                        // opens the rename dialog.
                        holder.ivAlert.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickInfo(v);
                            }
                        });
                        break;

                    case 1:
                        holder.ivProduct.setVisibility(View.GONE);
                        holder.ivAlert.setVisibility(View.GONE);
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.tvTitle.setText(mContext.getString(R.string.ignorerinstall));
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.redcolor));
                        holder.tvTitle.setGravity(Gravity.CENTER);
                        break;

                    case 2:
                        holder.ivProduct.setVisibility(View.GONE);
                        holder.tvTitle.setText(R.string.modeapwifi);
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.ivAlert.setVisibility(View.GONE);
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                        holder.tvTitle.setGravity(Gravity.CENTER);
                        break;

                    case 3:
                        holder.ivProduct.setVisibility(View.GONE);
                        holder.tvTitle.setText(R.string.modeclientwifi);
                        holder.tvInfo.setVisibility(View.GONE);
                        holder.ivAlert.setVisibility(View.GONE);
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
                        holder.tvTitle.setGravity(Gravity.CENTER);
                        break;
                }
                convertView.setTag(holder);
            } else {
                // Recycled rows only get their title text and color updated, and disabled rows
                // turn dark grey. For example, while rows 1 to 3 are disabled after onCreate, the
                // skip title is grey instead of red.
                holder = (Holder) convertView.getTag();
                switch (position) {
                    case 0:
                        holder.tvTitle.setText(mName);
                        idl = enabled[position] ? R.color.blackcolor : android.R.color.darker_gray;
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, idl));
                        break;
                    case 1:
                        idl = enabled[position] ? R.color.redcolor : android.R.color.darker_gray;
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, idl));
                        break;
                    case 2:
                        idl = enabled[position] ? R.color.welmevio_green : android.R.color.darker_gray;
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, idl));
                        break;
                    case 3:
                        // Without other APs, the title becomes the no-other-AP text.
                        if (!autreAp) holder.tvTitle.setText(R.string.aucunautreap);
                        idl = enabled[position] ? R.color.welmevio_green : android.R.color.darker_gray;
                        holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, idl));
                        break;
                }
            }
            return convertView;
        }
    }
}
