package pl.cyralia.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.cyralia.ms.items.User;
import standin.StandInServer;

/**
 * Shared set-up of the app's tests: one stand-in server for the whole run, on the port that
 * GminyTestRunner chose, the app's static session and badges reset before each test, and helpers
 * that follow the screens as a user does.
 */
@RunWith(GminyTestRunner.class)
public abstract class GminyTestCase {

	protected static final StandInServer server = StandInServer.start();

	@Before
	public void resetSession() {
		User.logout();
		GminyApplication.newItemsNews = 0;
		GminyApplication.newItemsEvents = 0;
	}

	@After
	public void drainStarts() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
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
		final Intent[] started = new Intent[1];
		waitFor(expected.getSimpleName() + " to be started", () -> {
			started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started[0] != null;
		});
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Logs a fresh user in on the stand-in, as the login screen does. */
	protected static String loggedInUser(String name) {
		String mail = name + System.nanoTime() + "@rytwiany.pl";
		User.register(mail, "haslo1");
		User.login(mail, "haslo1");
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
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}
}
