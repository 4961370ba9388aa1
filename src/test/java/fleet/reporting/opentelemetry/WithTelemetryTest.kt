/*
 * Runs withTelemetry over one channel, sends a synthetic span and two latency root spans, then
 * checks the INFO lines captured from stderr.
 */
package fleet.reporting.opentelemetry

import fleet.tracing.runtime.CompletableSpan
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WithTelemetryTest {
  @Test
  fun reportsSpansAndUserEventLatency() {
    val err = ByteArrayOutputStream()
    System.setErr(PrintStream(err))
    val channel = Channel<ChanSpanEvent>()
    runBlocking {
      withTelemetry(listOf(), "service", channel, channel, "1") {
        channel.send(SyntheticSpanInfo("sent", 1, 2))
        withLatencyRootSpan(CompletableSpan("userEvent")) {}
        withLatencyRootSpan(CompletableSpan("other")) {}
      }
    }
    // Each INFO line is split on spaces, so index 1 holds the logged name.
    val logged = err.toString().lines().filter { it.startsWith("INFO:") }.map { it.split(" ") }
    assertEquals(listOf("'setupTelemetry'", "'sent'", "userEvent:", "'service'"), logged.map { it[1] })
    // The fourth token of the 'sent' line must equal that of the 'service' line.
    assertEquals(logged[1][3], logged[3][3])
  }
}
