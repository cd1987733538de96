package fr.welmevio.solemwf.com.http.nw;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Effectue l'envoi d'un ou plusieurs fichiers en utilisant le format multipart
 *
 */
public class MultiPartRequest extends AsyncTask<String, RestProgress, RestResult> {

    /**
     * Each map key below becomes the part name of its file.
     */
    protected String urlToUse;
    protected RestTaskCallback mCallback;
    protected Map<String, File> filesToSend;
    protected String mUserName;
    protected String mPassword;

    /** Pour asynchrone. Création des données de la requête
     * @param pUrl URL complète au service
     * @param pFiles Fichiers à envoyer
     * @param pCallback Callback pour recevoir le résultat
     * @param userName Nom de l'utilisateur
     * @param password Mot de passe
     */
    public MultiPartRequest(String pUrl, Map<String, File> pFiles, RestTaskCallback pCallback,
                            String userName, String password){
        urlToUse = pUrl;
        mCallback = pCallback;
        filesToSend = pFiles;
        mUserName = userName;
        mPassword = password;
    }

    @Override
    protected RestResult doInBackground(String... params) {
        RestResult aRetour;
        try {
            MultipartUtility aMUtil = new MultipartUtility(urlToUse, "UTF-8", mUserName, mPassword);
            // Files are sent in the map's iteration order; a null map throws here, since only
            // IOException is caught.
            for(String aKey : filesToSend.keySet()) {
                aMUtil.addFilePart(aKey, filesToSend.get(aKey));
            }
            aRetour = aMUtil.finish();
        } catch (IOException e) {
            // Code -1 makes onPostExecute pass the exception to onTaskFailure(Throwable).
            aRetour = new RestResult(-1, null, null, e);
        }
        return aRetour;
    }

    @Override
    protected void onPreExecute(){
        mCallback.onPreRestCall();
        super.onPreExecute();
    }


    @Override
    protected void onProgressUpdate(RestProgress... values) {
        // Only the first published value is read.
        RestProgress aProgress = values[0];
        int aHttpCode = aProgress.getResponseCode();
        Throwable aThrowable = aProgress.getThrowable();
        // A code other than 200 or -1 wins over any throwable; -1 goes to the throwable branch,
        // and -1 without a throwable reaches no callback.
        if(!(200 == aHttpCode || -1 == aHttpCode)){
            mCallback.onTaskFailure(aHttpCode);
        }else if(null != aThrowable){
            mCallback.onTaskFailure(aThrowable);
        }else{
            if(200 == aHttpCode){
                mCallback.onTaskProgress(aProgress);
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(RestResult result) {
        int aHttpCode = result.getResponseCode();
        Throwable aThrowable = result.getThrowable();
        if(!(200 == aHttpCode || -1 == aHttpCode)){
            mCallback.onTaskFailure(aHttpCode);
        }else if(null != aThrowable){
            mCallback.onTaskFailure(aThrowable);
        }else{
            if(200 == aHttpCode){
                mCallback.onTaskComplete(result);
            }
        }
    }
}
