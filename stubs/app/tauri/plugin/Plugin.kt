// Stand-in de la API de plugins de Tauri para Android: solo lo que llama el plugin.
package app.tauri.plugin

import android.app.Activity
import android.webkit.WebView
import org.json.JSONObject

abstract class Plugin(activity: Activity) {
    open fun load(webView: WebView) {}
}

class JSObject : JSONObject() {
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

/** Le entrega cada mensaje a quien creó el canal. */
class Channel(private val recibir: (JSObject) -> Unit) {
    fun send(datos: JSObject) = recibir(datos)
}

/** Le entrega la respuesta (un JSObject, o el mensaje de error) a quien creó la llamada. */
class Invoke(private val argumentos: JSObject, private val responder: (Any) -> Unit) {
    /** Llena cada campo de la clase con el argumento del mismo nombre, si vino. */
    fun <T> parseArgs(clase: Class<T>): T = clase.getDeclaredConstructor().newInstance().also { args ->
        for (campo in clase.declaredFields) if (argumentos.has(campo.name)) {
            campo.isAccessible = true
            campo.set(args, argumentos.get(campo.name))
        }
    }

    fun resolve(datos: JSObject) = responder(datos)

    fun reject(mensaje: String) = responder(mensaje)
}
