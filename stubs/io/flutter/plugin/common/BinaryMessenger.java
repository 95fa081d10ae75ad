/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger
{
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply
    {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler
    {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
