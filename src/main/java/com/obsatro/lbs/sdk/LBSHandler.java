/*
 * Applies status messages from an LBSOperation on the thread this handler is bound to. It stores
 * each message code as the operation's status, keeps the result object, and calls the operation's
 * listener on SUCCESS. On ERROR it does so only for bitmap operations, with data set to null.
 */
package com.obsatro.lbs.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class LBSHandler extends Handler {
	
	private LBSOperation operation;
	
	public LBSHandler(LBSOperation op) {
		this.operation=op;
	}

	@Override
	public void handleMessage(Message message) {
		operation.status=message.what;
		switch(message.what){
		case LBSOperation.START: 
			if (TTMapView.DEBUG) Log.d("HttpConn","Starting connection...");
			break;
		case LBSOperation.ERROR:
			Exception e = (Exception) message.obj;
			if (TTMapView.DEBUG) Log.i("HttpConn","Connection failed." + e.toString());
			if (operation.type==LBSOperation.TYPE_BITMAP) {
				operation.data = null;
				operation.callListener(operation.payload);				
			}		
			break;	
		case LBSOperation.SUCCESS:
			// Text operations keep whatever parseData stored in data; the joined response string
			// carried in obj is not copied over.
			if (operation.type!=LBSOperation.TYPE_TEXT)
				operation.data = message.obj;
			operation.callListener(operation.payload);
			break;	
		}
	}

}
