package welmevia.shared.email;

/**
 * The service an EmailSender delivers through; LOG only writes the message to the log.
 */
public enum EmailService {
    LOG
}
