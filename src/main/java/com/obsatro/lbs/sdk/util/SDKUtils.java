package com.obsatro.lbs.sdk.util;

import android.graphics.Rect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Static helpers for spherical Mercator tile math on a 256-pixel tile grid, plus small JSON
 * readers. Meter values use the radius 6378137, so the world spans MinXYMeters to MaxXYMeters on
 * both axes.
 */
public class SDKUtils
{
	
	// constants	
	/**
	 * Max latitude.
	 */
	public static final double MaxLatitude = 85.05112878;
	
	/**
	 * Min latitude.
	 */
	public static final double MinLatitude = -85.05112878;
	
	/**
	 * Max longitude.
	 */
	public static final double MaxLongitude = 180.00000000;	
	
	/**
	 * Min longitude.
	 */
	public static final double MinLongitude = -180.00000000;
	
	/**
	 * Global projection 900913.
	 */
	public static final String ProjectionEPSG900913 = "EPSG900913";
	
	/**
	 * Global projection 7059.
	 */
	public static final String ProjectionEPSG7059 = "EPSG7059";
	
	/**
	 * WGS84 latitude/longitude in degrees.
	 */
	public static final String ProjectionEPSG4326 = "EPSG4326";
	
	/**
	 *  Minimum expected coordinate in meters value.
	 */
	public static double MinXYMeters = -20037508.342789;
	
	/**
	 * Maximum expected coordinate in meters value.
	 */
	public static double MaxXYMeters = 20037508.342789;	
	
	/**
	 * size of world in meters. (Max XY - Min XY)
	 */
	public static double WorldWidthMeter = 40075016.6855784;
	
	/**
	 * Maximum tile length in pixels. 
	 */
	public static int TileWidthPixels = 256;
	
	/**
	 * Convert meter coordinates into google tile row, columns for a particular zoom level 
	 * 
	 * @param inPoint
	 * @param zoom
	 * @return tile coordinates, e.g. without fraction in the .x and .y fields
	 */	
	public static MercatorPoint metersToTileXy(MercatorPoint inPoint, int zoom)
	{		
	    // Number of tiles along one side, 2^zoom; zoom 3 gives 8. From zoom 31 upward the int cast
	    // saturates at Integer.MAX_VALUE.
	    int mapSize = (int)Math.pow(2, zoom);
	    
	    // find out size of each tile in meters.    
	    // e.g for zoom 0, the size of the world (according to google maps) is 40075016.6855784 meters 
	    // so at zoom 0, each tile is 40075016.6855784 meters
	    // at zoom 1, the size of each tile is 40075016.6855784/2 = 20037508.3427892
	    // at zoom 2, the size of each tile is 40075016.6855784/4 = 10018754.1713946
	    double tileSize = WorldWidthMeter/mapSize;
	    MercatorPoint res = new MercatorPoint();
	    // Shifting by MaxXYMeters puts the west edge at 0. At zoom 1 (tiles of 20037508.34 m), x =
	    // 10018754.17 gives 30056262.51 / 20037508.34 = 1.5, so column 1.
	    res.x = Math.floor((inPoint.x + MaxXYMeters) / tileSize);
	    // Rows count downward from the north edge, so row 0 is the top. A point on the south edge,
	    // y = MinXYMeters, yields row 2^zoom.
	    res.y = Math.floor((WorldWidthMeter - (inPoint.y + MaxXYMeters)) / tileSize);
	    return res;  
	}
	
	/**
	 * Converts bounding box region to a zoom level  
	 * @param box
	 * @return
	 */
	public static int zoomFromAlignedBox(CoordinatesBox box)
	{
		// width of the latitude band will be equivalent to the mapWidth of that zoom level in pixels
		double mapWidthDegrees = box.longitudeEast - box.longitudeWest;
		
		// Absolute value so a box with west and east swapped still gives a positive width.
		if (mapWidthDegrees < 0) mapWidthDegrees = -mapWidthDegrees;
				
		//one tile represents	360/ (2^zoom) degrees.
		//this means we want to figure out the zoom level that allows us to display the entire mapWidthDegrees
		// in a screen that has the dimensions Width*Height
		
		//so we want zoom level z such that (360/ mapWidthDegrees) = 2^z
		
		// z = log(360/ mapWidthDegrees) / log(2)
		
		// at zoom 0 (e.g. zoom level scale of 1:591 million) you can see 256 pixels
		// 1 pixel = 156543.03392804062 meters
		
		
		// The int cast truncates, so a fractional zoom rounds down. A zero width gives an infinite
		// logarithm, which casts to Integer.MAX_VALUE.
		int zoom = (int) (Math.log( 360 / mapWidthDegrees ) / Math.log(2));
		
		// note, given a latitude/longitude that may not be the centre of the region, ideally we want to display a 'window' 
		// centred at that latitude/longitude of dimensions genericWidth meters/genericWidth meters, but instead we display a screen of dimensions
		// 360/mapWidthDegrees , 360/mapWidthDegrees
		
		// to display a window centred on a particular region, we should find the smallest possible window that 
		// remains centred at that region, knowing that this window contains W , H meters  (mapWidthDegrees, mapHeightDegrees)		
		
		return zoom;
	}	
	

	
	/**
	 * Spherical Mercator: x = R * longitude in radians, y = R * ln(tan(45° + latitude/2)).
	 * Longitude 180 gives MaxXYMeters and latitude 0 gives 0. Latitude ±85.05112878 gives about
	 * ±MaxXYMeters, and ±90 gives an infinite y.
	 */
	public static MercatorPoint decimalDegreesToMeters(double latitude, double longitude)
	{
		MercatorPoint result = new MercatorPoint();
		result.x = 6378137*longitude*Math.PI/180;
		result.y = 6378137*Math.log(Math.tan((90+latitude)/360*Math.PI));
		
		return result;
	}
	
