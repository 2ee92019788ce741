/*
 * Builds a red ring segment as a triangle strip that alternates inner and outer edge points, used
 * to show an arc of a chosen length. Two vertex buffers hold the same half circle in 0.5-degree
 * steps, both starting near +y and ending at -y, one sweeping clockwise and one counter-clockwise.
 * draw picks one buffer by the requested angle and draws only a prefix of it. Vertices are 2D, and
 * the caller must first enable the vertex and color arrays.
 */
package com.veldevan.aftermarket.app.ar.compass

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import javax.microedition.khronos.opengles.GL10

import kotlin.math.cos
import kotlin.math.sin

class DirectionFill(
    radius: Float,
    objectThickness: Float
) {

    private val vertexBuffer: FloatBuffer
    private val vertexBufferCCW: FloatBuffer
    private val colorBuffer: FloatBuffer

    init {
        val colorArr = FloatArray(724 * 4)
        // One step is half a degree, so each degree adds four vertices; the vertex counts in draw
        // depend on this.
        val skip = 1
        var pos = 0
        val vertices = FloatArray(362 * 4)
        run {
            var i = 361
            while (i >= 0) {
                // i runs from 361 down to 0, giving 90.5 to -90 degrees, a clockwise sweep; each
                // step stores an inner point at radius times objectThickness and an outer point at
                // radius.
                val angleRad = Math.toRadians((i / 2f - 90f).toDouble())
                vertices[pos++] = cos(angleRad).toFloat() * radius * objectThickness
                vertices[pos++] = sin(angleRad).toFloat() * radius * objectThickness
                vertices[pos++] = cos(angleRad).toFloat() * radius
                vertices[pos++] = sin(angleRad).toFloat() * radius
                i -= skip
            }
        }
        pos = 0
        val verticesCCW = FloatArray(362 * 4)
        run {
            // Angles from -270.5 up to -90 cover the same half circle, sweeping counter-clockwise.
            var i = -361
            while (i <= 0) {
                val angleRad = Math.toRadians((i / 2f - 90f).toDouble())
                verticesCCW[pos++] = cos(angleRad).toFloat() * radius * objectThickness
                verticesCCW[pos++] = sin(angleRad).toFloat() * radius * objectThickness
                verticesCCW[pos++] = cos(angleRad).toFloat() * radius
                verticesCCW[pos++] = sin(angleRad).toFloat() * radius
                i += skip
            }
        }

        vertexBuffer = ByteBuffer
            .allocateDirect(vertices.size * (Float.SIZE_BITS / Byte.SIZE_BITS)).order(ByteOrder.nativeOrder())
            .asFloatBuffer().also {
                it.put(vertices)
                it.position(0)
            }
        vertexBufferCCW = ByteBuffer
            .allocateDirect(verticesCCW.size * (Float.SIZE_BITS / Byte.SIZE_BITS)).order(ByteOrder.nativeOrder())
            .asFloatBuffer().also {
                it.put(verticesCCW)
                it.position(0)
            }

        pos = 0
        // One RGBA color per vertex: 362 steps of two points each gives 724.
        for (i in 0 until 724) {
            // Bright red.
            colorArr[pos++] = 1f
            colorArr[pos++] = 0f
            colorArr[pos++] = 0f
            // totally opaque
            colorArr[pos++] = 1f
        }
        colorBuffer = ByteBuffer
            .allocateDirect(colorArr.size * (Float.SIZE_BITS / Byte.SIZE_BITS))
            .order(ByteOrder.nativeOrder()).asFloatBuffer().also {
                it.put(colorArr)
                it.position(0)
            }
    }

    fun draw(gl: GL10, degrees: Float) {
        if (degrees < 0) return
        gl.glEnable(GL10.GL_CULL_FACE)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer)
        // Each degree adds four vertices and the first pair adds two. For example, 200 gives 82
        // vertices, a 20-degree clockwise arc, and 160 gives the same length counter-clockwise. At
        // 180 only two vertices are drawn, which makes no triangle.
        if (degrees >= 180) {
            // Culling is on and the two sweeps wind in opposite directions, so the front face is
            // set to match the chosen strip.
            gl.glFrontFace(GL10.GL_CW)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer)
            gl.glDrawArrays(
                GL10.GL_TRIANGLE_STRIP,
                0,
                Math.round(4 * (degrees - 180f) + 2)
            )
        } else {
            gl.glFrontFace(GL10.GL_CCW)
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBufferCCW)
            gl.glDrawArrays(
                GL10.GL_TRIANGLE_STRIP,
                0,
                Math.round(4 * (180 - degrees) + 2)
            )
        }
    }
}
