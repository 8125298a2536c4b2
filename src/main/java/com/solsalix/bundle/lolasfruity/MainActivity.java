/*
 * Runs a Cocos2d-x game whose play is gated by a separate manager app. onCreate picks the first
 * installed of the pro, edu and consumer manager packages, stores it in mBundleName, and either
 * marks the game started or shows a dialog to run or install that app. Once isStarted is true,
 * onResume sends an ordered broadcast asking the manager whether play is allowed. Any reply other
 * than "OKtoPlay" falls back to a trial counter in the default shared preferences, and a refusal
 * leads to resumeGotoBundleApp's dialogs. getGroup and getCustomerInfo read the manager's own
 * player preferences through a package context.
 */
package com.solsalix.bundle.lolasfruity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import java.net.URLDecoder;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MainActivity extends Cocos2dxActivity {
	    private Cocos2dxGLSurfaceView glSurfaceView;
	    /**
	     * onResume only queries the manager while this is true; the broadcast reply and
	     * handleDismissAlert set it back to false.
	     */
	    private Boolean isStarted = false;
	    protected String mCurrentGroup;
	    protected String mCustomerInfo;
	    private boolean mHasChecked = false;
	    /**
	     * Set when the run or install dialog is shown; the back key and handleDismissAlert act
	     * only while it is true.
	     */
	    private boolean isAlert = false;
		protected static Activity mActivity = null;
		/**
		 * Number of local trial plays; checkTrial refuses once the stored counter reaches it.
		 */
		private static int trialtimes = 2;
		private static int trialsUsed;
		private static int bundleTrials;
		private static String PACKAGE_NAME;
		
		private final String PACKAGE_NAME_PRO = "com.solsalix.bundle.manager.pro";
		private final String PACKAGE_NAME_CONSUMER = "com.solsalix.bundle.manager";
		private final String PACKAGE_NAME_EDU = "com.solsalix.bundle.manager.edu";
		private SharedPreferences mPref = null;
		/**
		 * Empty until onCreate chooses a manager package; getBundlePackageName returns this value.
		 */
		private String mBundleName = "";
		protected SharedPrefsHelper mSharedPrefsHelper;

		static {
			// Loaded when the class loads, so the native initJNI call made from SharedPrefsHelper
			// in onCreate can bind.
			System.loadLibrary("lolasudoku");
		}
		
		protected void onCreate(Bundle savedInstanceState) {
	    	 
	        super.onCreate(savedInstanceState);
	                     
	        mSharedPrefsHelper = new SharedPrefsHelper(this);
	        
	        mActivity = this;
	        // get main intent package name
	        PACKAGE_NAME = getApplicationContext().getPackageName();
	        // With trialtimes at 2 both start at 102, so compareTrial fails until checkTrial or a
	        // numeric reply replaces them.
	        trialsUsed = trialtimes + 100;
	        bundleTrials = trialtimes + 100;
	        
	        // The exit buttons relaunch this activity with CLEAR_TOP and EXIT=true so that it
	        // finishes itself; execution still continues into the checks below.
	        if (getIntent().getBooleanExtra("EXIT", false)) {
		        finish();
	        }
	       
	        // A launch that only brings an existing task forward finishes this extra instance.
	        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
		           // Activity was brought to front and not created,
		           // Thus finishing this will get us to the last viewed activity
		    	System.out.println("  ___-_--_ ACTIVITY RUNNING ALREADY. Stop this launcher!");
		        finish();
		        
		    } else if (isPackageExisted(PACKAGE_NAME_PRO)) {
	        	// Packages are checked pro, then edu, then consumer, and the first one installed
	        	// wins.
	        	mBundleName = PACKAGE_NAME_PRO;
	        	if (isPackageRunning(PACKAGE_NAME_PRO)) {
	        		isStarted = true;
		        } else {	    		
		    		askToRunBundleApp(PACKAGE_NAME_PRO);
		    	}
	        } else if (isPackageExisted(PACKAGE_NAME_EDU)) {
	    		mBundleName = PACKAGE_NAME_EDU;
	    		if (isPackageRunning(PACKAGE_NAME_EDU)) {
	    			isStarted = true;
	    		} else {	    		
		    		askToRunBundleApp(PACKAGE_NAME_EDU);
		    	} 
	    	} else if (isPackageExisted(PACKAGE_NAME_CONSUMER)) {
	    		mBundleName = PACKAGE_NAME_CONSUMER;
	    		if (isPackageRunning(PACKAGE_NAME_CONSUMER)) {
	    			isStarted = true;
		    	}  else {	    		
		    		askToRunBundleApp(PACKAGE_NAME_CONSUMER);
		    	}
	    	} else {
	    		// With no manager installed, pro is targeted and isStarted is still set, so
	    		// onResume sends the query anyway.
	    		mBundleName = PACKAGE_NAME_PRO;
	    		askToInstallBundleApp(PACKAGE_NAME_PRO);
	    		isStarted = true;
	    	}
	        
	    }
	    
	    /**
	     * Cocos2d-x calls this for the GL view; glSurfaceView must be assigned before
	     * hideSystemUI, which uses it.
	     */
	    public Cocos2dxGLSurfaceView onCreateView() {
	        glSurfaceView = new Cocos2dxGLSurfaceView(this);
	        this.hideSystemUI();

	        // RGB 5-6-5 colour, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
	        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

	       	return glSurfaceView;
	    }
	     
	    @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	       super.onWindowFocusChanged(hasFocus);
	       // Immersive flags are applied again whenever focus returns, for example after a dialog
	       // closes.
	       if (hasFocus) {
	          this.hideSystemUI();
	       }
	    }
	     
	    private void hideSystemUI() {
	        // Set the IMMERSIVE flag.
	        // Set the content to appear under the system bars so that the content
	        // doesn't resize when the system bars hide and show.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 	
	        	// IMMERSIVE_STICKY exists only from API 19, hence the KITKAT check.
	        	glSurfaceView.setSystemUiVisibility(
	                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                    | View.SYSTEM_UI_FLAG_FULLSCREEN
	                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	        }
	    }
	    
	    /**
	     * Re-reads the manager's preferences on every call instead of caching.
	     */
	    public String getGroup () {
	        getSharedPrefsFromWidget();
	        System.out.println("Return current: "+mCurrentGroup);
	    	return mCurrentGroup; 
	    }

	    public String getCustomerInfo () {
	    	getSharedPrefsFromWidget();
	        return mCustomerInfo; 
	    }

	    /**
	     * mCurrentGroup is cleared first, so if the package context cannot be created callers get
	     * an empty string; mCustomerInfo is only set on the success path.
	     */
	    private void getSharedPrefsFromWidget() {
	    	Context context = null;
	    	mCurrentGroup = "";
	    	System.out.println("LolasSudoku: Fetching shared preferences from Widget");
	    	
	    	String bundlePackageName = getBundlePackageName();
	    	
	    	try {
    			context = this.createPackageContext(bundlePackageName, 0);
    			System.out.println("LolasMath: Context from Widget received as  :" + context);
    		} catch (PackageManager.NameNotFoundException e) {
    			System.out.println("LolasSudoku: Name not found exception");
    			e.getStackTrace();
    		}
	    	
	    	if (context != null) {
	    			
	    		
	    		System.out.println("Lola GAME : Get Shared Preferences from " + bundlePackageName + ".v2");
					
	    		if (!isPackageRunning(bundlePackageName)) {
	    			System.out.println("Lola GAME : "+bundlePackageName + " IS NOT RUNNING");
	    		}
				// The file name comes from the bundle package, for example
				// "com.solsalix.bundle.manager.pro.v2.playerprefs".
				SharedPreferences pref = context.getSharedPreferences(bundlePackageName + ".v2.playerprefs", Context.MODE_PRIVATE);
				System.out.println(" PREF " + mPref);
	        	// Missing key yields "", which skips decoding below.
	        	String grp = pref.getString("selected_group", "");
				mCurrentGroup = grp;
    			System.out.println("LolasMath sharedPref groups = "+grp);        
    			if (!grp.isEmpty()) {
    				try {
    					// The stored value is URL-encoded, e.g. "Class%20A" becomes "Class A"; if
    					// decoding throws, the raw value kept above is returned.
    					mCurrentGroup = URLDecoder.decode(grp, "UTF-8");
    				} catch (Exception e) {
    					e.printStackTrace();        	    	
    				}    			
                } else {
                	System.out.println("LolasSudoku:  Current Group info EMPTY !!!");
                }
    			mCustomerInfo = "";
	    	}  	
	    }
	    
	    
	    public static Object getActivity() {
	    	return mActivity;
	    }

	    @Override
	    public void onResume() {
	    	super.onResume();
	    	// Runs after onCreate and again each time the activity returns to the foreground, so
	    	// the query is repeated per resume while started.
	    	if (isStarted) {
	    		startBundleTest(getBundlePackageName());
			}
	    }

		@Override
	    public void onStart() {
	    	super.onStart();
	    	
	    }

		@Override 
	    public void onStop() {
	    	super.onStop();
	    }

		@Override
	    protected void onDestroy() {
			super.onDestroy();
	    }

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The key is still passed to super after handleDismissAlert runs.
			if (keyCode == KeyEvent.KEYCODE_BACK && isAlert) {
			
				handleDismissAlert();
			}
			return super.onKeyDown(keyCode, event);
		}

		
		private String getBundlePackageName() {
			return mBundleName;
		}
		
		
		/**
		 * Alert Dialog for install only
		 */
		public void askToInstallBundleApp(final String packageName) {
			
		
			// Built on the UI thread so this method can be called from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(R.string.installBundleTitle)
						  .setMessage(R.string.installBundle)
						  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int id) {
									// launchBundle opens the app or its store page and then
									// finishes this activity.
									launchBundle(packageName);	
								}
						  })
						  .setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {								
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("EXIT", true);
								startActivity(intent);							
							}
						})
						  .setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								handleDismissAlert();
									}
							});		
						isAlert = true;
						// Not cancelable, so the user must pick one of the two buttons.
						dialog.setCancelable(false);
						dialog.show();
				}
			});
		}
		
		public void askToRunBundleApp(final String packageName) {		
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				  
					AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
					dialog.setTitle(R.string.checkLicense)
						  .setMessage(R.string.gotoBundle)
						  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int id) {	
									launchBundle(packageName);
									// Marks the game started so that, if this activity resumes,
									// the play query is sent.
									isStarted = true;
								}
						  })
						  .setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {								
								Intent intent = new Intent(getApplicationContext(), MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("EXIT", true);
								startActivity(intent);							
							}
						})
						  .setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								handleDismissAlert();
									}
							});		
						isAlert = true;
						dialog.setCancelable(false);
						dialog.show();
					
				}
			});
			
			
		}
		
		/**
		 * Called when play is refused: an installed, running manager gets an activation dialog;
		 * one installed but not running gets the run dialog; if none is installed, only isStarted
		 * is set.
		 */
		public void resumeGotoBundleApp(final String packageName) {
			
			System.out.println("   RESUMEGOTOBUNDLEAPP "+packageName);
			System.out.println("  -_--_--__--_-__-__-__--__--_--_-_--______");
			System.out.println("  -_--_--__--_-__-__-__--__--_--_-_--______");
			if (isPackageExisted(packageName)) {
				
				
				if (isPackageRunning(packageName)) {	    		
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						  
							AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
							// The trial-over title is added only for the consumer package.
							if (packageName == PACKAGE_NAME_CONSUMER) {				
								dialog.setTitle(R.string.trialOver);
							}
							dialog.setMessage(R.string.activateBundle)
								  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int id) {	
											launchBundle(packageName);							
										}
								  })
								  .setNegativeButton(R.string.exitButton, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {								
										Intent intent = new Intent(getApplicationContext(), MainActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.putExtra("EXIT", true);
										startActivity(intent);
										finish();
									}
								});	
								dialog.setCancelable(false);
								dialog.show();
							
						}
					});
				} else {
					// try to run the bundle app, since it exists
					askToRunBundleApp(packageName);
				}
			} else {
	    		isStarted = true;
			}
			
		}
		
		/**
		 * Acts only while a dialog has been shown, and checks only the consumer package.
		 */
		public void handleDismissAlert() {
			System.out.println("  -_--_ HANDLE DISMISS _--____");
			
			if (isAlert) {
				if (isPackageExisted(PACKAGE_NAME_CONSUMER)) {
					if (isPackageRunning(PACKAGE_NAME_CONSUMER)) {
						isStarted = false;
					} else {
						askToRunBundleApp(PACKAGE_NAME_CONSUMER);
					}
				} else {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = settings.edit();
					// 100 is at least trialtimes (2), so every later checkTrial returns false.
					editor.putInt("trialcounter", 100);
          	        editor.commit();
					askToInstallBundleApp(PACKAGE_NAME_CONSUMER);
					isStarted = false;
				}			
			}
			
		}
		
		
		/**
		 * NameNotFoundException from getPackageInfo means not installed and yields false.
		 */
		public boolean isPackageExisted(String targetPackage){
		        PackageManager pm = getPackageManager();
		        boolean installed =false;
		     
		    try{
		    	pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		        installed =true;
		     		    
		    } catch(PackageManager.NameNotFoundException e){
		     	installed =false;
		     } 
		    return installed;
		}
		
		/**
		 * Matches the package of each listed task's base activity; a package is "running" only if
		 * it roots one of those tasks.
		 */
		public boolean isPackageRunning(String targetPackage){
				
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE asks for every task without a count limit.
			List<ActivityManager.RunningTaskInfo> rt = am.getRunningTasks(Integer.MAX_VALUE);
			for (int i = 0; i < rt.size(); i++) {
				if (rt.get(i).baseActivity.getPackageName().equals(targetPackage)) {
					return true;
				}         
			}
			return false;
			
		   }     	
		
				
		/**
		 * A null launch intent means the package is not installed or has no launcher activity, so
		 * the store is opened instead; this activity finishes in both cases.
		 */
		private void launchBundle(final String packageName) {		
			   	
			Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {			
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
				startActivity(intent);			
			}else {
				gotoBundleInAppStore(intent, packageName);
			}
			finish();
		}
			
		
	   public void gotoBundleInAppStore (Intent intent, String appPackageName){

	    	// The market: scheme is tried first; if no app handles it, ActivityNotFoundException
	    	// falls back to the web store page.
	    	try { 
	    	   Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    	   marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	   marketIntent.setData(Uri.parse("market://details?id="+appPackageName));
	    	   startActivity(marketIntent);    	   
	    	} catch (ActivityNotFoundException anfe) {  	  
	    	   Intent otherMarketIntent = new Intent(Intent.ACTION_VIEW);
	    	   otherMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	   otherMarketIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
	    	   startActivity(otherMarketIntent);
	    	       
	    	}
	    }
	    
	    /**
	     * Example with trialtimes 2: no key stores 1 and returns true; stored 1 becomes 2 and
	     * returns true; stored 2 returns false without writing. The default 3 is never read
	     * because contains is checked first.
	     */
	    private boolean checkTrial() {
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	        if (settings.contains("trialcounter")) {
	            trialsUsed = settings.getInt("trialcounter", 3);	            
	            // if more than trial allowed then return false
	            if (trialsUsed >= trialtimes) {
	            	return false;
		        }	            
	            trialsUsed = trialsUsed + 1;
	        } else {
	        	trialsUsed = 1;
	        }
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putInt("trialcounter", trialsUsed);
	        editor.commit();
	        return true;
		}
		
	    /**
	     * True only when the manager's count equals the local counter.
	     */
	    private boolean compareTrial(int bundlesCount) {		
			
			if (bundlesCount == trialsUsed) {
				return true;
			} else {				
				return false;
			}
			
		}
	    
	    
