/*
 * Shows the mapcodes for a coordinate passed in the launching intent as a column of text rows,
 * under a header naming the location. It encodes the coordinate with MapCoder, splits each result
 * of the form code/territory number, and turns the number into a territory prefix through Ccoder.
 * Rows and header are inserted at child index 1 of the layout container, and the header is added
 * last, so it ends up above the rows.
 */
package com.obsatro.mapcode.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mapcode.Helpers.Ccoder;
import com.obsatro.mapcode.Helpers.MapCoder;
import com.obsatro.mapcode.R;

import java.util.ArrayList;

public class AlternativesActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alternatives);
		Bundle extras = getIntent().getExtras();
		Coordinates coordinates = null;
		// Both extras must be present; otherwise coordinates stay null and only the inflated
		// layout is shown.
		if (extras.get("lat") != null && extras.get("lon")!= null){
			coordinates = new Coordinates(extras.getDouble("lat"),extras.getDouble("lon")) ;
		}
		String location = extras.getString("location");

		if (coordinates != null) {
			final MapCoder mapCoder = new MapCoder(this);
			ArrayList<String> mapCodesResultList = null;
			int max_ccode = Ccoder.max_ccode();
			// Each pass assigns a new list, so the list displayed below is the one returned for
			// ccode equal to max_ccode; the fourth argument is true for every ccode above 0.
			for (int ccode =  0; ccode <= max_ccode; ccode++) {
				mapCodesResultList = mapCoder.master_encode(coordinates.latitude, coordinates.longitude, ccode, (ccode > 0), false, false);
			}

			if(mapCodesResultList==null){
				return;
			}

			int listSize = mapCodesResultList.size();

			final LinearLayout list = (LinearLayout) findViewById(R.id.alternative_content);


			// Walking backwards while inserting each row at index 1 keeps the list's order, e.g.
			// entries a, b, c are inserted as c, b, a and read a, b, c. Index 1 needs a child
			// already at index 0 in the layout.
			for (int counter = listSize-1; counter>=0; counter--) {
				String result = mapCodesResultList.get(counter);

				// Each entry holds the mapcode, a slash, then the territory number.
				String[] parts = result.split("/");
				String mapCode = parts[0];
				String isoCode = Ccoder.ccode2iso(Integer.parseInt(parts[1]), 2);
				final TextView alt = new TextView(this);
				ViewGroup.LayoutParams ps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				alt.setLayoutParams(ps);
				alt.setGravity(Gravity.CENTER_HORIZONTAL);
				// A territory that maps to "AAA" is shown without a prefix, so the text starts
				// with a space.
				if (isoCode.equals("AAA"))isoCode = "";
				alt.setText(isoCode + " "+ mapCode);
				alt.setTextSize(22);
				list.addView(alt, 1);

			}

			final TextView alt = new TextView(this);
			ViewGroup.LayoutParams ps = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			alt.setLayoutParams(ps);
			alt.setGravity(Gravity.CENTER_HORIZONTAL);
			alt.setTextSize(18);
			alt.setBackgroundColor(Color.BLACK);
			alt.setTextColor(Color.WHITE);
			// AddressFragment passes its current mapcode under "location", and the extra may be
			// missing.
			if (location != null){


				alt.setText("Alternatives for : "+location);
			}
			else{
				alt.setText("Alternatives");
			}
			list.addView(alt, 1);

		}
	}
}
