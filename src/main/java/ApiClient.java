/*
 * Queues API calls and runs them one at a time, each on its own HttpFetchThread, which reports
 * back through handleResponse and the on* methods. Each public request method appends a UrlBuilder
 * and starts it only if the queue was empty. Every completion path calls dequeueCompleted, which
 * drops the head and starts the next request. A single ServerResponse is shared by all requests
 * and keeps session fields between calls.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public abstract class ApiClient {
	
	private String baseUrl;
	private short retries;
	private ServerResponse response;
	private Vector queue;
	private HttpFetchThread fetcher;
	private int appId;
	public abstract void onSuccess(short requestCode, ServerResponse response);
	public abstract void onError(short requestCode, ServerResponse response);
	public abstract void onHttpStatus(int code);
	public abstract void onIoError(IOException ex);
	public abstract void onCancelled(short requestCode);
	public ApiClient(String baseUrl, int retries, int appId) {
		if (baseUrl.endsWith("/")) this.baseUrl = baseUrl;
		else this.baseUrl = baseUrl + "/";
		response = new ServerResponse();
		this.retries = (short) retries;
		this.queue = new Vector(16);
		this.appId = appId;
	}
	/**
	 * Starts the head only when it is the sole entry, meaning nothing is in flight; otherwise the
	 * new request waits for dequeueCompleted.
	 */
	private final synchronized void sendNextIfSingle() {
		if (this.queue.size() == 1) startRequest((UrlBuilder) queue.firstElement());

	}
	private final synchronized void startRequest(UrlBuilder request) {
		// Session parameters are added when the request is started, not when it is queued.
		request.addSessionParams();
		fetcher = new HttpFetchThread(this,baseUrl, retries, request);
		fetcher.start();
	}
	public final synchronized void cancelFetch() {
		if (this.fetcher != null) fetcher.cancel();
	}
	/**
	 * Requests built here are given the shared response object; those from newRequestNoSession are
	 * not.
	 */
	private final synchronized UrlBuilder newRequest(String action, short requestCode) {
		UrlBuilder request = new UrlBuilder(action, requestCode, response, this.appId);
		queue.addElement(request);
		return request;
	}
	private final synchronized UrlBuilder newRequestNoSession(String action, short requestCode) {
		UrlBuilder request = new UrlBuilder(action, requestCode , this.appId);
		queue.addElement(request);
		return request;
	}
	
	public final void register(String nick, long captchaKey, String captcha) {
		UrlBuilder request = newRequestNoSession("Register", (short) 1);
		request.addParam("Nickname", nick).appendLongParam("Id", captchaKey).appendParam("password", captcha);
		sendNextIfSingle();
	}
	public final void guestLogin(String nick, String poses) {
		login(nick, 0, poses);
	}
	public final void login(String nick, long id, String mac) {
		UrlBuilder request = newRequestNoSession("Login", (short) 2);
		request.addParam("Nickname", nick).appendLongParam("Id", id);
		// The lowercased value is stored on the shared response before the request is sent.
		response.password = mac.toLowerCase();
		sendNextIfSingle();
	}
	public final void authenticate() {
		newRequest("Auth", (short) 3);
		sendNextIfSingle();
	}
	public final void saveScore(long leaderBoardId, int score, byte[] data) {
		UrlBuilder request = newRequest("CallExtension",(short)1000);
		request.addLongParam("leaderBoardId", leaderBoardId).appendLongParam("score", score).appendParam("extAction", "TTSSaveScore").addBinaryData(data);
		sendNextIfSingle();
	}
	public final void getNeighbors(long leaderBoardId, int count) {
		UrlBuilder request = newRequest("CallExtension",(short)1002);
		request.addLongParam("leaderBoardId", leaderBoardId).appendLongParam("count", count).appendParam("extAction", "TTSGetPlayerNeighbors");
		sendNextIfSingle();
	}
	
	public final void getLeaderBoardRecords(long leaderBoardId, int startPos, int count) {
		UrlBuilder request = newRequest("CallExtension2",(short)1001);
		request.addLongParam("leaderBoardId", leaderBoardId).appendLongParam("count", count).appendLongParam("startPos", startPos).appendParam("extAction", "TTSGetLeaderBoardRecords");
		sendNextIfSingle();
	}
	/**
	 * Removes the finished head and starts the next queued request; the size checks make this a
	 * no-op on an empty queue.
	 */
	private final void dequeueCompleted() {
		synchronized (this) {
			if (queue.size() > 0) queue.removeElementAt(0);
			if (queue.size() > 0) startRequest((UrlBuilder) queue.firstElement());
		}
	}
	
		
	public final void handleResponse(short requestCode, byte[] data, String encoding) {
		try {
			response.parse(data, encoding, requestCode);
		} catch (UnsupportedEncodingException e) {
			// A failed decode is reported as an I/O failure, which already dequeues, so the code
			// below is skipped.
			onIoFailure(e);
			return;
		}
		
		// After a successful login an Auth request is queued behind it. Because the login is still
		// the head, Auth starts only when dequeueCompleted removes the login, and no subclass
		// callback runs for this step.
		if (requestCode == 2 && response.isOk()) {
			authenticate();
			dequeueCompleted();
			return;
		}
		
		
		// Exceptions from subclass callbacks are swallowed so that dequeueCompleted below still
		// runs and the queue keeps moving.
		try {
			if (response.isOk()) onSuccess(requestCode, response);
			else onError(requestCode, response);
		} catch (Exception e) { }
		
		dequeueCompleted();
	}
	/**
	 * Each failure entry point reports to the subclass and then dequeues, so the next request can
	 * start.
	 */
	public final void onHttpError(int code) {
		onHttpStatus(code);
		dequeueCompleted();
	}
	public final void onIoFailure(IOException ex) {
		onIoError(ex);
		dequeueCompleted();
	}
	public final void onException(short requestCode) {
		onCancelled(requestCode);
		dequeueCompleted();
	}
}
