/*
 * Android activity that shows the game full screen in an AppView built around an Xmidlet. It
 * forwards key events and pause or resume to that view. On creation it sets static device flags on
 * X, and on destroy it stops the view and ends the process.
 */
package com.telbevex.tar;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import altaria.microedition.m3g.AppView;

import ru.lenovo.banner_2;

import x.X;
import x.Xmidlet;

public class AppActivity extends Activity { AppView m_view;

        public void onCreate(Bundle savedInstanceState) { banner_2.lenovo(this);
        // requestWindowFeature must come before setContentView, as the platform requires.
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE);
        // X.m_atv and X.m_touch are set before the view exists, whereas X.m_gtv below is set only
        // after m_view.start() has run.
        if (Build.MODEL.startsWith("AFT") && Build.MANUFACTURER.equals("Amazon")) X.m_atv = true;
        if (this.getApplicationContext().getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH) X.m_touch = true; 
        					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_view = new AppView(this, new Xmidlet()); setContentView(m_view); m_view.start();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Any failure of the feature query is swallowed, which leaves X.m_gtv unchanged.
        try { X.m_gtv = getPackageManager().hasSystemFeature("com.google.android.tv"); } catch (Throwable e) {}
    } 
      
    protected void onDestroy() { m_view.stop(); super.onDestroy(); 
        // Exiting the process means static state such as the flags on X starts fresh on the next
        // launch.
        System.exit(0);
    } 
   
    public boolean onKeyDown(int keyCode, KeyEvent event) { return m_view.onKeyDown(keyCode, event); }

    public boolean onKeyUp(int keyCode, KeyEvent event) { return m_view.onKeyUp(keyCode, event); }

    /**
     * The view is paused before the activity's own pause and resumed only after the activity's own
     * resume.
     */
    protected void onPause() { m_view.pause(true); super.onPause(); }

    protected void onResume() { super.onResume(); m_view.pause(false); } 

    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus);
    	// Runs only on focus gain, from API 11 up, and once the view exists. The flags hide the
    	// status and navigation bars and are applied again on each focus gain.
    	if (!hasFocus || Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB || m_view == null) return;
    	m_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

}