	/**
	 * Same formula as the overload above; keep the two in step.
	 */
	public static MercatorPoint decimalDegreesToMeters(Coordinates dd)
	{
		MercatorPoint result = new MercatorPoint();
		result.x = 6378137*dd.longitude*Math.PI/180;
		result.y = 6378137*Math.log(Math.tan((90+dd.latitude)/360*Math.PI));
		
		return result;
	}
	
	
	/**
	 *  Finds the offset of a point within a google tile. Note the .x and .y need to be in range [0,1[
	 * @param inPoint
	 * @param zoom
	 * @return
	 */
	public static MercatorPoint offsetOfPointInTile(MercatorPoint inPoint, int zoom)
	{		
	    int mapSize = (int)Math.pow(2f, zoom);
	    
	    // find out the size of each tile in meters
	    double tileSize = WorldWidthMeter/mapSize;
	    
	    // Same tile index as metersToTileXy computes.
	    MercatorPoint tileCoords = new MercatorPoint();
	    tileCoords.x = Math.floor((inPoint.x + MaxXYMeters) / tileSize);
	    tileCoords.y = Math.floor((WorldWidthMeter - (inPoint.y + MaxXYMeters)) / tileSize);
	    
	    MercatorPoint res = new MercatorPoint();
	    // Fractional tile position; subtracting the floor below leaves the offset in [0,1). At
	    // zoom 1, x = 10018754.17 gives 1.5, so the offset is 0.5.
	    res.x = (inPoint.x + MaxXYMeters) / tileSize;
	    res.y = (WorldWidthMeter - (inPoint.y + MaxXYMeters)) / tileSize;
	    
	        
	    res.x -= tileCoords.x;
	    res.y -= tileCoords.y;
	    
	    return res;
	}
	
	/**
	 * The smallest box holding every object's coordinates, or null for an empty list.
	 */
	public static CoordinatesBox getBoundingBoxForGeoObjects(List<GeoReferenced> geoObjects)
	{
		Coordinates northWest = null;
		Coordinates southEast = null;
		for (GeoReferenced geoObject : geoObjects) {
			Coordinates c = geoObject.getCoordinates();
			if (northWest == null) {
				northWest = new Coordinates(c.latitude, c.longitude);
				southEast = new Coordinates(c.latitude, c.longitude);
			} else {
				northWest.latitude = Math.max(northWest.latitude, c.latitude);
				northWest.longitude = Math.min(northWest.longitude, c.longitude);
				southEast.latitude = Math.min(southEast.latitude, c.latitude);
				southEast.longitude = Math.max(southEast.longitude, c.longitude);
			}
		}
		return (northWest == null) ? null : new CoordinatesBox(northWest, southEast);
	}
	
	


	/**
	 * Calculates the zoom level dynamically using the
	 * top-left and bottom-right latitude/longitude of the map area to display.
	 * @param boundingBox  the top-left and bottom-right latitude/longitude of the map area to display.
	 * @param pointSurface The surface on which the map will be drawn. Expressed in pixels.
	 * @return the max possible zoom level that allows the entire zoom to fit in the surface bounds.
	 */
    public static int calculateZoomLevelForBoundingBox(CoordinatesBox boundingBox, Rect pointSurface) {
        double maxLat = boundingBox.latitudeNorth;
        double minLat = boundingBox.latitudeSouth;
        double maxLon = boundingBox.longitudeEast;
        double minLon = boundingBox.longitudeWest;

        // Convert the bounding box top/right and bottom/left corners to Mercator
        //and find the difference between the given max/min and the highest/lowest
        MercatorPoint upperRightCornerMeters = decimalDegreesToMeters(new Coordinates(maxLat, maxLon));
        // Both corners are measured from the same west (x) and north (y) edges, so their
        // difference below is the box span in meters.
        double upperRightCornerMetersX_abs = Math.abs(SDKUtils.MinXYMeters - upperRightCornerMeters.x);
        double upperRightCornerMetersY_abs = Math.abs(SDKUtils.MaxXYMeters - upperRightCornerMeters.y);

        MercatorPoint lowerLeftCornerMeters = decimalDegreesToMeters(new Coordinates(minLat, minLon));
        double lowerLeftCornerMetersX_abs = Math.abs(SDKUtils.MinXYMeters - lowerLeftCornerMeters.x);
        double lowerLeftCornerMetersY_abs = Math.abs(SDKUtils.MaxXYMeters - lowerLeftCornerMeters.y);

        // find the difference between 2 meters values
        double surfaceWidth = pointSurface.width();
        double surfaceHeight = pointSurface.height();
        // Meters per pixel on each axis. A box 10000 m wide on 500 px gives 20 m/px, so zoomForX =
        // log2(40075016.69 / (256 * 20)) ≈ 12.9.
        double meterByPixelX = Math.abs((upperRightCornerMetersX_abs - lowerLeftCornerMetersX_abs)/surfaceWidth);
        double meterByPixelY = Math.abs((upperRightCornerMetersY_abs - lowerLeftCornerMetersY_abs)/surfaceHeight);
        double zoomForX = Math.log( WorldWidthMeter/ (SDKUtils.TileWidthPixels * meterByPixelX) ) / Math.log(2);
        double zoomForY = Math.log( WorldWidthMeter/ (SDKUtils.TileWidthPixels * meterByPixelY) ) / Math.log(2);

        // Taking the smaller zoom makes both axes fit, and the cast rounds it down. A zero-size
        // box or an empty Rect gives an infinite or NaN logarithm; the cast then yields
        // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        int zoom = (int)Math.min(zoomForX, zoomForY);

        return zoom;
    }
	
