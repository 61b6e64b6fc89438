package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host launcher: Robolectric stands in for the Android device. It starts [ServiceStub], points
 * the app at it (system property sellalin.url), then starts, through the real manifest,
 * MainActivity, or AssistActivity with `process TEXT` (PROCESS_TEXT) or `send TEXT` (SEND), and
 * saves a PNG of the screen under target/screenshots/. The app's own classes do the rest.
 */
object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        val url = ServiceStub.start(System.getProperty("stub.port")?.toInt() ?: 0)
        println("Service stand-in: $url")
        System.setProperty("sellalin.url", url)
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        // The device runs in Robolectric's own class loader; the arguments reach it as properties.
        System.setProperty("launch.mode", args.getOrNull(0).orEmpty())
        System.setProperty("launch.text", args.drop(1).joinToString(" "))
        val result = JUnitCore.runClasses(Device::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(sdk = [35], qualifiers = "w360dp-h760dp-xhdpi")
    class Device {
        @Test
        fun run() {
            val app = ApplicationProvider.getApplicationContext<android.content.Context>()
            val text = System.getProperty("launch.text").orEmpty()
            val intent = when (System.getProperty("launch.mode")) {
                "process" -> Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                "send" -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                else -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            }.setPackage(app.packageName)
            // The manifest's intent filters pick the activity, as Android would.
            val name = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
                ?: error("No activity in the manifest for $intent")
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(app, name)).setup()
            // Let Compose, its animations and the calls to the stand-in settle.
            repeat(8) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(100)
            }
            // Every window (the activity's and any sheet or dialog) drawn onto one picture.
            val global = Class.forName("android.view.WindowManagerGlobal")
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }
                .get(global.getMethod("getInstance").invoke(null)) as List<*>
            val roots = views.filterIsInstance<View>().filter { it.width > 0 && it.height > 0 }
            check(roots.isNotEmpty()) { "No window to draw" }
            val bitmap = Bitmap.createBitmap(roots.maxOf { it.width }, roots.maxOf { it.height }, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            roots.forEach { it.draw(canvas) }
            val file = File("target/screenshots/${name.substringAfterLast('.')}.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        }
    }
}
