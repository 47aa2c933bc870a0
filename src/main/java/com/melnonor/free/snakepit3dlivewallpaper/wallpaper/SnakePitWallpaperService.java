/*
 * Gives the system a new SnakePitEngine, built with this service, each time it asks for an engine.
 */
package com.melnonor.free.snakepit3dlivewallpaper.wallpaper;

import android.service.wallpaper.WallpaperService;

public class SnakePitWallpaperService extends WallpaperService
{
    // -------------------------------------------------------------------------
    @Override
    public Engine onCreateEngine()
    {
        return new SnakePitEngine(this);
    }
}
