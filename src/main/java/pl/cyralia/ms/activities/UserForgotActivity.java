/*
 * Password reminder screen: the user types an email, and submit shows a progress dialog and calls
 * remindPassword, which sends it to User.forgot. On failure, the error code read back picks one of
 * three toasts. On success, an alert says a new password was mailed, and its OK button finishes
 * the activity. Tapping the crest also finishes.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class UserForgotActivity extends BaseGminyActivity {

	private EditText mail;
	User user = new User();
    ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_forgot);

		TextView header = (TextView) findViewById(R.id.top_header_text);
		ImageView crestImageView = (ImageView) findViewById(R.id.crest);
		ImageView session = (ImageView) findViewById(R.id.session);

		setupUser(this, (ImageView) findViewById(R.id.session));
		session.setVisibility(View.VISIBLE);
		header.setText("Przypomnij");
		
		setCrest(crestImageView);		

		// getting all elements
		mail = (EditText)findViewById(R.id.email);
		
		// obsługa przycisku przypomnienia hasła
		Button submit = (Button) findViewById(R.id.submit);
		submit.setClickable(true);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					UserForgotActivity.this.dialog = ProgressDialog
					.show(UserForgotActivity.this, "",
							"Proszę czekać...");
					UserForgotActivity.this.remindPassword(v);
			}
		});
		

		// kliknięcie herbu zamyka ekran
		ImageView cr = (ImageView) findViewById(R.id.crest);
		cr.setClickable(true);
		cr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserForgotActivity.this.finish();
			}
		});
		
		ImageView ss = ((ImageView) findViewById(R.id.session));
		// Runs after the earlier setVisibility(VISIBLE), so the session icon ends up hidden.
		ss.setVisibility(View.GONE);
	}
	
	/**
	 * A last status of 1 means success. On failure, a null error code throws before any toast; the
	 * catch prints it, and finally still dismisses the progress dialog.
	 */
	public void remindPassword(View v)
	{
		User.forgot(mail.getText().toString());
		if (user.getLastStatus() != 1) {

			try{
				String errCode = user.getLastErrors();
				Log.d("Login", errCode);
				// Incomplete input and an invalid email both get the same "enter a valid email"
				// message.
				if ( errCode.compareTo("API_ERROR_NIKOMPLETNE_DANE_WEJSCIOWE") == 0 || errCode.compareTo("API_ERROR_NIEPRAWIDLOWY_EMAIL") == 0) {
					// dane nie są komplety
					Toast.makeText(this, "Podaj poprawny adres e-mail", Toast.LENGTH_SHORT).show();
				}
				else if ( errCode.compareTo("API_ERROR_REKORD_NIE_ISTNIEJE") == 0 ) {
					// taki user nie istnieje
					Toast.makeText(this, "Podany uzytkownik nie istnieje", Toast.LENGTH_SHORT).show();
				} 
				else {
					Toast.makeText(this, "Wystąpił‚ nieznany błąd", Toast.LENGTH_SHORT).show();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				dialog.dismiss();
			}
		} else {

			// The alert is shown first and the progress dialog dismissed after; only the alert's
			// OK button closes the screen.
			AlertDialog alertDialog = new AlertDialog.Builder(UserForgotActivity.this).create();
					alertDialog.setMessage("Nowe hasło zostało przesłane na Twoj adres e-mail");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							finish();
					}
					});
		    alertDialog.show();
			
			dialog.dismiss();						
		}
	}
}
