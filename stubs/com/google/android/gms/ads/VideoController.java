// Stand-in for Google Mobile Ads' VideoController.
package com.google.android.gms.ads;

// The plain offline ads carry no video, so the callbacks it holds are never called.
public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
