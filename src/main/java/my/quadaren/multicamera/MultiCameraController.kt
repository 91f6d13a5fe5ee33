/*
 * Opens one camera2 device facing the requested direction on its own handler thread and runs a
 * capture session that feeds the shared preview surface, a JPEG reader at preview size and a YUV
 * reader at one fifth of that size for recognition. The public calls post their work onto that
 * handler, and the camera and reader callbacks are given the same handler or looper, so this state
 * is changed there; close instead sets a flag and joins the thread. The session exists only while
 * preview producers or photo callbacks are waiting, and updateSession creates or releases it. Each
 * completed repeating frame reports the auto-exposure state, and a waiting photo triggers one
 * extra capture that also targets the JPEG reader. Open failures, disconnects and errors close the
 * device and retry after one second until close is called.
 */
package my.quadaren.multicamera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult.*
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.Closeable
import java.io.File

/** Обёртка над android.hardware.camera2 для открытия и управления одной камерой с совместным preview. */
internal class MultiCameraController(
    private val plugin: CameraPlugin,
    private val direction: Camera.Direction,
    private val onStateChanged: () -> Unit,
    private val onRecognitionImage: (Image, () -> Unit) -> Unit,
) : CameraDevice.StateCallback(), Closeable {
  /**
   * Resolved on first use, which is openCamera running on the handler thread.
   */
  private val cameraManager: CameraManager
      by lazy { plugin.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager }

  /**
   * Started at once because the handler on the next line needs its looper.
   */
  private val thread = HandlerThread("my.quadaren.multicamera.${direction.name}").apply { start() }
  private val handler = Handler(thread.looper)

  private var cameraDevice: CameraDevice? = null
  private var captureSession: CameraCaptureSession? = null
  private var characteristics: CameraCharacteristics? = null
  private var photoReader: ImageReader? = null
  private var analysisReader: ImageReader? = null
  private val surfaceManager = PreviewSurfaceManager(direction)

  private var producers = emptyList<SurfaceProducer>()
  /**
   * Stays 1x1 until chooseOutputSize runs, so producers set before that are resized later.
   */
  private var previewSize = Size(1, 1)
  /**
   * Quarter turns from 0 to 3, e.g. 270 degrees gives 3.
   */
  var orientation = 0
    private set
  private var closed = false
  /**
   * True from the openCamera call until onOpened, onDisconnected or onError, so closeCameraDevice
   * leaves the thread running for that callback to quit it.
   */
  private var opening = false

  /**
   * Allows only one photo capture in flight.
   */
  private var photoPending = false
  private var aeConverged = false
  private var analysisBusy = false

  /**
   * Waits for converged or locked auto-exposure before it is served.
   */
  private val pendingCallbacks = ArrayList<(ByteArray?) -> Unit>()
  /**
   * Served by the next photo, whatever the exposure state.
   */
  private val immediateCallbacks = ArrayList<(ByteArray?) -> Unit>()

  private val captureCallback =
      object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
          // A missing AE state is not in the list, so it counts as not converged.
          aeConverged = result.get(CONTROL_AE_STATE) in listOf(CONTROL_AE_STATE_CONVERGED, CONTROL_AE_STATE_LOCKED)
          val needCapture = (pendingCallbacks.isNotEmpty() && aeConverged) || immediateCallbacks.isNotEmpty()
          // Example: one pending callback while AE is searching submits nothing; the first frame
          // reporting converged submits a capture, and photoPending blocks further submits until
          // the photo arrives.
          if (needCapture && !photoPending) {
            photoPending = true
            submitCaptureRequest(true)
          }
        }
      }

  init {
    scheduleOpen()
  }

  val size: Size
    get() = previewSize

  /** Запланировать открытие камеры на потоке обработчика. */
  private fun scheduleOpen() {
    handler.post { openCamera() }
  }

  private fun openCamera() {
    try {
      val lensFacing = if (direction == Camera.Direction.Front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
      val allCameras = cameraManager.cameraIdList
      // Falls back to the first camera ID; an empty list makes first() throw, which the catch
      // turns into a retry.
      val id = allCameras.firstOrNull { cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing } ?: allCameras.first()
      characteristics = cameraManager.getCameraCharacteristics(id)
      // Size and orientation are set before onStateChanged, so listeners see both before the
      // device opens.
      chooseOutputSize()
      updateOrientation()
      onStateChanged()
      cameraManager.openCamera(id, this, null)
      // The open callbacks come on this thread's looper, so they cannot run before this line sets
      // the flag.
      opening = true
    } catch (e: Exception) {
      closeCameraDevice()
      if (!closed) {
        // Retries every 1000 ms until close sets closed.
        handler.postDelayed({ openCamera() }, 1000)
      }
    }
  }

  /** Установить новые SurfaceProducer для режима отображения. */
  fun setProducers(value: List<SurfaceProducer>) {
    // Posted like the other calls, so it cannot race onOpened.
    handler.post {
      producers = value
      val surfaces = value.map { producer ->
        producer.setSize(previewSize.width, previewSize.height)
        producer.surface
      }
      surfaceManager.setOutputSurfaces(surfaces)
      updateSession()
    }
  }

  /** Создать или уничтожить capture session в зависимости от наличия preview и фото. */
  private fun updateSession() {
    val shouldExist = producers.isNotEmpty() || pendingCallbacks.isNotEmpty() || immediateCallbacks.isNotEmpty()
    // Example: producers cleared with no callbacks left while a session exists releases it;
    // producers set while no session exists creates one.
    if (shouldExist == (captureSession != null)) return
    if (shouldExist) createCaptureSession() else releaseResources()
  }

  private fun submitCaptureRequest(capture: Boolean = false) {
    // Returns quietly until the device, session and readers exist; onConfigured calls it again.
    val cam = cameraDevice ?: return
    val session = captureSession ?: return
    val previewSurface = surfaceManager.surfaceFor(previewSize)
    val photoReader = photoReader ?: return
    val analysisReader = analysisReader ?: return

    // The preview template is used for the still capture as well; only the one-shot capture adds
    // the JPEG reader.
    val request = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
      addTarget(previewSurface)
      if (capture) addTarget(photoReader.surface)
      addTarget(analysisReader.surface)
    }
    try {
      if (capture) {
        // The capture's own completion also reaches captureCallback, where photoPending stops a
        // second submit.
        session.capture(request.build(), captureCallback, null)
      } else {
        session.setRepeatingRequest(request.build(), captureCallback, null)
      }
    } catch (_: IllegalStateException) {
    }
  }

  fun scheduleOrientationUpdate() {
    handler.post {
      updateOrientation()
      onStateChanged()
    }
  }

  /** Записать EXIF-ориентацию в байты JPEG. Возвращает обновлённые байты. */
  private fun applyExifOrientation(bytes: ByteArray): ByteArray {
    // ExifInterface edits a file path, so the JPEG goes through a cache file that the finally
    // block deletes even on failure.
    val temp = File.createTempFile("capture", ".jpg", plugin.context.cacheDir)
    return try {
      temp.outputStream().use { it.write(bytes) }
      val exif = ExifInterface(temp.absolutePath)
      exif.setAttribute(
          ExifInterface.TAG_ORIENTATION,
          when (orientation % 4) {
            1 -> ExifInterface.ORIENTATION_ROTATE_90
            2 -> ExifInterface.ORIENTATION_ROTATE_180
            3 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
          }.toString(),
      )
      exif.saveAttributes()
      temp.inputStream().use { it.readBytes() }
    } finally {
      temp.delete()
    }
  }

  override fun close() {
    closed = true
    handler.post { closeCameraDevice() }
    // closeCameraDevice quits the thread, or the callback of a pending open does. Delayed retries
    // are dropped.
    thread.join()
    // Closed only after join returns, when no handler task can still use it.
    surfaceManager.close()
  }

  /** Пересчитать ориентацию камеры и передать её в поверхность. */
  private fun updateOrientation() {
    val chars = characteristics ?: return
    // Leaves orientation unchanged when the sensor orientation or the display rotation is unknown.
    val sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: return
    val displayRotationDegrees =
        when (plugin.displayRotation) {
          Surface.ROTATION_0 -> 0
          Surface.ROTATION_90 -> 90
          Surface.ROTATION_180 -> 180
          Surface.ROTATION_270 -> 270
          else -> return
        }
    val degrees =
        when (direction) {
          // Example: front sensor 270 with display 90 gives 360 % 360 = 0; back sensor 90 with
          // display 90 gives (90 - 90 + 360) % 360 = 0.
          Camera.Direction.Front -> (sensorOrientation + displayRotationDegrees) % 360
          Camera.Direction.Back -> (sensorOrientation - displayRotationDegrees + 360) % 360
        }
    orientation = degrees / 90
    surfaceManager.updateOrientation(orientation)
  }

  /** Выбрать наибольший выходной размер для превью. */
  private fun chooseOutputSize() {
    val chars = characteristics ?: return
    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
    // An empty size list makes maxBy throw, and openCamera's catch turns that into a retry.
    val best = map.getOutputSizes(SurfaceTexture::class.java).maxBy { it.width * it.height }
    previewSize = best
    // Producers already present are resized to the new preview size.
    val surfaces = producers.map { producer ->
      producer.setSize(best.width, best.height)
      producer.surface
    }
    surfaceManager.onOutputSizeChanged(surfaces)
  }

  private fun closeCameraDevice() {
    releaseResources()
    cameraDevice?.close()
    cameraDevice = null
    // With an open still in flight, onOpened quits the thread instead.
    if (closed && !opening) thread.quitSafely()
  }

  /** Освободить capture session и readers, завершить ожидающие callback'и. */
  private fun releaseResources() {
    // Waiting callbacks receive null, meaning no photo, before the lists are cleared.
    for (callback in pendingCallbacks) callback(null)
    for (callback in immediateCallbacks) callback(null)
    pendingCallbacks.clear()
    immediateCallbacks.clear()
    photoPending = false
    captureSession?.close()
    captureSession = null
    photoReader?.close()
    photoReader = null
    analysisReader?.close()
    analysisReader = null
  }

  /** Создать capture session с текущей preview surface, photo reader и analysis reader. */
  private fun createCaptureSession() {
    // The readers exist from creation on, the session only once configured.
    if (captureSession != null || photoReader != null) return
    val cam = cameraDevice ?: return
    val previewSurface = surfaceManager.surfaceFor(previewSize)
    val photoReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.JPEG, 2)
    // A fifth of the preview size, e.g. 4000x3000 gives 800x600; each reader holds at most two
    // images.
    val analysisReader = ImageReader.newInstance((previewSize.width * 0.2).toInt(), (previewSize.height * 0.2).toInt(), ImageFormat.YUV_420_888, 2)
    // Listeners run on the handler, so they touch this state in sequence with the posted tasks.
    photoReader.setOnImageAvailableListener({ onPhotoImageAvailable(it) }, handler)
    analysisReader.setOnImageAvailableListener({ onAnalysisImageAvailable(it) }, handler)
    this.photoReader = photoReader
    this.analysisReader = analysisReader
    cam.createCaptureSession(
      listOf(previewSurface, photoReader.surface, analysisReader.surface),
      object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
          captureSession = session
          submitCaptureRequest()
        }

        // The readers are released while captureSession stays null, so a later updateSession can
        // build a new session.
        override fun onConfigureFailed(session: CameraCaptureSession) = releaseResources()
      },
      handler,
    )
  }

  /** Обработать готовое фото: записать EXIF, прочитать байты, передать callback'ам. */
  private fun onPhotoImageAvailable(reader: ImageReader) {
        val image = reader.acquireNextImage() ?: return
        // Immediate callbacks always take this photo; pending ones only if the last frame reported
        // converged exposure.
        val jobs = ArrayList(immediateCallbacks).also { immediateCallbacks.clear() }
        if (aeConverged && pendingCallbacks.isNotEmpty()) {
            jobs.addAll(pendingCallbacks)
            pendingCallbacks.clear()
        }
      if (jobs.isNotEmpty()) {
        // A JPEG image has one plane, and its bytes are copied before the image is closed.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val exifBytes = applyExifOrientation(bytes)
        jobs.forEach { it(exifBytes) }
      }
      // When no callbacks remain, the image is just discarded, and the repeating preview request
      // is submitted again.
      image.close()
      photoPending = false
      submitCaptureRequest()
    }

  /** Обработать кадр для распознавания: не более 1 изображения в обработке. */
  private fun onAnalysisImageAvailable(reader: ImageReader) {
    val image = reader.acquireNextImage() ?: return
    // Frames that arrive while an image is with the recognizer are closed and dropped.
    if (analysisBusy) {
      image.close()
      return
    }
    analysisBusy = true
    // The recognizer calls the lambda when done, and the image is then held 200 ms more before the
    // next frame is accepted.
    onRecognitionImage(image) { scheduleImageRelease(image) }
  }

  /** Освободить изображение через 200 мс. */
  private fun scheduleImageRelease(image: Image) {
    // Posting puts the release back on the handler thread, wherever the recognizer calls from.
    handler.postDelayed({ releaseImage(image) }, 200)
  }

  private fun releaseImage(image: Image) {
    image.close()
    analysisBusy = false
  }

  override fun onOpened(camera: CameraDevice) {
    opening = false
    // Close was called while the open was in flight, so this callback quits the thread that
    // close() joins.
    if (closed) {
      camera.close()
      thread.quitSafely()
      return
    }
    cameraDevice = camera
    // A session starts at once if producers or photo callbacks are already waiting.
    updateSession()
  }

  override fun onDisconnected(camera: CameraDevice) {
    opening = false
    // Stored so that closeCameraDevice closes this device.
    cameraDevice = camera
    closeCameraDevice()
    if (!closed) {
      handler.postDelayed({ openCamera() }, 1000)
    }
  }

  override fun onError(camera: CameraDevice, error: Int) {
    opening = false
    cameraDevice = camera
    closeCameraDevice()
    if (!closed) {
      handler.postDelayed({ openCamera() }, 1000)
    }
  }

  fun requestCapture(immediate: Boolean, callback: (ByteArray?) -> Unit) {
    handler.post {
      // Immediate requests skip the exposure wait; either kind creates the session if none exists.
      if (immediate) immediateCallbacks.add(callback) else pendingCallbacks.add(callback)
      updateSession()
    }
  }
}
