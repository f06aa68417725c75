package dev.nymph.auto.core.recorder

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object RecordCodec {

    val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    fun encode(events: List<RecordEvent>): String =
        json.encodeToString(ListSerializer(RecordEvent.serializer()), events)

    /**
     * Blank or malformed input yields an empty list.
     */
    fun decode(raw: String): List<RecordEvent> = runCatching {
        if (raw.isBlank()) emptyList()
        else json.decodeFromString(ListSerializer(RecordEvent.serializer()), raw)
    }.getOrDefault(emptyList())

    /** Malformed [raw] throws rather than being replaced by [event] alone, so no earlier event is lost. */
    fun append(raw: String, event: RecordEvent): String =
        encode(
            (if (raw.isBlank()) emptyList()
            else json.decodeFromString(ListSerializer(RecordEvent.serializer()), raw)) + event
        )
}
