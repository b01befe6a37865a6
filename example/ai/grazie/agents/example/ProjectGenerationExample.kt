/*
 * Builds an agent client that generates a project, kept as a map of path to text, and gives the
 * agent one tool that adds a file to that map. `main` reads a request from standard input and runs
 * the client on it as a single user message. It prints each state the callback receives, then the
 * final state that `run` returns.
 */
package ai.grazie.agents.example

import ai.grazie.agents.AgentId
import ai.grazie.agents.AgentMessage
import ai.grazie.agents.AiAgentClientBase
import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * An example caller of the library: a project generation client with one tool, `create-file`,
 * whose data is the generated project, a map of path to text.
 */
class ProjectGenerationClient(
    private val gateway: SuspendableAPIGatewayClient,
) : AiAgentClientBase<Map<String, String>, CoroutineScope>(AgentId.ProjectGeneration, emptyMap(), listOf(CreateFileTool)) {
    /**
     * Every request goes out through the gateway that was passed to this client's constructor.
     */
    override suspend fun request(message: AgentMessage): AgentMessage = request(message, gateway)
}

object CreateFileTool : LLMAgentTool<Map<String, String>> {
    override val name = "create-file"
    override val description = "Creates a file at a path with a text"

    /**
     * The schema lists `path` and `text` as string properties but marks neither as required, so
     * `eval` has to cope with either one being absent.
     */
    override fun schema() = LLMFunction(name, description, buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("path") { put("type", "string") }
            putJsonObject("text") { put("type", "string") }
        }
    })

    override suspend fun eval(data: Map<String, String>, arguments: JsonObject): Result<Map<String, String>> {
        // A missing `path` reads as an empty string, which the blank check below turns into a
        // failed Result.
        val path = arguments["path"]?.jsonPrimitive?.content.orEmpty()
        if (path.isBlank()) return Result.failure(IllegalArgumentException("path is blank"))
        // Adding a pair to the map gives a new map in which a repeated path replaces its old text.
        // For example, {a.txt=A} plus a.txt=B gives {a.txt=B}. A missing `text` produces an empty
        // file.
        return Result.success(data + (path to arguments["text"]?.jsonPrimitive?.content.orEmpty()))
    }
}

/** Reads the request from standard input, prints each state the callback sees, then the final state. */
fun main() = runBlocking {
    // Reads lines until `readLine` returns null at end of input, then joins them with newlines so
    // a multi-line request keeps its line breaks.
    val request = generateSequence(::readLine).joinToString("\n")
    val client = ProjectGenerationClient(SuspendableAPIGatewayClient())
    val finalState = client.run(listOf(LLMChatMessage(LLMChatRole.User, request))) { println(it) }
    println("Final: $finalState")
}
