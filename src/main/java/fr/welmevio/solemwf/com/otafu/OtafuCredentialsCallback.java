/*
 * Receives the login and password typed in the credentials dialog, or the back key.
 */
package fr.welmevio.solemwf.com.otafu;

public interface OtafuCredentialsCallback {
	public void onCredentialsObtained(String login, String password);
	public void onBackKeyPressed();
}
