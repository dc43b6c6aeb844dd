package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.rytwiany.R;

public class ContactTest extends GminyTestCase {

	@Test
	public void loggedInUserSendsTheContactForm() throws Exception {
		String mail = loggedInUser("kontakt");
		MapContactActivity form = tile(dashboard(), R.string.contact, MapContactActivity.class);
		JSONObject topic = server.data().getJSONArray("contact_topics").getJSONObject(2);
		choose(form, form.getString(R.string.contact_topic), 2);
		assertEquals(topic.getString("header"), text(form, R.id.category_name));
		String message = "Nie świeci latarnia " + System.nanoTime();
		type(form, R.id.editText1, message);
		type(form, R.id.editText2, mail);
		double[] picked = pickLocation(form);
		assertNotEquals(server.data().getJSONObject("city").getDouble("latitude"), picked[0], 1e-6);

		clickText(form, form.getString(R.string.send));
		JSONObject sent = received("contact", "text", message);
		assertEquals(topic.getString("id"), sent.getString("header_id"));
		assertEquals(mail, sent.getString("topic"));
		assertEquals(picked[0], sent.getDouble("latitude"), 1e-9);
		assertEquals(picked[1], sent.getDouble("longitude"), 1e-9);
		waitFor("the thanks", () -> "Dziękujemy za kontakt".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		assertEquals("", text(next(MapContactActivity.class), R.id.editText1));
	}
}
