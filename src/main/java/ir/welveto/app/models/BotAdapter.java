/*
 * Reads a JBot from a bare JSON string or a full object, deciding by the peeked token. Any other
 * token, including null or a number, raises a RuntimeException naming it.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BotAdapter extends TypeAdapter<JBot> {
    private final Gson gson;


    public BotAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JBot read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // The string becomes the first constructor argument, and the remaining five are
                // null.
                return new JBot(reader.nextString(), null, null, null, null, null);
            case BEGIN_OBJECT:
                return gson.fromJson(reader, JBot.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JBot value) {
        throw new RuntimeException("Not implemented");
    }
}
