package device;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for GLSurfaceView's GL thread (not rebuilt: Robolectric has no EGL or GPU).
 * It keeps the renderer and the render mode that it is handed and starts no thread; the
 * caller does the thread's part by calling the renderer itself.
 */
@Implements(GLSurfaceView.class)
public class StandInGLSurfaceView extends ShadowGLSurfaceView
{
    private static StandInGLSurfaceView latest;

    private GLSurfaceView.Renderer renderer;
    private int renderMode = -1;
    private boolean paused;
    private boolean ended;

    /** The view that was last handed a renderer. */
    public static StandInGLSurfaceView latest()
    {
        return latest;
    }

    @Resetter
    public static void reset()
    {
        latest = null;
        ShadowGLSurfaceView.reset();
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer)
    {
        this.renderer = renderer;
        latest = this;
    }

    @Implementation
    protected void setRenderMode(int renderMode)
    {
        this.renderMode = renderMode;
    }

    @Implementation
    @Override
    protected void onPause()
    {
        paused = true;
    }

    @Implementation
    @Override
    protected void onResume()
    {
        paused = false;
    }

    /** Where the GL thread would end. */
    @Implementation
    protected void onDetachedFromWindow()
    {
        ended = true;
    }

    public GLSurfaceView.Renderer getRenderer()
    {
        return renderer;
    }

    public int getRenderMode()
    {
        return renderMode;
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isEnded()
    {
        return ended;
    }
}
