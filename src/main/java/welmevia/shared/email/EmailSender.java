package welmevia.shared.email;

import java.util.List;

import javax.activation.DataSource;

/**
 * Sends email from one sender address through one EmailService.
 */
public abstract class EmailSender {
    private final String sender;
    private final EmailService service;

    protected EmailSender(String sender, EmailService service) {
        this.sender = sender;
        this.service = service;
    }

    public String getSenderAddress() {
        return sender;
    }

    /**
     * The address replies go to: the given from address.
     */
    public String getReplyToAddress(String from) {
        return from;
    }

    public EmailService getService() {
        return service;
    }

    /**
     * Sends mainBody, with alternateBody as its alternative when not null, and the attachments.
     */
    public abstract Result sendMessageWithAlternate(String to, String from, String subject, String mainBody,
                                                    String alternateBody, List<DataSource> attachments);

    /**
     * Id of a sent message and the service that sent it.
     */
    public static class Result {
        private final String id;
        private final EmailService service;

        public Result(String id, EmailService service) {
            this.id = id;
            this.service = service;
        }

        public String getId() {
            return id;
        }

        public EmailService getService() {
            return service;
        }
    }
}
