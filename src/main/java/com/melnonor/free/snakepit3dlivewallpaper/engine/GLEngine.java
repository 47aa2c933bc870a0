/*
 * Runs a GLSurfaceView on a live wallpaper's surface. The nested view answers getHolder with the
 * engine's surface holder, so its GL thread draws onto the wallpaper. Callers set a renderer, then
 * a render mode. Visibility changes pause and resume the view, and destroying the engine ends its
 * GL thread.
 */
package com.melnonor.free.snakepit3dlivewallpaper.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLEngine extends WallpaperService.Engine
{
    // -------------------------------------------------------------------------
    // A GLSurfaceView that renders on the wallpaper's surface
    private class WallpaperGLSurfaceView extends GLSurfaceView
    {
        WallpaperGLSurfaceView(Context context)
        {
            super(context);
        }

        @Override
        public SurfaceHolder getHolder()
        {
            // Hands GLSurfaceView the wallpaper's surface instead of the view's own holder.
            return getSurfaceHolder();
        }

        void onDestroy()
        {
            // Ends the GL thread
            super.onDetachedFromWindow();
        }
    }

    private final WallpaperGLSurfaceView glSurfaceView;

    // -------------------------------------------------------------------------
    public GLEngine(WallpaperService service)
    {
        // Engine is an inner class of WallpaperService, so its constructor must be bound to the
        // service instance.
        service.super();
        glSurfaceView = new WallpaperGLSurfaceView(service);
    }

    public void setRenderer(GLRenderer renderer)
    {
        glSurfaceView.setRenderer(renderer);
    }

    public void setRenderMode(int renderMode)
    {
        // GLSurfaceView needs setRenderer called first, because the mode goes to the GL thread
        // that setRenderer starts.
        glSurfaceView.setRenderMode(renderMode);
    }

    // -------------------------------------------------------------------------
    @Override
    public void onCreate(SurfaceHolder surfaceHolder)
    {
        super.onCreate(surfaceHolder);
        setTouchEventsEnabled(true);
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // Pausing while hidden stops the GL thread from drawing frames nobody sees.
        if (visible)
            onResume();
        else
            onPause();
    }

    public void onResume()
    {
        glSurfaceView.onResume();
    }

    public void onPause()
    {
        glSurfaceView.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        glSurfaceView.onDestroy();
    }
}
