/*
 * Reads a JPost when the JSON holds either just a string or the full post object. The next token
 * is peeked to choose a branch. Object input is mapped entirely by the Gson passed in at
 * construction. Any other token is rejected with a RuntimeException.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class PostAdapter extends TypeAdapter<JPost> {
    private final Gson gson;


    public PostAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JPost read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // Reading "abc" gives a JPost whose first argument is "abc" and whose next two are
                // empty strings. Every later argument is a fixed null, 0 or false, so code using
                // such a post cannot tell these defaults from real values.
                return new JPost(
                        reader.nextString(),
                        "",
                        "",
                        null,
                        null,
                        null,
                        0,
                        0,
                        0,
                        false,
                        false,
                        false,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        0,
                        null,
                        null,
                        0,
                        null,
                        null
                );

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JPost.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JPost value) {
        throw new RuntimeException("Not implemented");
    }
}
