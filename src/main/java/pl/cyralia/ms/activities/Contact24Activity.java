/*
 * Sets up the common header (crest, title and session icon), then wires three pairs of views, each
 * a label and its icon, to one listener per pair. Either view of a pair opens the matching form
 * screen. Nothing here reads data beyond what setCrest and setupUser do.
 */
package pl.cyralia.ms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cyralia.ms.rytwiany.R;

/**
 * Kontakt24 hub: opens the place, news and event forms; the forms come back here after sending.
 */
public class Contact24Activity extends BaseGminyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact24);

		ImageView crestImage = (ImageView) findViewById(R.id.crest);
		setCrest(crestImage);
		TextView header = (TextView) findViewById(R.id.top_header_text);
		header.setText(R.string.contact24);
		// setupUser may log the user in silently from the stored e-mail and password before the
		// icon's listener is chosen.
		setupUser(this, (ImageView) findViewById(R.id.session));

		// One listener per form, shared by the label and its icon below, so both views of a pair
		// always open the same screen.
		View.OnClickListener placeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Contact24Activity.this, Contact24PlaceActivity.class));
			}
		};
		View.OnClickListener newsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Contact24Activity.this, Contact24NewsActivity.class));
			}
		};
		View.OnClickListener eventListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Contact24Activity.this, Contact24EventActivity.class));
			}
		};
		findViewById(R.id.contact_place).setOnClickListener(placeListener);
		findViewById(R.id.contact_place_icon).setOnClickListener(placeListener);
		findViewById(R.id.contact_news).setOnClickListener(newsListener);
		findViewById(R.id.contact_news_icon).setOnClickListener(newsListener);
		findViewById(R.id.contact_event).setOnClickListener(eventListener);
		findViewById(R.id.contact_event_icon).setOnClickListener(eventListener);
	}
}
