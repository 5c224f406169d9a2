// Stand-in for the licence server, which can't be reached here. It serves POST /activate on
// 127.0.0.1 at a free port, reads the JSON body the app sends, and always refuses
// ({"ok":false,"error":"invalid_key"}): it never issues a licence. Point the app at it with the
// JVM system property waviewer.license.url = [url]. Host-side test code only.
package co.il.fensazo.waviewer.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class LicenseServerStub : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Bodies of the activation requests received, in order. */
    val requests: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/activate") { ex ->
            val post = ex.requestMethod == "POST"
            val reply = if (post) {
                requests += JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                JSONObject().put("ok", false).put("error", "invalid_key").toString()
            } else {
                JSONObject().put("ok", false).put("error", "method_not_allowed").toString()
            }
            val bytes = reply.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (post) 403 else 405, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
