/*
 * Fetches one map or traffic tile image for TTMapView and holds it as a bitmap for drawing. Map
 * tiles come from the TTCache store on the calling thread or, in alternative-source mode, from a
 * database on a DBTileFetcher thread. Cache misses and every traffic tile are downloaded on a
 * TileDownloaderTask thread, and downloaded map tiles are written back to the cache. While a map
 * tile downloads, an AlternateTileCalculator thread builds a placeholder from a cached lower-zoom
 * tile, kept until the real bitmap replaces it. The threads publish results through the volatile
 * fields and ask the view to repaint; config points the fetcher at another tile and dispose
 * cancels work and releases the bitmaps.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

final class TileFetcher {
	/**
	 * Encoded tile bytes between a read and the decode; each path sets it back to null once a
	 * bitmap has been built.
	 */
	private volatile byte[] data;
	private volatile Bitmap bitmap;
	/**
	 * Placeholder built from a lower zoom level, shown until the downloader produces the real
	 * bitmap and then released.
	 */
	private volatile Bitmap alternateBitmap;
	private TTMapView myView;
	public static final String TRAFFIC_TILE = "traffic";
	public static final String MAP_TILE = "basic";
	/**
	 * Scratch objects used only by getAlternate on the placeholder thread, so they are not shared
	 * with drawing code.
	 */
	private Rect reusableRect = new Rect();
	private Point reusablePoint = new Point();
	private Canvas reusableCanvas = new Canvas();

	private String tileType;

	private int zoom;
	private int x;
	private int y;
	/**
	 * Fade-in opacity; getAlpha raises it on every call, and a finished download resets it so the
	 * new tile fades in.
	 */
	private int alpha;
	private String tileName;
	private int tileSize; // assuming square tiles
	private Context context;
	private TTMapView.MemoryTileCache myCache;
	/**
	 * Full tile area, the target into which placeholder crops are scaled.
	 */
	private Rect destinationRect;
	public Bitmap getAlternateBitmap() {
		return alternateBitmap;
	}

	/**
	 * uses the template definitions to generate a proper URL string to request
	 * this tile.
	 * 
	 * @param thisIsATrafficTile
	 *            , tells if it is a traffic tile or a map tile
	 * @return a string proper to request the tile.
	 */
	private String getTemplateUrl(boolean thisIsATrafficTile) {
		// For a map tile at zoom 5, x 10, y 12 with style "1", the result is the rotated base URL
		// plus "/lbs/map/3/basic/1/5/10/12.png?key=" and the key. Traffic tiles also append the
		// current TMI value, and style must already be set because it is built into the URL.
		String apiKey = SDKContext.getDeveloperKey();
		String baseURLformat = SDKContext.getRotatedBaseURL() + "/lbs/map/3/"
				+ tileType + "/" + style + "/%d/%d/%d.png?key=%s";

		if (thisIsATrafficTile)
			baseURLformat += "&t=" + TTMapView.getCurrentTMI();

		return String.format(baseURLformat, zoom, x, y, apiKey);
	}

	TileDownloaderTask downloader;
	/**
	 * When true, a finished download is still saved to the cache but not decoded.
	 */
	private boolean dontCreateBitmap = false;
	/**
	 * Set only by the downloader when it finishes, whether or not it succeeded; tiles found in the
	 * cache or database never set it.
	 */
	private boolean done = false;
	/**
	 * Map tiles keep "1"; traffic tiles replace it with "s2" before the URL is built.
	 */
	private String style = "1"; // traffic tiles need a different default value

	/**
	 * Fetch a tile, if it is not on cache already
	 * 
	 * @param type
	 *            , type of tile (MAP, TRAFFIC)
	 * @param xCoord
	 *            , x tile coordinate
	 * @param yCoord
	 *            , y tile coordinate
	 * @param zoom
	 * @param view
	 * @param tileCache
	 * @param dpi
	 */
	public TileFetcher(Context context, String type, int xCoord, int yCoord,
			int zoom, TTMapView view, TTMapView.MemoryTileCache tileCache, int dpi) {
		tileType = type;
		this.myView = view;
		x = xCoord;
		y = yCoord;
		this.zoom = zoom;
		alpha = 255;
		tileName = TTCache.getName(x, y, zoom);

		tileSize = this.myView.getTileSize();
		currentDPI = dpi;

		myCache = tileCache;

		this.context = context;
		destinationRect = new Rect(0, 0, tileSize, tileSize);

		// Traffic tiles skip the disk cache: any memory-cache entry is removed and a fresh
		// download always starts.
		if (type.equals(TRAFFIC_TILE)) {
			style = "s2";
			if (TTMapView.DEBUG)
				Log.w("Tile Fetcher", "Downloading TRAFFIC TILE : " + tileName);
			tileCache.remove(x, y, zoom);
			executeForAnyPlatform(getTemplateUrl(true));
		} else /*type is MAP_TILE */{

			if (myView.isAlternativeMapSource()) {
				if (bitmap == null) {
					dbReader = new DBTileFetcher(x, y, zoom);
					dbReader.start();
				}
			} else {
				// This read and the decode below run on the caller's thread, so a cache hit
				// already has its bitmap when the constructor returns.
				this.data = TTCache.getTile(context, tileName);
				if (data != null) {
					if (TTMapView.DEBUG)
						Log.w("Tile Fetcher", "Tile found : " + tileName);
					final byte[] array = this.data;

					// create and modify
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// RGB_565 uses two bytes per pixel and has no alpha channel.
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						Bitmap tbitmap = BitmapFactory.decodeByteArray(array, 0,
								array.length, options);

						if (tbitmap != null) {
							// createScaledBitmap can return its input when the size already
							// matches, so the source is recycled only when a new bitmap was made.
							bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize,
									tileSize, false);
							if (bitmap != tbitmap)
								tbitmap.recycle();
						}
					} catch (OutOfMemoryError e) {
						// On out-of-memory the view trims its cache and the fetcher stays without
						// a bitmap.
						this.myView.trimCache();
					}

					// no longer needed once a bitmap is created
					this.data = null;
					this.myView.forceRepaint();
				} else {
					if (TTMapView.DEBUG)
						Log.w("Tile Fetcher", "Downloading tile : " + tileName);

					// Only one placeholder thread per fetcher; if one already exists, no new one
					// is started.
					if (alternateTileCalculator == null) {
						alternateTileCalculator = new AlternateTileCalculator(x, y,
								zoom);
						alternateTileCalculator.start();
					}

					try {
						executeForAnyPlatform(getTemplateUrl(false));
					} catch (RejectedExecutionException e) {
						// If the download cannot start, the memory-cache entry for this tile is
						// removed.
						tileCache.remove(x,y,zoom);
					}
				}
			}
		}
	}

	private int currentDPI;
	private AlternateTileCalculator alternateTileCalculator;

	/**
	 * Each call cancels the previous download thread and starts a new one for the given URL.
	 */
	private void executeForAnyPlatform(final String tileURL) {
		// A download still running for the previous tile must not write into this one.
		if (downloader != null)
			downloader.cancel();
		downloader = new TileDownloaderTask(tileURL);
		downloader.start();

	}

	/**
	 * Recycling is posted to the view's thread so a bitmap that may be drawing there is freed
	 * between draws.
	 */
	private void recycleOnUiThread(final Bitmap old) {
		if (old != null)
			myView.post(new Runnable() {
				public void run() {
					old.recycle();
				}
			});
	}

	/**
	 * downloads a tile in the background
	 */
	private class TileDownloaderTask extends Thread {
		private String url;
		private boolean cancel = false;

		public TileDownloaderTask(String theURL) {
			url = theURL;
		}

		public void cancel() {
			cancel = true;
		}

		/**
		 * Reads the body one byte at a time and checks the cancel flag before each byte, so a
		 * cancelled download stops within one byte. Returns null for any non-200 response, a
		 * cancel or an exception.
		 */
		private byte[] readURL(final String _url) {
			byte[] result = null;
			HttpURLConnection conn = null;

			try {
				conn = (HttpURLConnection) (new URL(_url)).openConnection();
				conn.setRequestMethod("GET");
				conn.setInstanceFollowRedirects(true);
				conn.setUseCaches(false);

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					int c;
					while ((c = is.read()) != -1) {
						if (cancel) { // cancels fetching action
							bos.close();
							conn.disconnect();
							return null;
						}
						bos.write(c);
					}
					result = bos.toByteArray();
					bos.close();
				}

				conn.disconnect();

			} catch (Exception e) {
				e.printStackTrace();
				conn.disconnect();
			}
			return result;
		}

		@Override
		public void run() {
			// Priority 1 is just below the default of 0, so downloads yield slightly to normal
			// threads.
			android.os.Process.setThreadPriority(1);

			if (TTMapView.DEBUG)
				Log.d("HttpConn", "Will call URL: " + url.replaceAll("key=[^&]*", "key=***"));

			byte[] result = this.readURL(url);

			// A cancelled download leaves the fetcher to the one that replaced it.
			if (cancel)
				return;
			data = result;

			// Only map tiles are saved to the cache. A null result marks the fetch as done with no
			// bitmap, which wasThereAnError then reports.
			if (data != null) {
				if (tileType.equals(TileFetcher.MAP_TILE))
					TTCache.addTile(context, data, tileName);

				if (dontCreateBitmap || cancel)
					return;

				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap tbitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length, options);

					if (tbitmap != null) {
						Bitmap previous = bitmap;
						bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize,
								tileSize, false);
						if (bitmap != tbitmap)
							tbitmap.recycle();
						// The previous bitmap is released once replaced, on the UI thread that
						// may be drawing it, so a reused fetcher does not hold two tile bitmaps.
						recycleOnUiThread(previous);
					}

					// restart animation
					if (alternateBitmap == null)							
						alpha = TTMapView.OLD_ANDROID ? 255 : 100;

				} catch (OutOfMemoryError e) {
					myView.trimCache();
					System.gc();
				}

				if (bitmap != null && alternateBitmap != null) {
					recycleOnUiThread(alternateBitmap);
					alternateBitmap = null;
				}

				// no longer needed once a bitmap is created
				data = null;
				done = true;
			} else
				done = true;
		}
	}

	/**
	 * True only after a download has finished without producing a bitmap; failed cache or database
	 * loads leave done false, so they report no error.
	 */
	public boolean wasThereAnError() {
		return done && bitmap == null;
	}

	/**
	 * Cancels the download and placeholder threads, then recycles both bitmaps directly on the
	 * calling thread rather than posting the recycle.
	 */
	public void dispose() {
		if (downloader != null)
			downloader.cancel();

		if (alternateTileCalculator != null)
			alternateTileCalculator.cancel();

		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		if (alternateBitmap != null)
			alternateBitmap.recycle();
		alternateBitmap = null;

	}

	public Bitmap getImage() {
		return bitmap;
	}

	/**
	 * Each call adds 10 and clamps at 255. Starting from 100, the first call returns 110 and the
	 * sixteenth reaches 260, which is clamped to 255.
	 */
	public int getAlpha() {
		alpha = alpha + 10;
		return ((alpha > 0xFF) ? (alpha = 0xFF) : alpha);
	}

	private class AlternateTileCalculator extends Thread {

		private int x;
		private int y;
		private int z;
		private boolean cancel = false;

		public void cancel() {
			cancel = true;
		}

		AlternateTileCalculator(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(1);
			// A placeholder that is found triggers a repaint so it shows while the real tile
			// downloads.
			alternateBitmap = getAlternate(x, y, 0, 0, z, 1);
			if (alternateBitmap != null)
				myView.forceRepaint();
		}

		// builds a placeholder by scaling up the matching part of a cached
		// tile from a lower zoom level
		private Bitmap getAlternate(int x, int y, int offsetX, int offsetY,
				int z, int iteration) {
			Bitmap result = null;

			if (cancel)
				return result;

			// At most three levels up are searched; past that the result is null.
			if (iteration < 4) {

				// The crop side halves at each level. For a 256 tile, 2 << (iteration - 1) gives
				// 128 at iteration 1, 64 at 2 and 32 at 3.
				final int currentSize = tileSize / (2 << (iteration - 1));
				// The parity of x and y picks the quadrant of the parent tile. For x 5, y 4 and
				// tile size 256, the point is (128, 0).
				reusablePoint.set(x % 2 * tileSize / 2, y % 2 * tileSize / 2);

				// Offsets carry the position found at deeper levels. Tile (5,4) at zoom 10 misses
				// parent (2,2) and recurses with offset (64,0); at zoom 9 the point becomes (0+64,
				// 0) = (64,0), so the zoom 8 tile (1,1) is cropped at (64,0)-(128,64).
				reusablePoint.x += offsetX;
				reusablePoint.y += offsetY;

				byte[] altData = null;
				// The lower-zoom tile is read from the same source the main lookup uses.
				if (myView.isAlternativeMapSource()) {
					SQLiteDatabase db;
					db = myView.getAlternativeDB(context);
					if (db != null)
						altData = TTCache.getTileFromDB(x / 2, y / 2, z - 1, db);
				} else {
					altData = TTCache.getTile(context,
							TTCache.getName(x / 2, y / 2, z - 1));
				}

				if (altData != null) {
					if (cancel) {
						return null;
					}

					Bitmap original = BitmapFactory.decodeByteArray(altData, 0,
							altData.length);
					if (original != null) {
						result = Bitmap.createBitmap(tileSize, tileSize,
								original.getConfig());
						// The blank tile-sized bitmap becomes the canvas target, and the chosen
						// crop of the parent is stretched over the whole of it.
						reusableCanvas.setBitmap(result);
						reusableRect.set(reusablePoint.x, reusablePoint.y,
								reusablePoint.x + currentSize, reusablePoint.y
										+ currentSize);
						reusableCanvas.drawBitmap(original, reusableRect,
								destinationRect, null);
						original.recycle();
					}

				} else {
					result = getAlternate(x / 2, y / 2,
							reusablePoint.x / 2, reusablePoint.y / 2, z - 1,
							iteration + 1);
				}

			}

			return result;
		}

	}

	DBTileFetcher dbReader;
	/**
	 * Reads and decodes the tile from the alternative database on its own thread. Unlike the other
	 * paths, the decoded bitmap is not scaled to tileSize.
	 */
	private class DBTileFetcher extends Thread {
		int x, y, z;

		public DBTileFetcher(int x, int y, int zoom) {
			this.x = x;
			this.y = y;
			this.z = zoom;
		}

		@Override
		public void run() {

			SQLiteDatabase db = myView.getAlternativeDB(context);
			if (db != null)
				data = TTCache.getTileFromDB(x, y, z, db);

			if (data != null) {

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
				options.inScaled = true;
				options.inTargetDensity = currentDPI;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				data = null;
				myView.forceRepaint();
			}
		}

	};

	/**
	 * Points a reused fetcher at a new tile and repeats the constructor's lookup. In
	 * alternative-source mode the database read always starts, as a held bitmap is the old tile's.
	 */
	public void config(int xCoord, int yCoord, int zoom) {
		x = xCoord;
		y = yCoord;
		this.zoom = zoom;

		tileName = TTCache.getName(x, y, zoom);

		tileSize = this.myView.getTileSize();

		if (tileType.equals(TRAFFIC_TILE)) {
			style = "s2";
			if (TTMapView.DEBUG)
				Log.w("Tile Fetcher", "Downloading TRAFFIC TILE : " + tileName);
			myCache.remove(x, y, zoom);
			executeForAnyPlatform(getTemplateUrl(true));
		} else /*type is MAP_TILE */{

			if (myView.isAlternativeMapSource()) {
				// A new database read starts on every call, without the bitmap check the
				// constructor makes.
				dbReader = new DBTileFetcher(x, y, zoom);
				dbReader.start();
			} else {
				// As in the constructor, a cache hit is decoded synchronously on the caller's
				// thread.
				this.data = TTCache.getTile(context, tileName);
				if (data != null) {
					if (TTMapView.DEBUG)
						Log.w("Tile Fetcher", "Tile found : " + tileName);
					final byte[] array = this.data;

					// create and modify
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.RGB_565;

						Bitmap tbitmap = BitmapFactory.decodeByteArray(array, 0,
								array.length, options);

						if (tbitmap != null) {
							bitmap = Bitmap.createScaledBitmap(tbitmap, tileSize,
									tileSize, false);
							if (bitmap != tbitmap)
								tbitmap.recycle();
						}
					} catch (OutOfMemoryError e) {
						this.myView.trimCache();
					}

					// no longer needed once a bitmap is created
					this.data = null;
					this.myView.forceRepaint();
				} else {
					if (TTMapView.DEBUG)
						Log.w("Tile Fetcher", "Downloading tile : " + tileName);

					// A fetcher that already started a placeholder thread does not start another
					// one for the new coordinates.
					if (alternateTileCalculator == null) {
						alternateTileCalculator = new AlternateTileCalculator(x, y,
								zoom);
						alternateTileCalculator.start();
					}

					try {
						executeForAnyPlatform(getTemplateUrl(false));
					} catch (RejectedExecutionException e) {
						myCache.remove(x,y,zoom);
					}
				}
			}
		}
	}
	
	/**
	 * Encoded image data, decoded once when the class loads into a single bitmap that
	 * getDefaultTile returns. Every caller gets the same instance, so recycling it affects all of
	 * them.
	 */
	private static String DEFAULT_TILE_DATA = "iVBORw0KGgoAAAANSUhEUgAAAQAAAAEACAIAAADTED8xAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA2ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMC1jMDYwIDYxLjEzNDc3NywgMjAxMC8wMi8xMi0xNzozMjowMCAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpBNDBGQTgyNzE1MjA2ODExOEY2MkQxNzI5RkJDODU5RSIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDpCNkZENUM5RkU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDpCNkZENUM5RUU2NDUxMUUyQjkxRTkwMDk2RTZCODg3QSIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ1M1IE1hY2ludG9zaCI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOkE0MEZBODI3MTUyMDY4MTE4RjYyRDE3MjlGQkM4NTlFIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+i0Y6zQAAAtRJREFUeNrs2bENhDAQAEFAztx/Va7HucnpgJ2RPjniffl0Y611QdV4f3PO74e9t7n57+eP/wDKBIAAQAAgABAAZNzuAJS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoACdwDS3AHM03NPIOwAIAAQAAgABAAF7gCkuQOYp+eeQNgBQAAgABAACAAK3AFIcwcwT889gbADgABAACAAEAAUuAOQ5g5gnp57AmEHAAGAAEAAIAAocAcgzR3APD33BMIOAAIAAYAAQABQ4A5AmjuAeXruCYQdAAQAAgABgACgwB2ANHcA8/TcEwg7AAgABAACAAFAgTsAae4A5um5JxB2ABAACAAEAAKAAncA0twBzNNzTyDsACAAEAAIAAQABe4ApLkDmKfnnkDYAUAAIAAQAAgACtwBSHMHME/PPYGwA4AAQAAgABAAFLgDkOYOYJ6eewJhBwABgABAACAAKHAHIM0dwDw99wTCDgACAAGAAEAAUOAOQJo7gHl67gmEHQAEAAIAAYAAoMAdgDR3APP03BMIOwAIAAQAAgABQIE7AGnuAObpuScQdgAQAAgABAACgAJ3ANLcAczTc08g7AAgABAACAAEAAXuAKS5A5in555A2AFAACAAEAAIAArcAUhzBzBPzz2BsAOAAEAAIAAQABS4A5DmDmCennsCYQcAAYAAQAAgAChwByDNHcA8PfcEwg4AAgABgABAAFDgDkCaO4B5eu4JhB0ABAACAAGAAKDAHYA0dwDz9NwTCDsACAAEAAIAAUCBOwBp7gDm6bknEHYAEAAIAAQAAoCCI8AA0cTzCSxsTVsAAAAASUVORK5CYII=";
	private static final byte[] DEFAULT_TILE_DECODED  		= Base64.decode(DEFAULT_TILE_DATA, Base64.DEFAULT);
	private static final Bitmap DEFAULT_TILE_BITMAP  		= BitmapFactory.decodeByteArray(DEFAULT_TILE_DECODED, 0, DEFAULT_TILE_DECODED.length);
	public static final Bitmap getDefaultTile(){return DEFAULT_TILE_BITMAP;}
	

}
