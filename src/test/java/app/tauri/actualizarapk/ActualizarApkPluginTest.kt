/*
 * Runs ActualizarApkPlugin under Robolectric against a local HTTP server and checks what Tauri
 * would see. Each download test goes through the helper. It registers a handler for the requested
 * status code, builds arguments the way Tauri does, and blocks on a queue until resolve or reject
 * answers. Progress messages pile up in avisos, which belongs to the test instance. The cache test
 * calls load twice to prove the clean-up happens only once per update time.
 */
package app.tauri.actualizarapk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActualizarApkPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = ActualizarApkPlugin(activity)
    /**
     * Port 0 lets the OS pick a free port. The server starts when the test instance is built and
     * is stopped in parar.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val avisos = mutableListOf<JSObject>()

    @After
    fun parar() = servidor.stop(0)

    /** Sirve el cuerpo en /<codigo> y llama al comando como Tauri; devuelve la respuesta. */
    private fun descargarEInstalar(cuerpo: ByteArray, codigo: Int = 200, permiso: Boolean = true): String {
        // Robolectric no vuelve este permiso a false entre tests.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(permiso)
        // The path is the status code, so the 404 and 200 calls in rechazaLoQueNoEsUnaApk get
        // separate handlers on the same server.
        servidor.createContext("/$codigo") {
            // The declared length equals the body size. For the 200002-byte APK, this is the total
            // the progress channel is expected to report.
            it.sendResponseHeaders(codigo, cuerpo.size.toLong())
            it.responseBody.use { sale -> sale.write(cuerpo) }
        }
        val respuesta = LinkedBlockingQueue<Any>()
        val args = JSObject().put("url", "http://127.0.0.1:${servidor.address.port}/$codigo")
            .put("progreso", Channel { avisos.add(it) })
        plugin.descargarEInstalar(Invoke(args) { respuesta.put(it) })
        // resolve hands over a JSObject and reject hands over a String. toString therefore yields
        // JSON text or the plain error message, which the tests compare directly.
        return respuesta.poll(20, TimeUnit.SECONDS).toString()
    }

    @Test
    fun sinPermisoMandaAAjustes() {
        // The body is empty because, without permission, the plugin is expected to answer
        // "permiso" and open the settings screen instead.
        assertEquals("{\"estado\":\"permiso\"}", descargarEInstalar(ByteArray(0), permiso = false))
        val ajustes = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:app.tauri.actualizarapk", ajustes.dataString)
    }

    @Test
    fun bajaLaApkYAbreElInstalador() {
        // The body is "PK" plus 200000 zero bytes, 200002 in all. That leading pair is what
        // separates it from the "<html>" body that gets rejected.
        val apk = "PK".toByteArray() + ByteArray(200_000)
        assertEquals("{\"estado\":\"instalador\"}", descargarEInstalar(apk))
        assertEquals("{\"bajado\":200002,\"total\":200002}", avisos.last().toString())
        val instalar = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        assertEquals("application/vnd.android.package-archive", instalar.type)
        // The content URI authority is the package name followed by
        // ".actualizar-apk.fileprovider".
        assertTrue(instalar.dataString!!.startsWith("content://app.tauri.actualizarapk.actualizar-apk.fileprovider/"))
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun rechazaLoQueNoEsUnaApk() {
        assertEquals("el servidor contestó 404", descargarEInstalar("PK".toByteArray(), 404))
        assertEquals("lo descargado no es una APK", descargarEInstalar("<html>".toByteArray()))
    }

    @Test
    fun limpiaLaCacheUnaVezPorActualizacion() {
        // 1234 is the update time that load is expected to store under "instalada".
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).lastUpdateTime = 1234
        val webView = WebView(activity)
        activity.setContentView(webView)
        // Idling the main looper runs the posted clear and reload before the second load, which
        // then sees 1234 already stored.
        repeat(2) {
            plugin.load(webView)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(1234, activity.getSharedPreferences("actualizar-apk", Context.MODE_PRIVATE).getLong("instalada", 0))
    }
}
