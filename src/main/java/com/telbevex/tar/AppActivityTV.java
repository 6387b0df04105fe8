/*
 * Same start-up, key forwarding, pause handling and shutdown as AppActivity. It has no banner_2
 * call and no onWindowFocusChanged override, so no immersive system-UI flags are ever applied.
 */
package com.telbevex.tar;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import altaria.microedition.m3g.AppView;

import x.X;
import x.Xmidlet;

public class AppActivityTV extends Activity { AppView m_view;

        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The device flags are set on X before AppView is built. The model-prefix and manufacturer
        // check must both match for X.m_atv.
        if (Build.MODEL.startsWith("AFT") && Build.MANUFACTURER.equals("Amazon")) X.m_atv = true;
        if (this.getApplicationContext().getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH) X.m_touch = true; 
        					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_view = new AppView(this, new Xmidlet()); setContentView(m_view); m_view.start();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The feature query runs after m_view.start(), and if it throws, X.m_gtv keeps its
        // previous value.
        try { X.m_gtv = getPackageManager().hasSystemFeature("com.google.android.tv"); } catch (Throwable e) {}
    } 
      
    protected void onDestroy() { m_view.stop(); super.onDestroy(); 
        // Ending the process after stopping the view means no static state carries over to the
        // next launch.
        System.exit(0);
    } 
   
    public boolean onKeyDown(int keyCode, KeyEvent event) { return m_view.onKeyDown(keyCode, event); }

    public boolean onKeyUp(int keyCode, KeyEvent event) { return m_view.onKeyUp(keyCode, event); }

    /**
     * pause(true) runs before the activity's pause, and pause(false) runs after its resume.
     */
    protected void onPause() { m_view.pause(true); super.onPause(); }

    protected void onResume() { super.onResume(); m_view.pause(false); } 
}
