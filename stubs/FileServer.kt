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
        server.handler = ResourceHandler().apply { baseResource = ResourceFactory.of(server).newResource(root) }
        server.start()
    }

    /** http://127.0.0.1:port, the folder's root. */
    val url: String get() = "http://127.0.0.1:${(server.connectors[0] as ServerConnector).localPort}"

    override fun close() = server.stop()
}
