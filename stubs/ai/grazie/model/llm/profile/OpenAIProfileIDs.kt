// Stand-in for the Grazie platform's LLM profile ids (ai.grazie.model.llm.profile), with the one the agents name.
package ai.grazie.model.llm.profile

object OpenAIProfileIDs {
    object Chat {
        object GPT4o {
            const val id = "openai-gpt-4o"
        }
    }
}
