// Stand-in for the Grazie platform's chat role (ai.grazie.model.llm.chat), with the member the agents call.
package ai.grazie.model.llm.chat

enum class LLMChatRole {
    User
}
