package pl.cyralia.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.cyralia.ms.activities.PickLocationOnMapActivity;
import pl.cyralia.ms.items.MenuButton;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;
import standin.StandInServer;

/**
 * Shared set-up of the app's tests: one stand-in server for the whole run, on the port that
 * GminyTestRunner chose, the app's static session and badges reset before each test, and helpers
 * that follow the screens as a user does.
 */
@RunWith(GminyTestRunner.class)
public abstract class GminyTestCase {

	/**
	 * Started once, when this class initializes. GminyTestRunner has set its properties by then,
	 * because the runner loads first.
	 */
	protected static final StandInServer server = StandInServer.start();

	@Before
	public void resetSession() {
		// logout also clears the cookies, so no test inherits a session. The badge counters are
		// static and would otherwise carry over as well.
		User.logout();
		GminyApplication.newItemsNews = 0;
		GminyApplication.newItemsEvents = 0;
	}

	@After
	public void drainStarts() {
		// Empties the queue of started screens, so next() in a later test never picks up an intent
		// left by this one.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 20 s. Each round idles the main looper so posted results run, then sleeps
		// 40 ms for background threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the app starts, checks its class and opens it with that intent. */
	protected static <T extends Activity> T next(Class<T> expected) {
		// An array, because the lambda may capture only effectively final locals. The condition
		// itself takes the intent off the queue.
		final Intent[] started = new Intent[1];
		waitFor(expected.getSimpleName() + " to be started", () -> {
			started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started[0] != null;
		});
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		// setup runs create, start and resume with the started intent, so its extras arrive as the
		// app sent them.
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/** Starts the app from its launcher and returns the dashboard that the splash opens. */
	protected static GminyDashboardActivity dashboard() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		return next(GminyDashboardActivity.class);
	}

	/** Taps the dashboard's tile of that name and opens the screen it starts. */
	protected static <T extends Activity> T tile(GminyDashboardActivity dashboard, int name, Class<T> screen) {
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboardGridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// name is a string resource id, so == compares ints.
			if (((MenuButton) grid.getAdapter().getItem(i)).getName() == name) {
				clickRow(grid, i);
				return next(screen);
			}
		}
		throw new AssertionError("no tile " + dashboard.getString(name));
	}

	/**
	 * Opens the form's map picker (its setMap button), taps the map off its centre, takes "Wybierz"
	 * and hands the result back to the form; returns the picked latitude and longitude.
	 */
	protected static double[] pickLocation(Activity form) {
		form.findViewById(R.id.setMap).performClick();
		// Peeked before next() takes the intent off the queue. receiveResult needs this request to
		// match the form's request code.
		Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
		PickLocationOnMapActivity picker = next(PickLocationOnMapActivity.class);
		View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap at 20,30.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 30, 0));
		picker.findViewById(R.id.top_right_button).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// Hands the result to the form as onActivityResult would.
		shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), result);
		return new double[] { result.getDoubleExtra("latitude", 0), result.getDoubleExtra("longitude", 0) };
	}

	/** Waits until the stand-in holds a submission of that kind whose field has that value. */
	protected static JSONObject received(String kind, String field, String value) {
		final JSONObject[] found = new JSONObject[1];
		waitFor(kind + " with " + field + " " + value, () -> {
			// Scans every submission and keeps the last match in the list's order.
			for (JSONObject s : server.received(kind)) {
				if (value.equals(s.optString(field))) {
					found[0] = s;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Clicks the one view that shows this text (the forms' buttons that have no id). */
	protected static void clickText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must show the text. None or several fail with the text as the message.
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	/** Installs an app that takes shared plain text, which the screens' share buttons offer. */
	protected static void shareApp() {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "pl.poczta";
		app.activityInfo.name = "pl.poczta.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
	}

	/**
	 * Taps the button with this text until its choice dialog (filled from the server) opens, ticks
	 * the items and confirms.
	 */
	protected static void choose(Activity form, String button, int... items) {
		waitFor(button + " dialog", () -> {
			// Clicks again each round, because the dialog opens only once the server's list has
			// arrived.
			clickText(form, button);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.getListView() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items) {
			// items are positions in the dialog's list, counted from 0.
			shadowOf(dialog).clickOnItem(i);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm posts before the caller checks the form.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Logs a fresh user in on the stand-in, as the login screen does. */
	protected static String loggedInUser(String name) {
		// nanoTime makes each mail new, so register never meets an existing account.
		String mail = name + System.nanoTime() + "@rytwiany.pl";
		User.register(mail, "haslo1");
		User.login(mail, "haslo1");
		// Fails the test at once when the login did not succeed.
		assertEquals(1, new User().getLastStatus());
		return mail;
	}

	protected static String text(Activity a, int id) {
		TextView v = (TextView) a.findViewById(id);
		assertNotNull(v);
		return v.getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Lays the list out and clicks its row at the position, as a tap does. */
	protected static void clickRow(AdapterView<?> list, int position) {
		// Idles first so adapter updates posted to the main looper are in. The list is then sized
		// to 480 by 2000, as a shown screen would be.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		// A null convertView makes the adapter build a fresh row.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}
}
