/*
 * Android activity that hosts a Cocos2d-x GL surface. Native libraries load with the class, and
 * platform services are registered in the constructor. The activity then creates the surface,
 * sizes its render buffer and keeps the system bars hidden. Static fields hold the view, the
 * surface and the immersive flag, which the static helpers and listeners share. changeResolution
 * runs after super.onCreate and relies on onCreateView having already set mSurfaceView and mView.
 * Whenever the bars reappear or focus returns, hiding is rescheduled after a 2-second delay.
 */
package com.talvevia.timelines;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tornerix.mobilelib.MobileLib;
import com.tornerix.mobilelib.admanager.AdManager;
import com.tornerix.mobilelib.facebook.Facebook;
import com.tornerix.mobilelib.googleplaygames.GooglePlayGames;
import com.tornerix.mobilelib.googleplaystore.GooglePlayStore;
import com.tornerix.mobilelib.onscreenkeyboard.OnScreenKeyboard;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Timelines extends Cocos2dxActivity {

    protected static View mView = null;
    protected static Cocos2dxGLSurfaceView mSurfaceView = null;
    /**
     * True on KitKat and later; it selects the sticky immersive flags and the real display size
     * instead of low-profile mode and the app area.
     */
    protected static boolean mImmersiveMode = false;
    /**
     * Created at class initialization, so it is bound to the Looper of the thread that first
     * initializes the class.
     */
    protected static Handler mHideHandler = new Handler();
    protected static Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };

    /**
     * Services are registered here, before onCreate runs.
     */
    public Timelines() {
        addService(new GooglePlayStore(
                "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                "YOUR_DEVELOPER_PAYLOAD"));
        addService(new GooglePlayGames());
        addService(new OnScreenKeyboard());
        addService(new Facebook());

        AdManager adManager = new AdManager();
        adManager.enableAdColony("version=1.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
        adManager.enableAppLovin();
        adManager.enableAdMob("YOUR_ADMOB_AD_UNIT_ID");
        addService(adManager);
    }

    static {
        // Runs once when the class initializes, before any instance exists or any native call is
        // made.
        System.loadLibrary("fmodex");
        System.loadLibrary("avutil-52");
        System.loadLibrary("swscale-2");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("raknet");
        System.loadLibrary("stlport_shared");
        System.loadLibrary("mobilelib");
        System.loadLibrary("rts_game");
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that hideSystemUi, reached through onCreateView, already
        // uses the right flags.
        mImmersiveMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        MobileLib.init(this);
        super.onCreate(savedInstanceState);
        changeResolution();
        hideSystemUi();
        if (!mImmersiveMode) {
            // Replaces the listener that setNavigationBarHidden installed on the same view; it is
            // only set before KitKat.
            mView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == 0) {
                                mHideHandler.postDelayed(mHideRunnable, 2000);
                            }
                        }
                    });
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        mView = null;
        mHideHandler.removeCallbacks(mHideRunnable);
    }

    protected void onPause() {
        super.onPause();
        // mSurfaceView is assigned in onCreateView, so pause and resume assume the view was
        // created.
        mSurfaceView.onPause();
    }

    protected void onResume() {
        super.onResume();
        mSurfaceView.onResume();
        hideSystemUi();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        mSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Keeps the EGL context across pause so GL resources survive.
        mSurfaceView.setPreserveEGLContextOnPause(true);
        setNavigationBarHidden(mSurfaceView);
        // RGB565 with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        mSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return mSurfaceView;
    }

    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        changeResolution();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining focus, for example after a dialog closes, hides the bars again after 2
            // seconds.
            mHideHandler.postDelayed(mHideRunnable, 2000);
        }
    }

    public static void setNavigationBarHidden(View aView) {
        mView = aView;
        mView.setKeepScreenOn(true);
        hideSystemUi();
        mView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int aVisibility) {
                        // A visibility of 0 means the bars are showing again, so hiding is queued.
                        if (aVisibility == 0) {
                            mHideHandler.postDelayed(mHideRunnable, 2000);
                        }
                    }
                });
    }

    @SuppressLint("InlinedApi")
    public static void hideSystemUi() {
        if (mView != null) {
            if (!mImmersiveMode) {
                mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else {
                // sticky immersive: hide navigation and status bars
                mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    @SuppressLint("NewApi")
    public void changeResolution() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // The real size includes the area of the hidden navigation bar, which immersive mode frees
        // up.
        if (mImmersiveMode)
            display.getRealSize(size);
        else
            display.getSize(size);

        int width = size.x;
        int height = size.y;

        // Example: 1920x1080 without hdres gives newHeight 768 and scale 0.7111. The width becomes
        // 1365, and masking it yields 1364.
        if (!MobileLib.utils_getSharedPrefsBoolean("hdres")) {
            int newHeight = height > 768 ? 768 : height;
            float scale = (float) newHeight / size.y;
            width = (int) (size.x * scale) & 0xfffc;  // round down width to a multiple of 4
            height = newHeight;
        }

        // The buffer renders at the reduced size. The view's layout size stays at the full display
        // size, so the output is stretched to fill the screen.
        mSurfaceView.getHolder().setFixedSize(width, height);
        mView.getLayoutParams().width = size.x;
        mView.getLayoutParams().height = size.y;
    }
}
