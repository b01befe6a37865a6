package ai.grazie.agents

import ai.grazie.model.llm.chat.v5.LLMChatMessage

public sealed interface AiAgentState<T> {
    public val data: T

    /**
     * Replaces only the data while keeping the subtype and its other fields, so callers need not
     * match on the subtype.
     */
    public fun copy(data: T): AiAgentState<T>

    /**
     * Represents a state where the agent has completed its operation.
     * @param data The output data of the agent.
     * @param history The message history at the time of completion.
     */
    public data class Completed<T>(
        override val data: T,
        public val history: List<LLMChatMessage>,
    ) : AiAgentState<T> {
        // Passing every field selects the generated data-class copy; calling copy(data) alone
        // would resolve to this override and recurse.
        override fun copy(data: T): Completed<T> = this.copy(data, history = history)
    }

    /**
     * Represents a state where the agent is actively processing.
     * @param data The input data of the agent.
     * @param progressTitle The title describing the current progress step.
     * @param progressMessage The detailed message of the progress step.
     */
    public data class InProgress<T>(
        override val data: T,
        public val progressTitle: String,
        public val progressMessage: String = "",
    ) : AiAgentState<T> {
        override fun copy(data: T): InProgress<T> =
            this.copy(data, progressTitle, progressMessage)
    }

    /**
     * Represents a state where the agent encountered an error and stopped.
     * @param type The type or category of the error that occurred.
     * @param message The error message.
     * @param data The input data of the agent.
     * @param debugInfo Additional debugging information.
     */
    public data class Error<T>(
        public val type: String,
        public val message: String,
        override val data: T,
        public val debugInfo: String = ""
    ) : AiAgentState<T> {
        /**
         * Positional arguments follow constructor order, where data comes third.
         */
        override fun copy(data: T): Error<T> =
            this.copy(type, message, data, debugInfo)
    }

}
