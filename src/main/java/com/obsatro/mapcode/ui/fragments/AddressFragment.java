/*
 * Lets the user type a mapcode, a latitude,longitude pair or an address, and shows the resolved
 * coordinates, address and mapcode. checkInput classifies the text: mapcodes are decoded locally
 * with MapCoder, coordinates are parsed, and anything else goes to the asynchronous Geocoder,
 * whose answer arrives in handleGeocode. Both local paths call initialize, which starts a reverse
 * geocode and fills the mapcode button; handleReverseGeocode then fills in the address and
 * re-encodes for a territory. currentCoords and currentMapCode, set along these paths, feed the
 * show-in-map, alternatives and launch buttons. The last territory chosen is kept in activity
 * preferences under "lastcCodeSelected".
 */
package com.obsatro.mapcode.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obsatro.lbs.sdk.geolocation.GeocodeData;
import com.obsatro.lbs.sdk.geolocation.GeocodeListener;
import com.obsatro.lbs.sdk.geolocation.GeocodeOptionalParameters;
import com.obsatro.lbs.sdk.geolocation.Geocoder;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeData;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocodeListener;
import com.obsatro.lbs.sdk.geolocation.ReverseGeocoder;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mapcode.Helpers.Ccoder;
import com.obsatro.mapcode.Helpers.MapCoder;
import com.obsatro.mapcode.Helpers.Point;
import com.obsatro.mapcode.R;
import com.obsatro.mapcode.ui.AlternativesActivity;
import com.obsatro.mapcode.ui.MainActivity;

import java.util.ArrayList;
import java.util.Vector;

public class AddressFragment extends Fragment implements GeocodeListener, ReverseGeocodeListener
{
    /**
     * Set from getActivity in onCreateView; used for the MapCoder, the keyboard service and the
     * alternatives intent.
     */
    Context context;
    /**
     * Null until a lookup succeeds; the three action buttons ignore taps while it is null.
     */
    Coordinates currentCoords;
    /**
     * Bare mapcode without territory prefix, sent to AlternativesActivity as the "location" extra.
     */
    private String currentMapCode;
    /**
     * Read only in onCreateView, where a non-empty value prefills the search field.
     */
    String initAddress;
    /**
     * Read only in onCreateView, where a non-empty value becomes the mapcode button's text.
     */
    String initMapCode;
    MapCoder mMapCoder;
    View addressFragmentView;
    /**
     * Source of the preferences that remember the last territory, and cast to MainActivity in
     * showInMap.
     */
    private Activity mActivity;
    /**
     * Characters a coordinate entry may hold after upper-casing; any other character rules out the
     * coordinate path.
     */
    private String coordletters = "0123456789+-,.NE SW";
    /**
     * Characters allowed directly on both sides of a mapcode's dot.
     */
    private String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so mActivity is set by the time any listener or
        // callback reads it.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context=getActivity();

        // The coder is built on the first onCreateView only and reused when the view is recreated.
        if (mMapCoder == null){
            mMapCoder = new  MapCoder(context);
        }

        addressFragmentView =  inflater.inflate(R.layout.fragment_address,
                container, false);
        final EditText edittext = (EditText) addressFragmentView
                .findViewById(R.id.searchText);

        final TextView resultGeocode = (TextView) addressFragmentView.findViewById(R.id.resultGeocode);

        final Button mapCodeView = (Button) addressFragmentView.findViewById(R.id.mapCode);
        final TextView coordinatesLabel = (TextView) addressFragmentView.findViewById(R.id.coordinates_label);

        Button showInMap = (Button) addressFragmentView.findViewById(R.id.showInMap);

