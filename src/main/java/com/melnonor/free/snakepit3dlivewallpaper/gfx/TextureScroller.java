/*
 * Wraps another Drawable and shifts the texture matrix before each draw, so the target's texture
 * steps through evenly spaced offsets. Each axis has its own count, step and range. Each draw
 * moves the index on by step modulo count, and the offset is min + range * index / count. The
 * texture matrix is translated before the target draws and set back to identity after, and the
 * mode is left at MODELVIEW.
 */
package com.melnonor.free.snakepit3dlivewallpaper.gfx;

import javax.microedition.khronos.opengles.GL10;

public class TextureScroller
  implements Drawable
{
  private Drawable target;
  private int indexX;
  private int indexY;
  private int countX;
  private int countY;
  private int stepX;
  private int stepY;
  private float minX;
  private float minY;
  private float maxX;
  private float maxY;
  private float rangeX;
  private float rangeY;
  private float offsetX;
  private float offsetY;

  public TextureScroller()
  {
    this(null);
  }

  public TextureScroller(Drawable target)
  {
    // Count 1, step 0 and an empty range keep both offsets at 0, so the target draws unshifted.
    this(target, 1, 0, 0.0F, 0.0F, 1, 0, 0.0F, 0.0F);
  }

  public TextureScroller(Drawable target, int countX, int stepX, float minX, float maxX, int countY, int stepY, float minY, float maxY)
  {
    this.target = target;
    setHorizontal(countX, stepX, minX, maxX);
    setVertical(countY, stepY, minY, maxY);
  }

  private void advance()
  {
    advanceX();
    advanceY();
  }

  /**
   * With count 4, step 1, min 0 and max 1, the index goes 1, 2, 3, 0 and the offset 0.25, 0.5,
   * 0.75, 0. The count must be positive for the wrap loop to end.
   */
  private void advanceX()
  {
    this.indexX += this.stepX;
    while (this.indexX >= this.countX)
      this.indexX -= this.countX;
    this.offsetX = (this.rangeX * this.indexX / this.countX + this.minX);
  }

  private void advanceY()
  {
    this.indexY += this.stepY;
    while (this.indexY >= this.countY)
      this.indexY -= this.countY;
    this.offsetY = (this.rangeY * this.indexY / this.countY + this.minY);
  }

  public TextureScroller copy()
  {
    // The default constructor already initializes both axes. copyTo then overwrites every field,
    // including the current indices and offsets.
    TextureScroller scroller = new TextureScroller();
    copyTo(scroller);
    return scroller;
  }

  public void copyTo(TextureScroller other)
  {
    other.target = this.target;
    other.countX = this.countX;
    other.stepX = this.stepX;
    other.minX = this.minX;
    other.maxX = this.maxX;
    other.countY = this.countY;
    other.stepY = this.stepY;
    other.minY = this.minY;
    other.maxY = this.maxY;
    other.offsetX = this.offsetX;
    other.offsetY = this.offsetY;
    other.rangeX = this.rangeX;
    other.rangeY = this.rangeY;
    other.indexX = this.indexX;
    other.indexY = this.indexY;
  }

  public void setHorizontal(int count, int step, float min, float max)
  {
    this.countX = count;
    this.stepX = step;
    this.minX = min;
    this.maxX = max;
    this.rangeX = (this.maxX - this.minX);
    // Starting at 0 and advancing at once means the first offset already uses index step, not 0.
    this.indexX = 0;
    advanceX();
  }

  public void setVertical(int count, int step, float min, float max)
  {
    this.countY = count;
    this.stepY = step;
    this.minY = min;
    this.maxY = max;
    this.rangeY = (this.maxY - this.minY);
    this.indexY = 0;
    advanceY();
  }

  @Override
  public void draw(GL10 gl)
  {
    // Advancing first means every draw, the first one included, uses a new offset.
    advance();
    // Shift the texture matrix, draw the target, then reset the texture matrix
    gl.glMatrixMode(GL10.GL_TEXTURE);
    // The translation is multiplied onto the current texture matrix, which is reset to identity
    // after the target draws.
    gl.glTranslatef(this.offsetX, this.offsetY, 0.0F);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    this.target.draw(gl);
    gl.glMatrixMode(GL10.GL_TEXTURE);
    gl.glLoadIdentity();
    gl.glMatrixMode(GL10.GL_MODELVIEW);
  }
}
