package pl.cyralia.ms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import pl.cyralia.ms.SplashActivity;
import pl.cyralia.ms.rytwiany.R;

/**
 * Shown when there is no connection or no city; the button checks the connection again and starts
 * the splash anew. Nothing here reads the network, so no crest and no session are set up.
 */
public class ConnectionErrorActivity extends BaseGminyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_error);

		View button = findViewById(R.id.no_connection_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOnline()) {
					Intent i = new Intent(ConnectionErrorActivity.this, SplashActivity.class);
					// The splash starts anew, with every screen above it in the task cleared.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					// Finished so that Back does not come back to this screen.
					finish();
				} else {
					Toast.makeText(ConnectionErrorActivity.this, "Brak połączenia z internetem", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
