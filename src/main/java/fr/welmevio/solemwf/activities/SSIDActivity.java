package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.SSIDAdapter;
import fr.welmevio.solemwf.com.events.ProductEvent;
import fr.welmevio.solemwf.com.http.traitements.InstalleWFEnClient;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.SoundPlayer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity de selection d'un hotspot
 */
public class SSIDActivity extends WFBLActivity
{
	/**
	 * Listview des hotspots
	 */
	private NonScrollableListView mHotspotsListView;
	/**
	 * Nom du produit à installer
	 */
	private String mProductName;
	/**
	 * SSID pour l'install
	 */
	private String mSsidName;
	/**
	 * Hotspot sélectionné pour connecter la SI
	 */
	private int mSelectedHotspot = -1;
	/**
	 * mot de passe du hotspot pour connecter la SI
	 */
	private String mSidPwd = "";
	/**
	 * Vrai si le Wifi à entrer est en WEP
	 */
	private boolean mPwdIsForWep;
	/**
	 * mot de passe validé, au format attendu par le produit
	 */
	private String mValidPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ssid_activity);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		final TextView lInfoTextView = (TextView) findViewById(R.id.enteteTextView);
		lInfoTextView.setText(R.string.SelectWiFi);

		mHotspotsListView = findViewById(R.id.hotspotsList);
		// This activity must be started with the "fr.welmevio.solemwf.nom" extra. getExtras() is null
		// when the intent carries no extras.
		mProductName = getIntent().getExtras().getString("fr.welmevio.solemwf.nom");

		final SSIDAdapter lAdp = new SSIDAdapter(this, R.layout.ssid_listitem, device.installationData.listeHotSpots);
		mHotspotsListView.setAdapter(lAdp);

		mHotspotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> ivParent, View ivView, int lPosition, long lID)
			{
				// Si le réseau est déjà sélectionné, on sort
				if (lPosition == mSelectedHotspot) return;

				// Si le réseau n'a pas de securite, on ne demande pas de mot de passe
				String lSecurite = device.installationData.listeHotSpots.get(lPosition).mSecurite;
				// Only a security string containing "SANS" or "NONE" selects the network at once.
				// A null security also goes through the password dialog.
				if( (lSecurite != null && lSecurite.contains("SANS")) || (lSecurite!= null && lSecurite.contains("NONE")))
				{
					mSelectedHotspot = lPosition;
					checkHotspot();
				}
				else // On va demander
				{
					handlePassword(lPosition);
				}
			}
		});
	}

	@Override
	public void onClickTransmit(View pvView)
	{
		// mSelectedHotspot becomes non-negative only after an open network is tapped or a password
		// is validated.
		if (mSelectedHotspot >= 0)
		{
			sendInstall();
		}
		else
		{
			App.getInstance().getInfoManager().showMessage(this, R.string.prmincomplet);
		}
	}

	/**
	 * Envoi de l'installation WiFi au produit
	 */
	private void sendInstall()
	{
		// Message d'information
		App.getInstance().getInfoManager().showProgress(mThisActivity);

		// Installation de la centrale en client
		InstalleWFEnClient lInstall0 = new InstalleWFEnClient();
		lInstall0.mMID = device.manufacturerData.getIDWeb();
		lInstall0.mMSN = device.manufacturerData.getSN();
		lInstall0.mName = mProductName;
		lInstall0.mSSIDName = mSsidName;
		lInstall0.mPWD = mSidPwd;
		device.exitWiFiInstall(lInstall0);
	}

	/**
	 * Cocher un hotspot
	 */
	private void checkHotspot()
	{
		// The SSID sent by sendInstall always comes from the last hotspot selected here.
		mSsidName = device.installationData.listeHotSpots.get(mSelectedHotspot).mSSID;
		for (int lI = 0; lI < device.installationData.listeHotSpots.size(); lI++)
		{
			// Exactly one entry ends up checked. The adapter shares this list, so invalidateViews
			// redraws the new marks.
			device.installationData.listeHotSpots.get(lI).mbChecked =  (lI == mSelectedHotspot);
		}
		mHotspotsListView.invalidateViews();
	}

	/**
	 * Gestion du mot de passe
	 *
	 * @param index index du hotspot quand mot de passe valide
	 */
	private void handlePassword(final int index)
	{
		String lSecurite = device.installationData.listeHotSpots.get(index).mSecurite;
		String lSSID = device.installationData.listeHotSpots.get(index).mSSID;
		mPwdIsForWep = lSecurite != null && lSecurite.equalsIgnoreCase("WEP"); // sinon c'est WPA ou équivalent

		// Le linearlayout vide permet de bien ajuster la vue
		final LinearLayout lViewContainer = new LinearLayout(mThisActivity);
		LayoutInflater lPwdInflater = LayoutInflater.from(this);
		View lView = lPwdInflater.inflate(R.layout.pwd_dlg, lViewContainer, false);

		TextView lTvSSID = (TextView) lView.findViewById(R.id.pwdTextView);
		final EditText lEtPwd = (EditText) lView.findViewById(R.id.pwdEditText);

		lTvSSID.setText(lSSID);

		AlertDialog.Builder lPwdDialogBuilder = new AlertDialog.Builder(this);
		lPwdDialogBuilder.setView(lView);
		lPwdDialogBuilder.setTitle(R.string.motdepasse);

		lPwdDialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface lDialog, int lWhich)
			{
				mSelectedHotspot = index;
				// mValidPassword is what the last verifyPassword call produced. The button is only
				// enabled after a passing check, so this holds the product-ready form (hex for a
				// WEP text key).
				mSidPwd = mValidPassword;
				checkHotspot();
			}
		});

		lPwdDialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface lDialog, int lWhich)
			{
				if (mSelectedHotspot < 0) mSidPwd = "";
			}
		});

		final AlertDialog lPwdDlg = lPwdDialogBuilder.show();
		if (lPwdDlg.getWindow() != null) lPwdDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// getButton only returns the buttons once the dialog is shown, so this must come after
		// show(). The button stays disabled until the typed text passes verifyPassword.
		lPwdDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

		lEtPwd.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence chars, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				Button lBtnPos = lPwdDlg.getButton(DialogInterface.BUTTON_POSITIVE);
				if (verifyPassword(lEtPwd.getText().toString()))
					lBtnPos.setEnabled(true);
				else lBtnPos.setEnabled(false);
			}
		});

		lPwdDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		lPwdDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}

	/**
	 * Vérifie le mot de passe : en WEP 5 ou 13 caractères texte, ou 10 ou 26 caractères hexa ;
	 * en WPA de 8 à 63 caractères
	 *
	 * @param pwd le mot de passe
	 * @return ok
	 */
	private boolean verifyPassword(String pwd)
	{
		// Cleared first so that any rejected input leaves an empty value rather than the previous
		// accepted one.
		mValidPassword = "";
		if (mPwdIsForWep) // En WEP
		{
			// Texte (5 ou 13 char alphanum)
			if (pwd.length() == 5 || pwd.length() == 13)
			{
				// Récupération sous forme de tableau de bytes
				byte[] tByte = pwd.getBytes();
				for (int i = 0; i < tByte.length; i++)
				{
					// Non-ASCII characters encode to bytes with the high bit set, which are
					// negative as Java bytes and so fail the < 32 test. Only printable ASCII
					// passes.
					if (tByte[i] < 32 || tByte[i] > 127) return false;
				}
				// A WEP text key is sent as hex: "abcde" becomes "6162636465". So 5 characters
				// give 10 hex digits and 13 give 26.
				mValidPassword = toHexa(tByte);
				return true;
			}
			else  // Clé Hexa (10 ou 26 char)
			{
				// Any length other than 5 or 13 must be a raw hex key of 10 or 26 digits.
				if (pwd.length() != 10 && pwd.length() != 26) return false;
				byte[] tByte = pwd.toUpperCase().getBytes();
				for (int i = 0; i < tByte.length; i++)
				{
					// After upper-casing, only '0'-'9' and 'A'-'F' are accepted. Lower-case a-f
					// therefore pass and are sent upper-cased.
					if ((tByte[i] < '0') || (tByte[i] > 'F') || ((tByte[i] > '9') && (tByte[i] < 'A'))) return false;
				}
				mValidPassword = pwd.toUpperCase();
				return true;
			}
		}
		else // en WPA
		{
			// A WPA passphrase must be 8 to 63 printable ASCII characters and is sent exactly as
			// typed.
			if (7 < pwd.length() && pwd.length() < 64)
			{
				byte[] tByte = pwd.getBytes();
				for (int i = 0; i < tByte.length; i++)
				{
					if (tByte[i] < 32 || tByte[i] > 127) return false;
				}
				mValidPassword = pwd;
				return true;
			}
			else return false;
		}
	}

	/**
	 * Convertir le password en HEXa
	 */
	private String toHexa(byte[] bytes)
	{
		// Every byte reaching here is 32 or more, so "%02X" always yields exactly two digits per
		// byte.
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			result.append(String.format("%02X", b));
		}
		return result.toString();
	}

	/**
	 * Launch last activity
	 */
	private void launchLastActivity()
	{
		// Name and SSID are set before saveProduct so that the stored product includes them.
		device.generalData.setName(mProductName);
		device.generalData.setSsidInstall(mSsidName);

		// Save the product
		DataManager.getInstance().saveProduct(device);

		final Intent lIntent = new Intent(this, LastActivity.class);
		lIntent.putExtra("fr.welmevio.solemwf.tete", getString(R.string.fininstalltete));
		lIntent.putExtra("fr.welmevio.solemwf.milieu", mSsidName);
		lIntent.putExtra("fr.welmevio.solemwf.pied", getString(R.string.fininstallpied));
		startActivity(lIntent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/************************************
	 ************************************
	 ************ Event Handler *********
	 ************************************
	 ************************************/

	/**
	 * Le produit a envoyé un message
	 *
	 * @param event L'événement reçu.
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onProductEvent(ProductEvent event)
	{
		super.onProductEvent(event);
		// Events arriving while paused, or for another product, are ignored.
		if (!isResumed || !event.product.equals(device)) return;

		switch (event.type)
		{
			// Event type 4 finishes the flow by saving and opening the last screen. Type 1 reports
			// a transmission failure.
			case 4:
			{
				showBusy(false);
				launchLastActivity();
			}
			break;

			case 1:
				showBusy(false);

				// Plays an alert sound
				SoundPlayer.getInstance().playSound(false);

				App.getInstance().getInfoManager().showMessage(mThisActivity, R.string.echectransmit);
				break;
		}
	}
}
