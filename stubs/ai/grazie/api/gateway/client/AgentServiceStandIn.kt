// Stand-in for the remote AI agent service behind the API gateway, which can't be had here. It speaks the
// agent protocol's JSON: an INIT opens a session whose plan is the INIT's message, one tool call per non-blank
// line (`tool-name | key=value | key=value`), and asks for the tool list; each OBSERVATION of that session is
// answered with the plan's next tool call as an ACTION, and with a TERMINATION once the plan is used up.
// A blank request, or a message for a session it doesn't know, gets an ERROR.
package ai.grazie.api.gateway.client

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AgentServiceStandIn {
    private val sessions = mutableMapOf<String, ArrayDeque<String>>()

    fun answer(request: String): String {
        val message = Json.parseToJsonElement(request).jsonObject
        val session = message["session_uuid"]?.jsonPrimitive?.content ?: ""
        val type = message["type"]?.jsonPrimitive?.content
        val content = message["content"] as? JsonObject
        val agentId = content?.get("agent_id")?.jsonPrimitive?.content ?: ""
        val text = content?.get("message")?.jsonPrimitive?.content ?: ""

        return when {
            type == "INIT" && text.isNotBlank() -> {
                val newSession = UUID.randomUUID().toString()
                sessions[newSession] = ArrayDeque(text.lines().filter { it.isNotBlank() })
                action(newSession, agentId, "__tools_list__", emptyMap())
            }
            type == "INIT" -> error(session, "Empty request", "The request has no tool calls")
            type == "OBSERVATION" && session in sessions -> {
                val call = sessions.getValue(session).removeFirstOrNull()
                if (call == null) {
                    sessions.remove(session)
                    message(session, "TERMINATION", buildJsonObject { put("agent_id", agentId) })
                } else {
                    val parts = call.split("|").map { it.trim() }
                    val args = parts.drop(1).associate { it.substringBefore("=").trim() to it.substringAfter("=", "").trim() }
                    action(session, agentId, parts.first(), args)
                }
            }
            else -> error(session, "Unknown session", "No session '$session' expects a $type message")
        }
    }

    private fun action(session: String, agentId: String, toolName: String, args: Map<String, String>) =
        message(session, "ACTION", buildJsonObject {
            put("agent_id", agentId)
            put("tool_name", toolName)
            putJsonObject("tool_args") { args.forEach { (key, value) -> put(key, value) } }
        })

    private fun error(session: String, type: String, message: String) =
        message(session, "ERROR", error = buildJsonObject {
            put("type", type)
            put("message", message)
        })

    private fun message(session: String, type: String, content: JsonObject? = null, error: JsonObject? = null) =
        buildJsonObject {
            put("session_uuid", session)
            put("type", type)
            content?.let { put("content", it) }
            error?.let { put("error", it) }
        }.toString()
}
