/*
 * Holds a shared OpenTelemetry tracer that must be assigned before any read.
 */
package fleet.tracing

import io.opentelemetry.api.trace.Tracer

lateinit var tracer: Tracer

class DynamicTraceRecording
