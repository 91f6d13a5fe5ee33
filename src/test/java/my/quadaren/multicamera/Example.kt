package my.quadaren.multicamera

import android.view.Surface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

/** Пример: движок стенда проходит задания плагина и печатает ответы и вызовы Dart. */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val engine = Engine()

  private fun show(value: Any?): Any? = if (value is ByteArray) "${value.size} bytes" else if (value is Map<*, *>) value.mapValues { show(it.value) } else value

  private fun call(method: String, vararg args: Pair<String, Any>) = println("$method ${mapOf(*args)} -> ${show(engine.call(method, *args))}")

  private fun picture(immediate: Boolean) =
      engine.picture(immediate = immediate).await().let { println("takePicture Back immediate=$immediate -> ${show(it)}, EXIF orientation ${exif(it)}") }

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
