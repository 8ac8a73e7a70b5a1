package com.dorriren.fbapptemplate.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.dorriren.fbapptemplate.FBAppTemplateApplication;
import com.dorriren.fbapptemplate.FeedReceiver;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.network.Api;
import com.tapjoy.TapjoyConnect;

/**
 * Shows the splash layout while startup work runs, then opens MainActivity once loading is done
 * and the minimum time has passed.
 */
public class SplashActivity extends Activity  
{

    // Splash screen timer
    protected static final int _splashTime = 2000;
    protected static final int _splashTimeMax = 4000;
    SplashActivity _activity = this;
    private FBAppTemplateApplication _app;

    /**
     * Static, so it stays true for the rest of the process; a later launch skips the loader and
     * the splash ends at the 2000 ms minimum.
     */
    protected static boolean _loaded = false;
    protected Intent _main;
    private Thread _splashTread;

    private static final String SCREEN_LABEL = "Splash screen";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView so the window is built
        // without a title bar.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        _activity = this;
        _app = (FBAppTemplateApplication)getApplication();
        setContentView(R.layout.activity_splash);
        connectTapJoy();
        TextView tv = (TextView) findViewById(R.id.txtGeneratedBy);
        // Makes links in the generated-by text tappable.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
        
        new Api(this).getAppConfig();
        
        
        // The thread to wait for splash screen events
        _splashTread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // Polls every 100 ms. Loaded at 700 ms, it still exits at 2000; never loaded,
                    // it exits at 4000.
                    int wait = 0;
                    // Wait at least the minimum time once loaded, never longer than the maximum
                    while (!((_loaded && wait >= _splashTime) || wait >= _splashTimeMax))
                    {
                        sleep(100);
                        wait += 100;
                    }
                }
                catch (InterruptedException e)
                {
                    // onDestroy interrupted the wait: keep the flag for the check below.
                    interrupt();
                }
                finally
                {
                    // A splash that was destroyed (rotated or closed) opens no MainActivity; the
                    // new splash after a rotation opens it.
                    if (!isInterrupted())
                    {
                        _main.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(_main);
                        finish();
                    }
                }
            }
        };
        _splashTread.setName("SplashThread");
        _splashTread.start();

        Thread assetLoaderTread = new Thread()
        {
            @Override
            public void run()
            {
                if (!_loaded)
                {
                    // PROCESS APP STARTUP STUFF IN HERE

                    try
                    {
                        FeedReceiver.scheduleAlarms(_activity, _app.getFB_CHECK_ACTION());
                        _loaded = true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Mark the application as loaded, as the splash time is
                        // done but it has produced an error
                        _loaded = true;
                    }
                }
            }
        };
        assetLoaderTread.setName("LoaderThread");
        assetLoaderTread.start();

        _main = new Intent(this, MainActivity.class);
        
        // Later hits from this tracker carry SCREEN_LABEL as their screen name.
        _app.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
    }

    /**
     * On failure, Tapjoy logging is turned on and the connect is retried once; the retry's result
     * is not checked.
     */
    private void connectTapJoy() {
    	String tapJoyAppId = _app.getTapJoyAppId();
    	String tapJoySecretKey = _app.getTapJoySecretKey();
    	// Request Tap Joy connect.
    	boolean result = TapjoyConnect.requestTapjoyConnect(this, tapJoyAppId, tapJoySecretKey);
    	if(result){
    		Log.d("TapJoy", "Tap joy connected");
    	}
    	else{
    		Log.d("TapJoy", "Tap joy NOT connected");
    		TapjoyConnect.enableLogging(true);
    		TapjoyConnect.requestTapjoyConnect(this, tapJoyAppId, tapJoySecretKey);
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app activation to Facebook on every resume, using the configured app id.
		AppEventsLogger.activateApp(this, _app.getFBAppId());
	}

	/*************** Lifecycle methods ***********************************/
	@Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so Analytics sees the span the screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _splashTread.interrupt();
    }
}
