/*
 * Runs the login screen: an e-mail and password form, buttons that move to registration or
 * password reset, and an optional Facebook sign-in. Pressing submit shows a progress dialog and
 * then calls login directly from the click handler. login reads the outcome from the activity's
 * own user object and either maps the error code to a toast or saves the entered credentials and
 * shows a confirmation. The Facebook path opens the active session, asks for the "email" read
 * permission if it has not been granted, and then sends a /me request whose callback passes the
 * access token to User.FBlogin. onActivityResult hands results to the active session.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import pl.cyralia.ms.GminyApplication;
import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class UserLoginActivity extends BaseGminyActivity {

	private EditText mail;
	private EditText pass;
	/**
	 * Progress dialog created by the submit handler; login dismisses it in both its success and
	 * failure branches, so it must exist before login runs.
	 */
	ProgressDialog dialog;

	/**
	 * Instance whose getLastStatus and getLastErrors are read after the static User.login call to
	 * decide the outcome.
	 */
	User user = new User();
	public static final String[] PERMISSIONS = { "email" }; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);

		// The session icon is set up and made visible here, but onCreate hides it again near the
		// end, so the screen ends with it gone.
		setupUser(this, (ImageView)findViewById(R.id.session));
		
		TextView header = (TextView) findViewById(R.id.top_header_text);
		ImageView crestImageView = (ImageView)findViewById(R.id.crest);
		ImageView ses = (ImageView) findViewById(R.id.session);
		ses.setVisibility(View.VISIBLE);
		
		header.setText("Logowanie");
		setCrest(crestImageView);

		mail = (EditText)findViewById(R.id.email);
		pass = (EditText)findViewById(R.id.pass);

		Button submit = (Button)findViewById(R.id.submit);
		submit.setClickable(true);       
		submit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// The dialog is shown before login so that login's dismiss calls have a dialog to
				// close.
				dialog = ProgressDialog.show(UserLoginActivity.this, "", getString(R.string.pleas_wait));
				login(v);
			}
		});

		Button register = (Button)findViewById(R.id.register);
		register.setClickable(true);
		register.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserLoginActivity.this, UserRegisterActivity.class);
				startActivity(i);
				// Finishing removes the login screen from the back stack, so Back from
				// registration does not return here.
				finish();
			}
		});

		Button forgot = (Button)findViewById(R.id.forgot);
		forgot.setClickable(true);
		forgot.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Intent i = new Intent(UserLoginActivity.this, UserForgotActivity.class);
				startActivity(i);
				finish();
			}
		});
		ImageView cr = (ImageView) findViewById(R.id.crest);
		cr.setClickable(true);
		cr.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Tapping the crest simply closes this screen.
				finish();
			}
		});

		ses = (ImageView) findViewById(R.id.session);
		ses.setVisibility(View.GONE);

		// Facebook connect
		if (!GminyApplication.socialModule()) {
			Button social = (Button)findViewById(R.id.fbsubmit);
			social.setVisibility(View.GONE);
		}
	}

	/**
	 * Passing true lets the SDK show its login UI. The callback can run again on later state
	 * changes, and it only acts once the session is opened.
	 */
	public void FBlogin(View v) {
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("FB", "checking session");
				if (session.isOpened()) {
					Log.d("FB", "session oppened");
					// ask for e-mail access first, otherwise make request to the /me API
					if(session.getPermissions().indexOf("email") == -1) {
						getFbEmailAccess();
					} else {
						makeMeRequest(session);
					}
				}
			}
		});
	}


	public void getFbEmailAccess() {
		Session.NewPermissionsRequest prems = new Session.NewPermissionsRequest(this, Arrays.asList("email"));
		Session.getActiveSession().requestNewReadPermissions(prems);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the Facebook session so the SDK can complete the login or
		// permission flow it started.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	private void makeMeRequest(final Session session) {
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// Responses for a session that is no longer the active one are ignored.
				if (session == Session.getActiveSession()) {
					String token = session.getAccessToken();
					if (user != null) {
						Log.d("FB-data", "json - "+user.getInnerJSONObject().toString());
						// Only a non-null user leads to User.FBlogin and closing the screen.
						// Otherwise the login screen stays open.
						User.FBlogin(token);
						finish();
					}
				}
				response.getError();
			}
		});
		request.executeAsync();
	} 

	//regular user login
	public void login(View view){
		// Credentials are taken from the text fields as typed, with no trimming or empty check
		// here.
		User.login(mail.getText().toString(), pass.getText().toString());

		// Status 1 means success. Any other value takes the error branch.
		if (user.getLastStatus() != 1) {
			try {
				String errCode = user.getLastErrors();
				Log.d("Login", errCode);
				// Codes are matched exactly. For example, "API_ERROR_BLEDNY_LOGIN_HASLO" gives the
				// wrong-password toast, and any unlisted code gives the generic message.
				if (errCode.compareTo("API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE") == 0) {
					Toast.makeText(this, "Wypełnij poprawnie wszystkie pola", Toast.LENGTH_SHORT).show();
				} else if (errCode.compareTo("API_ERROR_UZYTKOWNIK_NIE_ISTNIEJE") == 0) {
					Toast.makeText(this, "Podany użytkownik nie istnieje", Toast.LENGTH_SHORT).show();
				} else if (errCode.compareTo("API_ERROR_BLEDNY_LOGIN_HASLO") == 0) {
					Toast.makeText(this, "Błędne hasło", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dialog.dismiss();
			}
		} else {
			// Writes the entered mail and pass under keys "mail" and "pass" in the
			// "InformatorPrefsFile" preferences. commit writes them synchronously.
			SharedPreferences userPref = getSharedPreferences("InformatorPrefsFile", MODE_PRIVATE);
			userPref.edit().putString("mail", mail.getText().toString()).putString("pass", pass.getText().toString()).commit();
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage("Zostałeś poprawnie zalogowany");
			// The confirmation's OK button closes the activity. The progress dialog is dismissed
			// right after the alert is shown.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
			dialog.dismiss();
			// Sets the static logged-in flag before user.setUserData is called.
			User.isLogged = true;
			user.setUserData();
		}
	}
}
