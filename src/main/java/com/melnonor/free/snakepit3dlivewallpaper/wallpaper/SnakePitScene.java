/*
 * Renders the snake-pit wallpaper with fixed-function OpenGL ES calls: textured snake meshes under
 * an accumulated rotation, an optional scrolling background, a mode indicator flash and a
 * periodically replayed overlay. Touch events arriving through onTouch write drag deltas and the
 * interaction mode under a shared lock. onDrawFrame reads them, applies them to the camera, then
 * decays them so motion coasts to a stop. Settings come from the default shared preferences,
 * applied in full at construction and then key by key through the change listener, which
 * unregister removes. onSurfaceCreated uploads textures and mesh buffers, and onSurfaceChanged
 * sets the projection and fixed GL state.
 */
package com.melnonor.free.snakepit3dlivewallpaper.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.melnonor.free.snakepit3dlivewallpaper.engine.GLEngine;
import com.melnonor.free.snakepit3dlivewallpaper.engine.GLRenderer;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.Mesh;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.TextureLoader;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.TextureScroller;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SnakePitScene implements SharedPreferences.OnSharedPreferenceChangeListener, GLRenderer
{
    // -------------------------------------------------------------------------
    private static final float speedPresets[][] = { { 50, 1, 0, -1 },
                                                    { 100, 1, 0, -1 },
                                                    { 200, 1, 0, -1 },
                                                    { 100, 1, 0, 0 },
                                                    { 200, 1, 0, 1 },
                                                    { 150, 1, 0, 1 },
                                                    { 50, 1, 0, 1 } };

    /**
     * Same layout as speedPresets but passed to setHorizontal; rows 0 to 2 and rows 6 to 4 carry
     * the same first values, 400, 600 and 800.
     */
    private static final float torsionPresets[][] = { { 400, 1, 0, -1 },
                                                      { 600, 1, 0, -1 },
                                                      { 800, 1, 0, -1 },
                                                      { 100, 1, 0, 0 },
                                                      { 800, 1, 0, 1 },
                                                      { 600, 1, 0, 1 },
                                                      { 400, 1, 0, 1 } };

    /**
     * Pairs of {minimum, span} in frames for the random colour countdown; randomDuration returns
     * the minimum plus a value below the span, so row 0 yields 2000 to 5999. Every span is at
     * least 300, above the 200-frame fade length.
     */
    private static final int timeRanges[][]     = { { 2000, 4000 },
                                                    { 1000, 2000 },
                                                    { 300, 1000 },
                                                    { 100, 300 } };

    /**
     * Order is fixed by index: 0 to 5 are the snake colours chosen through snakeColors, 6 is the
     * background, and 7 to 10 are the indicators shown for modes 0 to 3 through mode + 7.
     */
    private static final String textureFiles[]  = { "snaketex1.png", 
                                                    "snaketex2.png",
                                                    "snaketex3.png",
                                                    "snaketex4.png",
                                                    "snaketex5.png",
                                                    "snaketex6.png",
                                                    "grasstex.png",
                                                    "arrow_move.png",
                                                    "arrow_zoom.png",
                                                    "move_locked.png",
                                                    "random_move.png" };
    // -------------------------------------------------------------------------

    private GLEngine engine;
    /**
     * Set on pause and after the overlay's 30 second interval; the next frame clears it and
     * restarts the overlay animation from offset 0.
     */
    public boolean resetPending = true;

    /**
     * Z translation of the overlay, moved 0.35 further per frame until it passes -30, after which
     * the overlay is no longer drawn.
     */
    private float pubOffset = 0.0f;
    private long pubShownTime = 0;

    private boolean smoothTextures = true;

    private int snakeCount = 5;
    /**
     * Texture index per snake, 0 to 5, into textureIds.
     */
    private int[] snakeColors = { 0, 1, 2, 3, 4, 5 };
    private boolean[] randomColor = { false, false, false, false, false, false };
    /**
     * Per-snake cross-fade state: colorTicks counts frames down to the next fade and then through
     * the 200-frame fade itself, nextColors and snakeMeshesNext hold the target look, and
     * colorChanging marks which phase the countdown is in.
     */
    private int[] colorTicks = { 0, 0, 0, 0, 0, 0 };
    private int[] nextColors = { 0, 0, 0, 0, 0, 0 };
    private boolean[] colorChanging = { false, false, false, false, false, false };
    /**
     * Row of timeRanges, 0 to 3.
     */
    private int timeRangeIndex = 0;
    private boolean displayBackground = true;
    private boolean darkenBackground = true;
    private boolean lightingEnabled = false;

    private float[] lightAmbient = { 1.0f, 0.02f, 0.02f, 1.0f };
    private float[] lightDiffuse = { 0.00f, 0.00f, 0.00f, 1.0f };
    private float[] lightSpecular = { 0.00f, 0.00f, 0.00f, 1.0f };
    private float[] lightPosition = { 30.0f, 30.0f, 30.0f, 1.0f };

    private Context context;
    private Random random;
    private Mesh[] snakeModels;
    /**
     * snakeMeshes holds each snake's current scroll state and snakeMeshesNext the target state
     * drawn on top during a colour change.
     */
    private TextureScroller[] snakeMeshes;
    private TextureScroller[] snakeMeshesNext;
    /**
     * Accumulated model rotation in column-major order, updated from drag deltas every frame
     * rather than rebuilt from yaw and pitch.
     */
    private float[] rotationMatrix;

    /**
     * Guards the drag, mode, flash and idle fields shared between touch handling and frame
     * drawing, which may run on different threads.
     */
    private Object lock;
    private float dragDeltaY;
    private float dragDeltaX;
    private float touchStartY;
    private float touchStartX;
    private boolean dragging;
    private long lastTapTime;
    private float flashZ;
    /**
     * Interaction mode cycled by double tap: 0 drags rotate, 1 horizontal drag rotates and
     * vertical drag zooms, 2 ignores drags, 3 lets drags rotate and also injects random motion
     * when idle.
     */
    private int mode;
    private float zoom;
    private float yaw;
    private float pitch;
    /**
     * Frames left before mode 3 starts decaying and then re-randomizing the drag deltas.
     */
    private int idleTicks;

    private int[] textureIds = null;
    private Mesh floorModel;
    private Mesh backgroundModel;
    private Mesh pubModel;

    // -------------------------------------------------------------------------

    public SnakePitScene(Context context, GLEngine engine) 
    {
        this.context = context;
        setEngine(engine);

        random = new Random();

        snakeModels     = new Mesh[6];
        snakeMeshes     = new TextureScroller[6];
        snakeMeshesNext = new TextureScroller[6];
        rotationMatrix  = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        
        lock        = new Object();
        dragDeltaY  = 0.0f;
        dragDeltaX  = 0.0f;
        touchStartY = 0.0f;
        touchStartX = 0.0f;
        dragging    = false;
        lastTapTime = -1;
        flashZ      = 1.0f;
        mode        = 0;
        zoom        = 20.0f;
        pitch       = 0.0f;
        yaw         = 0.0f;
        
        try
        {
            snakeModels[0] = new Mesh(context, "snake1.p3d");
            snakeModels[1] = new Mesh(context, "snake2.p3d");
            snakeModels[2] = new Mesh(context, "snake3.p3d");
            snakeModels[3] = new Mesh(context, "snake4.p3d");
            snakeModels[4] = new Mesh(context, "snake5.p3d");
            snakeModels[5] = new Mesh(context, "snake6.p3d");

            floorModel = new Mesh(context, "quad.p3d");
            pubModel = new Mesh(context, "pub.p3d");
            pubModel.setColor(true, 1.0f, 0.0f, 0.0f, 0.9f);
            backgroundModel = new Mesh(context, "background.p3d");
        }
        catch (Exception e)
        {
            // Models that fail to load are left unset
        }

        // Each scroller wraps the model of the same index, and the copy gives each snake a second
        // scroller that randomizeSnake configures as the fade target.
        for (int x = 0; x < 6; ++x)
        {
           snakeMeshes[x] = new TextureScroller(snakeModels[x]);
           snakeMeshesNext[x] = snakeMeshes[x].copy();
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SnakePitSettings settings = new SnakePitSettings();

        // The full settings load seeds every field once; later edits arrive one key at a time
        // through onSharedPreferenceChanged.
        settings.load(prefs);
        applySettings(settings);
        
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public void onResume() 
    {    
    }

    /**
     * Turns touch events into per-move drag deltas and detects double taps that advance the mode;
     * onDrawFrame consumes and decays the deltas.
     */
    public void onTouch(MotionEvent event)
    {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN)
        {
            synchronized(lock)
            {
                // ---------------------------------------------------------------------
                dragging    = true;
                // Raw screen coordinates are used, so deltas are in screen pixels regardless of
                // the view's position.
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            synchronized(lock)
            {
                // ---------------------------------------------------------------------
                if (dragging)
                {
                    float currentX = event.getRawX();
                    float currentY = event.getRawY();

                    // Each move stores only the motion since the previous event and moves the
                    // start point forward, so a 30 pixel move becomes a delta of 30, which
                    // onDrawFrame turns into 3 degrees of yaw and 5 degrees of model rotation.
                    dragDeltaX  = currentX - touchStartX;
                    dragDeltaY  = currentY - touchStartY;
                    touchStartX = currentX;
                    touchStartY = currentY;

                    switch (mode)
                    {
                        case 0:
                        case 1:
                        case 3:
                            break;
    
                        // Mode 2 discards drag motion so the view stays put.
                        case 2:
                            dragDeltaY = 0.0f;
                            dragDeltaX = 0.0f;
                            break;
                    }
                }
                else
                {
                    // A move without a preceding down resets the deltas.
                    dragDeltaY = 0.0f;
                    dragDeltaX = 0.0f;
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            synchronized(lock)
            {
                // ---------------------------------------------------------------------
                if (dragging)
                {
                    dragging = false;
                    // Press duration; a press shorter than 250 ms counts as a tap.
                    long tapTime = (event.getEventTime() - event.getDownTime());

                    if (tapTime < 250)
                    {
                        // The first tap only records its down time.
                        if (lastTapTime == -1)
                        {
                            lastTapTime = event.getDownTime();
                        }
                        else
                        {
                            // Two taps whose down times are under 500 ms apart form a double tap,
                            // for example downs at 1000 and 1300 ms. Every tap updates
                            // lastTapTime, so a third quick tap pairs with the second and advances
                            // the mode again.
                            long interTapTime = (event.getDownTime() - lastTapTime);
                            lastTapTime = event.getDownTime();

                            if (interTapTime < 500)
                            {
                                // Setting flashZ to 0 starts the indicator animation in
                                // onDrawFrame; the mode wraps from 3 back to 0.
                                flashZ = 0.0f;
                                ++mode;
                                if (mode > 3)
                                {
                                    mode = 0;
                                }
                                else
                                {
                                    if (mode == 3)
                                    {
                                        // Zero idle ticks makes the next frame start the random
                                        // drift at once.
                                        idleTicks = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A release with no active drag clears any leftover deltas.
                    dragDeltaY = 0.0f;
                    dragDeltaX = 0.0f;
                }
            }
        }
    }

    public void setEngine(GLEngine engine) 
    {
        this.engine = engine;
    }

    /**
     * Copies a loaded settings object into the scene. For random snakes the colour, speed and
     * torsion are drawn afresh, with the colour from 0 to 4 and presets from 0 to 5, and
     * randomizeSnake also picks the first fade target and countdown.
     */
    public void applySettings(SnakePitSettings settings)
    {
        displayBackground = settings.displayBackground;
        darkenBackground  = settings.darkenBackground;
        lightingEnabled   = settings.lightEnabled;
        // Set before the loop because randomizeSnake reads it for the countdown.
        timeRangeIndex    = settings.transformTime;

        for (int x = 0; x < 6; ++x)
        {
            randomColor[x] = settings.snakeRandoms[x];

            if (randomColor[x])
            {
                snakeColors[x] = random.nextInt(5);
                randomizeSnake(x);

                applySpeed(snakeMeshes[x], random.nextInt(6));
                applyTorsion(snakeMeshes[x], random.nextInt(6));
            }
            else
            {
                snakeColors[x] = settings.snakeColors[x];

                applySpeed(snakeMeshes[x], settings.snakeSpeeds[x]);
                applyTorsion(snakeMeshes[x], settings.snakeTorsions[x]);
            }
        }

        snakeCount       = settings.snakeCount;
    }

    /**
     * Clears the drag flag so a touch cut off by the pause does not carry on as a drag, and
     * requests the overlay to replay on the next frame.
     */
    public void onPause() 
    {
        dragging    = false;
        resetPending = true;
    }
    
    /**
     * Needed when the scene is discarded, since the constructor registered it with the default
     * preferences.
     */
    public void unregister() 
    {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Draws one frame in a fixed order: snakes under the zoom and rotation, then background, then
     * mode indicator, then overlay, and finally decays or re-randomizes the drag deltas for the
     * next frame. Camera values are snapshotted under the lock so most of the frame runs without
     * holding it.
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
        float theYaw;
        float thePitch;
        float theZoom;
        float finalDragX;
        float finalDragY;
        
        synchronized(lock)
        {
            // Mode 2 has no case, leaving yaw, pitch and zoom unchanged. Yaw and pitch only scroll
            // the background texture; the snakes turn through rotationMatrix.
            switch (mode)
            {
                case 0: 
                    yaw += (dragDeltaX / 10.0f);
                    // Wraps yaw into the range from 0 up to 360 degrees.
                    while (yaw < 0.0f)
                        yaw += 360.0f;
                    while (yaw >= 360.0f)
                        yaw -= 360.0f;
    
                    pitch += (dragDeltaY / 10.0f);
                    if (pitch < 0.0f)
                        pitch += 360.0f;
                    if (pitch >= 360.0f)
                        pitch -= 360.0f;
    
                    break;
                case 1: 
                    yaw += (dragDeltaX / 10.0f);
                    while (yaw < 0.0f)
                        yaw += 360.0f;
                    while (yaw >= 360.0f)
                        yaw -= 360.0f;
    
                    // Dragging down by 100 pixels adds 10 to the zoom distance, clamped to 15 to
                    // 120.
                    zoom += (dragDeltaY / 10.0f);
                    if (zoom > 120.0f)
                        zoom = 120.0f;
                    else 
                    if (zoom < 15.0f)
                        zoom = 15.0f;
    
                    break;
                case 3:
                    yaw += (dragDeltaX / 10.0f);
                    while (yaw < 0.0f)
                        yaw += 360.0f;
                    while (yaw >= 360.0f)
                        yaw -= 360.0f;
    
                    pitch += (dragDeltaY / 10.0f);
                    if (pitch < 0.0f)
                        pitch += 360.0f;
                    if (pitch >= 360.0f)
                        pitch -= 360.0f;
                    break;
            }
    
            theYaw = yaw;
            thePitch = pitch;
            theZoom = zoom;
    
            // Snake rotation uses delta / 6 degrees per frame; mode 1 zeroes the vertical part
            // because vertical drag zooms there instead.
            finalDragX = dragDeltaX / 6.0f;
            if (mode == 1)
                finalDragY = 0.0f;
            else
                finalDragY = dragDeltaY / 6.0f;
        }
        // ---------------------------------------------------------------------
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();

        // ---------------------------------------------------------------------
        GLU.gluLookAt(gl, 0.0f, 0.0f, -30.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // ---------------------------------------------------------------------
        gl.glPushMatrix();
        // Loading identity inside the push discards the look-at, so the snakes are placed only by
        // the zoom translation and rotation; the pop restores the look-at for the background,
        // indicator and overlay draws.
        gl.glLoadIdentity();
        gl.glTranslatef( 0.0f, 0.0f, -zoom);

        if (finalDragX != 0.0f || finalDragY != 0.0f)
        {
            // Each axis is a row of rotationMatrix, which for a pure rotation is the screen's Y or
            // X axis expressed in model coordinates. Horizontal drags therefore spin about the
            // vertical screen axis and vertical drags about the horizontal one, whatever the
            // earlier rotations.
            Matrix.rotateM(rotationMatrix, 0, finalDragX, rotationMatrix[1], rotationMatrix[5], rotationMatrix[9]);
            Matrix.rotateM(rotationMatrix, 0, finalDragY, rotationMatrix[0], rotationMatrix[4], rotationMatrix[8]);
        }

        gl.glMultMatrixf(rotationMatrix, 0);
 
        if (lightingEnabled)
        {
            // ---------------------------------------------------------------------
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);
            // The position is set after the rotation so GL transforms it by the current modelview,
            // making the light turn with the pit.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
        }
        else
        {
            gl.glDisable(GL10.GL_LIGHTING);
        }
        
        // ---------------------------------------------------------------------
        for (int x = 0; x <= snakeCount; ++x)
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[snakeColors[x]]);
            // Reset to opaque before the current state is drawn, since the fade branch below
            // leaves the model translucent.
            snakeModels[x].setColor(false, 1.0f, 1.0f, 1.0f, 1.0f);
            snakeMeshes[x].draw(gl);

            if (randomColor[x])
            {
                // The countdown runs only for random snakes drawn in this loop.
                --colorTicks[x];

                if (colorChanging[x])
                {
                    // Alpha rises from 0 to 1 as the ticks fall from 200 to 0; with 100 ticks left
                    // it is 0.5, so the next look fades in over the current one.
                    snakeModels[x].setColor(true, 1.0f, 1.0f, 1.0f, 1.0f - (colorTicks[x] / 200f));

                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[nextColors[x]]);
                    snakeMeshesNext[x].draw(gl);
                    
                    if (colorTicks[x] <= 0)
                    {
                        colorChanging[x] = false;
                        // At the end of the fade the target becomes current, and randomizeSnake
                        // picks a new target and countdown, restarting the cycle.
                        snakeMeshesNext[x].copyTo(snakeMeshes[x]);
                        snakeColors[x] = nextColors[x];
                        randomizeSnake(x);
                    }
                }
                else
                {
                    // The waiting countdown has run out: start a 200-frame fade.
                    if (colorTicks[x] <= 0)
                    {
                        colorTicks[x] = 200;
                        colorChanging[x] = true;
                    }
                }
            }
        }

        gl.glPopMatrix();
        // ---------------------------------------------------------------------
        gl.glDisable(GL10.GL_LIGHTING);
        // ---------------------------------------------------------------------
        gl.glPushMatrix();
        
        if (displayBackground)
        {
            // ---------------------------------------------------------------------
            float br = darkenBackground ? 0.5f : 1.0f;
            backgroundModel.setColor(true, br, br, br, 1.0f);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[6]);
            // ---------------------------------------------------------------------
            float sc = 3.0f - 3.0f * ((theZoom - 15.0f) / 105.0f);
            gl.glScalef(sc + 2.0f, sc + 2.0f, 1.0f);
            gl.glTranslatef(0.0f, 0.0f, 10.0f);
            // ---------------------------------------------------------------------
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glTranslatef(theYaw / 36.0f, thePitch / 36.0f, 0.0f);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            // ---------------------------------------------------------------------
            backgroundModel.draw(gl);
            // ---------------------------------------------------------------------
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        }
        // ---------------------------------------------------------------------
        gl.glPopMatrix();
        gl.glPushMatrix();
        // ---------------------------------------------------------------------
        if (flashZ <= 0)
        {
            // Picks the indicator texture for the current mode, 7 to 10.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[this.mode + 7]);

            synchronized(lock)
            {
                // ---------------------------------------------------------------------
                gl.glDisable(GL10.GL_DEPTH_TEST);
                gl.glTranslatef(0.0f, 0.0f, flashZ);
                flashZ -= 0.35f;
                // The quad moves 0.35 further away per frame and resets after passing -30, so the
                // animation lasts 86 frames, drawn at offsets from 0 down to -29.75.
                if (flashZ <= -30.0f)
                    flashZ = 1.0f;
            }
            
            floorModel.draw(gl);
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
        
        gl.glPopMatrix();

        // Starts the overlay at offset 0 and records the start time for the 30 second repeat
        // timer.
        if (resetPending)
        {
            resetPending = false;
            pubOffset    = 0.0f;
            pubShownTime = System.currentTimeMillis();
        }
        
        if (pubOffset >= -30.0f)
        {
            // The overlay is drawn with texture 0 bound and with depth test and culling off, so
            // both faces show on top of the scene.
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_CULL_FACE);

            gl.glTranslatef(0.0f, 0.0f, pubOffset);
            pubModel.draw(gl);

            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glEnable(GL10.GL_DEPTH_TEST);

            pubOffset -= 0.35f;
        }
        else
        {
            // Once the overlay has left view, it replays 30 seconds after it last started.
            if ((System.currentTimeMillis() - pubShownTime) > 30000)
                resetPending = true;
        }

        // ---------------------------------------------------------------------
        synchronized(lock)
        {
            // In mode 3, once idleTicks runs out the deltas decay by 5% per frame. When both drop
            // below 0.01, new deltas of up to 9.95 in magnitude with random sign and a new idle
            // count of 40 to 239 frames are drawn.
            if (mode == 3)
            {
                --idleTicks;
                if (idleTicks < 0)
                {
                    dragDeltaX *= 0.95f;
                    dragDeltaY *= 0.95f;

                    if (dragDeltaX < 0.01f && dragDeltaY < 0.01f)
                    {
                        idleTicks   = random.nextInt(200) + 40;
                        dragDeltaX  = random.nextInt(200) / 20f;
                        if (random.nextBoolean()) dragDeltaX = -dragDeltaX;
                        dragDeltaY  = random.nextInt(200) / 20f;
                        if (random.nextBoolean()) dragDeltaY = -dragDeltaY;
                    }
                }
            }
            else
            {
                // Other modes decay the deltas by 10% per frame, so a released drag coasts: a
                // delta of 30 falls below 1 after 33 frames.
                dragDeltaX *= 0.9f;
                dragDeltaY *= 0.9f;
            }
        }
    }

    // -------------------------------------------------------------------------
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
    {
        // Applies a single changed preference; keys not listed are ignored. Colour keys take
        // effect on the next frame through snakeColors, while speed and torsion keys reconfigure
        // the current scroller at once, with preset 3 as the default.
        if (key.equals("DisplayBackground"))
            displayBackground = prefs.getBoolean(key, true);
        else if (key.equals("DarkenBakcground"))
            darkenBackground = prefs.getBoolean(key, false);
        else if (key.equals("SnakeCount"))
            snakeCount = prefs.getInt(key, 5);
        else if (key.equals("Color1"))
            snakeColors[0] = prefs.getInt(key, 0);
        else if (key.equals("Color2"))
            snakeColors[1] = prefs.getInt(key, 1);
        else if (key.equals("Color3"))
            snakeColors[2] = prefs.getInt(key, 2);
        else if (key.equals("Color4"))
            snakeColors[3] = prefs.getInt(key, 3);
        else if (key.equals("Color5"))
            snakeColors[4] = prefs.getInt(key, 4);
        else if (key.equals("Color6"))
            snakeColors[5] = prefs.getInt(key, 5);
        else if (key.equals("Random1"))
        {
            // randomizeSnake acts only when the flag is now set; turning random off stops the
            // countdown in onDrawFrame and keeps the current look.
            randomColor[0] = prefs.getBoolean(key, false); randomizeSnake(0);
        }
        else if (key.equals("Random2"))
        {
            randomColor[1] = prefs.getBoolean(key, false); randomizeSnake(1);
        }
        else if (key.equals("Random3"))
        {
            randomColor[2] = prefs.getBoolean(key, false); randomizeSnake(2);
        }
        else if (key.equals("Random4"))
        {
            randomColor[3] = prefs.getBoolean(key, false); randomizeSnake(3);
        }
        else if (key.equals("Random5"))
        {
            randomColor[4] = prefs.getBoolean(key, false); randomizeSnake(4);
        }
        else if (key.equals("Random6"))
        {
            randomColor[5] = prefs.getBoolean(key, false); randomizeSnake(5);
        }
        else if (key.equals("Speed1"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[0], preset);
        }
        else if (key.equals("Speed2"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[1], preset);
        }
        else if (key.equals("Speed3"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[2], preset);
        }
        else if (key.equals("Speed4"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[3], preset);
        }
        else if (key.equals("Speed5"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[4], preset);
        }
        else if (key.equals("Speed6"))
        {
            int preset = prefs.getInt(key, 3);
            applySpeed(snakeMeshes[5], preset);
        }
        else if (key.equals("Torsion1"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[0], preset);
        }
        else if (key.equals("Torsion2"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[1], preset);
        }
        else if (key.equals("Torsion3"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[2], preset);
        }
        else if (key.equals("Torsion4"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[3], preset);
        }
        else if (key.equals("Torsion5"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[4], preset);
        }
        else if (key.equals("Torsion6"))
        {
            int preset = prefs.getInt(key, 3);
            applyTorsion(snakeMeshes[5], preset);
        }
        else if (key.equals("TransformTime"))
        {
            // Changing the range caps each pending countdown at the new span, so moving from row 0
            // to row 3 cuts a 5000-frame wait to 300. Because every span is at least 300, a fade
            // in progress, at most 200 ticks, is never shortened.
            timeRangeIndex = prefs.getInt(key, 0);
            int[] rng = timeRanges[timeRangeIndex];

            for (int x = 0; x < 6; ++x)
            {
                if (colorTicks[x] > rng[1])
                    colorTicks[x] = rng[1];
            }
        }
    }

    /**
     * The preset must be 0 to 6 to index the seven-row table; applySpeed feeds setVertical and
     * applyTorsion feeds setHorizontal.
     */
    private void applySpeed(TextureScroller tc, int preset)
    {
        float[] presetf = speedPresets[preset];
        tc.setVertical((int)presetf[0], (int)presetf[1], presetf[2], presetf[3]);
    }

    private void applyTorsion(TextureScroller tc, int preset)
    {
        float[] presetf = torsionPresets[preset];
        tc.setHorizontal((int)presetf[0], (int)presetf[1], presetf[2], presetf[3]); 
    }

    /**
     * Prepares the next fade for a random snake from one random int. Bits 0 to 2 modulo 6 give the
     * colour, and bits 3 to 5 and 6 to 8 modulo 7 give the speed and torsion presets, applied to
     * the next-state scroller only; a field of 7 gives colour 1 or preset 0.
     */
    private void randomizeSnake(int i)
    {
        if (randomColor[i])
        {
            int ran = random.nextInt();
            colorTicks[i]    = randomDuration();
            nextColors[i]    = (ran & 0x07) % 6;
            colorChanging[i] = false;

            applySpeed(snakeMeshesNext[i], ((ran >> 3) & 0x07) % 7);
            applyTorsion(snakeMeshesNext[i], ((ran >> 6) & 0x07) % 7);
        }
    }

    /**
     * Returns the minimum plus 0 to span - 1 frames, using the current timeRangeIndex; row 3 gives
     * 100 to 399.
     */
    private final int randomDuration()
    {
        int[] rng = timeRanges[timeRangeIndex];
        int min = rng[0];
        int range = rng[1];

        return min + random.nextInt(range);
    }

    /**
     * Sets the viewport and a perspective frustum for the new size, then the fixed GL state every
     * later frame relies on: depth test, back-face culling, alpha blending and the light's colour
     * values.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // ---------------------------------------------------------------------
        gl.glViewport(0, 0, width, height);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        
        // ---------------------------------------------------------------------
        float fov = (width < height) ? 54.0f : 45.0f;
        
        float near = 1.0f;
        float far  = 300.0f;
        
        // Half-height at the near plane is near * tan(fov / 2), and fov / 360 * PI is that
        // half-angle in radians. At 45 degrees top is about 0.414; left and right scale it by the
        // aspect, so 1080 by 1920 at 54 degrees gives top 0.510 and right 0.287.
        float top = near * (float)Math.tan(fov / 360.0 * Math.PI);
        float bottom = -top;
        
        float left  = bottom * ((float)width / (float)height);
        float right = top * ((float)width / (float)height);
        // ---------------------------------------------------------------------
        gl.glFrustumf(left, right, bottom, top, near, far);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // ---------------------------------------------------------------------
        gl.glLoadIdentity();
        
        // LEQUAL lets surfaces at equal depth pass.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // ---------------------------------------------------------------------
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        gl.glFrontFace(GL10.GL_CCW);
        // ---------------------------------------------------------------------
        gl.glShadeModel(GL10.GL_SMOOTH);
        // ---------------------------------------------------------------------
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // ---------------------------------------------------------------------
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
    }
    
    /**
     * Runs for each new GL surface, uploading textures and every mesh's vertex buffers into the
     * new context.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // ---------------------------------------------------------------------
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        // ---------------------------------------------------------------------
        loadTextures(gl);
        
        for (int x = 0; x < 6; ++x)
        {
            snakeModels[x].uploadBuffers(gl);
        }

        floorModel.uploadBuffers(gl);
        backgroundModel.uploadBuffers(gl);
        pubModel.uploadBuffers(gl);
    }

    /**
     * Loads all eleven textures in textureFiles order, deleting any earlier set first so a surface
     * recreation does not keep the old ids.
     */
    private void loadTextures(GL10 gl)
    {
        if (textureIds != null)
        {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glDeleteTextures(11, textureIds, 0);
            textureIds = null;
        }
        
        textureIds = new int[11];
        
        for(int x = 0; x < 11; ++x)
        {
            textureIds[x] = TextureLoader.loadTexture(gl, context, textureFiles[x], smoothTextures);
            // Wrap modes act on the currently bound 2D texture; REPEAT lets the background's
            // texture offset run past 1 and tile.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        }
    }
}
