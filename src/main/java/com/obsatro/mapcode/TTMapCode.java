package com.obsatro.mapcode;

import android.app.Application;
import android.content.Context;

import com.obsatro.lbs.sdk.util.SDKContext;

public class TTMapCode extends Application {
	private static TTMapCode instance;

	public TTMapCode(){
		// Set in the constructor, so getContext returns this even before onCreate runs.
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//TODO ADD KEY HERE  - it should be a String containing 24 characters
		SDKContext.setDeveloperKey("YOUR_DEVELOPER_KEY");
	}

	public static Context getContext(){
		return instance;
	}


}
