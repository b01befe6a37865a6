package ai.grazie.agents

import kotlinx.serialization.Serializable

/**
 * An enumeration of the types of agent messages.
 */
@Serializable
enum class AgentMessageType {
    /**
     * Message that is exchanged during initialization.
     */
    INIT,

    /**
     * Message that includes an observation.
     */
    OBSERVATION,

    /**
     * Message that includes an action.
     */
    ACTION,

    /**
     * Message that indicates an error.
     */
    ERROR,

    /**
     * Message that indicates termination.
     */
    TERMINATION
}
