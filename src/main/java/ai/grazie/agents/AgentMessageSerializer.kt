/*
 * Converts an AgentMessage to and from a structure of four fields: session id, type name, content
 * and error. On input the content field is held as a raw JsonElement until the loop ends, and only
 * then decoded into the concrete content class that the type selects. On output each content class
 * is first turned into a JsonElement, so both directions agree on the shape of field 2. Both
 * directions go through aiAgentsJsonConfig.
 */
package ai.grazie.agents

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import kotlinx.serialization.builtins.nullable

/**
 * Custom serializer to handle encoding/decoding of the [AgentMessage] type.
 */
internal object AgentMessageSerializer : KSerializer<AgentMessage> {

    /**
     * The element positions 0 to 3 set here are the indices that deserialize matches on and that
     * serialize writes to, so reordering these lines changes the meaning of every index below.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("AgentMessage") {
        element<String>("session_uuid")
        element<String>("type")
        element<JsonElement>("content")
        element<AgentMessageError>("error")
    }

    override fun deserialize(decoder: Decoder): AgentMessage = decoder.decodeStructure(descriptor) {
        // If a field is absent, its default stays, and an empty type later makes valueOf throw.
        var session = ""
        var type = ""
        var content: JsonElement? = null
        var error: AgentMessageError? = null

        // Fields may arrive in any order, and the loop keeps the last value seen for each index
        // until the decoder reports DECODE_DONE.
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                0 -> session = decodeStringElement(descriptor, index)
                1 -> type = decodeStringElement(descriptor, index)
                // Content is buffered untyped because the type field that picks its class may come
                // after it in the input.
                2 -> content = decodeSerializableElement(descriptor, index, JsonElement.serializer())
                3 -> error = decodeNullableSerializableElement(descriptor, index, AgentMessageError.serializer().nullable)
                CompositeDecoder.DECODE_DONE -> break
                // Unknown element indices are skipped
                else -> {}
            }
        }
        // The match is exact and case-sensitive: "INIT" gives INIT, while "init" or an unknown
        // name throws IllegalArgumentException.
        val messageType = AgentMessageType.valueOf(type)

        AgentMessage(
            sessionUuid = session,
            type = messageType,
            content = when (messageType) {
                // For every type except ERROR, a message without a content field fails here with a
                // NullPointerException from content!!.
                AgentMessageType.INIT -> aiAgentsJsonConfig.decodeFromJsonElement<AgentMessageContent.Init>(
                    deserializer = aiAgentsJsonConfig.serializersModule.serializer(),
                    element = content!!,
                )
                AgentMessageType.ACTION -> aiAgentsJsonConfig.decodeFromJsonElement<AgentMessageContent.Action>(
                    deserializer = aiAgentsJsonConfig.serializersModule.serializer(),
                    element = content!!,
                )
                AgentMessageType.OBSERVATION -> aiAgentsJsonConfig.decodeFromJsonElement<AgentMessageContent.Observation>(
                    deserializer = aiAgentsJsonConfig.serializersModule.serializer(),
                    element = content!!,
                )
                AgentMessageType.TERMINATION -> aiAgentsJsonConfig.decodeFromJsonElement<AgentMessageContent.Termination>(
                    deserializer = aiAgentsJsonConfig.serializersModule.serializer(),
                    element = content!!,
                )
                // An ERROR message keeps no content even if the input had some; only the decoded
                // error is carried over.
                AgentMessageType.ERROR -> null
            },
            error = error
        )
    }

    override fun serialize(encoder: Encoder, value: AgentMessage) = encoder.encodeStructure(descriptor) {
        encodeStringElement(descriptor, 0, value.sessionUuid)
        // The enum name is written so that valueOf on the decoding side gets it back unchanged.
        encodeStringElement(descriptor, 1, value.type.name)
        when (val content = value.content) {
            is AgentMessageContent.Init -> this.encode(content)
            is AgentMessageContent.Action -> this.encode(content)
            is AgentMessageContent.Observation -> this.encode(content)
            is AgentMessageContent.Termination -> this.encode(content)
            // With no content, index 2 is not written at all, and decoding such output succeeds
            // only for the ERROR type.
            null -> {}
        }
        // A null error is still written as an explicit null entry at index 3.
        encodeNullableSerializableElement(descriptor, 3, AgentMessageError.serializer(), value.error)
    }

    /**
     * Each overload serializes its class with aiAgentsJsonConfig into a JsonElement and writes
     * that at index 2, mirroring the decodeFromJsonElement step in deserialize.
     */
    private fun CompositeEncoder.encode(value: AgentMessageContent.Init) {
        encodeSerializableElement(
            descriptor,
            index = 2,
            serializer = JsonElement.serializer(),
            value = aiAgentsJsonConfig.encodeToJsonElement(AgentMessageContent.Init.serializer(), value)
        )
    }

    private fun CompositeEncoder.encode(value: AgentMessageContent.Observation) {
        encodeSerializableElement(
            descriptor,
            index = 2,
            serializer = JsonElement.serializer(),
            value = aiAgentsJsonConfig.encodeToJsonElement(AgentMessageContent.Observation.serializer(), value)
        )
    }

    private fun CompositeEncoder.encode(value: AgentMessageContent.Action) {
        encodeSerializableElement(
            descriptor,
            index = 2,
            serializer = JsonElement.serializer(),
            value = aiAgentsJsonConfig.encodeToJsonElement(AgentMessageContent.Action.serializer(), value)
        )
    }

    private fun CompositeEncoder.encode(value: AgentMessageContent.Termination) {
        encodeSerializableElement(
            descriptor,
            index = 2,
            serializer = JsonElement.serializer(),
            value = aiAgentsJsonConfig.encodeToJsonElement(AgentMessageContent.Termination.serializer(), value)
        )
    }
}
