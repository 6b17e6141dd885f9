/*
 * Runs ScreebLogger against a local HTTP server. A warning must not be sent, while an error is
 * POSTed as JSON with its level, logger, message, exception text and the latest Screeb's channel.
 * Non-ASCII text must survive the trip.
 */
package support

import android.content.ContextWrapper
import app.screeb.sdk.Screeb
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreebLoggerTest {

    @Test
    fun errorIsReportedToTheEndpoint() {
        val bodies = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/rpc/1.3.0/l") { exchange ->
            bodies.add(exchange.requestBody.readBytes().decodeToString())
            // A length of -1 answers 200 with no body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        // The logger is a shared singleton, so its endpoint is put back in finally for other
        // tests.
        val defaultEndpoint = ScreebLogger.instance.endpoint
        try {
            ScreebLogger.instance.endpoint = "http://127.0.0.1:${server.address.port}/rpc/1.3.0/l?source=sdk-android"
            // Built only to become Screeb.instance, whose channel the report must carry.
            Screeb("chan-reported")
            // A package name that is not installed makes the meta-data lookup fail, which must
            // yield null and an error report naming NameNotFoundException.
            val missing = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
                override fun getPackageName() = "app.not.installed"
            }

            ScreebLogger.warn("Command", "not reported")
            assertNull(DeviceInfo.getMetaData(missing, "app.key"))

            // The warning was logged first, so had it been sent it would arrive first.
            val report = JSONObject(bodies.poll(10, TimeUnit.SECONDS)!!)
            assertEquals("error", report.getString("level"))
            assertEquals("Command", report.getString("logger"))
            assertEquals("error while reading meta-data app.key", report.getString("message"))
            val extra = report.getJSONObject("extra")
            assertTrue(extra.getJSONArray("arguments").getString(0).contains("NameNotFoundException"))
            assertEquals("chan-reported", extra.getJSONObject("visitor").getString("channel_id"))
            // Only one body arrived for the warning and the failed lookup together.
            assertNull(bodies.poll())

            ScreebLogger.error("Command", "café – naïve")
            assertEquals("café – naïve", JSONObject(bodies.poll(10, TimeUnit.SECONDS)!!).getString("message"))
        } finally {
            ScreebLogger.instance.endpoint = defaultEndpoint
            server.stop(0)
        }
    }
}
