package fr.welmevio.solemwf.data_model.products;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.Utilitaires;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Static predicates that classify a numeric product type code, plus the enums used to group and
 * display products. Every predicate returns false for any code it does not list, so a new type
 * code must be added to each relevant switch.
 */
public class Product {

    /**
     * True for each listed code, false otherwise. This is a superset of isHybridProduct: it adds
     * 34, 66, 82, 98, 178, 226, 3854 and 4066, which are in no other predicate here.
     */
    public static boolean isBluetooth(int type) {
        switch (type) {
            case 8:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 5:
            case 110:
            case 102:
            case 124:
            case 126:
            case 14:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 66:
            case 116:
            case 117:
            case 162:
            case 178:
            case 98:
            case 53:
            case 54:
            case 71:
            case 79:
            case 82:
            case 226:
            case 3854:
            case 4066:
            case 214:
            case 222:
            case 230:
            case 238:
                return true;
        }
        return false;
    }

    /**
     * The only predicate that is private and written with an explicit default branch. Its result
     * is the same form: true for the listed codes, false for anything else.
     */
    private static boolean isWifi(int type) {
        switch (type) {
            case 5:
            case 46:
            case 102:
            case 110:
            case 124:
            case 126:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250:
            case 162:
            case 71:
            case 79:
            case 1:
            case 8:
            case 9:
            case 53:
            case 54:
            case 67:
            case 116:
            case 117:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }


    /**
     * True for ten codes. All of them also pass isBluetooth, isHybridProduct and isRelayProduct.
     */
    public static boolean isCellular(int type) {
        switch (type) {
            case 12:
            case 8:
            case 15:
            case 14:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    /**
     * The same set as isCellular except 14 and 15. Those two report cellular but return false
     * here.
     */
    public static boolean typeCanReceiveSMS(int type) {
        switch (type) {
            case 8:
            case 12:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    /**
     * Every code here also passes isBluetooth. Removing a code from isBluetooth without removing
     * it here would leave a hybrid type that is not Bluetooth.
     */
    public static boolean isHybridProduct(int type) {
        switch (type) {
            case 5:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 46:
            case 53:
            case 54:
            case 71:
            case 79:
            case 102:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
                return true;
        }
        return false;
    }

    /**
     * Only 26 and 28. Both are hybrid and Bluetooth but absent from isWifi, and each is the sole
     * type of the lripwan and lrmswan categories.
     */
    public static boolean isLoRaWANProduct(int type) {
        switch (type) {
            case 26:
            case 28:
                return true;
        }
        return false;
    }

    /**
     * Includes 1 and 9, the two wfmb types. These are Wi-Fi but not Bluetooth, so relay products
     * are not limited to hybrids.
     */
    public static boolean isRelayProduct(int type) {
        switch (type) {
            case 1:
            case 5:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
                return true;
        }
        return false;
    }

    /**
     * Membership here is independent of the locale check in getPlatformDocumentationType. That
     * check uses the device country, not the product type.
     */
    public static boolean isUSProductType(int type) {
        switch (type) {
            case 14:
            case 13:
            case 17:
            case 20:
            case 9:
            case 12:
            case 36:
            case 32:
            case 30:
            case 41:
            case 39:
            case 54:
            case 110:
            case 222:
            case 79:
            case 238:
            case 126:
            case 124:
            case 250:
            case 46:
                return true;
        }
        return false;
    }

    public void initDataForDemo(String screenName) {
    }

    protected void sendCommand() {
    }


    /**
     * Etat de la connexion lora
     */
    public enum LoraStatus {
        never,
        good, average, bad;

        /**
         * Every constant has its own case, so the null initial value survives only if a constant
         * is added without a case. The drawable is loaded from the application context on each
         * call.
         */
        public Drawable getImage() {
            Drawable drawable = null;
            switch (this) {

                case never:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_none);
                    break;
                case good:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_good);
                    break;
                case average:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_average);
                    break;
                case bad:
                    drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.lora_status_bad);
                    break;
            }
            return drawable;
        }
    }

    /**
     * A category groups one or more type codes; see getTypes. Categories can overlap:
     * agriculturalStation lists the same four codes as bstReact, and connectedProbes combines the
     * codes of lrms and lrpr. A lookup from type code to category can therefore match more than
     * one constant.
     */
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstReact,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        agriculturalStation,
        lrpm,
        connectedProbes,
        lrpr,

        lrmswan,

        ;

        /**
         * Most names are fixed strings that do not follow the device language. Only
         * agriculturalStation and connectedProbes are read from string resources, so those two are
         * translated.
         */
        public String getDisplayName() {
            switch (this) {
                case lrag:
                    return "LR-AG";
                case lrpm:
                    return "LR-PM-AG";

                case lrms:
                    return "LR-MS";

                case lrfl:
                    return "LR-FL";

                case lrpr:
                    return "LR-PR";
                case bstReact:
                    return "LR-BST-REACT";

                case lrmb30:
                    return "LR-MB-30";

                case bst:
                    return "LR-BST";

                case wfmb:
                    return "WF-MB";

                case lrmb10:
                    return "LR-MB-10";
                case lrmb:
                    return "LR-MB";

                case bstAutonomous:
                    return "LR-BST-Autonome";

                case wfis:
                    return "WF-IS";

                case blis:
                    return "BL-IS";

                case lris:
                    return "LR-IS-FL";

                case blol:
                    return "BL-OL";

                case lrol:
                    return "LR-OL";

                case blnr:
                    return "BL-NR";

                case lripwan:
                    return "LR-IP-WAN";

                case blag:
                    return "BL-AG";

                case smartis:
                    return "SMART-IS";

                case joro:
                    return "Tempus DC-LCD";
                case lripfl:
                    return "LR-IP-FL";
                case blip:
                    return "Tempus DC";
                case lrip:
                    return "LR-IP";
                case wfip:
                    return "WF-IP";
                case wfol:
                    return "WF-OL";
                case taggy:
                    return "TAGGY";
                case blipV2:
                    return "BL-KR V2.0";
                case agriculturalStation:
                    return App.getInstance().getString(R.string.irrigationStation);
                case connectedProbes:
                    return App.getInstance().getString(R.string.connectedProbes);

                case lrmswan:
                    return "LR-MS-WAN";
            }

            // Reached only by a constant with no case above. Callers would then display an empty
            // name rather than fail.
            return "";
        }

        /**
         * Builds a new list on every call, so callers may modify it without affecting other
         * callers. Codes appear in insertion order. A constant with no case returns an empty list,
         * not null.
         */
        public ArrayList<Integer> getTypes() {

            ArrayList<Integer> types = new ArrayList<>();

            switch (this) {

                case wfmb:
                    types.add(1);
                    types.add(9);
                    break;

                case lrmb:
                    types.add(5);
                    types.add(13);
                    break;

                case lrmb10:
                    types.add(16);
                    types.add(17);
                    break;

                case lrms:
                    types.add(116);
                    types.add(124);
                    break;

                case lrag:
                    types.add(102);
                    types.add(110);
                    break;

                case lrpm:
                    types.add(31);
                    types.add(32);
                    break;

                case lrfl:
                    types.add(117);
                    types.add(126);
                    break;

                case lrpr:
                    types.add(29);
                    types.add(30);
                    types.add(53);
                    types.add(54);
                    break;

                case bst:
                    types.add(8);
                    types.add(36);
                    types.add(37);
                    types.add(37);
                    break;

                // Same codes and order as agriculturalStation: 40, 41, 35, 12. Changing one
                // without the other makes the two categories diverge.
                case bstReact:
                    types.add(40);
                    types.add(41);
                    types.add(35);
                    types.add(12);
                    break;

                case lrmb30:
                    types.add(19);
                    types.add(20);
                    break;

                case bstAutonomous:
                    types.add(15);
                    types.add(14);
                    break;

                case wfis:
                    types.add(18);
                    break;

                case blis:
                    types.add(34);
                    break;

                case lris:
                    types.add(38);
                    types.add(46);
                    break;

                case lripwan:
                    types.add(26);
                    break;

                case blol:
                    types.add(66);
                    break;

                case lrol:
                    types.add(71);
                    types.add(79);
                    break;

                case blnr:
                    types.add(82);
                    break;

                case blag:
                    types.add(98);
                    break;

                case lrmswan:
                    types.add(28);
                    break;

                case smartis:
                    types.add(162);
                    break;

                case joro:
                    types.add(178);
                    break;

                case lripfl:
                    types.add(214);
                    types.add(222);
                    break;

                case blip:
                    types.add(226);
                    break;

                case lrip:
                    types.add(230);
                    types.add(238);
                    break;

                case wfip:
                    types.add(242);
                    types.add(250);
                    break;

                case wfol:
                    types.add(67);
                    break;

                case taggy:
                    types.add(254);
                    break;

                // Shares every code with bstReact. This category differs in its display name, its
                // picture and its encrypted serial number flag, not in the devices it covers.
                case agriculturalStation:
                    types.add(40);
                    types.add(41);
                    types.add(35);
                    types.add(12);
                    break;

                // Union of lrms (116, 124) and lrpr (29, 30, 53, 54). A device of any of these six
                // codes is covered by two categories.
                case connectedProbes:
                    types.add(116);
                    types.add(124);
                    types.add(29);
                    types.add(30);
                    types.add(53);
                    types.add(54);
                    break;

                case blipV2:
                    types.add(4066);
                    break;
            }

            return types;
        }

        /**
         * The flag chooses between the small and the full-size image of the same product. Several
         * categories share images: lrmb, lrmb10 and lrmb30 use the lr_mb pair, bst and
         * bstAutonomous use lr_bst_25, and connectedProbes reuses lrms.
         */
        public Drawable getPicture(boolean smallPhoto) {

            switch (this) {

                case wfmb:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_mb_small : R.drawable.wf_mb_photo);

                case lrmb:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case lrmb10:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case bstAutonomous:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);

                case lrmb30:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_mb_small : R.drawable.lr_mb_photo);

