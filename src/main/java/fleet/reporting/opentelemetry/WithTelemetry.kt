/*
 * Sets up an OpenTelemetry provider that logs spans, then runs a body under a root span that
 * starts at the earliest known span start. Finished spans, whether given up front or arriving over
 * a channel, are exported as children of that root until the body ends, and the provider is closed
 * afterwards even if the body throws.
 */
package fleet.reporting.opentelemetry

import fleet.tracing.DynamicTraceRecording
import fleet.tracing.tracer
import io.opentelemetry.api.trace.Span
import io.opentelemetry.context.Context
import io.opentelemetry.exporter.logging.LoggingSpanExporter
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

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
  val (traceRecording, telemetryInfo) = syntheticSpan("setupTelemetry") {
    setupTelemetry(serviceName = serviceName, serviceVersion = serviceVersion)
  }
  try {
    // The list is never empty because the setup span is always included; for example, initial
    // spans starting at 1000 and 1200 ms with setup at 1500 ms give a root start of 1000 ms.
    val startTimeMs = (initialSpans + telemetryInfo).minOf { it.startTimestampMs }
    val rootSpan =
      tracer.spanBuilder(serviceName)
        .setStartTimestamp(startTimeMs, TimeUnit.MILLISECONDS)
        .startSpan()
    withChanSpansToOtelProcessing(send, receive, rootSpan, initialSpans + telemetryInfo) {
      cc(traceRecording)
    }
  }
  finally {
    shutdownTelemetry()
  }
}

/**
 * Read by shutdownTelemetry, which throws UninitializedPropertyAccessException if setupTelemetry
 * has not run first.
 */
private lateinit var provider: SdkTracerProvider

fun setupTelemetry(serviceName: String, serviceVersion: String): DynamicTraceRecording {
  provider = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(LoggingSpanExporter.create())).build()
  tracer = provider.get(serviceName, serviceVersion)
  return DynamicTraceRecording()
}

fun shutdownTelemetry() = provider.close()

suspend fun withChanSpansToOtelProcessing(
  send: SendChannel<ChanSpanEvent>,
  receive: ReceiveChannel<ChanSpanEvent>,
  rootSpan: Span,
  spans: List<SyntheticSpanInfo>,
  body: suspend () -> Unit,
) = coroutineScope {
  // Each span is created and ended with its recorded timestamps, so SimpleSpanProcessor hands it
  // to the logging exporter at once.
  fun export(span: SyntheticSpanInfo) =
    tracer.spanBuilder(span.name).setParent(Context.root().with(rootSpan))
      .setStartTimestamp(span.startTimestampMs, TimeUnit.MILLISECONDS).startSpan()
      .end(span.endTimestampMs, TimeUnit.MILLISECONDS)
  spans.forEach(::export)
  // The loop ends only when the channel is closed, and coroutineScope waits for this loop before
  // returning.
  launch { for (span in receive) export(span) }
  try {
    body()
  }
  finally {
    send.close()
    rootSpan.end()
  }
}
