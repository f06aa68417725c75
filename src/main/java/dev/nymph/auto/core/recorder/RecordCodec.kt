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
     * Blank or malformed input yields an empty list, so append onto corrupt data discards earlier
     * events.
     */
    fun decode(raw: String): List<RecordEvent> = runCatching {
        if (raw.isBlank()) emptyList()
        else json.decodeFromString(ListSerializer(RecordEvent.serializer()), raw)
    }.getOrDefault(emptyList())

    fun append(raw: String, event: RecordEvent): String =
        encode(decode(raw) + event)
}