/**
 * Sends the query to the manager's receiver by explicit component and handles the final result in
 * an anonymous receiver.
 */
private void startBundleTest(final String bundlePackageName) {
		
		System.out.println("Beiz App, packaname for iIntent sender = "+PACKAGE_NAME);
		Intent intent = new Intent();
		// Set the action for the query broadcast
		intent.setAction("com.solsalix.bundle.intent.CanIPlayGame"); 
		
		// set the component for the bundle
		intent.setComponent(new ComponentName(bundlePackageName, "com.solsalix.libandroidutilities.MyReceiver"));
		System.out.println("Beiz App, sending intent for bundleApp = "+intent);
		final String bundlePackage = bundlePackageName;
		
		// Only a receiver holding this permission gets the broadcast; the initial result data is
		// this app's package name, so an untouched result returns that name.
		sendOrderedBroadcast(intent, "com.solsalix.bundle.allowplaypermission", new BroadcastReceiver() {
			@Override
			@SuppressLint("NewApi")
			public void onReceive(Context context, Intent intent) {	
				
				String s = getResultData();
				System.out.println("Beiz App, result for Can I Play query = "+s);
				
				// A null reply, or any reply other than "OKtoPlay", goes to the local trial check.
				if (s == null || !s.equals("OKtoPlay")) {

					System.out.println(" CHECK TRIAL");

					// checkTrial also increments and saves the counter.
					boolean bTrial = checkTrial();					
					if (bTrial) {
						// Cleared so later resumes do not query again.
						isStarted = false;		
						try {
							// A non-numeric reply leaves bundleTrials unchanged, which starts at
							// 102.
							bundleTrials = Integer.parseInt(s);
						} catch (NumberFormatException nfe) {
							// expected the games were not counted.  Do nothing
						}

						// Example: after checkTrial, trialsUsed is 1; reply "1" matches and is
						// within 2, so play is allowed. Reply "3" exceeds 2, and the package-name
						// reply leaves 102, which does not match, so both lead to
						// resumeGotoBundleApp.
						if (!compareTrial(bundleTrials) || !(bundleTrials <= trialtimes)) {
							resumeGotoBundleApp(bundlePackage);			
						} else {
							// trial was allowed
							System.out.println("Beiz App: Trial Play allowed : n = " + s);
						}					
					} else {
						resumeGotoBundleApp(bundlePackage); 
					}
				} else {
					System.out.println("Beiz App: response from intent = "+s);
				}
			}
		}, null, Activity.RESULT_OK, PACKAGE_NAME, null);
		
		
	}
	    

}
