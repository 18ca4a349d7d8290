// Stand-in for sing-box's Android library (libbox), which no registry serves: only the members
// that the app calls. It runs no proxy engine and routes no packets.
package io.nekohasekai.libbox

// TEMPORARY compile shell, completed by the Service work.
object Libbox {
    fun setup(options: SetupOptions) = Unit
    fun checkConfig(config: String) = Unit
    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(handler, platform)
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    fun start() = Unit
    fun startOrReloadService(config: String, options: OverrideOptions) = Unit
    fun closeService() = Unit
    fun close() = Unit
}

interface CommandServerHandler

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
    var commandServerListenPort: Int = 0
    var commandServerSecret: String = ""
    var logMaxLines: Int = 0
    var debug: Boolean = false
}

class OverrideOptions {
    var autoRedirect: Boolean = false
    var excludePackage: StringIterator? = null
}
