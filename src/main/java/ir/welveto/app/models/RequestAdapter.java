/*
 * Accepts either a lone JSON string or a full object and turns it into a JRequest. The dispatch
 * uses the peeked token, and objects are read by the Gson supplied at construction. Null, numeric
 * and array tokens throw a RuntimeException that names them.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class RequestAdapter extends TypeAdapter<JRequest> {
    private final Gson gson;


    public RequestAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JRequest read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // The string becomes the first argument and the second is an empty string; the
                // rest are null, apart from a single 0.
                return new JRequest(
                        reader.nextString(),
                        "",
                        null,
                        null,
                        0,
                        null,
                        null,
                        null,
                        null,
                        null
                );

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JRequest.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JRequest value) {
        throw new RuntimeException("Not implemented");
    }
}
