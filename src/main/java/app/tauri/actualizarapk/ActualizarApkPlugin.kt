package app.tauri.actualizarapk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plugin que instala una actualización de la app desde dentro de la app misma.
 *
 * Baja el .apk en segundo plano (avisando el progreso por un canal) y le pide
 * a Android que lo instale, pasándole el archivo a través del FileProvider.
 */
@TauriPlugin
class ActualizarApkPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Baja la APK a cache (de a pedacitos, avisando el progreso) y la devuelve.
     * Primero baja a un .part y recién lo renombra cuando terminó bien, para no
     * instalar nunca nada a medio bajar. Además comprueba que sea un ZIP (las
     * APK lo son): si la URL no es la APK, falla acá en vez de mandarle al
     * sistema algo que no es instalable.
     */
    private fun descargar(url: String, progreso: Channel?): File {
        val archivo = File(activity.cacheDir, "actualizacion.apk")
        val parcial = File(activity.cacheDir, "actualizacion.apk.part")
        parcial.delete()

        val conexion = URL(url).openConnection() as HttpURLConnection
        try {
            conexion.connectTimeout = 15000
            conexion.readTimeout = 30000
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("el servidor contestó ${conexion.responseCode}")
            }
            val total = maxOf(conexion.contentLengthLong, 0L)

            var bajado = 0L
            var ultimoAviso = 0L

            fun avisar() {
                progreso?.send(JSObject().put("bajado", bajado).put("total", total))
            }

            conexion.inputStream.use { entra ->
                parcial.outputStream().use { sale ->
                    val pedacito = ByteArray(64 * 1024)
                    while (true) {
                        val leidos = entra.read(pedacito)
                        if (leidos < 0) break
                        sale.write(pedacito, 0, leidos)
                        bajado += leidos
                        val ahora = System.currentTimeMillis()
                        if (ahora - ultimoAviso >= 150) {
                            avisar()
                            ultimoAviso = ahora
                        }
                    }
                }
            }
            avisar() // el total exacto, por las dudas

            if (total > 0 && bajado != total) {
                throw IOException("descarga incompleta ($bajado de $total)")
            }
            // Las APK son archivos ZIP: si no arrancan con "PK", no es una APK.
            val firma = ByteArray(2)
            parcial.inputStream().use { it.read(firma) }
            if (firma[0] != 'P'.code.toByte() || firma[1] != 'K'.code.toByte()) {
                throw IOException("lo descargado no es una APK")
            }
        } finally {
            conexion.disconnect()
        }

        archivo.delete()
        if (!parcial.renameTo(archivo)) {
            throw IOException("no se pudo guardar la APK")
        }
        return archivo
    }

    @Command
    fun descargarEInstalar(invoke: Invoke) {
        val args = invoke.parseArgs(DescargaArgs::class.java)

        // Android exige el permiso "instalar apps desconocidas" para la app que
        // actualiza (se pide una vez).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // ACTION_MANAGE_UNKNOWN_APP_SOURCES abre los Ajustes donde se le
            // permite a esta app instalar apps desconocidas; no se puede pedir
            // con una ventanita, solo mandar al usuario a Ajustes.
            val ajustes = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(ajustes)
            invoke.resolve(JSObject().put("estado", "permiso"))
            return
        }
        Thread {
            try {
                val apk = descargar(args.url, args.progreso)
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.actualizar-apk.fileprovider",
                    apk
                )
                val instalar = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(instalar)
                invoke.resolve(JSObject().put("estado", "instalador"))
            } catch (e: Exception) {
                invoke.reject(e.message ?: e.toString())
            }
        }.start()
    }

    /**
     * Al abrir la app recién actualizada, el WebView puede seguir sirviendo
     * archivos viejos de su cache. Se compara el momento de la última
     * actualización que informa el sistema con el último que se guardó: si son
     * distintos, se limpia la cache y se recarga. Solo una vez por actualización.
     */
    override fun load(webView: WebView) {
        val actualizacion = activity.packageManager.getPackageInfo(activity.packageName, 0).lastUpdateTime
        val memoria = activity.getSharedPreferences("actualizar-apk", Context.MODE_PRIVATE)
        val ultimaVista = memoria.getLong("instalada", 0L)
        if (ultimaVista == actualizacion) return
        memoria.edit().putLong("instalada", actualizacion).apply()
        webView.post {
            webView.clearCache(true)
            webView.reload()
        }
    }
}
