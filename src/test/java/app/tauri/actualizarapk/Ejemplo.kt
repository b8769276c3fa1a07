/*
 * Manually drives the plugin against a real APK URL given with -Durl, printing results instead of
 * asserting them. With lastUpdateTime set to now, it calls load twice and reports whether each
 * call reloaded the WebView. It then calls descargarEInstalar twice. The first attempt runs with
 * Robolectric's initial install permission, and the permission is granted before the second.
 */
package app.tauri.actualizarapk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hace la parte de Tauri: mvn -q test -Dtest=Ejemplo -Durl=<URL de una APK> */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun correr() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        activity.setContentView(webView)
        val paquete = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        paquete.lastUpdateTime = System.currentTimeMillis() // recién actualizada
        val plugin = ActualizarApkPlugin(activity)
        repeat(2) {
            // The reload count is taken before load, so the printed boolean reflects only this
            // call.
            val recargas = shadowOf(webView).reloadInvocations
            plugin.load(webView)
            shadowOf(Looper.getMainLooper()).idle()
            println("load: limpió y recargó: ${shadowOf(webView).reloadInvocations > recargas}")
        }
        repeat(2) {
            val respuesta = LinkedBlockingQueue<Any>()
            val args = JSObject().put("url", System.getProperty("url"))
                .put("progreso", Channel { println("progreso: $it") })
            plugin.descargarEInstalar(Invoke(args) { respuesta.put(it) })
            // Waits up to 60 seconds; it prints null if neither resolve nor reject arrived.
            println("respuesta: ${respuesta.poll(60, TimeUnit.SECONDS)}")
            // nextStartedActivity is null when nothing was launched, so ?.run prints only the
            // settings or installer intent that was actually started.
            shadowOf(activity).nextStartedActivity?.run { println("intent: $action $type $data") }
            // El usuario permite "instalar apps desconocidas" en Ajustes.
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        }
    }
}
