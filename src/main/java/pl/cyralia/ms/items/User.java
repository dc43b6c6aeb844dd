package pl.cyralia.ms.items;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import pl.cyralia.ms.GminyApplication;

/**
 * The user's session. The state is static, so every User instance sees the same session. All
 * calls go through one client with localContext, whose cookie store keeps the session cookie set
 * by login; the Kontakt24 posts send it again through the same context. Each answer is
 * {"status":1,"data":{...}} or {"status":0,"errors":"API_ERROR_..."}.
 */
public class User {

	public static String preferences = "InformatorPrefsFile";

	public static boolean isLogged = false;
	public static String name;
	public static String mail;
	public static String pass;

	/**
	 * localContext holds this very store. Replacing the field would not change the store the
	 * requests use.
	 */
	public static CookieStore cookieStore = new BasicCookieStore();
	public static HttpContext localContext = new BasicHttpContext();

	static {
		// Every request here passes localContext, so the session cookie lands in cookieStore.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	private static DefaultHttpClient httpClient = new DefaultHttpClient();

	private static int lastStatus = 0;
	private static String lastErrors = "";

	public boolean isLogged() {
		return isLogged;
	}

	/**
	 * Brings the user data in line with the session: nobody logged in has no data.
	 */
	public void setUserData() {
		if (!isLogged) {
			name = null;
			mail = null;
			pass = null;
		}
	}

	/**
	 * 1 when the last call succeeded.
	 */
	public int getLastStatus() {
		return lastStatus;
	}

	/**
	 * The API_ERROR_... code of the last call, "" when there was none.
	 */
	public String getLastErrors() {
		return lastErrors;
	}

	public static void login(String _mail, String _pass) {
		JSONObject answer = get(GminyApplication.getUserLogin(_mail, _pass));
		// Success is judged by lastStatus. answer is non-null here, because call sets 1 only after
		// parsing an answer.
		if (lastStatus == 1) {
			isLogged = true;
			// The credentials are kept only after a successful login.
			mail = _mail;
			pass = _pass;
			JSONObject data = answer.optJSONObject("data");
			if (data != null) {
				// An answer whose data has no name sets name to null.
				name = data.optString("name", null);
			}
		}
	}

	public static void FBlogin(String token) {
		JSONObject answer = get(GminyApplication.getUserFbLogin(token));
		if (lastStatus == 1) {
			isLogged = true;
			JSONObject data = answer.optJSONObject("data");
			if (data != null) {
				mail = data.optString("email", null);
				name = data.optString("name", null);
			}
		}
	}

	/**
	 * The outcome is read afterwards through getLastStatus and getLastErrors.
	 */
	public static void register(String _mail, String _pass) {
		get(GminyApplication.getUserRegister(_mail, _pass));
	}

	/**
	 * Asks for a new password, which the server sends by e-mail.
	 */
	public static void forgot(String _mail) {
		get(GminyApplication.getUserForgot(_mail));
	}

	public static void info() {
		JSONObject answer = get(GminyApplication.getUserInfo());
		if (lastStatus == 1) {
			JSONObject data = answer.optJSONObject("data");
			if (data != null) {
				name = data.optString("name", null);
				mail = data.optString("email", null);
			}
		}
	}

	/**
	 * An empty pass keeps the old password.
	 */
	public static void update(String _name, String _pass, String _repass) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", _name));
		params.add(new BasicNameValuePair("pass", _pass));
		params.add(new BasicNameValuePair("repass", _repass));
		try {
			HttpPost httpPost = new HttpPost(GminyApplication.getUserEdit());
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Status and errors are kept by call, as for GET requests.
			call(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
			// A request that could not be built counts as a failure with no error code.
			lastStatus = 0;
			lastErrors = "";
		}
	}

	public static void logout() {
		get(GminyApplication.getUserLogout());
		isLogged = false;
		name = null;
		mail = null;
		pass = null;
		// The cookies are cleared even when the logout request failed, so the session ends locally
		// either way.
		cookieStore.clear();
	}

	private static JSONObject get(String url) {
		try {
			return call(new HttpGet(url));
		} catch (Exception e) {
			// e.g. a character the url may not hold
			e.printStackTrace();
			lastStatus = 0;
			lastErrors = "";
			return null;
		}
	}

	/**
	 * Runs the request in the session and keeps its status and errors; null when there was no
	 * readable answer.
	 */
	private static synchronized JSONObject call(HttpUriRequest request) {
		// Synchronized on the class, so requests run one at a time. The status is reset first, so
		// a failure never reports the previous call's status.
		lastStatus = 0;
		lastErrors = "";
		try {
			HttpResponse response = httpClient.execute(request, localContext);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONObject answer = new JSONObject(body);
			// An answer without status counts as 0, a failure.
			lastStatus = answer.optInt("status", 0);
			lastErrors = answer.optString("errors", "");
			return answer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
