// Stand-in for Linphone mediastreamer2 (org.linphone.mediastream), which no registry serves.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Binds a rendering surface and a preview surface: tells the listener when each is ready or
 * destroyed, until {@link #release()}.
 */
public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    /**
     * This class only relays the holders' callbacks and draws nothing, whereas mediastreamer2's
     * class renders video frames with OpenGL ES when the rendering surface is a GLSurfaceView.
     */
    private final SurfaceView renderingSurface;
    private final SurfaceView previewSurface;
    private final SurfaceHolder.Callback renderingCallback;
    private final SurfaceHolder.Callback previewCallback;
    private volatile VideoWindowListener listener;

    public AndroidVideoWindowImpl(final SurfaceView renderingSurface, final SurfaceView previewSurface,
                                  VideoWindowListener listener) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
        this.listener = listener;
        renderingCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VideoWindowListener l = AndroidVideoWindowImpl.this.listener;
                if (l != null) {
                    l.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                VideoWindowListener l = AndroidVideoWindowImpl.this.listener;
                if (l != null) {
                    l.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
                }
            }
        };
        previewCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                VideoWindowListener l = AndroidVideoWindowImpl.this.listener;
                if (l != null) {
                    l.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                VideoWindowListener l = AndroidVideoWindowImpl.this.listener;
                if (l != null) {
                    l.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
                }
            }
        };
        if (renderingSurface != null) {
            renderingSurface.getHolder().addCallback(renderingCallback);
        }
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(previewCallback);
        }
    }

    public void release() {
        listener = null;
        if (renderingSurface != null) {
            renderingSurface.getHolder().removeCallback(renderingCallback);
        }
        if (previewSurface != null) {
            previewSurface.getHolder().removeCallback(previewCallback);
        }
    }
}
