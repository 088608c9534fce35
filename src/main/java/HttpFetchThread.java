/*
 * Performs one queued GET on a background thread, retrying on I/O errors, and reports the outcome
 * to its ApiClient. The URL is rebuilt on each attempt from the base URL and the request. The body
 * is collected into a byte buffer and passed with its charset to handleResponse. The volatile
 * cancelled flag, set from another thread by cancel, is polled before each attempt and after every
 * byte read.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetchThread extends Thread {
	private String url;
	private short maxRetries;
	private UrlBuilder request;	
	private ApiClient listener;
	
    private volatile boolean cancelled = false;
    public final void cancel()  { cancelled = true; }
    private final boolean checkCancelled(short requestCode) {
    	boolean c = cancelled;
    	if (c) listener.onCancelled(requestCode);
    	return c;
    }
	public HttpFetchThread(ApiClient listener, String theUrl, short maxRetries, UrlBuilder request) {
		this.listener = listener;
		this.request = request;
		this.url = theUrl;
		this.maxRetries = maxRetries;
	}
	public final void run() {
		int responseCode;
		int c;
		int charsetAt;
		String fullUrl;
		String charset;
		byte[] response;
	    InputStream inputStream = null;
	    HttpConnection connection = null;
	    short retries = 0;
	    // The request code passed back to the client is read from the request's gameVersion field.
	    short requestCode = request.gameVersion;
	    
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(128);
        while (!checkCancelled(requestCode)) {

			try {
	    		fullUrl = url + request.buildUrl();
				connection = (HttpConnection) Connector.open(fullUrl, Connector.READ_WRITE, true);
				connection.setRequestMethod(HttpConnection.GET);
				// The body is decoded as text, so it is asked for uncompressed.
				connection.setRequestProperty("Accept-Encoding", "identity");
				responseCode = connection.getResponseCode();
				inputStream = connection.openInputStream();
				if (checkCancelled(requestCode)) return;
				// The charset parameter of the content type is handed on for decoding; absent, the
				// body is decoded as ISO-8859-1.
				charset = connection.getType();
				// For a type of "text/plain; charset=UTF-8; q=1", the text after "charset=" is cut
				// at the semicolon and trimmed, giving "UTF-8".
				charsetAt = charset == null ? -1 : charset.toLowerCase().indexOf("charset=");
				charset = charsetAt < 0 ? "ISO-8859-1" : charset.substring(charsetAt + 8);
				if (charset.indexOf(';') >= 0) charset = charset.substring(0, charset.indexOf(';'));
				charset = charset.trim();
				// A non-200 status ends the thread without a retry.
				if (responseCode != HttpConnection.HTTP_OK) {
					listener.onHttpError(responseCode);
					return;
				}
				while ((c = inputStream.read()) != -1) {
					outputStream.write(c);
					if (checkCancelled(requestCode)) return;
				}
				response = outputStream.toByteArray();
				outputStream.close();
		        listener.handleResponse(requestCode, response, charset);
		        return;
			} catch (IOException e) {
				// The buffer is cleared so that a retry starts from an empty body. With maxRetries
				// of 3, the third failure is reported through onIoFailure and the earlier ones
				// loop again.
				outputStream.reset();
				retries++; 
				if (retries >= maxRetries) {
					listener.onIoFailure(e);
					return ;
				}
			} catch (Exception e) {
				listener.onException(requestCode);
				return;
			} finally {
				if (inputStream != null) {
		            try { inputStream.close(); } catch (Exception ignore) { }
		            inputStream = null;
		        }
		        if (connection != null) {
		            try { connection.close(); } catch (Exception ignore) { }
		            connection = null;
		        }
		        System.gc();
			}
		}
	}
}
