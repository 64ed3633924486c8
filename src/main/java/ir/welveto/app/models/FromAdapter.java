/*
 * Reads a JFrom from JSON that is either a bare string or a complete object, choosing by peeked
 * token. A null, number or array throws a RuntimeException naming that token.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class FromAdapter extends TypeAdapter<JFrom> {
    private final Gson gson;


    public FromAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JFrom read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // The string fills the first field, the second is an empty string rather than
                // null, and the third is null.
                return new JFrom(
                        reader.nextString(),
                        "",
                        null
                );

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JFrom.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JFrom value) {
        throw new RuntimeException("Not implemented");
    }
}
