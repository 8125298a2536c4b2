/*
 * Keeps a Cocos2dxActivity and, on start, passes that activity's current intent back to its
 * setIntent, logging each null case.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.Intent;

public class Cocos2dxPushwoosh {

	private Cocos2dxActivity mActivity;
	private Context mContext;
	
	public Cocos2dxPushwoosh(Context ctx){
		System.out.println("  Cocos2dxPushwoosh init");
		this.mContext = ctx;
		// A null ctx casts to null and is caught below; a non-null context that is not a
		// Cocos2dxActivity throws ClassCastException here.
		mActivity = (Cocos2dxActivity)ctx;
		if( mActivity == null){
			System.out.println("   Context null");
		}

	}

	public void start(String id, String senderid){
		if( mContext == null){
			System.out.println("  OH NO! context null");
		}
		Intent mainAppIntent = null;
		if( mActivity != null){
			mainAppIntent = mActivity.getIntent();
		} else {
			System.out.println("   Oh no, activity is null");
		}
		// Null here covers both a null activity and a null getIntent result.
		if( mainAppIntent == null){
			System.out.println("   Intent is null ");
		} else {
			System.out.println("  GOT THE INTENT");
			System.out.println("  set  THE INTENT");
			mActivity.setIntent(mainAppIntent);
		}
	}
	public void stop(){
	}
}
