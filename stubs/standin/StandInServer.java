/*
 * Stand-in for the outside services the app talks to, so that the tests and the start run on this
 * machine: the city backend (http://api.example/api/41/..., served here under /api/41/...), the
 * OpenWeatherMap 2.5 weather service (served under /weather/...) and the public-transport planner
 * (served under /transport/...), plus the media files their answers point to (under /files/...).
 * It answers from its data file (standin/data.json), keeps registered users and login sessions
 * (cookie PHPSESSID) and stores the contact messages and Kontakt24 reports it receives.
 * The JDK server refuses request lines that java.net.URI cannot parse, and the app sends some paths
 * raw (".../scrwidth/[SCREEN_WIDTH]/..."), so a small front on the public port percent-encodes such
 * characters in each request line and passes the connection on to the server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	private static final String[] INTERNAL_KEYS = {"media", "category_ids", "month", "day_from", "day_to",
			"days_ago", "days_from", "days_to"};
	private static final DateTimeFormatter ROUTE_DATE = DateTimeFormatter.ofPattern("d.M.yy H:mm");
	private static final DateTimeFormatter ROUTE_TIME = DateTimeFormatter.ofPattern("H:mm");

	private final HttpServer server;
	private final ServerSocket front;
	private final ExecutorService executor;
	private final JSONObject data;
	private final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
	private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, List<JSONObject>> received = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());
	private final SecureRandom random = new SecureRandom();
	private int nextUserId = 1;

	private StandInServer(JSONObject data) throws IOException, JSONException {
		this.data = data;
		JSONArray list = data.optJSONArray("users");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject u = new JSONObject(list.getJSONObject(i).toString());
			users.put(u.getString("email").toLowerCase(), u);
			nextUserId = Math.max(nextUserId, u.optInt("id") + 1);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		front = new ServerSocket(Integer.getInteger("standin.port", 0), 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Binds 127.0.0.1 on the port of the setting standin.port (else a free one), loads the data and starts serving. */
	public static StandInServer start() {
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/data.json")) {
			if (in == null) {
				throw new IllegalStateException("standin/data.json is not on the classpath");
			}
			StandInServer s = new StandInServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			s.server.start();
			s.executor.execute(s::acceptLoop);
			return s;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + front.getLocalPort();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** The loaded data; a test may change it (e.g. add a news item) before the app asks. */
	public JSONObject data() {
		return data;
	}

	/** Stored submissions of one kind: "contact", "news", "place", "event" or "traffic". */
	public List<JSONObject> received(String kind) {
		synchronized (received) {
			List<JSONObject> list = received.get(kind);
			return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
		}
	}

	/** A registered user (id, email, pass, name), or null. */
	public JSONObject user(String email) {
		return email == null ? null : users.get(email.toLowerCase());
	}

	public static void main(String[] args) throws InterruptedException {
		StandInServer s = start();
		System.out.println(s.url());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- front: one request per connection

	private void acceptLoop() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				executor.execute(() -> relay(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Passes one request, its request line made parseable and "Connection: close" set, to the server. */
	private void relay(Socket client) {
		try (Socket c = client; Socket b = new Socket(InetAddress.getByName("127.0.0.1"), server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int n = 0;
			while (n < 4) {
				int ch = in.read();
				if (ch < 0) {
					return;
				}
				head.write(ch);
				n = (ch == '\r' || ch == '\n') ? n + 1 : 0;
			}
			String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
			StringBuilder out = new StringBuilder(fixRequestLine(lines[0])).append("\r\n");
			for (int i = 1; i < lines.length; i++) {
				if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) {
					out.append(lines[i]).append("\r\n");
				}
			}
			out.append("Connection: close\r\n\r\n");
			OutputStream bout = b.getOutputStream();
			bout.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
			bout.flush();
			executor.execute(() -> {
				try {
					in.transferTo(bout);
					b.shutdownOutput();
				} catch (IOException e) {
					// the answer is complete and both sockets are closed
				}
			});
			b.getInputStream().transferTo(c.getOutputStream());
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String fixRequestLine(String line) {
		int a = line.indexOf(' ');
		int z = line.lastIndexOf(' ');
		if (a < 0 || z <= a) {
			return line;
		}
		String target = line.substring(a + 1, z);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char ch = target.charAt(i);
			boolean escape = ch == '%' && i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2));
			if (escape || (ch > ' ' && ch < 127 && "[]{}|\\^`\"<>%".indexOf(ch) < 0)) {
				sb.append(ch);
			} else {
				sb.append(String.format("%%%02X", (int) ch & 0xff));
			}
		}
		return line.substring(0, a + 1) + sb + line.substring(z);
	}

	private static boolean isHex(char ch) {
		return Character.digit(ch, 16) >= 0;
	}

	// ---------------------------------------------------------------- request handling

	private static class Answer {
		int code = 200;
		String body;
		String contentType = "application/json; charset=utf-8";
		String cookie;

		Answer(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			List<String> segs = segments(ex.getRequestURI().getRawPath());
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String first = segs.isEmpty() ? "" : segs.get(0);
			if (first.equals("files")) {
				serveFile(ex, segs);
				return;
			}
			Answer a;
			synchronized (this) {
				if (first.equals("api") && segs.size() >= 4 && segs.get(1).equals("41")) {
					a = api(ex, segs, body);
				} else if (first.equals("weather")) {
					a = weather(segs, query);
				} else if (first.equals("transport")) {
					a = transport(segs, query);
				} else {
					a = error(404, "API_ERROR_NIEZNANE_ZAPYTANIE");
				}
			}
			if (a.cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", a.cookie);
			}
			send(ex, a.code, a.contentType, a.body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8",
					"{\"status\":0,\"errors\":\"API_ERROR_SERWERA\"}".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Connection", "close");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
		if (!head && bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	// ---------------------------------------------------------------- backend /api/41/...

	private Answer api(HttpExchange ex, List<String> segs, byte[] body) throws Exception {
		String action = segs.get(2) + "/" + segs.get(3);
		List<String> rest = segs.subList(4, segs.size());
		String id = param(rest, "id");
		switch (action) {
			case "city/get-settings":
				return ok(view(data.getJSONObject("city")));
			case "news/get-news-list":
				return ok(newsList());
			case "news/get-news":
				return item("news", id);
			case "news/get-news-multimedia":
				return media("news", id);
			case "event/get-events-list":
				return ok(eventsIn(null, null));
			case "event/get-events-by-date": {
				LocalDate from = LocalDate.of(Integer.parseInt(param(rest, "year")), Integer.parseInt(param(rest, "month")), 1);
				return ok(eventsIn(from.toString(), from.withDayOfMonth(from.lengthOfMonth()).toString()));
			}
			case "event/get-event":
				return item("events", id);
			case "event/get-event-multimedia":
				return media("events", id);
			case "event/get-categories":
				return ok(list("event_categories"));
			case "traffic/get-traffic-list":
				return ok(list("traffic"));
			case "traffic/get-traffic":
				return item("traffic", id);
			case "traffic/get-traffic-multimedia":
				return media("traffic", id);
			case "traffic/get-categories":
				return ok(list("traffic_categories"));
			case "places/get-categories":
				return ok(list("place_categories"));
			case "places/get-places":
				return ok(list("places"));
			case "places/get-places-by-cat": {
				JSONArray out = new JSONArray();
				JSONArray places = data.getJSONArray("places");
				for (int i = 0; i < places.length(); i++) {
					JSONArray cats = places.getJSONObject(i).optJSONArray("category_ids");
					for (int j = 0; cats != null && j < cats.length(); j++) {
						if (cats.getString(j).equals(id)) {
							out.put(view(places.getJSONObject(i)));
							break;
						}
					}
				}
				return ok(out);
			}
			case "places/get-place":
				return item("places", id);
			case "places/get-place-multimedia":
				return media("places", id);
			case "media/get-albums":
				return ok(list("albums"));
			case "media/get-elements":
				return media("albums", id);
			case "contacts/get-contacts":
				return ok(list("contact_topics"));
			case "infos/get-infos":
				return ok(list("infos"));
			case "infos/get-info":
				return item("infos", id);
			case "contacts/send-contact-form":
				return submission(ex, body, "contact");
			case "users/add-news":
				return submission(ex, body, "news");
			case "users/add-place":
				return submission(ex, body, "place");
			case "users/add-event":
				return submission(ex, body, "event");
			case "users/add-traffic":
				return submission(ex, body, "traffic");
			case "users/login-me":
				return login(rest);
			case "users/register-me":
				return register(rest);
			case "users/forgot-pass":
				return forgot(rest);
			case "users/get-user-info": {
				JSONObject u = sessionUser(ex);
				return u == null ? error(200, "API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE") : ok(userData(u));
			}
			case "users/edit-user":
				return editUser(ex, body);
			case "users/logout-me": {
				String sid = sessionId(ex);
				if (sid != null) {
					sessions.remove(sid);
				}
				return new Answer(200, "{\"status\":1}");
			}
			default:
				return error(404, "API_ERROR_NIEZNANE_ZAPYTANIE");
		}
	}

	/** {"status":1,"data":…} with every media URL made absolute. */
	private Answer ok(Object payload) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("status", 1);
		o.put("data", absolute(payload));
		return new Answer(200, o.toString());
	}

	private static Answer error(int code, String errors) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("status", 0);
		o.put("errors", errors);
		return new Answer(code, o.toString());
	}

	private Answer item(String listName, String id) throws JSONException {
		JSONObject o = find(listName, id);
		return o == null ? error(200, "API_ERROR_REKORD_NIE_ISTNIEJE") : ok(view(o));
	}

	private Answer media(String listName, String id) throws JSONException {
		JSONObject o = find(listName, id);
		if (o == null) {
			return error(200, "API_ERROR_REKORD_NIE_ISTNIEJE");
		}
		JSONArray m = o.optJSONArray("media");
		return ok(m == null ? new JSONArray() : new JSONArray(m.toString()));
	}

	private JSONObject find(String listName, String id) throws JSONException {
		JSONArray list = data.getJSONArray(listName);
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONArray list(String listName) throws JSONException {
		JSONArray list = data.getJSONArray(listName);
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			out.put(view(list.getJSONObject(i)));
		}
		return out;
	}

	/** News newest first (by date; among equal dates the one added later first). */
	private JSONArray newsList() throws JSONException {
		JSONArray list = data.getJSONArray("news");
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = list.length() - 1; i >= 0; i--) {
			items.add(view(list.getJSONObject(i)));
		}
		items.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		return new JSONArray(items);
	}

	/** Events by date_from; with bounds only those that overlap [from, to]. */
	private JSONArray eventsIn(String from, String to) throws JSONException {
		JSONArray list = data.getJSONArray("events");
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject e = view(list.getJSONObject(i));
			if (from == null || (e.optString("date_from").compareTo(to + "~") <= 0 && e.optString("date_to").compareTo(from) >= 0)) {
				items.add(e);
			}
		}
		items.sort((a, b) -> a.optString("date_from").compareTo(b.optString("date_from")));
		return new JSONArray(items);
	}

	/**
	 * A copy of a data item as the app sees it: without the data file's own keys, with its dates
	 * (relative to today in the data file) as yyyy-MM-dd and its category ids as category objects.
	 */
	private JSONObject view(JSONObject item) throws JSONException {
		JSONObject o = new JSONObject(item.toString());
		for (String k : INTERNAL_KEYS) {
			o.remove(k);
		}
		LocalDate today = LocalDate.now();
		if (item.has("month")) {
			LocalDate month = today.withDayOfMonth(1).plusMonths(item.getInt("month"));
			o.put("date_from", month.withDayOfMonth(Math.min(item.getInt("day_from"), month.lengthOfMonth())).toString());
			o.put("date_to", month.withDayOfMonth(Math.min(item.getInt("day_to"), month.lengthOfMonth())).toString());
		}
		if (item.has("days_from")) {
			o.put("date_from", today.plusDays(item.getInt("days_from")).toString());
			o.put("date_to", today.plusDays(item.getInt("days_to")).toString());
		}
		if (item.has("days_ago")) {
			o.put("date", today.minusDays(item.getInt("days_ago")).toString());
		}
		JSONArray ids = item.optJSONArray("category_ids");
		if (ids != null) {
			JSONArray cats = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject c = find("place_categories", ids.getString(i));
				if (c != null) {
					cats.put(new JSONObject(c.toString()));
				}
			}
			o.put("categories", cats);
		}
		return o;
	}

	/** Strings "/files/…" become absolute URLs of this server; "{base}" is replaced by its URL. */
	private Object absolute(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				keys.add(it.next());
			}
			for (String k : keys) {
				o.put(k, absolute(o.get(k)));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) {
				a.put(i, absolute(a.get(i)));
			}
		} else if (v instanceof String) {
			String s = ((String) v).replace("{base}", url());
			return s.startsWith("/files/") ? url() + s : s;
		}
		return v;
	}

	// ---------------------------------------------------------------- users and sessions

	private Answer login(List<String> rest) throws JSONException {
		int at = rest.indexOf("login");
		int p = indexFrom(rest, "pass", at + 1);
		String mail = at < 0 ? "" : join(rest, at + 1, p < 0 ? rest.size() : p);
		String pass = p < 0 ? "" : join(rest, p + 1, rest.size());
		if (mail.isEmpty() || pass.isEmpty()) {
			return error(200, "API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE");
		}
		JSONObject u = user(mail);
		if (u == null) {
			return error(200, "API_ERROR_UZYTKOWNIK_NIE_ISTNIEJE");
		}
		if (!u.getString("pass").equals(pass)) {
			return error(200, "API_ERROR_BLEDNY_LOGIN_HASLO");
		}
		String sid = randomText(26, "0123456789abcdefghijklmnopqrstuv");
		sessions.put(sid, u.getString("email").toLowerCase());
		Answer a = ok(userData(u));
		a.cookie = "PHPSESSID=" + sid + "; Path=/";
		return a;
	}

	private Answer register(List<String> rest) throws JSONException {
		int at = rest.indexOf("email");
		int p = indexFrom(rest, "pass", at + 1);
		String mail = at < 0 ? "" : join(rest, at + 1, p < 0 ? rest.size() : p);
		String pass = p < 0 ? "" : join(rest, p + 1, rest.size());
		if (!validEmail(mail)) {
			return error(200, "API_ERROR_NIEPRAWIDLOWY_EMAIL");
		}
		if (pass.isEmpty()) {
			return error(200, "API_ERROR_BLEDY_WALIDACJI");
		}
		if (user(mail) != null) {
			return error(200, "API_ERROR_REKORD_ISTNIEJE");
		}
		JSONObject u = new JSONObject();
		u.put("id", String.valueOf(nextUserId++));
		u.put("email", mail);
		u.put("pass", pass);
		u.put("name", "");
		users.put(mail.toLowerCase(), u);
		return ok(userData(u));
	}

	private Answer forgot(List<String> rest) throws JSONException {
		int at = rest.indexOf("email");
		String mail = at < 0 ? "" : join(rest, at + 1, rest.size());
		if (mail.isEmpty()) {
			return error(200, "API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE");
		}
		if (!validEmail(mail)) {
			return error(200, "API_ERROR_NIEPRAWIDLOWY_EMAIL");
		}
		JSONObject u = user(mail);
		if (u == null) {
			return error(200, "API_ERROR_REKORD_NIE_ISTNIEJE");
		}
		u.put("pass", randomText(8, "abcdefghijkmnpqrstuvwxyz23456789"));
		JSONObject d = new JSONObject();
		d.put("email", u.getString("email"));
		d.put("pass", u.getString("pass"));
		return ok(d);
	}

	private Answer editUser(HttpExchange ex, byte[] body) throws JSONException {
		JSONObject u = sessionUser(ex);
		if (u == null) {
			return error(200, "API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE");
		}
		Map<String, String> f = parseForm(ex.getRequestURI().getRawQuery());
		f.putAll(bodyFields(ex, body, new JSONArray()));
		String pass = f.getOrDefault("pass", "");
		if (!pass.equals(f.getOrDefault("repass", ""))) {
			return error(200, "API_ERROR_BLEDY_WALIDACJI");
		}
		if (f.containsKey("name")) {
			u.put("name", f.get("name"));
		}
		if (!pass.isEmpty()) {
			u.put("pass", pass);
		}
		return ok(userData(u));
	}

	private static JSONObject userData(JSONObject u) throws JSONException {
		JSONObject d = new JSONObject();
		d.put("id", u.getString("id"));
		d.put("email", u.getString("email"));
		d.put("name", u.optString("name"));
		return d;
	}

	private static String sessionId(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		for (int i = 0; cookies != null && i < cookies.size(); i++) {
			for (String c : cookies.get(i).split(";")) {
				String t = c.trim();
				if (t.startsWith("PHPSESSID=")) {
					return t.substring("PHPSESSID=".length());
				}
			}
		}
		return null;
	}

	private JSONObject sessionUser(HttpExchange ex) {
		String sid = sessionId(ex);
		String mail = sid == null ? null : sessions.get(sid);
		return mail == null ? null : users.get(mail);
	}

	private static boolean validEmail(String mail) {
		return mail.matches("[^@\\s/]+@[^@\\s/]+\\.[^@\\s/.]+");
	}

	private String randomText(int length, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- submissions (multipart)

	private Answer submission(HttpExchange ex, byte[] body, String kind) throws JSONException {
		JSONArray files = new JSONArray();
		Map<String, String> fields = bodyFields(ex, body, files);
		if (kind.equals("contact") && fields.getOrDefault("text", "").trim().isEmpty()) {
			return error(200, "API_ERROR_BLEDY_WALIDACJI");
		}
		JSONObject s = new JSONObject();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			s.put(e.getKey(), e.getValue());
		}
		s.put("files", files);
		JSONObject u = sessionUser(ex);
		s.put("user", u == null ? JSONObject.NULL : u.getString("email"));
		synchronized (received) {
			received.computeIfAbsent(kind, k -> new ArrayList<JSONObject>()).add(s);
		}
		return new Answer(200, "{\"status\":1}");
	}

	/** Text fields of a multipart or form-urlencoded body; names of uploaded files go to files. */
	private static Map<String, String> bodyFields(HttpExchange ex, byte[] body, JSONArray files) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			return parseMultipart(body, type, files);
		}
		if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			return parseForm(new String(body, StandardCharsets.ISO_8859_1));
		}
		return new LinkedHashMap<String, String>();
	}

	private static Map<String, String> parseMultipart(byte[] body, String contentType, JSONArray files) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String boundary = headerParam(contentType, "boundary");
		if (boundary == null) {
			return fields;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			int headEnd = indexOf(body, blank, start);
			if (headEnd >= 0 && headEnd + 4 <= end) {
				String name = null;
				String filename = null;
				for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
					if (line.toLowerCase().startsWith("content-disposition:")) {
						name = headerParam(line, "name");
						filename = headerParam(line, "filename");
					}
				}
				if (filename != null) {
					files.put(filename);
				} else if (name != null) {
					fields.put(name, new String(body, headEnd + 4, end - headEnd - 4, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
		return fields;
	}

	private static String headerParam(String header, String key) {
		for (String part : header.split(";")) {
			String t = part.trim();
			if (t.toLowerCase().startsWith(key + "=")) {
				String v = t.substring(key.length() + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- weather /weather/...

	private Answer weather(List<String> segs, Map<String, String> query) throws JSONException {
		String path = String.join("/", segs);
		JSONObject city = null;
		JSONObject all = data.getJSONObject("weather");
		String q = query.getOrDefault("q", "").trim();
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String k = it.next();
			if (k.equalsIgnoreCase(q)) {
				city = all.getJSONObject(k);
			}
		}
		if (!path.equals("weather/weather") && !path.equals("weather/forecast/daily")) {
			return new Answer(404, "{\"cod\":\"404\",\"message\":\"Internal error\"}");
		}
		if (city == null) {
			return new Answer(404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
		}
		if (path.equals("weather/weather")) {
			JSONObject o = new JSONObject(city.getJSONObject("current").toString());
			o.put("coord", city.opt("coord"));
			o.put("dt", System.currentTimeMillis() / 1000);
			JSONObject sys = new JSONObject();
			sys.put("country", city.optString("country"));
			o.put("sys", sys);
			o.put("name", city.getString("name"));
			o.put("cod", 200);
			return new Answer(200, o.toString());
		}
		JSONArray daily = city.getJSONArray("daily");
		int cnt = daily.length();
		try {
			cnt = Math.max(1, Math.min(cnt, Integer.parseInt(query.getOrDefault("cnt", "" + cnt))));
		} catch (NumberFormatException e) {
			// keep every day of the data
		}
		// Each day's values come from the data file in its own order, whatever the date, and are
		// stamped at local noon today plus one day per entry. OpenWeatherMap instead answers with
		// its own forecast for the coming days.
		long noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		JSONArray list = new JSONArray();
		for (int i = 0; i < cnt; i++) {
			JSONObject d = new JSONObject(daily.getJSONObject(i).toString());
			d.put("dt", noon + i * 86400L);
			list.put(d);
		}
		JSONObject c = new JSONObject();
		c.put("name", city.getString("name"));
		c.put("country", city.optString("country"));
		c.put("coord", city.opt("coord"));
		JSONObject o = new JSONObject();
		o.put("cod", "200");
		o.put("city", c);
		o.put("cnt", cnt);
		o.put("list", list);
		return new Answer(200, o.toString());
	}

	// ---------------------------------------------------------------- transport /transport/...

	private Answer transport(List<String> segs, Map<String, String> query) throws JSONException {
		JSONObject t = data.getJSONObject("transport");
		JSONArray stops = t.getJSONArray("stops");
		String action = segs.size() == 2 ? segs.get(1) : "";
		if (action.equals("autocomplete")) {
			String q = query.getOrDefault("q", "").trim().toLowerCase();
			JSONArray out = new JSONArray();
			for (int i = 0; i < stops.length(); i++) {
				JSONObject s = stops.getJSONObject(i);
				String name = s.getString("name");
				boolean match = name.toLowerCase().startsWith(q);
				for (String w : name.toLowerCase().split("[\\s,.\\-]+")) {
					match |= !q.isEmpty() && w.startsWith(q);
				}
				if (match) {
					JSONObject l = new JSONObject();
					l.put("name", name);
					l.put("coordinate", new JSONArray().put(s.getDouble("lat")).put(s.getDouble("lon")));
					out.put(l);
				}
			}
			return new Answer(200, new JSONObject().put("locations", out).toString());
		}
		if (!action.equals("routes")) {
			return new Answer(404, "{\"error\":\"not found\"}");
		}
		JSONArray routes = new JSONArray();
		double[] from = latLon(query.get("fc"));
		double[] to = latLon(query.get("tc"));
		if (from != null && to != null) {
			JSONObject s1 = nearest(stops, from);
			JSONObject s2 = nearest(stops, to);
			double[] p1 = {s1.getDouble("lat"), s1.getDouble("lon")};
			double[] p2 = {s2.getDouble("lat"), s2.getDouble("lon")};
			// Journeys are made up here rather than looked up. Each end goes to its nearest stop,
			// the straight-line legs take at least one minute each at 5 km/h on foot and 30 km/h
			// by bus, and three departures run 20 minutes apart. With ia=true, the first departure
			// is moved back by the whole trip plus 40 minutes, so the third journey arrives
			// exactly at the asked time. A real public-transport planner gives journeys from its
			// timetables.
			int walk1 = minutes(km(from, p1), 5);
			int bus = minutes(km(p1, p2), 30);
			int walk2 = minutes(km(p2, to), 5);
			LocalDateTime asked = askedTime(query.get("d"), query.get("h"));
			LocalDateTime first = "true".equalsIgnoreCase(query.get("ia")) ? asked.minusMinutes(walk1 + bus + walk2 + 20 * 2) : asked;
			for (int r = 0; r < 3; r++) {
				LocalDateTime t0 = first.plusMinutes(20 * r);
				LocalDateTime t1 = t0.plusMinutes(walk1);
				LocalDateTime t2 = t1.plusMinutes(bus);
				LocalDateTime t3 = t2.plusMinutes(walk2);
				JSONArray lines = new JSONArray();
				lines.put(line("walk", t.getString("walk_name"), from, p1, t.getString("start_name"), t0, s1.getString("name"), t1));
				lines.put(line("bus", t.getString("line_name"), p1, p2, s1.getString("name"), t1, s2.getString("name"), t2));
				lines.put(line("walk", t.getString("walk_name"), p2, to, s2.getString("name"), t2, t.getString("finish_name"), t3));
				JSONObject route = new JSONObject();
				route.put("startDate", t0.format(ROUTE_DATE));
				route.put("finishDate", t3.format(ROUTE_DATE));
				route.put("lines", lines);
				routes.put(route);
			}
		}
		return new Answer(200, new JSONObject().put("routes", routes).toString());
	}

	private static JSONObject line(String type, String name, double[] from, double[] to,
			String fromName, LocalDateTime fromTime, String toName, LocalDateTime toTime) throws JSONException {
		JSONObject param = new JSONObject();
		param.put("vehicleType", type);
		param.put("name", name);
		JSONObject coords = new JSONObject();
		coords.put("from", from[0] + ":" + from[1]);
		coords.put("to", to[0] + ":" + to[1]);
		JSONArray stops = new JSONArray();
		stops.put(stop(fromName, fromTime));
		stops.put(stop(toName, toTime));
		JSONObject l = new JSONObject();
		l.put("param", param);
		l.put("coordinates", coords);
		l.put("stops", stops);
		return l;
	}

	private static JSONObject stop(String name, LocalDateTime time) throws JSONException {
		JSONObject p = new JSONObject();
		p.put("name", name);
		p.put("departureTime", time.format(ROUTE_TIME));
		p.put("arrivalTime", time.format(ROUTE_TIME));
		return new JSONObject().put("param", p);
	}

	private static LocalDateTime askedTime(String d, String h) {
		LocalDate date = LocalDate.now();
		LocalTime time = LocalTime.now().withSecond(0).withNano(0);
		try {
			date = LocalDate.parse(d, DateTimeFormatter.ofPattern("d.M.yy"));
		} catch (RuntimeException e) {
			// today
		}
		try {
			time = LocalTime.parse(h, DateTimeFormatter.ofPattern("H:m"));
		} catch (RuntimeException e) {
			// now
		}
		return date.atTime(time);
	}

	private static double[] latLon(String s) {
		try {
			String[] p = s.split(":");
			return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JSONObject nearest(JSONArray stops, double[] p) throws JSONException {
		JSONObject best = null;
		double bestKm = Double.MAX_VALUE;
		for (int i = 0; i < stops.length(); i++) {
			JSONObject s = stops.getJSONObject(i);
			double d = km(p, new double[] {s.getDouble("lat"), s.getDouble("lon")});
			if (d < bestKm) {
				bestKm = d;
				best = s;
			}
		}
		return best;
	}

	/** Haversine distance in kilometres. */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static int minutes(double km, double kmPerHour) {
		return Math.max(1, (int) Math.round(km / kmPerHour * 60));
	}

	// ---------------------------------------------------------------- files /files/...

	private static void serveFile(HttpExchange ex, List<String> segs) throws IOException {
		String name = null;
		if (segs.size() == 2) {
			name = segs.get(1);
		} else if (segs.size() == 3 && (segs.get(1).equals("mini") || segs.get(1).equals("mini2"))) {
			name = segs.get(2);
		}
		InputStream in = name == null || name.contains("/") || name.contains("..") ? null
				: StandInServer.class.getResourceAsStream("/standin/files/" + name);
		if (in == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes;
		try (InputStream i = in) {
			bytes = i.readAllBytes();
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		send(ex, 200, type, bytes);
	}

	// ---------------------------------------------------------------- paths and forms

	/** URL-decoded path segments; empty ones inside are kept, one trailing slash is ignored. */
	private static List<String> segments(String rawPath) {
		String p = rawPath == null ? "" : rawPath;
		if (p.startsWith("/")) {
			p = p.substring(1);
		}
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		List<String> out = new ArrayList<String>();
		if (p.isEmpty()) {
			return out;
		}
		for (String s : p.split("/", -1)) {
			out.add(decode(s.replace("+", "%2B")));
		}
		return out;
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return out;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!k.isEmpty()) {
				out.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return out;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The value after a key segment ("id", "year", …), or "". */
	private static String param(List<String> rest, String key) {
		int i = rest.indexOf(key);
		return i >= 0 && i + 1 < rest.size() ? rest.get(i + 1) : "";
	}

	private static int indexFrom(List<String> list, String key, int from) {
		for (int i = Math.max(from, 0); i < list.size(); i++) {
			if (list.get(i).equals(key)) {
				return i;
			}
		}
		return -1;
	}

	private static String join(List<String> list, int from, int to) {
		return from >= to ? "" : String.join("/", list.subList(from, to));
	}
}
