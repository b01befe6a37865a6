package ai.grazie.agents

import kotlinx.serialization.json.Json

/**
 * The [Json] of the agent protocol: defaults are encoded, so that an INIT carries its tools and config.
 */
val aiAgentsJsonConfig: Json = Json {
    encodeDefaults = true
    // Keys the service adds, such as an ACTION's "thought", are dropped instead of failing the
    // decode.
    ignoreUnknownKeys = true
}
