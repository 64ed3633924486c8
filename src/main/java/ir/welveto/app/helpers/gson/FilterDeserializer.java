/*
 * Builds a JFilter from JSON that is either a full object or a single scalar. Objects go through
 * the Gson from GsonHolder.getGson(); anything else becomes the first argument of an otherwise
 * empty JFilter.
 */
package ir.welveto.app.helpers.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import ir.welveto.app.models.JFilter;

import java.lang.reflect.Type;
import java.util.HashSet;

public class FilterDeserializer implements JsonDeserializer<JFilter> {

    @Override
    public JFilter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A primitive such as 42 or true becomes "42" or "true" through getAsString. Each call
        // creates its own empty HashSet, so filters built here never share that set.
        if(json.isJsonObject())
            return GsonHolder.getGson().fromJson(json.getAsJsonObject(), JFilter.class);
        else
            return new JFilter(
                    json.getAsString(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    new HashSet<>(),
                    null
                    );
    }
}
