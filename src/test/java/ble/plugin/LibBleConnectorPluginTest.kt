/*
 * Checks the plug-in's method channel. After attach, getPlatformVersion is answered with the
 * version text, and any other method is reported as not implemented. After detach the channel has
 * no handler, and the empty reply makes the same call come back as not implemented.
 */
package ble.plugin

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibBleConnectorPluginTest {

    @Test
    fun answersPlatformVersionUntilDetached() {
        val engine = FlutterEngine()
        val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine)
        val plugin = LibBleConnectorPlugin()
        val dart = MethodChannel(engine.dartExecutor.dartMessenger, "lib_ble_connector")
        val answers = mutableListOf<Any?>()
        // Records each outcome in order, so the list shows which call got which answer.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                answers += result
            }

            override fun notImplemented() {
                answers += "not implemented"
            }
        }

        plugin.onAttachedToEngine(binding)
        dart.invokeMethod("getPlatformVersion", null, result)
        dart.invokeMethod("getBatteryLevel", null, result)
        plugin.onDetachedFromEngine(binding)
        dart.invokeMethod("getPlatformVersion", null, result)

        assertEquals(listOf("Android 15", "not implemented", "not implemented"), answers)
    }
}
