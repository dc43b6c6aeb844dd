/*
 * Robolectric tests for the map contact form that a logged-in user opens from the dashboard tile.
 * The main test checks that the chosen topic, the message, the e-mail and the picked location all
 * reach the server, and that the form then closes. The other tests fill the form through mapForm
 * and attach media through PickedMedia. A camera result or a pick with no preview must still be
 * sent, while a file that cannot be found must show an error and keep the form open.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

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
		// Topic index 2 is read from the server's data and chosen in the dialog, so the same entry
		// is compared on both sides.
		JSONObject topic = server.data().getJSONArray("contact_topics").getJSONObject(2);
		choose(form, form.getString(R.string.contact_topic), 2);
		assertEquals(topic.getString("header"), text(form, R.id.category_name));
		// The nanoTime suffix makes the message unique, so received finds this send and not one
		// left by another test.
		String message = "Nie świeci latarnia " + System.nanoTime();
		type(form, R.id.editText1, message);
		type(form, R.id.editText2, mail);
		double[] picked = pickLocation(form);
		// The picked point must differ from the city's coordinates, so the later check shows that
		// the picked location is sent and not a default.
		assertNotEquals(server.data().getJSONObject("city").getDouble("latitude"), picked[0], 1e-6);

		clickText(form, form.getString(R.string.send));
		JSONObject sent = received("contact", "text", message);
		assertEquals(topic.getString("id"), sent.getString("header_id"));
		// The "topic" key carries the e-mail typed into the second field, not the topic.
		assertEquals(mail, sent.getString("topic"));
		assertEquals(picked[0], sent.getDouble("latitude"), 1e-9);
		assertEquals(picked[1], sent.getDouble("longitude"), 1e-9);
		waitFor("the thanks", () -> "Dziękujemy za kontakt".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(form.isFinishing());
		// After a send the form is started again, and the fresh form's message field is empty.
		assertEquals("", text(next(MapContactActivity.class), R.id.editText1));
	}


	/**
	 * A documents-provider Uri, used for a photo pick that yields no preview.
	 */
	private static final Uri NO_PREVIEW = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");

	/** A gallery photo whose file cannot be found, so an upload with it fails. */
	private static final Uri MISSING_FILE = Uri.parse("content://media/external/images/media/12");

	/** A logged-in user's contact form with a topic chosen, the message and the e-mail typed. */
	private MapContactActivity mapForm(String message) {
		String mail = loggedInUser("kontakt");
		MapContactActivity form = tile(dashboard(), R.string.contact, MapContactActivity.class);
		// Topic index 1 is chosen so every media test sends with a topic set.
		choose(form, form.getString(R.string.contact_topic), 1);
		type(form, R.id.editText1, message);
		type(form, R.id.editText2, mail);
		return form;
	}

	@Test
	public void mapContactIsSentAfterACameraPhotoWithoutUri() throws Exception {
		String message = "Dziura w jezdni " + System.nanoTime();
		MapContactActivity form = mapForm(message);
		Intent photo = new Intent();
		photo.putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		PickedMedia.deliver(form, form.getString(R.string.make_photo), photo);
		clickText(form, form.getString(R.string.send));
		// The send counts as successful if received finds a record with this message.
		received("contact", "text", message);
	}

	@Test
	public void mapContactIsSentAfterAPickThatShowsNoPreview() throws Exception {
		String message = "Złamana gałąź " + System.nanoTime();
		MapContactActivity form = mapForm(message);
		PickedMedia.deliver(form, form.getString(R.string.pick_photo), new Intent().setData(NO_PREVIEW));
		clickText(form, form.getString(R.string.send));
		received("contact", "text", message);
	}

	@Test
	public void mapContactFormStaysWhenSendingFails() throws Exception {
		String message = "Zepsuta ławka " + System.nanoTime();
		MapContactActivity form = mapForm(message);
		PickedMedia.deliver(form, form.getString(R.string.pick_photo), new Intent().setData(MISSING_FILE));
		clickText(form, form.getString(R.string.send));
		waitFor("the error", () -> "Wystąpił nieznany błąd".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals(message, text(form, R.id.editText1));
	}
}
