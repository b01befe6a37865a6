/*
 * Holds an agent's serializable settings, LLM options plus a cap on agent iterations, with
 * snake_case JSON keys and a ready default instance.
 */
package ai.grazie.agents

import ai.grazie.model.llm.profile.OpenAIProfileIDs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentConfig(
    @SerialName("llm_config") val llmConfig: AgentLLMConfig,
    @SerialName("max_agent_iterations") val maxAgentIterations: Int
) {
    companion object {
        /**
         * Fallback settings: at most 256 sampled tokens at temperature 1, and 50 agent iterations.
         */
        val DEFAULT = AgentConfig(
            llmConfig = AgentLLMConfig(
                clientAgentName = "ideformer",
                clientAgentVersion = "dev",
                profile = OpenAIProfileIDs.Chat.GPT4o.id,
                maxTokensToSample = 256,
                temperature = 1
            ),
            maxAgentIterations = 50
        )
    }
}
