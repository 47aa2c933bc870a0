/*
 * Runs the wallpaper through its Android entry points (the service, the engine it creates and the
 * renderer that engine gives its GLSurfaceView) and checks the results as recorded GL calls.
 * start() plays the system and the GL thread in order: it creates the engine, shows it, then
 * creates and sizes the surface on the captured renderer. frame() clears the recording first, so
 * the helpers that count draws, list bound textures or read matrices see that one frame only.
 * Touches go in as MotionEvents timed from the time field, and settings are written to the default
 * SharedPreferences.
 */
package com.melnonor.free.snakepit3dlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.melnonor.free.snakepit3dlivewallpaper.wallpaper.SnakePitScene;
import com.melnonor.free.snakepit3dlivewallpaper.wallpaper.SnakePitWallpaperService;

import device.StandInGL;
import device.StandInGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

/** The jobs, through the service, the engine it makes and the renderer that engine set. */
@RunWith(RobolectricTestRunner.class)
public class SnakePitWallpaperTest
{
    private final StandInGL device = new StandInGL();
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private WallpaperService.Engine engine;
    private StandInGLSurfaceView view;
    /**
     * Event clock in milliseconds; each gesture helper moves it on by 1000, so one gesture's taps
     * are far from the next gesture's in time.
     */
    private long time = 1000;

