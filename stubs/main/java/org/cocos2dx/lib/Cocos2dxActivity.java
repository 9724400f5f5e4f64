// Stand-in for the cocos2d-x engine's activity (an engine: not rebuilt). In this game it extends
// MobileLibActivity, and it puts the game's GL view into the content once the services are created.
package org.cocos2dx.lib;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tornerix.mobilelib.MobileLibActivity;

public abstract class Cocos2dxActivity extends MobileLibActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First in the content, so views that services added (a banner) stay above the game.
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(onCreateView(), 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();
}
