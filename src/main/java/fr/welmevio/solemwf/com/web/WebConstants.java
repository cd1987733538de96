/*
 * Builds preconfigured Volley requests for the backend and supplies their shared defaults.
 * getMethod turns a request type constant into an HTTP method and getUrl turns it into a full URL
 * against the host held in the urlProd string resource. createWebRequest pairs the two into a
 * WebRequest with a 30 second timeout, no retries and an Accept version header. Every factory
 * wraps the caller's listeners so checkErrorCode can first catch an outdated-version body or an
 * authentication failure, clear session state in App and post a UserEvent on the EventBus instead
 * of notifying the caller. WebRequest's constructor pulls getDefaultHeaders and getDefaultParams
 * from here.
 */
package fr.welmevio.solemwf.com.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.events.UserEvent;
import fr.welmevio.solemwf.data_model.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WebConstants {

    public static final String gcmToken = "gcmToken";

    /**
     * Volley request tags: every WebRequest starts with defaultTag and createModuleWebRequest
     * switches it to moduleRequestsTag, so each group can be cancelled apart through the queue's
     * tag-based cancel.
     */
    public static final String defaultTag    = "default";
    public static final String moduleRequestsTag = "module";

    public static final String server = "P";

    /**
     * Request type keys read by getMethod and getUrl. A new type needs a URL case in getUrl and,
     * unless it is a GET, a case in getMethod; otherwise it silently gets the bare base URL or
     * GET.
     */
    public static final int typeGetToken = 1;
    public static final int typeCreateProfessional = 2;
    public static final int typeCreateCustomer = 3;
    public static final int typeAddCustomerToProfessional = 4;
    public static final int typeRemoveCustomerFromProfessional = 5;
    public static final int typeGetUser = 6;
    public static final int typeGetUserWithHisCustomers = 7;
    public static final int typeGetUserWithHisPrograms = 8;
    public static final int typeGetUserWithHisModules = 9;
    public static final int typeAddModuleToUser = 10;
    public static final int typeAddModuleGroupToUser = 11;
    public static final int typeCreateProgram = 12;
    public static final int typeGetProgram = 13;
    public static final int typeGetPrograms = 14;
    public static final int typeSendRegistrationID = 15;
    public static final int typeRemoveRegistrationID = 16;
    public static final int typeGetModuleWithHisPrograms = 17;
    public static final int typeRemoveModuleFromUser = 18;
    public static final int typeUpdateProgram = 19;
    public static final int typeUpdateUser = 20;
    public static final int typeRemoveProgram = 21;
    public static final int typeUpdateModule = 22;
    public static final int typeRequestNewPassword = 23;
    public static final int typeGetModuleBackups = 24;
    public static final int typeAddBackupToModule = 25;
    public static final int typeRemoveModuleBackup = 26;
    public static final int typeUpdatePrograms = 27;
    public static final int typeGetModuleWithHisUsers = 28;
    public static final int typeGetAllBanishedSerialNumbers = 29;
    public static final int typeReportModuleDatasSent = 30;
    public static final int typeReportProgramsDatasSent = 31;
    public static final int typeRemoveModulesFromUser = 32;
    public static final int typeGetComputedChartData = 33;
    public static final int typeResetSensorData = 34;
    public static final int typeUpdateInput = 35;
    public static final int typeGetModuleInputs = 36;
    public static final int typeGetDocument = 37;
    public static final int typeSetManualCommandToSend = 38;
    public static final int typeSetStatusCommandToSend = 39;
    public static final int typeGetModuleInventory = 40;
    public static final int typeSendSMS = 41;
    public static final int typeGetSensorsConfigurationPresets = 42;
    public static final int typeGetInputComputedValue = 43;
    public static final int typePrivacyPolicy = 44;
    public static final int typeGetModuleLocationHistory = 45;
    public static final int typeAccessRequest = 46;
    public static final int typeGetModuleAlerts = 47;
    public static final int typeAcknowledgeAlerts = 48;
    public static final int typeGetInputRawValue = 49;
    public static final int typeGetUserAgriculturalModuleGroups = 50;
    public static final int typeRemoveModuleFromAgriculturalModuleGroup = 51;


    /**
     * These two have a method (100 falls to the GET default, 101 is POST) but no case in getUrl,
     * so createWebRequest with either one targets the bare base URL.
     */
    public static final int typeProductCommunicationGet = 100;
    public static final int typeProductCommunicationPost = 101;


    /**
     * Zero retries with a 30000 ms timeout means DefaultRetryPolicy makes a single attempt, so the
     * backoff multiplier passed beside them never takes effect.
     */
    private static final int CUSTOM_RETRY_NB = 0;
    private static final int CUSTOM_TIMEOUT = 30000;

    private static final String adresseGetToken = "/oauth2/token";
    private static final String adresseCreateProfessional = "/api/createProfessional";
    private static final String adresseCreateCustomer = "/api/createCustomer";
    private static final String adresseAddCustomerToProfessional = "/api/addCustomerToProfessional";
    private static final String adresseRemoveCustomerFromProfessional = "/api/removeCustomerFromProfessional";
    private static final String adresseGetUser = "/api/getUser";
    private static final String adresseGetUserWithHisCustomers = "/api/getUserWithHisCustomers";
    private static final String adresseGetUserWithHisPrograms = "/api/getUserWithHisPrograms";
    private static final String adresseGetUserWithHisModules = "/api/getUserWithHisModules";
    private static final String adresseAddModuleToUser = "/api/addModuleToUser";
    private static final String adresseAddModuleGroupToUser = "/api/addModuleGroupToUser";
    private static final String adresseCreateProgram = "/api/createProgram";
    private static final String adresseGetProgram = "/api/getProgram";
    private static final String adresseGetPrograms = "/api/getPrograms";
    private static final String adresseSendRegistrationID = "/api/addGcmTokenToUser";
    private static final String adresseRemoveRegistrationID = "/api/removeGcmToken";
    private static final String adresseSendSMS = "/api/sendSMS";
    private static final String adresseGetModuleWithHisPrograms = "/api/getModuleWithHisPrograms";
    private static final String adresseRemoveModuleFromUser = "/api/removeModuleFromUser";
    private static final String adresseUpdateProgram = "/api/updateProgram";
    private static final String adresseUpdatePrograms = "/api/updatePrograms";
    private static final String adresseUpdateUser = "/api/updateUser";
    private static final String adresseRemoveProgram = "/api/removeProgram";
    private static final String adresseUpdateModule = "/api/updateModule";
    private static final String adresseRequestNewPassword = "/api/requestNewPassword";
    private static final String adresseGetModulBackups = "/api/getModuleBackups";
    private static final String adresseAddBackupToModule = "/api/addBackupToModule";
    private static final String adresseRemoveModuleBackup = "/api/removeModuleBackup";
    private static final String adresseGetModuleInventory = "/api/getModuleInventory";
    private static final String adresseRemoveModulesFromUser = "/api/removeModulesFromUser";
    private static final String adresseGetComputedChartData = "/api/getComputedChartData";
    private static final String adresseGetInputComputedValue = "/api/getInputComputedValue";
    private static final String adresseGetInputRawValue = "/api/getInputRawValue";
    private static final String adresseGetModuleWithHisUsers = "/api/getModuleWithHisUsers";
    private static final String adresseGetAllBanishedSerialNumbers = "/api/getAllBanishedSerialNumbers";
    private static final String adresseGetSensorsConfigurationPresets = "/api/getSensorsConfigurationPresets";
    private static final String adresseGetModuleInputs = "/api/getModuleInputs";
    private static final String adresseGetDocument = "/api/getDocument";
    private static final String adresseResetSensorData = "/api/resetSensorData";
    private static final String adresseUpdateInput = "/api/updateInput";
    private static final String adresseSetManualCommandToSend = "/api/setManualCommandToSend";
    private static final String adresseSetStatusCommandToSend = "/api/setStatusCommandToSend";
    private static final String adresseReportModuleDatasSent = "/api/reportModuleDatasSent";
    private static final String adresseReportProgramsDatasSent = "/api/reportProgramsDatasSent";
    private static final String adressePrivacyPolicy = "/privacy-policy";
    private static final String adresseGetModuleLocationHistory = "/api/getModuleLocationHistory";
    private static final String adresseAccessRequest = "/api/accessRequest";
    private static final String adresseGetModuleAlerts = "/api/getModuleAlerts";
    private static final String adresseAcknowledgeAlerts = "/api/acknowledgeAlerts";
    private static final String adresseGetUserAgriculturalModuleGroups = "/api/getUserAgriculturalModuleGroups";
    private static final String adresseRemoveModuleFromAgriculturalModuleGroup = "/api/removeModuleFromAgriculturalModuleGroup";

    /**
     * Prefix for avatar image URLs built by getAvatarUrl, which appends the avatar name right
     * after the trailing slash.
     */
    private static final String adresseAvatar = "/user/avatar/";
    private static final String adresseUpdateAgriculturalProgramPluviometry = "/api/updateAgriculturalProgramPluviometry/";

    /*---------------------------------------------------------------------------------------------------------------------------------------------------------
    *
    * Constructeurs de WebRequest préconfigurées
    *
    ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
    public static WebRequest createWebRequest(int requestType,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        // Wrapped success listener: the caller's listener runs only when checkErrorCode finds no
        // outdated-version error in the body; otherwise the posted UserEvent is the only outcome.
        // Bodies with any other err code still reach the caller, which must inspect err itself.
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) listener.onResponse(response);
            }
        };

        // Wrapped error listener: an authentication failure while a user is stored ends the
        // session and is not forwarded. Every other error, including an authentication failure
        // with no stored user, reaches the caller.
        Response.ErrorListener errorListener2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error))
                    errorListener.onErrorResponse(error);
            }
        };

        // The WebRequest constructor installs the default headers and tag, so the retry policy and
        // the Accept header must be applied afterwards; addHeaders merges this header into those
        // defaults.
        WebRequest webRequest = new WebRequest(getMethod(requestType), getUrl(requestType), listener2, errorListener2);
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "version=2.7");
        webRequest.addHeaders(headers);
        return webRequest;
    }

    /**
     * Same wrapping and settings as above, but requestType is handed to WebRequest as the HTTP
     * method itself. Callers therefore pass a Request.Method value here rather than one of the
     * type constants, and specificURL is used unchanged.
     */
    public static WebRequest createWebRequest(int requestType, String specificURL,
                                              Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) listener.onResponse(response);
            }
        };

        Response.ErrorListener errorListener2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error))
                    errorListener.onErrorResponse(error);
            }
        };

        WebRequest webRequest = new WebRequest(requestType, specificURL, listener2, errorListener2);
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "version=2.7");
        webRequest.addHeaders(headers);
        return webRequest;
    }

    /**
     * Maps a type to its HTTP verb: creations, additions, reports, commands and token or password
     * requests are POST, updates are PUT and removals are DELETE. Everything else, including
     * unknown numbers, is GET; for example typeGetUser gives GET and typeRemoveProgram gives
     * DELETE.
     */
    static int getMethod(int requestType) {
        switch (requestType) {
            case typeGetToken:
            case typeCreateCustomer:
            case typeCreateProfessional:
            case typeAddCustomerToProfessional:
            case typeSendRegistrationID:
            case typeAddModuleToUser:
            case typeAddModuleGroupToUser:
            case typeCreateProgram:
            case typeSendSMS:
            case typeSetManualCommandToSend:
            case typeSetStatusCommandToSend:
            case typeReportProgramsDatasSent:
            case typeReportModuleDatasSent:
            case typeRequestNewPassword:
            case typeAcknowledgeAlerts:
            case typeAccessRequest:
            case typeProductCommunicationPost:
            case typeAddBackupToModule:
            case typeResetSensorData:
                return Request.Method.POST;

            case typeUpdateInput:
            case typeUpdateProgram:
            case typeUpdateUser:
            case typeUpdateModule:
            case typeUpdatePrograms:
                return Request.Method.PUT;

            case typeRemoveCustomerFromProfessional:
            case typeRemoveRegistrationID:
            case typeRemoveModuleFromUser:
            case typeRemoveModulesFromUser:
            case typeRemoveProgram:
            case typeRemoveModuleBackup:
            case typeRemoveModuleFromAgriculturalModuleGroup:
                return Request.Method.DELETE;

            default:
                return Request.Method.GET;
        }
    }

    public static String getUrl(int requestType) {
        String url = "https://" + App.getInstance().getResources().getString(R.string.urlProd);

        switch (requestType) {
            case typeGetToken:
                url += adresseGetToken;
                break;
            case typeCreateProfessional:
                url += adresseCreateProfessional;
                break;
            case typeCreateCustomer:
                url += adresseCreateCustomer;
                break;
            case typeAddCustomerToProfessional:
                url += adresseAddCustomerToProfessional;
                break;
            case typeRemoveCustomerFromProfessional:
                url += adresseRemoveCustomerFromProfessional;
                break;
            case typeGetUser:
                url += adresseGetUser;
                break;
            case typeGetUserWithHisCustomers:
                url += adresseGetUserWithHisCustomers;
                break;
            case typeGetUserWithHisPrograms:
                url += adresseGetUserWithHisPrograms;
                break;
            case typeGetUserWithHisModules:
                url += adresseGetUserWithHisModules;
                break;
            case typeAddModuleToUser:
                url += adresseAddModuleToUser;
                break;
            case typeAddModuleGroupToUser:
                url += adresseAddModuleGroupToUser;
                break;
            case typeCreateProgram:
                url += adresseCreateProgram;
                break;
            case typeGetProgram:
                url += adresseGetProgram;
                break;
            case typeGetPrograms:
                url += adresseGetPrograms;
                break;
            case typeSendRegistrationID:
                url += adresseSendRegistrationID;
                break;
            case typeRemoveRegistrationID:
                url += adresseRemoveRegistrationID;
                break;
            case typeGetModuleWithHisPrograms:
                url += adresseGetModuleWithHisPrograms;
                break;
            case typeRemoveModuleFromUser:
                url += adresseRemoveModuleFromUser;
                break;
            case typeUpdateProgram:
                url += adresseUpdateProgram;
                break;
            case typeUpdateUser:
                url += adresseUpdateUser;
                break;
            case typeRemoveProgram:
                url += adresseRemoveProgram;
                break;
            case typeUpdateModule:
                url += adresseUpdateModule;
                break;
            case typeRequestNewPassword:
                url += adresseRequestNewPassword;
                break;
            case typeGetModuleBackups:
                url += adresseGetModulBackups;
                break;
            case typeAddBackupToModule:
                url += adresseAddBackupToModule;
                break;
            case typeRemoveModuleBackup:
                url += adresseRemoveModuleBackup;
                break;
            case typeUpdatePrograms:
                url += adresseUpdatePrograms;
                break;
            case typeGetModuleWithHisUsers:
                url += adresseGetModuleWithHisUsers;
                break;
            case typeGetAllBanishedSerialNumbers:
                url += adresseGetAllBanishedSerialNumbers;
                break;
            case typeReportModuleDatasSent:
                url += adresseReportModuleDatasSent;
                break;
            case typeReportProgramsDatasSent:
                url += adresseReportProgramsDatasSent;
                break;
            case typeRemoveModulesFromUser:
                url += adresseRemoveModulesFromUser;
                break;
            case typeGetComputedChartData:
                url += adresseGetComputedChartData;
                break;
            case typeResetSensorData:
                url += adresseResetSensorData;
                break;
            case typeUpdateInput:
                url += adresseUpdateInput;
                break;
            case typeGetModuleInputs:
                url += adresseGetModuleInputs;
                break;
            case typeGetDocument:
                url += adresseGetDocument;
                break;
            case typeSetManualCommandToSend:
                url += adresseSetManualCommandToSend;
                break;
            case typeSetStatusCommandToSend:
                url += adresseSetStatusCommandToSend;
                break;
            case typeGetModuleInventory:
                url += adresseGetModuleInventory;
                break;
            case typeSendSMS:
                url += adresseSendSMS;
                break;
            case typeGetSensorsConfigurationPresets:
                url += adresseGetSensorsConfigurationPresets;
                break;
            case typeGetInputComputedValue:
                url += adresseGetInputComputedValue;
                break;
            case typePrivacyPolicy:
                url += adressePrivacyPolicy;
                break;
            case typeGetModuleLocationHistory:
                url += adresseGetModuleLocationHistory;
                break;
            case typeGetModuleAlerts:
                url += adresseGetModuleAlerts;
                break;
            case typeAccessRequest:
                url += adresseAccessRequest;
                break;
            case typeAcknowledgeAlerts:
                url += adresseAcknowledgeAlerts;
                break;
            case typeGetInputRawValue:
                url += adresseGetInputRawValue;
                break;
            case typeGetUserAgriculturalModuleGroups:
                url += adresseGetUserAgriculturalModuleGroups;
                break;
            case typeRemoveModuleFromAgriculturalModuleGroup:
                url += adresseRemoveModuleFromAgriculturalModuleGroup;
                break;
        }
        return url;
    }

    static Map<String, String> getDefaultHeaders() {
        // Cache-Control and the JSON Content-Type go out on every request, because WebRequest
        // always starts from this map.
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache, no-transform");
        headers.put("Content-Type", "application/json; charset=utf-8");
        // The user agent starts from the platform's http.agent property. When the app exists it
        // becomes the user_agent resource, a slash, the package versionName, a space, then that
        // property; if the package lookup throws, the property value is sent alone.
        String defaultUserAgent = System.getProperty("http.agent");
        if (App.getInstance() != null) {
            try {
                PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
                String version = info.versionName;
                defaultUserAgent = App.getInstance().getString(R.string.user_agent) + "/" + version + " " + defaultUserAgent;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        headers.put("User-agent", defaultUserAgent);

        // Accept-Language lists the user's locales in preference order on Android N and later, and
        // only the default locale before that.
        List<Locale> localeList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList2 = LocaleList.getDefault();
            for (int i = 0; i < localeList2.size(); i++)
                localeList.add(localeList2.get(i));

        } else localeList.add(Locale.getDefault());
        // With no locale the Accept-Language header is left out.
        if (localeList.size() > 0) {
            StringBuilder language = new StringBuilder();
            // At most ten locales are sent, weighted 1, 0.9, 0.8 and so on, and the cap keeps the
            // last weight above zero. A whole weight prints without decimals, so English then
            // French gives "en-US;q=1, fr-FR;q=0.9".
            for (int i = 0; i < localeList.size() && i < 10; i++) {
                if (i != 0) language.append(", ");
                language.append(toBcp47Language(localeList.get(i)));
                language.append(";q=");
                float q = 1.0f - (float) (i * 0.1);
                if (q == (int) q) language.append(String.valueOf((int) q));
                else language.append(String.valueOf(q));
            }
            headers.put("Accept-Language", language.toString());
        }
        return headers;
    }

    /**
     * Converts a Locale to a BCP 47 tag such as "en-US" for the Accept-Language entries.
     */
    public static String toBcp47Language(Locale loc) {

        // Android has implemented the modern BCP 47 language code since
        // API version 21
        if (Build.VERSION.SDK_INT >= 21) {
            return loc.toLanguageTag();
        }
        // Before API 21 the tag is built by hand from the legacy language, country and variant
        // fields, each normalised or dropped below.
        String language = loc.getLanguage();
        String region = loc.getCountry();
        String variant = loc.getVariant();

        // special cases for languages that changed
        if(language.equals("no") && region.equals("NO") &&
                variant.equals("NY")) {
            // So "no" with region "NO" and variant "NY" yields "nn-NO" with no variant.
            language = "nn";
            region = "NO";
            variant = "";
        }
        if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}")) {
            language = "und";       // Follow the Locale#toLanguageTag() implementation
            // which says to return "und" for Undetermined
        } else if(language.equals("iw")) {
            language = "he";
        } else if(language.equals("in")) {
            language = "id";
        } else if (language.equals("ji")) {
            language = "yi";
        }
        // A region is kept only as two letters or three digits, and a variant only as 5 to 8
        // alphanumerics or a digit followed by three alphanumerics; anything else is dropped so no
        // invalid subtag is emitted.
        if (!region.matches("\\p{Alpha}{2}|\\p{Digit}{3}")) {
            region = "";
        }
        if (!variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}")) {
            variant = "";
        }
        // Empty parts are skipped so no stray hyphen appears; language "fr" with no region gives
        // "fr".
        StringBuilder bcp47Tag = new StringBuilder(language);
        if (!region.isEmpty()) {
            bcp47Tag.append('-').append(region);
        }
        if (!variant.isEmpty()) {
            bcp47Tag.append('-').append(variant);
        }
        return bcp47Tag.toString();
    }

    /**
     * Empty by default, which WebRequest.getBody treats as no body at all; callers set a body
     * through addParams.
     */
    static JSONObject getDefaultParams() {
        return new JSONObject();
    }

    /**
     * Returns true only when err.code equals deprecated_application_version; it then posts
     * UserEvent("deprecated_application") and the wrapper skips the caller's listener. A missing
     * err object or code reads as the empty string and returns false, so {"err":{"code":"x"}} is
     * passed on.
     */
    private static boolean checkErrorCode(JSONObject response) {
        JSONObject err = response.optJSONObject("err");
        String errorCode = err != null ? err.optString("code", "") : "";
        if (errorCode.equals("deprecated_application_version")) {
            EventBus.getDefault().post(new UserEvent("deprecated_application"));
            return true;
        } else return false;
    }

    /**
     * Handles only AuthFailureError. With a stored user JSON it clears that JSON and the user
     * token, posts session_expired and returns true, so the caller sees nothing; the emptied JSON
     * stops a second failing request from posting the event again. With no user it clears a
     * non-empty app token and returns false, so the caller still handles the error.
     */
    private static boolean checkErrorCode(VolleyError error) {
        if (error instanceof AuthFailureError) {
            if (App.getInstance().getUserJSON().length() != 0) {
                App.getInstance().setUserJSON(new JSONObject());
                App.getInstance().setUserToken("");
                EventBus.getDefault().post(new UserEvent("session_expired"));
                return true;
            } else {
                if (!App.getInstance().getAppToken().isEmpty()) {
                    App.getInstance().setAppToken("");
                }
            }
        }
        return false;
    }

	public static String getAvatarUrl(Context context, String avatarUrl){
        String url = "https://" + App.getInstance().getResources().getString(R.string.urlProd);
		return url + adresseAvatar + avatarUrl;
	}

	/**
	 * The same base that getUrl puts in front of every path.
	 */
	public static String getBaseUrl(Context context) {
        String url = "https://" + App.getInstance().getResources().getString(R.string.urlProd);
		return url;
	}

	public static String getDomain(Context context) {
        String domain = "" + App.getInstance().getResources().getString(R.string.urlProd);
		return domain;
	}

    /*---------------------------------------------------------------------------------------------------------------------------------------------------------
    *
    * WebRequest pour module
    *
    ---------------------------------------------------------------------------------------------------------------------------------------------------------*/
    public static WebRequest createModuleWebRequest(int requestType, String specificURL,
                                                    Response.Listener<JSONObject> listener,
                                                    Response.ErrorListener errorListener) {
        // Module requests share the listener wrapping, timeout and single-attempt policy. As in
        // the URL overload, they take requestType as the HTTP method and the URL as given, but
        // they get no Accept version header.
        Response.Listener<JSONObject> listener2 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!checkErrorCode(response)) listener.onResponse(response);
            }
        };

        Response.ErrorListener errorListener2 = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!checkErrorCode(error))
                    errorListener.onErrorResponse(error);
            }
        };

        WebRequest webRequest = new WebRequest(requestType, specificURL, listener2, errorListener2);
        webRequest.setRetryPolicy(new DefaultRetryPolicy(CUSTOM_TIMEOUT, CUSTOM_RETRY_NB, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Replaces the defaultTag set by the WebRequest constructor, so it must follow
        // construction; module requests can then be cancelled as a group without touching the
        // others.
        webRequest.setTag(moduleRequestsTag);
        return webRequest;
    }

}
