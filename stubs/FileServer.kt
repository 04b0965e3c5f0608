// Stand-in for the acme.example firmware server and the Supabase ad server: Jetty's static file
// server (ResourceHandler) on loopback over a folder. No server code of our own beyond starting it.
package stubs

import java.net.InetSocketAddress
import java.nio.file.Path
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ResourceHandler
import org.eclipse.jetty.util.resource.ResourceFactory

class FileServer(root: Path) : AutoCloseable {
    private val server = Server(InetSocketAddress("127.0.0.1", 0))

    init {
        server.handler = ResourceHandler().apply { baseResource = ResourceFactory.root().newResource(root) }
        server.start()
    }

    /** http://127.0.0.1:port, the folder's root. */
    val url: String get() = "http://127.0.0.1:${(server.connectors[0] as ServerConnector).localPort}"

    override fun close() = server.stop()
}

/**
 * Stand-in for the Supabase ad server: the same file server over [folder], holding the ad config
 * row as JSON where the REST API serves the `ad_config` table, and a plain banner PNG. Points
 * Config at it.
 */
fun startAdServer(folder: Path, enabled: Boolean): FileServer {
    java.nio.file.Files.copy(Path.of("stubs/ad-banner.png"), folder.resolve("banner.png"))
    val server = FileServer(folder)
    val table = folder.resolve("rest/v1").also { java.nio.file.Files.createDirectories(it) }.resolve("ad_config")
    // Query filters and the key are ignored here, unlike Supabase's REST API, which applies both.
    java.nio.file.Files.writeString(table, """[{"id":1,"enabled":$enabled,"image_url":"${server.url}/banner.png"}]""")
    com.braleria.updater.Config.adServerUrl = server.url
    com.braleria.updater.Config.adServerKey = "stand-in-anon-key"
    return server
}
