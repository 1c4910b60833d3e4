package com.lanromex.cubo.gl

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent

/**
 * GLSurfaceView ES 2.0 del cubo. Render continuo; arrastrar un dedo rota el cubo.
 */
class CuboGLView(context: Context) : GLSurfaceView(context) {

    val renderer = CuboRenderer()
    private var lastX = 0f
    private var lastY = 0f

    init {
        setEGLContextClientVersion(2)
        // RGBA8888 with a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Storing the start point makes the first MOVE report a delta from where the finger
            // landed.
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - lastX
                val dy = e.y - lastY
                lastX = e.x; lastY = e.y
                // Escala el desplazamiento del dedo a rotación.
                renderer.addRotation(dx * 0.4f, dy * 0.4f)
            }
        }
        // Consuming every event keeps the MOVE stream arriving after DOWN.
        return true
    }
}
