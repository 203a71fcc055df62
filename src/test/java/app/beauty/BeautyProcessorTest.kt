/*
 * Robolectric tests of the frame path through the plug-in's processor and BeautyRenderer, with
 * GLES20 replaced by RecordingGles. The shadow hands out uniform locations as indexes into a name
 * list and records every glUniform1f by name, so a test can read which float uniforms a frame
 * uploaded. Its error and linked switches force GL errors and link failures. Each test attaches
 * the plug-in and collects delivered frames in a sink that retains them. The tests then check
 * output type, size, texture id and uniforms.
 */
package app.beauty

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.TextureBuffer.Type

/** Robolectric's GLES20 shadow that also records float uniforms by name, and can fail a link. */
@Implements(GLES20::class)
class RecordingGles : ShadowGLES20() {
    /**
     * Static state shared by all tests; a test that changes error or linked sets it back before
     * returning.
     */
    companion object {
        val names = ArrayList<String>()
        val floats = HashMap<String, Float>()
        var error = GLES20.GL_NO_ERROR
        var linked = 1

        /**
         * Every glGetError returns this value, so checkGlError throws while it is not GL_NO_ERROR.
         */
        @JvmStatic @Implementation
        fun glGetError(): Int = error

        /**
         * Writes linked into params whatever pname is asked, so createProgram's link check passes
         * or fails depending on it.
         */
        @Suppress("ACCIDENTAL_OVERRIDE")
        @JvmStatic @Implementation
        fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = linked
        }

        /**
         * Locations count up from 0 in lookup order and are never -1; the first name asked for
         * gets 0.
         */
        @JvmStatic @Implementation
        fun glGetUniformLocation(program: Int, name: String): Int = names.size.also { names.add(name) }

        /**
         * Only glUniform1f is recorded, so sampler units from glUniform1i and texel sizes from
         * glUniform2f never appear in floats.
         */
        @JvmStatic @Implementation
        fun glUniform1f(location: Int, value: Float) {
            floats[names[location]] = value
        }
    }
}

