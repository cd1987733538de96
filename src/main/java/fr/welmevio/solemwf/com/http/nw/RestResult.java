package fr.welmevio.solemwf.com.http.nw;

/**
 * Bean de données de réponse d'un appel REST
 *
 */
public class RestResult {

    /**
     * Outcome of a request; only code 200 with no throwable reaches onTaskComplete, and body and
     * content type may be null, as after an IOException.
     */
    private String responseBody, contentType;
    private int responseCode;
    private Throwable throwable;

    /**
     * Création des données de la réponse.
     *
     * @param pResponseCode Code de réponse HTTP
     * @param pResponseBody Réponse
     * @param pContentType Content Type
     */
    public RestResult(int pResponseCode, String pResponseBody, String pContentType) {
        // Throwable stays null here, so an error must use the four-argument form with code -1 to
        // be reported as a throwable.
        this(pResponseCode, pResponseBody, pContentType, null);
    }

    /**
     * Création des données de la réponse.
     *
     * @param pResponseCode Code de réponse HTTP
     * @param pResponseBody Réponse
     * @param pContentType Content Type
     * @param pThrowable Une erreur s'est produite
     */
    public RestResult(int pResponseCode, String pResponseBody, String pContentType, Throwable pThrowable){
        responseBody = pResponseBody;
        contentType = pContentType;
        responseCode = pResponseCode;
        throwable = pThrowable;
    }

    /**
     * @return Response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return Content Type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return Response body
     */
    public String getResponseBody() {
        return responseBody;
    }

    /**
     * @return d'éventuelles erreurs
     */
    public Throwable getThrowable(){
        return throwable;
    }
}
