package unnamed

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * Executes an HTTPS GET request with the given headers and parses the response
 * into a JSONObject.
 *
 * The parsed JSONObject goes to [onSuccess]; a non-200 response code or any
 * exception is reported to [onError].
 */
suspend fun httpJsonFetch(
    source: RemoteJsonSource,
    headers: Map<String, String?>,
    onSuccess: suspend (JSONObject) -> Unit,
    onError: suspend (String) -> Unit
) {
    try {
        val url = RemoteJsonSource.urlOf(source)
        val connection = url.openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        // Caller headers are set after Accept, so a caller-supplied Accept replaces the JSON
        // default.
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }

        val responseCode = connection.responseCode

        // Only 200 counts as success; other 2xx codes such as 204 go to onError.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()

            // Line breaks are dropped when joining, which JSON parsing does not need.
            var line: String? = reader.readLine()
                while (line != null) {

                response.append(line)
                    line = reader.readLine()

                }

            reader.close()
            inputStream.close() // Ensure the input stream is closed

            val jsonObject = JSONObject(response.toString())

            onSuccess.invoke(jsonObject)

        } else {
            onError.invoke("Bad response code: $responseCode")
        }
    } catch (e: CancellationException) {
        // Cancellation of the caller is passed on, not reported.
        throw e
    } catch (e: Exception) {
        // Parse errors and exceptions thrown by onSuccess also land here, so onError can follow a
        // started onSuccess. A null message falls back to toString.
        onError.invoke(e.message ?: e.toString())
    }
}
