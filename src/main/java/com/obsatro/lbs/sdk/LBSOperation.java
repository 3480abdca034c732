/*
 * Base for one HTTP GET whose body becomes text, raw bytes or a Bitmap, chosen by type. The
 * constructor rejects a missing or empty developer key and binds an LBSHandler. start() builds the
 * URL from the subclass template and hands the operation to DownloadManager. run() posts START,
 * executes the request, picks a processor by type and posts SUCCESS or ERROR to the handler, which
 * updates status and data and calls the subclass's callListener. It then shuts the client down and
 * reports completion to DownloadManager, while messageLog collects a trace of each step.
 */
package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import com.obsatro.lbs.sdk.util.DownloadManager;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public abstract class LBSOperation implements Runnable {
	
	public String url;
	public Object data;
	/**
	 * Last START, ERROR or SUCCESS code, written by LBSHandler as each posted message is handled.
	 */
	int status;
	/**
	 * One of the TYPE_ constants; run() sends any value other than TYPE_TEXT or TYPE_RAW down the
	 * bitmap path.
	 */
	int type;
	public Object payload;
	

	/**
	 * Read by the field initializer, so it is already set when the constructor body checks it.
	 */
	private String apiKey = SDKContext.getDeveloperKey();
	
	/**
	 * Built in the constructor with Handler's default constructor, so messages posted from the
	 * worker are handled on the constructing thread's Looper.
	 */
	private LBSHandler handler;

	/**
	 * Null until run() starts it; each step then appends one line.
	 */
	private String messageLog;

	public Object getData(){ return this.data; }
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_RAW = 1;
	public static final int TYPE_BITMAP = 2;
	
	public static final int START = 0;
	public static final int ERROR = 1;
	public static final int SUCCESS = 2;
	
	public LBSOperation(int type, Object payload) throws Exception{
		if (apiKey == null || apiKey.equals("")) {
			status=1; // Error
			Log.d("LBSOperation", "You must provide a valid developer key to the SDK context." + apiKey);
			throw new Exception("You must provide a valid developer key to the SDK context."+apiKey); 
		}
		this.payload = payload;
		this.type=type;
		this.handler = new LBSHandler(this);
	}	
	
	public void start(){
		// url must be set here before run(), which passes it straight to HttpGet.
		this.url=this.getTemplateUrl(this.apiKey);		
		DownloadManager.getInstance().add(this);
	}

	public abstract String getTemplateUrl(String apiKey);
	public abstract void callListener(Object result);
	public abstract void parseData(String result);
	
	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab". parseData runs on the worker
	 * thread before SUCCESS is posted, so subclass state is ready when callListener fires.
	 */
	private void processEntity(final HttpEntity entity) throws IllegalStateException, IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));
        String result="";
        String line;
        while ((line = br.readLine()) != null) {
        	result+=line;
        }
        if (TTMapView.DEBUG) Log.d("HttpConn",result);
        
    	parseData(result);        
        Message message = Message.obtain(handler, SUCCESS, result);
        handler.sendMessage(message);
	}
	
	private void processRaw(HttpEntity entity) throws IOException {
		final HttpEntity buffered = new BufferedHttpEntity(entity);
	
		try {
			// The buffered entity reports the length of the bytes it holds, which sizes the array.
			byte [] data = new byte[(int) buffered.getContentLength()];
			buffered.getContent().read(data);
			handler.sendMessage(Message.obtain(handler, SUCCESS, data));
		} catch (OutOfMemoryError e) {			
			handler.sendMessage(Message.obtain(handler,ERROR, new Exception("Out of Memory Error")));
			messageLog+="Out of Memory!:"+ e.getMessage()+"\n";

		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler,ERROR, e));
			messageLog+="Exception Processing Binary:"+ e.getMessage()+"\n";
		}
	}
	
	private void processBitmap(final HttpEntity entity) throws IOException {
		
		final HttpEntity buffered = new BufferedHttpEntity(entity);
	
		try {
			// decodeStream returns null for a body it cannot decode, and that null is posted as
			// SUCCESS like any bitmap.
			Bitmap bm = BitmapFactory.decodeStream(buffered.getContent());
			handler.sendMessage(Message.obtain(handler,SUCCESS, bm));
		} catch (OutOfMemoryError e) {			
			handler.sendMessage(Message.obtain(handler,ERROR, new Exception("Out of Memory Error")));
			messageLog+="Out of Memory!:"+ e.getMessage()+"\n";

		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler,ERROR, e));
			messageLog+="Exception Processing Binary:"+ e.getMessage()+"\n";
		}
	}
	
	public void run() {
			
		if (TTMapView.DEBUG) Log.d("HttpConn","Will call URL: "+url);
		
		messageLog="Start:Will call URL: "+url+"\n";
		
		// START reaches the handler before any network work, so status reads START while the
		// request runs.
		Message message = Message.obtain(handler, START);
		handler.sendMessage(message);
		
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
		// Only connecting is limited to 5000 ms; reading the body uses the client's own timeout.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);

		try {		
            HttpResponse response = httpClient.execute(httpGet);           	            
            // An error answer is reported as ERROR, not parsed as data.
            if (response.getStatusLine().getStatusCode() >= 300)
            	throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            // Each processor posts its own SUCCESS or ERROR message.
            if (this.type==TYPE_TEXT)
            	this.processEntity(response.getEntity());
            else if (this.type==TYPE_RAW)
            	this.processRaw(response.getEntity());
            else
            	this.processBitmap(response.getEntity());
        } catch (Exception e) {
			// Reached on failures from execute, the status check, processEntity or parseData, and
			// BufferedHttpEntity construction; content errors inside processRaw and processBitmap
			// are posted by those methods.
			messageLog+="Exception:"+ e.getMessage()+"\n";
			message = Message.obtain(handler, ERROR,e);
            handler.sendMessage(message);
        }
		// Closes this client's connection, whether or not the body was read to its end.
		httpClient.getConnectionManager().shutdown();
		// Called on both the success and the failure path, since the catch above does not return.
		DownloadManager.getInstance().didComplete(this);
		messageLog+="Complete. \n";
	}

	public String getMessageLog() {
		return messageLog;
	}

	public int getStatus() {
		return status;
	}
}
