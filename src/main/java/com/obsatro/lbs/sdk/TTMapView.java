/*
 * Shows a tiled map in Web Mercator: WGS84 coordinates become world pixels on a grid of 256-pixel
 * tiles, 2^zoom tiles per side, and mapPosition holds the world pixel at the view's top-left
 * corner. onDraw paints the visible tiles, then route layers, geometric layers, markers, clusters
 * and balloons, in that order, and moves each of them through a shared scale/rotation matrix built
 * from gestures. Touches go first to a GestureDetector for taps, long presses and flings; events
 * it does not consume drive panning, pinch zoom and two-finger rotation in onTouchEvent, and the
 * pinch switches the whole-number zoom when the scale passes 2.0 or drops below 1.0. Base and
 * traffic tiles come from two in-memory LRU caches of TileFetcher objects. Marker clusters are
 * rebuilt on zoom changes and batch marker changes. Inertial scrolls, delayed repaints and traffic
 * refreshes all run through one static Handler.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.obsatro.lbs.sdk.route.RouteData;
import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.lbs.sdk.util.CoordinatesBox;
import com.obsatro.lbs.sdk.util.SDKUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Listens to the location service for its own position. It also serves as the TTMarkerListener for
 * traffic incident markers and passes their taps and balloons on to the TTMapListener, with the
 * marker tag cast to TrafficPoi.
 */
