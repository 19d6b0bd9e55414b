import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads one URL on a background thread and reports to the listener: 0 on start, 2 with a
 * percentage, 1 when done, and 3 with 101 on failure.
 */
public class HttpDownloader extends Thread {

    public byte[] data;
    private int dataLength;
    private boolean cancelled;
    private int progress;
    public String url;
    public ProgressListener listener;

    /**
     * Notify the listener that the download has progressed.
     */
    public final void reportProgress(int event, int progress) {
        if (listener != null) {
            listener.onProgress(event, progress);
        }
    }

    /**
     * Gets the response from the server.
     */
    public String getResponse() {
        // Only the first dataLength bytes are decoded.
        return GameScreen.decodeUtf8(data, 0, dataLength).trim();
    }

    /**
     * Gets the progress of the download.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Starts downloading the specified url.
     */
    public void startDownload(String downloadUrl) {
        // If encoding throws, url keeps its previous value. The new thread wraps this object, so
        // run() performs the download.
        GameScreen.loadPending = false;
        try {
            url = encodeUrl(downloadUrl);
        } catch (Exception e) {
        }
        progress = 0;
        new Thread(this).start();
    }

    public void download(String downloadUrl) throws IOException {
        HttpConnection hc = null;
        InputStream response = null;

        reportProgress(0, 0);
        progress = 0;

        try {

            hc = (HttpConnection) Connector.open(downloadUrl,
                    Connector.READ_WRITE);

            response = hc.openInputStream();

            // Without a Content-Length the buffer is 1024 bytes, and reading stops once it fills,
            // so longer bodies are cut at 1024 bytes.
            int contentLength = (int) hc.getLength();
            if (contentLength == -1) {
                contentLength = 1024; // make a fair guess
            }

            // create the output buffer
            data = new byte[contentLength];

            int ch;
            int len = 0;
            dataLength = 0;

            // The status is checked before the body is read, which may be empty. Anything but 200
            // drops the data and reports failure.
            if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                response.close();
                hc.close();
                data = null;
                System.gc();
                reportProgress(3, 101);
                return;
            }
            while ((ch = response.read()) != -1) {
                dataLength++;

                // store all data in a byte array
                data[len] = (byte) ch;

                // stop once the buffer is full or the download was cancelled
                if (++len >= contentLength || cancelled) {
                    break;
                }
                // Reports only when the whole percentage changes: 512 of 1024 bytes gives 50.
                if (len * 100 / contentLength != progress) {
                    progress = len * 100 / contentLength;
                    reportProgress(2, len * 100 / contentLength);
                }


            }

            progress = 100;
            reportProgress(2, progress);
            reportProgress(1, 0);

        } catch (Exception e) {
            e.printStackTrace();
            reportProgress(3, 101);
        } finally {
            // A stream or connection that was never opened has already been reported by the catch.
            if (response != null) {
                response.close();
            }
            if (hc != null) {
                hc.close();
            }
            System.gc();
        }
    }

    public void run() {
        try {
            download(url);
        } catch (IOException ex) {
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Percent-encodes the ASCII characters of a query value other than letters and digits, so that
     * a space, '&' or '=' stays inside the value. encodeUrl encodes the rest when the download
     * starts.
     */
    public static String encodeParam(String value) {
        StringBuffer output = new StringBuffer();
        for (int pos = 0; pos < value.length(); pos++) {
            char ch = value.charAt(pos);
            if (ch < 128 && !(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')) {
                output.append(ch < 16 ? "%0" : "%").append(Integer.toHexString(ch));
            } else {
                output.append(ch);
            }
        }
        return output.toString();
    }

    /**
     * Percent-encodes each character of 128 or above as its UTF-8 bytes in lowercase hex, a
     * surrogate pair as the one character it stands for. ASCII, including spaces, is copied as
     * is, and reading stops at the first NUL. For example, 233 becomes "%c3%a9".
     */
    public static String encodeUrl(String url) {
        int ch;
        char[] urlChars = new char[url.length()];
        url.getChars(0, url.length(), urlChars, 0);
        StringBuffer output = new StringBuffer();
        for (int pos = 0; pos < urlChars.length; pos++) {
            if (urlChars[pos] == '\0') {
                break;
            }
            ch = urlChars[pos];
            if (ch >= 0xD800 && ch < 0xDC00 && pos + 1 < urlChars.length && urlChars[pos + 1] >= 0xDC00 && urlChars[pos + 1] < 0xE000) {
                ch = 0x10000 + ((ch - 0xD800) << 10) + (urlChars[++pos] - 0xDC00);
            }
            if (ch < 128) {
                output.append(urlChars[pos]);
            } else if (ch < 2048) {
                output.append("%").append(Integer.toHexString((((ch >> 6) & 31) | 192)));
                output.append("%").append(Integer.toHexString(((ch & 63) | 128)));
            } else if (ch < 65536) {
                output.append("%").append(Integer.toHexString((((ch >> 12) & 15) | 224)));
                output.append("%").append(Integer.toHexString((((ch >> 6) & 63) | 128)));
                output.append("%").append(Integer.toHexString(((ch & 63) | 128)));
            } else if (ch < 2097152) {
                output.append("%").append(Integer.toHexString((((ch >> 18) & 7) | 240)));
                output.append("%").append(Integer.toHexString((((ch >> 12) & 63) | 128)));
                output.append("%").append(Integer.toHexString((((ch >> 6) & 63) | 128)));
                output.append("%").append(Integer.toHexString(((ch & 63) | 128)));
            }
        }
        return output.toString();
    }
}
