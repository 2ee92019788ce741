/*
 * Draws a tilted compass face that turns against the device heading read from the SensorProvider
 * on every frame. When directionArrowEnabled is set and objectAngle is non-null, it also draws an
 * arrow and a red arc from DirectionFill toward that angle. All three pieces are built in the
 * constructor, but their GL textures are uploaded only in onSurfaceCreated. onDrawFrame chains its
 * rotations on one modelview matrix, so the arrow and arc inherit the tilt and heading turn
 * applied before them.
 */
package com.veldevan.aftermarket.app.ar.compass

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.opengl.GLU

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.ar.representation.SensorProvider

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CompassRenderer(
    context: Context,
    private val orientationProvider: SensorProvider
) : GLSurfaceView.Renderer {

    private val compassTopMargin: Int
    private val compassBg: CompassTextureObject
    private val compassArrow: CompassTextureObject
    private val directionFill: DirectionFill

    var objectAngle: Float? = null
    var directionArrowEnabled = false

    init {
        compassTopMargin = context.resources.getDimensionPixelSize(R.dimen.compass_top_margin)
        val bitmapCompassBg = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.compass_face
        )
        compassBg = CompassTextureObject(3.25f, 3.25f, bitmapCompassBg)
        val bitmapCompassArrow = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.compass_arrow
        )
        compassArrow = CompassTextureObject(3.45f, 3.45f, bitmapCompassArrow)
        directionFill = DirectionFill(1.15f, 0.6f)

    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        gl.glDisable(GL10.GL_DITHER)
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glClearDepthf(1f)
        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glEnable(GL10.GL_BLEND)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)
        gl.glHint(
            GL10.GL_PERSPECTIVE_CORRECTION_HINT,
            GL10.GL_NICEST
        )
        gl.glShadeModel(GL10.GL_SMOOTH)
        // Textures need a current GL context, so they are uploaded here and not in init.
        compassBg.loadTexture(gl)
        compassArrow.loadTexture(gl)
        gl.glEnable(GL10.GL_TEXTURE_2D)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        // Keeps the aspect ratio below from dividing by zero.
        val h = if (height == 0) 1 else height
        // A negative y moves the viewport compassTopMargin pixels below the surface bottom, so the
        // compass sits that many pixels lower.
        gl.glViewport(0, -compassTopMargin, width, h)
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        GLU.gluPerspective(gl, 45.0f, width.toFloat() / h.toFloat(), 0.1f, 100.0f)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
    }

    override fun onDrawFrame(gl: GL10) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
        gl.glMatrixMode(GL10.GL_MODELVIEW)
        gl.glLoadIdentity()
        gl.glTranslatef(0.0f, 0.5f, -3.0f)
        val orientationArr = FloatArray(3)
        orientationProvider.getEulerAngles(orientationArr)
        val compassAngleZ =
            Math.toDegrees(-orientationArr[0].toDouble()).toFloat()
        gl.glRotatef(-60f, 1f, 0f, 0f)
        gl.glRotatef(-compassAngleZ, 0f, 0f, 1f)
        compassBg.draw(gl)

        // Read once, so the null check and both rotations use the same value even if objectAngle
        // is reassigned meanwhile.
        val nObjectAngle = objectAngle
        if (directionArrowEnabled && nObjectAngle != null) {
            gl.glRotatef(-nObjectAngle, 0f, 0f, 1f)
            compassArrow.draw(gl)
            // DirectionFill sets only the color and vertex pointers, so the arrays are enabled and
            // texturing is turned off here first.
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY)
            gl.glDisable(GL10.GL_TEXTURE_2D)
            // Added to the earlier -compassAngleZ and -nObjectAngle turns, this brings the net Z
            // rotation back to zero, so the arc keeps a fixed start in the tilted frame and only
            // its length carries the angle.
            gl.glRotatef(compassAngleZ + nObjectAngle, 0f, 0f, 1f)
            // Heading 0 and object 20 give 200, a 20-degree clockwise arc. % keeps the sign, so
            // 360 is added before a second % to bring a negative sum into 0..360.
            directionFill.draw(gl, ((180f + compassAngleZ + nObjectAngle) % 360f + 360f) % 360f)
        }
        // Runs every frame, so texturing is back on for the next frame's compass face whether or
        // not the arc was drawn.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY)
        gl.glEnable(GL10.GL_TEXTURE_2D)
    }
}
