/*
 * Verifies that MobileLibActivity relays each lifecycle, configuration, activity-result and key
 * callback to every service added in its constructor, in the order the framework delivers them.
 * Recorder logs each callback it receives as a string, and TwoServices and NoHandler set up the
 * service lists the two tests need. The key test also checks that onKeyDown's return value follows
 * what the services report.
 */
package com.tornerix.mobilelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileLibActivityTest {

    /**
     * Logs callbacks as short strings, adding the request code or key code, so a whole lifecycle
     * can be compared as one list.
     */
    static class Recorder extends MobileLibService {
        final String type;
        final boolean handlesKeys;
        final List<String> events = new ArrayList<String>();

        Recorder(String type, boolean handlesKeys) {
            this.type = type;
            this.handlesKeys = handlesKeys;
        }

        @Override
        public String getServiceType() {
            return type;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            events.add("create");
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onResume() {
            events.add("resume");
        }

        @Override
        public void onPause() {
            events.add("pause");
        }

        @Override
        public void onStop() {
            events.add("stop");
        }

        @Override
        public void onRestart() {
            events.add("restart");
        }

        @Override
        public void onDestroy() {
            events.add("destroy");
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            events.add("configuration");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add("result " + requestCode);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            events.add("key " + keyCode);
            // The return value tells the activity whether this service consumed the key.
            return handlesKeys;
        }
    }

    public static class TwoServices extends MobileLibActivity {
        final Recorder handler = new Recorder("Handler", true);
        final Recorder other = new Recorder("Other", false);

        public TwoServices() {
            // Services are added in the constructor, before onCreate, so they receive "create"
            // too.
            addService(handler);
            addService(other);
        }
    }

    public static class NoHandler extends MobileLibActivity {
        public NoHandler() {
            addService(new Recorder("Other", false));
        }
    }

    @Test
    public void fansEveryEventOutToEveryService() {
        ActivityController<TwoServices> controller = Robolectric.buildActivity(TwoServices.class).setup();
        TwoServices activity = controller.get();
        activity.onConfigurationChanged(new Configuration());
        activity.onActivityResult(7, 0, null);
        // Both logs contain the key event, so every service sees it even though Handler, added
        // first, returns true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // restart() delivers onRestart followed by onStart, which is why "restart" is followed by
        // a second "start" in the expected list.
        controller.pause().stop().restart().destroy();

        // KEYCODE_A has the value 29, so the key entry is "key 29".
        List<String> expected = Arrays.asList("create", "start", "resume", "configuration", "result 7",
                "key 29", "pause", "stop", "restart", "start", "destroy");
        assertEquals(expected, activity.handler.events);
        assertEquals(expected, activity.other.events);
    }

    @Test
    public void aKeyNoServiceHandlesGoesToTheActivity() {
        NoHandler activity = Robolectric.buildActivity(NoHandler.class).setup().get();
        // No service consumes the key, so the result is the activity's own answer, which is false
        // for this letter key.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
