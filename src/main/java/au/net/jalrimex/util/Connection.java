/*
 * Fetches web content over HTTP or HTTPS with GET requests and returns it as a String or a decoded
 * Bitmap. Each public download method opens a connection through one of the two private openers,
 * reads the returned stream, and then calls closeHttpConnection. The openers and the closer share
 * the pConn field, which holds at most one live connection per instance, so a call made while
 * another is in progress on the same instance replaces it. Connection failures reach callers as
 * IOException, except in DownloadImage, which logs the failure and returns null.
 */
package au.net.jalrimex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class Connection {

    // to close http connection
    private HttpURLConnection pConn = null;

    /**
     * Opens an http connection.
     * 
     * @param urlString
     * @return InputStream
     * @throws IOException
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        // The response starts at -1, the value getResponseCode returns when it cannot read a valid
        // status line, so the branches below treat -1 as "no answer yet".
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // URLs that do not use http or https fail here, before the try block, so this message
        // reaches the caller without being wrapped; an https URL still passes because
        // HttpsURLConnection extends HttpURLConnection.
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP connection");
        }

        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            // The connection is stored before connect() so that closeHttpConnection can disconnect
            // it even if connect or getResponseCode throws.
            pConn = httpConn;
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            } else if (response != -1) {
                // Any real non-200 code, such as 404, becomes "HTTP Error 404"; a -1 falls to the
                // else branch, which connects and reads the code once more before giving up.
                throw new UnknownHostException("HTTP Error "
                        + Integer.toString(response));
            } else {
                httpConn.connect();
                response = httpConn.getResponseCode();
                if (response == -1) {
                    throw new UnknownHostException(
                            "Unable to get data input stream.Please try again later.");
                } else if (response != HttpURLConnection.HTTP_OK) {
                    throw new UnknownHostException("HTTP Error "
                            + Integer.toString(response));
                } else {
                    in = httpConn.getInputStream();
                }
            }
        } catch (Exception ex) {
            // Every failure, including the HTTP error codes thrown above, is logged at debug level
            // and replaced by a plain "Error connecting" IOException, so callers never see the
            // status code.
            Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
            throw new IOException("Error connecting");
        }
        // The stream is non-null only when a 200 was read on the first or second attempt; every
        // other path throws.
        return in;
    }

    /**
     * This method opens a https connection.
     * 
     * @param urlString
     * @return InputStream
     * @throws IOException
     */
    private InputStream openHttpsConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;
        URL url = new URL(urlString);
        Log.d(this.getClass().getSimpleName(), "DefaultPort: " + url.getDefaultPort());
        Log.d(this.getClass().getSimpleName(), "Port: " + url.getPort());
        URLConnection conn = url.openConnection();
        Log.i(this.getClass().getSimpleName(), "Connection opened");
        // Unlike the HTTP opener, this check rejects plain http URLs.
        if (!(conn instanceof HttpsURLConnection)) {
            throw new IOException("Not a HTTPS connection");
        }
        
        try {

            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setAllowUserInteraction(false);

            httpsConn.setInstanceFollowRedirects(true);
            httpsConn.setRequestMethod("GET");

            pConn = httpsConn;

            Log.i("jalriMex", "httpsConn.connect");
            httpsConn.disconnect();
            httpsConn.connect();

            Log.i("jalriMex", "httpsConn.getResponseCode()");
            response = httpsConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpsConn.getInputStream();
            } else if (response != -1) {
                throw new UnknownHostException("HTTP Error "
                        + Integer.toString(response));
            } else {
                httpsConn.connect();
                response = httpsConn.getResponseCode();
                if (response == -1) {
                    throw new UnknownHostException(
                            "Unable to get data input stream.Please try again later.");
                } else if (response != HttpURLConnection.HTTP_OK) {
                    throw new UnknownHostException("HTTP Error "
                            + Integer.toString(response));
                } else {
                    in = httpsConn.getInputStream();
                }
            }
        } catch (UnknownHostException ex) {
            // UnknownHostException covers both DNS failures and the HTTP error and -1 cases thrown
            // above, so a 500 reply produces the "Can not resolve host" message with "HTTP Error
            // 500" appended.
            Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
            throw new IOException(
                    "Can not resolve host, are you connected to Internet? Error Message (if any): "
                            + ex.getMessage());
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.getMessage(), ex);
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * downloads image using http
     * 
     * @param URL
     * @return bitmap
     */
    public Bitmap DownloadImage(String URL) {
        // A failed connection is only logged here, so the method returns null.
        // BitmapFactory.decodeStream also returns null for data it cannot decode.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
            bitmap = BitmapFactory.decodeStream(in);
            // When the connection succeeds, it is disconnected here and the finally block's call
            // does nothing because pConn is already null; on failure, the finally call is the only
            // close.
            closeHttpConnection();
            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
            Log.e(this.getClass().getSimpleName(), e1.getMessage(), e1);
        } finally {
            closeHttpConnection();
        }
        return bitmap;
    }
    
    /**
     * downloads data from http or https website.
     * 
     * @param URL
     * @return String containing the html content of the website
     * @throws IOException
     */
    public String DownloadData(String URL) throws IOException {
        if (URL.startsWith("https")) {
            return DownloadDataSecure(URL);
        } else {
            return DownloadDataNonSecure(URL);
        }
    }

    /**
     * downloads data using http
     * 
     * @param URL
     * @return data
     * @throws IOException
     */
    public String DownloadDataNonSecure(String URL) throws IOException {
        String data = null;
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
            data = StreamToString.convertStreamToString(in);

            closeHttpConnection();

            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
            Log.e(this.getClass().getSimpleName(), e1.getMessage(), e1);
            // The IOException is rethrown unchanged after logging, so the caller sees the opener's
            // message.
            throw e1;
        } catch (NullPointerException ne) {
            // A NullPointerException raised while converting or closing the stream is reported as
            // a retryable IOException instead of escaping.
            throw new IOException(
                    "Stream object is null; connection may have been temporarily unavailable. Please try again.");
        } finally {
            closeHttpConnection();
        }
        return data;
    }
    
    /**
     * downloads image from secure website
     * 
     * @param httpsURL
     * @return bitmap
     * @throws IOException
     */
    public Bitmap DownloadImageSecure(String httpsURL) throws IOException {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = openHttpsConnection(httpsURL);
            bitmap = BitmapFactory.decodeStream(in);
            closeHttpConnection();
            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
            Log.e(this.getClass().getSimpleName(), e1.getMessage(), e1);
            throw e1;
        } finally {
            closeHttpConnection();
        }
        return bitmap;
    }
    

    /**
     * downloads data from secure website
     * 
     * @param httpsURL
     * @return data
     * @throws IOException
     */
    public String DownloadDataSecure(String httpsURL) throws IOException {
        String data = null;
        InputStream in = null;
        try {
            // This drops any connection still held in pConn from an earlier call on this instance
            // before the new one overwrites the field.
            closeHttpConnection();
            in = openHttpsConnection(httpsURL);
            data = StreamToString.convertStreamToString(in);
            closeHttpConnection();

            if (in != null) {
                in.close();
            }
        } catch (IOException e1) {
            Log.e(this.getClass().getSimpleName(), e1.getMessage(), e1);
            throw e1;
        } catch (NullPointerException ne) {
            throw new IOException(
                    "Stream object is null; connection may have been temporarily unavailable. Please try again.");
        } finally {
            closeHttpConnection();
        }
        return data;
    }
    

    /**
     * Closes an opened http connection.
     */
    private void closeHttpConnection() {
        // Nulling the field after disconnecting makes repeated calls harmless, which the download
        // methods rely on by closing twice.
        if (pConn != null) {
            pConn.disconnect();
        }
        pConn = null;
    }
}
