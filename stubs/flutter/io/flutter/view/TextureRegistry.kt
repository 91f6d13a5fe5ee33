// Stand-in for Flutter's TextureRegistry: called members only.
package io.flutter.view

import android.view.Surface

/** Реестр текстур. */
interface TextureRegistry {
  fun createSurfaceProducer(): SurfaceProducer

  interface SurfaceProducer {
    val surface: Surface

    fun id(): Long

    fun setSize(width: Int, height: Int)

    fun release()
  }
}
