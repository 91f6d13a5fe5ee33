// Stand-in for Flutter's method channels: called members only; calls travel as they are, without a codec.
package io.flutter.plugin.common

/** Мессенджер Flutter. */
interface BinaryMessenger {
  fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?)

  fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

/** Вызов метода. */
class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Arguments that are neither a map nor null give null here, unlike Flutter, which throws a
   * ClassCastException.
   */
  fun <T> argument(key: String) = (arguments as? Map<*, *>)?.get(key) as T?
}

/** Канал методов. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

  fun invokeMethod(method: String, arguments: Any?, callback: Result?) = messenger.send(name, MethodCall(method, arguments), callback)

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
