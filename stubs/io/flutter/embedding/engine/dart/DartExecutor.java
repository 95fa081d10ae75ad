/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Two messengers joined back to back: what one side sends reaches the handler that the other side
 * set for that channel, and the handler's reply comes back to the sender.
 */
public class DartExecutor
{
    private final Side platform = new Side();
    private final Side dart = new Side();

    public DartExecutor()
    {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger()
    {
        return platform;
    }

    /**
     * The stand-in's one way in for the Dart side.
     */
    public BinaryMessenger getDartMessenger()
    {
        return dart;
    }

    private static final class Side implements BinaryMessenger
    {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private Side peer;

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback)
        {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            BinaryReply reply = callback == null ? answer -> { } : callback;
            if (handler == null)
            {
                reply.reply(null);
            }
            else
            {
                // Delivered synchronously on the caller's thread, unlike Flutter, which passes
                // messages asynchronously between platform and Dart.
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler)
        {
            handlers.put(channel, handler);
        }
    }
}
