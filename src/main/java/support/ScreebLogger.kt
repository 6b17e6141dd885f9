/*
 * Writes SDK messages to logcat and posts error reports as JSON to a remote endpoint on a
 * background thread. Callers use the companion helpers, which route to one shared instance. log
 * prints synchronously, then queues the upload on a single daemon thread, so reports go out one at
 * a time in call order without blocking the caller or keeping the process alive. channelId and
 * endpoint are volatile because they are read on that thread.
 */
package support

import android.os.Build
import android.util.Log
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONObject

internal class ScreebLogger {

    @Volatile
    var channelId: String? = null

    /**
     * Where error reports are posted. Read on the log thread when each report is sent.
     */
    @Volatile
    var endpoint: String = "https://logs.example/rpc/1.3.0/l?source=sdk-android"

    /**
     * throwable and extra are appended to the logcat line through their string form and print as
     * null when absent.
     */
    fun log(
        level: String,
        category: String,
        message: String,
        throwable: Throwable? = null,
        extra: Any? = null,
    ) {
        val environment = "prod"
        // A level other than these four prints nothing locally.
        when (level) {
            "debug" -> Log.d("Screeb", "$category $message $throwable $extra")
            "info" -> Log.i("Screeb", "$category $message $throwable $extra")
            "warn" -> Log.w("Screeb", "$category $message $throwable $extra")
            "error" -> Log.e("Screeb", "$category $message $throwable $extra")
        }

        // Outside the dev environment only errors are reported remotely.
        if (environment != "dev" && level != "error") return

        executor.execute {
            // Any failure while building or sending the report is swallowed, so it does not
            // propagate to the caller or stop the log thread.
            runCatching {
                val arguments = mutableListOf<String>()
                if (throwable != null) arguments.add(throwable.stackTraceToString())
                if (extra != null) arguments.add(extra.toString())

                val extraPayload = hashMapOf<String, Any?>("arguments" to arguments)
                // channelId is read when the queued task runs, not when log was called.
                channelId?.let { extraPayload["visitor"] = hashMapOf("channel_id" to it) }

                // A fresh formatter per report means no formatter is shared between calls. The
                // timestamp reflects send time and is formatted in UTC.
                val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date())

                val payload = JSONObject(
                    hashMapOf<String, Any?>(
                        "environment" to environment,
                        "extra" to extraPayload,
                        "level" to level,
                        "logger" to category,
                        "message" to message,
                        "platform" to "android",
                        "release" to "4.2.0",
                        "sdk" to hashMapOf("name" to "screeb/sdk-android", "version" to "4.2.0"),
                        "tags" to hashMapOf("category" to category, "AndroidVersion" to Build.VERSION.SDK_INT.toString()),
                        "timestamp" to timestamp,
                    ),
                ).toString()

                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                try {
                    connection.doOutput = true
                    val dos = DataOutputStream(connection.outputStream)
                    dos.write(payload.toByteArray(Charsets.UTF_8))
                    dos.flush()
                    dos.close()
                    // Reading the response code makes the request complete; the value itself is
                    // ignored.
                    connection.responseCode
                } finally {
                    // Disconnect errors are ignored so they cannot mask an earlier exception.
                    runCatching { connection.disconnect() }
                }
            }
        }
    }

    companion object {
        val instance = ScreebLogger()

        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "screeb-log").apply { isDaemon = true }
        }

        /**
         * info always logs under the Mirror category.
         */
        fun info(message: String) = instance.log("info", "Mirror", message)
        fun debug(category: String, message: String) = instance.log("debug", category, message)
        fun warn(category: String, message: String) = instance.log("warn", category, message)
        fun error(category: String, message: String, throwable: Throwable? = null) =
            instance.log("error", category, message, throwable)
    }
}
