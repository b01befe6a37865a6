/*
 * Checks how agent messages look as JSON under `aiAgentsJsonConfig`. Every message type must come
 * back equal after encoding and decoding, and the encoded fields must use snake_case names. An
 * INIT must carry its default tools and config. Decoding must skip unknown keys but reject an
 * unknown message type.
 */
package ai.grazie.agents

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AgentMessageSerializationTest {
    private val agent = AgentId.ProjectGeneration

    /**
     * Encodes the message and parses it back into a JsonObject, so the tests can inspect field
     * names and values exactly as they are sent.
     */
    private fun wire(message: AgentMessage): JsonObject =
        aiAgentsJsonConfig.parseToJsonElement(aiAgentsJsonConfig.encodeToString(message)).jsonObject

    @Test
    fun `each message type survives encode and decode with the protocol's names`() {
        val messages = listOf(
            AgentMessage.init(agent, "make a project"),
            AgentMessage.observation(agent, "s1", "Success"),
            AgentMessage("s1", AgentMessageType.ACTION, AgentMessageContent.Action(agent.id, "create-file", mapOf("path" to "a.txt"))),
            AgentMessage("s1", AgentMessageType.TERMINATION, AgentMessageContent.Termination(agent.id)),
            AgentMessage.error("s1", "no such session", "Unknown session"),
        )
        for (message in messages) {
            // The equality check compares data-class fields, so any field the serializer drops or
            // renames fails here.
            assertEquals(message, aiAgentsJsonConfig.decodeFromString<AgentMessage>(aiAgentsJsonConfig.encodeToString(message)))
        }

        val init = wire(messages[0])
        assertEquals("", init["session_uuid"]!!.jsonPrimitive.content)
        assertEquals("INIT", init["type"]!!.jsonPrimitive.content)
        val initContent = init["content"]!!.jsonObject
        assertEquals("project-generation", initContent["agent_id"]!!.jsonPrimitive.content)
        // The tools list and the config values are defaults, and they appear only because the JSON
        // config sets `encodeDefaults`. The expected values are no tools, 50 iterations and 256
        // tokens.
        assertEquals(0, initContent["tools"]!!.jsonArray.size)
        val config = initContent["config"]!!.jsonObject
        assertEquals(50, config["max_agent_iterations"]!!.jsonPrimitive.int)
        assertEquals(256, config["llm_config"]!!.jsonObject["max_tokens_to_sample"]!!.jsonPrimitive.int)

        val action = wire(messages[2])["content"]!!.jsonObject
        assertEquals("create-file", action["tool_name"]!!.jsonPrimitive.content)
        assertEquals("a.txt", action["tool_args"]!!.jsonObject["path"]!!.jsonPrimitive.content)

        val error = wire(messages[4])
        // An ERROR message leaves the `content` key out entirely.
        assertNull(error["content"])
        assertEquals("Unknown session", error["error"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals("no such session", error["error"]!!.jsonObject["message"]!!.jsonPrimitive.content)
        // A message with no error still writes the `error` key, with the value null.
        assertEquals(JsonNull, wire(messages[1])["error"])
    }

    @Test
    fun `decoding skips unknown keys and refuses an unknown type`() {
        // `trace` at the top level and `thought` inside `content` are unknown keys. Decoding must
        // ignore them, so the result must equal an Action built without them.
        val action = aiAgentsJsonConfig.decodeFromString<AgentMessage>(
            """{"session_uuid":"s1","type":"ACTION","trace":1,
               "content":{"agent_id":"a","tool_name":"t","tool_args":{},"thought":"x"}}"""
        )
        assertEquals(AgentMessageContent.Action("a", "t", emptyMap()), action.content)

        // An unrecognised `type` value such as PING must raise IllegalArgumentException rather
        // than decode.
        assertThrows<IllegalArgumentException> {
            aiAgentsJsonConfig.decodeFromString<AgentMessage>("""{"session_uuid":"s1","type":"PING"}""")
        }
    }
}
