/*
 * Converts JSON into a JBusiness whether the value is a plain string or a whole object. The token
 * is peeked first, and objects are mapped by the Gson held from construction. Writing passes the
 * value back to that same Gson, with JBusiness as the declared type.
 */
package ir.welveto.app.models;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BusinessAdapter extends TypeAdapter<JBusiness> {
    private final Gson gson;


    public BusinessAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public JBusiness read(JsonReader reader) throws IOException {
        switch(reader.peek()) {
            case STRING:
                // Only the first argument comes from the JSON. The rest are fixed defaults: nulls,
                // two false flags, and the numbers 0, 0 and 10 in their positions.
                return new JBusiness(reader.nextString(), null, null, null, null, null, false, null, null, null, null, null, 0, 0, 10, null, null, null, null, false, null);

            case BEGIN_OBJECT:
                return gson.fromJson(reader, JBusiness.class);

            default:
                throw new RuntimeException("Expected object or string, not " + reader.peek());
        }
    }

    @Override
    public void write(JsonWriter writer, JBusiness value) {
        try {
            gson.toJson(value, JBusiness.class, writer);
        } catch (Exception e) {
            gson.toJson(value, String.class);
        }
    }
}
