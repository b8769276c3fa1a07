package app.tauri.actualizarapk

import app.tauri.annotation.InvokeArg
import app.tauri.plugin.Channel

/** Argumentos de descargarEInstalar: la URL de la APK y el canal opcional del progreso. */
@InvokeArg
class DescargaArgs {
    lateinit var url: String
    var progreso: Channel? = null
}