        // Every action button checks currentCoords first, so taps before a successful lookup do
        // nothing.
        View.OnClickListener showClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentCoords!=null){
                    showInMap();
                }
            }
        };
        showInMap.setOnClickListener(showClickListener);

        Button alternatives = (Button) addressFragmentView.findViewById(R.id.alternatives);

        View.OnClickListener alternativesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentCoords!=null){
                    launchAlternativesIntent(currentCoords.latitude,currentCoords.longitude,currentMapCode);
                }
            }
        };
        alternatives.setOnClickListener(alternativesClickListener);

        Button launchMapCode = (Button) addressFragmentView.findViewById(R.id.launch);

        View.OnClickListener launchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentCoords!= null)
                    launchMapIntent(currentCoords.latitude,currentCoords.longitude);
            }
        };



        launchMapCode.setOnClickListener(launchClickListener);


        // Null or empty initial values leave the views as the layout inflated them.
        if(initAddress !=null && initAddress.length()>0){
            edittext.setText(initAddress);
        }

        if(initMapCode !=null && initMapCode.length()>0){
            mapCodeView.setText(initMapCode);
        }

        // Only the ENTER key-down runs the lookup and consumes the event; key-up and every other
        // key return false, so the EditText handles them as usual.
        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ok = false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String text = edittext.getText().toString();
                    text = text.trim();

                    AddressFragment.this.checkInput(text, resultGeocode, coordinatesLabel);
                    // The keyboard is hidden after each lookup starts, whatever its outcome.
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);		      
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    ok = true;
                }
                // soft keyboard => confirm button on keyboard
                return ok;
            }
            private boolean isVowel(char left){
                return (left == 'a'|| left == 'e' ||left == 'i' ||left == 'o' ||left == 'u'||left == 'A'||left == 'E' ||left == 'I' ||left == 'O' ||left == 'U');
            }
        });
        return addressFragmentView;
    }



    /**
     * Tests the upper-cased text as a mapcode first, then as coordinates, then treats any
     * non-empty rest as an address; the return value is always false.
     */
    private boolean checkInput(String text, TextView resultGeocode, TextView coordinatesLabel){
        String s = text.toUpperCase();
        int len = s.length();
        boolean seemsMapcode = false;
        boolean seemsCoords = true;
        int p = s.indexOf('.');
        int i;
        // A mapcode needs exactly one dot, with at least two characters before it and one after,
        // e.g. "AB.C" has p = 2 and len = 4 and passes, while "A.BC" has p = 1 and fails.
        if (p >= 2 && p+1 < len && s.indexOf('.', p+1) < 0) {
            char cb = s.charAt(p-1);
            char ca = s.charAt(p+1);
            if (letters.indexOf(ca) >= 0 && letters.indexOf(cb) >= 0) { // dot in a mapcode
                seemsMapcode = true;
                // Besides letters and digits, spaces, hyphens and the dot are allowed anywhere;
                // any other character clears the flag.
                String lettersm = letters + " -.";
                for (i = 0; i < len; i++) {
                    if (lettersm.indexOf(s.charAt(i)) < 0) {
                        seemsMapcode = false;	// contains unallowed codes
                        break;
                    }
                }
            }
        }
        // This test runs even when the text looks like a mapcode, and the mapcode branch wins,
        // e.g. "12.34" fits both and is decoded as a mapcode.
        for (i = 0; i < len; i++) {
            int c = s.charAt(i);
            if (coordletters.indexOf(c) < 0) {	// not a possible coordinate
                seemsCoords = false;
                break;
            }
        }

        if (seemsMapcode) {
            String mapcode = null;
            int ccode = -1;
            // For text like "XXX AB.CD" the part before the last space is tried as a territory; a
            // non-negative result is saved as the last selection and only the part after the space
            // is decoded.
            int sp = s.trim().lastIndexOf(' ');
            if (sp >= 0) {
                int prefixCcode = Ccoder.iso2ccode( s.substring(0,sp), 0);
                if (prefixCcode >= 0) {
                    ccode = prefixCcode;
                    SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putInt("lastcCodeSelected", ccode);
                    editor.commit();
                    mapcode = s.substring(sp+1).trim();
                }
            }
            // Without a recognised prefix the territory saved last, or 0 if none, is used and the
            // whole text is decoded.
            if (ccode < 0) {
                ccode = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("lastcCodeSelected", 0); // last selected
            }
            if (mapcode == null) {
                mapcode = s.trim();
            }
            // The decoded point is in millionths of a degree, y latitude and x longitude, e.g. y =
            // 52376000 gives 52.376; initialize then rewrites the same label.
            Point value = mMapCoder.master_decode(mapcode, ccode);
            if (value.isDefined()) {
                coordinatesLabel.setText(String.format("(%f , %f)",(float)value.y/1000000.0,(float)value.x/1000000.0));
                initialize(value.y/1000000f, value.x/1000000f, MapFragment.CCODE_EARTH);
            }
            else {
                // TODO: give the appropriate error message
                resultGeocode.setText(R.string.result_undefined);
            }
        }
        else if (seemsCoords) {
            // Only the first comma splits, so "52.37, 4.89" gives lat 52.37 and lon 4.89. Anything
            // Double.parseDouble rejects, hemisphere letters included, is reported as undefined.
            int commaPosition = s.indexOf(',');
            // Without a comma nothing is shown and no state changes.
            if(commaPosition>=0) {
                String left = s.substring(0, commaPosition);
                String right = s.substring(commaPosition+1);
                left = left.trim();
                right = right.trim();
                double lat;
                double lon;
                try{
                    lat = Double.parseDouble(left);
                    lon = Double.parseDouble(right);
                    initialize(lat, lon, MapFragment.CCODE_EARTH);
                } catch(NumberFormatException nfe){
                    resultGeocode.setText(R.string.result_undefined);
                }
            }
        }
        // otherwise an address for geocoding
        else if (s.length() > 0) {
            // The answer arrives later in handleGeocode; "searching" stays on screen until then.
            GeocodeOptionalParameters params = new GeocodeOptionalParameters();
            Geocoder.geocode(s, params, this, null);
            resultGeocode.setText(R.string.searching);
        }
        return false;
    }



    /**
     * Puts the first result whose territory is not "AAA" on the mapcode button with its prefix and
     * returns the bare code. If every result is "AAA" the button keeps its text and the last
     * result's code is returned; no results give an empty string.
     */
    private String updateButtonMapCode(double latitude, double longitude, int ccode){
        ArrayList<String> mapCodes;
        // Territory 0 is encoded against CCODE_EARTH; any other territory with its own number and
        // a different last flag.
        if(ccode == 0){
            mapCodes =  mMapCoder.master_encode(latitude, longitude, MapFragment.CCODE_EARTH, false, true, true);
        } else {
            mapCodes =  mMapCoder.master_encode(latitude, longitude, ccode, false, true, false);
        }
        // A point outside the given territory gets its code in the territory it is in.
        if (mapCodes.isEmpty()) {
            mapCodes =  mMapCoder.master_encode(latitude, longitude, MapFragment.CCODE_EARTH, false, true, true);
        }

        if(mapCodes!=null&& mapCodes.size()>0){
            Button mapCode = (Button) addressFragmentView.findViewById(R.id.mapCode);
            String s = "";
            for(int counter = 0; counter<mapCodes.size();counter++) {

                String result = mapCodes.get(counter);
                String[] parts = result.split("/");

                // Each entry holds the code and the territory number, split at the slash;
                // ccode2iso turns the number into the prefix.
                String isoCode = Ccoder.ccode2iso(Integer.parseInt(parts[1]), 2);
                if (!isoCode.equals("AAA")){
                    mapCode.setText(isoCode+" "+parts[0]);
                    return parts[0];
                }
                s = parts[0];
            }
            return s;
        }
        return "";
    }



    @Override
    public void handleGeocode(Vector<GeocodeData> geocodeData, Object obj) {
        // Uses only the first match: shows its address, finds the territory from its ISO3 country
        // and stores its coordinates and code for the buttons. No reverse geocode follows, and the
        // coordinates label is left unchanged.
        TextView resultGeocode = (TextView)addressFragmentView.findViewById(R.id.resultGeocode);
        if(geocodeData!= null && geocodeData.size()>0){
            GeocodeData data = geocodeData.get(0);
            String value = data.formattedAddress;
            resultGeocode.setText(value);
            String iso =data.countryISO3;
            // Without an ISO3 country, ccode 0 selects the encoding branch that passes CCODE_EARTH.
            int ccode = 0;
            if (iso != null){
                ccode = Ccoder.iso2ccode(iso, 0);
            }
            String myCode = updateButtonMapCode(data.latitude,  data.longitude, ccode);

            currentCoords = new Coordinates(data.latitude,data.longitude);
            currentMapCode = myCode;
        }
        else{
            resultGeocode.setText(R.string.notfound);

        }
    }





    /**
     * Does nothing before the view exists. Otherwise records the point, shows it, starts a reverse
     * geocode and fills the mapcode button; currentMapCode is left for handleReverseGeocode to
     * set.
     */
    public void initialize(double lat, double lon, int ccode){


        if(addressFragmentView!= null){

            currentCoords =new Coordinates(lat, lon);
            TextView coordinatesLabel = (TextView) addressFragmentView.findViewById(R.id.coordinates_label);
            coordinatesLabel.setText(String.format("(%f , %f)", lat, lon));
            // The copy passed as the last argument returns as obj in handleReverseGeocode, so the
            // answer is tied to this point even if currentCoords changes meanwhile.
            ReverseGeocoder.reverseGeocode(currentCoords,null,this,new Coordinates(currentCoords.latitude, currentCoords.longitude));
            updateButtonMapCode(lat,lon, ccode);

        }
    }


    public void launchMapIntent(double lat, double lon){
        // The geo: URI with latitude then longitude is handed to whichever installed app handles
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:"+lat+","+lon));
        startActivity(intent);
    }

    /**
     * Assumes the host is MainActivity with the map fragment at page 0; it centres the map at zoom
     * 16, then switches to that page.
     */
    public void showInMap(){
        MainActivity act = (MainActivity) mActivity;
        MapFragment frg= (MapFragment) act.getFragment(0);
        frg.updateMapCenter(currentCoords.latitude, currentCoords.longitude, 16);
        act.setPage(0);
    }

    public void launchAlternativesIntent(double lat, double lon, String location){
        // The bare mapcode goes out as "location", which AlternativesActivity shows in its header.
        Intent intent = new Intent(context, AlternativesActivity.class);
        intent.putExtra("lat",lat);
        intent.putExtra("lon", lon);
        intent.putExtra("location", location);
        startActivity(intent);
    }





    @Override
    public void handleReverseGeocode(Vector<ReverseGeocodeData> reverseGeocodeData, Object obj) {
        // obj is the Coordinates copy from initialize, so the point encoded is the one that was
        // requested.
        Coordinates original_coords = (Coordinates)obj;
        TextView resultGeocode = (TextView)addressFragmentView.findViewById(R.id.resultGeocode);
        if(reverseGeocodeData!= null && reverseGeocodeData.size()>0){
            ReverseGeocodeData data = reverseGeocodeData.get(0);
            String value = data.formattedAddress;
            resultGeocode.setText(value);
            // The saved territory wins; only when it is 0 does the country from the reverse
            // geocode decide. If neither gives a non-zero territory, the button, currentCoords and
            // currentMapCode are left as they were.
            int ccode = mActivity.getPreferences(Context.MODE_PRIVATE).getInt("lastcCodeSelected", 0); // last selected;
            if (ccode == 0) {
                String iso = data.countryISO3;	// picked up from reverse geocode
                ccode = Ccoder.iso2ccode(iso, 0);
            }
            if (ccode != 0) {
                String myCode = updateButtonMapCode(original_coords.latitude,  original_coords.longitude, ccode);
                currentCoords = new Coordinates(original_coords.latitude,original_coords.longitude);
                currentMapCode = myCode;
            }
        }

        else{
            // With no address found only the coordinates label is refreshed; the earlier address
            // text stays.
            TextView coordinatesLabel = (TextView) addressFragmentView.findViewById(R.id.coordinates_label);
            coordinatesLabel.setText(String.format("(%f , %f)",original_coords.latitude,original_coords.longitude));
        }

    }

}
