package app.beauty

import android.content.Context
import java.nio.FloatBuffer

// SKELETON: to be written for real (issue 3).
class BeautyRenderer(val context: Context) {
    var smoothProgram = 0
    var compProgram = 0
    var smoothFbo = 0
    var smoothTex = 0
    var compFbo = 0
    val outputTextures = IntArray(5)
    var lutTex = -1
    var compWidth = 0
    var compHeight = 0
    var smoothWidth = 0
    var smoothHeight = 0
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
    var quadVertices: FloatBuffer? = null
    var quadTexCoords: FloatBuffer? = null
    var hasPrevious = false
    var previousOutput = -1
    var currentOutput = 0
    var uniformsDirty = true
    var compTexelSet = false
    var smoothTexelSet = false
    @Volatile var lutPath: String? = null
        private set
    @Volatile var lutData: java.nio.ByteBuffer? = null
    @Volatile var lutLoading = false
    @Volatile var lutDirty = false
    var smoothness = 0.3f
    var brightness = 0.08f
    var redness = 0.10f
    var warmth = 0.0f
    var tint = 0.0f
    var sharpen = 0.0f
    var vignette = 0.0f
    var lutStrength = 0.5f
    var grain = 0.0f
    var opacity = 1.0f

    fun renderFrame(cameraTextureId: Int, usedSlots: Set<Int>): Int = TODO()
    fun setLutPath(path: String?): Unit = TODO()
    fun loadLut(path: String): Unit = TODO()
    fun reloadLut(): Unit = TODO()
    fun release(): Unit = TODO()

    companion object {
        fun createProgram(fragmentSource: String): Int = TODO()
        fun createTexture(width: Int, height: Int): Int = TODO()
        fun checkGlError(op: String): Unit = TODO()
    }
}
