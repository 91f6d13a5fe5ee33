/*
 * Bridges one method channel to camera controllers kept one per lens direction: create makes a
 * Flutter texture for a direction, dispose drops it, and takePicture asks that direction's
 * controller for a picture. After each create or dispose, the direction's controller is handed
 * every producer facing that way, so one controller feeds all of its textures. Controllers are
 * made on first use and report size changes and recognition frames back through invoke, which runs
 * on the main looper and adds direction and orientation. Detaching stops incoming calls, closes
 * the controllers and then releases the textures.
 */
package my.quadaren.multicamera

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.*
import android.view.Display
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import io.flutter.view.TextureRegistry.SurfaceProducer

/** Точка входа плагина. */
class CameraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, DisplayManager.DisplayListener {
  private lateinit var binding: FlutterPlugin.FlutterPluginBinding
  private lateinit var channel: MethodChannel
  internal val context get() = binding.applicationContext
  /**
   * Replies and calls toward Dart are posted here, because Flutter channels are used from the
   * platform main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private val cameras = HashMap<Long, Camera>()
  private val controllers = HashMap<Camera.Direction, MultiCameraController>()
  private val displayManager get() = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  internal val displayRotation get() = displayManager.getDisplay(Display.DEFAULT_DISPLAY).rotation

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    this.binding = binding
    channel = MethodChannel(binding.binaryMessenger, "my.quadaren.multicamera").apply { setMethodCallHandler(this@CameraPlugin) }
    displayManager.registerDisplayListener(this, main)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    displayManager.unregisterDisplayListener(this)
    controllers.values.forEach { it.close() }
    controllers.clear()
    cameras.values.forEach { it.producer.release() }
    cameras.clear()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // This is null when the argument is absent, which create and takePicture do not allow; a name
    // other than Front or Back makes valueOf throw.
    val direction = call.argument<String>("direction")?.let { Camera.Direction.valueOf(it) }
    when (call.method) {
      "create" -> {
        val camera = Camera(direction!!, binding.textureRegistry.createSurfaceProducer())
        cameras[camera.producer.id()] = camera
        // This runs after the insert, so with two Back textures and one Front the Back controller
        // is handed both Back producers.
        updateProducers(camera.direction)
        result.success(camera.producer.id())
      }
      "dispose" -> {
        // An unknown id, such as 99, changes nothing but is still answered; a known one leaves the
        // controller's list before its surface is released.
        cameras.remove(call.argument<Number>("textureId")?.toLong())?.let {
          updateProducers(it.direction)
          it.producer.release()
        }
        result.success(null)
      }
      "takePicture" -> controller(direction!!).requestCapture(call.argument("immediate")!!) { main.post { result.success(it) } }
      else -> result.notImplemented()
    }
  }

  private fun updateProducers(direction: Camera.Direction) =
      controller(direction).setProducers(cameras.values.filter { it.direction == direction }.map { it.producer })

  /** Контроллер направления; любой ответ Dart на кадр освобождает его. */
  private fun controller(direction: Camera.Direction) =
      controllers.getOrPut(direction) {
        MultiCameraController(this, direction, { invoke(direction, "onStateChanged") { mapOf("width" to it.size.width, "height" to it.size.height) } }) { image, release ->
          // Read here, while the image is surely open.
          val plane = image.planes[0]
          // Only the first plane is copied. It is sent with its row stride so Dart can step
          // through rows that may be longer than the width.
          val bytes = plane.buffer.let { ByteArray(it.remaining()).apply(it::get) }
          val args = mapOf("width" to image.width, "height" to image.height, "rowStride" to plane.rowStride, "bytes" to bytes)
          val reply = object : MethodChannel.Result {
            override fun success(result: Any?) = release()

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = release()

            override fun notImplemented() = release()
          }
          invoke(direction, "onRecognitionImage", reply) { args }
        }
      }

  /** Вызов Dart на главном потоке. */
  private fun invoke(direction: Camera.Direction, method: String, reply: MethodChannel.Result? = null, args: (MultiCameraController) -> Map<String, Any>) =
      main.post {
        // Posts still queued after detach has cleared the controllers end here without a call.
        val controller = controllers[direction] ?: return@post
        // Direction and orientation are added last and win over same-named keys, so a Back state
        // change sends width 640, height 480, direction Back and orientation 1.
        channel.invokeMethod(method, args(controller) + mapOf("direction" to direction.name, "orientation" to controller.orientation), reply)
      }

  override fun onDisplayChanged(displayId: Int) = controllers.values.forEach { it.scheduleOrientationUpdate() }

  override fun onDisplayAdded(displayId: Int) {}

  override fun onDisplayRemoved(displayId: Int) {}
}

/** Камера Flutter: направление и текстура. */
internal class Camera(val direction: Direction, val producer: SurfaceProducer) {
  enum class Direction { Front, Back }
}
