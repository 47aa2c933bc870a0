package com.melnonor.free.snakepit3dlivewallpaper.gfx;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class MipmapHelper
{
	
	/**
	 * Uploads every mip level into the texture bound by the caller, halving each side and clamping
	 * at 1. Example 8x2: levels 8x2, 4x1, 2x1, 1x1. Recycles the passed bitmap, so the caller must
	 * not use it afterwards.
	 */
	public static void generateMipmaps(GL10 gl, Bitmap bitmap)
	{
		// Set the level parameter
		int level = 0;

		int width;
		int height;

		// Loop while either dimension of the next level is at least 1 pixel
		do
		{
			// Generate the texture
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);

			// Increase the level
			level++;

			// Halve the width and height of the current bitmap
			width = bitmap.getWidth() >> 1;
			height = bitmap.getHeight() >> 1;

			// Only scale down if either dimension is greater than zero,
			// keeping the other at 1 pixel
			if(width > 0 || height > 0)
			{
				// Create a temporary bitmap to hold the scaled down version
				// of the previous level
				Bitmap temp = Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), false);

				// Recycle the previous bitmap
				bitmap.recycle();

				// Use the temporary bitmap in the next level
				bitmap = temp;
			}
		}
		while(width >= 1 || height >= 1);

		// Recycle the bitmap
		bitmap.recycle();
	}

}
