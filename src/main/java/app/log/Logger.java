/*
 * Contract for writing log entries and choosing an error policy from a string.
 */
package app.log;

public interface Logger {
    void log(LogLevel level, String tag, int type, String content, String exception);

    ErrorPolicy policyOf(String level);

    ErrorPolicy policyFor(String version);
}
