/*
 * Hosts a SnakePitScene as the renderer of this GL wallpaper engine, drawing continuously. It
 * passes resume, pause, destroy and touch events to the scene before the base GLEngine handles
 * them.
 */
package com.melnonor.free.snakepit3dlivewallpaper.wallpaper;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.melnonor.free.snakepit3dlivewallpaper.engine.GLEngine;

class SnakePitEngine extends GLEngine
{
    // -------------------------------------------------------------------------
    final SnakePitWallpaperService service;
    private SnakePitScene scene;
    
    // -------------------------------------------------------------------------
    public SnakePitEngine(SnakePitWallpaperService service)
    {
        super(service);
        this.service = service;

        scene = new SnakePitScene(service.getBaseContext(), this);
        setRenderer(scene);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    // -------------------------------------------------------------------------
    @Override
    public void onResume() 
    {
        scene.onResume();
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        scene.onPause();
        super.onPause();
    }
    
    @Override
    public void onDestroy() 
    {
        if (scene != null)
        {
            // Removes the scene's shared-preference listener before the reference is dropped; the
            // null check keeps a second destroy from touching it.
            scene.unregister();
        }

        scene = null;
        super.onDestroy();
    }

    @Override
    public void onTouchEvent(MotionEvent event)
    {
        scene.onTouch(event);
        super.onTouchEvent(event);
    }
}
