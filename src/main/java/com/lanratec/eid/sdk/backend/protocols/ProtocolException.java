package com.lanratec.eid.sdk.backend.protocols;

/**
 * Checked exception for failed protocol preconditions or error status/response codes
 * that interrupt the task execution.
 */
public class ProtocolException
    extends StatusCodeException
{
    /**
     * A fixed version id keeps serialized instances compatible while the class fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param description
     *               Description of this exception cause.
     */
    public ProtocolException(String description)
    {
        super(description);
    }

    /**
     * @param statusCode
     *               Status code of this exception cause.
     */
    public ProtocolException(StatusCode statusCode)
    {
        // The exception carries the status code so listeners can tell failure causes apart.
        super(statusCode);
    }
}
