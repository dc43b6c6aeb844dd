/*
 * Shows a place's name and contact text from the "name" and "contact" extras, with phone numbers
 * in the contact text turned into tappable links.
 */
package pl.cyralia.ms.activities;

import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.cyralia.ms.rytwiany.R;

public class PlaceContactActivity extends BaseGminyActivity {
	String name;
	String contact;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.place_contact_details);
		
		ImageView crestImage = (ImageView) findViewById( R.id.crest );
		this.setCrest(crestImage);
		
		Bundle bundle = this.getIntent().getExtras();
		// If the intent has no extras, the exception is logged and both fields stay null, leaving
		// the header and description empty.
		try {
			this.name = bundle.getString("name");
			this.contact = bundle.getString("contact");
		}catch (Exception e) {
			e.printStackTrace();
		}

		TextView t = (TextView)this.findViewById(R.id.top_header_text);
		t.setText(R.string.place_contact);

		this.setupUser( this, (ImageView) this.findViewById(R.id.session) );
		Button subHeader = (Button) this.findViewById(R.id.header);
		subHeader.setText(name);

		TextView description = (TextView) this.findViewById(R.id.description);
		description.setText(contact);

		// Only phone numbers are linked; e-mail addresses and web addresses stay plain text.
		Linkify.addLinks(description, Linkify.PHONE_NUMBERS);

	}
}
