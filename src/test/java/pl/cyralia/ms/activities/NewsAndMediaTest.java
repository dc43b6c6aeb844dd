/*
 * Robolectric tests for news and media. They check the news badge on the dashboard, the news list
 * and its details, the media grid opened from a news header, the albums with their images, sharing
 * and videos, and sharing after a failed details feed. Server data is edited in one place and
 * restored in a finally block.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.items.MenuButton;
import pl.cyralia.ms.rytwiany.R;

public class NewsAndMediaTest extends GminyTestCase {

	@Test
	public void newsListDetailsAndBadge() throws Exception {
		JSONArray data = server.data().getJSONArray("news");
		GminyDashboardActivity dashboard = dashboard();
		// Before the news screen is opened, the badge counts every news item.
		assertEquals("" + data.length(), newsBadge(dashboard));
		NewsActivity news = tile(dashboard, R.string.news, NewsActivity.class);
		// Opening the news tile hides the badge.
		assertNull(newsBadge(dashboard));
		ListView list = (ListView) news.findViewById(R.id.list);
		assertEquals(data.length(), list.getAdapter().getCount());
		JSONObject first = data.getJSONObject(0);
		View row = list.getAdapter().getView(0, null, list);
		// LocalDate.toString gives yyyy-MM-dd, so the row's date must be today minus days_ago in
		// that ISO form.
		assertEquals(LocalDate.now().minusDays(first.getInt("days_ago")).toString(), text(row, R.id.date));
		assertEquals(first.getString("title"), text(row, R.id.title));
		// The row shows the first 50 characters of text_short followed by "...". The first item's
		// text_short must be at least 50 characters long, or substring throws.
		assertEquals(first.getString("text_short").substring(0, 50) + "...", text(row, R.id.text));

		clickRow(list, 0);
		NewsDetailsActivity details = next(NewsDetailsActivity.class);
		assertEquals(first.getString("title"), text(details, R.id.title));
		assertEquals(first.getString("text"), text(details, R.id.text));
		View header = details.findViewById(R.id.news_thumb);
		// The header is polled until it gets a click listener, and only then clicked.
		waitFor("header image", () -> header.hasOnClickListeners());
		header.performClick();
		MediaGridActivity media = next(MediaGridActivity.class);
		assertEquals(first.getJSONArray("media").length(), ((GridView) media.findViewById(R.id.gridview)).getAdapter().getCount());

		assertNull(newsBadge(dashboard()));
		// Adds one unseen item, so a fresh dashboard must show "1".
		data.put(new JSONObject().put("id", "5").put("title", "Nowa").put("days_ago", 0)
				.put("text_short", "Nowa").put("text", "Nowa").put("www_url", "").put("media", new JSONArray()));
		try {
			assertEquals("1", newsBadge(dashboard()));
		} finally {
			// The added item is removed even if the assertion fails, so later tests see the
			// original data.
			data.remove(data.length() - 1);
		}
	}

	@Test
	public void albumsOpenImagesAndVideos() throws Exception {
		JSONObject album = server.data().getJSONArray("albums").getJSONObject(0);
		JSONArray items = album.getJSONArray("media");
		MediaActivity albums = tile(dashboard(), R.string.media, MediaActivity.class);
		GridView grid = (GridView) albums.findViewById(R.id.gridview);
		assertEquals(server.data().getJSONArray("albums").length(), grid.getAdapter().getCount());
		assertEquals(album.getString("name"), text(grid.getAdapter().getView(0, null, grid), R.id.gallery_title));

		clickRow(grid, 0);
		MediaGridActivity gallery = next(MediaGridActivity.class);
		assertEquals(album.getString("name"), text(gallery, R.id.gallery_name));
		GridView thumbs = (GridView) gallery.findViewById(R.id.gridview);
		assertEquals(items.length(), thumbs.getAdapter().getCount());

		clickRow(thumbs, 1);
		MediaImageActivity image = next(MediaImageActivity.class);
		// The image screen receives the server's base url followed by the item's relative
		// file_url.
		assertEquals(server.url() + items.getJSONObject(1).getString("file_url"), image.getIntent().getStringExtra("url"));
		ImageView full = (ImageView) image.findViewById(R.id.image);
		waitFor("full image", () -> full.getDrawable() != null);
		image.findViewById(R.id.shared).performClick();
		// Sharing starts a chooser, so the real share intent is read from its EXTRA_INTENT.
		Intent shared = shadowOf(image).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(album.getString("name"), shared.getStringExtra(Intent.EXTRA_SUBJECT));

		// Item 3 is a video and opens the video screen, while item 1 opened the image screen.
		clickRow(thumbs, 3);
		MediaVideoActivity video = next(MediaVideoActivity.class);
		assertEquals(server.url() + items.getJSONObject(3).getString("file_url"), shadowOf((VideoView) video.findViewById(R.id.video)).getVideoURIString());
	}

	/** The news tile's badge text, or null when it is not shown. */
	private static String newsBadge(GminyDashboardActivity dashboard) {
		// Finds the tile whose name resource is R.string.news and builds its view fresh. The
		// method returns the badge text when the badge is visible and null when it is not, and
		// throws AssertionError when there is no news tile.
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MenuButton) grid.getAdapter().getItem(i)).getName() == R.string.news) {
				View badge = grid.getAdapter().getView(i, null, grid).findViewById(R.id.button_indicator);
				return badge.getVisibility() == View.VISIBLE ? text(badge, R.id.button_indicator) : null;
			}
		}
		throw new AssertionError("no news tile");
	}

	@Test
	public void shareAfterFailedNewsDetailsFeedDoesNotCrash() throws Exception {
		shareApp();

		// the stand-in holds no news 999, so its details feed carries no "data"
		NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("id", "999")).setup().get();
		// With no news loaded, pressing the share button must start nothing.
		clickText(details, "Udostępnij");
		assertNull(shadowOf(details).getNextStartedActivity());
	}
}
