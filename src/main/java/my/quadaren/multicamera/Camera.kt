package my.quadaren.multicamera

import io.flutter.view.TextureRegistry.SurfaceProducer

/** Одно представление камеры Flutter: направление и его текстура. */
internal class Camera(val direction: Direction, val producer: SurfaceProducer) {
  enum class Direction { Front, Back }
}
