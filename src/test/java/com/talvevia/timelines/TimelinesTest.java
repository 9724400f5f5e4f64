/*
 * Checks that launching the Timelines activity starts each registered service and sizes the GL
 * surface correctly. By default the render buffer is scaled to 768 lines tall while the view's
 * layout still covers the whole 1920x1080 screen. With the "hdres" preference set, it renders at
 * the full screen size. A Robolectric shadow for GLSurfaceView hands out a holder that records the
 * fixed size, and the tests read it back through the activity's static surface view. Harness.reset
 * runs first, so static state left by earlier tests does not leak in.
 */
package com.talvevia.timelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.Session;
import com.tornerix.mobilelib.Harness;
import com.tornerix.mobilelib.MobileLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = TimelinesTest.SizedGLSurfaceView.class)
public class TimelinesTest {

    /** Robolectric's holder keeps no size: this one keeps the last fixed size. */
    public static class SizedHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Both stay 0 until the activity calls setFixedSize, so a 0 in an assertion means the size
         * was never set.
         */
        int width;
        int height;

        @Override
        public void setFixedSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @Implements(GLSurfaceView.class)
    public static class SizedGLSurfaceView extends ShadowGLSurfaceView {
        /**
         * Each shadow owns one holder, so the size read back belongs to the view whose shadow is
         * extracted.
         */
        final SizedHolder holder = new SizedHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Returning the same holder every time keeps whatever size the activity sets on it
            // visible to the test.
            return holder;
        }
    }

    @Before
    public void setUp() {
        Harness.reset();
    }

    private static SizedHolder surfaceHolder() {
        // Timelines.mSurfaceView is static, so this reads the view of the most recently built
        // activity and must be called after setup().
        SizedGLSurfaceView shadow = Shadow.extract(Timelines.mSurfaceView);
        return shadow.holder;
    }

    @Test
    public void startsEveryServiceAndCapsTheBufferAt768Lines() {
        ActivityController<Timelines> controller = Robolectric.buildActivity(Timelines.class).setup();
        Timelines timelines = controller.get();

        // Each registered service went through onCreate.
        assertNotNull(Session.getActiveSession());
        assertFalse(MobileLib.googlePlayGames_isSignedIn());
        // Holds because Harness.reset sets AppLovinAdService.fill to true before the activity is
        // built.
        assertTrue(AppLovinSdk.getInstance(timelines).getAdService().hasAd(AppLovinAdSize.INTERSTITIAL));
        assertFalse(MobileLib.googlePlayStore_isBillingSupported());
        assertNotNull(timelines.getOnScreenKeyboard());

        // 1920x1080 renders at 1365 (rounded down to 1364) by 768, stretched over the full screen.
        assertEquals(1364, surfaceHolder().width);
        assertEquals(768, surfaceHolder().height);
        // The size on screen comes from the view's layout params, not the holder, which is how the
        // smaller buffer is stretched.
        ViewGroup.LayoutParams params = Timelines.mView.getLayoutParams();
        assertEquals(1920, params.width);
        assertEquals(1080, params.height);
        // Taking the activity through pause, stop and destroy checks that every service's teardown
        // completes without throwing.
        controller.pause().stop().destroy();
    }

    @Test
    public void rendersAtFullSizeWithHdres() {
        // commit() writes synchronously, so the flag is in the "Timelines" file (mode 0, private)
        // before setup() runs onCreate and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Timelines", 0).edit().putBoolean("hdres", true).commit();
        Robolectric.buildActivity(Timelines.class).setup();
        // With hdres the buffer is not capped, so the holder gets the screen's own 1920x1080.
        assertEquals(1920, surfaceHolder().width);
        assertEquals(1080, surfaceHolder().height);
    }
}
