/*
 * Retrofit converter factory that turns request bodies into JSON and response bodies back into
 * objects with a Moshi instance. For each endpoint type it asks Moshi for an adapter, narrowed by
 * any JsonQualifier annotations, optionally wraps it for null safety, lenient parsing or rejection
 * of unknown names, and hands it to the matching request or response converter. The three flags
 * are fixed when the factory is constructed.
 */
package app.json;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;

public final class MoshiConverterFactory extends Converter.Factory {
    /**
     * Builds a default Moshi with no custom adapters.
     */
    public static MoshiConverterFactory create() {
        return create(new Moshi.Builder().build());
    }

    /**
     * Rejects null at once rather than when the first converter is requested; all three flags are
     * passed as false.
     */
    public static MoshiConverterFactory create(Moshi moshi) {
        if (moshi == null) {
            throw new NullPointerException("moshi == null");
        } else {
            return new MoshiConverterFactory(moshi, false, false, false);
        }
    }

    private final Moshi moshi;
    private final boolean lenient;
    private final boolean failOnUnknown;
    private final boolean nullSafe;

    /**
     * The parameter order is nullSafe, lenient, failOnUnknown, which differs from the field order,
     * so positional calls must follow it.
     */
    private MoshiConverterFactory(Moshi moshi, boolean nullSafe, boolean lenient, boolean failOnUnknown) {
        this.moshi = moshi;
        this.nullSafe = nullSafe;
        this.lenient = lenient;
        this.failOnUnknown = failOnUnknown;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                          Annotation[] parameterAnnotations,
                          Annotation[] methodAnnotations,
                          Retrofit retrofit) {
        // Qualifiers come only from the parameter annotations; methodAnnotations is not consulted
        // here.
        com.squareup.moshi.JsonAdapter<Object> adapter = moshi.adapter(type, qualifiersOf(parameterAnnotations));

        // Each wrapper returns a new adapter around the previous one, so they stack in this order.
        if (nullSafe) adapter = adapter.nullSafe();
        if (lenient) adapter = adapter.lenient();
        if (failOnUnknown) adapter = adapter.failOnUnknown();

        return new MoshiRequestBodyConverter<>(adapter);
    }


    /**
     * Keeps only annotations whose type is marked with JsonQualifier, in encounter order, and collapses
     * equal ones. When none match, it returns the shared empty set and allocates nothing.
     */
    private static Set<? extends Annotation> qualifiersOf(Annotation[] annotations) {
        Set<Annotation> qualifiers = null;
        for (Annotation annotation : annotations) {
            if (!annotation.annotationType().isAnnotationPresent(JsonQualifier.class)) continue;
            if (qualifiers == null) qualifiers = new LinkedHashSet<>();
            qualifiers.add(annotation);
        }
        return qualifiers != null
                ? Collections.unmodifiableSet(qualifiers)
                : Collections.<Annotation>emptySet();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                          Annotation[] annotations,
                          Retrofit retrofit) {
        // Here the qualifiers come from the method's annotations, since a response has no
        // parameter to annotate.
        com.squareup.moshi.JsonAdapter<Object> adapter = moshi.adapter(type, qualifiersOf(annotations));

        if (nullSafe) adapter = adapter.nullSafe();
        if (lenient) adapter = adapter.lenient();
        if (failOnUnknown) adapter = adapter.failOnUnknown();

        return new MoshiResponseBodyConverter<>(adapter);
    }
}
