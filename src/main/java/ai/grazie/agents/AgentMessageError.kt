/*
 * The error part of an agent message: its kind and readable text.
 */
package ai.grazie.agents

import kotlinx.serialization.Serializable

@Serializable
data class AgentMessageError(
    val type: String,
    val message: String
)
