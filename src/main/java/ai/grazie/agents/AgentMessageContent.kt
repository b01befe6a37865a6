/*
 * Models the messages exchanged with an agent: an opening request with a message, tools and
 * config, observations fed back, tool calls it requests, and termination. Every variant carries
 * the agent id, serialized under the key agent_id.
 */
package ai.grazie.agents

import ai.grazie.model.llm.chat.function.LLMFunction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

sealed class AgentMessageContent {
    abstract val agentId: String

    @Serializable
    data class Init(
        @SerialName("agent_id") override val agentId: String,
        val message: String,
        val tools: List<LLMFunction> = emptyList(),
        val config: AgentConfig = AgentConfig.DEFAULT
    ): AgentMessageContent()

    @Serializable
    data class Observation(
        @SerialName("agent_id") override val agentId: String,
        val message: String
    ): AgentMessageContent()

    /**
     * Tool arguments are a flat string-to-string map, so structured values must be sent as
     * strings.
     */
    @Serializable
    data class Action(
        @SerialName("agent_id") override val agentId: String,
        @SerialName("tool_name") val toolName: String,
        @SerialName("tool_args") val toolArguments: Map<String, String>
    ): AgentMessageContent()

    @Serializable
    data class Termination(
        @SerialName("agent_id") override val agentId: String
    ): AgentMessageContent()
}
