/*
 * Names the renderer type that GLEngine accepts, adding nothing to GLSurfaceView.Renderer.
 */
package com.melnonor.free.snakepit3dlivewallpaper.engine;

import android.opengl.GLSurfaceView;

public interface GLRenderer extends GLSurfaceView.Renderer
{
}
