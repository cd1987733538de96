/*
 * Shows a profile form used either to sign up or to edit an existing account. It is driven by a
 * JSON user passed in the "personal" extra and by a requestType extra. When that JSON has an id,
 * the fields are prefilled and the email is made read-only; otherwise the form starts blank.
 * attemptValidate checks the required fields and writes the form back into the same JSON object.
 * Depending on requestType, it then chains customer creation, token fetch and user fetch, or sends
 * a single update, or cancels. After a sign-up the email is added to a set of known addresses kept
 * in shared preferences, and showSuccessPopup leads back to MainActivity.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {

    public static final int PERSONAL_ACTIVITY = 0x4242;

    /**
     * Emails read from the "adressesConnues" string set in preferences. The list is rebuilt on
     * each onCreate and appended to after a successful sign-up; being static, it is shared by all
     * instances of this activity.
     */
    private static ArrayList<String> adressesConnues;

    /**
     * 3 creates a customer; 20 updates the current user and also makes the password optional; any
     * other value, including the default 0, cancels on validate.
     */
    private int requestType;
    /**
     * Both the source of the prefilled fields and the payload sent to the server; attemptValidate
     * writes the form values into it in place.
     */
    private JSONObject personalUser;
    /**
     * Form fields; etEmail and etPassword also supply the login name and password for the token
     * request after sign-up.
     */
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etAddress;
    private EditText etCity;
    private EditText etPostalCode;
    private EditText etEmail;
    private EditText etPassword;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }
        toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        } );


        // Setting the toolbar title.
        TextView entete = (TextView) findViewById(R.id.enteteTextView);
        entete.setText(R.string.personalInformation);

        Button validateButton = (Button) findViewById(R.id.validate_button);

        validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard from the focused view, if any, before validating;
                // getCurrentFocus returns null when nothing has focus.
                InputMethodManager imm =
                        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                attemptValidate();
            }
        });

        // Copies the stored set into the list; the set is null when nothing has been stored yet,
        // which leaves the list empty.
        SharedPreferences prefs = mThisActivity.getSharedPreferences(App.getInstance().getKey(), Context.MODE_PRIVATE);
        Set<String> oldSet = prefs.getStringSet("adressesConnues", null);
        adressesConnues = new ArrayList<>();
        if (oldSet != null) {
            for (String address : oldSet) {
                adressesConnues.add(address);
            }
        }
        // The welcome string takes the app name as its format argument.
        String title = String.format(getString(R.string.welcomeToTheWelmevioApp), getString(R.string.app_name));
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(title);

        etFirstName = (EditText) findViewById(R.id.register_form_first_name);
        etLastName = (EditText) findViewById(R.id.register_form_last_name);
        etAddress = (EditText) findViewById(R.id.register_form_address);
        etCity = (EditText) findViewById(R.id.register_form_city);
        etPostalCode = (EditText) findViewById(R.id.register_form_postal_code);
        etEmail = (EditText) findViewById(R.id.register_form_email);
        etPassword = (EditText) findViewById(R.id.register_form_password);

        Drawable imageViewDrawable_1 = ((ImageView) findViewById(R.id.form_imageView_1)).getDrawable();
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // drawables loaded from the same resource.
        imageViewDrawable_1.mutate();
        imageViewDrawable_1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        Drawable imageViewDrawable_2 = ((ImageView) findViewById(R.id.form_imageView_2)).getDrawable();
        imageViewDrawable_2.mutate();
        imageViewDrawable_2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        Drawable imageViewDrawable_3 = ((ImageView) findViewById(R.id.form_imageView_3)).getDrawable();
        imageViewDrawable_3.mutate();
        imageViewDrawable_3.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        Drawable imageViewDrawable_4 = ((ImageView) findViewById(R.id.form_imageView_4)).getDrawable();
        imageViewDrawable_4.mutate();
        imageViewDrawable_4.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // Keeps the keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        requestType = getIntent().getExtras().getInt("requestType", 0);
        Bundle bundle = getIntent().getExtras();
        // An empty or absent "personal" string means sign-up, with a fresh JSON object and the
        // sign-up title; otherwise the JSON is parsed and the profile title is kept.
        String jsonUser = bundle.getString("personal", "");
        if (jsonUser.isEmpty()) {
            personalUser = new JSONObject();
            entete.setText(R.string.signup);
        } else {
            try {
                personalUser = new JSONObject(jsonUser);
                entete.setText(R.string.personalInformation);
            } catch (JSONException e) {
            }
        }

        // A missing id key leaves id empty, so the form stays blank and the welcome block stays
        // visible.
        String id = "";
        try {
            id = personalUser.getString("id");
        } catch (JSONException e) {
        }

        // Each field is filled in its own try, so a missing key leaves only that field empty. The
        // email is made non-focusable and non-clickable, so an existing account's email cannot be
        // edited here.
        if (!id.isEmpty()) {
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);
            try {
                etFirstName.setText(personalUser.getString("firstName"));
            } catch (JSONException e) {
            }

            try {
                etLastName.setText(personalUser.getString("lastName"));
            } catch (JSONException e) {
            }

            try {
                etAddress.setText(personalUser.getString("addressLine1"));
            } catch (JSONException e) {
            }

            try {
                etCity.setText(personalUser.getString("city"));
            } catch (JSONException e) {
            }

            try {
                etPostalCode.setText(personalUser.getString("postalCode"));
            } catch (JSONException e) {
            }

            try {
                etEmail.setText(personalUser.getString("email"));
                etEmail.setFocusable(false);
                etEmail.setClickable(false);
            } catch (JSONException e) {
            }
        }
    }

    public void attemptValidate() {
        // Reset errors.
        etFirstName.setError(null);
        etLastName.setError(null);
        etAddress.setError(null);
        etCity.setError(null);
        etPostalCode.setError(null);
        etEmail.setError(null);
        etPassword.setError(null);

        // Checks run from the bottom of the form up, and each failure overwrites focusView. Focus
        // therefore lands on the first empty field in the order first name, last name, email,
        // password. With email and password both empty, both get an error and focus goes to email.
        // Address, city and postal code are not required.
        View focusView = null;
        boolean cancel = false;

        String password = etPassword.getText().toString();

        // The password is optional only when updating an existing user
        if (TextUtils.isEmpty(password) && requestType != 20) {
            etPassword.setError(getString(R.string.errorRequiredField));
            focusView = etPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmail.setError(getString(R.string.errorRequiredField));
            focusView = etEmail;
            cancel = true;
        }

        if (TextUtils.isEmpty(etLastName.getText().toString())) {
            etLastName.setError(getString(R.string.errorRequiredField));
            focusView = etLastName;
            cancel = true;
        }

        if (TextUtils.isEmpty(etFirstName.getText().toString())) {
            etFirstName.setError(getString(R.string.errorRequiredField));
            focusView = etFirstName;
            cancel = true;
        }

        // cancel is only set together with focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Form values are copied into personalUser; a JSONException from put is ignored and
            // leaves that key as it was.
            try {
                personalUser.put("firstName", etFirstName.getText().toString());
            } catch (JSONException e) {
            }

            try {
                personalUser.put("lastName", etLastName.getText().toString());
            } catch (JSONException e) {
            }

            try {
                personalUser.put("addressLine1", etAddress.getText().toString());
            } catch (JSONException e) {
            }

            try {
                personalUser.put("city", etCity.getText().toString());
            } catch (JSONException e) {
            }

            try {
                personalUser.put("postalCode", etPostalCode.getText().toString());
            } catch (JSONException e) {
            }

            try {
                personalUser.put("email", etEmail.getText().toString());
            } catch (JSONException e) {
            }

            // A blank password removes any password key, so a profile update without a new
            // password sends none.
            if (!etPassword.getText().toString().isEmpty()) {
                try {
                    personalUser.put("password", etPassword.getText().toString());
                } catch (JSONException e) {
                }
            } else {
                personalUser.remove("password");
            }

            switch (requestType) {
                // Sign-up wraps the user under "customer". On success the code gets a token with
                // the same email and password, then loads the user, then records the email. Once
                // the customer exists, a failed token or user request still leads to the success
                // popup.
                case 3:
                    //Activer l'attente
                    App.getInstance().getInfoManager().showProgress(mThisActivity);

                    //create customer
                    final JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("customer", personalUser);
                    } catch (JSONException e) {
                    }

                    // createCustomer takes a success Runnable and a failure Runnable; the success
                    // path nests two further requests the same way, each with its own fallback.
                    Networking.createCustomer(mThisActivity, jsonBody, new Runnable() {
                        @Override
                        public void run() {
                            //get user token, then user
                            JSONObject jsonBody = new JSONObject();
                            try {
                                // The password grant uses the form's current text, not the values
                                // stored in personalUser.
                                jsonBody.put("grant_type", "password");
                                jsonBody.put("username", etEmail.getText().toString());
                                jsonBody.put("password", etPassword.getText().toString());
                            } catch (JSONException e) {
                            }
                            Networking.getUserToken(mThisActivity, jsonBody, new Runnable() {
                                @Override
                                public void run() {
                                    Networking.getUser(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The list may hold the same email more than once,
                                                // but copying it into a HashSet drops duplicates
                                                // before the set is stored; apply writes the
                                                // preferences asynchronously.
                                                SharedPreferences prefs = PersonalActivity.this.getSharedPreferences(App.getInstance().getKey(), Context.MODE_PRIVATE);
                                                SharedPreferences.Editor mEditor = prefs.edit();
                                                adressesConnues.add(personalUser.getString("email"));
                                                Set<String> oldSet = new HashSet<String>();
                                                oldSet.addAll(adressesConnues);
                                                mEditor.putStringSet("adressesConnues", oldSet);
                                                mEditor.apply();
                                            } catch (JSONException e) {}
                                            showSuccessPopup();
                                        }
                                    }, new Runnable() {@Override public void run() {showSuccessPopup();}});
                                }
                            }, new Runnable() {@Override public void run() {showSuccessPopup();}});
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Any createCustomer failure is reported with the no-internet message.
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    break;

                // A profile update wraps the user under "user"; success shows a check popup with
                // an empty message, and failure shows the no-internet message.
                case 20:
                    //Activer l'attente
                    App.getInstance().getInfoManager().showProgress(mThisActivity);

                    //update user
                    final JSONObject jsonBodyUpdate = new JSONObject();
                    try {
                        jsonBodyUpdate.put("user", personalUser);
                    } catch (JSONException e) {
                    }

                    Networking.updateUser(jsonBodyUpdate, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        }
                    });
                    break;
                default:
                    // Other request types end the screen with RESULT_CANCELED and send nothing.
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
    }

    /**
     * Hides the progress indicator, posts a login UserEvent at once, then shows a non-cancelable
     * dialog. Its OK button posts the event again and returns to MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, which closes activities above an existing MainActivity in the task.
     * It then finishes this activity.
     */
    private void showSuccessPopup() {
        App.getInstance().getInfoManager().hide();
        EventBus.getDefault().post(new UserEvent("login"));

        AlertDialog.Builder builder = new AlertDialog.Builder(PersonalActivity.this);
        builder.setCancelable(false);
        builder.setTitle(R.string.accountCreatedSuccessfullyTitle);
        builder.setMessage(R.string.accountCreatedSuccessfullyMessage);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                EventBus.getDefault().post(new UserEvent("login"));

                Intent mainActivity = new Intent(mThisActivity, MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);

                // The fade transition applies because it directly follows startActivity.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                finish();
            }
        });
        AlertDialog dliDialog = builder.show();
        // getButton only returns the button once the dialog has been shown, so the tint is applied
        // after builder.show().
        Button bpBtn = dliDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        bpBtn.setTextColor(ContextCompat.getColor(PersonalActivity.this, R.color.welmevio_green));
    }
}
