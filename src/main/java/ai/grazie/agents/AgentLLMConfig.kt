/*
 * Serializable LLM request settings for an agent; multiword fields map to snake_case keys, while
 * profile and temperature keep their names.
 */
package ai.grazie.agents

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentLLMConfig(
    @SerialName("client_agent_name") val clientAgentName: String,
    @SerialName("client_agent_version") val clientAgentVersion: String,
    val profile: String,
    @SerialName("max_tokens_to_sample") val maxTokensToSample: Int,
    val temperature: Int,
)
