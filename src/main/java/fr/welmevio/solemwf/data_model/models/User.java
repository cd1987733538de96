package fr.welmevio.solemwf.data_model.models;

import org.json.JSONObject;

/**
 * Read-only view of the signed-in user, built on the user JSON stored by the app
 * (App.getUserJSON()). The rights are optional boolean keys of that JSON; a missing key, or an
 * empty JSON when nobody is signed in, reads as false.
 */
public class User {
    public static final String JSON_CTES_HAS_CELLULAR_RIGHTS = "hasCellularRights";
    public static final String JSON_CTES_HAS_DASHBOARD_ACCESS = "hasDashboardAccess";
    public static final String JSON_CTES_IS_PROFESSIONAL = "isProfessional";

    private final JSONObject mJSON;

    public User(JSONObject json) {
        mJSON = (json != null) ? json : new JSONObject();
    }

    /**
     * Whether the user may run the cellular maintenance of a device.
     */
    public boolean hasCellularRights() {
        return mJSON.optBoolean(JSON_CTES_HAS_CELLULAR_RIGHTS, false);
    }

    /**
     * Whether the user may see the dashboard of a relay.
     */
    public boolean hasDashboardAccess() {
        return mJSON.optBoolean(JSON_CTES_HAS_DASHBOARD_ACCESS, false);
    }

    /**
     * Whether the account is a professional one ("Pro" badge).
     */
    public boolean isProfessional() {
        return mJSON.optBoolean(JSON_CTES_IS_PROFESSIONAL, false);
    }
}
