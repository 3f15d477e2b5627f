/* Stand-in for the host platform: loggers writing through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String msg, Object[] args, Throwable e) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                String text = msg;
                if (args != null && args.length > 0 && msg != null && msg.contains("{}")) {
                    for (Object a : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                }
                if (e == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    e = (Throwable) args[args.length - 1];
                }
                logger.log(level, text, e);
            }

            public void info(String msg) {
                log(Level.INFO, msg, null, null);
            }

            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args, null);
            }

            public void warn(String msg) {
                log(Level.WARNING, msg, null, null);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args, null);
            }

            public void warn(String msg, Throwable e) {
                log(Level.WARNING, msg, null, e);
            }

            public void warn(Throwable e) {
                log(Level.WARNING, String.valueOf(e), null, e);
            }

            public void error(String msg) {
                log(Level.SEVERE, msg, null, null);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args, null);
            }

            public void error(String msg, Throwable e) {
                log(Level.SEVERE, msg, null, e);
            }

            public void error(Throwable e) {
                log(Level.SEVERE, String.valueOf(e), null, e);
            }

            public void debug(String msg) {
                log(Level.FINE, msg, null, null);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
