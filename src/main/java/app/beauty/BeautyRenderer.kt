/*
 * Runs a two-pass OpenGL ES 2.0 beauty filter over an external OES camera texture. renderFrame
 * picks a free output slot and uploads any pending LUT. It then draws the camera into smoothTex
 * with the smoothing program. Last, it draws the camera, the smoothed image, the last output and
 * the LUT with the composite program into the slot's texture. loadLut decodes a LUT on a worker
 * thread and hands it over through volatile fields, which reloadLut reads on the GL thread. The
 * program names, framebuffers, textures, locations and quad buffers must be filled in before
 * renderFrame, and release deletes the GL objects again.
 */
package app.beauty

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.FloatBuffer

/** Two-pass beauty filter: smooth, then composite into one of five output slots. */
class BeautyRenderer(val context: Context) {
    /**
     * GL program names, where 0 means none, which is the value release leaves.
     */
    var smoothProgram = 0
    var compProgram = 0
    /**
     * Each pass has its own framebuffer. The smoothing pass always targets smoothTex, while
     * compFbo is re-attached to a slot texture on every frame.
     */
    var smoothFbo = 0
    var smoothTex = 0
    var compFbo = 0
    /**
     * Five composite targets let a frame be drawn while earlier outputs are still held and the
     * last one stays readable as the previous frame.
     */
    val outputTextures = IntArray(5)
    /**
     * -1 means no LUT. In that case texture 0 is bound on unit 3 and uUseLut gets 0.
     */
    var lutTex = -1
    /**
     * Viewport sizes of the two passes, whose reciprocals become the texel-size uniforms.
     */
    var compWidth = 0
    var compHeight = 0
    var smoothWidth = 0
    var smoothHeight = 0
    /**
     * Attribute and uniform locations, -1 until they are looked up.
     */
    var smoothPositionLoc = -1
    var smoothTexCoordLoc = -1
    var smoothCamTexLoc = -1
    var smoothSmoothnessLoc = -1
    var smoothTexelSizeLoc = -1
    var compPositionLoc = -1
    var compTexCoordLoc = -1
    var compCamTexLoc = -1
    var compSmoothTexLoc = -1
    var compPrevTexLoc = -1
    var compLutTexLoc = -1
    var compBrightnessLoc = -1
    var compRednessLoc = -1
    var compWhitenLoc = -1
    var compVibranceLoc = -1
    var compTempLoc = -1
    var compTintLoc = -1
    var compSharpenLoc = -1
    var compTemporalLoc = -1
    var compLutIntensityLoc = -1
    var compTexelSizeLoc = -1
    var compUseLutLoc = -1
    var compHasPrevLoc = -1
    /**
     * Four 2D corner positions and texture coordinates for a triangle-strip quad; reading them
     * before they are assigned throws UninitializedPropertyAccessException.
     */
    lateinit var quadVertices: FloatBuffer
    lateinit var quadTexCoords: FloatBuffer
    /**
     * Whether previousOutput holds a drawn frame; it turns true after the first successful frame
     * and release does not clear it.
     */
    var hasPrevious = false
    /**
     * Slot of the last finished frame, which the next pick skips because pass 2 samples it; -1
     * skips nothing.
     */
    var previousOutput = -1
    var currentOutput = 0
    /**
     * Starts true so that the first frame uploads every adjustment uniform.
     */
    var uniformsDirty = true
    /**
     * Set once the sampler units and texel size are written. A program keeps its uniform values
     * across glUseProgram, so one upload per program is enough.
     */
    var compTexelSet = false
    var smoothTexelSet = false
    /**
     * Volatile so the loader thread compares its path against the one most recently set through
     * setLutPath.
     */
    @Volatile var lutPath: String? = null
        private set
    /**
     * Passed from the loader thread to the GL thread. lutDirty is written after it, so a frame
     * that sees lutDirty also sees the new buffer.
     */
    @Volatile var lutData: ByteBuffer? = null
    /**
     * True from the call to loadLut until its worker thread ends, whether or not a bitmap was
     * decoded.
     */
    @Volatile var lutLoading = false
    @Volatile var lutDirty = false
    /**
     * Adjustment values, uploaded only on frames where uniformsDirty was set; the values shown are
     * the defaults.
     */
    var smoothness = 0.3f
    var brightness = 0.08f
    var redness = 0.10f
    var whiten = 0.0f
    var vibrance = 0.0f
    var temp = 0.0f
    var tint = 0.0f
    var sharpen = 0.5f
    var temporal = 0.0f
    var lutIntensity = 1.0f

