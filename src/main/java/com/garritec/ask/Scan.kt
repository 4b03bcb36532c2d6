/*
 * Binds the back camera to the given lifecycle with an image-analysis stream and tries to decode a
 * QR code from each frame, passing the text to Setup.parse. start() attaches the analyzer once the
 * camera provider is ready. Frames run on a private single-thread executor, and results are posted
 * back to the main thread. A valid configuration stops the camera and reaches found once, while
 * invalid codes reach bad at most about every two seconds. After stop(), queued frames are closed
 * unread.
 */
package com.garritec.ask

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** CameraX + ZXing으로 QR 하나를 읽는다. */
class Scan(private val ctx: Context, private val owner: LifecycleOwner) {

    private val reader = QRCodeReader()
    private var provider: ProcessCameraProvider? = null
    private var pool: ExecutorService? = null
    private var stopped = false
    /**
     * Wall-clock time of the last bad report; it is only touched on the analysis thread.
     */
    private var lastBad = 0L

    fun start(found: (Setup.Conf) -> Unit, bad: (String) -> Unit) {
        stopped = false
        val exec = Executors.newSingleThreadExecutor().also { pool = it }
        val future = ProcessCameraProvider.getInstance(ctx)
        future.addListener({
            try {
                val prov = future.get().also { provider = it }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(exec) { look(it, found, bad) }
                // Releases any earlier camera use before binding this analysis.
                prov.unbindAll()
                prov.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            } catch (e: Exception) {
                // Failure to get the provider or to bind is reported once through bad.
                bad("카메라를 열지 못했습니다")
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    fun stop() {
        stopped = true
        try { provider?.unbindAll() } catch (_: Exception) {}
        provider = null
        pool?.shutdown(); pool = null
    }

    private fun look(image: ImageProxy, found: (Setup.Conf) -> Unit, bad: (String) -> Unit) {
        if (stopped) { image.close(); return }
        try {
            val plane = image.planes[0]
            val buf = plane.buffer
            // Copies the luminance plane into an array because the image is closed before this
            // method returns.
            val data = ByteArray(buf.remaining()); buf.get(data)
            // Passes rowStride as the data width so row padding is skipped, and crops to the full
            // image width and height.
            val source = PlanarYUVLuminanceSource(
                data, plane.rowStride, image.height, 0, 0,
                image.width, image.height, false)
            val text = reader.decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
            when (val r = Setup.parse(text)) {
                is Setup.Result.Ok -> {
                    // Marks stopped at once so no later frame can produce a second result; the
                    // camera is unbound on the main thread, as CameraX requires, before delivering.
                    stopped = true
                    ContextCompat.getMainExecutor(ctx).execute { stop(); found(r.conf) }
                }
                is Setup.Result.Bad -> {
                    val now = System.currentTimeMillis()
                    // For example, a bad code seen at 1000 ms and again at 2500 ms is reported
                    // once; a new report needs more than 2000 ms since the last.
                    if (now - lastBad > 2000) {
                        lastBad = now
                        ContextCompat.getMainExecutor(ctx).execute { bad(r.reason) }
                    }
                }
            }
        } catch (_: Exception) {
            // QR이 없거나 읽지 못한 프레임은 넘긴다
        } finally {
            // Reset clears reader state between frames, and the image is always closed so CameraX
            // can deliver the next frame.
            try { reader.reset() } catch (_: Exception) {}
            try { image.close() } catch (_: Exception) {}
        }
    }
}
