package com.melnonor.free.snakepit3dlivewallpaper.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class TextureLoader
{
	
	public static int loadTexture(GL10 gl, Context context, String name, boolean mipmap)
	{
		// Create a texture
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);

		// Attempt to load the bitmap
		Bitmap bitmap = null;
		try
		{
			InputStream is = context.getAssets().open(name);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(IOException e)
		{
			gl.glDeleteTextures(1, textures, 0);
			return 0;
		}

		// If the bitmap was null delete our texture and return 0
		if(bitmap == null)
		{
			gl.glDeleteTextures(1, textures, 0);
			return 0;
		}

		// Bind the texture so we can work with it
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		// If we are loading mip-maps do so here
		if(mipmap)
		{
			// Filter correctly when minimised and magnified
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR_MIPMAP_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);

			// Don't wrap the texture if we scroll past the edge
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);

			MipmapHelper.generateMipmaps(gl, bitmap);
		}
		else
		{
			// Filter correctly when minimised and magnified
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);

			// Don't wrap the texture if we scroll past the edge
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL10.GL_CLAMP_TO_EDGE);

			// Generate the texture
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}

		// Recycle the bitmap
		bitmap.recycle();

		// Return the texture name
		return textures[0];
	}

}
