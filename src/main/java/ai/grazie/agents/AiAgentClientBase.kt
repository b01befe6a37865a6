/*
 * Runs a loop that sends a message to an agent, sorts its reply by type and runs the tools it asks
 * for against the state data, until a termination, error or unexpected reply ends the run. `run`
 * builds the first message from the chat history, then calls the abstract `request` again and
 * again; subclasses may implement it with the gateway-based `request` helper, which turns one task
 * stream event into a reply. Tool outcomes go back to the agent as observation messages. State
 * changes go through the callback's `update`, and `run` returns what that call returns.
 * Cancellation is rethrown, while other failures become Error states or error messages.
 */
package ai.grazie.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.v2.text.TextAIAgentTask
import ai.grazie.utils.mpp.LoggerFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Base AI agent client that exchanges [AgentMessage]s with the agent and executes the tools it requests.
 *
 * @param Data The type of the agent-specific data.
 * @param Scope The coroutine scope used for managing asynchronous operations.
 *
 * @property id The identifier of the AI agent.
 * @property tools list of [LLMAgentTool] that will be provided for the agent run
 */
abstract class AiAgentClientBase<Data : Any, Scope: CoroutineScope>(
  override val id: AgentId,
  override val state: MutableStateFlow<AiAgentState<Data>>,
  private val tools: List<LLMAgentTool<Data>>,
) : AiAgentClient<Data, Scope> {
  private val logger = LoggerFactory.create("ai.grazie.agents.AiAgentClientBase")

  /**
   * Starts the state as InProgress on the given data, with the progress title "Initial".
   */
  constructor(id: AgentId, initialState: Data, tools: List<LLMAgentTool<Data>>) : this(
    id,
    MutableStateFlow(AiAgentState.InProgress(initialState, progressTitle = "Initial")),
    tools
  )

  companion object {
    @Suppress("JsonStandardCompliance")
    protected val jsonAiAgents: Json = aiAgentsJsonConfig

    // tool names under which the agent asks for the list of available tools
    private val toolRequestNames = listOf("ide-api-list", "__tools_list__")

    // Reified, so the serializer comes from the static type of the receiver; a list of tool
    // schemas, for example, becomes a JSON array string.
    @JvmStatic
    protected inline fun <reified T: Any?> T.toJson(): String =
      jsonAiAgents.encodeToJsonElement(this).toString()

    @JvmStatic
    protected fun String.fromJson(): AgentMessage = jsonAiAgents.decodeFromString<AgentMessage>(this)

    // Answers a tool-list request with an observation whose content is the JSON array of every
    // tool's schema, in list order.
    private fun toolsListResponse(
      agent: AgentId,
      sessionId: String,
      tools: List<LLMAgentTool<*>>
    ): AgentMessage {
      val funDescriptions = tools.map { it.schema() }.toJson()
      return AgentMessage.observation(agent, sessionId, funDescriptions)
    }
  }

  protected abstract suspend fun request(message: AgentMessage): AgentMessage

  /**
   * Sends the message as JSON inside one `TextAIAgentTask` and reads only the first event of the
   * stream. Replies of type INIT or OBSERVATION are turned into error messages, matching how `run`
   * treats them as unexpected.
   */
  protected suspend fun request(message: AgentMessage, client: SuspendableAPIGatewayClient): AgentMessage {
    return try {
      val service = client.tasksWithStreamData()
      val task = TextAIAgentTask.default(jsonAiAgents.encodeToJsonElement(message).toString())
      when (val firstEvent = service.execute(task).first()) {
        is TaskStreamText -> {
          try {
            val responseMessage = firstEvent.content.fromJson()
            when(responseMessage.type) {
              AgentMessageType.INIT,
              AgentMessageType.OBSERVATION,
                -> AgentMessage.error(
                  message.sessionUuid,
                  "Unexpected message type '${responseMessage.type}'",
                  "Unexpected agent response",
                )
              else -> responseMessage
            }
          } catch (e: IllegalArgumentException) {
            // Decoding failures from kotlinx.serialization are `IllegalArgumentException`
            // subclasses, so malformed reply text ends up here.
            AgentMessage.error(message.sessionUuid, "Parsing problem", "Unexpected agent response")
          }
        }
        else -> AgentMessage.error(message.sessionUuid, "Unexpected event type '$firstEvent'", "Unexpected agent response")
      }
    } catch (timeout: CancellationException) {
      // Cancellation must pass through to the coroutine machinery; this catch has to come before
      // the `Exception` catch, because `CancellationException` is itself an `Exception`.
      throw timeout
    } catch (e: Exception) {
      AgentMessage.error(message.sessionUuid, e.cause.toString(), e.toString())
    }
  }

  /**
   * Uses the content of the last User message. With no User message, or with null content, this
   * throws, and `run` turns that into an Error state.
   */
  protected open fun generateInitialMessage(history: List<LLMChatMessage>): AgentMessage {
    return AgentMessage.init(
      id,
      history.last { it.role == LLMChatRole.User }.content!!
    )
  }

  @Suppress("IfThenToElvis")
  override suspend fun run(history: List<LLMChatMessage>, callback: AiAgentClient.Callback<Data>): AiAgentState<Data> {
    return try {
      var agentMessage = generateInitialMessage(history)
      // Each pass sends the current message and replaces it with the observation built from the
      // reply. TERMINATION, ERROR, INIT and OBSERVATION replies leave `run` through a return.
      while (agentMessage.type != AgentMessageType.TERMINATION) {
        val responseMessage = request(agentMessage)
        val sessionId = responseMessage.sessionUuid
        val message = when (responseMessage.type) {
          AgentMessageType.TERMINATION -> {
            logger.info { "[$sessionId, $id] agent request completed" }
            agentMessage = responseMessage
            return callback.update { AiAgentState.Completed(it, emptyList()) }
          }
          AgentMessageType.ACTION -> {
            val action = responseMessage.content as AgentMessageContent.Action
            logger.info { "[$sessionId, $id] agent requested ${action.toolName}" }
            // Either listed name gets the schema list back without running any tool.
            if (action.toolName in toolRequestNames) {
              toolsListResponse(id, sessionId, tools)
            } else {
              // If several tools share a name, the first one in the list is used.
              val tool = tools.firstOrNull { it.name == action.toolName }
              if (tool == null) {
                logger.info { "${action.toolName} tool not found" }
                agentMessage = AgentMessage.observation(id, sessionId, "Error: ${action.toolName} tool not found")
                // Skips the assignment at the end of the loop, because the not-found observation
                // has already been stored as the next message.
                continue
              }

              try {
                callback.update { AiAgentState.InProgress(it, progressTitle = "Executing ${tool.name}", tool.description) }
                // The data is read from `state` after the progress update, so the tool sees
                // whatever that update left in the state.
                val data = state.value.data
                val result = tool.eval(
                  data,
                  JsonObject(action.toolArguments.mapValues { JsonPrimitive(it.value) }),
                )
                if (result.isSuccess) {
                  // The tool's result replaces the state data; the agent only receives "Success",
                  // not the value itself.
                  callback.update { _ -> AiAgentState.InProgress(result.getOrThrow(), progressTitle = "Executed ${tool.name}", tool.description) }
                  AgentMessage.observation(id, sessionId, "Success")
                } else {
                  AgentMessage.observation(
                    id,
                    sessionId,
                    "Error: ${result.exceptionOrNull()}"
                  )
                }
              } catch (e: Exception) {
                // Exceptions from `eval` or `update` are reported to the agent with their stack
                // trace, so the loop keeps going instead of failing the run.
                AgentMessage.observation(
                  id,
                  sessionId,
                  "Error ${e.stackTraceToString()}"
                )
              }
            }.also {
              logger.info { "[$sessionId, $id] agent response" }
            }
          }
          // Missing error details fall back to the type "Unknown" and an empty message.
          AgentMessageType.ERROR -> {
            logger.error { "[$sessionId, $id] Agent error: ${responseMessage.error}" }
            return callback.update {
              AiAgentState.Error(
                responseMessage.error?.type ?: "Unknown",
                responseMessage.error?.message ?: "",
                it
              )
            }
          }
          AgentMessageType.INIT,
          AgentMessageType.OBSERVATION -> {
            logger.error { "[$sessionId, $id] Unexpected agent response type ${responseMessage.type}" }
            return callback.update { AiAgentState.Error(
              "Unexpected response",
              "Unexpected response type from server ${responseMessage.type}",
              it
            ) }
          }
          else -> continue
        }

        agentMessage = message
      }
      // Reached only when the loop condition fails. With the messages assigned inside the loop,
      // that happens only if the initial message is already of type TERMINATION.
      callback.update { AiAgentState.Completed(it, emptyList()) }
    } catch (timeout: CancellationException) {
      throw timeout
    } catch (exception: Throwable) {
      // Any other throwable ends the run as an Error state named after the exception class; a null
      // message becomes "Agent <id> failed".
      callback.update { AiAgentState.Error(exception.javaClass.simpleName, exception.message ?: "Agent ${id.id} failed", it, exception.stackTraceToString()) }
    }
  }
}
