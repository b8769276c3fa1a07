// Stand-in de las anotaciones de Tauri para Android que usa el plugin.
package app.tauri.annotation

annotation class TauriPlugin

annotation class Command

annotation class InvokeArg
