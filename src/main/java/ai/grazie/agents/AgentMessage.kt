package ai.grazie.agents

import kotlinx.serialization.Serializable

/**
 * A message of the agent protocol, exchanged with the agent service as JSON by [AgentMessageSerializer].
 *
 * @property sessionUuid The agent session, empty until the agent's answer to an INIT brings it.
 */
@Serializable(with = AgentMessageSerializer::class)
data class AgentMessage(
    val sessionUuid: String,
    val type: AgentMessageType,
    val content: AgentMessageContent? = null,
    val error: AgentMessageError? = null,
) {
    companion object {
        /**
         * The session is empty because the service assigns it in its answer.
         */
        fun init(agentId: AgentId, message: String) =
            AgentMessage("", AgentMessageType.INIT, AgentMessageContent.Init(agentId.id, message))

        fun observation(agentId: AgentId, sessionUuid: String, message: String) =
            AgentMessage(sessionUuid, AgentMessageType.OBSERVATION, AgentMessageContent.Observation(agentId.id, message))

        /**
         * Takes message before type, the reverse of AgentMessageError's order, so error("s", "no
         * such session", "Unknown session") has type "Unknown session".
         */
        fun error(sessionUuid: String, message: String, type: String) =
            AgentMessage(sessionUuid, AgentMessageType.ERROR, error = AgentMessageError(type, message))
    }
}
