/*
 * Sealed set of agent identifiers, each carrying a fixed string id.
 */
package ai.grazie.agents

sealed class AgentId(val id: String) {
    object ProjectGeneration : AgentId("project-generation")
}
