package ai.grazie.agents

import ai.grazie.model.llm.chat.v5.LLMChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Represents a basic AI agent client interface, used for interacting with states.
 *
 * @param Data The type of data associated with the agent.
 * @param Scope The coroutine scope the agent operates on.
 */
interface AiAgentClient<Data : Any, Scope : CoroutineScope> {

    public val id: AgentId

    public val state: MutableStateFlow<AiAgentState<Data>>

    /**
     * Interface for handling callbacks during agent execution.
     *
     * @param Data The type of data associated with the agent.
     */
    public fun interface Callback<Data : Any> {
        /**
         * Called when the agent's state is updated.
         *
         * @param state The new state of the agent.
         */
        public suspend fun onUpdate(state: AiAgentState<Data>)
    }

    /**
     * Runs the AI agent, maintaining a chat history and invoking callbacks on state updates.
     *
     * @param history The chat message history.
     * @param callback A [Callback] to handle state changes during execution.
     * @return The final state of the agent after execution.
     */
    public suspend fun run(
        history: List<LLMChatMessage>,
        callback: Callback<Data>
    ): AiAgentState<Data>

    /**
     * Atomically updates the agent's state using a compare-and-set approach
     * and notifies the receiving callback about the new state.
     *
     * @param update A lambda to transform the current state into a new state.
     * @return The updated agent state.
     */
    public suspend fun Callback<Data>.update(
        update: (Data) -> AiAgentState<Data>
    ): AiAgentState<Data> {
        lateinit var value: AiAgentState<Data>

        // The lambda can run several times if another coroutine changes the state between the read
        // and compareAndSet, so it should have no side effects; only the result of the last run is
        // stored.
        do {
            val prevValue = state.value
            value = update(prevValue.data)
        } while (!state.compareAndSet(prevValue, value))

        // Called once, after the store succeeds; a concurrent update may already have replaced
        // this value by the time the callback runs.
        onUpdate(value)
        return value
    }

}
