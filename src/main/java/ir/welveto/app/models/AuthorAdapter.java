/*
 * Reads a JAuthor from either a bare JSON string or a full object. The choice is made by peeking
 * at the next token, which peek does not consume. Objects are mapped by the Gson given to the
 * constructor.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class AuthorAdapter extends TypeAdapter<JAuthor> {
    private final Gson gson;


    public AuthorAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JAuthor read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                return new JAuthor(reader.nextString(), "", null, false, false);

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JAuthor.class);

            // NUMBER, NULL and array tokens end up here. An unquoted 5 or a JSON null therefore
            // throws rather than returning null.
            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JAuthor value) {
        throw new RuntimeException("Not implemented");
    }
}
