/*
 * Serves as the common base for activities that work on one Product: it carries that product
 * between screens, reacts to app-wide EventBus events and offers shared dialogs, input filters and
 * status-icon helpers. onCreate restores the product from saved state or intent extras, trying the
 * serial number before the BLE address, and the startActivity overrides write the same keys into
 * every outgoing intent so the product follows the user. EventBus registration spans onPostCreate
 * to onDestroy, so paused activities still receive events; isResumed, true only between onResume
 * and onPause, keeps most popups on the visible screen. Firmware updates run from
 * checkProductUpdate to a dialog and launchBleDfuActivity, or through openFile and
 * onActivityResult, which hand a picked file to BleDfuActivity.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.ble.BLDFU;
import fr.welmevio.solemwf.com.ble.BleManager;
import fr.welmevio.solemwf.com.events.BluetoothEvent;
import fr.welmevio.solemwf.com.events.GCMEvent;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;
import fr.welmevio.solemwf.data_model.VersionManager;
import fr.welmevio.solemwf.data_model.models.CommunicationData;
import fr.welmevio.solemwf.data_model.models.GeneralData;
import fr.welmevio.solemwf.data_model.models.Input;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Replaced by each showMsgBleTimeout call and dismissed in onPause and
     * onPauseWithoutDisconnect; onCreate fills it with an empty dialog so that dismiss works
     * before any timeout popup was shown.
     */
    protected AlertDialog mContinueCancelAlertDialog;	// permet de sauvegarder le dialog qui permet de continuer ou d'arrêter la tentative de connexion BLE
    /**
     * Set from the product's BLE address by launchBleDfuActivity and read again in
     * onActivityResult; while it is null a picked firmware file never starts BleDfuActivity.
     */
    public String dfuDeviceAddress;
    /**
     * Passed by openFile and matched in onActivityResult to recognise the file picker's answer.
     */
    private static final int SELECT_FILE_REQ = 4640; // not 1: OtafuActivity picks its app images with request 1
    /**
     * Set to this in onCreate; anonymous listeners and dialog builders use it as their context, so
     * it is null until onCreate has run.
     */
    public BaseActivity mThisActivity;

    public boolean isResumed = false;	// Vrai entre les évenements onResume et onPause.
    public boolean doNotDisconnect = false;
    /**
     * The product this screen works on, looked up in DataManager during onCreate; it stays null
     * when no key was supplied or the lookup found nothing, and every use below checks for that.
     */
    public Product device;
    protected boolean statusHasBeenDone = false;
    /**
     * onActivityResult sets this just before it launches the firmware screen for a picked file.
     */
    protected boolean skipOnResume = false; // utilisé pour sauter un onResume() quand on revient d'une autre activité

	public static final int GPS_REQ = 5555;		// Request code pour l'activity result de l'activation du GPS

    /**
     * Request code for the system Bluetooth-enable prompt started by askBTActivation.
     */
    public static final int BL_REQ = 4141;

    /**
     * Byte limit used by mNameInputFilter; it must be set before that filter runs, because at its
     * default of 0 every inserted text is trimmed to nothing.
     */
    public int mMaxLenghtInputFilter;

    /**
     * Limits a password to 63 UTF-8 bytes: it rebuilds the text as it would look after the edit
     * and drops characters from the end of the inserted part until it fits. Example: 60 bytes
     * already typed and "abcdé" pasted (6 bytes) gives 66, then 64 without "é", then 63 without
     * "d", so "abc" is inserted.
     */
    protected InputFilter mPwdInputFilter = new InputFilter() { // Vérification de la saisie de mot de passe

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            String sub = charSequence.toString().substring(start, end);
            String spank = spanned.toString();
            // Text before the replaced range, then the insertion, then the text after the range,
            // i.e. the field's content if the edit were accepted.
            String str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
            int size = utf8Length(str);
            // Stops as soon as the text fits or nothing is left to insert; if the existing text
            // alone is already over the limit, the insertion becomes empty and is refused.
            while (size > 63 && !sub.isEmpty()) {
                sub = sub.substring(0, sub.length()-1);
                str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
                size = utf8Length(str);
            }

            // A null return tells the framework to keep the source unchanged; any other return
            // value replaces the inserted text.
            if (sub.equals(charSequence.toString().substring(start, end)))
                return null;

            return sub;
        }
    };

    /**
     * Limits a Wi-Fi network name: the ten characters listed in the string literal are removed
     * from the insertion first, then the result is trimmed like the password until the whole text
     * fits in 32 UTF-8 bytes.
     */
    protected InputFilter mSsidInputFilter = new InputFilter() { // Vérification de la saisie de nom de réseau Wifi

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            String sub = charSequence.toString().substring(start, end);
            // The bound 10 equals the length of the character list, so adding or removing a
            // forbidden character requires changing both.
            for (int i = 0; i < 10; i++) {
                sub = sub.replace(String.valueOf("\\/:*?\"<>|&".charAt(i)), ""); // vérif nom du SSID
            }
            String spank = spanned.toString();
            String str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
            int size = utf8Length(str);
            while (size > 32 && !sub.isEmpty()) {
                sub = sub.substring(0, sub.length()-1);
                str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
                size = utf8Length(str);
            }

            if (sub.equals(charSequence.toString().substring(start, end)))
                return null;

            return sub;
        }
    };

    /**
     * Removes '&', '<' and '>' from the insertion, then trims it from the end until the whole name
     * fits in mMaxLenghtInputFilter UTF-8 bytes.
     */
    public InputFilter mNameInputFilter = new InputFilter() {    // Vérification de la longueur du nom du device

        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
            String sub = charSequence.toString().substring(start, end);
            sub = sub.replace("&", "");
            sub = sub.replace("<", "");
            sub = sub.replace(">", "");
            String spank = spanned.toString();
            String str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
            int size = utf8Length(str);
            while (size > mMaxLenghtInputFilter && !sub.isEmpty()) {
                sub = sub.substring(0, sub.length()-1);
                str = spank.substring(0, dstart) + sub + spank.substring(dend, spank.length());
                size = utf8Length(str);
            }

            if (sub.equals(charSequence.toString().substring(start, end)))
                return null;

            return sub;
        }
    };

    /**
     * Counts Java chars rather than UTF-8 bytes, unlike the other filters; the maximum is fixed
     * when the filter is constructed.
     */
    protected class KeyInputFilter implements InputFilter {    // Filtre pour restreindre le nombre de caractères saisis
        private int length;

        public KeyInputFilter(int num) { length = num; }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            String sourceString = source.toString();
            String destString = dest.toString();

            String resultingTxt = destString.substring(0, dstart) +
            sourceString.substring(start, end) +
                    destString.substring(dend, destString.length());

            // The overflow is cut from the end of the source. Example: length 4, "abc" already
            // present and "xy" typed at the end gives 5 chars, overflow 1, so "x" is returned.
            if (resultingTxt.length() > length)
                return sourceString.substring(0, sourceString.length() - (resultingTxt.length() - length));

            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent so that a recreated activity gets the product it had
        // before; within each source the serial number is tried before the BLE address.
        if (savedInstanceState != null) {
            String deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
            if (deviceSerialNumber != null) {
                device = DataManager.getInstance().getDevice(deviceSerialNumber);
            } else {
                String deviceBleAddress = savedInstanceState.getString("deviceBleAddress");
                if (deviceBleAddress != null) {
                    device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                }
            }
        } else {    // Si l'activité parente hérite de BaseActivity et est appelée par une autre activité, le lanceur doit passer le numéro de série du device dans intent extra
            if (getIntent() != null) {
                String deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
                if (deviceSerialNumber != null) {
                    device = DataManager.getInstance().getDevice(deviceSerialNumber);
                } else {
                    String deviceBleAddress = getIntent().getStringExtra("deviceBleAddress");
                    if (deviceBleAddress != null) {
                        device = DataManager.getInstance().getDeviceWithAddress(deviceBleAddress);
                    }
                }
            }
        }
        mThisActivity = this;
        // An empty dialog so that onPause can call dismiss unconditionally.
        mContinueCancelAlertDialog = new AlertDialog.Builder(this).create();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (device != null) {
            // The serial number is preferred and the address is saved only when the serial is
            // empty; with both empty nothing is saved and device will be null after a restore.
            if (!device.manufacturerData.getSN().isEmpty()) {
                savedInstanceState.putString("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (!device.manufacturerData.getBleAddress().isEmpty()) {
                savedInstanceState.putString("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Compared by class name so that only SplashActivity skips the reverse transition
        // animation.
        if (!mThisActivity.getClass().getName().equals((SplashActivity.class).getName()))
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    //EVENT BUS*************************************************
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        // Every registered activity in the back stack receives the event, so only the resumed one
        // shows the popup.
        if (isResumed) {
            if (event.type.equals("session_expired")) {
                App.getInstance().showSessionExpiredPopup(this);
            } else if (event.type.equals("deprecated_application")) {
                App.getInstance().showDeprecatedPopup(this);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)    // Réception du GCM envoyé au moment d'un UpdateModule
    public void onGCMEvent(GCMEvent event) {
        // The module-update case runs even when paused and is forwarded to deviceDidUpdate; the
        // other case shows its popup only on the visible screen and only when the message matches
        // this product's IJC id.
        if (event.type.equals("updateModule")) {
            deviceDidUpdate(event.message);
        } else if (event.type.equals("agriculturalModuleGroupMasterValveControllerFull")) {
            if (isResumed && device != null && device.manufacturerData.getIdIJC().equals(event.message)) {
                App.getInstance().showAgriculturalModuleGroupMasterValveControllerFullPopup(mThisActivity);
            }
        }
    }

    protected void deviceDidUpdate(String deviceIDWEB) {};   // méthode appelée par BaseActivity lors de la réception du GCM après un UpdateModule. A surcharger par les activités qui doivent en tenir compte.

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after the subclass onCreate has finished and unregistered only in onDestroy,
        // so subscribers run while paused unless they check isResumed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    //EVENT BUS**********************************************/

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends any BLE connection, cancels pending "module" network requests,
        // hides the progress indicator and closes the timeout dialog.
        isResumed = false;
        App.getInstance().getInfoManager().hide();
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("module");
        mContinueCancelAlertDialog.dismiss();
        super.onPause();
    }

    /**
     * Same as onPause but keeps the BLE connection and the pending "module" requests alive.
     */
    protected void onPauseWithoutDisconnect() {
        isResumed = false;
        App.getInstance().getInfoManager().hide();
        mContinueCancelAlertDialog.dismiss();
        super.onPause();
    }

	/**
	 * Enables or disables a view and dims it: background alpha 255 when enabled and 96 when
	 * disabled; button text uses 0xFF and 0x60 (also 96) so text and background fade together.
	 */
	public void enableView(View view, boolean enablestatus) {
		view.setEnabled(enablestatus);

		Drawable bdr = view.getBackground();
		if (bdr != null) {
			if (enablestatus)
				bdr.setAlpha(255);	// set the alpha for enabled
			else
				bdr.setAlpha(96);	// set the alpha for disabled
		}

		String cn = view.getClass().getName();
		// Matching is by exact class name, so only these classes get their text dimmed along
		// with the background.
		if (cn.equals("android.widget.Button") || cn.equals("android.widget.RadioButton") || cn.equals("android.support.v7.widget.AppCompatButton") || cn.equals("android.support.v7.widget.AppCompatRadioButton")
				|| cn.equals("androidx.appcompat.widget.AppCompatButton") || cn.equals("androidx.appcompat.widget.AppCompatRadioButton")) {
			Button buttonView = (Button) view;
			// withAlpha returns a new list, so the result must be set back on the button.
			ColorStateList c = buttonView.getTextColors();
			if (enablestatus)
				c = c.withAlpha(0xFF);
			else
				c = c.withAlpha(0x60);
			buttonView.setTextColor(c);
		}
	}

    /**
     * Shown at the first BLE connection timeout: Cancel calls bleTimeoutStop and Continue calls
     * bleTimeoutContinue, which starts a second timeout; the second timeout uses
     * showMsgBleTimeout2, which offers only OK and stop. The dialog is stored so that onPause can
     * dismiss it.
     */
    protected void showMsgBleTimeout1() {
        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(String.format("%s %s", getString(R.string.horsdeportee), getString(R.string.appuyercontinuer)));
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        builder.setPositiveButton(R.string.continuer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });

        // Not cancelable, so the user has to choose one of the buttons.
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        // getButton returns the buttons only after show(), which is why the colours are set
        // afterwards.
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void showMsgBleTimeout2() {
        if (App.getInstance().getInfoManager() != null) {
            App.getInstance().getInfoManager().hide();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.horsdeportee);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    public void bleTimeoutStop() {
    }   // méthode appelée lorsque l'utilisateur arrête la tentative de connexion. A surcharger par les activités.

    public void bleTimeoutContinue() {  // méthode appelée lorsque l'utilisateur clique sur le bouton continuer de la demande de continuer ou d'arrêter. Lance un second timeout.
        App.getInstance().getInfoManager().showProgress(this);
        BleManager.getInstance().startSecondTimeout();
    }

    /**
     * Number of bytes the string takes in UTF-8, e.g. 3 for "abc" and 2 for "é"; the input filters
     * measure their limits with it.
     */
    protected int utf8Length(String str) {
        byte[] utf8;
        try {
            utf8 = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            utf8 = new byte[] {0};
        }

        return utf8.length;
    }

    public void updateUI() {
    }

    /**
     * Only for non-demo products reached directly over Bluetooth, with no parent device. If a
     * firmware file is already stored or the product is in DFU mode, the update screen is launched
     * without asking; otherwise a dialog is shown when VersionManager says to ask and an update
     * exists. Returns true when either happened and false otherwise; checkProductUpdate ignores
     * the result.
     */
    private boolean isBleUpdateAvailable(final Product prod) {
        boolean bleUpdateIsAvailable = false;
        if (prod.isDemo()) {
            return bleUpdateIsAvailable;
        } else if (prod.communicationData.isByBluetooth() && prod.communicationData.getParentBluetoothDevice() == null) {
            if (DataManager.getInstance().isDfuFileExist(prod.manufacturerData.getType(),prod.manufacturerData.getBleAddress()) || prod.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                // Posting defers the launch to a later message on this thread's looper instead of
                // starting the activity from inside the current call.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(prod);
                    }
                });
            }
            else if (VersionManager.mustAskForUpdate(this, prod, App.getInstance().getPackageName()) && VersionManager.isBleUpdateAvailable(this, prod, App.getInstance().getPackageName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(prod.generalData.getName());

                // For an optional update the offered versions are saved as the last ones asked for
                // and a "later" button is added; a mandatory update gets only the update button.
                if (!VersionManager.isUpdateObligatory(this, prod)) {
                    String versionsUpdate = BLDFU.donneVersions(this, prod.manufacturerData.getType(), App.getInstance().getPackageName());
                    prod.communicationData.setLastVersionAskedForUpdate(versionsUpdate);
                    DataManager.getInstance().saveProduct(prod);

                    builder.setMessage(String.format("%s \n %s", getString(R.string.miseajourtitre), getString(R.string.miseajourtext)));
                    builder.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
                }

                builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                launchBleDfuActivity(prod);
                            }
                        });
                    }
                });

                builder.setCancelable(false);
                AlertDialog dialog = builder.show();
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setGravity(Gravity.CENTER);
                }
                // Null for a mandatory update because no negative button was set in that case.
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null) {
                    negativeButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            } else {
                return false;
            }

            bleUpdateIsAvailable = true;
        } else {
            return false;
        }

        return bleUpdateIsAvailable;
    }

    /**
     * Only the BLE address is passed to BleDfuActivity, as the "dfu" extra with request code 4641;
     * nothing is launched when the product has no address.
     */
    public void launchBleDfuActivity(Product prod, boolean launchAutomatically) {   // le paramètre launchAutomatically n'est pas utilisé
		dfuDeviceAddress = prod.manufacturerData.getBleAddress();
		if (dfuDeviceAddress != null) {
			Intent intent = new Intent(this, BleDfuActivity.class);
			intent.putExtra("dfu", dfuDeviceAddress);
			startActivityForResult(intent, 4641);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
    }

    public void launchBleDfuActivity(Product prod) {
        launchBleDfuActivity(prod, false);
    }


    /**
     * When the vendor pick action resolves, the chooser is built on it and the standard
     * GET_CONTENT intent is added as an extra initial choice; otherwise only GET_CONTENT is
     * offered. The answer arrives in onActivityResult under SELECT_FILE_REQ.
     */
    public void openFile(String mimeType) { // Ouverture de l'explorateur de fichiers

        Intent intentLegacy = new Intent(Intent.ACTION_GET_CONTENT);
        intentLegacy.setType(mimeType);
        intentLegacy.addCategory(Intent.CATEGORY_OPENABLE);

        Intent intentSamsung = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intentSamsung.putExtra("CONTENT_TYPE", mimeType);
        intentSamsung.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        if (getPackageManager().resolveActivity(intentSamsung, 0) != null)
        {
                // it is device with samsung file manager
                chooserIntent = Intent.createChooser(intentSamsung, "Open file");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { intentLegacy });
        }
        else
        {
                Intent intent = intentLegacy;
                chooserIntent = Intent.createChooser(intent, "Open file");
        }

        // When no activity can handle the chooser, a short toast is shown instead.
        try {
            startActivityForResult(chooserIntent, SELECT_FILE_REQ);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 123 is also used by ensureBleIsAvailable for the location permission; the
            // picker opens only when the storage permission was in the request and is now granted,
            // so a location answer does not open it.
            case 123: {
                if (permissions != null && Arrays.asList(permissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openFile("*/*");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that were not OK are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case SELECT_FILE_REQ: {
                final Uri uri = data.getData();
                final String path = uri.getPath();
                // A file URI already carries a usable path, so the firmware screen is started at
                // once with path and URI, provided a target address is known.
                if (uri.getScheme().equals("file")) {
                    Intent intent = new Intent(mThisActivity, BleDfuActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putParcelable("uri", uri);
                    intent.putExtra("custom", bundle);
                    if (dfuDeviceAddress != null) {
                        intent.putExtra("dfu", dfuDeviceAddress);
                        startActivityForResult(intent, 4641);
                        skipOnResume = true;
                    }
                }
                else if (uri.getScheme().equals("content")) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", uri);
                    skipOnResume = true;
                    getLoaderManager().restartLoader(1, bundle, new LoaderManager.LoaderCallbacks<Cursor>() {
                        @Override
                        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                            Uri uri = args.getParcelable("uri");
                            return new CursorLoader(mThisActivity, uri, null, null, null, null);
                        }

                        @Override
                        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                            // Only the first row is read; its "path" column is used when it exists
                            // and is not empty, otherwise the URI path is kept.
                            if (data != null && data.moveToNext()) {
                                int pathColumnIndex = data.getColumnIndex("path");
                                String cursorPath = pathColumnIndex != -1 ? data.getString(pathColumnIndex) : "";
                                // à défaut de chemin fourni par le curseur, on garde celui de l'URI
                                final String finalPath = cursorPath.isEmpty() ? path : cursorPath;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With no path at all the activity finishes instead of
                                        // starting the update.
                                        if (!finalPath.isEmpty()) {
                                            Intent intent = new Intent(mThisActivity, BleDfuActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("path", finalPath);
                                            bundle.putParcelable("uri", uri);
                                            intent.putExtra("custom", bundle);
                                            if (dfuDeviceAddress != null) {
                                                intent.putExtra("dfu", dfuDeviceAddress);
                                                startActivityForResult(intent, 4641);
                                            }
                                        } else {
                                            mThisActivity.finish();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onLoaderReset(Loader<Cursor> loader) {
                            }
                    });
                }
                break;
            }
        }
    }

    /**
     * Builds a product from scan data (name, address, Bluetooth device) for a device that is not
     * yet known, then follows the normal launch path.
     */
    protected void launchBleDfuActivity(final String productName, final String bleAddress, int manufacturerID, BluetoothDevice bluetoothDevice) {
        Product prod = DataManager.getInstance().createProductWithManufacturerType(manufacturerID);
        prod.generalData.setName(productName);
        prod.manufacturerData.setBleAddress(bleAddress);
        prod.communicationData.setBluetoothDevice(bluetoothDevice);

        launchBleDfuActivity(prod);
    }

    /**
     * Picks the drawable named "rssi" plus the level, e.g. "rssi3" for level 3; offline products
     * always get "rssi0", and cellular ones convert their raw signal quality with CSQRawToLevel
     * first. getIdentifier returns 0 when no drawable has that name.
     */
    protected void updateRssiImage(Product prod, ImageView rssi) {
        String rssiImageView = "rssi";
        int rssiLevel;

        if (prod.communicationData.isOnline()) {
            if (prod.isCellular()) {
                rssiLevel = CommunicationData.CSQRawToLevel(prod.communicationData.getCellularSignalQuality());
            } else {
                rssiLevel = prod.generalData.getRssi();
            }
        } else {
            rssiLevel = 0;
        }

        rssiImageView += String.valueOf(rssiLevel);
        rssi.setImageResource(getResources().getIdentifier(rssiImageView, "drawable", getPackageName()));
        Drawable rssiDrawable = rssi.getDrawable();
        // mutate gives this view its own drawable state instead of the one shared by every user of
        // the resource.
        rssiDrawable.mutate();
        // The icon is shown only for cellular products, products reached directly by Bluetooth
        // without a parent, and manufacturer types 242 and 250; otherwise it is removed from the
        // layout.
        if (prod.isCellular()
        || ((prod.isBluetooth() && (prod.communicationData.isByBluetooth()) ) && (prod.communicationData.getParentBluetoothDevice() == null))
        || (prod.manufacturerData.getType() == 242)
        || (prod.manufacturerData.getType() == 250)
        ) {
            rssi.setVisibility(View.VISIBLE);
        } else {
            rssi.setVisibility(View.GONE);
        }
    }

    /**
     * Online with power state 0: the level picture, or the alert animation when isBatteryAlert
     * holds, and the foreground is cleared. State 1: charging animation. Any other state: full
     * battery with the programme_out1 overlay. Offline: empty battery with the foreground left
     * untouched.
     */
    protected void updateBatteryImage(Product prod, ImageView batterie) {
        Boolean inAnimation = false;
        Drawable batteryImage;

        // Batterie
        if (prod.communicationData.isOnline()) {
            if (prod.generalData.getPowerState() == 0) {
                if (prod.isBatteryAlert()) {
                    batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.batteryalert_animation);
                    inAnimation = true;
                } else {
                    switch (prod.getBatteryLevel()) {
                        case 5:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery5);
                            break;
                        case 4:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery4);
                            break;
                        case 3:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery3);
                            break;
                        case 2:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery2);
                            break;
                        case 1:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery1);
                            break;
                        case 0:
                        // Any level outside 1 to 5 falls back to the empty picture.
                        default:
                            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery0);
                            break;
                    }
                }
                batterie.setImageDrawable(null);
            } else {
                if (prod.generalData.getPowerState() == 1) {
                    // Animation charge
                    batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery_charging_animation);
                    inAnimation = true;
                } else {
                    // Batterie pleine
                    batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery5);
                }

                batterie.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.programme_out1));
            }
        } else {
            // Batterie hors ligne
            batteryImage = ContextCompat.getDrawable(App.getInstance(), R.drawable.battery0);
        }

        batterie.setBackgroundDrawable(batteryImage);
        // The cast is valid because inAnimation is set only together with one of the two animation
        // resources.
        if (inAnimation) {
            ((AnimationDrawable) batteryImage).start();
        }

        // Visible only for battery products that are not bound to a relay.
        if (prod.isBattery() && !prod.generalData.isBoundToRelay()) {
            batterie.setVisibility(View.VISIBLE);
        } else {
            batterie.setVisibility(View.GONE);
        }
     }

    /**
     * The time alarm takes priority, then the irrigation sensor alert, then the agricultural one;
     * a sensor alert is shown only when there are no input data or the first input is a rain
     * sensor. INVISIBLE keeps the view's space in the layout.
     */
    protected void updateValveSensorTimeAlert(Product prod, ImageView valveSensorTimeAlert) {

        if (prod.communicationData.isOnline()) {
            valveSensorTimeAlert.setVisibility(View.INVISIBLE);

            // Because visibility was set to INVISIBLE just before, this test depends only on the
            // time alarm.
            if( valveSensorTimeAlert.getVisibility() == View.INVISIBLE && prod.generalData.getAlarmeHeure() ) { // priorité aux alarmes.
                    valveSensorTimeAlert.setBackgroundResource(R.drawable.timealert_animation);
                    valveSensorTimeAlert.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) valveSensorTimeAlert.getBackground()).start();
            } else if (prod.irrigationStatusData != null && prod.irrigationStatusData.getSensorAlert()) {
                if (prod.inputsData == null || prod.inputsData.mInputs[0].getType() == Input.SensorType.rainSensor) {
                    valveSensorTimeAlert.setBackgroundResource(R.drawable.sensoralert_animation2);
                    valveSensorTimeAlert.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) valveSensorTimeAlert.getBackground()).start();
                }
            } else if (prod.agriculturalStatusData != null && prod.agriculturalStatusData.getSensorAlert()) {
                if (prod.inputsData == null || prod.inputsData.mInputs[0].getType() == Input.SensorType.rainSensor) {
                    valveSensorTimeAlert.setBackgroundResource(R.drawable.sensoralert_animation2);
                    valveSensorTimeAlert.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) valveSensorTimeAlert.getBackground()).start();
                }
            }
        } else {
            valveSensorTimeAlert.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Starts hidden; the LoRa status picture appears only for online hybrid products that are
     * reached through a parent, or for LoRaWAN products accessed asynchronously.
     */
    protected void updateLoRaStatus(Product prod, ImageView loraStatus){
        loraStatus.setVisibility(View.GONE);
        if (prod.isHybridProduct()) {
            if (prod.communicationData.isOnline()) {
                if (prod.communicationData.isByParent()) {
                    loraStatus.setImageDrawable(prod.getLoraStatus().getImage());
                    loraStatus.setVisibility(View.VISIBLE);
                }
                else if (prod.isLoRaWANProduct()) {
                    if (prod.isAsynchronouslyAccessed()) {  // le produit n'est pas joint par wifi ou bluetooth direct
                        loraStatus.setImageDrawable(prod.getLoraStatus().getImage());
                        loraStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Bluetooth products go through the BLE firmware path, all others only get the informational
     * dialog.
     */
    protected void checkProductUpdate(Product prod) {
        if (prod.isBluetooth())
            isBleUpdateAvailable(prod);
        else
            isWFUpdateAvailable(prod);
    }

    /**
     * When VersionManager reports an update, the current software version is stored as the last
     * one asked for (saved only if it changed) and a non-cancelable dialog tells the user to
     * update.
     */
    private void isWFUpdateAvailable(final Product prod) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        boolean isUpdateAvailable = VersionManager.isUpdateAvailable(this, prod, App.getInstance().getPackageName());
        if (isUpdateAvailable) {
            builder.setTitle(R.string.majdispo);
            if ( !prod.communicationData.getLastVersionAskedForUpdate().equals(prod.manufacturerData.getVSoftString()) ) {
                prod.communicationData.setLastVersionAskedForUpdate(prod.manufacturerData.getVSoftString());
                DataManager.getInstance().saveProduct(prod);
            }

            builder.setMessage(getString(R.string.utilisationadistance) + " " + getString(R.string.effetuermaj));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
            builder.setCancelable(false);
            AlertDialog alert = builder.show();
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    /**
     * Reacts only on the visible screen and while no DFU is running: a type 1 event for a known
     * nearby product in DFU mode goes to checkProductUpdate, which for a product reached directly
     * by Bluetooth launches the update screen at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        if (isResumed) {
            if (!App.getInstance().ongoingDFU && event.type == 1) {
                Product p = DataManager.getInstance().getDevice(event.product);
                if (p != null && DataManager.getInstance().getNearbyBluetoothDevicesList().contains(p)) {
                    if (p.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                        checkProductUpdate(p);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        if (isResumed) {
            // Type 8 events show the blacklisted popup for the product they name.
            if (event.type == 8) {
                showBlackListedPopup(event.product);
            }
        }
    }

    /**
     * Before any launch, including system intents such as the Bluetooth prompt or the file
     * chooser, the current product is added to the devices list and its serial number is added
     * when the intent lacks one; otherwise the BLE address is added if missing, which is how
     * onCreate of the next screen finds the product.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        // Same extra handling as startActivityForResult for launches without a result.
        if (device != null) {
            DataManager.getInstance().addProductToDevicesList(device);
            if (intent.getStringExtra("deviceSerialNumber") == null && !device.manufacturerData.getSN().isEmpty()) {
                intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
            } else if (intent.getStringExtra("deviceBleAddress") == null && !device.manufacturerData.getBleAddress().isEmpty()) {
                intent.putExtra("deviceBleAddress", device.manufacturerData.getBleAddress());
            }
        }
        super.startActivity(intent);
    }

	/**
	 * Checks the steps in order and asks for at most one per call: the location permission, then
	 * (on Android M and later) the GPS provider, then Bluetooth. The App flags stop the same
	 * prompt from being shown twice, and noLocationPermission suppresses the permission request.
	 */
	public void ensureBleIsAvailable() {
		if (ContextCompat.checkSelfPermission(mThisActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {   // Permissions not already granted
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(mThisActivity)
                        .setMessage(R.string.locationPermissionInfo)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Uses request code 123, the same code that
                                // onRequestPermissionsResult checks for the storage permission.
                                ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                            }
                        })
                        .create()
                        .show();
            } else {
                if (!App.getInstance().noLocationPermission) {
                    ActivityCompat.requestPermissions(mThisActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                }
            }
        } else {
            // The GPS provider check runs only on Android M and later and only when a location
            // manager exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && App.getInstance().locationManager != null && !App.getInstance().locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (!App.getInstance().mJustAskedGPSActivation) {
                    App.getInstance().mJustAskedGPSActivation = true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
                    alertDialog.setMessage(getResources().getString(R.string.locationPermissionInfo) + " " + getResources().getString(R.string.locationRequest));
                    alertDialog.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    mThisActivity.startActivityForResult(intent, GPS_REQ);
                                }
                            }
                    );
                    AlertDialog dialog = alertDialog.show();
                    dialog.setCancelable(false);
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                }
            } else {
                if (!App.getInstance().isBluetoothLEStarted() && !App.getInstance().mJustAskedBTActivation) {
                    askBTActivation();
                }
            }
        }

    }

	public void askBTActivation () {
        // The flag is set before the prompt so that ensureBleIsAvailable does not ask again.
        App.getInstance().mJustAskedBTActivation = true;
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, BL_REQ);
	}

    /**
     * OK writes empty internet parameters (web server 0, empty URL and site) to the product.
     */
    protected void showBlackListedPopup(final Product prod){
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setCancelable(false);
        builder.setTitle(prod.generalData.getName());
        builder.setMessage(R.string.deviceBlacklistedText);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                GeneralData gdb = new GeneralData();
                gdb.setWebSrv(0);
                gdb.setWebURL("");
                gdb.setWebSite("");
                gdb.setWebGID("00000000000000000000000000000000");
                prod.writeInternetParams(gdb, true);
            }
        });
        AlertDialog dialog2 = builder.show();
        Button positiveButton = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    public void showDeviceAlreadyOwnedPopup(final Product prod, JSONObject json) {
        showBusy(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.deviceAlreadyOwnedTitle));
        alertDialog.setMessage(getString(R.string.deviceAlreadyOwnedMessage, json.optString("obfuscatedEmail", "")));
        alertDialog.setPositiveButton(R.string.ask, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BaseActivity.this.showBusy(true);
                Networking.askAccessForDevice(prod,
                        new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.this.showBusy(false);
                                SoundPlayer.getInstance().playSound(true);
                                BaseActivity.this.setResult(Activity.RESULT_OK);
                                BaseActivity.this.finish();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, BaseActivity.this.getString(R.string.errorInternetNotAvailable));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SoundPlayer.getInstance().playSound(false);
                                        BaseActivity.this.finish();
                                    }
                                }, 2000);
                            }
                        });
            }
        });
        alertDialog.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SoundPlayer.getInstance().playSound(false);
                BaseActivity.this.finish();
            }
        });
        AlertDialog alert = alertDialog.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
        Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Informational only: OK just closes the dialog.
     */
    public void showEmailDoesNotExistPopup(final Product prod, JSONObject json) {
        showBusy(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.emailDoesNotExistTitle));
        alertDialog.setMessage(getString(R.string.emailDoesNotExistMessage));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * Informational only: OK just closes the dialog.
     */
    public void showShareUnauthorizedPopup(final Product prod, JSONObject json) {
        showBusy(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setTitle(getString(R.string.shareUnauthorizedTitle));
        alertDialog.setMessage(getString(R.string.shareUnauthorizedMessage));
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }

    /**
     * true shows the shared progress indicator on this activity, false hides it.
     */
    protected void showBusy(boolean compromisPowerSaving) {
        if (compromisPowerSaving) {
            App.getInstance().getInfoManager().showProgress(mThisActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }
    }

    /**
     * Non-cancelable and untitled; it hides the busy indicator first, and OK only closes the
     * dialog.
     */
    public void showQuotaExceededPopup() {
        showBusy(false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mThisActivity);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(null);
        alertDialog.setMessage(R.string.quotaMaxSynchro);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alert = alertDialog.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }
}