/**
 * Installs RecordingGles in place of GLES20, so the renderer's GL calls land in it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGles::class])
class BeautyProcessorTest {
    private val messenger = BinaryMessenger()
    private val plugin = BeautyFilterPlugin()
    private val delivered = ArrayList<VideoFrame>()
    private lateinit var binding: FlutterPluginBinding
    private lateinit var processor: BeautyProcessor

    @Before
    fun attach() {
        binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
        plugin.onAttachedToEngine(binding)
        // The plug-in's static processor, present once the plug-in is attached.
        processor = BeautyFilterPlugin.processor!!
        // Like an encoder, the sink holds each frame.
        processor.setSink { frame -> frame.retain(); delivered.add(frame) }
    }

    /**
     * Returns the newest delivered buffer. The sink retains every frame, so a frame's slot stays
     * held until the test releases it.
     */
    private fun send(width: Int, height: Int): VideoFrame.TextureBuffer {
        val buffer = TextureBufferImpl(width, height, Type.OES, 7, Matrix(), null, null, null)
        processor.onFrameCaptured(VideoFrame(buffer, 0, 0L))
        return delivered.last().buffer as VideoFrame.TextureBuffer
    }

    @Test
    fun detachReleasesAndStopsAnswering() {
        send(640, 480)
        plugin.onDetachedFromEngine(binding)
        val renderer = processor.renderer
        // Five slot textures and the composite program, all zeroed by release.
        assertEquals(listOf(0, 0, 0, 0, 0, 0), renderer.outputTextures.toList() + renderer.compProgram)
        // Once detached, the channel no longer answers.
        assertEquals(NO_HANDLER, messenger.call("setEnabled"))
        // With no sink the frame is dropped, still held by its caller.
        VideoFrame(TextureBufferImpl(640, 480, Type.OES, 7, Matrix(), null, null, null), 0, 0L).apply {
            processor.onFrameCaptured(this)
            release()
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the plug-in does not know gets NOT_IMPLEMENTED.
        assertEquals(NOT_IMPLEMENTED, messenger.call("setFilter"))
    }

    @Test
    fun paramsAndExtrasReachTheirUniformsOnTheNextFrame() {
        // The first frame sets the renderer up, and floats is cleared after it so only the second
        // frame's uploads are compared.
        send(640, 480)
        RecordingGles.floats.clear()
        // Not a number or missing: the default.
        messenger.call("setBeautyParams", mapOf("smoothness" to 0.5, "brightness" to "high"))
        messenger.call("setBeautyExtras", mapOf("whiten" to 0.1, "vibrance" to 0.2, "temp" to 0.3,
            "tint" to 0.4, "temporal" to 0.6, "lutIntensity" to 1))
        send(640, 480)
        // brightness ("high"), redness and sharpen keep the renderer defaults 0.08, 0.1 and 0.5.
        // lutIntensity given as the Int 1 still arrives as 1f. uHasPrev is 1 after an earlier
        // frame, and uUseLut is 0 with no LUT.
        assertEquals(mapOf("uSmoothness" to 0.5f, "uBrightness" to 0.08f, "uRedness" to 0.1f,
            "uWhiten" to 0.1f, "uVibrance" to 0.2f, "uTemp" to 0.3f, "uTint" to 0.4f, "uSharpen" to 0.5f,
            "uTemporal" to 0.6f, "uLutIntensity" to 1f, "uHasPrev" to 1f, "uUseLut" to 0f), RecordingGles.floats)
    }

    @Test
    fun frameIsDeliveredAsEvenSizedRgbTextureHeldUntilReleased() {
        val first = send(641, 481)
        // 641x481 comes out as 640x480, each side cut to the even number below, and as an RGB
        // texture instead of the OES input.
        assertEquals(listOf(Type.RGB, 640, 480), listOf(first.type, first.width, first.height))
        // The first frame's slot 0 is held and is also the previous one, so this frame takes slot
        // 1.
        send(641, 481)
        first.release()
        // The freed slot is reused; the last drawn stays for the temporal blend.
        assertEquals(first.textureId, send(641, 481).textureId)
        // These three fill slots 2, 3 and 4.
        repeat(3) { send(641, 481) }
        // All slots held: the camera frame goes out.
        assertEquals(Type.OES, send(641, 481).type)
        // A new size re-initialises.
        val large = send(1280, 720)
        // 1280x720 is already even and comes out unchanged.
        assertEquals(listOf(Type.RGB, 1280, 720), listOf(large.type, large.width, large.height))
    }

    @Test
    fun linkOrRenderErrorForwardsTheCameraFrame() {
        // A program that fails to link: the camera frame goes out, and the next frame inits again.
        RecordingGles.linked = 0
        // linked 0 makes createProgram return 0, and the frame goes out as OES.
        assertEquals(Type.OES, send(640, 480).type)
        RecordingGles.linked = 1
        // With linking back on, the next frame sets up again and comes out filtered.
        assertEquals(Type.RGB, send(640, 480).type)
        RecordingGles.error = GLES20.GL_OUT_OF_MEMORY
        // A pending GL error makes checkGlError throw inside renderFrame, so the camera frame is
        // forwarded instead.
        assertEquals(Type.OES, send(640, 480).type)
        // Reset because RecordingGles keeps its state in statics.
        RecordingGles.error = GLES20.GL_NO_ERROR
    }

    @Test
    fun disabledPassesFramesThrough() {
        // With enabled false, frames pass straight through as OES.
        messenger.call("setEnabled", mapOf("enabled" to false))
        assertEquals(Type.OES, send(640, 480).type)
        // Called without arguments, setEnabled turns filtering back on, as the RGB result shows.
        messenger.call("setEnabled")
        assertEquals(Type.RGB, send(640, 480).type)
    }

    @Test
    fun lutLoadsAndNoneClears() {
        val file = File.createTempFile("lut", ".png")
        file.outputStream().use {
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it)
        }
        val renderer = processor.renderer
        messenger.call("setLut", mapOf("lutName" to file.path))
        // loadLut sets lutLoading before its thread starts, so this loop waits until decoding has
        // ended.
        while (renderer.lutLoading) Thread.sleep(10)
        // This frame's reloadLut uploads the decoded data.
        send(640, 480)
        // A new size keeps the LUT.
        send(1280, 720)
        // uUseLut is still 1 after the size change, because lutTex was created again from the kept
        // lutData.
        assertEquals(1f, RecordingGles.floats["uUseLut"])
        // The name "none" ends in a cleared LUT: the next frame deletes lutTex and leaves it at
        // -1.
        messenger.call("setLut", mapOf("lutName" to "none"))
        send(1280, 720)
        // After the clear: uUseLut 0, no texture and no data.
        assertEquals(listOf(0f, -1, null),
            listOf(RecordingGles.floats["uUseLut"], renderer.lutTex, renderer.lutData))
        file.delete()
    }
}
