// Stand-in for the Grazie platform's logger factory (ai.grazie.utils.mpp): hands on to java.util.logging.
package ai.grazie.utils.mpp

object LoggerFactory {
    fun create(name: String): Logger = Logger(java.util.logging.Logger.getLogger(name))

    class Logger(private val logger: java.util.logging.Logger) {
        fun info(message: () -> String) = logger.info(message)

        fun error(message: () -> String) = logger.severe(message)
    }
}
