/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.plugin.common;

public final class MethodCall
{
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments)
    {
        this.method = method;
        this.arguments = arguments;
    }
}
