/*
 * Drives the wallpaper for twelve frames in the order the system and the GL thread would, printing
 * what each frame did as read from the recorded GL calls. Touches come between frames: a drag
 * pressed at frame 3 and released at frame 6, then a double tap at frame 6, so the printed lines
 * show a turn and then a mode switch. Nothing is asserted; the output is meant to be read.
 */
package com.melnonor.free.snakepit3dlivewallpaper;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.melnonor.free.snakepit3dlivewallpaper.wallpaper.SnakePitWallpaperService;

import device.StandInGL;
import device.StandInGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the wallpaper as Android and the device would, with the stand-in GL
 * doing the GL thread's part, and prints a line per frame read from the GL calls.
 * Run with: mvn -q test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
    @Test
    public void run()
    {
        WallpaperService.Engine engine = Robolectric.setupService(SnakePitWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        StandInGLSurfaceView view = StandInGLSurfaceView.latest();
        GLSurfaceView.Renderer renderer = view.getRenderer();
        System.out.println("engine started, render mode " + view.getRenderMode());

        // A new recorder here means the counts printed next cover surface setup alone.
        StandInGL device = new StandInGL();
        renderer.onSurfaceCreated(device.gl, null);
        renderer.onSurfaceChanged(device.gl, 1080, 1920);
        System.out.println("surface: " + device.named("glGenTextures").size() + " textures, "
                + device.named("glGenBuffers").size() + " buffer pairs");

        for (int frame = 0; frame < 12; ++frame)
        {
            // Each frame's events are timed from the clock as it reads at that frame.
            long t = SystemClock.uptimeMillis();
            if (frame == 3)
            {
                System.out.println("-- drag");
                touch(engine, MotionEvent.ACTION_DOWN, t, t, 500, 900);
                // The pointer moves by (200, 100) over 300 ms and stays down until frame 6.
                touch(engine, MotionEvent.ACTION_MOVE, t, t + 300, 700, 1000);
            }
            if (frame == 6)
            {
                // The release gives a down time 600 ms before its own time.
                touch(engine, MotionEvent.ACTION_UP, t - 600, t, 700, 1000);
                System.out.println("-- double tap");
                for (int tap = 0; tap < 2; ++tap)
                {
                    // Two 50 ms taps at (500, 900), their downs 100 ms apart.
                    touch(engine, MotionEvent.ACTION_DOWN, t + 100 * tap, t + 100 * tap, 500, 900);
                    touch(engine, MotionEvent.ACTION_UP, t + 100 * tap, t + 100 * tap + 50, 500, 900);
                }
            }
            // Cleared so each printed line covers one frame.
            device.calls.clear();
            renderer.onDrawFrame(device.gl);
            System.out.println("frame " + frame + ": " + describe(device));
        }

        // Hiding and then destroying print whether the view was paused and whether its GL thread
        // ended.
        engine.onVisibilityChanged(false);
        System.out.println("hidden, paused " + view.isPaused());
        engine.onDestroy();
        System.out.println("destroyed, GL thread ended " + view.isEnded());
    }

    private static void touch(WallpaperService.Engine engine, int action, long down, long time, float x, float y)
    {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    private static String describe(StandInGL device)
    {
        List<Object> textures = new ArrayList<>();
        for (StandInGL.Call call : device.named("glBindTexture"))
            textures.add(call.args[1]);
        // The first three entries of the column-major matrix, where the x axis is carried.
        float[] rotation = (float[]) device.named("glMultMatrixf").get(1).args[0];
        // The zoom is printed as the negated z of the frame's first translate.
        float zoom = -(float) device.named("glTranslatef").get(0).args[2];
        return String.format("textures %s, %d meshes drawn, zoom %.1f, rotation x-axis (%.2f %.2f %.2f)",
                textures, device.named("glDrawElements").size(), zoom, rotation[0], rotation[1], rotation[2]);
    }
}
