// Stand-in for the Grazie platform's agent tool (ai.grazie.llm.tools): what a caller implements
// to let the agent act on its data.
package ai.grazie.llm.tools

import ai.grazie.model.llm.chat.function.LLMFunction
import kotlinx.serialization.json.JsonObject

interface LLMAgentTool<Data> {
    val name: String
    val description: String

    fun schema(): LLMFunction

    suspend fun eval(data: Data, arguments: JsonObject): Result<Data>
}
