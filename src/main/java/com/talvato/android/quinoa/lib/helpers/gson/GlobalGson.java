package com.talvato.android.quinoa.lib.helpers.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Instance singleton for global use
 */
public final class GlobalGson {

    /**
     * Reflective type tokens for reading JSON objects into string or object maps, built once and
     * shared.
     */
    public static final Type MAP_STRING_TO_STRING_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();
    public static final Type MAP_STRING_TO_OBJECT_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    public static final Gson INSTANCE;

    // Default Gson configuration with the annotation exclusion strategy applied
    static {
        INSTANCE = new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create();
    }

}
