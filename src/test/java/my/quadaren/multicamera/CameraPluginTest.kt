/*
 * Drives the plugin through Engine under Robolectric, asserting what reaches Dart, what calls
 * answer and which capture sessions are open. Frames only flow when ShadowSession.frame() is
 * called, which await and several until loops do. Delayed work waits for idleFor to move the main
 * looper's clock. Example makes the same kinds of calls and prints every answer and every Dart
 * call.
 */
package my.quadaren.multicamera

import android.hardware.camera2.CaptureResult.*
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.exifinterface.media.ExifInterface.*
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

/** Задания плагина. */
@RunWith(RobolectricTestRunner::class)
class CameraPluginTest {
  private val engine by lazy { Engine() }

  private fun create(direction: String = "Back") = engine.call("create", "direction" to direction)

  /**
   * Waits until exactly count capture sessions are open; each direction in use holds one.
   */
  private fun sessions(count: Int) = until { ShadowSession.sessions.takeIf { it.size == count } }

  private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  @Test
  fun attachDetachTeardownAndMistakes() {
    assertEquals("notImplemented", engine.call("zoom"))
    create()
    // This picture is not immediate, so it stays pending until detach answers it with null.
    val waiting = engine.picture(immediate = false)
    sessions(1)
    engine.detach()
    assertNull(engine.handler)
    assertNull(waiting.await())
    sessions(0)
    assertFalse(engine.producers[0].surface.isValid)
  }

  @Test
  fun previewAndStateShareOneCameraPerDirection() {
    // Ids count up from 10 in Engine's createSurfaceProducer.
    assertEquals(listOf(10L, 11L, 12L), listOf(create(), create(), create("Front")))
    // Back lists 320x240 and 640x480, and both of its textures get 640x480; Front lists only
    // 320x240.
    until { engine.producers.map { it.size }.takeIf { it == listOf(Size(640, 480), Size(640, 480), Size(320, 240)) } }
    // There are three textures but only one session per direction.
    sessions(2)
    val state = until { engine.toDart.find { it.argument<String>("direction") == "Back" } }
    assertEquals(mapOf("width" to 640, "height" to 480, "direction" to "Back", "orientation" to 1), state.arguments)
  }

  @Test
  fun disposeReleasesTheSessionWithTheLastTexture() {
    create()
    create()
    sessions(1)
    assertNull(engine.call("dispose", "textureId" to 99L))
    engine.call("dispose", "textureId" to 10L)
    // Only the disposed texture's surface is released; the session stays open for the other one.
    assertEquals(listOf(false, true), engine.producers.map { it.surface.isValid })
    engine.call("dispose", "textureId" to 11L)
    sessions(0)
    // No preview is open: the request itself makes the session.
    assertEquals(ORIENTATION_ROTATE_90, exif(engine.picture().await()))
  }

  @Test
  fun waitingPictureComesOnceAutoExposureConverges() {
    val waiting = engine.picture(immediate = false)
    // An immediate picture is answered while exposure is still searching; the waiting one stays
    // open until exposure converges.
    ShadowSession.aeState = CONTROL_AE_STATE_SEARCHING
    assertNotNull(engine.picture().await())
    assertFalse(waiting.done)
    ShadowSession.aeState = CONTROL_AE_STATE_CONVERGED
    assertNotNull(waiting.await())
  }

  @Test
  fun recognitionFramesGoOneAtATime() {
    var held: MethodChannel.Result? = null
    // Recognition replies are held, not answered, so the frame stays unreleased.
    engine.dart = { call, reply -> if (call.method == "onRecognitionImage") held = reply }
    create()
    val frame = until { ShadowSession.frame(); held }.let { engine.toDart.last() }
    // A 128 by 96 frame sends only its first plane: row stride 128 and 128 * 96 = 12288 bytes.
    assertEquals(listOf(128, 96, 128, 128 * 96), listOf("width", "height", "rowStride").map { frame.argument<Int>(it) } + frame.argument<ByteArray>("bytes")!!.size)
    held!!.notImplemented()
    engine.picture().await()
    // Answering released the frame, yet no second frame has come by the time the picture is back.
    assertEquals(1, engine.count("onRecognitionImage"))
    // The second frame only arrives once 200 ms of main-looper time have passed.
    idleFor(200)
    until { ShadowSession.frame(); engine.count("onRecognitionImage").takeIf { it == 2 } }
  }

  @Test
  fun turnedDisplayTurnsTheExifOrientation() {
    create()
    create("Front")
    until { engine.count("onStateChanged").takeIf { it == 2 } }
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
    // Turning the display makes each controller send its state again, so 2 calls become 4.
    until { engine.count("onStateChanged").takeIf { it == 4 } }
    assertEquals(ORIENTATION_ROTATE_180, exif(engine.picture().await()))
    assertEquals(ORIENTATION_ROTATE_180, exif(engine.picture("Front").await()))
  }

  @Test
  fun missingOrFailingCameraIsRetriedEverySecond() {
    val engine = Engine(cameras = false)
    engine.call("create", "direction" to "Back")
    Thread.sleep(100)
    engine.addCameras()
    // Cameras added after create are not picked up until the one-second retry runs.
    assertEquals(0, engine.toDart.size)
    idleFor(1000)
    until { engine.toDart.firstOrNull() }
    // The next capture is dropped, leaving the picture without an answer; the loop waits until the
    // drop has been used.
    ShadowSession.drop = true
    val lost = engine.picture()
    until { ShadowSession.frame(); lost.takeUnless { ShadowSession.drop } }
    Thread.sleep(100)
    engine.disconnect()
    Thread.sleep(100)
    idleFor(1000)
    // After the disconnect and the retry, the lost picture is answered with null and a new one
    // succeeds.
    assertNull(lost.await())
    assertNotNull(engine.picture().await())
  }

  @Test
  fun inputSurfaceChangesOnlyWithTheSize() {
    val manager = PreviewSurfaceManager(Camera.Direction.Front)
    val first = manager.surfaceFor(Size(4, 3))
    assertSame(first, manager.surfaceFor(Size(4, 3)))
    assertNotSame(first, manager.surfaceFor(Size(8, 6)))
    assertFalse(first.isValid)
    manager.close()
  }
}

/** Пример: печатает ответы и вызовы Dart. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val engine = Engine()

  /**
   * Byte arrays, including those inside maps, print as their size.
   */
  private fun show(value: Any?): Any? = if (value is ByteArray) "${value.size} bytes" else (value as? Map<*, *>)?.mapValues { show(it.value) } ?: value

  private fun call(method: String, vararg args: Pair<String, Any>) = println("$method ${mapOf(*args)} -> ${show(engine.call(method, *args))}")

  private fun picture(immediate: Boolean) = engine.picture(immediate = immediate).await().let { println("takePicture immediate=$immediate -> ${show(it)}, EXIF ${exif(it)}") }

  @Test
  fun run() {
    engine.dart = { call, reply ->
      println("  Dart got ${call.method} ${show(call.arguments)}")
      reply?.success(null)
    }
    for (direction in listOf("Back", "Back", "Front")) call("create", "direction" to direction)
    picture(true)
    picture(false)
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
    until { engine.count("onStateChanged").takeIf { it == 4 } }
    picture(true)
    call("takePictur")
    for (id in 10L..12L) call("dispose", "textureId" to id)
    engine.detach()
  }
}
