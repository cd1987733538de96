/*
 * Runs the login screen. onCreateView inflates the layout and caches its views, then
 * onActivityCreated attaches listeners to them, so it must run after onCreateView.
 * onActivityCreated also loads remembered email addresses from shared preferences into the
 * autocomplete list and scales the background image to the display. Sign-in checks that both
 * fields are filled, then chains a token request and a user fetch through Networking callbacks. On
 * success it saves the email to the remembered set and posts a "login" UserEvent on the EventBus;
 * the forgot-password dialog sends a reset request the same way.
 */
package fr.welmevio.solemwf.fragments;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.PersonalActivity;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.com.web.Networking;
import fr.welmevio.solemwf.com.web.WebConstants;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.Utilitaires;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    private TextView privacyTextView;
    private TextView forgotTextView;
    private ImageView emailImageView;
    private ImageView passwordImageView;
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private TextInputLayout emailWrapper;
    private TextInputLayout passwordWrapper;
    private Button mSignInButton;
    private Button mRegisterButton;
    private MainActivity mActivity;

    /**
     * Holds the fragment made by the latest getInstance call; each call builds a new fragment and
     * overwrites this reference.
     */
    private static LoginFragment instance;

    /**
     * Shared across instances: rebuilt from preferences in onActivityCreated and appended to after
     * each successful login.
     */
    private static ArrayList<String> adressesConnues;

    public static LoginFragment getInstance() {
        instance = new LoginFragment();
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode the login success callback writes
        // to.
        SharedPreferences sharedPrefs = App.getInstance().getSharedPreferences(App.getInstance().getKey(),0);
        // Null when no address has ever been saved, in which case the list stays empty and the
        // autocomplete offers nothing.
        Set<String> set = sharedPrefs.getStringSet("adressesConnues",null);
        adressesConnues = new ArrayList<>();
        if (set != null) {
            for (String s: set) {
                adressesConnues.add(s);
            }
        }

        // The display's pixel size is passed as the target width and height for decoding the
        // background drawable.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int mwLargeur = size.x;
        int mwHauteur = size.y;
        // Image de fond
        ImageView fondImageview = (ImageView) mActivity.findViewById(R.id.background_imageView);
        fondImageview.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.login_background, mwLargeur, mwHauteur));
        // Planquer le clavier au démarrage
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resolveActivity guards startActivity: with no app able to open the link, the tap
                // does nothing instead of throwing ActivityNotFoundException.
                Uri webpage = Uri.parse(WebConstants.getUrl(44));

                // Create the Intent from our Uri
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                // Check here that there's an activity on the device to do something
                // with our Intent
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        // Envelope : teinter comme les autres éléments du layout
        emailImageView.getDrawable().mutate();
        // The mutate() call above gives the drawable its own state, so this tint does not spread
        // to other views using the same resource. SRC_ATOP keeps the icon's shape and replaces its
        // color.
        emailImageView.getDrawable().setColorFilter(ContextCompat.getColor(mActivity,R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
        // Crédit : teinter comme les autres éléments du layout
        passwordImageView.getDrawable().mutate();
        passwordImageView.getDrawable().setColorFilter(ContextCompat.getColor(mActivity,R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);

        // The suggestions are built from the list as it is when the fragment is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_dropdown_item_1line, adressesConnues);
        mEmailView.setAdapter(adapter);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                // With no focused view there is no window token to pass, so hiding the keyboard is
                // skipped.
                if (mActivity.getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                attemptLogin();
            }
        });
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
    }

    private void showForgotDialog() {
        final LayoutInflater li = mActivity.getLayoutInflater();
        // A throwaway LinearLayout is passed so the root's layout params are resolved, and
        // attachToRoot is false because the view goes into the dialog instead.
        final View resetDialogView = li.inflate(R.layout.forgotpassword_dialog, new LinearLayout(mActivity), false);
        final EditText mailEditText = (EditText) resetDialogView.findViewById(R.id.email);
        mailEditText.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.forgotenPassword);
        mailEditText.setSelection(0);
        builder.setView(resetDialogView);

        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
            }
        });

        builder.setPositiveButton(R.string.iForgotMyPassword, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends a request only for non-empty text; the button is also disabled while the
                // field is empty.
                if (mailEditText.getText().toString().length() > 0) {

                    showProgress(true);
                    // Either callback first clears the progress popup; success shows the
                    // confirmation dialog and failure shows the no-internet popup.
                    Networking.requestNewPassword(mailEditText.getText().toString(), new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    showSuccessPopup();
                                }
                            }, new Runnable()  {
                                @Override
                                public void run() {
                                    showProgress(false);
                                    App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                                }
                            });


                }

                // Runs whether or not a request was sent, so the keyboard forced visible below is
                // always dismissed.
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mailEditText.getWindowToken(), 0);
            }
        });

        // show() must come before getButton, because an AlertDialog's buttons don't exist until it
        // is shown.
        final AlertDialog aDlg = builder.show();
        if (aDlg.getWindow() != null) {
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // -1 is DialogInterface.BUTTON_POSITIVE; it starts disabled until afterTextChanged sees
        // text.
        aDlg.getButton(-1).setEnabled(false);
        mailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled exactly when the field is non-empty; for example, typing "a" enables it
                // and deleting that character disables it again.
                Button b = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);

                if (mailEditText.getText().toString().length() == 0) {
                    b.setEnabled(false);
                } else {
                    b.setEnabled(true);
                }
            }
        });
        aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.redcolor));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        privacyTextView = (TextView) view.findViewById(R.id.privacyTextView);
        // Wraps the policy label in an HTML u tag so it is rendered underlined, like a link.
        privacyTextView.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.privacyPolicy))));

        LinearLayout background = (LinearLayout) view.findViewById(R.id.email_login_form);
        // 204 of 255 gives the form background about 80% opacity, letting the background image
        // show through.
        background.getBackground().setAlpha(204);

        emailImageView = (ImageView) view.findViewById(R.id.email_imageView);
        passwordImageView = (ImageView) view.findViewById(R.id.password_imageView);
        mEmailView = (AutoCompleteTextView) view.findViewById(R.id.email);
        mPasswordView = (EditText) view.findViewById(R.id.password);
        emailWrapper = (TextInputLayout) view.findViewById(R.id.emailWrapper);
        passwordWrapper = (TextInputLayout) view.findViewById(R.id.passwordWrapper);
        mSignInButton = (Button) view.findViewById(R.id.sign_in_button);
        mRegisterButton = (Button) view.findViewById(R.id.register_button);
        forgotTextView = (TextView) view.findViewById(R.id.forgotTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any progress state left over when the user returns, such as from the registration
        // screen.
        showProgress(false);
    }

    /**
     * Validates both fields and shows errors in their wrappers before any network call. The
     * password is checked before the email, so when both are empty the email field gets focus and
     * both errors show.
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

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            passwordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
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
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            showProgress(true);

            // Builds an OAuth password-grant body. put with literal keys and String values does
            // not throw here, so the empty catch is never reached.
            JSONObject login = new JSONObject();
            try {
                login.put("grant_type", "password");
                login.put("username", email);
                login.put("password", password);
            } catch (JSONException exception) {

            }

            // Runs in two stages. If the token request fails, only the progress is cleared, with
            // no popup. Once a token is obtained, getUser runs, and its failure shows the
            // no-internet popup.
            Networking.getUserToken(mActivity, login, new Runnable() {
                @Override
                public void run() {
                    Networking.getUser(new Runnable() {
                        @Override
                        public void run() {

                            SharedPreferences sharedPrefs = mActivity.getSharedPreferences(App.getInstance().getKey(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPrefs.edit();

                            // The HashSet built next removes duplicates, so the saved set holds
                            // each address once even when the list repeats an address.
                            adressesConnues.add(email);
                            Set<String> adresses = new HashSet<>();
                            adresses.addAll(adressesConnues);
                            editor.putStringSet("adressesConnues", adresses);

                            // Enregistre dans les préférences
                            editor.apply();

                            // Hides the popup directly rather than calling showProgress(false), so
                            // both buttons stay disabled and at half opacity until
                            // showProgress(false) runs again, for example in onResume.
                            App.getInstance().getInfoManager().hide();
                            notifieUser();
                        }
                    }, new Runnable() {
                               @Override
                               public void run() {
                                   showProgress(false);
                                   App.getInstance().getInfoManager().showPopupCross(mActivity, mActivity.getString(R.string.errorInternetNotAvailable));
                               }
                           }
                    );
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                }
            });


        }
    }


    /**
     * Shows or hides the progress UI and disables the buttons while it is shown.
     */
    public void showProgress(final boolean show) {
        // Il faut empêcher l'appuie sur les boutons si le go s'affiche
        mSignInButton.setEnabled(!show);
        // Disabling both buttons while a request is in flight stops a second login or a
        // registration from starting at the same time.
        mRegisterButton.setEnabled(!show);

        // et il faut être cohérent : changer l'opacité des boutons pour suggérer qu'ils sont désactivés
        mSignInButton.setAlpha(show ? 0.5f : 1f);
        // Written the other way round from the line above but gives the same result: 0.5 while
        // shown, 1 otherwise.
        mRegisterButton.setAlpha(!show ? 1f : 0.5f);

        // appel popup go
        if (show) {
            // The progress popup belongs to the app-wide info manager, so hide() also removes any
            // other popup it is showing.
            App.getInstance().getInfoManager().showProgress(mActivity);
        } else {
            App.getInstance().getInfoManager().hide();
        }

    }

    /**
     * Static, so it can be posted without an instance; any subscriber to UserEvent on the default
     * bus receives it.
     */
    public static void notifieUser() {
        EventBus.getDefault().post(new UserEvent("login"));
    }

    public void onClickNoAccount() {
        Intent intent = new Intent(mActivity, PersonalActivity.class);
        intent.putExtra("requestType",3);
        startActivityForResult(intent, 3);
        // Called right after starting the activity so the slide animations apply to this
        // transition.
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showSuccessPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so it can only be closed with OK; that button's empty listener relies on
        // the dialog closing itself when a button is pressed.
        builder.setCancelable(false);
        builder.setTitle(R.string.motdepasse);
        builder.setMessage(R.string.forgottenPasswordRequestSent);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog aDlg = builder.show();
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    }

    @Override
    public String getTitle() {
        // Resolved through the App instance rather than the fragment's context.
        return App.getInstance().getString(R.string.myAccount);
    }
}
