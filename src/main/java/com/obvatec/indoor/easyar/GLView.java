package com.obvatec.indoor.easyar;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the native AR renderer draws into: an OpenGL ES 2.0 context with a depth buffer.
 */
public class GLView extends GLSurfaceView {
    public GLView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    }
}
