// Stand-in for the device-bound media engine, which the app brings; see README.md.
package io.agora.rtc.video;

import android.view.View;

/**
 * Stand-in for the media engine's binding of a view to a channel uid.
 */
public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