    /** Draws into a slot neither in [usedSlots] nor the previous; returns its texture, or -1. */
    fun renderFrame(cameraTextureId: Int, usedSlots: Set<Int>): Int {
        // Takes the lowest index that is neither held nor the previous slot. For example,
        // usedSlots {0,1} with previousOutput 2 gives slot 3, while usedSlots {0,1,2,3} with
        // previousOutput 4 gives -1 and nothing is drawn.
        val slot = outputTextures.indices.firstOrNull { it !in usedSlots && it != previousOutput } ?: return -1
        // Runs before the passes, so this frame already samples a new LUT or already sees lutTex
        // -1 after a clear.
        if (lutDirty) {
            lutDirty = false
            reloadLut()
        }
        // Cleared first: values set meanwhile go out next frame.
        val upload = uniformsDirty
        uniformsDirty = false

        // Pass 1: camera into smoothTex.
        startPass(smoothProgram, smoothFbo, smoothTex, smoothWidth, smoothHeight)
        bindTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        // uCamTex keeps the default unit 0.
        if (!smoothTexelSet) {
            // One pixel in texture coordinates; for example, 640x480 gives (0.0015625, 0.0020833).
            GLES20.glUniform2f(smoothTexelSizeLoc, 1.0f / smoothWidth, 1.0f / smoothHeight)
            smoothTexelSet = true
        }
        if (upload) GLES20.glUniform1f(smoothSmoothnessLoc, smoothness)
        drawQuad(smoothPositionLoc, smoothTexCoordLoc)

        // Pass 2: composite into the slot.
        startPass(compProgram, compFbo, outputTextures[slot], compWidth, compHeight)
        bindTexture(0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        bindTexture(1, GLES20.GL_TEXTURE_2D, smoothTex)
        // Unit 2 gets texture 0 until a frame exists, and uHasPrev is 0 then.
        bindTexture(2, GLES20.GL_TEXTURE_2D, if (hasPrevious) outputTextures[previousOutput] else 0)
        bindTexture(3, GLES20.GL_TEXTURE_2D, maxOf(lutTex, 0))
        if (!compTexelSet) {
            // Sampler uniforms for texture units 1 to 3.
            GLES20.glUniform1i(compSmoothTexLoc, 1)
            GLES20.glUniform1i(compPrevTexLoc, 2)
            GLES20.glUniform1i(compLutTexLoc, 3)
            GLES20.glUniform2f(compTexelSizeLoc, 1.0f / compWidth, 1.0f / compHeight)
            compTexelSet = true
        }
        if (upload) {
            GLES20.glUniform1f(compBrightnessLoc, brightness)
            GLES20.glUniform1f(compRednessLoc, redness)
            GLES20.glUniform1f(compWhitenLoc, whiten)
            GLES20.glUniform1f(compVibranceLoc, vibrance)
            GLES20.glUniform1f(compTempLoc, temp)
            GLES20.glUniform1f(compTintLoc, tint)
            GLES20.glUniform1f(compSharpenLoc, sharpen)
            GLES20.glUniform1f(compTemporalLoc, temporal)
            GLES20.glUniform1f(compLutIntensityLoc, lutIntensity)
        }
        // These two are written on every frame because they change without a setter: hasPrevious
        // after the first frame, and lutTex whenever reloadLut runs.
        GLES20.glUniform1f(compHasPrevLoc, if (hasPrevious) 1.0f else 0.0f)
        GLES20.glUniform1f(compUseLutLoc, if (lutTex != -1) 1.0f else 0.0f)
        drawQuad(compPositionLoc, compTexCoordLoc)
        // Restores the default framebuffer so that later drawing on this context does not land in
        // the slot texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // A throw here skips the bookkeeping below, so previousOutput and hasPrevious keep
        // describing the last successful frame.
        checkGlError("renderFrame")

        currentOutput = slot
        previousOutput = slot
        hasPrevious = true
        return outputTextures[slot]
    }

    /**
     * Null clears the LUT without a thread, and the next frame's reloadLut deletes lutTex. A path
     * is stored before loadLut so that the worker's staleness check sees it.
     */
    fun setLutPath(path: String?) {
        lutPath = path
        if (path != null) {
            loadLut(path)
        } else {
            lutData = null
            lutDirty = true
        }
    }

    /** Decodes the LUT off the GL thread; the next frame uploads it. */
    fun loadLut(path: String) {
        lutLoading = true
        Thread {
            val bitmap = BitmapFactory.decodeFile(path)
            // Stale when setLutPath was called again meanwhile.
            if (bitmap != null && path == lutPath) {
                // byteCount covers the whole bitmap; for example, 512x512 at 4 bytes per pixel is
                // 1,048,576 bytes.
                val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
                bitmap.copyPixelsToBuffer(pixels)
                // copyPixelsToBuffer advances the position, so the buffer is rewound to make the
                // upload start at the first pixel.
                pixels.position(0)
                bitmap.recycle()
                // lutData is written before lutDirty so that the volatile write of lutDirty
                // publishes the buffer to the GL thread.
                lutData = pixels
                lutDirty = true
            }
            // Cleared even when decoding failed or the path went stale; a file that cannot be
            // decoded leaves the current LUT in place.
            lutLoading = false
        }.start()
    }

    /** On the GL thread: uploads [lutData] into [lutTex], or deletes it. */
    fun reloadLut() {
        // Always drops the old texture first, so a null lutData ends with no LUT at all.
        if (lutTex != -1) GLES20.glDeleteTextures(1, intArrayOf(lutTex), 0)
        lutTex = -1
        val pixels = lutData ?: return
        // 8x8 tiles of 64x64, a 64^3 colour cube; left bound by createTexture.
        lutTex = createTexture(512, 512)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 512, 512, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
    }

    /** Deletes the GL objects and zeroes their names; a set LUT goes up again at init. */
    fun release() {
        GLES20.glDeleteProgram(smoothProgram)
        GLES20.glDeleteProgram(compProgram)
        GLES20.glDeleteFramebuffers(2, intArrayOf(smoothFbo, compFbo), 0)
        // Seven names: smoothTex, the LUT or 0, and the five slots. GL ignores name 0 when
        // deleting.
        GLES20.glDeleteTextures(7, intArrayOf(smoothTex, maxOf(lutTex, 0), *outputTextures), 0)
        smoothProgram = 0
        compProgram = 0
        smoothFbo = 0
        compFbo = 0
        smoothTex = 0
        outputTextures.fill(0)
        lutTex = -1
        // lutData is kept, so when a path is set the next renderFrame uploads it again through
        // reloadLut.
        lutDirty = lutPath != null
    }

    /**
     * Re-attaches the target texture on each call, so one framebuffer serves every slot.
     */
    private fun startPass(program: Int, fbo: Int, texture: Int, width: Int, height: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, texture, 0)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
    }

