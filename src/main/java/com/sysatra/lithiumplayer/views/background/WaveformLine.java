/*
 * Draws an audio waveform as one OpenGL line strip, mirrored about the horizontal middle of its
 * span. setSamples turns up to 32 samples into vertices, writing each point on the left half and
 * its mirror image on the right half into lineVertices and the direct vertexBuffer. draw then
 * hands those buffers to GL, first switching to the app's active colour if it has changed.
 */
package com.sysatra.lithiumplayer.views.background;

import com.sysatra.lithiumplayer.AppSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

public class WaveformLine extends LineShape {

	private float left;
	private float centerY;
	int index;
	float stepWidth;
	float pointX, pointY;
	private float ratio;
	private float right;
	/**
	 * Caps the vertex count, so a longer sample array uses only its first 32 values.
	 */
	private final int maxPoints = 32;
	private int pointCount;

	public WaveformLine(int color, float left, float centerY, float right) {
		super(color);

		this.left = left;
		this.centerY = centerY;
		// The color argument goes to the superclass, but the field is then replaced by the app's
		// active colour.
		this.color = AppSettings.getInstance().getActiveColor();
		this.lineWidth = 10;
		this.right = right;
	}

	public void setSamples(int[] samples) {
		synchronized (vertexBuffer) {
			if (samples != null) {
				this.pointCount = Math.min(samples.length, maxPoints);
				// The arrays only grow, since each sample needs two vertices of three floats and
				// two colours of four floats, so a later smaller call reuses the bigger arrays.
				if (this.lineVertices.length / 6 < pointCount) {
					this.lineVertices = new float[pointCount * 3 * 2];
					this.lineColors = new float[pointCount * 4 * 2];

					ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(this.lineVertices.length * 4);
					vertexByteBuffer.order(ByteOrder.nativeOrder());

					vertexBuffer = vertexByteBuffer.asFloatBuffer();
					vertexBuffer.position(0);

					ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(this.lineColors.length * 4);
					colorByteBuffer.order(ByteOrder.nativeOrder());

					colorBuffer = colorByteBuffer.asFloatBuffer();
					colorBuffer.position(0);

					// Zeroing the field first means the saved colour differs from this.color when
					// setColor runs with it.
					int color = this.color;
					this.color = 0;
					setColor(color);
				}
				 
				// The points cover only the left half of the span: with left 0, right 100 and 32
				// points, stepWidth is 1.5625 and the last point sits at x 48.4375.
				stepWidth = (right - left) / 2 / pointCount;

				for (this.index = 0; this.index < this.pointCount; this.index++) {
					ratio = (float) this.index / pointCount;
					pointX = this.left + this.index * stepWidth;
					// The offset grows linearly from zero at the left edge, so with 32 points,
					// index 16 has ratio 0.5 and a sample of 40 lifts the point by 10.
					pointY = this.centerY + samples[this.index] / 2f * ratio;

					this.lineVertices[this.index * 3] = pointX;
					this.lineVertices[this.index * 3 + 1] = pointY;
					this.lineVertices[this.index * 3 + 2] = 0;

					// Opposite vertices
					this.lineVertices[((this.pointCount * 2) - this.index - 1) * 3] = right - (pointX - left);
					// The mirror slots fill from the end backwards, so vertex i and vertex 2n-1-i
					// share a height and the strip runs from the left to the middle and back out
					// to the right.
					this.lineVertices[((this.pointCount * 2) - this.index - 1) * 3 + 1] = pointY;
					this.lineVertices[((this.pointCount * 2) - this.index - 1) * 3 + 2] = 0;
				}

                vertexBuffer.clear();
                vertexBuffer.put(lineVertices);
				// Rewinding after put makes GL read from the first float.
				vertexBuffer.position(0);
			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		if (this.color != AppSettings.getInstance().getActiveColor()) {
			this.setColor(AppSettings.getInstance().getActiveColor());
		}

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glLineWidth(this.lineWidth);
		// The vertex count comes from the array length, so every vertex stored in lineVertices is
		// drawn.
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, lineVertices.length / 3);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
