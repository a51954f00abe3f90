package com.velradex.sgson;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

/**
 * Gson reading into objects the caller already holds.
 */
public final class SGsonBase {
    private SGsonBase() {}

    public static SGsonBase create() {
        return new SGsonBase();
    }

    /**
     * Fills the target from the JSON and returns it; keys the JSON lacks keep the target's values.
     */
    @SuppressWarnings("unchecked")
    public <T> T fromJsonToObject(String json, T target) {
        return (T) new GsonBuilder()
                .registerTypeAdapter(target.getClass(), (InstanceCreator<T>) type -> target)
                .create()
                .fromJson(json, target.getClass());
    }
}
