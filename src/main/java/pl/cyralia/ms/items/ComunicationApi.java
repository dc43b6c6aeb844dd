/*
 * Fetches place suggestions and route plans from a transport planner over HTTP GET, with the base
 * URL read from the gminy.transportUrl system property when the instance is created. Both calls go
 * through get, which turns an empty body into null so that each caller has one no-answer case.
 * autocomplete hands back the parsed object as it is. searchRoutes walks routes, their lines and
 * each line's stops, and copies every param, coordinate and stop param key into
 * ComunicationLocation objects as strings. A JSON error at any depth discards the whole result.
 */
package pl.cyralia.ms.items;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import pl.cyralia.ms.helpers.JsonReader;

/**
 * Client of the public transport planner: place suggestions and route search.
 */
public class ComunicationApi {

	/**
	 * GminyTestRunner sets this property to a local server before the app is created.
	 */
	private String apiUrl = System.getProperty("gminy.transportUrl", "http://transport.example/api");

	/**
	 * Places whose name starts with the query: {"locations":[{"name":…,"coordinate":[lat,lon]}]};
	 * an empty list when the planner gives no readable answer.
	 */
	public JSONObject autocomplete(String query) throws JSONException {
		// The query is URL-encoded as UTF-8, so "Nowa Wieś" is sent as "Nowa+Wie%C5%9B".
		String answer = get(apiUrl + "/autocomplete?q=" + encode(query));
		if (answer != null) {
			try {
				return new JSONObject(answer);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An absent or unparsable answer still gives callers a locations array to iterate, just an
		// empty one.
		return new JSONObject("{\"locations\":[]}");
	}

	/**
	 * Routes for the parallel lists of parameter names and values; empty when the planner gives
	 * no readable answer.
	 */
	public ArrayList<ComunicationLocation> searchRoutes(ArrayList<String> paramsName, ArrayList<String> paramsValue) {
		ArrayList<ComunicationLocation> routes = new ArrayList<ComunicationLocation>();
		StringBuilder query = new StringBuilder();
		// Names drive the loop, so paramsValue must be at least as long as paramsName. Extra
		// values are ignored. For names [from, to] and values [A, B] the query is "from=A&to=B".
		for (int i = 0; i < paramsName.size(); i++) {
			if (i > 0) {
				query.append("&");
			}
			query.append(encode(paramsName.get(i))).append("=").append(encode(paramsValue.get(i)));
		}
		String answer = get(apiUrl + "/routes?" + query);
		if (answer == null) {
			return routes;
		}
		try {
			// getJSONArray throws when "routes" is missing, so such an answer ends in an empty
			// list.
			JSONArray jRoutes = new JSONObject(answer).getJSONArray("routes");
			for (int r = 0; r < jRoutes.length(); r++) {
				JSONObject jRoute = jRoutes.getJSONObject(r);
				ComunicationLocation location = new ComunicationLocation();
				// Both dates are required. A route without either one raises JSONException and
				// drops every route.
				location.setDate(jRoute.getString("startDate"), jRoute.getString("finishDate"));

				JSONArray jLines = jRoute.getJSONArray("lines");
				for (int l = 0; l < jLines.length(); l++) {
					JSONObject jLine = jLines.getJSONObject(l);
					ComunicationLocation.LocationLine line = location.getLocationLineObject();

					JSONObject jParam = jLine.getJSONObject("param");
					Iterator<String> keys = jParam.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						line.addParam(key, jParam.getString(key));
					}
					JSONObject jCoordinates = jLine.getJSONObject("coordinates");
					keys = jCoordinates.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						line.addCoordinate(key, jCoordinates.getString(key));
					}

					JSONArray jStops = jLine.getJSONArray("stops");
					for (int s = 0; s < jStops.length(); s++) {
						JSONObject jStopParam = jStops.getJSONObject(s).getJSONObject("param");
						ComunicationLocation.LocationLine.LineStop stop = line.getLineStopObject();
						keys = jStopParam.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							stop.addParam(key, jStopParam.getString(key));
						}
						line.addStop(stop);
					}
					location.addLine(line);
				}
				routes.add(location);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Routes parsed before the failure are removed, so callers never get a partial list.
			routes.clear();
		}
		return routes;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// A failed encoding sends an empty name or value instead of aborting the whole query.
			return "";
		}
	}

	/**
	 * The body of a GET, or null when the read fails or the status is an error.
	 */
	private static String get(String url) {
		String body = JsonReader.read(url);
		return body.length() == 0 ? null : body;
	}
}
