/*
 * Tests email sending: the message text written by the log-only sender, and how the SMTP logging
 * collector decides when a log4j SMTPAppender mails its buffered events. smtpServer runs a minimal
 * SMTP dialogue on a loopback socket in a daemon thread. It hands the received message text to a
 * future, which the test waits on.
 */
package welmevia.shared.email

import org.apache.log4j.Logger
import org.apache.log4j.PatternLayout
import org.apache.log4j.net.SMTPAppender
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import welmevia.shared.logging.EventListAppender
import welmevia.shared.logging.SmtpLoggingCollector
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.mail.util.ByteArrayDataSource
import kotlin.concurrent.thread

class EmailTest {
    @Test
    fun `LogOnlyEmailSender logs the message it is given`() {
        val events = EventListAppender()
        Logger.getLogger(LogOnlyEmailSender::class.java).addAppender(events)
        // The empty reply-to shows as the sender in the log, and the null attachment is counted
        // and printed as (null).
        val result = LogOnlyEmailSender("noreply@example.com").sendMessageWithAlternate("ann@example.com", "", "Hi",
            "Body", "<p>Body</p>", listOf(ByteArrayDataSource("x", "text/plain").apply { name = "a.txt" }, null))
        assertEquals(EmailService.LOG, result.service)
        assertEquals("\nTo: ann@example.com\nReply-To: noreply@example.com\nSender: noreply@example.com\nSubject: Hi\n" +
            "Message:\nBody\n\nALTERNATE BODY\n<p>Body</p>\nAttachments: 2\n  a.txt\n  (null)\n", "${events.events.single().message}")
    }

    /** A one-message SMTP server on this machine; completes with the DATA it was sent. */
    private fun smtpServer(mail: CompletableFuture<String>): Int {
        // Port 0 takes a free port, and a backlog of 1 is enough for the single client. Binding
        // happens here, so the port can be returned before accept() runs.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // A daemon thread does not hold the JVM open if the client never connects.
        thread(isDaemon = true) {
            server.use { s -> s.accept().use { c ->
                val input = c.getInputStream().bufferedReader()
                val out = c.getOutputStream().writer()
                fun reply(text: String) = out.apply { write("$text\r\n"); flush() }
                reply("220 localhost")
                while (true) {
                    val line = input.readLine() ?: break
                    // The first four characters, in upper case, identify the command whatever its
                    // case or arguments; commands other than DATA and QUIT just get 250.
                    when (line.take(4).uppercase()) {
                        "DATA" -> {
                            reply("354 go on")
                            // The message ends at a line holding only a dot, and its lines are
                            // joined with \n into the future.
                            mail.complete(generateSequence { input.readLine() }.takeWhile { it != "." }.joinToString("\n"))
                            reply("250 queued")
                        }
                        "QUIT" -> { reply("221 bye"); break }
                        else -> reply("250 ok")
                    }
                }
            } }
        }
        return server.localPort
    }

    @Test
    fun `the SMTP logging collector mails the buffered errors when the batch ends`() {
        val mail = CompletableFuture<String>()
        // SmtpLoggingCollector is passed as the appender's evaluator, which decides which event
        // sends the buffered mail.
        val appender = SMTPAppender(SmtpLoggingCollector()).apply {
            setSMTPHost("localhost"); setSMTPPort(smtpServer(mail))
            from = "app@example.com"; to = "ops@example.com"; subject = "errors"
            layout = PatternLayout("%p %m%n"); activateOptions()
        }
        val log = Logger.getLogger("email-test")
        val collectorLog = Logger.getLogger(SmtpLoggingCollector::class.java)
        // The appender is on both loggers because the event that ends the batch is logged by the
        // collector's own logger.
        listOf(log, collectorLog).forEach { it.addAppender(appender) }
        try {
            log.error("disk full")
            log.warn("disk nearly full")
            // An error and a warning alone do not send the mail; they stay buffered.
            assertFalse(mail.isDone)
            // What the collector's batch timer logs when the batch window ends.
            collectorLog.error("end of batch time (app)")
            val text = mail.get(10, TimeUnit.SECONDS)
            // The mail carries all three buffered events.
            assertTrue(listOf("ERROR disk full", "WARN disk nearly full", "ERROR end of batch time (app)").all { it in text }, text)
        } finally {
            listOf(log, collectorLog).forEach { it.removeAppender(appender) }
            // The collector's timer is cancelled so it does not outlive the test.
            SmtpLoggingCollector.cancelTimer()
        }
    }
}
