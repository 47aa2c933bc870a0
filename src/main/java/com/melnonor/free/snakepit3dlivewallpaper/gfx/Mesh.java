/*
 * Parses a binary mesh stream into native-order direct buffers and draws it as indexed triangles
 * through OpenGL ES. The stream starts with two marker ints and a flags int, and then holds raw
 * attribute arrays. For files without the 0x10 flag it also holds one index tuple per unique
 * vertex and a triangle index list. After load, uploadBuffers can move the data into two GL11
 * buffer objects. The static current is shared by all meshes, so draw only resets pointers, client
 * state and material when a different mesh was drawn last. The call order is constructor, then
 * load (unless the constructor already did it), then an optional uploadBuffers, then draw.
 */
package com.melnonor.free.snakepit3dlivewallpaper.gfx;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Mesh implements Drawable
{
	/**
	 * The defaults are copied into each instance's own arrays by restoreDefaults, which reset
	 * calls from every constructor, so the values in the initializers below are always
	 * overwritten.
	 */
	private static float[] defaultAmbient = { 0.5f, 0.5f, 0.5f, 1 };
	private static float[] defaultDiffuse = { 0, 0, 0, 1 };
	private static float[] defaultSpecular = { 0, 0, 0, 0 };
	private static float defaultShininess = 10;

	private float[]	ambient			= { 1f, 1f, 1f, 1f };
	private float[]	diffuse			= { 1f, 1f, 1f, 1f };
	private float[]	specular		= { 1f, 1f, 1f, 1f };
	private float	shininess		= 128;

	// We keep a reference to the currently bound mesh to preserve state between
	// drawables.
	public static Mesh current		= null;

	/**
	 * Makes load idempotent: once true, load returns at once.
	 */
	public boolean loaded;
	/**
	 * Stays open between the header read in the constructor and the body read in load, and is
	 * closed and set to null when load finishes.
	 */
	private DataInputStream input;

	/**
	 * Filled only for files with the 0x10 flag, which stop after the raw arrays and build no GL
	 * buffers.
	 */
	public float[] vertices;
	public int vertexCount;
	public FloatBuffer vertexBuffer;
	public FloatBuffer texCoordBuffer;
	public FloatBuffer normalBuffer;
	public FloatBuffer colorBuffer;
	public ShortBuffer indexBuffer;
	public int indexCount;

	public boolean buffered;
	/**
	 * Index 0 names the array buffer holding every attribute, and index 1 names the element
	 * buffer.
	 */
	public int[] bufferIds;
	/**
	 * Byte sizes set by load and summed by uploadBuffers to size the array buffer.
	 */
	public int vertexSize;
	public int texCoordSize;
	public int normalSize;
	public int colorSize;

	public int flags;
	public boolean indexed;
	public boolean hasVertices;
	public boolean hasTexCoords;
	public boolean hasNormals;
	public boolean hasColors;

	/**
	 * Unlike hasColors (a per-vertex color array from the file), this is a single constant color
	 * from setColor, applied with glColor4f just before every draw call.
	 */
	private boolean hasColor;
	private float colorR;
	private float colorG;
	private float colorB;
	private float colorA;

	/**
	 * Byte offsets into the shared array buffer, assigned by uploadBuffers and passed as pointers
	 * in the buffered draw path.
	 */
	public int vertexOffset;
	public int texCoordOffset;
	public int normalOffset;
	public int colorOffset;

	public Mesh()
	{
		reset();
	}

	public Mesh(Context context, String filename) throws IOException
	{
		this(context.getAssets().open(filename));
	}

	public Mesh(InputStream stream) throws IOException
	{
		this(stream, true);
	}

	/**
	 * With load false, only the header is read and the stream stays open until load is called.
	 */
	public Mesh(InputStream stream, boolean load) throws IOException
	{
		reset();

		input = new DataInputStream(stream);

		// DataInputStream reads big-endian, so the markers must appear in that byte order in the
		// file.
		int marker1 = input.readInt();
		int marker2 = input.readInt();
		if (marker1 != 0xDEADFACE || marker2 != 0xD3D3D3D3)
			throw new IOException("Bad file format");

		// Bit 0x01 means positions, 0x02 texture coordinates, 0x04 normals, 0x08 colors and 0x10
		// the short indexed form.
		flags = input.readInt();
		hasVertices = (flags & 0x01) != 0;
		hasTexCoords = (flags & 0x02) != 0;
		hasNormals = (flags & 0x04) != 0;
		hasColors = (flags & 0x08) != 0;
		indexed = (flags & 0x10) != 0;
		
		if((!hasVertices))
			throw new IOException("No Vertex !!");

		if (load)
			load();

	}

	private void applyMaterial(GL10 gl)
	{
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambient, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, diffuse, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, specular, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, shininess);
	}

	protected void reset()
	{
		loaded = false;

		vertexBuffer = null;
		texCoordBuffer = null;
		normalBuffer = null;
		colorBuffer = null;
		indexBuffer = null;
		vertexCount = 0;
		indexCount = 0;

		buffered = false;
		bufferIds = null;

		vertexSize = 0;
		texCoordSize = 0;
		normalSize = 0;
		colorSize = 0;

		flags = 0;
		indexed = false;
		hasVertices = false;
		hasTexCoords = false;
		hasNormals = false;
		hasColors = false;

		restoreDefaults();
	}

	/**
	 * Needs a finished load that built the client buffers. The attributes are packed back to back
	 * in one array buffer in a fixed order. For example, 100 unique vertices with positions and
	 * texture coordinates give positions 1200 bytes at offset 0 and texture coordinates 800 bytes
	 * at offset 1200, 2000 bytes in all.
	 */
	public void uploadBuffers(GL10 gl)
	{
		// Bail if we're already buffered, or if buffer objects are unavailable
		if (buffered || gl == null || !(gl instanceof GL11))
			return;

		GL11 gl11 = (GL11) gl;

		// Set before uploading, so a second call returns at once.
		buffered = true;
		bufferIds = new int[2];
		gl11.glGenBuffers(2, bufferIds, 0);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
		// Allocates the whole store with no data, then glBufferSubData fills each attribute's
		// range.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexSize + texCoordSize + normalSize + colorSize, null,
				GL11.GL_STATIC_DRAW);

		int currentOffset = 0;

		if (hasVertices)
		{
			int size = 4 * vertexBuffer.capacity();
			vertexOffset = currentOffset;
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, vertexOffset, size, vertexBuffer);
			// The client-side buffer is dropped after upload, so from here on draw must use the
			// buffered path.
			vertexBuffer = null;
			currentOffset += size;
		}

		if (hasTexCoords)
		{
			int size = 4 * texCoordBuffer.capacity();
			texCoordOffset = currentOffset;
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, texCoordOffset, size, texCoordBuffer);
			texCoordBuffer = null;
			currentOffset += size;
		}

		if (hasNormals)
		{
			int size = 4 * normalBuffer.capacity();
			normalOffset = currentOffset;
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, normalOffset, size, normalBuffer);
			normalBuffer = null;
			currentOffset += size;
		}

		if (hasColors)
		{
			int size = 4 * colorBuffer.capacity();
			colorOffset = currentOffset;
			gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, colorOffset, size, colorBuffer);
			colorBuffer = null;
			currentOffset += size;
		}

		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, 2 * indexBuffer.capacity(), indexBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

		indexBuffer = null;
	}

	public void setColor(boolean enable, float r, float g, float b, float a)
	{
		hasColor = enable;
		colorR = r;
		colorG = g;
		colorB = b;
		colorA = a;
	}

	/**
	 * Reads the stream in a fixed order: each present attribute as a count followed by count
	 * tuples of floats, then the unique vertex tuples, then the triangle indices.
	 */
	public void load() throws IOException
	{
		if (loaded)
			return;

		float vertices[] = null;
		float texCoords[] = null;
		float normals[] = null;
		float colors[] = null;

		// If we have vertices then read 'em
		if (hasVertices)
		{
			int vertexCount = input.readInt();
			// The count is in tuples, so 10 positions mean 30 floats.
			int size = vertexCount * 3;

			if (indexed)
			{
				// If we have indices then these arrays don't need to be direct
				// buffers
				this.vertexCount = size / 3;
				this.vertices = new float[size];
				for (int i = 0; i < size; ++i)
					this.vertices[i] = input.readFloat();
			}
			else
			{
				vertices = new float[size];
				for (int i = 0; i < size; ++i)
					vertices[i] = input.readFloat();
			}

		}

		// If we have tex-coords then read 'em
		if (hasTexCoords)
		{
			int texCoordCount = input.readInt();
			int size = texCoordCount * 2;

			texCoords = new float[size];
			for (int i = 0; i < size; ++i)
				texCoords[i] = input.readFloat();
		}

		// If we have normals then read 'em
		if (hasNormals)
		{
			int normalCount = input.readInt();
			int size = normalCount * 3;

			normals = new float[size];
			for (int i = 0; i < size; ++i)
				normals[i] = input.readFloat();
		}

		// If we have colors then read 'em
		if (hasColors)
		{
			int colorCount = input.readInt();
			// Colors are stored as RGB triples in the file. They are widened to RGBA when the
			// unique vertices are built.
			int size = colorCount * 3;

			colors = new float[size];
			for (int i = 0; i < size; ++i)
				colors[i] = input.readFloat();
		}

		// Files with the 0x10 flag end after the raw arrays, with no unique vertices or index
		// list.
		if(indexed)
		{
			input.close();
			loaded=true;
			input=null;
			return;			
		}
		
		// Read the unique vertex count
		int uniqueCount = input.readInt();

		// Now create the buffers and read the data
		if (hasVertices)
		{
			// Four bytes per float. Native byte order is what GL expects from a direct buffer.
			ByteBuffer buf = ByteBuffer.allocateDirect(uniqueCount * 3 * 4);
			buf.order(ByteOrder.nativeOrder());
			vertexBuffer = buf.asFloatBuffer();
		}

		if (hasTexCoords)
		{
			ByteBuffer buf = ByteBuffer.allocateDirect(uniqueCount * 2 * 4);
			buf.order(ByteOrder.nativeOrder());
			texCoordBuffer = buf.asFloatBuffer();
		}

		if (hasNormals)
		{
			ByteBuffer buf = ByteBuffer.allocateDirect(uniqueCount * 3 * 4);
			buf.order(ByteOrder.nativeOrder());
			normalBuffer = buf.asFloatBuffer();
		}

		if (hasColors)
		{
			// Four floats per color, because each RGB triple gains an alpha of 1 below.
			ByteBuffer buf = ByteBuffer.allocateDirect(uniqueCount * 4 * 4);
			buf.order(ByteOrder.nativeOrder());
			colorBuffer = buf.asFloatBuffer();
		}

		// For each unique vertex, one short per present attribute, in the order position,
		// texcoord, normal, color, picks a tuple from the raw arrays. For example, a position
		// index of 5 copies floats 15 to 17.
		for (int i = 0; i < uniqueCount; ++i)
		{
			if (hasVertices)
			{
				int index = input.readShort();
				vertexBuffer.put(vertices, index * 3, 3);
			}

			if (hasTexCoords)
			{
				int index = input.readShort();
				texCoordBuffer.put(texCoords, index * 2, 2);
			}

			if (hasNormals)
			{
				int index = input.readShort();
				normalBuffer.put(normals, index * 3, 3);
			}

			if (hasColors)
			{
				int index = input.readShort();
				colorBuffer.put(colors, index * 3, 3);
				// Alpha is fixed at 1, so a color array is drawn opaque unless something else
				// changes it.
				colorBuffer.put(1);
			}

		}

		// put advanced the position, so it is rewound to make GL read from the first element.
		if (hasVertices)
		{
			vertexBuffer.position(0);
			vertexSize = vertexBuffer.capacity() * 4;
		}

		if (hasTexCoords)
		{
			texCoordBuffer.position(0);
			texCoordSize = texCoordBuffer.capacity() * 4;
		}

		if (hasNormals)
		{
			normalBuffer.position(0);
			normalSize = normalBuffer.capacity() * 4;
		}

		if (hasColors)
		{
			colorBuffer.position(0);
			colorSize = colorBuffer.capacity() * 4;
		}

		// Triangle indices are 16-bit, matching GL_UNSIGNED_SHORT in draw.
		int indexCount = input.readInt();

		ByteBuffer buf = ByteBuffer.allocateDirect(indexCount * 2);
		buf.order(ByteOrder.nativeOrder());
		indexBuffer = buf.asShortBuffer();
		for (int i = 0; i < indexCount; ++i)
			indexBuffer.put(input.readShort());

		indexBuffer.position(0);
		this.indexCount = indexCount;

		input.close();
		loaded = true;
		input = null;
	}

	/**
	 * If this mesh was also drawn last, the pointers, client state and material are still in
	 * place, so only the constant color and the draw call are issued.
	 */
	@Override
	public void draw(GL10 gl)
	{
		if (current == this)
		{
			if (hasColor)
			{
				gl.glColor4f(colorR, colorG, colorB, colorA);
			}

			if (buffered && gl instanceof GL11)
			{
				GL11 gl11 = (GL11) gl;

				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
				gl11.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
			else
				gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
		else
		{
			// Recorded before the state setup, so the next draw of this mesh takes the short path.
			current = this;

			if (buffered && gl instanceof GL11)
			{
				// If we're buffered point the arrays at offsets in the buffer objects
				GL11 gl11 = (GL11) gl;

				// Pointer calls made while an array buffer is bound take their last argument as a
				// byte offset into it, not as an address.
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);

				if (hasVertices)
				{
					gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexOffset);
					gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				}
				else
					gl11.glDisable(GL10.GL_VERTEX_ARRAY);

				if (hasTexCoords)
				{
					gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordOffset);
					gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl11.glEnable(GL10.GL_TEXTURE_2D);
				}
				else
				{
					gl11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl11.glDisable(GL10.GL_TEXTURE_2D);
				}

				if (hasNormals)
				{
					gl11.glNormalPointer(GL10.GL_FLOAT, 0, normalOffset);
					gl11.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				}
				else
					gl11.glDisableClientState(GL10.GL_NORMAL_ARRAY);

				if (hasColors)
				{
					gl11.glColorPointer(4, GL10.GL_FLOAT, 0, colorOffset);
					gl11.glEnableClientState(GL10.GL_COLOR_ARRAY);
					gl11.glEnable(GL11.GL_COLOR_MATERIAL);
				}
				else
				{
					gl11.glDisableClientState(GL10.GL_COLOR_ARRAY);
					gl11.glDisable(GL11.GL_COLOR_MATERIAL);
					// With no color array, the current color is set to white and the instance
					// material is applied. The hasColor override further down comes after this, so
					// it wins.
					gl11.glColor4f(1, 1, 1, 1);

					applyMaterial(gl);
				}

				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferIds[1]);
				if (hasColor)
				{
					gl.glColor4f(colorR, colorG, colorB, colorA);
				}
				gl11.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
				// Both targets are unbound afterwards, so later client-array draws are not read as
				// offsets into this mesh's buffers.
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
			else
			{
				// We're not buffered so use client-side arrays

				if (hasVertices)
				{
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				}
				else
					gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

				if (hasTexCoords)
				{
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glEnable(GL10.GL_TEXTURE_2D);
				}
				else
				{
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}

				if (hasColors)
				{
					gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
					gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
					gl.glEnable(GL11.GL_COLOR_MATERIAL);
				}
				else
				{
					gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
					gl.glDisable(GL11.GL_COLOR_MATERIAL);
					applyMaterial(gl);
					gl.glColor4f(1, 1, 1, 1);
				}

				if (hasNormals)
				{
					gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
					gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				}
				else
					gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

				if (hasColor)
				{
					gl.glColor4f(colorR, colorG, colorB, colorA);
				}
				gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			}
		}
	}

	/**
	 * Copies into the instance arrays instead of sharing the static ones, so changing one mesh's
	 * material leaves the defaults alone.
	 */
	public void restoreDefaults()
	{
		System.arraycopy(defaultAmbient, 0, ambient, 0, defaultAmbient.length);
		System.arraycopy(defaultDiffuse, 0, diffuse, 0, defaultDiffuse.length);
		System.arraycopy(defaultSpecular, 0, specular, 0, defaultSpecular.length);
		shininess = defaultShininess;
	}
}
