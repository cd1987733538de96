package fr.welmevio.solemwf.com.http.nw;

import android.util.Log;

/**
 * Le requesteur attend des informations
 *
 */
public abstract class RestTaskCallback {
    public static final String LOG_TAG = "GSLinkADK";

    /**
     * Appelé juste avant l'exécution de la requête
     */
    public abstract void onPreRestCall();

    /**
     * Appelé lorsque des informations de progression sont partagées. Optional.
     */
    @SuppressWarnings("UnusedParameters")
    public void onTaskProgress(RestProgress pValeurProgress){
        // Default
    }

    /**
     * Appelé lorsque l'état de la réponse n'est pas 200 (OK).
     */
    public void onTaskFailure(int pStatusCode){
        // Default only logs; MultiPartRequest calls this for any code other than 200 or -1,
        // including 0 after an IOException.
        Log.e(LOG_TAG, "Response received, but unsuccessful; Response code: " + pStatusCode);
    }

    /**
     * Appelé lorsqu'une erreur se produit lors de l'execution dela requete ou du processing de celle-ci.
     */
    public void onTaskFailure(Throwable pThrowable){
        // Default only logs the throwable with its stack trace.
        Log.e(LOG_TAG, "Exception while processing the request", pThrowable);
    }

    /**
     * Appelé lorsque l'exécution de la tâche est termienée et qu'aucune erreur s'est produite.
     */
    public abstract void onTaskComplete(RestResult pResult);
}
