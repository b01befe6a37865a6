// Stand-in for the Grazie platform's LLM function description (ai.grazie.model.llm.chat.function):
// the schema of a tool that the agent may call.
package ai.grazie.model.llm.chat.function

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class LLMFunction(
    val name: String,
    val description: String,
    val parameters: JsonObject,
)
