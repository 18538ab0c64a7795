/*
 * Draws one GL line segment from two vertices kept in a direct native-order float buffer, with a
 * matching buffer of RGBA colours per vertex. setColorAlpha fills the colour buffer from the app
 * theme colour and the given alpha, and draw binds both buffers and draws at the stored width.
 */
package com.sysatra.lithiumplayer.views.background;

import android.graphics.Color;

import com.sysatra.lithiumplayer.AppSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LineShape {
	protected float lineWidth = 10;
	protected int color = 0;
	protected float alpha = 1;
	/**
	 * Two xyz points of 3 floats each; draw counts vertices as length / 3.
	 */
	protected float lineVertices[] = {  
			-1, -1, 0,
			 1,  1, 0 
	};
	/**
	 * RGBA per vertex; the loop in setColorAlpha rewrites them 8 floats, or two vertices, at a
	 * time.
	 */
	protected float lineColors[] = {  
			1, 1, 0, alpha, 
			1, 1, 0, alpha 
	};

	protected FloatBuffer vertexBuffer;  
	protected FloatBuffer colorBuffer;
	
	public LineShape(int color) {
		// Direct native-order buffers at 4 bytes per float, the layout glVertexPointer reads.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(lineVertices.length * 4);  
		byteBuffer.order(ByteOrder.nativeOrder());  
		vertexBuffer = byteBuffer.asFloatBuffer();  
		vertexBuffer.put(lineVertices);  
		vertexBuffer.position(0);  
		
        ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(lineColors.length * 4);  
        colorByteBuffer.order(ByteOrder.nativeOrder());  
        colorBuffer = colorByteBuffer.asFloatBuffer();  
        colorBuffer.put(lineColors);  
        colorBuffer.position(0); 
        
        // Must follow the buffer setup because it writes into colorBuffer; since color starts at
        // 0, passing 0 leaves the initial yellow colours.
        setColor(color);
	}

	
	public void draw(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);  
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);  
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Line width is GL state, so it is set again before each draw.
        gl.glLineWidth(lineWidth);
        gl.glDrawArrays(GL10.GL_LINES, 0, lineVertices.length / 3);  
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	
	public void setColor(int newColor) {
		setColorAlpha(newColor, Color.alpha(newColor) / 255.0f);
	}

	public void setColorAlpha(int newColor, float newAlpha) {
		// Compares newColor, not the theme colour, so a theme change alone with an unchanged
		// newColor does not recolour the line.
		if (color != newColor) {
			// the line is always tinted with the current theme colour
			float red = Color.red(AppSettings.getInstance().getThemeColor()) / 255.0f;
			float green = Color.green(AppSettings.getInstance().getThemeColor()) / 255.0f;
			float blue = Color.blue(AppSettings.getInstance().getThemeColor()) / 255.0f;
		
			// With 8 floats this runs once, giving both vertices the theme RGB and newAlpha.
			for (int i=0; i<lineColors.length >> 3; i++) {
				int offset = i << 3;
				lineColors[offset + 4] = lineColors[offset + 0] = red;
				lineColors[offset + 5] = lineColors[offset + 1] = green;
				lineColors[offset + 6] = lineColors[offset + 2] = blue;
				lineColors[offset + 7] = lineColors[offset + 3] = newAlpha;
			}
			
			synchronized(colorBuffer) {
				colorBuffer.clear();
				colorBuffer.put(lineColors);
				colorBuffer.position(0);
			}

			color = newColor;
			alpha = newAlpha;
		}
	}

	
	public void setLineWidth(float newWidth) {
		lineWidth = newWidth;
	}


}
