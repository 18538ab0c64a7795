package com.sysatra.lithiumplayer.views.background;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;

import com.sysatra.lithiumplayer.AppSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL primitive for rendering a quad with a flat colour or a gradient.
 */
public class ColoredQuad {
	/**
	 * -1 is opaque white as an ARGB int, so setColor with white on a fresh quad finds it cached
	 * and keeps the default colours.
	 */
	private int                    cachedColor = -1;

	/**
	 * Triangle strip order: two bottom corners, then two top corners.
	 */
	private float[]			       vertices          = {
			-1.0f, -1.0f,  0.0f,
			1.0f, -1.0f,  0.0f,
			-1.0f,  1.0f,  0.0f,
			1.0f,  1.0f,  0.0f,
	};

	/**
	 * RGBA per vertex in strip order; indices 0 and 8 share vertex 0 and 2 on the left edge, 4 and
	 * 12 share the right edge.
	 */
	private float[]                colors            = {
			0,0,0,1,
			0,0,0,1,
			0,0,1,0.6f,
			1,0,1,0.6f,
	};

	private FloatBuffer            vertexBuffer;
	private FloatBuffer            colorBuffer;
	// gradient position from 0 to 1
	private float                  position;
	// added to each colour channel
	private int                    brightness;
	// weight of the base colour at the current position
	private float                  blend;
	private float                  red, green, blue;

	public ColoredQuad() {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(colors.length * 4);
		colorByteBuffer.order(ByteOrder.nativeOrder());
		colorBuffer = colorByteBuffer.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);
	}


	/**
	 * Pixel coordinates covering 0..width and 0..height.
	 */
	public ColoredQuad(int width, int height) {
		this();
		vertices = new float[] {
				0, height,  0.0f,
				width, height,  0.0f,
				0, 0,  0.0f,
				width, 0,  0.0f,
		};

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	/**
	 * Parameters come in left, top, bottom, right order.
	 */
	public ColoredQuad(int left, int top, int bottom, int right) {
		this();
		vertices = new float[] {
				left, bottom,  0.0f,
				right, bottom,  0.0f,
				left, top,  0.0f,
				right, top,  0.0f,
		};

		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	public void draw(GL10 gl) {
		// rebuild the gradient when the theme colour has changed
		if (cachedColor != AppSettings.getInstance().getThemeColor()) {
			setGradient(AppSettings.getInstance().getThemeColor(), position, brightness);
		}

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}


	/**
	 * Fills the colour buffer with a gradient for the given position.
	 *
	 * @param newColor base colour of the gradient
	 * @param position the position, from 0 to 1
	 * @param newBrightness value added to each colour channel; above 0 it also sets the opacity of the first two corners
	 */
	public void setGradient(int newColor, float position, int newBrightness) {
		cachedColor = newColor;
		this.position = position;
		this.brightness = newBrightness;

		// Weight of the rotated channels mixed into the gradient side.
		float   rotatedWeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 0.7f : 0.5f;

		// 1 at the centre, 0 at either end; 0.25 gives 0.5.
		blend = 1 - 2 * (Math.abs(position - 0.5f));
		// Brightness is added before clamping; a channel of 250 plus 15 clamps to 1.0.
		red   = Math.min(1.0f, (Color.red(newColor)   + brightness) / 255.0f);
		green = Math.min(1.0f, (Color.green(newColor) + brightness) / 255.0f);
		blue  = Math.min(1.0f, (Color.blue(newColor)  + brightness) / 255.0f);

		// away from the centre, one side is blended toward the colour with rotated channels
		if (position == 0.5) {
			colors[0] = colors[8] =  red;
			colors[1]= colors[9] =   green;
			colors[2]= colors[10] =  blue;
			colors[4] = colors[12] = red;
			colors[5]= colors[13] =  green;
			colors[6]= colors[14] =  blue;

		} else if (position < 0.5) {
			// At position 0 blend is 0, so the left red becomes green times rotatedWeight; the right
			// edge keeps the base colour.
			colors[0] = colors[8]   =  red * blend + (1 - blend) * green * rotatedWeight;
			colors[1] = colors[9]   =  green * blend + (1 - blend) * blue * rotatedWeight;
			colors[2] = colors[10]  =  blue * blend + rotatedWeight * ((1 - blend) * red);
			colors[4] = colors[12]  =  red;
			colors[5] = colors[13]  =  green;
			colors[6] = colors[14]  =  blue;

		} else {
			colors[0] = colors[8]   =  red;
			colors[1] = colors[9]   =  green;
			colors[2] = colors[10]  =  blue;
			colors[4] = colors[12]  =  red * blend + (1 - blend) * blue * rotatedWeight;
			colors[5] = colors[13]  =  green * blend + (1 - blend) * red * rotatedWeight;
			colors[6] = colors[14]  =  blue * blend + rotatedWeight * ((1 - blend) * green);
		}


		// Only the first two vertices get this alpha; at brightness equal to visualScale it equals
		// effectStrength. The other two stay at 0.6.
		if (brightness > 0) {
			// opacity scales with the brightness boost
			colors[3] = colors[7] = AppSettings.getInstance().effectStrength * brightness / GLBackgroundView.visualScale;
		} else {
			colors[7] = colors[3] = 0;
			colors[11] = colors[15] = 0.6f;
		}

		// The whole buffer is rewritten from index 0 and rewound for the next draw.
		synchronized(colorBuffer) {
			colorBuffer.clear();
			colorBuffer.put(colors);
			colorBuffer.position(0);
		}
	}


	/**
	 * Sets up a solid colour quad.
	 */
	public void setColor(int newColor) {
		// Alphas are left as they are; only RGB changes.
		if (cachedColor != newColor) {
			cachedColor = newColor;

			float red = Color.red(newColor) / 255.0f;
			float green = Color.green(newColor) / 255.0f;
			float blue = Color.blue(newColor) / 255.0f;

			colors[0]= colors[8]   =  red;
			colors[1]= colors[9]   =  green;
			colors[2]= colors[10]  =  blue;
			colors[4]= colors[12]  =  red;
			colors[5]= colors[13]  =  green;
			colors[6]= colors[14]  =  blue;

			synchronized(colorBuffer) {
				colorBuffer.clear();
				colorBuffer.put(colors);
				colorBuffer.position(0);
			}
		}
	}

	public void setRect(RectF location) {
		if (location != null) {
			// A null location is ignored; only x and y change, z stays 0.
			vertices[0] = location.left;
			vertices[1] = location.bottom;

			vertices[3] = location.right;
			vertices[4] = location.bottom;

			vertices[6] = location.left;
			vertices[7] = location.top;

			vertices[9] = location.right;
			vertices[10] = location.top;

			synchronized (vertexBuffer) {
				vertexBuffer.clear();
				vertexBuffer.put(vertices);
				vertexBuffer.position(0);
			}
		}
	}

}
