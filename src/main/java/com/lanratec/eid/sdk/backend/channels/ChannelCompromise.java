/*
 * An exception for a channel problem that also carries a DomainSecMod.SecurityViolation severity.
 * The constructors without a severity default it to ERROR. Both toString and getMessage append the
 * severity in parentheses.
 */
package com.lanratec.eid.sdk.backend.channels;

public class ChannelCompromise extends ChannelException {

    private final DomainSecMod.SecurityViolation severity;

    public ChannelCompromise(String message) {
        this(message, DomainSecMod.SecurityViolation.ERROR);
    }

    public ChannelCompromise(Throwable cause) {
        this(cause, DomainSecMod.SecurityViolation.ERROR);
    }

    public ChannelCompromise(String message, DomainSecMod.SecurityViolation severity) {
        super(message);
        this.severity = severity;
    }

    public ChannelCompromise(Throwable cause, DomainSecMod.SecurityViolation severity) {
        super(cause);
        this.severity = severity;
    }

    public DomainSecMod.SecurityViolation getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        return super.toString() + " (" + severity + ")";
    }

    @Override
    public String getMessage() {
        // Example: the message "bad mac" with severity ERROR yields "bad mac (ERROR)", and a null
        // message yields "null (ERROR)".
        return super.getMessage() + " (" + severity + ")";
    }
}
