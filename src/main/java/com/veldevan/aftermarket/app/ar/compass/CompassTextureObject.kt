/*
 * Builds a flat textured rectangle centred on the origin that fits inside the given width and
 * height while keeping the bitmap's aspect ratio. The constructor fills direct, native-order
 * buffers with four corner positions and matching texture coordinates. loadTexture must then run
 * on the GL thread to create and fill the texture that draw binds, because textureIDs holds no
 * generated name until then.
 */
package com.veldevan.aftermarket.app.ar.compass

import android.graphics.Bitmap
import android.opengl.GLUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.microedition.khronos.opengles.GL10

class CompassTextureObject(
    private var faceWidth: Float,
    private var faceHeight: Float,
    private val bitmap: Bitmap
) {
    private val textureIDs = IntArray(1)
    /**
     * Room for four corners of three floats each, at four bytes per float.
     */
    private val vertexBuffer = ByteBuffer
        .allocateDirect(12 * (Float.SIZE_BITS / Byte.SIZE_BITS)).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val textureBuffer = ByteBuffer
        .allocateDirect(8 * (Float.SIZE_BITS / Byte.SIZE_BITS)).order(ByteOrder.nativeOrder()).asFloatBuffer()

    init {
        // The longer bitmap side keeps the given size and the other side is scaled down; for 3.25
        // by 3.25 and a 200 by 100 bitmap, the height becomes 1.625.
        if (bitmap.width > bitmap.height) {
            faceHeight = faceHeight * bitmap.height / bitmap.width
        } else {
            faceWidth = faceWidth * bitmap.width / bitmap.height
        }
        val w_2 = faceWidth / 2
        val w_2n = -w_2
        val h_2 = faceHeight / 2
        val h_2n = -h_2
        // Corners go in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
        // which draws the quad as two triangles.
        val vertices = floatArrayOf(
            w_2n, h_2n, 0f,
            w_2, h_2n, 0f,
            w_2n, h_2, 0f,
            w_2, h_2, 0f
        )
        vertexBuffer.put(vertices)
        vertexBuffer.position(0)
        // Texture coordinates are flipped vertically to match the bitmap orientation.
        val texels = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
        )
        textureBuffer.put(texels)
        textureBuffer.position(0)
    }

    fun draw(gl: GL10) {
        // The first triangle winds counter-clockwise, and the renderer enables face culling, so
        // this keeps the quad visible.
        gl.glFrontFace(GL10.GL_CCW)
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer)
        gl.glPushMatrix()
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0])
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4)
        gl.glPopMatrix()
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY)
    }

    fun loadTexture(gl: GL10) {
        gl.glGenTextures(1, textureIDs, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIDs[0])
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_NEAREST.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE.toFloat()
        )
        gl.glTexParameterf(
            GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_CLAMP_TO_EDGE.toFloat()
        )
        // Uploads the bitmap as level 0 only; the NEAREST minification filter set above needs no
        // mipmaps.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0)
    }
}
