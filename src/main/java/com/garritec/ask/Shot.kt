/*
 * Opens the back camera for still capture only and turns one shutter press into two in-memory
 * results: a JPEG for reading and a small two-colour bitmap. open() gets the camera provider
 * asynchronously and sets capture only once binding succeeds. take() therefore fails at once until
 * that listener has run, and again after close(). Each picture is rotated upright. It is then
 * shrunk twice from the same full bitmap: once for the 1024 px JPEG and once for the 240 px
 * dithered image. Both callbacks run on the main executor.
 */
package com.garritec.ask

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream

/**
 * 셔터로 사진을 찍어 메모리(ByteArray)로만 넘긴다.
 * 미리보기도, 저장도 없음.
 */
class Shot(private val ctx: Context, private val owner: LifecycleOwner) {
    /**
     * Kept so close() can unbind whatever open() bound.
     */
    private var provider: ProcessCameraProvider? = null
    private var capture: ImageCapture? = null
    private val main get() = ContextCompat.getMainExecutor(ctx)

    /** 후면 카메라에 사진 캡처만 묶어 연다 (미리보기 없음). */
    fun open(onFail: (String) -> Unit) {
        // getInstance returns a future, and the listener below runs on the main thread once the
        // provider is ready.
        val f = ProcessCameraProvider.getInstance(ctx)
        f.addListener({
            try {
                val pr = f.get()
                provider = pr
                val cap = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()
                // Unbinding first leaves this capture use case as the only one bound to the back
                // camera.
                pr.unbindAll()
                pr.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, cap)
                // Assigned last, so a failed bind leaves capture null and take() reports the
                // camera as not ready.
                capture = cap
            } catch (e: Exception) { onFail("카메라를 열지 못했습니다. 권한을 확인해 주세요") }
        }, main)
    }

    fun close() {
        try { provider?.unbindAll() } catch (_: Exception) {}
        capture = null
    }

    /**
     * 셔터 1회: 한 장 찍어 판독용 JPEG 바이트와 초록 2색으로 디더한 작은 비트맵을 함께 넘긴다.
     */
    fun take(ok: (ByteArray, Bitmap?) -> Unit, fail: (String) -> Unit) {
        // Guards calls made before open() has finished binding.
        val cap = capture ?: run { fail("카메라가 아직 준비되지 않았습니다"); return }
        cap.takePicture(main, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    // The encoded JPEG bytes are copied out of the first plane before the image is
                    // closed, because the buffer is not usable afterwards.
                    val jpg = image.planes[0].buffer.let { b -> ByteArray(b.remaining()).also { b.get(it) } }
                    val deg = image.imageInfo.rotationDegrees
                    // Closed early to release the capture buffer, and only the copied bytes are
                    // used from here on.
                    image.close()
                    var bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
                        ?: return fail("사진을 읽지 못했습니다")
                    // The image's rotation is applied to the pixels. For example, 90 turns a
                    // 4000×3000 bitmap into 3000×4000.
                    if (deg != 0) bmp = turn(bmp, deg)
                    // 판독용 JPEG: 긴 변 1024px, 품질 80
                    val scaled = shrink(bmp, 1024)
                    val out = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
                    // 긴 변 240px로 줄여 초록/검정 두 색으로 디더
                    val visual = shrink(bmp, 240).let { green(it) }
                    ok(out.toByteArray(), visual)
                } catch (e: Exception) {
                    // runCatching is used because the image may already have been closed before
                    // the exception.
                    runCatching { image.close() }
                    fail("사진을 다루지 못했습니다")
                }
            }
            // The numeric capture error code is appended so failures can be told apart.
            override fun onError(e: ImageCaptureException) { fail("찍지 못했습니다 (${e.imageCaptureError})") }
        })
    }

    companion object {
        fun turn(b: Bitmap, deg: Int): Bitmap {
            val m = Matrix().apply { postRotate(deg.toFloat()) }
            return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        }
        /**
         * Scales so the longer side equals long and keeps the aspect ratio. For example, 4000×3000
         * with long 1024 gives r 0.256 and 1024×768. A bitmap already within the limit is returned
         * as the same instance. coerceAtLeast keeps very thin images from reaching zero width or
         * height.
         */
        fun shrink(b: Bitmap, long: Int): Bitmap {
            val s = maxOf(b.width, b.height)
            if (s <= long) return b
            val r = long / s.toFloat()
            return Bitmap.createScaledBitmap(b, (b.width * r).toInt().coerceAtLeast(1), (b.height * r).toInt().coerceAtLeast(1), true)
        }
        // 밝기(그레이) → Floyd-Steinberg 디더로 밝은 초록/거의 검정 두 색만 남긴다.
        fun green(src: Bitmap): Bitmap {
            val w = src.width; val h = src.height
            val px = IntArray(w * h); src.getPixels(px, 0, w, 0, 0, w, h)
            // Grey value uses the weights 0.299, 0.587 and 0.114 on red, green and blue, giving 0
            // to 255.
            val g = FloatArray(w * h) { i -> val p = px[i]
                (((p shr 16) and 0xFF) * 0.299f + ((p shr 8) and 0xFF) * 0.587f + (p and 0xFF) * 0.114f) }
            // Row-major order matters because error is pushed only to the right and to the row
            // below, so each pixel has received all its error before it is thresholded.
            for (y in 0 until h) for (x in 0 until w) {
                val i = y * w + x
                val old = g[i]
                val n = if (old > 128f) 255f else 0f
                px[i] = if (n > 0f) 0xFF6EF7A0.toInt() else 0xFF04140B.toInt()   // 밝은 초록 / 어두운 초록
                // For example, grey 200 becomes 255, giving err -55, and the right neighbour gains
                // about -24.06 (7/16 of it). Neighbours outside the image are skipped.
                val err = old - n
                fun add(nx: Int, ny: Int, wt: Float) { if (nx in 0 until w && ny in 0 until h) g[ny * w + nx] += err * wt }
                add(x + 1, y, 7f / 16); add(x - 1, y + 1, 3f / 16); add(x, y + 1, 5f / 16); add(x + 1, y + 1, 1f / 16)  // 오차 확산
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }
    }
}
