/*
 * Static helpers for centered toast messages and for verbose logging that runs only when DEBUG is
 * true.
 */
package com.caldevik.cnbetareader.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Util {
	/**
	 * This is a compile-time false, so both Log overloads do nothing.
	 */
	public static final boolean DEBUG = false;
	
	private static final String TAG = "cnBetaReader";
    
    /**
     * Shows a long toast from a string; unlike the resource-id overload, it does not check context
     * for null.
     */
    public static void showResult(Context context,String result){
	    Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.show();
    }
    
    /**
     * Shows a short toast from a string resource id; a null context shows nothing.
     */
    public static void showResult(Context context,int id){
    	if(context != null) {
	    	Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER, 0, 0);
		    toast.show();
    	}
    }
    
	public static void Log(String Tag,String log){
		if(DEBUG) {
			android.util.Log.v(Tag, log);
		}
	}
	
	public static void Log(String log) {
		if(DEBUG) {
			Log(TAG,log);
		}
	}

}
