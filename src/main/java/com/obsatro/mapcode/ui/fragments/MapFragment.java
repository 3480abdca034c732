/*
 * A map screen that works out the mapcodes of the map centre. After the map has been still for one
 * second, or after a programmatic recentre, scrollTimer encodes the centre with MapCoder, builds a
 * territory list for the spinner and a list of mapcode items, and passes the centre to the address
 * fragment. Choosing a territory shows that territory's shortest mapcode, and tapping the code
 * opens the location through a geo: intent. The last chosen territory code is kept in the
 * activity's private preferences under "lastcCodeSelected", and a splash logo fades out three
 * seconds after the view is created or as soon as it is tapped.
 */
package com.obsatro.mapcode.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsatro.lbs.sdk.TTMapListener;
import com.obsatro.lbs.sdk.TTMapView;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mapcode.Helpers.Ccoder;
import com.obsatro.mapcode.Helpers.MapCoder;
import com.obsatro.mapcode.Helpers.MapcodeTerritories;
import com.obsatro.mapcode.R;
import com.obsatro.mapcode.ui.MainActivity;
import com.obsatro.mapcode.ui.widgets.ChevronLocationMarker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapFragment extends Fragment implements Animation.AnimationListener {
	
	/**
	 * Territory code used as the whole-world entry. It is never saved as the last selection, is
	 * shown by name alone, and is always appended as the final spinner item.
	 */
	static final int CCODE_EARTH = 540;
	/**
	 * One-shot request: onCreateView centres on it at zoom 16, then sets it back to null so the
	 * next view creation ignores it.
	 */
	public static Coordinates initialCoordinates;
	private MapCoder mMapCoder;
	private Activity mActivity;
	private TTMapView mMapView;
	private LinearLayout m_mp_cnt_mapcodes;
	private View m_mp_cnt_curent_location;
	private ViewGroup m_mp_cnt_iso_spinner;
	private ChevronLocationMarker mLocationMarker;
	private Spinner mIsoSpinner;
	/**
	 * Filled by scrollTimer.onFinish. Spinner positions index this same list, because it is the
	 * list handed to the adapter.
	 */
	private List<MapTerritoryItem> mTerritoriesList;
	private List<MapCodeItem> mMapCodesList;
	private FrameLayout splashScreen;
	private Handler handler;
	/**
	 * Used to turn the 10 dp gap between mapcode boxes into pixels.
	 */
	private float mScreenDensity;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so mActivity is already set when MapCoder is built from
		// it.
		mActivity = activity;

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMapCoder = new MapCoder(mActivity);
		mScreenDensity = getResources().getDisplayMetrics().density;

	}
	/**
	 * Call only after onCreateView has created mMapView. A zoom of 0 or less keeps the current
	 * zoom, and starting the timer recomputes the mapcodes one second later.
	 */
	public void updateMapCenter(double lat, double lon, int zoom){
		// Zoom first: setMapZoom keeps the centre only to a pixel of the old zoom level.
		if (zoom > 0){
			mMapView.setMapZoom(zoom);
		}
		mMapView.setMapCenter(lat, lon);
		scrollTimer.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		handler = new Handler();
		View view = inflater.inflate(R.layout.fragment_map, container, false);

		splashScreen = (FrameLayout) view.findViewById(R.id.splashscreen);
		m_mp_cnt_mapcodes = (LinearLayout) view.findViewById(R.id.mp_cnt_mapcodes);
		m_mp_cnt_curent_location = view.findViewById(R.id.mp_cnt_curent_location);
		m_mp_cnt_curent_location.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
				if (mMapView != null){
					// Both positions are scaled by 10000 and truncated to int, so the map
					// recentres only when they differ at the fourth decimal. For example, 52.37654
					// and 52.37651 both give 523765, so nothing happens.
					if (mLocationMarker != null 
						&& mLocationMarker.getLocation() != null
						&& (
							((int)(mLocationMarker.getLocation().latitude * 10000)) != ((int)(mMapView.getMapCenter().latitude * 10000)) ||
							((int)(mLocationMarker.getLocation().longitude * 10000)) != ((int)(mMapView.getMapCenter().longitude * 10000))
						)) {
						mMapView.setMapZoom(17);
						mMapView.setMapCenter(mLocationMarker.getLocation());
						// Cancelling before starting restarts the full one-second countdown. Both
						// containers stay hidden until fresh results arrive.
						scrollTimer.cancel();
						scrollTimer.start();
						m_mp_cnt_iso_spinner.setVisibility(View.INVISIBLE);
						m_mp_cnt_mapcodes.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		m_mp_cnt_iso_spinner = (ViewGroup) view.findViewById(R.id.mp_cnt_iso_spinner);
		mIsoSpinner = (Spinner) view.findViewById(R.id.mp_iso_spinner);
		mIsoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MapTerritoryItem mapTerritoryItem = mTerritoriesList.get(position);
				// The Earth entry is not saved, so the preference keeps the last real territory.
				if (mapTerritoryItem.cCode != CCODE_EARTH){
					 /*
					  * Update the last selected territory in the sharedPreferences
					  * */
					SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
					editor.putInt("lastcCodeSelected", mapTerritoryItem.cCode);
					editor.commit();
				}
				
				//Refresh the mapCodes.
				/*
				 * Search the mapCodes list and filter by the selected cCode
				 * */
				MapCodeItem mapCodeItemShortest = null;
				// Keeps the first item with the fewest characters, because the comparison is
				// strict. The list is copied from a HashSet, so which of two equal-length codes
				// wins depends on the set's iteration order.
				for (MapCodeItem mapCodeItem: mMapCodesList){
					if (mapCodeItem.cCode == mapTerritoryItem.cCode){
						if (mapCodeItemShortest == null) {
							mapCodeItemShortest = mapCodeItem;
						}else if (mapCodeItem.mapCode.length() < mapCodeItemShortest.mapCode.length()){
							mapCodeItemShortest = mapCodeItem;
						}
					}
				}
				
				List<MapCodeItem> mapCodesList = new ArrayList<MapCodeItem>();
				mapCodesList.add(mapCodeItemShortest);
				populateMapCodes(mapCodesList);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});

		// The map view outlives each fragment view. On a later onCreateView it is taken out of the
		// old layout's FrameLayout, because a view can have only one parent and the addView below
		// would otherwise throw.
		if ( mMapView == null ){
			mMapView = new TTMapView(mActivity);
			mMapView.setClustering(false);
			// Only onScroll does any work. The other callbacks are empty, and the boolean ones
			// return false.
			mMapView.setListener(new TTMapListener(){

				@Override
				public void onDoubleTap(Coordinates coordinates) {

				}

				@Override
				public void onLocationChanged(double latitude, double longitude) {

				}

				@Override
				public void onLongPress(Coordinates coordinates) {

				}

				@Override
				public boolean onMapMove() {
					return false;
				}

				@Override
				public boolean onMapTouched(MotionEvent event, Point point) {
					return false;
				}

				@Override
				public boolean onMapZoom() {
					return false;
				}

				@Override
				public void onScroll() {
					/*
					 *  Restart the timer that recomputes the mapcodes of the map center
					 *  once the user stops scrolling the map.
					 * */
					scrollTimer.cancel();				
					scrollTimer.start();
					// Stale results are hidden while the map moves. They reappear when onFinish
					// repopulates the spinner.
					m_mp_cnt_iso_spinner.setVisibility(View.INVISIBLE);
					m_mp_cnt_mapcodes.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onSingleTap(Coordinates coordinates) {

				}

				@Override
				public View trafficBalloonCallback(TrafficPoi incident,
						SDKUtils.PointDouble offset) {
					return null;
				}

				@Override
				public void trafficBalloonTap(TrafficPoi incident) {

				}

				@Override
				public Drawable trafficIconCallBack(TrafficPoi incident) {
					return null;
				}

				@Override
				public void trafficIncidentTap(TrafficPoi incident) {

				}

			});
		}else{
			((FrameLayout)mMapView.getParent()).removeView(mMapView);
		}

		// A new marker is made for each view creation and attached to the retained map view.
		mLocationMarker = new ChevronLocationMarker(mActivity, mMapView);
		mMapView.setLocationMarker(mLocationMarker);

		if (initialCoordinates != null){
			mMapView.setMapZoom(16);
			mMapView.setMapCenter(initialCoordinates);
			scrollTimer.start();
			initialCoordinates = null;
		}

		FrameLayout parentView = (FrameLayout) view.findViewById(R.id.mp_cnt_map);
		parentView.addView(mMapView);
		/*
		 * onClick listenerns for the on map zoom buttons
		 * */
		view.findViewById(R.id.zoomIn).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
				if (mMapView != null){
					mMapView.zoomIn(false);
				}
			}
		});
		view.findViewById(R.id.zoomOut).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View button) {
				if (mMapView != null){
					mMapView.zoomOut(false);
				}
			}
		});

		// Fades the splash after 3000 ms. logoClick and onDestroy both remove this pending post.
		handler.postDelayed(makeLogoDisappear, 3000);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// GPS location display and the compass run only while the fragment is resumed, paired with
		// onPause.
		mMapView.setShowGPSLocation(true);
		mLocationMarker.enableCompass();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.setShowGPSLocation(false);
		mLocationMarker.disableCompass();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mMapView.trimCache();
		mLocationMarker.removeParent();
		// Nothing pending may reach the views of a destroyed fragment.
		scrollTimer.cancel();
		handler.removeCallbacks(makeLogoDisappear);
	}
	/**
	 * Equality uses isoCode and cCode, while the hash uses isoCode alone. Equal items therefore
	 * hash alike, but isoCode must be non-null before the item goes into a HashSet. toString gives
	 * "XX Name" for a territory, or just the name for Earth.
	 */
	private class MapTerritoryItem{
		String territory;
		String isoCode;
		int cCode;
		@Override
		public String toString(){
			if (cCode ==  CCODE_EARTH){
				return territory;
			}else{
				return new StringBuilder(String.valueOf(isoCode)).append(" ").append(territory).toString();
			}
		}
		
		@Override
		public boolean equals(Object object){
			return  (object instanceof MapTerritoryItem && 
					isoCode != null &&
					isoCode.equals(((MapTerritoryItem)object).isoCode) && 
					cCode == ((MapTerritoryItem)object).cCode);
		}
		
		@Override
		public int hashCode(){
			return isoCode.hashCode();
		}
	}
	/**
	 * Equal items also share the same toString text, which is what hashCode hashes, so the HashSet
	 * in onFinish drops duplicate results. Codes whose length is not 10 are shown with the ISO
	 * prefix, and 10-character codes are shown bare.
	 */
	private class MapCodeItem{
		String mapCode;
		String isoCode;
		int cCode;
		Coordinates coords;
		@Override
		public String toString(){
			if (mapCode != null && mapCode.length() != 10){
				return new StringBuilder(String.valueOf(isoCode)).append(" ").append(mapCode).toString();
			}else{
				return mapCode;
			}
		}
		
		@Override
		public boolean equals(Object object){
			return  (object instanceof MapCodeItem && 
					isoCode != null && 
					mapCode != null &&
					isoCode.equals(((MapCodeItem)object).isoCode) && 
					mapCode.equals(((MapCodeItem)object).mapCode) &&
					cCode == ((MapCodeItem)object).cCode);
		}
	
			
			@Override
		public int hashCode(){
			if (mapCode != null && mapCode.length() != 10){
				return new StringBuilder(String.valueOf(isoCode)).append(" ").append(mapCode).toString().hashCode();
			}else if (mapCode != null){
				return mapCode.hashCode();
			}
			return 0;
		}
	}
	
	/**
	 * Setting the adapter or a selection makes the spinner call onItemSelected, and that is what
	 * fills the mapcode container.
	 */
	private void populateTerritoriesSpinner(List<MapTerritoryItem> territoriesList) {
		ArrayAdapter<MapTerritoryItem> adapter = new ArrayAdapter<MapTerritoryItem>(mActivity, android.R.layout.simple_spinner_item, territoriesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mIsoSpinner.setAdapter(adapter);
		m_mp_cnt_iso_spinner.setVisibility(View.VISIBLE);
	
		/*
		 * Retrive the last territory selected by the user.
		 * */
		if (territoriesList != null && territoriesList.size() != 0){
			boolean found = false;
			// With nothing saved yet this reads 0, which matches only an item whose cCode is 0.
			int lastcCodeSelected = mActivity.getPreferences(Activity.MODE_PRIVATE).getInt("lastcCodeSelected", 0);
			
			int listSize = territoriesList.size();
			for (int i=0; i<listSize; i++){
				MapTerritoryItem mapTerritoryItem = territoriesList.get(i);
				if (mapTerritoryItem.cCode == lastcCodeSelected){
					mIsoSpinner.setSelection(i);
					return;
				}
			}
			
			// Reached only when no item matched, since a match returns early. The spinner stays at
			// position 0, and that item's code becomes the saved choice unless it is Earth.
			if (!found){
				SharedPreferences.Editor editor = mActivity.getPreferences(Activity.MODE_PRIVATE).edit();
				int ccode = territoriesList.get(0).cCode;
				if (ccode != CCODE_EARTH){
					editor.putInt("lastcCodeSelected", territoriesList.get(0).cCode);
					editor.commit();
				}
			}
		}
	}
	/*
	 * Once the map has been still for a second, recompute the mapcodes of the map center.
	 */
	private final CountDownTimer scrollTimer = new CountDownTimer(1000, 1000){
		@Override
		public void onFinish() {
			
			// Hands the centre and the saved territory to the fragment at index 1 of MainActivity,
			// when that fragment exists.
			Coordinates coordinates = mMapView.getMapCenter();
			MainActivity act = (MainActivity) mActivity;
			AddressFragment frg = (AddressFragment) act.getFragment(1);
			if (coordinates != null && frg != null){
				int lastcCodeSelected = mActivity.getPreferences(Activity.MODE_PRIVATE).getInt("lastcCodeSelected", 0);
				frg.initialize(coordinates.latitude, coordinates.longitude, lastcCodeSelected);
			}
			
			ArrayList<String> mapCodesResultList = null;
			int max_ccode = Ccoder.max_ccode();
			/* For all ccode's in the world. */
			for (int ccode=0;ccode <= max_ccode; ccode++) {
				// Each call replaces mapCodesResultList, so the parsing below sees only the list
				// returned for ccode equal to max_ccode.
				mapCodesResultList = mMapCoder.master_encode(coordinates.latitude, coordinates.longitude, ccode, (ccode > 0), false, false);
			}
			
			if (mapCodesResultList != null){
				
				Set<MapTerritoryItem> territoriesSet = new HashSet<MapTerritoryItem>();
				Set<MapCodeItem> mapCodesSet = new HashSet<MapCodeItem>();
				
				int listSize = mapCodesResultList.size();
				for (int i=0; i<listSize; i++){
					String result = mapCodesResultList.get(i);	
					// Each result has the form "code/ccode". For example, "X/7" gives mapCode "X"
					// and cCode 7, and the ISO name is looked up from 7.
					String[] parts = result.split("/");
					
					String mapCode = parts[0];
					int cCode = Integer.parseInt(parts[1]);
					String isoCode = Ccoder.ccode2iso(cCode, 2);
					// Earth results still become mapcode items but are kept out of the territory
					// set, so Earth is added only once, at the end.
					if (cCode != CCODE_EARTH){
						MapTerritoryItem mapTerritoryItem = new MapTerritoryItem();
						mapTerritoryItem.isoCode = isoCode;
						mapTerritoryItem.cCode = cCode;
						mapTerritoryItem.territory = MapcodeTerritories.fullname(cCode, false);
						territoriesSet.add(mapTerritoryItem);
					}
					
					MapCodeItem mapCodeItem = new MapCodeItem();
					mapCodeItem.isoCode = isoCode;
					mapCodeItem.cCode = cCode;
					mapCodeItem.mapCode = mapCode;
					mapCodeItem.coords = new Coordinates(coordinates.latitude, coordinates.longitude);
					mapCodesSet.add(mapCodeItem);
					
				}
				// Copying the sets drops duplicates, but the resulting order is whatever the
				// HashSet yields.
				mTerritoriesList = new ArrayList<MapTerritoryItem>(territoriesSet);
				mMapCodesList = new ArrayList<MapCodeItem>(mapCodesSet);
				
				/*
				 * Add earth option in the last position
				 * */
				MapTerritoryItem mapTerritoryItem = new MapTerritoryItem();
				mapTerritoryItem.isoCode = "AAA";
				mapTerritoryItem.cCode = CCODE_EARTH;
				mapTerritoryItem.territory = MapcodeTerritories.fullname(CCODE_EARTH, false);
				territoriesSet.add(mapTerritoryItem);
				
				// Appending at size() makes Earth the last spinner item.
				mTerritoriesList.add(mTerritoriesList.size(), mapTerritoryItem);

				populateTerritoriesSpinner(mTerritoriesList);
			}
		}
 
		@Override
		public void onTick(long millisUntilFinished) {
		}
		
	};
	 
	/*
	 * Create a TextView inside the mapcodes container, for each mapCode.
	 * */
	private void populateMapCodes(List<MapCodeItem> mapCodesList) {
		// Old entries are cleared first, so repeated selections do not stack up views.
		m_mp_cnt_mapcodes.removeAllViews();
		m_mp_cnt_mapcodes.setVisibility(View.VISIBLE);
		for (MapCodeItem mapCode: mapCodesList){
			TextView mapCodeTextView = new TextView(mActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mapCodeTextView.setLayoutParams(params);
			mapCodeTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mapCodeTextView.setText(mapCode.toString());
			mapCodeTextView.setTextSize(22);
			// The tag carries the item to the shared click listener, which reads the coordinates
			// back from it.
			mapCodeTextView.setTag(mapCode);
			/*
			 *  Create onClick listener to navigate to that point when press on the mapCode.
			 * */
			View.OnClickListener mc_listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MapCodeItem mapCode = (MapCodeItem) v.getTag();
					if (mapCode != null && mapCode.coords != null){
						// Builds a URI such as "geo:52.1,4.3" from the map centre captured when
						// the code was computed.
						Intent intent = new Intent(Intent.ACTION_VIEW, 
								Uri.parse("geo:"+mapCode.coords.latitude+","+mapCode.coords.longitude));
								startActivity(intent);
					}
				}
			};
			mapCodeTextView.setOnClickListener(mc_listener);
			
			FrameLayout frameLayout=new FrameLayout(mActivity);
			frameLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
			frameLayout.addView(mapCodeTextView);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A top margin of 10 dp, for example 20 px at density 2.0.
			layoutParams.setMargins(0, (int)(10*mScreenDensity), 0, 0);
			m_mp_cnt_mapcodes.addView(frameLayout, layoutParams); 
			
		}
	}
	/*
	 * Fades out the splash screen logo.
	 * */
	private Runnable makeLogoDisappear = new Runnable(){

		@Override
		public void run() {
			
			// Fades out over 700 ms with deceleration. Listening to this fragment lets
			// onAnimationEnd hide the splash afterwards.
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setDuration(700);
			fadeOut.setAnimationListener(MapFragment.this);
			splashScreen.startAnimation(fadeOut);
		}
	};
	
	/*
	 * Action to remove the logo when touched.
	 */
	public void logoClick(View v){
		// Removing the delayed post stops a second fade from starting after the one run here.
		handler.removeCallbacks(makeLogoDisappear);
		makeLogoDisappear.run();
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Without this the splash would return to full opacity once the animation ends, since the
		// animation does not persist its final alpha.
		splashScreen.setVisibility(View.GONE);
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}


	@Override
	public void onAnimationStart(Animation animation) {
		
	}
}
