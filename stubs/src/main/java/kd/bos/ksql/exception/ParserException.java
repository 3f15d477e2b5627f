/* Stand-in for the host platform's KSQL parser: a statement that does not parse. */
package kd.bos.ksql.exception;

public class ParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
