/*
 * Tests the info screen: its list must show every header from the server's "infos" in order, and
 * tapping row 1 must show that entry's header and text on the same screen.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

/** Issue 14: the info tile lists the city's information pages; a tap shows one. */
public class InfoTest extends GminyTestCase {

	@Test
	public void listsHeadersAndShowsTappedPage() throws Exception {
		InfoActivity info = tile(dashboard(), R.string.info, InfoActivity.class);

		JSONArray infos = server.data().getJSONArray("infos");
		ListView list = (ListView) info.findViewById(R.id.list);
		List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
		// Rows and data are compared by index, so the list must keep the feed's order.
		for (int i = 0; i < infos.length(); i++) {
			expected.add(infos.getJSONObject(i).getString("header"));
			shown.add(text(list.getAdapter().getView(i, null, list), R.id.title));
		}
		assertEquals(expected, shown);

		clickRow(list, 1);
		JSONObject page = infos.getJSONObject(1);
		assertEquals(page.getString("header"), text(info, R.id.header));
		assertEquals(page.getString("text"), text(info, R.id.description));
	}
}