	/**
	 * Converts a day of week to a string.
	 * @param dayOfWeek Day of the week
	 * @return
	 */
	public static String getDayOfWeek(int dayOfWeek)
	{
		String day = "today";
		// Expects Calendar.SUNDAY to Calendar.SATURDAY (1 to 7); any other value returns "today".
		switch(dayOfWeek)
		{
		case Calendar.SUNDAY:
			day = "sunday";
			break;
		case Calendar.MONDAY:
			day = "monday";
			break;
		case Calendar.TUESDAY:
			day = "tuesday";
			break;
		case Calendar.WEDNESDAY:
			day = "wednesday";
			break;
		case Calendar.THURSDAY:
			day = "thursday";
			break;
		case Calendar.FRIDAY:
			day = "friday";
			break;
		case Calendar.SATURDAY:
			day = "saturday";
			break;
		default:
			day = "today";
			
		}
		
		return day;
	}
	
    /**
    * Clip a number to the specified minimum and maximum values.
    *
    * @param n The number to clip.
    * @param minValue Minimum allowable value.
    * @param maxValue Maximum allowable value.
    * @return The clipped value.
    */
   public static double Clip(double n, double minValue, double maxValue)
   {
       // If minValue exceeds maxValue, the result is always maxValue.
       return Math.min(Math.max(n, minValue), maxValue);
   }

   /**
    * Determines the map width and height (in pixels) at a specified level
    * of detail.
    *
    * @param levelOfDetail Level of detail.
    * @return The map width and height in pixels.
    */
   public static int MapSize(int  levelOfDetail)
   {
       // Computes 256 << level: level 0 gives 256 and level 3 gives 2048. Level 23 and above
       // overflow int.
       return TileWidthPixels << levelOfDetail;
   }
	
	/**
	 * Mutable pair; set lets callers reuse one instance.
	 */
	public static final class PointDouble{
		public double x;
		public double y;
		public PointDouble(double x, double y){
			this.x = x;
			this.y = y;
		}
		
		public void set(double x, double y){
			this.x = x;
			this.y = y;
		}
	}
	
	
	/**
	 * Reads fields up to the END_OBJECT of the current object. Returns the text of the "$" field,
	 * the last one if it is repeated, or null if it is absent. Field values must be scalars:
	 * nested objects are not skipped, so their END_OBJECT stops the scan.
	 */
	public static final String getValueFromJsonObject(JsonParser parser) throws JsonParseException, IOException
	{
		String value=null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            if ("$".equals(fieldName)) {
            	value = parser.getText();
            }
        
		}
		return value;
	}
	
	
    
    
    public static final Map<String, String> getDictFromJsonObject(JsonParser parser, String... params) throws JsonParseException, IOException
	{
		// Only requested names become keys. A missing field leaves no entry, a repeated one keeps
		// its last value, and no params yields an empty map. The scalar-value rule of
		// getValueFromJsonObject applies here too.
		Map<String, String> map = new HashMap<String, String>(params.length);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken(); // move to value, or START_OBJECT/START_ARRAY

            for (String param : params)
            {
                if (param.equals(fieldName)) {
                	map.put(param, parser.getText());
                    
                }
            }
        }
		return map;
	}

	/**
	 * Reads a JSON array of objects, as the LBS service answers a search, into one map per object
	 * with the requested fields, as getDictFromJsonObject reads them. Anything but an array gives
	 * an empty list.
	 */
	public static final List<Map<String, String>> getDictsFromJsonArray(String json, String... params) throws JsonParseException, IOException
	{
		JsonParser parser = new JsonFactory().createJsonParser(json);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (parser.nextToken() == JsonToken.START_ARRAY) {
			while (parser.nextToken() == JsonToken.START_OBJECT) {
				list.add(getDictFromJsonObject(parser, params));
			}
		}
		parser.close();
		return list;
	}
}
