package com.talvato.android.quinoa.lib.helpers.gson;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.sql.SqlTypesSupport;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
        Excluder excluder = Excluder.r;
        LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;
        FieldNamingPolicy fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
        HashMap instanceCreators = new HashMap<>();
        List<TypeAdapterFactory> factories = new ArrayList<>();
        List<TypeAdapterFactory> hierarchyFactories = new ArrayList<>();
        // Untyped JSON numbers are read as Double; numbers read into Number fields stay lazily
        // parsed.
        ToNumberPolicy objectToNumberStrategy = ToNumberPolicy.DOUBLE;
        ToNumberPolicy numberToNumberStrategy = ToNumberPolicy.LAZILY_PARSED_NUMBER;
        ExclusionStrategy[] strategies = new ExclusionStrategy[1];
        // The single strategy is applied to both serialization and deserialization.
        strategies[0] = new AnnotationExclusionStrategy();
        for (int i = 0; i < strategies.length; i++) {
            excluder = excluder.withExclusionStrategy(strategies[i], true, true);
        }
        // Three slots are reserved beyond the registered factories. Both lists are empty here, so
        // allFactories stays empty. The reversal matches GsonBuilder, where later registrations
        // take precedence.
        int capacity = hierarchyFactories.size() + factories.size() + 3;
        List<TypeAdapterFactory> allFactories = new ArrayList<>(capacity);
        allFactories.addAll(factories);
        Collections.reverse(allFactories);
        List<TypeAdapterFactory> reversedHierarchyFactories = new ArrayList<>(hierarchyFactories);
        Collections.reverse(reversedHierarchyFactories);
        allFactories.addAll(reversedHierarchyFactories);
        boolean supportsSqlTypes = SqlTypesSupport.a_4;
        INSTANCE = new Gson(excluder, fieldNamingPolicy, instanceCreators, false, false, false, true, false, false,
                false, longSerializationPolicy, null, 2, 2, factories, hierarchyFactories, allFactories,
                objectToNumberStrategy, numberToNumberStrategy);
    }

}
