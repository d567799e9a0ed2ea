/*
 * Two constants naming how an error is handled: discard or recover.
 */
package app.log;

public enum ErrorPolicy {
    OnErrorDiscard, OnErrorRecover
}
