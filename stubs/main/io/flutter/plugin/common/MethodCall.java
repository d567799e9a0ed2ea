// Stand-in for the Flutter engine's plug-in embedding (the engine is a host program not served
// here): just what the plug-in calls.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
