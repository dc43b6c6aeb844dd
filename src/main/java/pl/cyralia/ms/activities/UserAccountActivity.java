/*
 * Shows the logged-in user's name and mail, and lets them change the name and password or log out.
 * Save shows a progress dialog and calls User.update. Then it either toasts an error, or stores
 * the new name, plus the password if one was typed, in InformatorPrefsFile, dismisses the dialog,
 * logs out and finishes. Logout sets the same preferences to "none", closes any Facebook session
 * and finishes. Tapping the crest just finishes.
 */
package pl.cyralia.ms.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class UserAccountActivity extends BaseGminyActivity {

	private TextView mail;
	private EditText name,pass,repass;
	/**
	 * Used only to read getLastStatus and getLastErrors after the static User calls.
	 */
	User user = new User();
    ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_account);

		TextView header = (TextView) findViewById(R.id.top_header_text);
		ImageView crestImageView = (ImageView) findViewById(R.id.crest);
		header.setText("Moje dane");
		
		setCrest(crestImageView);		
		setupUser(this, (ImageView) findViewById(R.id.session));
		// getting all elements
		pass = (EditText)findViewById(R.id.pass);
		repass = (EditText)findViewById(R.id.repass);
		name = (EditText)findViewById(R.id.name);
		mail = (TextView)findViewById(R.id.mail);
		// Fills User.name and User.mail before they are copied into the fields.
		User.info();
		name.setText(User.name);
		mail.setText(User.mail);
		
		// obsługa przycisku zapisu danych
		Button submit = (Button) findViewById(R.id.submit);
		submit.setClickable(true);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Kept in the field so send can dismiss it in both outcomes.
					UserAccountActivity.this.dialog = ProgressDialog
					.show(UserAccountActivity.this, "",
							"Proszę czekać...");
					UserAccountActivity.this.send(v);
			}
		});

		// kliknięcie herbu zamyka ekran
		ImageView cr = (ImageView) findViewById(R.id.crest);
		cr.setClickable(true);
		cr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAccountActivity.this.finish();
			}
		});
		
		// ukrycie ikony usera
		ImageView ss = ((ImageView) findViewById(R.id.session));
		// The session icon prepared by setupUser above is hidden on this screen.
		ss.setVisibility(View.GONE);
		
		Button logout = (Button)findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// zerowanie danych użytkownika
				User.logout();
				clearUserData();
				// zerowanie sesji
				if(Session.getActiveSession() != null)
					Session.getActiveSession().closeAndClearTokenInformation();
				// powiadomienie o wylogowaniu
				Toast.makeText(UserAccountActivity.this, "Zostałeś wylogowany", Toast.LENGTH_SHORT).show();
				UserAccountActivity.this.finish();
			}
		});
	}
	/**
	 * Overwrites the keys with the "none" sentinel instead of removing them; commit writes
	 * synchronously.
	 */
	private void clearUserData()
	{
		SharedPreferences userPref = getSharedPreferences(
				"InformatorPrefsFile", MODE_PRIVATE);
		userPref.edit().putString("mail","none").putString("pass","none").putString("name","none").commit();
	}
	/**
	 * A last status of 1 is treated as success. Otherwise the incomplete-input code gets its own
	 * message and any other code a generic one; equals is called on the literal, so a null error
	 * code falls to the generic branch.
	 */
	public void send(View v)
	{
		// sprawdzenie hasła
		if(pass.getText().toString().compareTo(repass.getText().toString())!=0)
			Toast.makeText(this, "Podałeś dwa różne hasła", Toast.LENGTH_SHORT).show();
		
		
		User.update(name.getText().toString(),pass.getText().toString(),repass.getText().toString());
		if (user.getLastStatus() != 1) {
			try{
				if ( "API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE".equals(user.getLastErrors()) ) {
					// dane nie są komplety
					Toast.makeText(this, "Wypełnij poprawnie wszystkie dane", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){e.printStackTrace();}finally{	
				dialog.dismiss();
			}

		} else {
			
			// zapisywanie danych usera
			SharedPreferences userPref = getSharedPreferences(
					"InformatorPrefsFile", MODE_PRIVATE);
			User.mail = mail.getText().toString();
			// jeśli podano nowe hasło zapisujemy nazwę i hasło,
			// w przeciwnym wypadku tylko nową nazwę
			if(pass.getText().toString().length()>0)
			{
				userPref.edit().putString("name", name.getText().toString()).putString("pass", pass.getText().toString()).commit(); // wpisanie nazwy i hasła do pliku preferencji
				User.pass = pass.getText().toString(); // jeśli hasło jest nowe - kopiujemy
			} else {
				userPref.edit().putString("name", name.getText().toString()).commit(); // wpisanie nazwy do pliku preferencji
			}
			// podmiana nazwy
			User.name = User.name = name.getText().toString();
			
			
			
			Toast.makeText(this, "Dane zostały zmodyfikowane", Toast.LENGTH_SHORT).show();
			
			
			// usuwanie obiektu sesji
			dialog.dismiss();		
			// User.logout also runs after a successful update, just before the screen closes.
			User.logout();		
			finish();
		}
	}
}
