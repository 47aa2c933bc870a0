/*
 * Defines a one-method contract for objects that render themselves through an OpenGL ES GL10
 * context.
 */
package com.melnonor.free.snakepit3dlivewallpaper.gfx;

import javax.microedition.khronos.opengles.GL10;

public interface Drawable
{
	public void draw(GL10 gl);
}