    private void start()
    {
        // Robolectric builds the service; the engine's lifecycle calls are then made by hand in
        // the order the system would make them.
        engine = Robolectric.setupService(SnakePitWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // Taken after onCreate, since latest() returns the view last handed a renderer.
        view = StandInGLSurfaceView.latest();
        // The test makes these two calls in place of the GL thread, before any frame is drawn.
        view.getRenderer().onSurfaceCreated(device.gl, null);
        view.getRenderer().onSurfaceChanged(device.gl, 1080, 1920);
    }

    private void frame()
    {
        // Drops the setup calls and earlier frames, so the counts below describe this frame alone.
        device.calls.clear();
        view.getRenderer().onDrawFrame(device.gl);
    }

    private int draws()
    {
        return device.named("glDrawElements").size();
    }

    private List<Object> texturesBound()
    {
        return device.named("glBindTexture").stream().map(c -> c.args[1]).collect(Collectors.toList());
    }

    private float[] rotation()
    {
        // The second glMultMatrixf of a frame is read as the pit's rotation; StandInGL kept a copy
        // of the array, so later frames cannot change a matrix already read.
        return (float[]) device.named("glMultMatrixf").get(1).args[0];
    }

    private float lastTranslateZ()
    {
        List<StandInGL.Call> moves = device.named("glTranslatef");
        // The z of the frame's last translate, which the overlay test follows.
        return (float) moves.get(moves.size() - 1).args[2];
    }

    private void touch(int action, long down, long at, float x, float y)
    {
        // Meta state 0; the event goes back to the pool once the engine has handled it.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    private void drag(float dx, float dy)
    {
        // Down at (500, 900), a move by (dx, dy) 100 ms later, and the release 400 ms after the
        // down.
        touch(MotionEvent.ACTION_DOWN, time, time, 500, 900);
        touch(MotionEvent.ACTION_MOVE, time, time + 100, 500 + dx, 900 + dy);
        touch(MotionEvent.ACTION_UP, time, time + 400, 500 + dx, 900 + dy);
        time += 1000;
    }

    private void tap(long down, long up)
    {
        touch(MotionEvent.ACTION_DOWN, down, down, 500, 900);
        touch(MotionEvent.ACTION_UP, down, up, 500, 900);
    }

    private void doubleTap()
    {
        // Two 50 ms taps whose downs are 100 ms apart.
        tap(time, time + 50);
        tap(time + 100, time + 150);
        time += 1000;
    }

    @Test
    public void startSetsAContinuousRendererWithTheNineMeshes()
    {
        start();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        // One glGenBuffers call per mesh.
        assertEquals(9, device.named("glGenBuffers").size());
    }

    @Test
    public void renderDrawsSixSnakesTheBackgroundAndTheOverlay()
    {
        start();
        assertEquals(11, device.named("glTexParameterf").stream()
                .filter(c -> c.args[2].equals((float) GL10.GL_LINEAR_MIPMAP_LINEAR)).count());
        // The viewport covers the whole 1080 × 1920 surface passed to onSurfaceChanged.
        assertArrayEquals(new Object[] { 0, 0, 1080, 1920 }, device.named("glViewport").get(0).args);

        frame();
        // Names 1 to 7 follow the order in which the textures were generated; the closing 0 binds
        // the default texture.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 0), texturesBound());
        assertEquals(8, draws());
    }

    @Test
    public void dragTurnsThePitAndDoubleTapSwitchesTheMode()
    {
        start();
        // Read by reflection from the engine's private field; a clear FLAG_NOT_TOUCHABLE bit means
        // the window takes touches.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        frame();
        float[] still = rotation();
        drag(200, 100);
        frame();
        assertFalse(Arrays.equals(still, rotation()));

        doubleTap();
        frame();
        // After one double tap the zoom mode draws one mesh more than the eight of the starting
        // mode.
        assertEquals(9, draws());
        assertTrue(texturesBound().contains(9)); // arrow_zoom
    }

    @Test
    public void tapsTooSlowOrTooFarApartKeepTheMode()
    {
        start();
        // The first tap is held 300 ms, the second comes 100 ms after that release, and the third
        // comes 550 ms after the second's release.
        tap(time, time + 300);
        tap(time + 400, time + 450);
        tap(time + 1000, time + 1050);
        frame();
        // Still the starting mode's eight draws, so no pair of taps switched the mode.
        assertEquals(8, draws());
    }

    @Test
    public void eachModeTakesADragItsOwnWay()
    {
        start();
        frame();
        float[] still = rotation();

        doubleTap(); // zoom: a vertical drag zooms and turns nothing
        drag(0, 100);
        frame();
        // The first translate's z, printed as the zoom by WallpaperStart, goes to -30 after a 100
        // px downward drag.
        assertEquals(-30f, (float) device.named("glTranslatef").get(0).args[2], 0.001f);
        assertArrayEquals(still, rotation(), 0f);

        doubleTap(); // locked
        frame();
        // Taken after the switch, so the switch itself is not counted as a turn.
        float[] locked = rotation();
        drag(200, 100);
        frame();
        assertArrayEquals(locked, rotation(), 0f);

        doubleTap(); // random: the pit moves by itself
        // Two frames, so the random mode has a frame in which to move the pit.
        frame();
        frame();
        assertFalse(Arrays.equals(locked, rotation()));
    }

    @Test
    public void hidingPausesAndRestartsTheOverlay()
    {
        start();
        frame();
        // The overlay's last z is 0 on the first frame and -0.35 one frame later.
        assertEquals(0f, lastTranslateZ(), 0f);
        frame();
        assertEquals(-0.35f, lastTranslateZ(), 0.001f);

        engine.onVisibilityChanged(false);
        assertTrue(view.isPaused());
        engine.onVisibilityChanged(true);
        assertFalse(view.isPaused());
        frame();
        // After the resume the overlay starts over at 0.
        assertEquals(0f, lastTranslateZ(), 0f);
    }

    @Test
    public void settingsApplyAtStartAndWhileRunning()
    {
        // Written before start(), so these are the values read at start.
        prefs.edit().putInt("SnakeCount", 2).putBoolean("DisplayBackground", false).putInt("Color1", 5)
                .putInt("Speed1", 0).putInt("Torsion1", 6).commit();
        start();
        frame();
        // Only four textures are bound with two snakes and no background, and the first bind moves
        // from 1 to 6 with Color1 set to 5.
        assertEquals(List.of(6, 2, 3, 0), texturesBound());
        assertArrayEquals(new Object[] { 2 / 400f, -2 / 50f, 0f }, device.named("glTranslatef").get(1).args);

        // Changed while running; the next frame must show them with no restart. The key is spelled
        // here as the code reads it.
        prefs.edit().putInt("SnakeCount", 4).putBoolean("DisplayBackground", true)
                .putBoolean("DarkenBakcground", true).commit();
        frame();
        assertEquals(7, draws());
        // A half-grey colour at full alpha is the sign of the darkened background.
        assertTrue(device.named("glColor4f").stream()
                .anyMatch(c -> Arrays.equals(c.args, new Object[] { 0.5f, 0.5f, 0.5f, 1f })));

        prefs.edit().putInt("TransformTime", 3).commit(); // the shared table of durations stays as it was
        // The private static table is read by reflection; its row 3 must still hold 100 to 300.
        int[][] ranges = ReflectionHelpers.getStaticField(SnakePitScene.class, "timeRanges");
        assertArrayEquals(new int[] { 100, 300 }, ranges[3]);
    }

    @Test
    public void aRandomSnakeFadesIntoItsNextColour()
    {
        prefs.edit().putBoolean("Random1", true).putInt("TransformTime", 3).commit();
        start();
        boolean faded = false;
        // Stops at the first frame that shows the fade, and gives up after 400 frames.
        for (int i = 0; i < 400 && !faded; ++i)
        {
            frame();
            // the next colour's snake drawn over the first, at an alpha between 0 and 1
            faded = device.named("glColor4f").stream().anyMatch(c -> c.args[0].equals(1f)
                    && c.args[1].equals(1f) && (float) c.args[3] > 0f && (float) c.args[3] < 1f);
        }
        assertTrue(faded);
    }

    @Test
    public void destroyStopsTheSettingsAndTheGLThread()
    {
        start();
        engine.onDestroy();
        // onDestroy detached the view, where the GL thread would end.
        assertTrue(view.isEnded());

        prefs.edit().putInt("SnakeCount", 0).commit();
        // The test still holds the renderer and can draw after destroy; eight draws show that
        // SnakeCount 0 was not applied.
        frame();
        assertEquals(8, draws());
    }
}
