/*
 * Business exception built from an ErrorCode plus format arguments, optionally wrapping a cause.
 * Two constructors can replace the stack trace with a supplied one, so the error can point at
 * where the original fault occurred.
 */
package kd.mpscmm.msplan.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class MRPBizException
        extends KDBizException {
    private static final long serialVersionUID = -3483120066719303138L;

    public MRPBizException(Throwable cause, ErrorCode errorCode) {
        super(cause, errorCode, new Object[0]);
    }

    public MRPBizException(Throwable cause, ErrorCode errorCode, StackTraceElement[] trace) {
        super(cause, errorCode, new Object[0]);
        // A null or empty trace keeps the stack trace captured when this exception was built.
        if ((trace != null) && (trace.length > 0)) {
            setStackTrace(trace);
        }
    }

    public MRPBizException(ErrorCode errorCode) {
        super(errorCode, new Object[0]);
    }

    public MRPBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public MRPBizException(ErrorCode errorCode, String cause, StackTraceElement[] trace) {
        // The cause text becomes the only format argument of the error code's message.
        super(errorCode, new Object[]{cause});
        if ((trace != null) && (trace.length > 0)) {
            setStackTrace(trace);
        }
    }

    public MRPBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
