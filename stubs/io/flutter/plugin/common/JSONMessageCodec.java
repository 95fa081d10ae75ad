/*
 * Stand-in for Flutter's engine, which no registry here serves: only the members that the plug-in
 * calls. Messages pass as bytes through their codec between the platform side and the Dart side.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Carries any JSON value as UTF-8 text; a null message is no bytes at all.
 */
public final class JSONMessageCodec implements MessageCodec<Object>
{
    public static final JSONMessageCodec INSTANCE = new JSONMessageCodec();

    private JSONMessageCodec()
    {
    }

    @Override
    public ByteBuffer encodeMessage(Object message)
    {
        if (message == null)
        {
            return null;
        }
        Object value = JSONObject.wrap(message);
        String text = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Object decodeMessage(ByteBuffer message)
    {
        if (message == null)
        {
            return null;
        }
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try
        {
            // Text after the first value is ignored here, while Flutter throws for it.
            return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
