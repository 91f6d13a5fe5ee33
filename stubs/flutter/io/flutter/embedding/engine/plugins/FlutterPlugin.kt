// Stand-in for the Flutter engine's plugin API: called members only.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

/** Плагин движка. */
interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  /**
   * This binding is built directly from three values. Flutter's binding is created by the engine
   * and also carries the engine, platform views and assets.
   */
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger, val textureRegistry: TextureRegistry)
}
