package testing

import flavor.FlavorConfig
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource

/**
 * Runs stubs/server/LocalServer.java on a free port with a data folder made for the test, and
 * points the app's server URL setting at it. Write the answers into [data] before the app asks.
 */
class LocalServer : ExternalResource() {
    lateinit var data: File
    lateinit var url: String
    private lateinit var process: Process

    override fun before() {
        data = Files.createTempDirectory("server-data").toFile()
        process = ProcessBuilder("java", "stubs/server/LocalServer.java", data.path, "0")
            .redirectErrorStream(true).start()
        val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        url = "http://localhost:$port/"
        System.setProperty(FlavorConfig.SERVER_URL_PROPERTY, url)
    }

    override fun after() {
        process.destroy()
        System.clearProperty(FlavorConfig.SERVER_URL_PROPERTY)
        data.deleteRecursively()
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    fun put(path: String, body: String) = File(data, path).apply { parentFile.mkdirs() }.writeText(body)
}
