package fr.welmevio.solemwf.com.http.nw;

/**
 * Bean de données de réponse d'un appel REST
 *
 */
public class RestProgress {

    /**
     * Holds one step of a request; MultiPartRequest treats 200 as progress, -1 with a throwable as
     * an error, and any other code as a status failure.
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
    public RestProgress(int pResponseCode, String pResponseBody, String pContentType) {
        // Leaves the throwable null, which MultiPartRequest reads as no error, so only the code
        // decides the outcome.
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
    public RestProgress(int pResponseCode, String pResponseBody, String pContentType, Throwable pThrowable){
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
