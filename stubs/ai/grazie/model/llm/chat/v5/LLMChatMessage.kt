// Stand-in for the Grazie platform's chat message (ai.grazie.model.llm.chat.v5), with the members the agents call.
package ai.grazie.model.llm.chat.v5

import ai.grazie.model.llm.chat.LLMChatRole

data class LLMChatMessage(
    val role: LLMChatRole,
    val content: String?,
)
