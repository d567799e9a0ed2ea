/*
 * Five levels in declaration order, from debug up to none.
 */
package app.log;

public enum LogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
