/*
 * Keeps the hosting activity and, when constructed, passes a weak reference to itself to native
 * code through initJNI; nativeInit only logs.
 */
package com.solsalix.bundle.lolasfruity;

import android.app.Activity;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SharedPrefsHelper {
	protected Activity mActivity;
    protected String group;
    
    public SharedPrefsHelper(Cocos2dxActivity activity){
    	mActivity = activity;
        initJNI(new WeakReference<SharedPrefsHelper>(this));
    }
    
    private native void initJNI(Object sharedPrefsHelper);
    
    private static void nativeInit() {
        System.out.println("LolasMath: Entering Java: nativeInit");
    }
}
