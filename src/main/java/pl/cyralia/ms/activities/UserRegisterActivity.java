/*
 * Runs the registration screen with e-mail, password and repeated-password fields. Submit shows a
 * progress dialog and calls register. register first requires both passwords to match exactly,
 * then calls User.register and reads the outcome from the activity's user object. On success it
 * logs in with the same credentials and shows a confirmation whose OK button closes the screen.
 * Known error codes become specific toasts, and any other code becomes a generic one.
 */
package pl.cyralia.ms.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pl.cyralia.ms.items.User;
import pl.cyralia.ms.rytwiany.R;

public class UserRegisterActivity extends BaseGminyActivity {
	private EditText mail;
	private EditText pass;
	private EditText repass;
	/**
	 * Set by the submit handler and dismissed on every path through register.
	 */
	ProgressDialog dialog;
	
	User user = new User();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		
		// The session icon is made visible here and hidden again at the end of onCreate.
		setupUser(this, (ImageView)findViewById(R.id.session));
		
		TextView header = (TextView) findViewById(R.id.top_header_text);
		ImageView crestImageView = (ImageView)findViewById(R.id.crest);
		ImageView ses = (ImageView) findViewById(R.id.session);
		ses.setVisibility(View.VISIBLE);
		
		header.setText("Rejestracja");
		setCrest(crestImageView);

		mail = (EditText)findViewById(R.id.email);
		pass = (EditText)findViewById(R.id.pass);
		repass = (EditText)findViewById(R.id.repass);

		Button submit = (Button)findViewById(R.id.submit);
		submit.setClickable(true);       
		submit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				dialog = ProgressDialog.show(UserRegisterActivity.this, "", "Proszę czekać...");
				register(v);
			}
		});
		
		ImageView cr = (ImageView) findViewById(R.id.crest);
		cr.setClickable(true);
		cr.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ses = (ImageView) findViewById(R.id.session);
		ses.setVisibility(View.GONE);

	}

	//regular user registration
	public void register(View view) {

		// A case-sensitive exact comparison: "abc" and "Abc" count as different passwords.
		if (pass.getText().toString().compareTo(repass.getText().toString()) != 0) {
			Toast.makeText(this, "Podano dwa różne hasła", Toast.LENGTH_SHORT).show();
			// Guarded because register may run without the submit handler having created the
			// dialog.
			if (dialog != null) {
				dialog.dismiss();
			}
		} else {
			User.register(mail.getText().toString(), pass.getText().toString());
			// Status 1 means registration succeeded. Any other value is treated as an error.
			if (user.getLastStatus() != 1) {
				try {
					String errCode = user.getLastErrors();
					// Error codes are matched exactly. An unlisted code falls through to the
					// generic message.
					if (errCode.compareTo("API_ERROR_NIEPRAWIDLOWY_EMAIL") == 0) {
						Toast.makeText(this, "Nieprawidłowy adres e-mail", Toast.LENGTH_SHORT).show();
					} else if (errCode.compareTo("API_ERROR_BLEDY_WALIDACJI") == 0) {
						Toast.makeText(this, "Nie można zapisać danych", Toast.LENGTH_SHORT).show();
					} else if (errCode.compareTo("API_ERROR_REKORD_ISTNIEJE") == 0) {
						Toast.makeText(this, "Podany użytkownik już istnieje", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "Wystąpił nieznany błąd", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			} else {
				// login user
				User.login(mail.getText().toString(), pass.getText().toString());
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage("Zostałeś poprawnie zarejestrowany");
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialog.show();
				dialog.dismiss();
			}
		}
	}
}
