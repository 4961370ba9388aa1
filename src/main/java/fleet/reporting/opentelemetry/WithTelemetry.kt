package fleet.reporting.opentelemetry

import fleet.tracing.DynamicTraceRecording
import fleet.tracing.tracer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Error handling note:
 *
 * Telemetry is set up before [cc] runs. Whatever happens afterwards,
 * telemetry is shut down, and an exception from the body is
 * propagated to where [withTelemetry] is called.
 */

@Suppress("RecordComposable")
suspend fun CoroutineScope.withTelemetry(
  initialSpans: List<SyntheticSpanInfo>,
  serviceName: String,
  send: SendChannel<ChanSpanEvent>,
  receive: ReceiveChannel<ChanSpanEvent>,
  serviceVersion: String,
  cc: suspend (DynamicTraceRecording) -> Unit,
) {
  // Setup sits outside the try, so if it throws, shutdownTelemetry is not called.
  val (fahrplanSessionManager, telemetryInfo) = syntheticSpan("setupTelemetry") {
    setupTelemetry(serviceName = serviceName, serviceVersion = serviceVersion)
  }
  try {
    // The list always includes telemetryInfo, so minOf never sees an empty list. The root span is
    // backdated to the earliest start so it covers spans recorded before it existed.
    val startTimeMs = (initialSpans + telemetryInfo).minOf { it.startTimestampMs }
    val rootSpan =
      tracer.spanBuilder(serviceName)
        .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
        .startSpan()
    withChanSpansToOtelProcessing(send, receive, rootSpan, initialSpans + telemetryInfo) {
      cc(fahrplanSessionManager)
    }
  }
  finally {
    shutdownTelemetry()
  }
}
