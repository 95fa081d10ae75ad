/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T>
{
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
