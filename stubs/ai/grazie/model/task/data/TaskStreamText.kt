// Stand-in for the Grazie platform's task stream events (ai.grazie.model.task.data): a task answers with a
// flow of events, of which a text event carries the agent service's answer.
package ai.grazie.model.task.data

interface TaskStreamData

data class TaskStreamText(val content: String) : TaskStreamData
