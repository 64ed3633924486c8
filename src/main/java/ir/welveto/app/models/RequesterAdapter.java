/*
 * Reads a JRequester from a plain string or from a complete JSON object, choosing by the peeked
 * token.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class RequesterAdapter extends TypeAdapter<JRequester> {
    private final Gson gson;


    public RequesterAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JRequester read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // For a plain string, the text becomes the first field and the second is an empty
                // string.
                return new JRequester(
                        reader.nextString(),
                        ""
                );

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JRequester.class);

            // Any token other than a string or an object start, including null, ends here with a
            // RuntimeException.
            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JRequester value) {
        throw new RuntimeException("Not implemented");
    }
}
