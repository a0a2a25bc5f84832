/*
 * Forwards each GLSurfaceView renderer callback on the GL thread to a static native method on
 * EasyarActivity: surface creation, size changes and every frame drawn.
 */
package com.obvatec.indoor.easyar;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        EasyarActivity.nativeInitGL();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        EasyarActivity.nativeResizeGL(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        EasyarActivity.nativeRender();
    }
}
