package app.json;

import d5.f_2;
import d5.t_2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import r4.a0_2;
import r4.c0_2;

import t3.j_2;
import t3.s_2;

public final class MoshiConverterFactory extends f_2.a_2 {
    public static MoshiConverterFactory create() {
        return create(new s_2.a_2().a());
    }

    /**
     * A null moshi fails at once with an NPE rather than later, inside a converter.
     */
    public static MoshiConverterFactory create(s_2 moshi) {
        if (moshi == null) {
            throw new NullPointerException("moshi == null");
        } else {
            return new MoshiConverterFactory(moshi, false, false, false);
        }
    }

    private final s_2 moshi;
    private final boolean lenient;
    private final boolean failOnUnknown;
    private final boolean nullSafe;

    /**
     * Parameter order differs from field order: nullSafe comes first, then lenient, then
     * failOnUnknown. Callers must pass flags in this order.
     */
    private MoshiConverterFactory(s_2 moshi, boolean nullSafe, boolean lenient, boolean failOnUnknown) {
        this.moshi = moshi;
        this.nullSafe = nullSafe;
        this.lenient = lenient;
        this.failOnUnknown = failOnUnknown;
    }

    @Override
    public f_2<?, a0_2> c(Type type,
                          Annotation[] parameterAnnotations,
                          Annotation[] methodAnnotations,
                          t_2 retrofit) {
        // Each enabled flag wraps the adapter from the step before, so with all three set,
        // failOnUnknown is the outermost wrapper.
        t3.f_2<Object> adapter = moshi.e(type, qualifiersOf(parameterAnnotations));

        if (nullSafe) adapter = adapter.c();
        if (lenient) adapter = adapter.a();
        if (failOnUnknown) adapter = adapter.e();

        return new MoshiRequestBodyConverter<>(adapter);
    }


    /**
     * Keeps only annotations whose type is marked with j_2, in encounter order, and collapses
     * equal ones. When none match, it returns the shared empty set and allocates nothing.
     */
    private static Set<? extends Annotation> qualifiersOf(Annotation[] annotations) {
        Set<Annotation> qualifiers = null;
        for (Annotation annotation : annotations) {
            if (!annotation.annotationType().isAnnotationPresent(j_2.class)) continue;
            if (qualifiers == null) qualifiers = new LinkedHashSet<>();
            qualifiers.add(annotation);
        }
        return qualifiers != null
                ? Collections.unmodifiableSet(qualifiers)
                : Collections.<Annotation>emptySet();
    }

    @Override
    public f_2<c0_2, ?> d(Type type,
                          Annotation[] annotations,
                          t_2 retrofit) {
        t3.f_2<Object> adapter = moshi.e(type, qualifiersOf(annotations));

        if (nullSafe) adapter = adapter.c();
        if (lenient) adapter = adapter.a();
        if (failOnUnknown) adapter = adapter.e();

        return new MoshiResponseBodyConverter<>(adapter);
    }
}
