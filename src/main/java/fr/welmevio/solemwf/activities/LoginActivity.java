/*
 * Shows the account login screen and takes the user on to MainActivity either after a successful
 * sign-in or straight away through the skip option. onCreate binds the views and loads the saved
 * e-mail addresses from shared preferences into the e-mail autocomplete. When the platform is
 * available, it also drops compatible products from the DataManager lists. A sign-in click runs
 * attemptLogin, which checks the fields and then chains Networking.getUserToken into
 * Networking.getUser. On success it saves the address and calls notifieUser, which posts a
 * UserEvent and opens MainActivity. showProgress locks both buttons while a request runs, and
 * onResume unlocks them again.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.DataManager;
import fr.welmevio.solemwf.data_model.Utilitaires;
import fr.welmevio.solemwf.data_model.products.Product;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité permettant d'effectuer la connexion au compte Utilisateur
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance, but onCreate replaces it with a new list filled
	 * from preferences on each creation.
	 */
	private static ArrayList<String> adressesConnues;
	private TextView privacyTextView;
	private ImageView logoImageView;
	private ImageView emailImageView;
	private ImageView passwordImageView;
	private TextView forgotTextView;
	private TextView mOptionTextView;
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
	private TextView mEnteteTextView;
	private Button mSignInButton;
	private Button mRegisterButton;
	private TextInputLayout emailWrapper;
	private TextInputLayout passwordWrapper;
	private LinearLayout signUpWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		mEnteteTextView = findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.myAccount);

		// Si la plateforme est disponible, on retire les produits compatibles IJC
		// de la liste des produits et des produits courants
		if (App.getInstance().isPlatformAvailable()) {
			// Clears the inherited current-device field before the product lists are pruned.
			device = null;
			// Loops over a copy of the device list rather than the list itself while products are
			// dropped from the manager.
			ArrayList<Product> products = (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone();
			for (Product prod : products) {
				if (prod.isIJCCompatible()) {
					DataManager.getInstance().dropProduct(prod);
					DataManager.getInstance().dropCurrent(prod);
				}
			}
			DataManager.getInstance().clearAllPlatformDevicesFromLists();
		}

		privacyTextView = findViewById(R.id.privacyTextView);
		privacyTextView.setText(Html.fromHtml(String.format("<u>%s</u>",getString(R.string.privacyPolicy))));

		LinearLayout formView = findViewById(R.id.email_login_form);
		// Alpha runs from 0 to 255, so 204 / 255 = 0.8.
		formView.getBackground().setAlpha(204); // 80% d'opacité
		emailImageView = findViewById(R.id.email_imageView);
		passwordImageView = findViewById(R.id.password_imageView);
		mEmailView = findViewById(R.id.email);
		mPasswordView = findViewById(R.id.password);
		emailWrapper = findViewById(R.id.emailWrapper);
		passwordWrapper = findViewById(R.id.passwordWrapper);

		mSignInButton = findViewById(R.id.sign_in_button);
		mRegisterButton = findViewById(R.id.register_button);
		forgotTextView = findViewById(R.id.forgotTextView);

		SharedPreferences pref = App.getInstance().getSharedPreferences(App.getInstance().getKey(), Context.MODE_PRIVATE);
		// The null default means nothing has been saved yet, and the address list then stays
		// empty.
		Set<String> set = pref.getStringSet("adressesConnues", null);
		adressesConnues = new ArrayList<String>();
		if (set != null) {
			for (String str : set) {
				adressesConnues.add(str);
			}
		}

		// The background bitmap is decoded for the screen's pixel width and height, taken from the
		// default display.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		ImageView backgroundImageView = findViewById(R.id.background_imageView);
		backgroundImageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.login_background, width, height));
		// The keyboard stays hidden when the screen opens, even though the e-mail field can take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		privacyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(WebConstants.getUrl(44));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Without this check, startActivity would throw ActivityNotFoundException when no
				// app can open the URL.
				if (intent.resolveActivity(getPackageManager()) != null)
					startActivity(intent);
			}
		});

		// Personnalisation des icônes
		emailImageView.getDrawable().mutate();
		emailImageView.getDrawable().setColorFilter(ContextCompat.getColor(this,R.color.welmevio_green),PorterDuff.Mode.SRC_ATOP);

		passwordImageView.getDrawable().mutate();
		passwordImageView.getDrawable().setColorFilter(ContextCompat.getColor(this,R.color.welmevio_green),PorterDuff.Mode.SRC_ATOP);

		// The dropdown is backed by the address list loaded above.
		ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, adressesConnues);
		mEmailView.setAdapter(adapter);

		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the request so the progress indicator and any
				// popups are not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null)
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				attemptLogin();
			}
		});

		signUpWrapper = findViewById(R.id.signUpWrapper);

		// Account creation is hidden when login is not required.
		if (!App.getInstance().isLoginRequired()) {
			signUpWrapper.setVisibility(View.GONE);
		}

		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNoAccount();
			}
		});

		forgotTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotDialog();
			}
		});

		// The option text lets the user skip login entirely and go through onOptionClick.
		mOptionTextView = findViewById(R.id.optionTextView);
		mOptionTextView.setText(R.string.ignore);
		mOptionTextView.setEnabled(true);
		mOptionTextView.setAlpha(1f);
		mOptionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionClick();
			}
		});

		logoImageView = findViewById(R.id.logo);

	}

	/**
	 * L'utilisateur peut choisir d'accéder à la liste des produits
	 * directement sans se logger.
	 */
	private void onOptionClick() {
		Intent i = new Intent(mThisActivity, MainActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// finish() removes the login screen, so Back from MainActivity does not return to it.
		finish();
	}

	/**
	 * Boîte de dialogue permettant la réinitialisation du mot de passe
	 */
	private void showForgotDialog() {

		// Instantiate a View Object - Custom Layout
		View viewInflated = getLayoutInflater().inflate(R.layout.forgotpassword_dialog, new LinearLayout(this), false);
		// Set up the input
		final EditText mailEditText = viewInflated.findViewById(R.id.email);
		mailEditText.setFocusable(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.forgotenPassword);
		mailEditText.setSelection(0);
		// On applique notre Dialog personnalisé
		builder.setView(viewInflated);

		// Set up the buttons
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
			}
		});

		builder.setPositiveButton(R.string.iForgotMyPassword, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empty input sends nothing, but the keyboard is still hidden below.
				if (mailEditText.getText().toString().length() > 0) {
					showProgress(true);
					// Both callbacks first clear the progress state. Success confirms with
					// showSuccessPopup, and failure shows the no-internet popup.
					Networking.requestNewPassword(mailEditText.getText().toString(),
								()->{
									showProgress(false);
									showSuccessPopup();
								},
								()->{
									showProgress(false);
									App.getInstance().getInfoManager().showPopupCross(mThisActivity,getString(R.string.errorInternetNotAvailable));
								});
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
			}
		});

		// On force l'affichage du clavier
		final AlertDialog aDlg = builder.show();
		if (aDlg.getWindow() != null) {
			aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		// The confirm button starts disabled and is enabled only when the text watcher sees at
		// least one character.
		aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

		// On n'active le bouton de validation que si un email est saisi
		mailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Button bValiderMotDePasse = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
				if (mailEditText.getText().toString().length() == 0) {
					bValiderMotDePasse.setEnabled(false);
				} else {
					bValiderMotDePasse.setEnabled(true);
				}
			}
		});

		aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this,R.color.welmevio_green));
		aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.redcolor));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restores the buttons and hides any progress left over when the screen comes back, for
		// example from the account-creation screen.
		showProgress(false);
	}

	/**
	 * On controle les valeurs entrées et on lance le processus d'authentification
	 * et de récupération de profil utilisateur si tous les arguments sont valides
	 */
	public void attemptLogin() {

		// Reset errors.
		emailWrapper.setError(null);
		passwordWrapper.setError(null);

		// Store values at the time of the login attempt.
		final String email = mEmailView.getText().toString();
		final String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// The password is checked before the e-mail, so when both are empty focusView ends on the
		// e-mail field, which is the first field of the form.
		if (TextUtils.isEmpty(password)) {
			passwordWrapper.setError(getString(R.string.errorRequiredField));
			focusView = mPasswordView;
			cancel = true;
		}
		if (TextUtils.isEmpty(email)) {
			emailWrapper.setError(getString(R.string.errorRequiredField));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();

		} else {

			// On lance un dialog d'attente
			showProgress(true);
			// Si les paramètres sont OK on lance l'exécution
			JSONObject jsonBody = new JSONObject();
			try {
				// The request body holds the password grant fields, with the e-mail as the
				// username.
				jsonBody.put("grant_type", "password");
				jsonBody.put("username", email);
				jsonBody.put("password", password);
			} catch (JSONException e) {
			}
			// The profile is fetched only after a token is obtained. A token failure only unlocks
			// the form, and this method shows no popup for it.
			Networking.getUserToken(this, jsonBody,
					()->
					{
						// On récupère le profil utilisateur
						Networking.getUser(()->
							   {
									// On enregistre la nouvelle addresse email
									SharedPreferences.Editor editor = getSharedPreferences(App.getInstance().getKey(),Context.MODE_PRIVATE).edit();
									// The address is appended after every successful login, so the
									// list can hold duplicates, but the HashSet collapses them
									// before saving. Two logins with the same address store one
									// entry.
									adressesConnues.add(email);
									Set<String> set = new HashSet<String>();
									set.addAll(adressesConnues);
									editor.putStringSet("adressesConnues", set);
									editor.apply();
									// The info display is hidden before the move to MainActivity.
									App.getInstance().getInfoManager().hide();
									notifieUser();
							   },
								()->{
									showProgress(false);
									App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
								}
						);
					},
					()->showProgress(false));
		}
	}

	/**
	 * Indique à l'utilisateur que l’interface se met en attente
	 * pour le processus de communication avec le Backend.
	 */
	public void showProgress(boolean visible) {
		float buttonAlpha;
		// Both buttons are disabled and drawn at half opacity while visible is true. For example,
		// showProgress(true) gives each button alpha 0.5, and showProgress(false) restores 1.0.
		mSignInButton.setEnabled(!visible);
		mRegisterButton.setEnabled(!visible);
		buttonAlpha = visible ? 0.5f : 1.0f;
		mSignInButton.setAlpha(buttonAlpha);
		mRegisterButton.setAlpha(!visible ? 1f : 0.5f);

		if (visible) {
			// On lance un dialog d'attente
			App.getInstance().getInfoManager().showProgress(this);
		} else {
			App.getInstance().getInfoManager().hide();
		}

	}

	/**
	 * On indique à tous ceux qui sont en écoute (une autre activité en particulier) que la connexion au
	 * compte a été faite et que l'on peut poursuivre.
	 */
	public void notifieUser() {

		// The "login" event is posted before this activity finishes, so subscribers that are
		// already registered learn of the login.
		UserEvent userEvent = new UserEvent("login");
		EventBus.getDefault().post(userEvent);

		Intent i = new Intent(mThisActivity, MainActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	/**
	 * Appel à l'activité de création de compte utilisateur
	 */
	public void onClickNoAccount() {
		Intent intent = new Intent(this, PersonalActivity.class);
		// Account creation is opened with the extra requestType set to 3 and request code 3.
		intent.putExtra("requestType", 3);
		startActivityForResult(intent, 3);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void showSuccessPopup() {
		// On confirme l'envoi de la demande de nouveau mot de passe
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to press OK, which only dismisses the dialog.
		builder.setCancelable(false);
		builder.setTitle(R.string.motdepasse);
		builder.setMessage(R.string.forgottenPasswordRequestSent);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dialog = builder.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

	}
}