public class TTMapView extends RelativeLayout implements LocationListener,
		TTMarkerListener {

	/**
	 * Hard zoom limits. setMinMaxZoomLevels clamps the configurable minZoom and maxZoom to this
	 * range.
	 */
	public static final int MINIMUM_ZOOMLEVEL = 3;
	public static final int MAXIMUM_ZOOMLEVEL = 18;
	private GestureDetector mGestureDetector;

	static boolean DEBUG = false;
	/**
	 * API levels below 12 count as older devices, which start with the smaller initial cache size.
	 */
	static final boolean OLD_ANDROID = Build.VERSION.SDK_INT < 12;

	// Cache size - older devices has less memory so the cache sizes has to be
	// smaller
	private static int CACHE_SIZE = OLD_ANDROID ? 12 : 24;

	// Parallel download of resources
	private static boolean useParallelDownloader = true;

	// reusable data
	private static float[] reusableArray = new float[9];

	// Alternative database
	private SQLiteDatabase alternativeDB;

	// Size of the view
	private Point viewSize = new Point(0, 0);

	// Reusable objects
	private Paint paint = new Paint(); // General use paint object
	/**
	 * Reset before each tile, marker, cluster and balloon is drawn: first translated to the item's
	 * screen offset, then multiplied by the gesture matrix.
	 */
	private Matrix drawMatrix = new Matrix(); // Used to draw tiles

	// Limits
	private int minZoom = MINIMUM_ZOOMLEVEL;
	private int maxZoom = MAXIMUM_ZOOMLEVEL;
	/**
	 * Every coordinate/pixel conversion, the tile grid and the cache sizing depend on this value.
	 */
	private int tileSize = 256;

	/**
	 * When false, processClusters makes all user markers visible again and builds no clusters.
	 */
	private boolean clustersAllowed = true;

	// Alternative map source (asset name)
	private String alternativeMapSource;

	// Size of the map
	private Point mapSize = new Point(0, 0);

	// Location on the map
	private Point mapPosition = new Point(0, 0);

	/**
	 * Gates the pinch-zoom step in onTouchEvent and the zoom triggered by a double tap.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * When false, onTouchEvent ignores every touch, taps included.
	 */
	private boolean moveEnabled = true;
	

	// Cache
	protected final class MemoryTileCache {

		/**
		 * Tile names in access order. The head is the least recently used and is evicted first.
		 */
		private ConcurrentLinkedQueue<String> queue;
		/**
		 * The fetchers stored under their tile names. The size of this map is compared with
		 * CACHE_SIZE to decide when to evict.
		 */
		private ConcurrentHashMap<String, TileFetcher> map;

		/**
		 * Disposed fetchers kept for reuse, so a cache miss can reconfigure an old object instead
		 * of building a new one.
		 */
		private ArrayList<TileFetcher> pool;

		public MemoryTileCache() {
			super();
			queue = new ConcurrentLinkedQueue<String>();
			// Uses the shared static CACHE_SIZE as its initial capacity, with a concurrency level
			// of 16.
			map = new ConcurrentHashMap<String, TileFetcher>(CACHE_SIZE, 0.75f,
					16);
			pool = new ArrayList<TileFetcher>();
		}

		/**
		 * Evicts the least recently used entry once the map holds CACHE_SIZE entries, and puts the
		 * disposed fetcher into the pool. The size check runs before the name is looked up, so a
		 * put at capacity evicts even when it only replaces an existing name.
		 */
		public void put(int x, int y, int z, TileFetcher image) {
			if (map.size() >= CACHE_SIZE) {
				String head = queue.poll();
				TileFetcher tf = map.remove(head);
				if (tf != null) {
					tf.dispose();
					pool.add(tf);
				}
			}
			String tileName = TTCache.getName(x, y, z);
			map.put(tileName, image);
			// Removing the name first leaves exactly one copy of it in the queue, at the tail, as
			// the most recently used.
			queue.remove(tileName);
			queue.add(tileName);

		}

		/**
		 * A hit moves the name to the tail so it becomes the last to be evicted. A miss reuses a
		 * pooled fetcher if one exists, or creates a new one when the pool is empty, and caches
		 * it.
		 */
		public TileFetcher get(int x, int y, int z, String tileType) {
			String name = TTCache.getName(x, y, z);
			if (queue.remove(name))
				queue.add(name);
			TileFetcher tf = map.get(name);
			if (tf == null) {
				if (pool.size() > 0) {
					// Takes the oldest pooled fetcher and points it at the new tile with config.
					tf = pool.remove(0);
					// On a miss the fetcher is configured and stored under the view's zoom field
					// rather than z. The callers in this view pass zoom as z, so the stored name
					// matches the one that was looked up.
					tf.config(x, y, zoom);
					put(x, y, zoom, tf);
				} else {
					// The fetcher receives both the view and this cache, along with the device
					// DPI.
					tf = new TileFetcher(getContext(), tileType, x, y, zoom,
							TTMapView.this, this, currentDPI);
					put(x, y, zoom, tf);
				}
			}
			return tf;
		}

		/**
		 * Drops a single tile and recycles its fetcher. paintTile uses this after a load error, so
		 * the next get starts that tile again.
		 */
		public void remove(int x, int y, int z) {
			String name = TTCache.getName(x, y, z);
			queue.remove(name);
			TileFetcher tf = map.remove(name);
			if (tf != null) {
				tf.dispose();
				pool.add(tf);
			}
		}

		public int getSize() {
			return map.size();
		}

		/**
		 * Disposes every cached fetcher into the pool. The map is locked while its values are
		 * walked; the queue is cleared afterwards.
		 */
		public void purge() {
			if (DEBUG)
				Log.d("TileCache", "Purging Cache");
			synchronized (map) {
				for (TileFetcher tf : map.values()) {
					tf.dispose();
					pool.add(tf);
				}
				map.clear();
			}
			queue.clear();
		}

		/**
		 * Enforces a minimum of 9 entries, a 3x3 tile block. The limit that put checks is still
		 * the static CACHE_SIZE, so this call only replaces the map and sets its initial capacity.
		 */
		public void resize(int resize) {
			if (resize < 9)
				resize = 9;
			// The purge runs first, so the old map's fetchers reach the pool before that map is
			// dropped.
			purge();
			map = new ConcurrentHashMap<String, TileFetcher>(resize, 0.75f, 16);
		}

	}

	// Map cache for base tiles
	private MemoryTileCache mapTileCache = new MemoryTileCache();

	// Map cache for traffic tiles
	private MemoryTileCache trafficTileCache = new MemoryTileCache();

	// Reusable points
	private Point reusablePoint = new Point();
	/**
	 * Holds the pinch midpoint, or the single finger's position, while a gesture runs.
	 */
	private Point midPoint = new Point();
	/**
	 * Screen point where the current pan or pinch started. It is null between a finger lift and
	 * the next down, and panning stops while it is null.
	 */
	private Point start = new Point();
	
	/**
	 * Hit-test rectangle for taps: first the marker's screen rectangle, then its balloon's.
	 */
	private Rect reusableRect = new Rect();
	private Rect otherReusableRect = new Rect();


	// DPI of the device
	private int currentDPI;


	// Current zoom.
	private int zoom;
	// Rotation
	private int currentRotation;

	// Initial rotation position
	private int initialRotation;

	// Current zoom Scale
	private float currentZoomScale = 1.0f;

	// Flag to signal when the map shows traffic information
	private boolean traffic = false;

	// Flag to signal if the view is following the user position
	private boolean followMe = false;

	// Flag to signal if we show the location position
	private boolean showGPSLocation = false;

	// Listener for map events
	private TTMapListener listener;

	// Locations and map markers
	private ArrayList<TTMarker> mapMarkers = new ArrayList<TTMarker>();
	/**
	 * Rebuilt from scratch each time processClusters runs, and drawn after the markers.
	 */
	private ArrayList<TTCluster> clusters = new ArrayList<TTCluster>();

	// Location marker
	private TTMarker gpsLocationMarker;

	// Markers to signal traffic incidents
	private ArrayList<TTMarker> trafficIncidents;

	// Flag to signal target visibility
	private boolean isLocationMarkerVisible = false;

	// Minimum distance (in pixels) to attempt to cluster two points
	private int min_cluster_distance = 50;

	// Geometric layers
	private ArrayList<TTGeometricLayer> geometricLayers;

	// Route based layers
	private ArrayList<TTRouteLayer> routes;

	// Canvas busy flag
	private boolean isCanvasBusy;

	// {@link android.location.LocationManager}
	private LocationManager locationManager;

	// Context of the View
	private Context currentContext;

	// Matrix - contains the scale/rotation modifications to the map
	private Matrix matrix = new Matrix();
	/**
	 * When false, opening a balloon by tapping its marker first closes all other balloons.
	 */
	private boolean allowToShowMoreThanOneBalloonAtTheSameTime;
	/**
	 * Enables two-finger rotation of the gesture matrix in onTouchEvent.
	 */
	private boolean rotationEnabled;

	// Traffic Updater
	private Runnable trafficUpdaterRunnable = new Runnable() {
		// Cancels any running refresh before starting a new one, so at most one TrafficUpdaterTask
		// started here is active.
		@Override
		public void run() {
			if (trafficTask != null)
				trafficTask.cancel();
			trafficTask = new TrafficUpdaterTask(TTMapView.this);
			trafficTask.start();
		}

	};

	/**
	 * Updated with the wall-clock time on each pan step.
	 */
	long currentDeltaTime = 0;
	/**
	 * Last pan offset, in unscaled pixels, relative to downPosition.
	 */
	Point previousMidPoint = new Point();
	/**
	 * mapPosition captured at the last finger down or zoom-level switch. Each move sets the
	 * position relative to this anchor, so rounding does not add up over many moves.
	 */
	private Point downPosition;

	// Coordinates for adjusting the bounding box
	private Coordinates topleftBound;
	/**
	 * Together with topleftBound, set from the CONFIG table of the alternative map database. They
	 * bound the map center while that source is active.
	 */
	private Coordinates bottomrightBound;

	private TrafficUpdaterTask trafficTask;

	// Coordinate used for adjusting
	private Coordinates adjustingCoordinates = new Coordinates();

	// Map Adjusting Runnable
	private Runnable mapAdjuster = new Runnable() {

		// Glides to the last coordinates that keepMapInTheAllowedBoundingBox computed, using the
		// default animation duration.
		@Override
		public void run() {
			animateTo(adjustingCoordinates.latitude,
					adjustingCoordinates.longitude);
		}

	};

	/**
	 * When set, paintTile applies this colour filter to every base tile and placeholder.
	 */
	private ColorMatrixColorFilter cmFilter = null;
	/**
	 * Non-null only until the first onSizeChanged. setMapCenter also updates it, so the first
	 * layout centers on the latest requested position.
	 */
	private Coordinates initialPosition;
	
	/**
	 * Pointer to the handler for multithread operations
	 */
	private static Handler handler;

	public int getTileSize() {
		return tileSize;
	}

	/**
	 * Trim the cache
	 */
	public void trimCache() {
		// Empties both tile caches. Their fetchers stay in the pools for reuse.
		mapTileCache.purge();
		trafficTileCache.purge();
	}

	/**
	 * Animate the map to a specific location in 900ms
	 * 
	 * @param lat
	 *            - latitude of the end position
	 * @param lon
	 *            - longitude of the end position
	 */
	public void animateTo(double lat, double lon) {
		// 900 ms is the duration used when the caller gives none.
		animateTo(lat, lon, 900);
	}

	/**
	 * Animate the map to a specific location
	 * 
	 * @param lat
	 *            - latitude of the end position
	 * @param lon
	 *            - longitude of the end position
	 * @param duration
	 *            - anitmation duration
	 */
	public void animateTo(double lat, double lon, int duration) {
		// Stops a running fling or scroll, so the new animation starts from the current position
		// instead of racing the old one.
		if (moveAnimator.isFlinging()) {
			moveAnimator.cancel();
			if (DEBUG)
				Log.d("MoveAnimator", "Cancelling from animateTo");

		}
		// The target's world pixel at the current zoom. The delta is measured from the current
		// view center to it. Example: with an 800x600 view at mapPosition (1000,2000), the center
		// is (1400,2300); a target at (1600,2500) gives a delta of (200,200).
		Point to = computePosition(lat, lon);
		int midx = viewSize.x / 2;
		int midy = viewSize.y / 2;
		Point delta = new Point(to.x - mapPosition.x - midx, to.y
				- mapPosition.y - midy);
		Point from = new Point(mapPosition.x + viewSize.x / 2, mapPosition.y
				+ viewSize.y / 2);
		// The duration is stored in the animator and also applies to later two-point starts.
		// Flings ignore it.
		moveAnimator.setDuration(duration);

		moveAnimator.start(from, delta);
	}

	/**
	 * Package-level route for adding child views. It calls the superclass directly because the
	 * public addView below always throws.
	 */
	protected void _addView(View view) {
		super.addView(view);
	}

	protected void _removeView(View view) {
		super.removeView(view);
	}

	/**
	 * Blocks outside code from adding children to the map. Internal code uses _addView and
	 * _removeView.
	 */
	public void addView(View view) {
		throw new RuntimeException("TTMapView: Never call 'addView' on this class");
	}

	public void removeView(View view) {
		throw new RuntimeException("TTMapView: Never call 'removeView' on this class");
	}

	/**
	 * TTMapView constructor
	 * 
	 * @param ctx
	 *            - The current context
	 */
	public TTMapView(Context ctx) {
		// Defaults to latitude 0, longitude 0 at zoom 4.
		this(ctx, 0, 0, 4);

	}

	/**
	 * Create the Map with a coordinate and a specific zoom level
	 * 
	 * @param context
	 *            - current Context
	 * @param coords
	 *            - center location
	 * @param zoom
	 *            - initial zoom
	 * 
	 */
	public TTMapView(Context context, Coordinates coords, int zoom) {
		this(context, coords.latitude, coords.longitude, zoom);
	}

	/**
	 * Create the Map with a coordinate and a specific zoom level
	 * 
	 * @param context
	 *            - current Context
	 * @param coords
	 *            - center location
	 * @param zoom
	 *            - initial zoom
	 * @param isHighDensityTiles
	 *            - ignored
	 */
	public TTMapView(Context context, Coordinates coords, int zoom,
			boolean isHighDensityTiles) {
		// isHighDensityTiles plays no part. This constructor behaves like the three-argument one.
		this(context, coords.latitude, coords.longitude, zoom);
	}

	/**
	 * Create the Map with a coordinate and a specific zoom level
	 * 
	 * @param context
	 *            - current Context
	 * @param lat
	 *            - initial latitude in WGS84
	 * @param lon
	 *            - initial longitude in WGS84
	 * @param zoom
	 *            - initial zoom
	 */
	public TTMapView(Context context, double lat, double lon, int zoom) {
		super(context);
		
		setDrawingCacheEnabled(false);
		currentContext = context;
		// The animator must exist before setCenterPosition, which asks it whether a fling is
		// running.
		moveAnimator = new MoveAnimator();

		// Clamps the zoom to the allowed range, sets mapSize and runs clustering on the
		// still-empty marker list.
		setZoom(zoom);
		// viewSize is still 0x0 here, so this centers with a zero offset. onSizeChanged re-centers on
		// initialPosition once the real size is known.
		setCenterPosition(computePosition(lat, lon));
		initialPosition = new Coordinates(lat, lon);

		// A ViewGroup skips onDraw by default. Clearing this flag lets the map paint itself.
		setWillNotDraw(false);

		// The detector sees every touch first. onTouchEvent only does its own pan/pinch handling
		// when the detector returns false.
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (DEBUG)
							Log.w("Gesture Detector", "Double TAP");

						Point point = new Point((int) e.getX(), (int) e.getY());

						// Undoes the gesture matrix's scale about the view center. Example: on a
						// view 800 pixels wide with scale 2.0, a tap at x=600 gives (600-400)/2 =
						// 100, and adding 400 back gives 500 in unscaled view pixels. Rotation is
						// not undone.
						point.x = (int) ((1 / currentZoomScale) * (point.x - (viewSize.x / 2)));
						point.y = (int) ((1 / currentZoomScale) * (point.y - (viewSize.y / 2)));

						point.x += viewSize.x / 2;
						point.y += viewSize.y / 2;

						// Map pixel under the finger, found by adding the view's top-left world
						// position.
						Coordinates touchCoordinates = getLongitudeLatitude(new Point(
								mapPosition.x + point.x, mapPosition.y
										+ point.y));
						// zoomIn takes the view-relative point and makes the place under it the
						// new center at the next zoom level.
						if (zoomEnabled) zoomIn(point);
						if (listener != null)
							listener.onDoubleTap(touchCoordinates);

						invalidate();
						// Returning true marks the event as consumed, so onTouchEvent skips its
						// own pan/pinch handling for it.
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (DEBUG)
							Log.w("Gesture Detector", "LOOOONG PRESS");
						if (listener != null) {

							// Same scale correction as in onDoubleTap. The work is only done when
							// there is a listener to receive the result.
							Point point = new Point((int) e.getX(),
									(int) e.getY());

							point.x = (int) ((1 / currentZoomScale) * (point.x - (viewSize.x / 2)));
							point.y = (int) ((1 / currentZoomScale) * (point.y - (viewSize.y / 2)));

							point.x += viewSize.x / 2;
							point.y += viewSize.y / 2;

							Point mapPoint = new Point(mapPosition.x + point.x,
									mapPosition.y + point.y);

							listener.onLongPress(getLongitudeLatitude(mapPoint));
						}
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {

						int x = (int) e.getX();
						int y = (int) e.getY();
						if (DEBUG)
							Log.d("MapView", "Original single tap : " + x + ","
									+ y);
						
						x = (int) ((1 / currentZoomScale) * (x - (viewSize.x / 2)));
						y = (int) ((1 / currentZoomScale) * (y - (viewSize.y / 2)));

						x += viewSize.x / 2;
						y += viewSize.y / 2;
						if (DEBUG)
							Log.d("MapView", "Zoomed single tap : " + x + ","
									+ y + " zoom:" + currentZoomScale);
						// World pixel of the tap. It is only used for the map listener fallback
						// after no marker has taken the tap.
						Point point = new Point(mapPosition.x + x, mapPosition.y + y);
						// Walks the markers from last to first. onDraw paints them in list order,
						// so the topmost marker gets the tap first.
						for (int i = mapMarkers.size() - 1; i >= 0; i--) {
							TTMarker marker = mapMarkers.get(i);
							if (marker != null) {
								// Screen rectangles are stored by onDraw without the gesture
								// matrix, so they are compared with the scale-corrected tap.
								marker.getPositionInScreen(reusableRect);
								boolean hitOnMarker = reusableRect.contains(x,y);
								// reusableRect is reused for the balloon rectangle; the marker hit
								// was already computed.
								marker.getBalloonPositionInScreen(reusableRect);
								boolean hitOnBalloon = 
										(marker.isBalloonShown() && 
										 reusableRect.contains(x,y));
								
								// A hit on an open balloon takes priority over a hit on its
								// marker.
								if (hitOnBalloon){
									
									if (DEBUG) Log.d("MapView", "Ballon hit!");
									View balloon = marker.getBalloon();
									if (balloon instanceof ViewGroup) {
										ViewGroup subviewscontainer = (ViewGroup)balloon;
										int subviews = subviewscontainer.getChildCount();
										// Checks only direct children, topmost first. Each child's
										// rectangle is the balloon rectangle moved by the child's
										// left/top and sized to its width and height.
										for (int j = subviews-1;j >=0;j--) {
											View subview = subviewscontainer.getChildAt(j);
											otherReusableRect.set(reusableRect);
											otherReusableRect.left += subview.getLeft();
											otherReusableRect.top += subview.getTop();
											otherReusableRect.right =  otherReusableRect.left + subview.getWidth(); 
											otherReusableRect.bottom =  otherReusableRect.top + subview.getHeight();
											
											if (otherReusableRect.contains(x,y)) {
												if (DEBUG) Log.d("MapView", "SUBVIEW in Balloon hit!");
												boolean keepClicking;
												// callOnClick exists from API 15. Older platforms
												// fall back to performClick.
												if (Build.VERSION.SDK_INT < 15) keepClicking = subview.performClick();
												else keepClicking = subview.callOnClick();
												// A child that reports a handled click ends the tap
												// here.
												if (keepClicking) return false;
											}
										}
									}
									// This local listener is the marker's own and hides the map's
									// listener field. Without one, the scan goes on to markers
									// lower in the stack.
									TTMarkerListener listener = marker.getListener();
									if (listener != null) {
										listener.balloonTapEvent(marker);
										return false;
									}
								} else if (hitOnMarker){
									if (DEBUG)
										Log.d("MapView", "Marker hit!  Balloon shown:"	+ marker.isBalloonShown());
									
									// Tapping the marker toggles its balloon.
									if (marker.isBalloonShown()) {
										marker.setShowBalloon(false);
									} else {
										if (!allowToShowMoreThanOneBalloonAtTheSameTime){
											closeAllBalloons();
										}
										// Asks the marker's listener to build the balloon view
										// before the balloon is shown.
										requestBalloon(marker);
										marker.setShowBalloon(true);
									}
								
									TTMarkerListener listener = marker
											.getListener();
									if (listener != null) {
										if (DEBUG)
											Log.d("MapView",
													"Marker Listener found ");
										// The first hit marker that has a listener ends the scan.
										// Hit markers without a listener still toggle their
										// balloon, and the scan goes on to lower markers and
										// finally to the map listener.
										listener.markerTapEvent(marker);
										return false;
									}
								}
							}
						}

						// Reached only when no marker or balloon listener took the tap.
						if (listener != null) {
							if (DEBUG)
								Log.d("MapView",
										"Map View listener found : calling it");
							listener.onSingleTap(getLongitudeLatitude(point));
						}

						// Always false, so onTouchEvent also processes the finger lift.
						return false;
					}

					// Fling
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (moveEnabled) {
							Point from = new Point(
									mapPosition.x + viewSize.x / 2, mapPosition.y
											+ viewSize.y / 2);
							// The velocity is negated because dragging the content right moves the
							// world position left. Dividing by 3 damps the throw.
							Point speed = new Point((int) (-velocityX) / 3,
									(int) (-velocityY) / 3);
							// The scroller's bounds are effectively unlimited. setMapPosition does
							// the real clamping on each step.
							Point max = new Point(Integer.MAX_VALUE,
									Integer.MAX_VALUE);
							// Three points select the fling mode of MoveAnimator.start.
							moveAnimator.start(from, speed, max);
						}
						return true;
					}

				});

		mGestureDetector.setIsLongpressEnabled(true);

		// Sizes the caches to cover the display plus 3 spare tiles per axis. Example: a 1080x1920
		// display gives (4+3) x (7+3) = 70 tiles.
		int w = getContext().getResources().getDisplayMetrics().widthPixels;
		int h = getContext().getResources().getDisplayMetrics().heightPixels;
		int tilesx = w / tileSize + 3;
		int tilesy = h / tileSize + 3;
		CACHE_SIZE = tilesx * tilesy;

		// Both caches share the static CACHE_SIZE, so the last view constructed sets the eviction
		// limit for every view.
		mapTileCache.resize(CACHE_SIZE);
		trafficTileCache.resize(CACHE_SIZE);
	}

	/**
	 * Asks the marker's own listener for a balloon view. If the listener returns null, the balloon
	 * is switched off; if the marker has no listener, nothing changes.
	 */
	protected void requestBalloon(TTMarker marker) {

		TTMarkerListener listener = marker.getListener();
		if (listener != null) {
			View v = listener.onCreateBalloonView(marker);
			if (v != null) {
				marker.setBalloon(v);
				marker.setParent(this);
			} else
				marker.setShowBalloon(false);
		}

	}

	/**
	 * Registers for updates from the GPS and network providers, at most every 5000 ms and 25 m,
	 * then seeds the location marker and the followed center from the last known fix.
	 */
	private void setupLocationManager() {
		locationManager = (LocationManager) currentContext
				.getSystemService(Context.LOCATION_SERVICE);

		// Only enabled providers are returned, so a provider that is switched off is not
		// registered.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {

			if ((LocationManager.GPS_PROVIDER.equals(provider))
					|| (LocationManager.NETWORK_PROVIDER.equals(provider))) {
				locationManager.requestLocationUpdates(provider,
						LOC_UPDATE_MIN_TIME, LOC_UPDATE_MIN_DISTANCE, this);
			}

		}

		Location gpsLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// A last GPS fix is preferred. The network fix is used only when GPS has none.
		Location location = gpsLocation;

		if (location == null)
			location = networkLocation;

		if (location != null) {
			if (gpsLocationMarker != null)
				gpsLocationMarker.setLocation(new Coordinates(location
						.getLatitude(), location.getLongitude()));

			if (followMe)
				setCenterPosition(computePosition(location.getLatitude(),
						location.getLongitude()));

		}
	}

	private void removeLocationManager() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	/**
	 * Pixel distance at the given zoom. It is Integer.MAX_VALUE when either marker has no
	 * location, so that pair never clusters.
	 */
	public int distanceBetween(TTMarker marker, TTMarker marker2, int _zoom) {

		// Starts at Integer.MAX_VALUE, which is kept when either location is missing.
		int distance = Integer.MAX_VALUE;

		Coordinates coordsA = marker.getLocation();
		if (coordsA != null && marker2.getLocation() != null) {

			Point a = computePosition(coordsA.latitude, coordsA.longitude,
					_zoom);

			Coordinates coordsB = marker2.getLocation();

			Point b = computePosition(coordsB.latitude, coordsB.longitude,
					_zoom);
			float x = a.x - b.x;
			float y = a.y - b.y;
			// Euclidean pixel distance at the given zoom. Example: points (100,100) and (130,140)
			// give sqrt(900+1600) = 50.
			distance = (int) FloatMath.sqrt((x * x + y * y));
		}
		return distance;
	}

	/**
	 * Always returns true, so the view keeps receiving the rest of each gesture even when nothing
	 * is done with it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (moveEnabled){
			boolean consumed = mGestureDetector.onTouchEvent(event);

			if (!consumed) {

				// Guards the divisions by the scale below against zero or negative values.
				if (currentZoomScale <= 0.0)
					currentZoomScale = 1;

				// Masking removes the pointer index, so a second finger's down and up events match
				// these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:

					if (start == null)
						start = new Point();

					// With one finger, the anchor is that finger and rotation starts at 0. With
					// two, the anchor is their midpoint and initialRotation is the absolute angle
					// of the line joining them.
					if (event.getPointerCount() == 1) {
						start.set((int) event.getX(), (int) event.getY());
						initialRotation = 0;

					} else {
						calculateMidPoint(midPoint, event);

						start.set(midPoint.x, midPoint.y);

						double r = Math.atan2(event.getX(1) - event.getX(0),
								event.getY(1) - event.getY(0));
						initialRotation = (int) Math.toDegrees(r);
						initialRotation = Math.abs(initialRotation);
					}

					// The pan anchor is taken first, so a move pans from here even when the
					// listener consumes the down event.
					downPosition = getMapPosition();

					if (listener != null) {
						if (listener.onMapTouched(event, start))
							break;
					}

					// spacing is 0 for a single pointer. The pinch then waits for a second finger,
					// whose ACTION_POINTER_DOWN stores a real distance.
					oldDist = spacing(event);

					// Touching the map stops an inertial scroll.
					if (moveAnimator.isFlinging()) {
						moveAnimator.cancel();
						if (DEBUG)
							Log.d("MoveAnimator", "Cancelling from ACTION DOWN");

					}

					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:

					// Clearing the anchor stops panning until the next down. This includes lifting
					// one of two fingers: the remaining finger does not pan until it is lifted and
					// put down again.
					start = null;

					// The traffic overlay is hidden during moves and shown again when a finger
					// lifts.
					allowTrafficPaint = true;
					invalidate();

					break;

				case MotionEvent.ACTION_MOVE:

					allowTrafficPaint = false;

					// Single-finger moves give 0 here, so the pinch step below is skipped.
					float newDist = spacing(event);

					calculateMidPoint(midPoint, event);

					if (start != null) {

						currentDeltaTime = System.currentTimeMillis();

						// The pan is the finger's travel since the anchor divided by the scale.
						// Example: dragging 100 pixels right at scale 2.0 gives tx = -50, so the
						// window moves 50 world pixels left.
						int tx = (int) ((1 / currentZoomScale) * (start.x - midPoint.x));
						int ty = (int) ((1 / currentZoomScale) * (start.y - midPoint.y));

						setMapPosition(downPosition.x + tx, downPosition.y + ty);
						previousMidPoint.set(tx, ty);

						// With an alternative source, a center outside the configured box is
						// pulled back to it.
						if (isAlternativeMapSource())
							keepMapInTheAllowedBoundingBox();
						if (listener != null) 
							listener.onScroll();
					}

					// Debounces the traffic refresh: each move pushes it 1 second further, so it
					// runs 1 second after the last move.
					if (traffic) {
						if (handler == null)
							handler = new Handler();

						handler.removeCallbacks(trafficUpdaterRunnable);
						handler.postDelayed(trafficUpdaterRunnable, 1000);
					}

					// The matrix is rebuilt on every move from the current scale and rotation.
					matrix.reset();

					if (zoomEnabled) {
						// The pinch step only runs when the two fingers are more than 10 pixels
						// apart.
						if (newDist > 10f) {
							if (listener != null) {
								// A listener that returns true vetoes the zoom. The break also
								// skips the scale and rotation, so this frame draws with the reset
								// matrix.
								if (listener.onMapZoom())
									break;
							}

							// The scale grows by the relative change in finger spacing. Example: a
							// spacing going from 200 to 220 adds 0.1.
							currentZoomScale += (newDist - oldDist) / oldDist;

							if (currentZoomScale <= 0.3)
								currentZoomScale = 0.3f;

							if (currentZoomScale >= 2.5)
								currentZoomScale = 2.5f;

							// At the minimum zoom the map cannot be shrunk below its natural size.
							if (zoom == minZoom && currentZoomScale < 1.0)
								currentZoomScale = 1.0f;

							// At scale 2.0 the next zoom level already shows the map at double
							// size, so the view moves up one level, the scale goes back to 1, and
							// the anchors are reset so the pinch continues from the new state.
							if (currentZoomScale >= 2.0
									&& zoom < maxZoom) {

								reusablePoint.x = viewSize.x >> 1;
								reusablePoint.y = viewSize.y >> 1;

								zoomIn(reusablePoint);

								downPosition = getMapPosition();
								currentZoomScale = 1.0f;

								calculateMidPoint(midPoint, event);

								if (start == null)
									start = new Point();

								start.set(midPoint.x, midPoint.y);


							} else if (currentZoomScale < 1.0
									&& zoom > minZoom) {

								reusablePoint.x = viewSize.x >> 1;
								reusablePoint.y = viewSize.y >> 1;

								zoomOut(reusablePoint);

								downPosition = getMapPosition();
								currentZoomScale = 2.0f;

								calculateMidPoint(midPoint, event);

								if (start == null)
									start = new Point();

								start.set(midPoint.x, midPoint.y);

							}

							// The next step is measured from this spacing, which keeps the scale
							// change incremental.
							oldDist = newDist;
						}

						// The scale is applied about the view center, matching the correction used
						// for taps.
						matrix.postScale(currentZoomScale, currentZoomScale,
								viewSize.x >> 1, viewSize.y >> 1);
					}

					if (rotationEnabled) {
						if (event.getPointerCount() > 1) {

							double r = Math.atan2(event.getX(1) - event.getX(0),
									event.getY(1) - event.getY(0));
							// Adds the change in absolute angle to the running rotation. The wrap
							// below keeps it roughly within 0 to 360 degrees.
							currentRotation += (Math.abs((int) Math
									.toDegrees(r)) - initialRotation);
							// The next move turns from here, not from where the fingers came down.
							initialRotation = Math.abs((int) Math.toDegrees(r));

							if (currentRotation < 0)
								currentRotation += 360;

							if (currentRotation > 360)
								currentRotation -= 360;

							// Rotates about the pinch anchor, not the view center.
							matrix.postRotate(currentRotation, start.x, start.y);
						}
					}

					break;
				}

				// Every event the detector did not consume leads to a redraw.
				invalidate();

			}
		}
		return true;

	}

	/**
	 * Cleared while panning or while the inertial animator runs, so traffic tiles are neither
	 * fetched nor drawn then.
	 */
	private boolean allowTrafficPaint = true;

	/**
	 * Clamps the map center to the box read from the alternative source's CONFIG table. The
	 * top-left bound holds the largest latitude and smallest longitude, the bottom-right bound the
	 * opposite. The bounds are only set by setAlternativeMapSource, and the callers check
	 * isAlternativeMapSource first.
	 */
	private void keepMapInTheAllowedBoundingBox() {
		Coordinates center = getMapCenter();

		adjustingCoordinates.setLat(center.latitude);
		adjustingCoordinates.setLon(center.longitude);

		if (center.latitude > topleftBound.latitude)
			adjustingCoordinates.latitude = topleftBound.latitude;
		if (center.longitude < topleftBound.longitude)
			adjustingCoordinates.longitude = topleftBound.longitude;
		if (center.latitude < bottomrightBound.latitude)
			adjustingCoordinates.latitude = bottomrightBound.latitude;
		if (center.longitude > bottomrightBound.longitude)
			adjustingCoordinates.longitude = bottomrightBound.longitude;

		// The map is recentered only when a bound was applied, so a center inside the box causes
		// no extra redraw.
		if (!((adjustingCoordinates.latitude == center.latitude) && (adjustingCoordinates.longitude == center.longitude))) {
			setMapCenter(adjustingCoordinates);
			invalidate();
		}

	}

	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		// 0 when fewer than two pointers are down.
		float spacing = 0;

		if (event.getPointerCount() > 1) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			spacing = FloatMath.sqrt(x * x + y * y);
		}

		return spacing;
	}

	// Calculate the mid point of the first two fingers
	private void calculateMidPoint(Point point, MotionEvent event) {
		// With one pointer, the midpoint is that pointer's position.
		if (event.getPointerCount() > 1) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.x = (int) (x / 2);
			point.y = (int) (y / 2);
		} else {
			point.x = (int) event.getX(0);
			point.y = (int) event.getY(0);
		}
	}

	/**
	 * Finger spacing at the previous pinch step, or at the second finger's down.
	 */
	private double oldDist;

	private static final float LOC_UPDATE_MIN_DISTANCE = 25;
	private static final long LOC_UPDATE_MIN_TIME = 5000;
	/**
	 * Static, so the value is shared by all map views. It is -1 until it is set.
	 */
	private static long currentTMI = -1;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewSize.set(w, h);
		
		// The first layout uses the position given to the constructor, because viewSize was 0x0 then.
		// Later size changes keep the same geographic center, computed from the old width and
		// height.
		if (initialPosition != null) {
			setMapCenter(initialPosition);
			initialPosition = null;
		} else {
			// The old center uses the old width and height, so a resize keeps the same geographic
			// center rather than the same top-left corner.
			Point old = new Point(mapPosition.x + oldw / 2, mapPosition.y
					+ oldh / 2);
			Coordinates oldCenter = getLongitudeLatitude(old);
			setMapCenter(oldCenter);
		}

		// Use software rendering on API 11-13 when hardware acceleration is on
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
			// Only switches to a software layer when hardware acceleration is on for these API
			// levels.
			if (isHardwareAccelerated())
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Set for the whole of the paint.
		isCanvasBusy = true;

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		boolean shouldInvalidate = false;

		// Visible tile columns and rows, from the floor of the top-left corner to the ceiling of
		// the bottom-right one. Example: x = 300 with width 800 gives columns 1 to 4, and column 1
		// is drawn at dx = -300 + 256 = -44.
		int x0 = (int) Math.floor(((double) mapPosition.x / tileSize));
		int y0 = (int) Math.floor(((double) mapPosition.y / tileSize));

		int x1 = (int) Math.ceil(((double) mapPosition.x + width)
				/ tileSize);
		int y1 = (int) Math.ceil(((double) mapPosition.y + height)
				/ tileSize);

		// Paint tiles
		for (int y = y0, dy = -mapPosition.y + y0 * tileSize; y < y1; ++y, dy += tileSize) {
			for (int x = x0, dx = -mapPosition.x + x0 * tileSize; x < x1; ++x, dx += tileSize) {
				// The results are ORed, so any tile that is still loading or fading in asks for
				// another paint.
				shouldInvalidate |= paintTile(canvas, dx, dy, x, y);
			}
		}

		// Draw route layers
		if (routes != null)
			if (routes.size() > 0) {
				for (TTRouteLayer layer : routes) {
					// Route layers receive the map position, zoom and gesture matrix, and place
					// their geometry themselves.
					layer.draw(canvas, mapPosition, zoom, matrix, paint);
				}

			}

		// Draw geometric layers
		if (geometricLayers != null)
			if (geometricLayers.size() > 0) {

				for (TTGeometricLayer layer : geometricLayers) {
					layer.draw(canvas);
				}

			}

		// Draw markers
		for (int i = 0; i < mapMarkers.size(); i++) {

				TTMarker marker = mapMarkers.get(i);
				if (marker.isVisible()) {
	
					int w = marker.getWidth();
					int h = marker.getHeight();
	
					// The location marker is only drawn while showGPSLocation is on.
					if ((marker != gpsLocationMarker) || (showGPSLocation)) {
	
						SDKUtils.PointDouble offset = marker.getOffset();
						final Coordinates location = marker.getLocation();
						if (location != null) {
	
							// Screen position of the anchor before the gesture matrix. Markers
							// more than their own size outside the view are skipped.
							Point p = computePosition(location.latitude,
									location.longitude);
	
							p.x -= mapPosition.x;
							p.y -= mapPosition.y;
	
							if (p.x >= -w && p.x <= width + w && p.y >= -h
									&& p.y <= height + h) {
								
								// The visibility flag changes only when the location marker is
								// processed here, so it keeps its last value while that marker is
								// hidden or has no location.
								if (marker == gpsLocationMarker)
									isLocationMarkerVisible = true;
	
								// Stores the unscaled top-left corner that single-tap hit tests
								// compare against.
								reusablePoint.set((int) (p.x - w * offset.x),
										(int) (p.y - h * offset.y));
								marker.setPositionInScreen(reusablePoint);
	
								// Only the translation of the combined matrix is read. The
								// marker's anchor follows the scale and rotation, but its icon
								// keeps its size and upright orientation.
								drawMatrix.reset();
								drawMatrix.postTranslate(p.x, p.y);
								drawMatrix.postConcat(matrix);
								drawMatrix.getValues(reusableArray);
	
								Drawable drawable = marker.getDrawable();
								int x = (int) reusableArray[Matrix.MTRANS_X];
								int y = (int) reusableArray[Matrix.MTRANS_Y];
	
								// The offset is a fraction of the icon size. Example: offset
								// (0.5,1.0) on a 40x60 icon puts the anchor at the bottom center,
								// with the top-left at (x-20, y-60).
								x = (int) (x - w * offset.x);
								y = (int) (y - h * offset.y);
	
								drawable.setBounds(x, y, x + w, y + h);
								drawable.draw(canvas);
	
							} else {
								if (marker == gpsLocationMarker)
									isLocationMarkerVisible = false;
							}
						}
	
					}
	
				}

		}

		// Draw cluster markers
		for (int i = 0; i < clusters.size(); i++) {

			// Clusters are culled and placed the same way as markers, without the visibility
			// check.
			TTCluster cluster = clusters.get(i);

			int w = cluster.getWidth();
			int h = cluster.getHeight();

			SDKUtils.PointDouble offset = cluster.getOffset();
			final Coordinates location = cluster.getLocation();
			if (location != null) {

				Point p = computePosition(location.latitude, location.longitude);

				p.x -= mapPosition.x;
				p.y -= mapPosition.y;

				if (p.x >= -w && p.x <= width + w && p.y >= -h
						&& p.y <= height + h) {

					reusablePoint.set((int) (p.x - w * offset.x),
							(int) (p.y - h * offset.y));
					cluster.setPositionInScreen(reusablePoint);

					drawMatrix.reset();
					drawMatrix.postTranslate(p.x, p.y);
					drawMatrix.postConcat(matrix);
					drawMatrix.getValues(reusableArray);

					Drawable drawable = cluster.getDrawable();
					int x = (int) reusableArray[Matrix.MTRANS_X];
					int y = (int) reusableArray[Matrix.MTRANS_Y];

					x = (int) (x - w * offset.x);
					y = (int) (y - h * offset.y);

					drawable.setBounds(x, y, x + w, y + h);
					drawable.draw(canvas);
				}
			}

		}
		// Draw balloons
		for (int i = 0; i < mapMarkers.size(); i++) {

			// Balloons are drawn last, over every marker and cluster.
			TTMarker marker = mapMarkers.get(i);
			if (marker.isBalloonShown()) {

				SDKUtils.PointDouble offset = marker.getOffset();
				final Coordinates location = marker.getLocation();

				View v = marker.getBalloon();

				if (v != null) {
					// The balloon view is rendered into its drawing cache and drawn as a bitmap,
					// so it is not a real child view.
					v.buildDrawingCache();

					Bitmap bm = v.getDrawingCache();

					int w = bm.getWidth();
					int h = bm.getHeight();

					SDKUtils.PointDouble balloonOffset = marker.getBalloonOffset();
					

					Point p = computePosition(location.latitude,
							location.longitude);

					p.x -= mapPosition.x;
					p.y -= mapPosition.y;

					// The unscaled balloon corner is stored for the single-tap balloon hit test.
					reusablePoint.set((int) (p.x - w * balloonOffset.x),
									  (int) (p.y - h * balloonOffset.y));

						marker.setBalloonPositionInScreen(reusablePoint);

					drawMatrix.reset();
					drawMatrix.postTranslate(p.x, p.y);
					drawMatrix.postConcat(matrix);
					// The marker sets up the shared paint, and its result is ORed into the repaint
					// request.
					shouldInvalidate |= marker.setPaint(paint);
					drawMatrix.getValues(reusableArray);
					// Passing null resets the matrix to identity; only the translation was needed.
					drawMatrix.set(null);

					int x = (int) reusableArray[Matrix.MTRANS_X];
					int y = (int) reusableArray[Matrix.MTRANS_Y];

					x = (int) (x - w * balloonOffset.x);
					y = (int) (y - h * balloonOffset.y);

					// The balloon is drawn unscaled and unrotated at the anchor position moved by
					// the matrix.
					drawMatrix.setTranslate(x,y);
					canvas.drawBitmap(bm, drawMatrix, paint);

				}

			}

		}

		// Debug overlay: crosshair lines through the view center and the current mapPosition as
		// text.
		if (DEBUG) {
			paint.setColor(0x000000ff);
			paint.setStrokeWidth(10);
			paint.setAlpha(100);
			canvas.drawLine(0, viewSize.y >> 1, viewSize.x, viewSize.y >> 1, paint);
			canvas.drawLine(viewSize.x >> 1, 0, viewSize.x >> 1, viewSize.y, paint);
			paint.setAlpha(255);

			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(20.0f);
			paint.setColor(0xffffffff);
			canvas.drawText("X:" + mapPosition.x + "," + mapPosition.y + "]",
					120, 20, paint);
			paint.setColor(0x00000000);
			canvas.drawText("X:" + mapPosition.x + "," + mapPosition.y + "]",
					122, 22, paint);
		}
		// The follow-up repaint is posted 100 ms later instead of calling invalidate at once.
		if (shouldInvalidate)
			forceRepaint();
		isCanvasBusy = false;

	}

	/**
	 * Returns true while the tile still needs repainting: its image is missing, or it is still
	 * fading in.
	 */
	private boolean paintTile(Canvas canvas, int dx, int dy, int x, int y) {

		boolean shouldInvalidate = false;

		final int xMax = getXTileCount();
		final int yMax = getYTileCount();

		// Tiles outside 0 to 2^zoom-1 on either axis are left blank; the world does not wrap.
		boolean drawImage = x >= 0 && x < xMax && y >= 0 && y < yMax;

		if (drawImage) {

			// On a miss, get creates or reuses a fetcher, so the first paint of a tile starts its
			// load.
			TileFetcher image = mapTileCache.get(x, y, zoom, "basic");

			if (image.getImage() != null) {
				// Paint the tile
				drawMatrix.reset();
				drawMatrix.postTranslate(dx, dy);
				drawMatrix.postConcat(matrix);

				// Use the alpha information in the map
				paint.reset();
				// The fetcher's alpha drives the fade-in. Any value below 255 asks for another
				// paint.
				int alpha = image.getAlpha();
				paint.setAlpha(alpha);

				if (cmFilter != null)
					paint.setColorFilter(cmFilter);
				canvas.drawBitmap(image.getImage(), drawMatrix, paint);
				// Keep repainting while the tile is still fading in
				if (alpha < 255)
					shouldInvalidate = true;
				else
					shouldInvalidate = false;
			} else {

				// Attempt to use a Getting Tile Alternative
				Bitmap alternate = image.getAlternateBitmap();

				// If the image provider doesn't have an alternate, use the
				// default
				if (alternate == null)
					alternate = TileFetcher.getDefaultTile();

				// A placeholder is drawn while the real tile loads.
				if (alternate != null) {

					drawMatrix.reset();
					drawMatrix.postTranslate(dx, dy);
					drawMatrix.postConcat(matrix);

					paint.reset();

					if (cmFilter != null)
						paint.setColorFilter(cmFilter);
					canvas.drawBitmap(alternate, drawMatrix, paint);
					shouldInvalidate = true;
				} else if (image.wasThereAnError())
					mapTileCache.remove(x, y, zoom);

				// In this branch the tile is always missing, so a repaint is always requested.
				shouldInvalidate = true;

			}

			// The traffic overlay is skipped while panning or scrolling, when allowTrafficPaint is
			// false.
			if (traffic && allowTrafficPaint) {
				// Draw Traffic
				TileFetcher trafficImage = trafficTileCache.get(x, y, zoom,
						"traffic");

				if (trafficImage == null) {

					trafficImage = new TileFetcher(getContext(), "traffic", x,
							y, zoom, this, trafficTileCache, currentDPI);

					trafficTileCache.put(x, y, zoom, trafficImage);

				}

				if (trafficImage.getImage() != null) {
					paint.reset();
					// The traffic tile uses the base tile's alpha, so both fade in together, and
					// it is drawn with the matrix left from the base tile.
					int alpha = image.getAlpha();

					paint.setAlpha(alpha);
					canvas.drawBitmap(trafficImage.getImage(), drawMatrix,
							paint);
				}

			}

		}

		if (DEBUG) {
			paint.setColor(0xff0011ff);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText("[" + dx + "," + dy + "]", dx, dy, paint);

		}

		// The shared paint is reset so the next tile or element does not inherit this tile's alpha
		// or filter.
		paint.reset();
		return shouldInvalidate;

	}

	/**
	 * The corners come from mapPosition and the view size, so the box ignores the pinch scale and
	 * rotation.
	 */
	public CoordinatesBox getMapCoordinateBox() {
		Point point = getMapPosition();
		Coordinates start = getLongitudeLatitude(point);
		point.set(point.x + getWidth(), point.y + getHeight());
		Coordinates end = getLongitudeLatitude(point);
		return new CoordinatesBox(start, end);

	}

	/**
	 * Returns a copy, so callers cannot change the view's position.
	 */
	public Point getMapPosition() {
		return new Point(mapPosition.x, mapPosition.y);
	}

	/**
	 * Translates the Map Position
	 * 
	 * @param mapPosition
	 *            new location
	 */
	public void setMapPosition(Point mapPosition) {
		this.setMapPosition(mapPosition.x, mapPosition.y);
	}

	/**
	 * Changes the Map position to the new location
	 * 
	 * @param x
	 *            - position in x
	 * @param y
	 *            - position in y
	 */
	public void setMapPosition(int x, int y) {

		// mapPosition is the top-left corner in world pixels. It is kept within 0 and worldSize -
		// viewSize / 2.
		if ((this.mapPosition.x != x) || (this.mapPosition.y != y)) {
			// Example: at zoom 3 the world is 2048 pixels wide; with an 800-pixel view, x is
			// capped at 2048 - 400 = 1648, which lets the right edge of the world reach the view's
			// center.
			this.mapPosition.x = x;
			this.mapPosition.y = y;
			if (this.mapPosition.x < 0)
				this.mapPosition.x = 0;
			if (this.mapPosition.y < 0)
				this.mapPosition.y = 0;
			if (this.mapPosition.x > getXMax() - viewSize.x / 2)
				this.mapPosition.x = getXMax() - viewSize.x / 2;
			if (this.mapPosition.y > getYMax() - viewSize.y / 2)
				this.mapPosition.y = getYMax() - viewSize.y / 2;

		}

	}

	/**
	 * Translates the Map Position
	 * 
	 * @param dx
	 *            - delta X
	 * @param dy
	 *            - delta Y
	 */
	public void translateMapPosition(int dx, int dy) {
		// Moves by a delta; the result is clamped like any other position.
		setMapPosition(this.mapPosition.x + dx, this.mapPosition.y + dy);

	}

	public int getZoom() {
		return zoom;
	}

	/**
	 * Clamps to the allowed range and updates mapSize. Pixel distances depend on zoom, so the
	 * clusters are rebuilt. mapPosition stays as it is; callers recenter afterwards.
	 */
	private void setZoom(int zoom) {

		if (zoom != this.zoom) {
			this.zoom = Math.min(maxZoom, zoom);
			this.zoom = Math.max(minZoom, this.zoom);
			mapSize.x = getXMax();
			mapSize.y = getYMax();

			processClusters();

		}

	}

	/**
	 * Greedy pairwise pass at the current zoom: each eligible marker collects every later eligible
	 * marker closer than min_cluster_distance pixels into one new cluster. Eligible markers are
	 * visible, have a type of USER or above, and allow clustering.
	 */
	private synchronized void processClusters() {
		
		// Clean clusters
		for (TTMarker marker : mapMarkers) {
			// Eligible markers are made visible again before regrouping.
			if (marker.getType() >= TTMarker.USER)
				marker.setVisible(true);
		}

		for (TTCluster cluster : clusters){
			cluster.dispose();
		}
		clusters.clear();

		// With clustering off, this leaves every user marker visible and no clusters.
		if (clustersAllowed == false) return;

		TTMarker markerA, markerB;
		TTCluster currentCluster = null;
		for (int i = 0; i < mapMarkers.size(); i++) {
			markerA = mapMarkers.get(i);

			if (markerA.isVisible() && (markerA.getType() >= TTMarker.USER) && markerA.isAllowedToCluster()) {

				for (int j = i + 1; j < mapMarkers.size(); j++) {

					markerB = mapMarkers.get(j);

					if (markerB.isVisible() && (markerB.getType() >= TTMarker.USER)  && (markerB.isAllowedToCluster())) {

						int distance = distanceBetween(markerA, markerB, zoom);
						// The test is strict, so markers exactly min_cluster_distance pixels apart
						// stay separate.
						if (distance  < min_cluster_distance){

							if (currentCluster == null) {
								currentCluster = TTCluster.getInstance();
							}

							currentCluster.addLocation(markerA);
							currentCluster.addLocation(markerB);

						}

					}
				}

			}

			// Each outer marker with at least one close neighbour adds one cluster.
			if (currentCluster != null) {
				clusters.add(currentCluster);
				currentCluster = null;
			}
		}

	}

	/**
	 * Distance in screen pixels at the current zoom. It applies from the next processClusters run.
	 */
	public void setMinClusteringSize(int v) {
		min_cluster_distance = v;
	}

	/**
	 * Set the New Zoom level
	 * 
	 * @param zoom
	 *            - new zoom level
	 */
	public void setMapZoom(int zoom) {

		if (zoom > maxZoom)
			zoom = maxZoom;

		if (zoom < minZoom)
			zoom = minZoom;

			// The center is read before the zoom changes and restored afterwards, so the same
			// place stays in the middle of the view.
			Coordinates center = getMapCenter();
			setZoom(zoom);
			setMapCenter(center);
			invalidate();
	}

	public TTMapListener getListener() {
		return listener;
	}

	/**
	 * Allows you to listen to the events on the Map
	 * 
	 * @param listener
	 */
	public void setListener(TTMapListener listener) {
		this.listener = listener;
	}

	/**
	 * Clusters are rebuilt or cleared at once.
	 */
	public void setClustering(boolean set) {
		clustersAllowed = set;
		processClusters();
	}

	/**
	 * Zoom in
	 * 
	 * @param animated
	 *            - true if the zoom should be done using an animation
	 */
	public void zoomIn(boolean animated) {
		// Animated zooming hands the level change to ZoomInAnimator, which applies it after the
		// animation. The listener is told right away either way. At maxZoom the call only
		// recenters.
		if (zoom < maxZoom) {

			if (animated)
				(new ZoomInAnimator()).execute();
			else
				setMapZoom(zoom + 1);

			if (listener != null)
				listener.onMapZoom();

		} else
			setMapZoom(zoom);

		// The scale is reset and a repaint is posted.
		currentZoomScale = 1.0f;
		forceRepaint();

	}

	/**
	 * Zoom Out
	 * 
	 * @param animated
	 *            - true if the zoom should be done using an animation
	 */
	public void zoomOut(boolean animated) {

		// Mirror of zoomIn(boolean): ZoomOutAnimator applies the level change after its animation,
		// and at minZoom the call only recenters.
		if (zoom > minZoom) {

			if (animated)
				(new ZoomOutAnimator()).execute();
			else
				setMapZoom(zoom - 1);

			if (listener != null)
				listener.onMapZoom();

		} else
			setMapZoom(zoom);

		currentZoomScale = 1.0f;
		forceRepaint();
	}

	/**
	 * midPoint is relative to the view. The place under it becomes the center at the next level.
	 * Example: view 800x600 at mapPosition (1000,1000) with midPoint (400,300) keeps the place at
	 * world pixel (1400,1300) as the center.
	 */
	private void zoomIn(Point midPoint) {
		if (getZoom() < maxZoom) {
			Point mapPosition = this.getMapPosition();

			mapPosition.x += midPoint.x;
			mapPosition.y += midPoint.y;

			Coordinates current = getLongitudeLatitude(mapPosition);
			setZoom(getZoom() + 1);
			setMapCenter(current);
			currentZoomScale = 1.0f;
			invalidate();
		}

	}

	/**
	 * Same as zoomIn(Point), one level down.
	 */
	private void zoomOut(Point midPoint) {

		if (getZoom() > minZoom) {

			Point mapPosition = this.getMapPosition();

			mapPosition.x += midPoint.x;
			mapPosition.y += midPoint.y;

			Coordinates current = getLongitudeLatitude(mapPosition);

			setZoom(getZoom() - 1);
			setMapCenter(current);
			currentZoomScale = 1.0f;
			invalidate();
		}
	}

	private int getXTileCount() {
		// 2^zoom tiles per side. Example: zoom 3 gives 8 tiles, so 2048 world pixels with
		// 256-pixel tiles.
		return 1 << zoom;
	}

	private int getYTileCount() {
		return 1 << zoom;
	}

	private int getXMax() {
		return tileSize * getXTileCount();
	}

	private int getYMax() {
		return tileSize * getYTileCount();
	}

	/**
	 * Tile indices at the current zoom. Example: world pixel (600,300) is in tile (2,1).
	 */
	public Point getTile(double lat, double lon) {

		Point position = computePosition(lat, lon);
		return new Point((int) Math.floor(position.x / (double) tileSize),
				(int) Math.floor(position.y / (double) tileSize));
	}

	/**
	 * World pixel at the view's center.
	 */
	private Point getCenterPosition() {
		Point size = getSize();
		return new Point(mapPosition.x + size.x / 2, mapPosition.y + size.y
				/ 2);
	}

	private Point getSize() {
		return viewSize;
	}

	public Coordinates getMapCenter() {

		return getLongitudeLatitude(getCenterPosition());
	}

	public void setMapCenter(double lat, double lon) {

		// Before the first layout, the stored start position is also changed, so onSizeChanged
		// centers on the latest request.
		if (initialPosition != null) {
			synchronized (initialPosition) {
				initialPosition.latitude = lat;
				initialPosition.longitude = lon;	
			}
		}
		
		// Uses the real size once the view has been laid out, so centering does not rely on a
		// stale viewSize.
		if ((getWidth() != 0) && (getHeight() != 0))
		viewSize.set(getWidth(), getHeight());
		setCenterPosition(computePosition(lat, lon));
		forceRepaint();

	}

	/**
	 * Changes the center of the map to a new WGS84 position
	 * 
	 * @param coords
	 *            - new center position
	 */
	public void setMapCenter(Coordinates coords) {
		if (coords != null)
			setMapCenter(coords.latitude, coords.longitude);
	}

	private void setCenterPosition(Point p) {
		// A running inertial scroll would otherwise overwrite the new position on its next step.
		if (moveAnimator.isFlinging()) {
			moveAnimator.cancel();
			if (DEBUG)
				Log.d("MoveAnimator", "Cancelling from setCenterPosition");

		}
		Point size = getSize();
		setMapPosition(p.x - size.x / 2, p.y - size.y / 2);

	}

	private Coordinates getLongitudeLatitude(Point position) {
		return new Coordinates(position2lat(position.y, getZoom()),
				position2lon(position.x, getZoom()));

	}

	private Point computePosition(double lat, double lon) {
		int x = lon2position(lon, getZoom());
		int y = lat2position(lat, getZoom());
		return new Point(x, y);
	}

	protected Point computePosition(double lat, double lon, int zoom) {
		int x = lon2position(lon, zoom);
		int y = lat2position(lat, zoom);
		return new Point(x, y);
	}

	/**
	 * Linear in x. Example: at zoom 0, x = 128 of 256 gives 0°.
	 */
	private double position2lon(int x, int z) {
		double xmax = tileSize * (1 << z);
		return x / xmax * 360.0 - 180;
	}

	/**
	 * Inverse Web Mercator: lat = atan(sinh(pi * (1 - 2y/ymax))). The middle row y = ymax/2 gives
	 * 0°.
	 */
	private double position2lat(int y, int z) {
		double ymax = tileSize * (1 << z);
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y
				/ ymax)));
	}

	/**
	 * Example: longitude 90 at zoom 1 gives (270/360) * 512 = 384.
	 */
	private int lon2position(double lon, int z) {
		double xmax = tileSize * (1 << z);
		return (int) Math.floor((lon + 180) / 360 * xmax);
	}

	/**
	 * Web Mercator y = (1 - ln(tan φ + sec φ)/π) / 2 * ymax, floored. The equator maps to ymax/2;
	 * latitudes beyond about ±85.05° land outside 0 to ymax.
	 */
	private int lat2position(double lat, int z) {
		double ymax = tileSize * (1 << z);
		return (int) Math.floor((1 - (Math.log(Math.tan(Math.toRadians(lat))
				+ 1 / Math.cos(Math.toRadians(lat))) / Math.PI)) / 2 * ymax);
	}

	/**
	 * Computes the screen location of a coordinate
	 * 
	 * @param coords
	 *            - WGS84 position
	 * @return new point in the screen
	 */
	public Point toScreenPoisition(Coordinates coords) {

		// Unlike the hit-test positions, the result includes the gesture matrix, so it matches
		// where markers are drawn.
		Point p = computePosition(coords.latitude, coords.longitude, zoom);

		p.x -= mapPosition.x;
		p.y -= mapPosition.y;
		Matrix drawMatrix = new Matrix();
		drawMatrix.reset();
		drawMatrix.postTranslate(p.x, p.y);
		drawMatrix.postConcat(matrix);
		drawMatrix.getValues(reusableArray);
		p.x = (int) reusableArray[Matrix.MTRANS_X];
		p.y = (int) reusableArray[Matrix.MTRANS_Y];
		return p;
	}

	/*
	 * 
	 * 
	 * Location handling
	 * 
	 * 
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Moves the location marker, recenters when following, and always informs the listener.
		if (gpsLocationMarker != null)
			gpsLocationMarker.setLocation(new Coordinates(location
					.getLatitude(), location.getLongitude()));
		if (followMe) {
			setCenterPosition(computePosition(location.getLatitude(),
					location.getLongitude()));
			invalidate();
		}

		if (listener != null) {
			listener.onLocationChanged(location.getLatitude(),
					location.getLongitude());
		}

	}

	/**
	 * Disabled providers need no handling; registration happens only in setupLocationManager.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/*
	 * 
	 * 
	 * Traffic
	 * 
	 * 
	 */
	/**
	 * Signals whether the map is showing traffic
	 * 
	 * @return true if traffic information is shown on the Map
	 */
	public boolean isTraffic() {
		return traffic;
	}

	/**
	 * Shows the traffic information
	 * 
	 * @param traffic
	 *            - true to show traffic, false otherwise
	 */
	public void setTraffic(boolean traffic) {
		// Turning traffic on schedules the first refresh 500 ms later. Turning it off cancels
		// pending and running refreshes and removes the incident markers.
		this.traffic = traffic;

		if (traffic) {
			if (handler == null)
				handler = new Handler();
			handler.removeCallbacks(trafficUpdaterRunnable);
			handler.postDelayed(trafficUpdaterRunnable, 500);

		} else {
			if (handler != null)
				handler.removeCallbacks(trafficUpdaterRunnable);
			if (trafficTask != null)
				trafficTask.cancel();
			removeMarkers(trafficIncidents);
			trafficIncidents = null;
		}

	}

	/*
	 * 
	 * 
	 * Follow Me functions
	 * 
	 * 
	 */
	public boolean isFollowMe() {
		return followMe;
	}

	/**
	 * Turns ON FollowMe: the map is centered on each new location update.
	 * 
	 * @param followMe
	 *            - true to turn it ON, false to turn it OFF
	 */
	public void setFollowMe(boolean followMe) {
		// Takes effect on the next location update; the map is not recentered now.
		this.followMe = followMe;

	}

	/*
	 * 
	 * 
	 * Show GPS Functions
	 * 
	 * 
	 */

	public boolean isShowGPSLocation() {
		return showGPSLocation;

	}

	public void setShowGPSLocation(boolean showGPSLocation) {
		// Showing the location registers for updates; hiding it unregisters this view.
		this.showGPSLocation = showGPSLocation;
		if (showGPSLocation)
			setupLocationManager();
		else
			removeLocationManager();
	}

	public void allowMultipleVisibleBalloons(boolean set) {
		allowToShowMoreThanOneBalloonAtTheSameTime = set;
		
	}
	
	/**
	 * A repaint is posted so the closed balloons disappear.
	 */
	public void closeAllBalloons() {
		TTMarker marker;

		for (int i = 0; i < mapMarkers.size(); i++) {
			marker = mapMarkers.get(i);
			if (marker != null)
				marker.setShowBalloon(false);

		}

		forceRepaint();

	}
	
	public void showAllMarkers() {
		TTMarker marker;

		for (int i = 0; i < mapMarkers.size(); i++) {
			marker = mapMarkers.get(i);
			if (marker != null)
				marker.setVisible(true);
		}

		forceRepaint();

	}

	public void hideAllMarkers() {
		TTMarker marker;

		for (int i = 0; i < mapMarkers.size(); i++) {
			marker = mapMarkers.get(i);
			if (marker != null)
				marker.setVisible(false);

		}

		forceRepaint();

	}
	
	/**
	 * Clears the given list, then fills it with the map's markers of exactly this type. A null
	 * list is ignored.
	 */
	public void populateArrayOfMarkers(ArrayList<TTMarker> array, int type) {

		TTMarker marker;
		if (array != null) {
			array.clear();

			for (int i = 0; i < mapMarkers.size(); i++) {
				marker = mapMarkers.get(i);
				if (marker != null)
					if (marker.getType() == type)
						array.add(marker);
			}
		}
	}


	/**
	 * Clusters are rebuilt once after the whole batch. A single addMarker call does not recluster.
	 */
	public void addMarkers(ArrayList<TTMarker> array) {
		if (array != null) {
			for (int i = 0; i < array.size(); i++)
				addMarker(array.get(i));
			processClusters();
		}
	}

	public void removeMarkers(ArrayList<TTMarker> array) {
		if (array != null) {
			for (int i = 0; i < array.size(); i++)
				this.removeMarker(array.get(i));
			processClusters();
		}

	}

	public void addMarker(TTMarker marker) {
		// Duplicates by equals are ignored, so a marker is never listed twice.
		if (!mapMarkers.contains(marker)) {
			mapMarkers.add(marker);
			marker.setParent(this);
		}
	}

	/**
	 * The marker is also taken out of every cluster holding it, then disposed. Clusters are not
	 * rebuilt.
	 */
	public void removeMarker(TTMarker marker) {

		if (mapMarkers.contains(marker)) {
			mapMarkers.remove(marker);
			for (TTCluster cluster : clusters) {
				if (cluster.contains(marker)){
					cluster.remove(marker);
				}
			}
			marker.dispose();
		}
	}

	public void setLocationMarker(TTMarker location) {
		this.gpsLocationMarker = location;
		// LOCATION is below USER, so the location marker never clusters.
		gpsLocationMarker.setType(TTMarker.LOCATION);
		// Adding it to the marker list makes it draw and take taps. onDraw still hides it unless
		// showGPSLocation is on.
		this.addMarker(location);
	}

	/**
	 * Clears the location marker and switches off both location display and follow mode.
	 */
	public void removeLocationMarker() {
		this.removeMarker(gpsLocationMarker);
		gpsLocationMarker = null;
		showGPSLocation = false;
		followMe = false;
	}

	@Override
	public void markerTapEvent(TTMarker marker) {
		if (listener != null) {
			listener.trafficIncidentTap((TrafficPoi) marker.getTag());
		}
	}

	/**
	 * Raises the scale by 0.1 every 30 ms on a background thread until it reaches 2.0, posting a
	 * repaint after each step. Then it resets the matrix, and onPostExecute on the UI thread
	 * switches up one zoom level at the center. From 1.0 this takes about 10 steps, or 300 ms.
	 */
	private class ZoomInAnimator extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			while (currentZoomScale < 2.0) {
				currentZoomScale += 0.1;
				matrix.reset();
				matrix.postScale(currentZoomScale, currentZoomScale,
						viewSize.x >> 1, viewSize.y >> 1);
				publishProgress(0);

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {

				}

			}

			// The view is redrawn at the next level, so the temporary scale is cleared.
			matrix.reset();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			forceRepaint();
		}

		@Override
		protected void onPostExecute(Void result) {

			reusablePoint.x = viewSize.x / 2;
			reusablePoint.y = viewSize.y / 2;
			zoomIn(reusablePoint);

		}

	}

	/**
	 * Shrinks the scale by 0.1 every 30 ms until it reaches 0.5, then drops one zoom level at the
	 * center. From 1.0 this takes about 5 steps.
	 */
	private class ZoomOutAnimator extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			while (currentZoomScale > 0.5) {
				currentZoomScale -= 0.1;
				matrix.reset();
				matrix.postScale(currentZoomScale, currentZoomScale,
						viewSize.x >> 1, viewSize.y >> 1);
				publishProgress(0);

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {

				}

			}

			matrix.reset();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... p) {
			forceRepaint();
		}

		@Override
		protected void onPostExecute(Void result) {

			reusablePoint.x = viewSize.x / 2;
			reusablePoint.y = viewSize.y / 2;
			zoomOut(reusablePoint);

		}

	}

	/**
	 * No-op TTMapListener to extend. It is an inner class, so an instance is created through a map
	 * view (mapView.new SimpleMapListener()).
	 */
	public class SimpleMapListener implements TTMapListener {

		@Override
		public boolean onMapTouched(MotionEvent event, Point position) {
			// False means the event is not consumed and the map goes on handling it.
			return false;
		}

		@Override
		public boolean onMapMove() {
			return false;
		}

		@Override
		public boolean onMapZoom() {
			return false;
		}

		@Override
		public void onLocationChanged(double latitude, double longitude) {

		}

		@Override
		public void onDoubleTap(Coordinates position) {

		}

		@Override
		public void onSingleTap(Coordinates position) {

		}

		@Override
		public void onLongPress(Coordinates position) {

		}

		@Override
		public Drawable trafficIconCallBack(TrafficPoi incident) {
			return null;
		}

		@Override
		public void trafficIncidentTap(TrafficPoi tag) {

		}

		@Override
		public void onScroll() {
			
			
		}

		@Override
		public View trafficBalloonCallback(TrafficPoi trafficIncident,
				SDKUtils.PointDouble offset) {
			return null;
		}

		@Override
		public void trafficBalloonTap(TrafficPoi tag) {

		}

	}

	public ArrayList<TTMarker> getTrafficIncidents() {
		return trafficIncidents;
	}

	/**
	 * Only stores the list. Turning traffic off removes these markers from the map and clears it.
	 */
	public void setTrafficIncidents(ArrayList<TTMarker> trafficIncidents) {
		this.trafficIncidents = trafficIncidents;
	}

	/**
	 * The list is created on first use; layers draw in the order they were added.
	 */
	public void addGeometricLayer(TTGeometricLayer layer) {

		if (geometricLayers == null)
			geometricLayers = new ArrayList<TTGeometricLayer>();

		geometricLayers.add(layer);
		invalidate();
	}

	public void removeGeometricLayer(TTGeometricLayer layer) {
		if (geometricLayers != null) {
			geometricLayers.remove(layer);
			invalidate();
		}
	}

	/**
	 * The route's markers are added, and clusters rebuilt, before the layer is stored.
	 */
	public void addRouteLayer(TTRouteLayer layer) {

		if (routes == null)
			routes = new ArrayList<TTRouteLayer>();
		addMarkers(layer.getMarkers());
		routes.add(layer);
		layer.setParent(this);
		invalidate();
	}

	/**
	 * The route's markers are removed with it, and the layer's parent is cleared.
	 */
	public void removeRouteLayer(TTRouteLayer layer) {
		if (routes != null) {
			removeMarkers(layer.getMarkers());
			routes.remove(layer);
			layer.setParent(null);
			invalidate();
		}
	}

	/**
	 * Works from pixel differences at zoom 18: zoom = floor(log2(256 * 156543.034 / diff)), using
	 * the smaller of the longitude and latitude results, capped at 18. Example: a difference of
	 * 100000 pixels gives log2(400.75) ≈ 8.6, so 8. A zero difference gives an infinite value that
	 * becomes Integer.MAX_VALUE, and then 18.
	 */
	public int getZoomForBoudingBox(Coordinates A, Coordinates B) {

		double METERS_PER_PIXELS = 156543.03392804062;

		double diff_lon = (lon2position(A.longitude, 18) - lon2position(
				B.longitude, 18));
		diff_lon = Math.abs(diff_lon);

		int zoomLon = (int) (Math.log((tileSize * METERS_PER_PIXELS) / diff_lon) / Math
				.log(2));

		diff_lon = Math.abs(lat2position(A.latitude, 18)
				- lat2position(B.latitude, 18));

		int zoomLat = (int) (Math.log((tileSize * METERS_PER_PIXELS) / diff_lon) / Math
				.log(2));
		if (zoomLat <= zoomLon) {
			zoomLon = zoomLat;
		}

		return (zoomLon > 18 ? 18 : zoomLon);

	}

	/**
	 * Fits the route's bounding box with the same zoom formula, goes one level further out,
	 * centers on the box, then scales the view by 1.5 so the route fills more of it. setMapZoom
	 * clamps the level.
	 */
	public void adjustMapViewToRoute(TTRouteLayer layer) {
		RouteData route = layer.getRoute();
		if (route != null)
			if (route.summary != null) {
				CoordinatesBox box = route.summary.bbox;
				if (box != null) {

					double METERS_PER_PIXELS = 156543.03392804062;

					double diff_lon = (lon2position(box.longitudeEast, 18) - lon2position(
							box.longitudeWest, 18));

					if (diff_lon < 0)
						diff_lon = -diff_lon;

					int newzoomlon = (int) (Math.log((tileSize * METERS_PER_PIXELS)
							/ diff_lon) / Math.log(2));

					double diff_lat = (lat2position(box.latitudeNorth, 18) - lat2position(
							box.latitudeSouth, 18));

					if (diff_lat < 0)
						diff_lat = -diff_lat;

					int newzoomlat = (int) (Math.log((tileSize * METERS_PER_PIXELS)
							/ diff_lat) / Math.log(2));

					setMapZoom((newzoomlat > newzoomlon ? newzoomlon : newzoomlat) - 1);
					setMapCenter((box.latitudeNorth + box.latitudeSouth) / 2.0,
							(box.longitudeEast + box.longitudeWest) / 2.0);

					// Scale up the zoomed-out map so the route fills the view
					currentZoomScale = 1.5f;
					// The scale is applied to the matrix at once, so the next paint already shows
					// it.
					matrix.reset();
					matrix.postScale(currentZoomScale, currentZoomScale,
							viewSize.x >> 1, viewSize.y >> 1);
					invalidate();

				}

			}
	}

	/**
	 * Builds the box from the markers: A collects the smallest longitude and largest latitude, B
	 * the largest longitude and smallest latitude. Every marker needs a location. An empty list
	 * leaves both null, and adjustMapToCoordinates then does nothing.
	 */
	public void adjustMapToMarkers(List<TTMarker> array) {
		Coordinates A = null, B = null, coords;

		for (TTMarker marker : array) {


			coords = marker.getLocation();

			if (A == null) {
				A = new Coordinates();
				A.longitude = coords.longitude;
				A.latitude = coords.latitude;
			} else {
				if (coords.longitude < A.longitude)
					A.longitude = coords.longitude;
				if (coords.latitude > A.latitude)
					A.latitude = coords.latitude;
			}

			if (B == null) {
				B = new Coordinates();
				B.longitude = coords.longitude;
				B.latitude = coords.latitude;
			} else {
				if (coords.longitude > B.longitude)
					B.longitude = coords.longitude;
				if (coords.latitude < B.latitude)
					B.latitude = coords.latitude;
			}

		}

		adjustMapToCoordinates(A, B);

	}

	/**
	 * Does nothing if either corner is null. Otherwise it picks the zoom from the zoom-18 pixel
	 * differences as in getZoomForBoudingBox and centers on the midpoint of the two corners.
	 */
	public void adjustMapToCoordinates(Coordinates A, Coordinates B) {

		if ((A == null) || (B == null))
			return;

		double METERS_PER_PIXELS = 156543.03392804062;

		double diff_lon = (lon2position(A.longitude, 18) - lon2position(
				B.longitude, 18));

		if (diff_lon < 0)
			diff_lon = -diff_lon;

		int newzoomlon = (int) (Math.log((tileSize * METERS_PER_PIXELS)
				/ diff_lon) / Math.log(2));

		double diff_lat = (lat2position(A.latitude, 18) - lat2position(
				B.latitude, 18));

		if (diff_lat < 0)
			diff_lat = -diff_lat;

		int newzoomlat = (int) (Math.log((tileSize * METERS_PER_PIXELS)
				/ diff_lat) / Math.log(2));

		if (DEBUG) {
			Log.d("TTMAPVIEW - Adjust zoom", "Zoom Lon : " + newzoomlon
					+ " , Zoom Lat:" + newzoomlat);
			Log.d("TTMAPVIEW - Adjust cntr", "["
					+ (A.latitude + B.latitude) / 2.0 + ","
					+ (A.longitude + B.longitude) / 2.0 + "]");
		}

		// The smaller of the two zooms is used, capped at 18; setMapZoom then also clamps it to
		// minZoom..maxZoom. Identical corners give an infinite value that ends up as the maximum.
		setMapZoom((newzoomlat <= newzoomlon ? newzoomlat : newzoomlon) > 18 ?  18
				: (newzoomlat <= newzoomlon ? newzoomlat : newzoomlon));
		setMapCenter((A.latitude + B.latitude) / 2.0, (A.longitude + B.longitude)
				/ 2.0);

		if (listener != null)
			listener.onMapZoom();

		invalidate();

	}

	public void setZoomEnabled(boolean set) {
		zoomEnabled = set;
	}

	public void setRotationEnabled(boolean set) {
		rotationEnabled = set;
	}

	public static long getCurrentTMI() {
		return currentTMI;
	}

	public static void setCurrentTMI(long currentTMI) {
		TTMapView.currentTMI = currentTMI;
	}

	/**
	 * Posts an invalidate 100 ms later. The static handler is created on the first thread that
	 * needs it, so that first call must come from a thread with a Looper. Each call posts its own
	 * runnable.
	 */
	void forceRepaint() {
		if (handler == null)
			handler = new Handler();

		Runnable r = new Runnable() {

			@Override
			public void run() {
				invalidate();

			}
		};

		handler.postDelayed(r, 100);
	}

	/**
	 * Builds the asset path from the category, zero-padded to two digits, the traffic type and a
	 * stack suffix for clusters. Example: category 7 on a cluster gives
	 * "trafficicons/traffic_07_<type>__stack.png". A missing asset gives null.
	 */
	Drawable getTrafficViewFromResources(TrafficPoi incident) {
		String incidentType = "";
		StringBuilder subfolder = new StringBuilder("trafficicons/traffic_");

		if (incident.isCluster())
			incidentType = "__stack";

		// Create file name
		if (incident.iconCategory < 10)
			subfolder.append("0");

		subfolder.append(incident.iconCategory).append("_")
				.append(incident.trafficType).append(incidentType)
				.append(".png");

		BitmapDrawable drawable = null;
		try {
			Resources resources = currentContext.getResources();
			InputStream is = resources.getAssets().open(subfolder.toString());
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			drawable = new BitmapDrawable(resources, bitmap);
		} catch (IOException e) {

		}

		return drawable;

	}

	/**
	 * Yellow 30x30 square with rounded corners.
	 */
	protected Drawable getDefaultTrafficIcon(Context context, boolean cluster) {
		PaintDrawable drawable = new PaintDrawable(Color.YELLOW);
		drawable.setCornerRadius(5);
		drawable.setBounds(0, 0, 30, 30);
		// Markers take their size from the intrinsic one.
		drawable.setIntrinsicWidth(30);
		drawable.setIntrinsicHeight(30);
		return drawable;

	}

	@Override
	public void balloonTapEvent(TTMarker marker) {
		if (listener != null)
			listener.trafficBalloonTap((TrafficPoi) marker.getTag());
		
	}

	@Override
	public View onCreateBalloonView(TTMarker marker) {
		View view = null;
		if (listener != null) {
			SDKUtils.PointDouble offset = new SDKUtils.PointDouble(0.5,0.5);
			view = listener.trafficBalloonCallback((TrafficPoi) marker.getTag(),offset);
			marker.setBalloonOffset(offset);
		}	
		
		return view;
	}

	/*
	 * Multi Thread Control
	 */
	public static void setMultiThreadDownload(boolean useParallelDownloader) {
		TTMapView.useParallelDownloader = useParallelDownloader;
	}

	public static boolean isMultiThreadDownloader() {
		return TTMapView.useParallelDownloader;
	}

	/**
	 * Clamps both ends to the hard limits. The current zoom keeps its value until the next setZoom
	 * or setMapZoom.
	 */
	public void setMinMaxZoomLevels(int min, int max) {
		if (min < MINIMUM_ZOOMLEVEL)
			min = MINIMUM_ZOOMLEVEL;
		if (max > MAXIMUM_ZOOMLEVEL)
			max = MAXIMUM_ZOOMLEVEL;
		minZoom = min;
		maxZoom = max;
	}

	public boolean isAlternativeMapSource() {
		return alternativeMapSource != null;
	}

	/**
	 * Opens the named tile database through TTCache. If that works, both caches are purged, the
	 * bounds, start position and zoom range are read from the first CONFIG row, and the map is
	 * placed at the maximum zoom on the start position. If it fails, the source name is cleared.
	 */
	public void setAlternativeMapSource(Context ctx, String asset) {

		this.alternativeMapSource = asset;

		if (alternativeDB != null)
			alternativeDB.close();

		alternativeDB = TTCache.openDB(ctx, asset);

		if (alternativeDB != null) {
			// The tiles in memory are keyed by place only, so those of the previous source go.
			trimCache();

			String projection[] = { "minlat", "minlon", "maxlat", "maxlon",
					"initlat", "initlon", "minzoom", "maxzoom" };
			Cursor cursor = alternativeDB.query("CONFIG", projection, null,
					null, null, null, null);

			if (topleftBound == null) {
				topleftBound = new Coordinates();
			}

			cursor.moveToFirst();
			// Column indices follow the projection order: top-left uses maxlat (2) and minlon (1),
			// bottom-right uses minlat (0) and maxlon (3).
			topleftBound.setLat(cursor.getDouble(2));
			topleftBound.setLon(cursor.getDouble(1));

			if (bottomrightBound == null)
				bottomrightBound = new Coordinates();

			bottomrightBound.setLat(cursor.getDouble(0));
			bottomrightBound.setLon(cursor.getDouble(3));

			
			double lat = cursor.getDouble(4);
			double lon = cursor.getDouble(5);
			setMinMaxZoomLevels(cursor.getInt(6), cursor.getInt(7));
			// The map starts at the highest allowed zoom of the source.
			setZoom(maxZoom);
			setMapCenter(lat, lon);

			cursor.close();

			// Force the repaint of the view
			Runnable r = new Runnable() {

				@Override
				public void run() {
					invalidate();

				}
			};

			// Posts a second repaint, run after the current message, in addition to the direct
			// invalidate below.
			handler.post(r);
			invalidate();

		} else
			this.alternativeMapSource = null;

	}

	public String getAlternativeMapSource() {
		return alternativeMapSource;
	}

	public void addAlternativeResource(Context ctx, String name,
			boolean overwrite) {
		// Names starting with "http" are downloaded; other names are added through
		// TTCache.addResource.
		if (name.startsWith("http"))
			TTCache.downloadResource(ctx, name, null, overwrite);
		else
			TTCache.addResource(ctx, name);
	}

	public SQLiteDatabase getAlternativeDB(Context ctx) {
		// Reopens the database when it was never opened or has been closed.
		if ((this.alternativeDB == null) || (!alternativeDB.isOpen()))
			this.alternativeDB = TTCache.openDB(ctx, this.alternativeMapSource);
		return this.alternativeDB;
	}

	public void closeAlternativeDB() {
		if (alternativeDB != null)
			alternativeDB.close();
	}

	public boolean isLocationMarkerVisible() {
		return isLocationMarkerVisible;
	}

	// Current inertia animator
	private MoveAnimator moveAnimator;

	// Animator view
	private class MoveAnimator implements Runnable {
		/**
		 * Scroller with a decelerating interpolator. Each step runs as a Handler message and
		 * reposts itself until the scroller finishes.
		 */
		private android.widget.Scroller scroller;
		private boolean cancel = false;
		private int duration = 1000;

		public MoveAnimator() {
			scroller = new android.widget.Scroller(currentContext,
					new DecelerateInterpolator());
		}

		/**
		 * The flag makes the next queued run do nothing and clear the flag. forceFinished makes
		 * isFlinging report false at once.
		 */
		public void cancel() {
			cancel = true;
			scroller.forceFinished(true);
			allowTrafficPaint = true;
		}

		/**
		 * Points are view centers in world pixels. Two points (from, delta) start a timed scroll
		 * over duration; three points (from, speed, max) start a fling bounded by ±max.
		 */
		public void start(Point... points) {
			if (points.length == 2) {
				Point from = points[0];
				Point delta = points[1];

				scroller.startScroll(from.x, from.y, delta.x, delta.y, duration);
			} else {
				Point from = points[0];
				Point speed = points[1];
				Point max = points[2];

				scroller.fling(from.x, from.y, speed.x, speed.y, -max.x, max.x,
						-max.y, max.y);
			}

			if (handler == null)
				handler = new Handler();
			handler.post(this);
		}

		@Override
		public void run() {
			// A cancelled step is dropped once, and the flag is cleared for the next animation.
			if (cancel)
				cancel = false;
			else {

				if (listener != null)
					listener.onScroll();
				allowTrafficPaint = false;
				boolean more = scroller.computeScrollOffset();
				int newx = scroller.getCurrX();
				int newy = scroller.getCurrY();

				// Converts the scroller's center position to the top-left corner, which
				// setMapPosition clamps.
				setMapPosition(newx - viewSize.x / 2, newy - viewSize.y / 2);
				if (isAlternativeMapSource())
					keepMapInTheAllowedBoundingBox();

				invalidate();

				// Keeps posting steps until the scroller reports it is finished, then allows
				// traffic painting again.
				if (more)
					handler.post(this);
				else {
					if (DEBUG)
						Log.d("MoveAnimator", "DONE");

					allowTrafficPaint = true;

				}

			}

		}

		/**
		 * True for both timed scrolls and flings while the scroller is running.
		 */
		boolean isFlinging() {
			return !scroller.isFinished();
		}

		public void setDuration(int dur) {
			duration = dur;

		}

	}

	/**
	 * When off, onTouchEvent ignores every touch, including taps, double taps and long presses.
	 */
	public void setMoveEnabled(boolean moveEnabled) {
		this.moveEnabled = moveEnabled;
		
	}

	public boolean isMoveEnabled() {
		return moveEnabled;
	}

}
