/*
 * Checks the gfx classes on their own against a GL that records every call: Mesh parsing of a p3d
 * stream built in memory, the layout of its buffer upload, texture loading, mipmap level sizes and
 * the offsets a TextureScroller applies. Each test reads back StandInGL's calls by name and in
 * order, so the assertions pin both which calls happen and their arguments. JUnit makes a new
 * instance per test, so each test gets a new recorder whose generated names start again at 1.
 */
package com.melnonor.free.snakepit3dlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.melnonor.free.snakepit3dlivewallpaper.gfx.Mesh;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.MipmapHelper;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.TextureLoader;
import com.melnonor.free.snakepit3dlivewallpaper.gfx.TextureScroller;

import device.StandInGL;
import device.StandInGLUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/** The rules of the gfx parts that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GfxTest
{
    /**
     * The generated texture and buffer names count up from 1; the expected texture names below
     * rely on that.
     */
    private final StandInGL device = new StandInGL();

    /** A p3d of the given markers and flags; 3 vertices, 1 normal and 2 colours, shared by 3 unique vertices. */
    private static ByteArrayInputStream p3d(int marker, int flags) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(marker);
        // A fixed word after the marker; only the marker and the flags change between tests.
        out.writeInt(0xD3D3D3D3);
        out.writeInt(flags);
        // Three positions from the floats 0 to 8, so position n is (3n, 3n+1, 3n+2).
        out.writeInt(3);
        for (int i = 0; i < 9; ++i)
            out.writeFloat(i);
        out.writeInt(1);
        for (float f : new float[] { 0, 0, 1 })
            out.writeFloat(f);
        out.writeInt(2);
        for (float f : new float[] { 1, 0, 0, 0, 1, 0 })
            out.writeFloat(f);
        // Three unique vertices, each a triple of shorts; positions run backwards 2, 1, 0 and
        // colours go 0, 1, 0, so the first unique vertex is position (6, 7, 8) with colour (1, 0,
        // 0).
        out.writeInt(3);
        for (int i = 0; i < 3; ++i)
        {
            out.writeShort(2 - i); // vertex
            out.writeShort(0);     // normal
            out.writeShort(i % 2); // colour
        }
        // One triangle that takes the unique vertices in order.
        out.writeInt(3);
        for (int i = 0; i < 3; ++i)
            out.writeShort(i);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void meshReadsAP3dIntoBuffersAndUploadsThem() throws IOException
    {
        Mesh mesh = new Mesh(p3d(0xDEADFACE, 1 | 4 | 8));
        // Sizes are bytes for the three unique vertices: 3 × 3 floats × 4 = 36 for positions and
        // normals, and 3 × 4 floats × 4 = 48 for colours, which gain an alpha of 1.
        assertEquals(36, mesh.vertexSize);
        assertEquals(36, mesh.normalSize);
        assertEquals(48, mesh.colorSize);
        assertEquals(3, mesh.indexCount);
        // 6 because the first unique vertex points at position 2.
        assertEquals(6f, mesh.vertexBuffer.get(0), 0f);
        float[] colors = new float[12];
        mesh.colorBuffer.get(colors);
        assertArrayEquals(new float[] { 1, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1 }, colors, 0f);

        mesh.uploadBuffers(device.gl);
        // A single buffer of 36 + 36 + 48 = 120 bytes is allocated with no data and then filled by
        // three sub-uploads; the third offset of 72 puts the 48-byte colours after the two 36-byte
        // arrays.
        assertArrayEquals(new Object[] { GL11.GL_ARRAY_BUFFER, 120, null, GL11.GL_STATIC_DRAW },
                device.named("glBufferData").get(0).args);
        assertEquals(List.of(0, 36, 72),
                device.named("glBufferSubData").stream().map(c -> c.args[1]).collect(Collectors.toList()));
    }

    @Test
    public void meshRefusesABadMarkerAndAMeshWithoutVertices()
    {
        // The first stream has flag 1 but a wrong marker; the second has the right marker but no
        // flag 1, the case the test's name calls a mesh without vertices.
        assertThrows(IOException.class, () -> new Mesh(p3d(0xCAFEBABE, 1)));
        assertThrows(IOException.class, () -> new Mesh(p3d(0xDEADFACE, 4 | 8)));
    }

    @Test
    public void textureLoaderAnswersZeroForAMissingAssetAndLoadsWithoutMipmaps()
    {
        // The missing asset still took name 1 from glGenTextures and deleted it, which is why the
        // next load gets name 2.
        assertEquals(0, TextureLoader.loadTexture(device.gl, RuntimeEnvironment.getApplication(), "none.png", true));
        assertEquals(1, device.named("glDeleteTextures").size());

        int name = TextureLoader.loadTexture(device.gl, RuntimeEnvironment.getApplication(), "grasstex.png", false);
        assertEquals(2, name);
        // Without mipmaps the first filter set is the minification filter, plain GL_LINEAR, given
        // as a float as glTexParameterf takes it.
        assertArrayEquals(new Object[] { GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, (float) GL10.GL_LINEAR },
                device.named("glTexParameterf").get(0).args);
    }

    @Test
    public void mipmapsOfAnUnequalTextureRunDownToOneByOne()
    {
        // uploads is static and outlives each test, so it is emptied first.
        StandInGLUtils.uploads.clear();
        MipmapHelper.generateMipmaps(device.gl, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        // Each level halves both sides but never goes below 1: 4x2, then 2x1, then the height
        // stays 1 while the width reaches 1.
        assertEquals(List.of("0:4x2", "1:2x1", "2:1x1"), StandInGLUtils.uploads);
    }

    @Test
    public void textureScrollerAdvancesAndWrapsItsOffsets()
    {
        int[] drawn = { 0 };
        // The lambda only counts how often the scroller draws its content.
        TextureScroller scroller = new TextureScroller(gl -> drawn[0]++, 4, 3, 0f, 1f, 2, 1, 0f, -1f);
        for (int i = 0; i < 3; ++i)
            scroller.draw(device.gl);

        assertEquals(3, drawn[0]);
        // The x and y of each glTranslatef in draw order: x falls by 0.25 per draw, y goes to
        // -0.5, and both are 0 again on the third draw.
        assertEquals(List.of(List.of(0.5f, 0f), List.of(0.25f, -0.5f), List.of(0f, 0f)),
                device.named("glTranslatef").stream().map(c -> List.of(c.args[0], c.args[1]))
                        .collect(Collectors.toList()));
    }
}
