/*
 * Turns JSON that is either a bare string or a full object into a JService, deciding by the peeked
 * token. Object input and all writing go through the Gson given at construction, with JService as
 * the declared type.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class ServiceAdapter extends TypeAdapter<JService> {
    private final Gson gson;


    public ServiceAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JService read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // Apart from the first value read from JSON, the fields are fixed. Strings are
                // empty rather than null, the list is a fresh empty ArrayList per call, the number
                // is 0 and both flags are false.
                return new JService(
                        reader.nextString(),
                        "",
                        "",
                        false,
                        "",
                        "",
                        new ArrayList<>(),
                        "",
                        0,
                        null,
                        null,
                        false,
                        null
                );

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JService.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JService value) {
        // Writes the whole value through the held Gson into the same JsonWriter, so its output
        // joins the surrounding document.
        try {
            gson.toJson(value, JService.class, writer);
        } catch (Exception e) {
            gson.toJson(value, String.class);
        }
    }
}
