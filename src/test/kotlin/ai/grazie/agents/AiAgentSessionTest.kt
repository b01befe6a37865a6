/*
 * Runs `ProjectGenerationClient` end to end against an answering function. Every request the
 * gateway forwards is decoded into `sent`, and every state the callback receives goes into
 * `states`. With the default answerer, `AgentServiceStandIn`, each non-blank line of the request
 * becomes one tool call that the agent sends back. A test therefore writes its plan as the request
 * and then checks the observations and states that result.
 */
package ai.grazie.agents

import ai.grazie.agents.example.ProjectGenerationClient
import ai.grazie.api.gateway.client.AgentServiceStandIn
import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChatMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * The timeout runs on a separate thread, so a session that never terminates fails after 10 seconds
 * instead of hanging the build.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class AiAgentSessionTest {
    private val sent = mutableListOf<AgentMessage>()
    /**
     * Both lists grow across every `run` call inside a single test, so checks on `states.last()`
     * refer to the most recent run.
     */
    private val states = mutableListOf<AiAgentState<Map<String, String>>>()

    private fun run(request: String, agentService: (String) -> String = AgentServiceStandIn()::answer) = runBlocking {
        // Each outgoing message is decoded and recorded before the answering function sees it.
        val gateway = SuspendableAPIGatewayClient { sent += aiAgentsJsonConfig.decodeFromString<AgentMessage>(it); agentService(it) }
        // An empty request produces an empty history, which the last test uses to exercise the
        // no-user-message error.
        val history = if (request.isEmpty()) emptyList() else listOf(LLMChatMessage(LLMChatRole.User, request))
        ProjectGenerationClient(gateway).run(history) { states += it }
    }

    /**
     * `sent[0]` is the INIT and `sent[1]` answers the tools-list action, so tool results begin at
     * index 2.
     */
    private fun observation(index: Int) = (sent[index].content as AgentMessageContent.Observation).message

    @Test
    fun `a session executes the tools the agent names and completes with their data`() {
        val request = "create-file | path=a.txt | text=A\ncreate-file | path=b.txt | text=B"
        val final = run(request)

        assertEquals(AiAgentState.Completed(mapOf("a.txt" to "A", "b.txt" to "B"), emptyList()), final)
        assertEquals(final, states.last())
        // Each tool call yields an Executing state followed by an Executed state.
        assertEquals(
            listOf("Executing create-file", "Executed create-file", "Executing create-file", "Executed create-file"),
            states.filterIsInstance<AiAgentState.InProgress<*>>().map { it.progressTitle },
        )
        assertEquals(request, (sent[0].content as AgentMessageContent.Init).message)
        // The first observation is the JSON array of tool schemas, and create-file is its only
        // entry.
        val schemas = aiAgentsJsonConfig.parseToJsonElement(observation(1)).jsonArray
        assertEquals("create-file", schemas.single().jsonObject["name"]!!.jsonPrimitive.content)
        assertEquals(listOf("Success", "Success"), listOf(observation(2), observation(3)))
    }

    @Test
    fun `a failing tool and an unknown tool are reported to the agent`() {
        // The first call has a blank path and fails, and the second names an unknown tool. Both
        // are reported back as observations rather than ending the session, so only b.txt reaches
        // the data.
        val final = run("create-file | path= | text=lost\nno-such-tool | x=1\ncreate-file | path=b.txt | text=B")

        assertEquals(AiAgentState.Completed(mapOf("b.txt" to "B"), emptyList()), final)
        assertTrue(observation(2).startsWith("Error: java.lang.IllegalArgumentException: path is blank"), observation(2))
        assertEquals("Error: no-such-tool tool not found", observation(3))
    }

    @Test
    fun `a session that goes wrong ends in an Error state saying why`() {
        // Replaces the agent service with a function that always returns the given answer, and
        // casts the final state to Error.
        fun error(answer: String) = run("create-file | path=a | text=A") { answer } as AiAgentState.Error

        error("""{"session_uuid":"s","type":"ERROR","error":{"type":"Busy","message":"try later"}}""").let {
            assertEquals("Busy" to "try later", it.type to it.message)
        }
        // An OBSERVATION coming from the service is rejected by name, and so is text that is not
        // JSON.
        error("""{"session_uuid":"s","type":"OBSERVATION","content":{"agent_id":"a","message":"?"}}""").let {
            assertEquals("Unexpected agent response" to "Unexpected message type 'OBSERVATION'", it.type to it.message)
        }
        error("not json").let { assertEquals("Unexpected agent response" to "Parsing problem", it.type to it.message) }

        val gatewayDown = run("create-file | path=a | text=A") { throw IllegalStateException("gateway down") }
        // An exception thrown by the gateway call ends the session in an Error whose type contains
        // the exception's message.
        assertTrue((gatewayDown as AiAgentState.Error).type.contains("gateway down"), gatewayDown.type)

        val noUserMessage = run("") as AiAgentState.Error
        assertEquals("NoSuchElementException", noUserMessage.type)
        // The Error's type is only the exception's simple class name, and the callback receives
        // this final state as well.
        assertEquals(noUserMessage, states.last())
    }
}
