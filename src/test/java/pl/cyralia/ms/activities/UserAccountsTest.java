/*
 * Walks the account screens against the test server. It covers login from the contact tile with
 * its refusal messages, credentials saved to shared preferences and the silent login at the next
 * dashboard start, registration refusals and success, the password reminder, editing the account
 * and logging out, and a password containing '#'. Each test builds a unique mail from
 * System.nanoTime so it never meets users left on the server by other tests. Session state is read
 * straight from User's static fields, and User.register, login and logout are called directly to
 * set up or check it outside the screens.
 */
package pl.cyralia.ms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.cyralia.ms.GminyDashboardActivity;
import pl.cyralia.ms.GminyTestCase;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class UserAccountsTest extends GminyTestCase {

	/**
	 * Returns the text of the latest toast, which is an older toast's text if the submit itself
	 * showed none.
	 */
	private static String submit(Activity a) {
		a.findViewById(R.id.submit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Checks the latest alert's message, presses its positive button, then idles the main looper
	 * so the work queued by that button runs before the caller asserts.
	 */
	private static void confirm(String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginFromTheContactTileThenSessionIconAndSilentLogin() {
		String mail = "login" + System.nanoTime() + "@rytwiany.pl";
		// The user is created through User directly, so only the login screen itself is under
		// test.
		User.register(mail, "haslo1");
		GminyDashboardActivity dashboard = dashboard();
		UserLoginActivity login = tile(dashboard, R.string.contact, UserLoginActivity.class);
		// While logged out, the contact tile toasts a login request and opens the login screen
		// instead.
		assertEquals(dashboard.getString(R.string.login_request), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.fbsubmit).getVisibility());

		// Empty fields are refused before any lookup.
		assertEquals("Wypełnij poprawnie wszystkie pola", submit(login));
		type(login, R.id.email, "nikt" + mail);
		type(login, R.id.pass, "haslo1");
		assertEquals("Podany użytkownik nie istnieje", submit(login));
		type(login, R.id.email, mail);
		type(login, R.id.pass, "zle");
		assertEquals("Błędne hasło", submit(login));
		// None of the three refused attempts may leave a session behind.
		assertFalse(User.isLogged);

		type(login, R.id.pass, "haslo1");
		submit(login);
		confirm("Zostałeś poprawnie zalogowany");
		assertTrue(login.isFinishing());
		// A successful login stores the mail and password in the InformatorPrefsFile preferences.
		SharedPreferences prefs = login.getSharedPreferences("InformatorPrefsFile", Context.MODE_PRIVATE);
		assertEquals(mail, prefs.getString("mail", null));
		assertEquals("haslo1", prefs.getString("pass", null));

		// a new start: the session is gone, the saved credentials log in silently
		User.logout();
		dashboard = dashboard();
		assertTrue(User.isLogged);
		assertEquals(mail, User.mail);
		ImageView session = (ImageView) dashboard.findViewById(R.id.session);
		// A logged-in session shows the av drawable on the session icon.
		assertEquals(R.drawable.av, shadowOf(session.getDrawable()).getCreatedFromResId());
		session.performClick();
		next(UserAccountActivity.class);
		// Once logged in, the contact tile leads to Contact24Activity rather than the login
		// screen.
		tile(dashboard, R.string.contact24, Contact24Activity.class);
	}

	@Test
	public void registrationRefusesBadInputAndLogsTheNewUserIn() {
		String mail = "nowy" + System.nanoTime() + "@rytwiany.pl";
		open(UserLoginActivity.class).findViewById(R.id.register).performClick();
		UserRegisterActivity register = next(UserRegisterActivity.class);

		type(register, R.id.email, mail);
		type(register, R.id.pass, "haslo1");
		type(register, R.id.repass, "haslo2");
		// Mismatched passwords are refused before anything reaches the server, which still has no
		// such user.
		assertEquals("Podano dwa różne hasła", submit(register));
		assertNull(server.user(mail));
		type(register, R.id.repass, "haslo1");
		// The repeat password is corrected first, so only the malformed mail can cause this
		// refusal.
		type(register, R.id.email, "bez-malpy.pl");
		assertEquals("Nieprawidłowy adres e-mail", submit(register));
		String taken = "zajety" + System.nanoTime() + "@rytwiany.pl";
		User.register(taken, "haslo1");
		type(register, R.id.email, taken);
		// The taken mail was registered beforehand, so this refusal comes from the server's
		// existing record.
		assertEquals("Podany użytkownik już istnieje", submit(register));

		type(register, R.id.email, mail);
		submit(register);
		confirm("Zostałeś poprawnie zarejestrowany");
		assertNotNull(server.user(mail));
		assertTrue(User.isLogged);
		assertEquals(mail, User.mail);
	}

	@Test
	public void passwordReminderGivesANewPasswordThatLogsIn() throws Exception {
		String mail = "zapomnial" + System.nanoTime() + "@rytwiany.pl";
		User.register(mail, "haslo1");
		open(UserLoginActivity.class).findViewById(R.id.forgot).performClick();
		UserForgotActivity forgot = next(UserForgotActivity.class);

		type(forgot, R.id.email, "nikt" + mail);
		assertEquals("Podany uzytkownik nie istnieje", submit(forgot));
		type(forgot, R.id.email, mail);
		submit(forgot);
		confirm("Nowe hasło zostało przesłane na Twoj adres e-mail");
		assertTrue(forgot.isFinishing());

		// The reminder stores a new password on the server; the old one must now fail and the new
		// one must log in.
		String newPass = server.user(mail).getString("pass");
		User.login(mail, "haslo1");
		assertFalse(User.isLogged);
		User.login(mail, newPass);
		assertTrue(User.isLogged);
	}

	@Test
	public void accountScreenShowsSavesAndLogsOut() throws Exception {
		// The helper's user starts with the password that is checked unchanged after the refused
		// edit.
		String mail = loggedInUser("konto");
		// The name is set on the server record before the screen opens, so the screen must load it
		// from there.
		server.user(mail).put("name", "Jan Kowalski");
		dashboard().findViewById(R.id.session).performClick();
		UserAccountActivity account = next(UserAccountActivity.class);
		assertEquals(mail, text(account, R.id.mail));
		assertEquals("Jan Kowalski", text(account, R.id.name));

		type(account, R.id.name, "Anna Nowak");
		type(account, R.id.pass, "nowe12");
		type(account, R.id.repass, "inne12");
		submit(account);
		assertTrue(ShadowToast.showedToast("Podałeś dwa różne hasła"));
		// A refused edit leaves the server's password untouched.
		assertEquals("haslo1", server.user(mail).getString("pass"));
		type(account, R.id.repass, "nowe12");
		// One accepted submit saves both the name and the new password, which must then work for
		// login.
		assertEquals("Dane zostały zmodyfikowane", submit(account));
		assertEquals("Anna Nowak", server.user(mail).getString("name"));
		User.login(mail, "nowe12");
		assertTrue(User.isLogged);

		// A fresh account screen is opened and credentials are saved first, so the logout has
		// stored values to clear.
		account = open(UserAccountActivity.class);
		account.getSharedPreferences("InformatorPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("mail", mail).putString("pass", "nowe12").commit();
		account.findViewById(R.id.logout).performClick();
		assertEquals("Zostałeś wylogowany", ShadowToast.getTextOfLatestToast());
		assertFalse(User.isLogged);
		// Logout overwrites the saved mail with "none" rather than removing the key.
		assertEquals("none", account.getSharedPreferences("InformatorPrefsFile", Context.MODE_PRIVATE)
				.getString("mail", null));
		assertTrue(account.isFinishing());
	}

	@Test
	public void passwordWithHashRegistersAndLogsIn() throws Exception {
		String mail = "hasz" + System.nanoTime() + "@rytwiany.pl";
		open(UserLoginActivity.class).findViewById(R.id.register).performClick();
		UserRegisterActivity register = next(UserRegisterActivity.class);
		type(register, R.id.email, mail);
		type(register, R.id.pass, "haslo#2024");
		type(register, R.id.repass, "haslo#2024");
		submit(register);
		confirm("Zostałeś poprawnie zarejestrowany");
		// The '#' must reach the server unchanged, and the same password must log in again after
		// logout.
		assertEquals("haslo#2024", server.user(mail).getString("pass"));

		User.logout();
		UserLoginActivity login = open(UserLoginActivity.class);
		type(login, R.id.email, mail);
		type(login, R.id.pass, "haslo#2024");
		submit(login);
		confirm("Zostałeś poprawnie zalogowany");
		assertTrue(User.isLogged);
	}
}
