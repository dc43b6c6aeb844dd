package pl.cyralia.ms;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pl.cyralia.ms.rytwiany.R;

/**
 * The start (not one of the tests): runs the app from its launcher, SplashActivity, against the
 * stand-in server, prints the dashboard's tiles with their badges and saves a screenshot of it in
 * target/dashboard.png. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends GminyTestCase {

	@Test
	public void run() throws Exception {
		System.out.println("Stand-in server: " + server.url());
		Robolectric.buildActivity(SplashActivity.class).setup();
		GminyDashboardActivity dashboard = next(GminyDashboardActivity.class);

		View root = dashboard.getWindow().getDecorView();
		// Exactly 480 by 800, the size of the bitmap below, so the drawn screen fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("Dashboard: " + text(dashboard, R.id.top_header_text));
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			TextView badge = (TextView) tile.findViewById(R.id.button_indicator);
			// Only visible badges are printed, for example " [3 nowe]".
			String shown = badge.getVisibility() == View.VISIBLE ? " [" + badge.getText() + " nowe]" : "";
			System.out.println("  tile: " + text(tile, R.id.dashGridNameTV) + shown);
		}
		// lets the image loader's threads bring the crest and the main image
		Thread.sleep(1000);
		// Runs the image results the loader posted to the main looper, so they are drawn.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Creates target when it is missing. Each run overwrites the png.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/dashboard.png");
	}
}
