package com.render.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the renderer of an outside GL sprite library that no registry serves. It loads
 * the given drawables as textures, sets up a pixel projection (origin top left, y down), and
 * draws texture rectangles as tinted quads for its FrameDrawer.
 */
public class SpriteRenderer implements GLSurfaceView.Renderer {

    private final Context context;
    private final int[] resIds;
    private final FrameDrawer drawer;
    private final int[] textures;
    private final int[] textureWidths;
    private final int[] textureHeights;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final float[] vertices = new float[12];
    private final float[] texCoords = new float[8];
    /** The GL of the frame being drawn; drawSprite draws only during onDrawFrame. */
    private GL10 currentGl;

    public SpriteRenderer(Context context, int[] resIds, FrameDrawer drawer) {
        this.context = context.getApplicationContext();
        this.resIds = resIds;
        this.drawer = drawer;
        textures = new int[resIds.length];
        textureWidths = new int[resIds.length];
        textureHeights = new int[resIds.length];
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 1f);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        // Source rectangles are given in the pixels of the drawable, so it is not density scaled.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        gl.glGenTextures(resIds.length, textures, 0);
        for (int i = 0; i < resIds.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resIds[i], options);
            if (bitmap == null)
                continue;
            textureWidths[i] = bitmap.getWidth();
            textureHeights[i] = bitmap.getHeight();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, height, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        currentGl = gl;
        drawer.onDrawFrame(gl, this);
        currentGl = null;
    }

    /**
     * Draws the part src (in drawable pixels) of the drawable resId into dst (in screen pixels),
     * tinted with the ARGB colour. level is the texture level and is always 0.
     */
    public void drawSprite(int resId, Rect src, Rect dst, int level, int argbColor) {
        GL10 gl = currentGl;
        int index = indexOf(resId);
        if (gl == null || index < 0 || textureWidths[index] == 0)
            return;

        float u0 = src.left / (float) textureWidths[index];
        float u1 = src.right / (float) textureWidths[index];
        float v0 = src.top / (float) textureHeights[index];
        float v1 = src.bottom / (float) textureHeights[index];
        // Triangle strip: bottom left, bottom right, top left, top right.
        setQuad(dst.left, dst.bottom, dst.right, dst.top);
        texCoords[0] = u0; texCoords[1] = v1;
        texCoords[2] = u1; texCoords[3] = v1;
        texCoords[4] = u0; texCoords[5] = v0;
        texCoords[6] = u1; texCoords[7] = v0;
        texCoordBuffer.clear();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]);
        gl.glColor4f(Color.red(argbColor) / 255f, Color.green(argbColor) / 255f,
                Color.blue(argbColor) / 255f, Color.alpha(argbColor) / 255f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    private void setQuad(float left, float bottom, float right, float top) {
        vertices[0] = left;  vertices[1] = bottom;  vertices[2] = 0;
        vertices[3] = right; vertices[4] = bottom;  vertices[5] = 0;
        vertices[6] = left;  vertices[7] = top;     vertices[8] = 0;
        vertices[9] = right; vertices[10] = top;    vertices[11] = 0;
        vertexBuffer.clear();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    private int indexOf(int resId) {
        for (int i = 0; i < resIds.length; i++)
            if (resIds[i] == resId)
                return i;
        return -1;
    }
}
