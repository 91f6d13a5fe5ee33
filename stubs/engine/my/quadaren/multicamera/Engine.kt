// Stand-in for the Flutter engine with its Dart side and for the camera device, under Robolectric: a
// capture not dropped, or frame(), sends a frame to the request's surfaces (a JPEG or YUV image), then completes it.
package my.quadaren.multicamera

import android.graphics.*
import android.hardware.camera2.*
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CaptureResult.*
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.os.*
import android.util.Size
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import io.flutter.view.TextureRegistry
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import javax.imageio.ImageIO
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

/** Движок Flutter стенда. */
class Engine(cameras: Boolean = true) : BinaryMessenger, TextureRegistry {
  private val binding = FlutterPlugin.FlutterPluginBinding(getApplication(), this, this)
  private val plugin = CameraPlugin()
  var handler: MethodChannel.MethodCallHandler? = null
  val producers = ArrayList<Producer>()
  val toDart = ArrayList<MethodCall>()
  var dart: (MethodCall, MethodChannel.Result?) -> Unit = { _, reply -> reply?.success(null) }

  init {
    ShadowSession.sessions.clear()
    if (cameras) addCameras()
    plugin.onAttachedToEngine(binding)
  }

  fun addCameras() {
    addCamera("0", LENS_FACING_BACK, 90, Size(320, 240), Size(640, 480))
    addCamera("1", LENS_FACING_FRONT, 270, Size(320, 240))
  }

  fun detach() = plugin.onDetachedFromEngine(binding)

  fun disconnect() = cameraManager.triggerDisconnect()

  override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (channel == "my.quadaren.multicamera") this.handler = handler
  }

  override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
    // Dart's answer runs right here, on the sending thread. Flutter instead delivers the call to
    // Dart, and the reply, later and asynchronously.
    if (channel == "my.quadaren.multicamera") dart(call.also { toDart += it }, reply)
  }

  override fun createSurfaceProducer() = Producer(producers.size + 10L).also { producers += it }

  fun request(method: String, vararg args: Pair<String, Any>) = Answer().also { handler!!.onMethodCall(MethodCall(method, mapOf(*args)), it) }

  fun call(method: String, vararg args: Pair<String, Any>) = request(method, *args).let { until { it.takeIf { it.done } }.value }

  fun picture(direction: String = "Back", immediate: Boolean = true) = request("takePicture", "direction" to direction, "immediate" to immediate)

  fun count(method: String) = toDart.count { it.method == method }
}

fun exif(jpeg: Any?) = ExifInterface((jpeg as ByteArray).inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

private fun addCamera(id: String, facing: Int, sensor: Int, vararg sizes: Size) {
  val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
  shadowOf(characteristics).apply {
    set(LENS_FACING, facing)
    set(SENSOR_ORIENTATION, sensor)
    set(SCALER_STREAM_CONFIGURATION_MAP, sizes.fold(StreamConfigurationMapBuilder.newBuilder()) { map, size -> map.addOutputSize(size) }.build())
  }
  cameraManager.addCamera(id, characteristics)
}

private val cameraManager get() = shadowOf(getApplication().getSystemService(CameraManager::class.java))

/** Ждать значения, крутя главный цикл. */
fun <T : Any> until(value: () -> T?): T {
  repeat(1000) {
    shadowOf(Looper.getMainLooper()).idle()
    value()?.let { return it }
    Thread.sleep(10)
  }
  throw AssertionError("timed out")
}

/** Ответ Android на вызов Dart. */
class Answer : MethodChannel.Result {
  var done = false
  var value: Any? = null

  /** Подавать кадры, пока не придёт ответ. */
  fun await() = until { ShadowSession.frame(); takeIf { done } }.value

  override fun success(result: Any?) {
    value = result
    done = true
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error")

  override fun notImplemented() = success("notImplemented")
}

/** Текстура стенда. */
class Producer(private val id: Long) : TextureRegistry.SurfaceProducer {
  override val surface = Surface(SurfaceTexture(0))
  var size: Size? = null

  override fun id() = id

  override fun setSize(width: Int, height: Int) {
    size = Size(width, height)
  }

  override fun release() = surface.release()
}

/** Сессия захвата стенда. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowSession : ShadowCameraCaptureSessionImpl() {
  @RealObject private lateinit var session: CameraCaptureSessionImpl
  private var repeating: (() -> Unit)? = null

  @Implementation
  public override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback, handler: Handler?) =
      1.also { repeating = deliver(request, callback, handler).also { sessions += this } }

  @Implementation
  public override fun capture(request: CaptureRequest, callback: CaptureCallback, handler: Handler?) = 1.also { if (drop) drop = false else deliver(request, callback, handler)() }

  @Implementation
  public override fun close() {
    sessions -= this
    super.close()
  }

  /** Кадр запроса. */
  private fun deliver(request: CaptureRequest, callback: CaptureCallback, handler: Handler?): () -> Unit {
    val thread = handler ?: Handler(Looper.myLooper()!!)
    return {
      thread.post {
        request.targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
        // The result carries only the auto-exposure state, taken from aeState; a camera2 result
        // carries many more keys.
        callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().set(CONTROL_AE_STATE, aeState).build())
      }
    }
  }

  companion object {
    val sessions = CopyOnWriteArraySet<ShadowSession>()
    @Volatile var aeState = CONTROL_AE_STATE_CONVERGED
    @Volatile var drop = false

    fun frame() = sessions.forEach { it.repeating?.invoke() }
  }
}

/** Кадр ImageReader. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowFrame : ShadowImageReader.ShadowSurfaceImage() {
  @RealObject private lateinit var image: Image
  private val planes by lazy {
    val (width, height) = image.width to image.height
    if (image.format == ImageFormat.JPEG) {
      arrayOf(plane(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray(), 0))
    } else {
      Array(3) { plane(ByteArray(if (it == 0) width * height else width * height / 4), if (it == 0) width else width / 2) }
    }
  }

  @Implementation fun getPlanes() = planes

  private fun plane(bytes: ByteArray, stride: Int) =
      object : Image.Plane() {
        val data = ByteBuffer.wrap(bytes)

        override fun getRowStride() = stride

        override fun getPixelStride() = 1

        override fun getBuffer() = data
      }
}
