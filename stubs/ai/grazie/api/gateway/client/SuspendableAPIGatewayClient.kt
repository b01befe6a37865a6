// Stand-in for the Grazie API gateway client (ai.grazie.api.gateway.client): hands a task's text to the agent
// service and streams back its answer. The agent service is the stand-in AgentServiceStandIn unless another
// answering function is given.
package ai.grazie.api.gateway.client

import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.text.TextAIAgentTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SuspendableAPIGatewayClient(
    private val agentService: (String) -> String = AgentServiceStandIn()::answer,
) {
    fun tasksWithStreamData(): SuspendableAPIGatewayClient = this

    fun execute(task: TextAIAgentTask): Flow<TaskStreamData> = flow {
        emit(TaskStreamText(agentService(task.text)))
    }
}
