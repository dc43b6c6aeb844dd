package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a gallery, a file manager or the camera hands back to the Kontakt24 forms: a content Uri whose
 * provider gives the file's path in the DATA column, a Uri that no provider here resolves, or a camera
 * result with only a thumbnail in it.
 */
public class PickedMedia extends ContentProvider {

	/**
	 * The authority this provider is registered under; Uris from file() point here.
	 */
	static final String AUTHORITY = "pl.cyralia.ms.test.media";

	/** Writes a small file of that name and returns the content Uri a picker hands back for it. */
	static Uri file(String name) throws IOException {
		// Registers the provider on every call, so the form's query for this Uri reaches query()
		// below.
		Robolectric.buildContentProvider(PickedMedia.class).create(AUTHORITY);
		// The file goes into the cache directory, holding its own name as its contents, at the
		// path query() reports.
		Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(),
				name.getBytes(StandardCharsets.UTF_8));
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
	}

	/** A gallery photo whose path no provider here can give. */
	static Intent unresolvedPhoto() {
		return new Intent().setData(Uri.parse("content://media/external/images/media/42"));
	}

	/** A camera started without an output Uri returns only a thumbnail, under "data". */
	static Intent thumbnailOnly() {
		return new Intent().putExtra("data", Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
	}

	/** Taps the form's button with this text and hands the chooser's or camera's result back to the form. */
	static void deliver(Activity form, String button, Intent result) {
		ArrayList<View> found = new ArrayList<View>();
		form.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must carry the text, so the tap is unambiguous. The button text serves
		// as the failure message.
		assertEquals(button, 1, found.size());
		found.get(0).performClick();
		// The started request is peeked rather than taken, so receiveResult gets its request code.
		Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
		shadowOf(form).receiveResult(request, Activity.RESULT_OK, result);
		// Takes the request off the queue, so later checks for started screens do not see it.
		shadowOf(form).getNextStartedActivity();
		// Runs the form's result handling before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
		// The DATA path is the cache directory plus the Uri's last segment. "festyn 2025.mp4"
		// gives <cache>/festyn 2025.mp4, where file() wrote it.
		c.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath() });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