                case bstReact:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_react_small : R.drawable.lr_bst_react_photo);

                case lrfl:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_fl_small : R.drawable.lr_fl_photo);

                case lrpr:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_pr_small : R.drawable.lr_pr_photo);

                case lrpm:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_pm_small : R.drawable.lr_pm_photo);

                case lrag:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ag_small : R.drawable.lr_ag_photo);

                case bst:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_bst_25_small : R.drawable.lr_bst_25_photo);

                case lrms:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);

                case lrmswan:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_wan_small : R.drawable.lr_ms_wan_photo);

                case wfis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_is_small : R.drawable.wf_is_photo);

                case blis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_is_small : R.drawable.bl_is_photo);

                case lris:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_is_small : R.drawable.lr_is_photo);

                case blol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ol_small : R.drawable.bl_ol_photo);

                case lrol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ol_small : R.drawable.lr_ol_photo);

                case blnr:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_nr_small : R.drawable.bl_nr_photo);

                case blag:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ag_small : R.drawable.bl_ag_photo);

                case lripwan:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_wan_small : R.drawable.lr_ip_wan_photo);

                case smartis:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.smart_is_small : R.drawable.smart_is_photo);

                case joro:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.joro_small : R.drawable.joro_photo);

                case lripfl:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_fl_small : R.drawable.lr_ip_fl_photo);

                case blip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ip_small : R.drawable.bl_ip_photo);

                case lrip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ip_small : R.drawable.lr_ip_photo);

                case blipV2:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.bl_ip_2_small : R.drawable.bl_ip_2_photo);

                case wfip:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_ip_small : R.drawable.wf_ip_photo);

                case wfol:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.wf_ol_small : R.drawable.wf_ol_photo);

                case taggy:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.taggy_small : R.drawable.taggy_photo);

                case agriculturalStation:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.weatherstation_small : R.drawable.weatherstation);

                case connectedProbes:
                    return ContextCompat.getDrawable(App.getInstance(), (smallPhoto) ? R.drawable.lr_ms_small : R.drawable.lr_ms_photo);
            }
            // Only a constant missing from the switch reaches this null. Callers displaying the
            // result must accept null in that case.
            return null;
        }

        /**
         * Only the two grouping categories, agriculturalStation and connectedProbes, return true.
         * Every per-product category returns false.
         */
        public boolean usesEncryptedSerialNumbers() {
            switch (this) {
                case agriculturalStation:
                case connectedProbes:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns the lowercase slug used for platform documentation. The slug does not always
         * match the display name: lrpm gives "lr-mv" while its display name is "LR-PM-AG", and bst
         * gives "lr-bst-outdoor".
         */
        public String getPlatformDocumentationType() {

            String productType;

            switch (this) {
                case wfmb:
                    productType = "wf-mb";
                    break;
                case lrmb:
                    productType = "lr-mb";
                    break;
                case lrmb10:
                    productType = "lr-mb-10";
                    break;
                case bstReact:
                    productType = "lr-bst-react";
                    break;
                case lrmb30:
                    productType = "lr-mb-30";
                    break;
                case bst:
                    productType = "lr-bst-outdoor";
                    break;
                case bstAutonomous:
                    productType = "lr-bst-autonomous";
                    break;
                case wfis:
                    productType = "wf-is";
                    break;
                case blis:
                    productType = "bl-is";
                    break;
                case lris:
                    productType = "lr-is";
                    break;
                case blol:
                    productType = "bl-ol";
                    break;
                case lrol:
                    productType = "lr-ol";
                    break;
                case blnr:
                    productType = "bl-nr";
                    break;
                case blag:
                    productType = "bl-ag";
                    break;
                case smartis:
                    productType = "smart-is";
                    break;
                case joro:
                    productType = "joro";
                    break;
                case lripfl:
                    productType = "lr-ip-fl";
                    break;
                case blip:
                    productType = "bl-ip";
                    break;
                case lrip:
                    productType = "lr-ip";
                    break;
                case wfip:
                    productType = "wf-ip";
                    break;
                case wfol:
                    productType = "wf-ol";
                    break;
                case lripwan:
                    productType = "lr-ip-wan";
                    break;
                case lrfl:
                    productType = "lr-fl";
                    break;
                case lrms:
                    productType = "lr-ms";
                    break;
                case lrmswan:
                    productType = "lr-ms-wan";
                    break;
                case lrag:
                    productType = "lr-ag";
                    break;
                case lrpm:
                    productType = "lr-mv";
                    break;
                case lrpr:
                    productType = "lr-pr-ag";
                    break;
                // blipV2, taggy, agriculturalStation and connectedProbes fall here and get "". An
                // empty slug never gets the US suffix, because it does not start with "lr-". For
                // example, lrag on a device with an American country gives "lr-ag-us", while wfmb
                // stays "wf-mb" and agriculturalStation stays "".
                default:
                    productType = "";
            }

            // LoRa documentation has a dedicated US variant
            return (Utilitaires.isAnAmericanCountry(Locale.getDefault().getCountry()) && productType.startsWith("lr-")) ? productType + "-us" : productType;
        }
    }
}