    private fun bindTexture(unit: Int, target: Int, texture: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(target, texture)
    }

    private fun drawQuad(positionLoc: Int, texCoordLoc: Int) {
        // Two tightly packed floats per vertex (stride 0); the strip's four vertices make two
        // triangles.
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, quadVertices)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords)
        GLES20.glEnableVertexAttribArray(texCoordLoc)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    companion object {
        private const val VERTEX_SHADER = """
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
void main() {
    gl_Position = aPosition;
    vTexCoord = aTexCoord;
}
"""

        /** Links the shared vertex shader with [fragmentSource]; 0 on failure. */
        fun createProgram(fragmentSource: String): Int {
            val program = GLES20.glCreateProgram()
            val stages = listOf(GLES20.GL_VERTEX_SHADER to VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER to fragmentSource)
            for ((type, source) in stages) {
                val shader = GLES20.glCreateShader(type)
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
                GLES20.glAttachShader(program, shader)
                // Freed with the program.
                GLES20.glDeleteShader(shader)
            }
            // Compile status is not queried. A shader that failed to compile makes the link fail,
            // which the check below catches.
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            // Any nonzero status counts as success. On failure the program is deleted, so the
            // caller gets 0 and no name is left behind.
            if (status[0] != 0) return program
            Log.e("BeautyRenderer", "program link failed: " + GLES20.glGetProgramInfoLog(program))
            GLES20.glDeleteProgram(program)
            return 0
        }

        fun createTexture(width: Int, height: Int): Int {
            val ids = IntArray(1)
            GLES20.glGenTextures(1, ids, 0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
            // Linear filtering without mipmaps, plus edge clamping, keeps non-power-of-two sizes
            // such as 640x480 complete in OpenGL ES 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Allocates storage only; with null data the contents stay undefined until something
            // is drawn into the texture.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            // The new texture stays bound to GL_TEXTURE_2D on the active unit.
            return ids[0]
        }

        /** Throws on a GL error; from renderFrame, the processor then forwards the camera frame. */
        fun checkGlError(op: String) {
            val error = GLES20.glGetError()
            // Reports only the first queued error flag; for example, GL_OUT_OF_MEMORY gives
            // "renderFrame: glError 0x505".
            if (error != GLES20.GL_NO_ERROR) throw RuntimeException("$op: glError 0x" + Integer.toHexString(error))
        }
    }
}
