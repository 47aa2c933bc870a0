/*
 * Holds the wallpaper's settings in public fields that load fills from SharedPreferences. Each
 * call to load overwrites every field. The four per-snake arrays have six slots, and load fills
 * all six whatever snakeCount is.
 */
package com.melnonor.free.snakepit3dlivewallpaper.wallpaper;

import android.content.SharedPreferences;

public class SnakePitSettings
{
    // -------------------------------------------------------------------------
    public boolean displayBackground;
    public boolean darkenBackground;
    public boolean lightEnabled;
    public int transformTime;
    public int snakeCount;
    public int[] snakeColors = new int[6];
    public boolean[] snakeRandoms = new boolean[6];
    public int[] snakeSpeeds = new int[6];
    public int[] snakeTorsions = new int[6];

    // -------------------------------------------------------------------------
    // Reads each key with the default that SnakePitScene.onSharedPreferenceChanged uses
    public void load(SharedPreferences prefs)
    {
        displayBackground = prefs.getBoolean("DisplayBackground", true);
        darkenBackground  = prefs.getBoolean("DarkenBakcground", false);
        lightEnabled      = prefs.getBoolean("LightEnabled", false);
        transformTime     = prefs.getInt("TransformTime", 0);
        // When nothing is stored, five of the six snake slots are used.
        snakeCount        = prefs.getInt("SnakeCount", 5);

        for (int x = 0; x < 6; ++x)
        {
            // Keys are numbered from one, so slot 0 reads "Color1". Each slot's default color is
            // its own index, giving 0 to 5.
            snakeColors[x]   = prefs.getInt("Color" + (x + 1), x);
            snakeRandoms[x]  = prefs.getBoolean("Random" + (x + 1), false);
            snakeSpeeds[x]   = prefs.getInt("Speed" + (x + 1), 3);
            snakeTorsions[x] = prefs.getInt("Torsion" + (x + 1), 3);
        }
    }
}
