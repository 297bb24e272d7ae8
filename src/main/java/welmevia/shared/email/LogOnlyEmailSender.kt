/*
 * Stands in for real delivery by writing each outgoing message's addresses, subject, bodies and
 * attachment names to the log as one entry. It then returns a fresh id tagged with this sender's
 * service, as a real sender would. Nothing is sent anywhere.
 */
package welmevia.shared.email

import welmevia.shared.util.StringUtil

import javax.activation.DataSource

import org.apache.log4j.Logger

class LogOnlyEmailSender(
    sender: String
) : EmailSender(sender, EmailService.LOG) {
    override fun sendMessageWithAlternate(
        to: String?,
        from: String?,
        subject: String?,
        mainBody: String?,
        alternateBody: String?,
        attachments: List<DataSource?>?
    ): Result {
        val logMessage = StringBuilder("\n")
        logMessage.append("To: ").append(StringUtil.emptyWhenNull(to)).append("\n")
        // A blank from falls back to the sender address before getReplyToAddress chooses the
        // reply-to.
        logMessage
            .append("Reply-To: ").append(getReplyToAddress(if (StringUtil.isEmpty(from)) getSenderAddress() else from))
            .append("\n")
        logMessage.append("Sender: ").append(getSenderAddress()).append("\n")
        logMessage.append("Subject: ").append(subject).append("\n")
        logMessage.append("Message:\n").append(mainBody).append("\n")
        if (alternateBody != null) {
            logMessage.append("\nALTERNATE BODY\n").append(alternateBody).append("\n")
        }
        if (attachments != null) {
            logMessage.append("Attachments: ").append(attachments.size).append("\n")
            // Null attachment entries are logged as "(null)" rather than skipped, so the count
            // above matches the lines listed.
            for (d in attachments) logMessage.append("  ").append(if (d == null) "(null)" else d.name)
                .append("\n")
        }
        log.info(logMessage)
        // The id comes from StringUtil.uuid, since no mail server supplies one.
        return Result(StringUtil.uuid(), service)
    }

    companion object {
        private val log: Logger = Logger.getLogger(LogOnlyEmailSender::class.java)
    }
}
