/*
 * Keeps map tiles as files in a cache folder and their names in tileIndex, a queue saved by
 * serialization to an admin file in the same folder. Adding a tile moves its name to the tail, and
 * once the queue holds more than 1024 names an AsyncTask polls the oldest 128 from the head and
 * deletes their files. Tiles can also come from a read-only SQLite TILES table holding base64
 * text, or from per-zoom zip archives in a resources folder. That folder is filled by copying
 * assets or by download. getStorageFolder picks the external or internal cache dir for every path,
 * and tileIndex is loaded lazily on the first updateTile.
 */
package com.obsatro.lbs.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obsatro.lbs.sdk.util.Base64;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class TTCache {


	private final static String ADMIN_FILE = ".dataList";
	private final static String CACHE_FOLDER = "TomTom/MapCache/";
	private static final String RESOURCE_FOLDER = "TomTom/Resources/";
	/**
	 * Example: adding the 1025th name starts a purge of 128, leaving 897 names once it finishes.
	 */
	private static final int MIN_TILES_TO_PURGE = 128;
	private static final int MAX_CACHE_SIZE = 1024;
	
	/**
	 * Head holds the name least recently added, tail the newest; null until readAdminFile or
	 * createAdminFile sets it.
	 */
	private static ConcurrentLinkedQueue<String> tileIndex;
	/**
	 * Non-null while a purge runs, which blocks purge() from starting a second one.
	 */
	private static TileDeleter taskThatDeletesTiles;
	private static final String[] columns = {"t"};

	/**
	 * false, so updateTile enforces MAX_CACHE_SIZE.
	 */
	private static final boolean NO_LIMIT = false;

	
	private static File getStorageFolder(Context context, String subFolder) {
		
		// Storage counts as usable when mounted, or on API levels above 9 when it is not
		// removable.
		boolean ok = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (Build.VERSION.SDK_INT > 9) ok = ok | !Environment.isExternalStorageRemovable() ;

		
		String cacheLoc;
		
		// External cache only when SDKContext asks for the SD card and storage is usable;
		// otherwise the app's internal cache.
		if (SDKContext.isSDCard() && ok) {
			cacheLoc=context.getExternalCacheDir().getPath();
		}
		else {
			cacheLoc=context.getCacheDir().getPath();
		}
		
		File folder = new File(cacheLoc+File.separator+subFolder);
		// Created on demand so callers can write into it at once.
		if (!folder.exists()) folder.mkdirs();
		return folder;
		
	}

	/**
	 * Given a tile x, y , z, return the name of the tile, e.g. m40_41_6_t.png
	 */
	public static final String getName(int x, int y, int zoom) {
		return "m" + x  + "_" + y + "_" + zoom + "_t.png";
	}
	


	/**
	 * Rebuilds the index from the folder contents and saves it.
	 */
	private static void createAdminFile(Context context) {
		tileIndex = new ConcurrentLinkedQueue<String>();
		File folder = getStorageFolder(context,CACHE_FOLDER);
		String[] in = folder.list();
		
		// Names go in listing order, which the file system decides, so earlier add order is lost.
		for (int i =0;i<in.length;i++) tileIndex.add(in[i]);
		saveAdminFile(context);
	}
	
	
	
	@SuppressWarnings("unchecked")
	private static void readAdminFile(Context context) { 

		File folder = getStorageFolder(context,CACHE_FOLDER);
		File f = new File(folder,ADMIN_FILE);
		if (f!=null && f.exists()) {
			try
			{
				// The whole file is read into memory before deserializing.
				byte[] originalBytes = new byte[(int) f.length()];
				InputStream stream = new FileInputStream(f);
				try {
					int offset = 0;
					while (stream.available() > 0) {
						int available = stream.read(originalBytes, offset,originalBytes.length-offset);
						if (available <= 0) break;
						offset += available;
					}
				} finally {
					stream.close();
				}
				// Resolves only ConcurrentLinkedQueue and String; any other class in the stream
				// makes readObject throw InvalidClassException, which the generic catch below
				// turns into a rebuild.
				ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(originalBytes)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!ConcurrentLinkedQueue.class.getName().equals(name) && !String.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in admin file");
						}
						return super.resolveClass(desc);
					}
				};
				tileIndex = (ConcurrentLinkedQueue<String>) inputStream.readObject();
				inputStream.close();
			}
			catch(ClassNotFoundException e)
			{
				// Logs only; tileIndex keeps its previous value.
				Log.e("readAdminFile" , "class not found error",e);
			}
			catch(Exception e) {
				Log.e("readAdminFile" , "io error",e);

				// Any other failure, such as I/O or a corrupt stream, rebuilds the index from the
				// folder listing.
				createAdminFile(context);
			}
			
		}
		else {
			createAdminFile(context);
		}
	}
	
	/**
	 * Serializes to memory first and then writes the file in one go; IOExceptions are only logged.
	 */
	private static void saveAdminFile(Context context){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out;
		try
		{
			out = new ObjectOutputStream(bos);
			out.writeObject(tileIndex);
			out.close();

			// Get the bytes of the serialized object
			byte[] buf = bos.toByteArray();

			File folder = getStorageFolder(context,CACHE_FOLDER);
			File f = new File(folder,ADMIN_FILE);
			OutputStream os = new FileOutputStream(f);
			os.write(buf);
			os.close();
		}
		catch(IOException e)
		{
			Log.e("saveAdminFile" , "error",e);
		}
	}
	
	
	/**
	 * Null data does nothing. A write error is logged and the name is still moved in the index.
	 */
	public static void addTile(Context context, byte[] data, String tileName) {
		if (data!=null){
			try {
				File folder = getStorageFolder(context,CACHE_FOLDER);
				File f = new File(folder,tileName);
				OutputStream os = new FileOutputStream(f);
				os.write(data);
				os.close();
			} catch (IOException e) {
				if (TTMapView.DEBUG) Log.w("Cache Error Writing", "Error writing " + tileName, e);
			}

			updateTile(context,tileName);
		}
	}

	/**
	 * Loads the index on first use, moves the name to the tail, purges past the cap and saves.
	 */
	private static void updateTile(Context context, String tileName){

		if (tileIndex == null) {
			readAdminFile(context);
		}
		// Removing first keeps each name once and places it last, so a re-added tile counts as
		// newest.
		tileIndex.remove(tileName);//in order to go to the end
		tileIndex.add(tileName);


		if (!NO_LIMIT) {
			if(tileIndex.size()>MAX_CACHE_SIZE) {
				// The purge runs in the background, so the save below can happen before its polls
				// and still list names about to be removed.
				purge(context, MIN_TILES_TO_PURGE);
			}
		}


		saveAdminFile(context);
	}

	/**
	 * Deletes the file only; purge polls the name from the index itself before calling this.
	 */
	public static void deleteTile(Context context,String tileName) {
		File folder = getStorageFolder(context,CACHE_FOLDER);
		File f = new File(folder,tileName);
		if (f!=null) {
			f.delete();
			if (TTMapView.DEBUG) Log.w("Cache Purging","... Tile " + tileName + " removed " );
		}
	}
	
	
	/**
	 * Reads the file into an array sized by its length; returns null when it is missing or a read
	 * fails. Reading does not change the tile's place in the index.
	 */
	public static byte[] getTile(Context context, String tileName) {
		
		File folder = getStorageFolder(context,CACHE_FOLDER);
		File f = new File(folder,tileName);
		if (f!=null) {
			boolean exists = f.exists();
			try {
				if (exists) {
					byte[] tile = new byte[(int) f.length()];
					InputStream stream = new FileInputStream(f);
					int offset = 0;
					while (stream.available() > 0) {
						int available = stream.read(tile, offset,tile.length-offset);
						if (available <= 0) break;
						offset += available;
					}
					stream.close();
					return tile;
				}
			}
			catch (IOException e) {
				if (TTMapView.DEBUG) Log.w("Cache Error Reading", "Error Reading " + f, e);
			}
		}
		return null;
	}

	/**
	 * Get a tile from a database
	 */
	public static synchronized byte[] getTileFromDB(int x, int y, int zoom, SQLiteDatabase db) {
		if (db == null) {
			return null;
		}

		final String selection= "x=" + x + " AND y=" + y + " AND z=" + zoom;

		Cursor cursor = db.query("TILES", columns, selection, null, null, null, null);
		final int count = cursor.getCount();

		if (count == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		String tileBase64 = cursor.getString(0);
		cursor.close();

		return Base64.decodeFast(tileBase64);
	}

	public static byte[] getTileFromResources(Context context, String tileName,int zoom) {

		File folder = getStorageFolder(context,RESOURCE_FOLDER);
		if (folder==null) {
			Toast.makeText(context, "Error open the Resource Folder, perhaps your SDCard is not ready?", Toast.LENGTH_SHORT).show();
			return null;
		}
		folder.mkdirs();

		
		// One zip archive per zoom level, e.g. zoom 6 reads Map-6.bin. The tile is the entry named
		// tileName.
		File f = new File(folder,"Map-" + zoom+".bin");		
		if (f!=null && f.exists()) {
			ZipFile zipF = null;
			try {
				zipF = new ZipFile(f, ZipFile.OPEN_READ);
				ZipEntry entry = zipF.getEntry(tileName);
				// Returning here still runs the finally block that closes the archive.
				if (entry==null) return null;
				byte[] tile = new byte[(int) entry.getSize()];
				InputStream is = zipF.getInputStream(entry);
				
				int offset =0;
				while (is.available() > 0) {
					int readsize = is.read(tile, offset,tile.length-offset);
					if (readsize <= 0) break;
					offset += readsize;
				}
				is.close();
				return tile;
			} catch (IOException e) {
				if (TTMapView.DEBUG) Log.w("Cache Error Reading", "Error Reading " + f, e);
			} finally {
				// Closing the archive also closes the entry's stream.
				if (zipF != null) try { zipF.close(); } catch (IOException e) { }
			}
		}
		return null;
	}
	
	/**
	 * Copies the asset once; an existing file of the same name is left as is.
	 */
	public static void addResource(Context context, String assetPath) {
		
		AssetManager am = context.getAssets(); 
		try {
			
			File folder = getStorageFolder(context,RESOURCE_FOLDER);
			if (folder==null) {
				Toast.makeText(context, "Error open the Resource Folder, perhaps your SDCard is not ready?", Toast.LENGTH_SHORT).show();
				return;
			}
			folder.mkdirs();
			// Named by its last path segment, as getDBAbsoluteLocation finds it.
			File f = new File(folder,assetPath.substring(assetPath.lastIndexOf('/') + 1));
			if (!f.exists()) {
				BufferedInputStream bis =new  BufferedInputStream(am.open(assetPath));
				OutputStream os =   new FileOutputStream(f);
				byte[] buff = new byte[1024];
				while (bis.available() > 0) {
					int count = bis.read(buff);
					os.write(buff, 0,count);
					if (TTMapView.DEBUG) Toast.makeText(context,"Copying Map Data " + assetPath + " " + count , Toast.LENGTH_SHORT ).show();
				}
				os.close();
				bis.close();
			}			
		} catch (IOException e) {
			if (TTMapView.DEBUG) Log.w("Cache Error Writing", "Error writing " + assetPath, e);
		}
	}

	
	/**
	 * Deletes only a path that starts with the resource folder and ends in .db, e.g.
	 * "<resources>/Map.db"; "/data/x.db" returns false. Returns true whenever the file existed,
	 * whatever delete() returned.
	 */
	public static boolean deleteDB(Context context, String fullPathDB){
		boolean success=false;
		
		File folder = getStorageFolder(context, RESOURCE_FOLDER);
		String validPath= folder.getAbsolutePath();
		
		if (fullPathDB.startsWith(validPath) && fullPathDB.endsWith(".db"))
		{ // This is for security issues... Don't allow deletion of system files!
				
			  File f= new File (fullPathDB);
			  if (f.exists()){
				  f.delete();
				  success=true;
			  };
		}
		
		return success;
	}
	
	/**
	 * 0 until the index has been loaded.
	 */
	public static int size() {
		if (tileIndex != null) {
			return tileIndex.size();
		}
		return 0;
	} 	

	/**
	 * A request made while a deleter runs is dropped and returns false. A negative count empties
	 * the whole cache folder.
	 */
	public static boolean purge(Context context, int nbTiles) {
		
		if (taskThatDeletesTiles==null) {
			taskThatDeletesTiles = new TileDeleter(context);
			taskThatDeletesTiles.execute(nbTiles);
			return true;
		}
		else return false;
	}


	private static class TileDeleter extends AsyncTask<Integer, Void, Void>{

		Context context;
		public TileDeleter(Context context) {
			this.context= context;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// With 128, polls and deletes the 128 oldest names, stopping early if the queue
			// empties.
			int nbTiles = params[0];
			if (nbTiles>=0) {
				if (TTMapView.DEBUG) Log.w(" *** Cache Purging", "Removing " + nbTiles + " tiles");
				for (int i=0; i<nbTiles; i++) {
					String tileName = tileIndex.poll();
					if (tileName==null) break;
					deleteTile(context,tileName);
				}
			}
			else {
				if (TTMapView.DEBUG) Log.w("Cache Purging", "Removing ALL  !!!! ");
				// Deletes every file in the cache folder, the admin file included, then clears the
				// index.
				File folder = getStorageFolder(context,CACHE_FOLDER);
				if (folder!=null) {
					File[] dirFiles = folder.listFiles();
					for (int i = 0; i < dirFiles.length; i++) {
						dirFiles[i].delete();
					}
				}
				if (tileIndex!=null)
					tileIndex.clear();
			}

			// Cleared from the background thread so the next purge() may start.
			taskThatDeletesTiles=null;
			return null;
		}
	
	}

	/**
	 * Returns null when the database cannot be opened.
	 */
	protected static SQLiteDatabase openDB(Context context,String path) {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY); //make sure its always RO
		} catch (SQLiteException e) {
			Log.e("SQLite Error Reading",  path , e);
		}
		return db;
	}



	/**
	 * progress receives the running byte total, not each chunk's size.
	 */
	public interface TTCacheDownloadListener {
		public void progress(long bytes);
		public void done();
		public void error(String error);
	}
	
	
	
	/**
	 * Runs on the calling thread. The file takes the URL's last path segment as its name; an
	 * existing file is an error unless forceOverWrite deletes it first.
	 */
	public static void downloadResource(Context context, String url, TTCacheDownloadListener callBack, boolean forceOverWrite) {
		HttpURLConnection conn=null;
		File file = null;
		OutputStream os = null;
		try {
			File folder = getStorageFolder(context,RESOURCE_FOLDER);
			if (folder==null) {
				String msg = "Error open the Resource Folder, perhaps your SDCard is not ready?";
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				if (callBack!=null) callBack.error(msg);
				return;
			}
			
			folder.mkdirs();
			String fileName	= url.substring(url.lastIndexOf('/') + 1);
			file = new File(folder,fileName);
			if (file.exists()) {
				if (forceOverWrite) file.delete();
				else {
					if (callBack!=null) callBack.error("DB Exists. not overwriting.");
					return;
				}
			}

			URL theURL = new URL(url);
			conn = (HttpURLConnection) theURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			int resultServer = conn.getResponseCode();
			// -1 when the server gives no length; used only in the debug log.
			long size = conn.getContentLength();
			if (resultServer == HttpURLConnection.HTTP_OK) {

				// The file is made only for an answer that carries it.
				os = new FileOutputStream(file);
				InputStream is = conn.getInputStream();
				byte[] b = new byte[1024];
				int j=0;
				long totalSum=0;
				// read until end of stream; available() may be 0 while data is still arriving
				while ((j = is.read(b)) != -1) {
					totalSum=totalSum+j;
					os.write(b, 0, j);
					if (callBack!=null) callBack.progress(totalSum);
					if (TTMapView.DEBUG) Log.d("TTCACHE","Downloading Map Data "+fileName+" "+totalSum + "/" + size );
				}
				os.close();
			}
			else {
				// Any code other than 200, other 2xx codes included, reports the response message
				// and leaves no file.
				if (callBack!=null) callBack.error(conn.getResponseMessage());
				conn.disconnect();
				return;
			}
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null) conn.disconnect();
			// A partly written file would later count as downloaded.
			if (os != null) {
				try { os.close(); } catch (IOException ignored) { }
				file.delete();
			}
			if (callBack!=null) callBack.error(String.valueOf(e.getMessage()));
			return;
		}

		// done() follows only a download that was written whole; each failure calls error()
		// instead.
		if (callBack!=null) callBack.done();
	}

	
	/**
	 * Uses the same last-segment naming as downloadResource and addResource, so it points where
	 * they wrote; it does not check that the file exists.
	 */
	public static String getDBAbsoluteLocation(Context context,String url) {

		File folder = getStorageFolder(context,RESOURCE_FOLDER);
		if (folder!=null) {
			String fileName	= url.substring(url.lastIndexOf('/') + 1);
			File file = new File(folder,fileName);
			return file.getAbsolutePath();
		}
		else 
			return null;
	}

	
}
