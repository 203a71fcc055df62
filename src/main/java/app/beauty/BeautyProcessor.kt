package app.beauty

import android.content.Context
import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Handler
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

import org.webrtc.JavaI420Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.YuvConverter
import org.webrtc.YuvHelper

/**
 * WebRTC [VideoProcessor] that applies GPU beauty filters to each frame.
 *
 * Receives texture frames via [onFrameCaptured], renders them through
 * [BeautyRenderer], and delivers the composited texture downstream as an RGB
 * [VideoFrame]. If that is not possible, the result is read back and delivered
 * as an I420 frame instead.
 *
 * @param context Application context for shader resource access.
 */
class BeautyProcessor(context: Context) : VideoProcessor {

    val renderer = BeautyRenderer(context)
    internal var sink: VideoSink? = null
    var initialized = false
    private var width = 0
    private var height = 0
    private var eglContext = 0L
    private var cameraSwitchCount = 0
    /**
     * Volatile because it may be toggled from another thread while frames are being processed.
     */
    @Volatile
    var passThrough = false

    // -- VideoProcessor lifecycle --------------------

    override fun onCapturerStarted(success: Boolean) {
        Log.d(TAG, "onCapturerStarted: $success")
    }

    override fun onCapturerStopped() {
        Log.d(TAG, "onCapturerStopped")
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    // -- Frame processing --------------------

    private var frameCount = 0L

    override fun onFrameCaptured(frame: VideoFrame) {
        // Without a sink the frame is dropped; the caller releases it.
        val downstream = sink ?: return
        // Pass-through mode: forward camera frames directly without GL processing
        if (passThrough) {
            downstream.onFrame(frame)
            return
        }
        val buffer = frame.buffer
        if (buffer !is VideoFrame.TextureBuffer) {
            downstream.onFrame(frame) // pass through non-texture buffers
            return
        }

        // Get the current EGL context -- if there is none,
        // pass through the frame unprocessed.
        val ctx = EGL14.eglGetCurrentContext()
        val ctxHandle = ctx.nativeHandle
        // A zero handle means no EGL context is current on this thread, so no GL call below could
        // work.
        if (ctxHandle == 0L) {
            downstream.onFrame(frame)
            return
        }

        val frameWidth = buffer.width
        val frameHeight = buffer.height

        // Any of four triggers rebuilds GL state: first frame, new width, new height, or a
        // different EGL context.
        val needsReinit = !initialized ||
            frameWidth != width ||
            frameHeight != height ||
            ctxHandle != eglContext

        // On EGL context change (camera switch): the old GL names are invalid
        // in the new context, so reset all GL state before re-initializing.
        if (needsReinit && initialized && (ctxHandle != eglContext)) {
            Log.w(TAG, "EGL context changed (camera switch) #${++cameraSwitchCount} -- re-initializing in new context")
            renderer.smoothProgram = 0
            renderer.compProgram = 0
            renderer.smoothFbo = 0
            renderer.smoothTex = 0
            renderer.compFbo = 0
            for (i in renderer.outputTextures.indices) renderer.outputTextures[i] = 0
            renderer.lutTex = -1
            renderer.hasPrevious = false
            renderer.previousOutput = -1
            renderer.currentOutput = 0
            renderer.uniformsDirty = true
            renderer.compTexelSet = false
            renderer.smoothTexelSet = false
            // Re-upload the LUT in the new context
            if (renderer.lutPath != null) {
                renderer.lutDirty = true
            }
            // Handler and converter are dropped now and recreated once init completes.
            releaseConverter()
            readBuffer = null
        } else if (needsReinit && initialized && ctxHandle == eglContext) {
            // Resolution change without context change.
            Log.w(TAG, "resolution changed ${width}x${height} -> ${frameWidth}x${frameHeight}, re-initializing")
            // The context is unchanged here, so the old GL objects can be deleted in place.
            renderer.release()
            // Also release delivery resources that are tied to old dimensions
            releaseConverter()
            readBuffer = null
        }

        if (needsReinit) {
            // Set new dimensions (rounded down to even) and re-initialize GL resources
            renderer.compWidth = frameWidth and 0x7FFFFFFE
            renderer.compHeight = frameHeight and 0x7FFFFFFE
            // Downscale smooth pass for large resolutions (>=720p)
            if (maxOf(renderer.compWidth, renderer.compHeight) >= 720) {
                // The smooth pass runs at half size, rounded down to even again. Example:
                // 1920x1080 gives 960x540, and 1366x768 gives 682x384.
                renderer.smoothWidth = (renderer.compWidth / 2) and 0x7FFFFFFE
                renderer.smoothHeight = (renderer.compHeight / 2) and 0x7FFFFFFE
            } else {
                renderer.smoothWidth = renderer.compWidth
                renderer.smoothHeight = renderer.compHeight
            }
            // Reset ping-pong state
            renderer.hasPrevious = false
            renderer.currentOutput = 0
            renderer.previousOutput = -1
            renderer.uniformsDirty = true
            renderer.compTexelSet = false
            renderer.smoothTexelSet = false
            Log.d(RENDERER_TAG, "init ${frameWidth}x${frameHeight} -> full ${renderer.compWidth}x${renderer.compHeight}, smooth pass ${renderer.smoothWidth}x${renderer.smoothHeight}")

            // Load the smooth-pass and composite shaders from raw resources
            val smoothStream = renderer.context.resources.openRawResource(R.raw.beauty_smooth)
            val smoothSource = BufferedReader(InputStreamReader(smoothStream, Charsets.UTF_8), 8192).use { it.readText() }
            val compStream = renderer.context.resources.openRawResource(R.raw.beauty_composite)
            val compSource = BufferedReader(InputStreamReader(compStream, Charsets.UTF_8), 8192).use { it.readText() }
            renderer.smoothProgram = BeautyRenderer.createProgram(smoothSource)
            renderer.compProgram = BeautyRenderer.createProgram(compSource)
            // Program id 0 means compile or link failed. The camera frame is then forwarded before
            // initialized is set, so the next frame tries init again.
            if (renderer.smoothProgram == 0) {
                Log.e(TAG, "Failed to create smooth GL program")
                downstream.onFrame(frame)
                return
            }
            if (renderer.compProgram == 0) {
                Log.e(TAG, "Failed to create composite GL program")
                downstream.onFrame(frame)
                return
            }
            renderer.smoothPositionLoc = GLES20.glGetAttribLocation(renderer.smoothProgram, "aPosition")
            renderer.smoothTexCoordLoc = GLES20.glGetAttribLocation(renderer.smoothProgram, "aTexCoord")
            renderer.smoothCamTexLoc = GLES20.glGetUniformLocation(renderer.smoothProgram, "uCamTex")
            renderer.smoothSmoothnessLoc = GLES20.glGetUniformLocation(renderer.smoothProgram, "uSmoothness")
            renderer.smoothTexelSizeLoc = GLES20.glGetUniformLocation(renderer.smoothProgram, "uTexelSize")
            renderer.compPositionLoc = GLES20.glGetAttribLocation(renderer.compProgram, "aPosition")
            renderer.compTexCoordLoc = GLES20.glGetAttribLocation(renderer.compProgram, "aTexCoord")
            renderer.compCamTexLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uCamTex")
            renderer.compSmoothTexLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uSmoothTex")
            renderer.compPrevTexLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uPrevTex")
            renderer.compLutTexLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uLutTex")
            renderer.compBrightnessLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uBrightness")
            renderer.compRednessLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uRedness")
            renderer.compWhitenLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uWhiten")
            renderer.compVibranceLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uVibrance")
            renderer.compTempLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uTemp")
            renderer.compTintLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uTint")
            renderer.compSharpenLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uSharpen")
            renderer.compTemporalLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uTemporal")
            renderer.compLutIntensityLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uLutIntensity")
            renderer.compTexelSizeLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uTexelSize")
            renderer.compUseLutLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uUseLut")
            renderer.compHasPrevLoc = GLES20.glGetUniformLocation(renderer.compProgram, "uHasPrev")

            // Full-screen quad as a triangle strip
            val vertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            vertices.put(floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f))
            vertices.position(0)
            renderer.quadVertices = vertices
            val texCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            // Texture coordinates follow the same corner order, so the image is mapped without a
            // flip.
            texCoords.put(floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f))
            texCoords.position(0)
            renderer.quadTexCoords = texCoords

            val smoothFboIds = IntArray(1)
            GLES20.glGenFramebuffers(1, smoothFboIds, 0)
            renderer.smoothFbo = smoothFboIds[0]
            renderer.smoothTex = BeautyRenderer.createTexture(renderer.smoothWidth, renderer.smoothHeight)
            val compFboIds = IntArray(1)
            GLES20.glGenFramebuffers(1, compFboIds, 0)
            renderer.compFbo = compFboIds[0]
            for (i in 0 until 5) {
                renderer.outputTextures[i] = BeautyRenderer.createTexture(renderer.compWidth, renderer.compHeight)
            }
            Log.d(RENDERER_TAG, "smoothFbo=${renderer.smoothFbo} smoothTex=${renderer.smoothTex} compFbo=${renderer.compFbo} texes=${renderer.outputTextures.joinToString()}")

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.compFbo)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, renderer.outputTextures[0], 0)
            // An incomplete framebuffer is only logged, and init continues.
            val fboStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            if (fboStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                Log.w(RENDERER_TAG, "\u274c comp FBO incomplete at init: 0x" + Integer.toHexString(fboStatus))
            } else {
                Log.d(RENDERER_TAG, "comp FBO complete \u2713")
            }
            // Clear all output textures to opaque black
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
            // Every output texture starts as opaque black, so any slot read before its first
            // render holds defined content.
            for (i in 0 until 5) {
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, renderer.outputTextures[i], 0)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            BeautyRenderer.checkGlError("after init")
            val lutPath = renderer.lutPath
            // The LUT is loaded only when a path is set, no data is held yet, and no load is
            // already running.
            if (lutPath != null && renderer.lutData == null && !renderer.lutLoading) {
                renderer.loadLut(lutPath)
            }
            // lutDirty is set on a context change so the LUT is uploaded again into the new
            // context.
            if (renderer.lutDirty) {
                renderer.lutDirty = false
                renderer.reloadLut()
            }
            Log.d(RENDERER_TAG, "GlBeautyRenderer init OK (two-pass)")

            // Size and context are stored only after all GL setup has succeeded, so a failed init
            // is retried.
            initialized = true
            width = frameWidth
            height = frameHeight
            eglContext = ctxHandle
            // Create fresh delivery resources for the new context.
            handler = Handler()
            converter = YuvConverter()
            // The slots now refer to fresh textures, so none count as in use.
            usedSlots.clear()
        }

        // This retain is paired with the release in finally, so the reference count ends where it
        // started on every exit. It keeps the input texture valid through rendering and delivery.
        frame.retain()
        try {
            val t0 = System.nanoTime()
            // The renderer gets usedSlots so it can skip textures still held downstream. A
            // negative id means nothing was rendered, so the camera frame is forwarded as is.
            val texId = renderer.renderFrame(buffer.textureId, usedSlots)
            if (texId < 0) {
                downstream.onFrame(frame)
                return
            }

            val slot = renderer.currentOutput
            val uploaded = deliverTexture(texId, slot,
                renderer.compWidth, renderer.compHeight, frame)

            // Nanoseconds to milliseconds. Example: 16,500,000 ns gives 16.5 ms.
            val totalTime = ((System.nanoTime() - t0) / 1_000_000.0)
            // Logs frames 0, 60, 120, and so on.
            if (frameCount++ % 60 == 0L) {
                Log.d(TAG, "frame proc time = ${"%.1f".format(totalTime)} ms")
            }

            if (!uploaded) {
                // Last-resort CPU fallback
                deliverReadPixels(frameWidth, frameHeight, frame)
            }
        } catch (e: Exception) {
            Log.e(TAG, "processing failed: ${e.message}", e)
            downstream.onFrame(frame)
        } finally {
            frame.release()
        }
    }

    // -- Delivery --------------------

    /**
     * Primary delivery: wrap the compositing FBO's texture in a TextureBufferImpl.
     *
     * Returns false if no handler or converter is available.
     * [slot] is the output texture index; it stays in [usedSlots] until the
     * delivered frame is released, so the renderer does not reuse a texture
     * still referenced downstream.
     */
    private val matrix = lazy { Matrix() }
    private val usedSlots = ConcurrentHashMap.newKeySet<Int>()

    private fun deliverTexture(texId: Int, slot: Int, w: Int, h: Int, frame: VideoFrame): Boolean {
        val callbackHandler = handler ?: return false
        val c = converter ?: return false
        // The slot is marked busy before the frame goes out. Its releaser frees it once the last
        // reference to the texture buffer is dropped.
        usedSlots.add(slot)
        val releaser = releasers[slot]
        val buf = TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.RGB,
            texId, matrix.value, callbackHandler, c, releaser)
        val outFrame = VideoFrame(buf, frame.rotation, frame.timestampNs)
        sink?.onFrame(outFrame)
        // This drops only our own reference. A sink that keeps the frame must retain it itself.
        outFrame.release()
        return true
    }

    /** Per-slot releasers -- bound at creation, no closure allocation per frame */
    private val releasers = Array(16) { slot ->
        Runnable { usedSlots.remove(slot) }
    }

    /** Reusable staging buffer for GPU readback */
    private var readBuffer: ByteBuffer? = null

    /**
     * Last-resort fallback: read pixels from our FBO and deliver them as I420.
     * Only runs if deliverTexture() could not deliver; if the readback fails,
     * the original frame is forwarded.
     */
    private fun deliverReadPixels(w: Int, h: Int, frame: VideoFrame) {
        val out = sink ?: return
        val readBuf = readFboPixels(w, h)
        if (readBuf == null) {
            out.onFrame(frame)
            return
        }

        val i420 = JavaI420Buffer.allocate(w, h)
        // The source stride is 4 bytes per RGBA pixel. The negative height flips rows, because
        // glReadPixels returns the bottom row first. libyuv's "ABGR" is R,G,B,A byte order,
        // matching GL_RGBA.
        YuvHelper.ABGRToI420(readBuf, w * 4,
            i420.dataY, i420.strideY, i420.dataU, i420.strideU, i420.dataV, i420.strideV,
            w, -h)
        val outFrame = VideoFrame(i420, frame.rotation, frame.timestampNs)
        out.onFrame(outFrame)
        outFrame.release()
    }

    /** Reads the compositing FBO into [readBuffer]; returns null on failure */
    private fun readFboPixels(w: Int, h: Int): ByteBuffer? {
        return try {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.compFbo)
            var buf = readBuffer
            // The staging buffer is reused and only grows. Example: 640x480 needs 1,228,800 bytes.
            if (buf == null || buf.capacity() < w * h * 4) {
                buf = ByteBuffer.allocateDirect(w * h * 4)
                readBuffer = buf
            }
            // Rewind before the read so pixels land at offset 0, and again after so the converter
            // reads from the start.
            buf.rewind()
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
            buf.rewind()
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            buf
        } catch (e: Exception) {
            Log.w(TAG, "readFboPixels failed: ${e.message}")
            null
        }
    }

    /** Converter and handler for delivered texture buffers */
    private var converter: YuvConverter? = null
    private var handler: Handler? = null

    private fun releaseConverter() {
        converter?.release()
        converter = null
        handler = null
        usedSlots.clear()
    }

    /** Releases the processor's own delivery resources: converter, handler and read-back buffer. */
    fun release() {
        releaseConverter()
        readBuffer = null
    }

    companion object {
        private const val TAG = "BeautyProcessor"
        private const val RENDERER_TAG = "GlBeautyRenderer"
    }
}
