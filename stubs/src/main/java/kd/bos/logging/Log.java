/* Stand-in for the host platform: a logger. */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable e);

    void warn(Throwable e);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable e);

    void error(Throwable e);

    void debug(String msg);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
