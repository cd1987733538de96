/*
 * Uploads three firmware images to a module as one multipart HTTP request. Start shows a progress
 * dialog. getFilesName then picks the images for the product type, copies each from the packaged
 * resources into the app's files directory and returns their paths. firmwareUpdate turns the paths
 * into Files in app1, app2, wlan order, and doMultipartPost sends them. The upload callbacks
 * dismiss the shared progress dialog, then either post a message with what -1 to the parent
 * handler or show an alert that finishes the activity.
 */
package fr.welmevio.solemwf.com.otafu;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.http.HTTP_BaseLink;
import fr.welmevio.solemwf.com.http.nw.MultiPartRequest;
import fr.welmevio.solemwf.com.http.nw.RestResult;
import fr.welmevio.solemwf.com.http.nw.RestTaskCallback;
import fr.welmevio.solemwf.data_model.App;
import fr.welmevio.solemwf.data_model.products.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class Otafu {

    private AppCompatActivity mParentActivity;
    private Handler mParentHandler;

    /**
     * Set by Start before any upload begins, and dismissed either by the upload callbacks or by
     * Start when the files could not be prepared.
     */
    private ProgressDialog mProgressDialog;
    private Product mProduct = null;

    public Otafu(AppCompatActivity parentActivity, Handler parentHandler, Product product) {
        this.mProduct = product;
        this.mParentActivity = parentActivity;
        this.mParentHandler = parentHandler;
    }

    private void doMultipartPost(Map<String, File> fichiers) {

        // The web ID becomes a path segment of the default upload URL.
        String moduleID = mProduct.manufacturerData.getIDWeb();

        // Both stay null for the default endpoint; only major software version 1 sets them and
        // switches the URL.
        String username = null;
        String password = null;

        String url = "http://192.168.240.1/v1/module/" + moduleID + "/otafu";

        // Older firmware uses a different upload endpoint with authentication
        if (mProduct.manufacturerData.getMajorVSoft() == 1) {
            username = "<OTAFU_USERNAME>";
            password = "<OTAFU_PASSWORD>";
            url = "http://192.168.240.1/gainspan/system/fwuploc";
        }

        MultiPartRequest mpr = new MultiPartRequest(
                url, fichiers,
                new RestTaskCallback() {

                    @Override
                    public void onPreRestCall() {
                    }

                    @Override
                    public void onTaskComplete(RestResult response) {

                        // The dialog is dismissed before the code is checked, so a reply other
                        // than 200 closes it with no message and no alert.
                        OtafuUtils.dismissProgressDialog(mProgressDialog);
                        if (response.getResponseCode() == 200) {

                            //Terminer otafu
                            Message msg = Message.obtain(mParentHandler);
                            // The parent handler gets a message whose what is -1 only when the
                            // upload answered 200.
                            msg.what = -1;
                            msg.sendToTarget();

                        }
                    }

                    @Override
                    public void onTaskFailure(int rCode) {
                        super.onTaskFailure(rCode);
                        OtafuUtils.dismissProgressDialog(mProgressDialog);
                        OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
                    }

                    @Override
                    public void onTaskFailure(Throwable t) {
                        OtafuUtils.dismissProgressDialog(mProgressDialog);
                        // A SocketException shows the connectperdue string; any other throwable,
                        // and any failing response code, shows majechouee. The OK button of that
                        // alert finishes the activity.
                        if(t instanceof SocketException)
                            OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.connectperdue));
                        else
                            OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
                    }
                }, password, username);
        mpr.execute();
    }

    /**
     * The LinkedHashMap keeps the part order given by Start (app1, app2, wlan). Start calls this
     * only when it found the files.
     */
    private void firmwareUpdate(Map<String, String> pathWFFiles) {

        try {
            Map<String, File> fichierMap = new LinkedHashMap<>();

            Iterator<Entry<String, String>> it = pathWFFiles.entrySet().iterator();
            while (it.hasNext()) {

                Entry<String, String> entry = it.next();
                String part = entry.getKey();
                String path = entry.getValue();

                // Paths are wrapped as given, and the map keeps the key order of pathWFFiles.
                File fichier = new File(path);
                fichierMap.put(part, fichier);
            }

            doMultipartPost(fichierMap);

        } catch (Exception pException) {
            pException.printStackTrace();
        }
    }

    /**
     * Returns three absolute paths in app1, app2, wlan order, or null when any copy fails. Types
     * 1, 9 and 67 each have their own pair of app images. Type 18 picks one of two pairs by output
     * count (6 or fewer, or more). All types share one wlan image. Any other type leaves the
     * entries null, getResourceAsStream throws on the null name, each copy returns "" and the
     * method returns null.
     */
    private static String[] getFilesName(Context context, Product product) {
        String[] fileNames = new String[3];

        if (product.manufacturerData.getType() == 1) {
            // The entry name gives a classpath path; for example, R.raw.wf_mb_4_2_6_eu_app1
            // becomes /res/raw/wf_mb_4_2_6_eu_app1.bin.
            fileNames[0] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app1));
            fileNames[1] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_eu_app2));
            fileNames[2] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));

        } else if (product.manufacturerData.getType() == 9) {
            fileNames[0] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app1));
            fileNames[1] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_mb_4_2_6_us_app2));
            fileNames[2] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));

        } else if (product.manufacturerData.getType() == 67) {
            fileNames[0] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app1));
            fileNames[1] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_ol_4_2_5_app2));
            fileNames[2] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));

        } else if (product.manufacturerData.getType() == 18) {

            if (product.manufacturerData.getNbOut() <= 6) {
                fileNames[0] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app1));
                fileNames[1] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_is_4_2_5_app2));
                fileNames[2] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
            } else {
                fileNames[0] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app1));
                fileNames[1] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wf_is_912_4_2_5_app2));
                fileNames[2] = String.format("/res/raw/%s.bin", context.getResources().getResourceEntryName(R.raw.wfw_rel_2_5_9));
            }
        }

        for (int i = 0; i < 3; i++) {
            // Copies are named after the serial number and position: serial S gives S_app1.bin,
            // S_app2.bin and S_app3.bin, the last holding the wlan image.
            fileNames[i] = RawCopyToDataApp(fileNames[i], String.format(Locale.FRANCE, "%s_app%d.bin", product.manufacturerData.getSN(), i + 1));
        }

        for (int i = 0; i < 3; i++) {
            // One empty path is enough to drop all three, so Start never uploads a partial set.
            if (fileNames[i].isEmpty()) {
                fileNames = null;
                break;
            }
        }

        return fileNames;
    }

    /**
     * Copies a packaged resource into the app's private files directory in 1024-byte chunks and
     * returns the destination's absolute path. Any exception, including a null stream for a
     * missing resource, is printed and returns "", which getFilesName treats as failure.
     */
    private static String RawCopyToDataApp(String resourcePathAndFileName, String destFileName) {
        try {
            InputStream ins = HTTP_BaseLink.class.getResourceAsStream(resourcePathAndFileName);
            FileOutputStream outs = new FileOutputStream(App.getInstance().getFileStreamPath(destFileName));
            int read = 0;
            byte[] bytes = new byte[1024];

            try {
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = ins.read(bytes)) > 0)
                    outs.write(bytes, 0, read);
            } finally {
                ins.close();
                outs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return App.getInstance().getFileStreamPath(destFileName).toString();
    }

    public void Start() {
        // The dialog is shown first and is dismissed by the upload callbacks, or here when the
        // files could not be prepared.
        mProgressDialog = ProgressDialog.show(mParentActivity, "", mParentActivity.getString(R.string.majencours));

        Map<String, String> pathWFFiles = new LinkedHashMap<>();
        String[] lesFich = getFilesName(mParentActivity, mProduct);
        // When the files are missing, the dialog is closed, the failure alert is shown and no
        // request is made.
        if (lesFich == null) {
            OtafuUtils.dismissProgressDialog(mProgressDialog);
            OtafuUtils.showAlertDialog(mParentActivity, "", mParentActivity.getString(R.string.majechouee));
            return;
        }
        try {
            if (lesFich != null) {
                pathWFFiles.put("app1", lesFich[0]);
                pathWFFiles.put("app2", lesFich[1]);
                pathWFFiles.put("wlan", lesFich[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        firmwareUpdate(pathWFFiles);
    }
}
