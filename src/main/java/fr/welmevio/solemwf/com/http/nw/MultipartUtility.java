package fr.welmevio.solemwf.com.http.nw;

import android.util.Base64;

import fr.welmevio.solemwf.com.web.CustomHurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends files as one multipart/form-data POST over HttpURLConnection, as used by MultiPartRequest
 * for the module firmware upload (OTAFU). The connection is opened by the constructor, each
 * addFilePart writes one part, and finish closes the body and reads the answer.
 */
public class MultipartUtility {
    private static final String LINE_END = "\r\n";

    private final String mBoundary;
    private final String mCharset;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutputStream;

    /**
     * Opens a POST to the URL, passed first through CustomHurlStack.UrlRewriter. Basic
     * authentication is sent when a non-empty user is given.
     */
    public MultipartUtility(String url, String charset, String user, String password) throws IOException {
        mCharset = charset;
        mBoundary = "----MultipartBoundary" + System.currentTimeMillis();

        URL target = new URL(CustomHurlStack.UrlRewriter.rewrite(url));
        mConnection = (HttpURLConnection) target.openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        if (user != null && !user.isEmpty()) {
            String credentials = user + ":" + (password != null ? password : "");
            String encoded = Base64.encodeToString(credentials.getBytes(mCharset), Base64.NO_WRAP);
            mConnection.setRequestProperty("Authorization", "Basic " + encoded);
        }
        mOutputStream = mConnection.getOutputStream();
    }

    /**
     * Writes one file part, named fieldName, carrying the file's name and bytes.
     */
    public void addFilePart(String fieldName, File file) throws IOException {
        String header = "--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END
                + "Content-Transfer-Encoding: binary" + LINE_END
                + LINE_END;
        mOutputStream.write(header.getBytes(mCharset));

        InputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                mOutputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        mOutputStream.write(LINE_END.getBytes(mCharset));
        mOutputStream.flush();
    }

    /**
     * Ends the body and returns the HTTP code, the answer text (the error stream's for an error
     * code) and its content type.
     */
    public RestResult finish() throws IOException {
        try {
            mOutputStream.write(("--" + mBoundary + "--" + LINE_END).getBytes(mCharset));
            mOutputStream.flush();
            mOutputStream.close();

            int code = mConnection.getResponseCode();
            InputStream inputStream = (code >= 400) ? mConnection.getErrorStream() : mConnection.getInputStream();
            String body = null;
            if (inputStream != null) {
                try {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        content.write(buffer, 0, read);
                    }
                    body = content.toString(mCharset);
                } finally {
                    inputStream.close();
                }
            }
            return new RestResult(code, body, mConnection.getContentType());
        } finally {
            mConnection.disconnect();
        }
    }
}
