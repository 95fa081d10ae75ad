/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A call travels as the JSON array [method, arguments]; a result as [result], and a method that
 * is not implemented as no bytes at all.
 */
public class MethodChannel
{
    private final BinaryMessenger messenger;
    private final String name;
    /**
     * Flutter's default here is the binary StandardMethodCodec, not JSON.
     */
    private final JSONMessageCodec codec = JSONMessageCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name)
    {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler)
    {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            JSONArray call = (JSONArray) codec.decodeMessage(message);
            // A handler exception propagates; Flutter answers with an error envelope.
            handler.onMethodCall(new MethodCall(call.optString(0), call.opt(1)), new Result()
            {
                @Override
                public void success(Object result)
                {
                    reply.reply(codec.encodeMessage(new JSONArray().put(JSONObject.wrap(result))));
                }

                @Override
                public void notImplemented()
                {
                    reply.reply(null);
                }
            });
        });
    }

    /**
     * Calls the handler on the other side; the Dart side of the stand-in uses it.
     */
    public void invokeMethod(String method, Object arguments, Result callback)
    {
        messenger.send(name, codec.encodeMessage(new JSONArray().put(method).put(JSONObject.wrap(arguments))), reply -> {
            if (reply == null)
            {
                callback.notImplemented();
            }
            else
            {
                callback.success(((JSONArray) codec.decodeMessage(reply)).opt(0));
            }
        });
    }

    public interface MethodCallHandler
    {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result
    {
        void success(Object result);

        void notImplemented();
    }
}
