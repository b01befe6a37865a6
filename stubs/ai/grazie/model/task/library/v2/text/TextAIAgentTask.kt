// Stand-in for the Grazie platform's text AI agent task (ai.grazie.model.task.library.v2.text):
// the text that the API gateway hands to the agent service.
package ai.grazie.model.task.library.v2.text

data class TextAIAgentTask(val text: String) {
    companion object {
        fun default(text: String) = TextAIAgentTask(text)
    }
}
