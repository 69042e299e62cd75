/*
 * Stateless predicate that SearchMapParser uses to keep only JSON keys containing a '|' character,
 * which excludes "basicSearch".
 */
package com.branerix.ion.mobile.oneview.search;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Key filter for parseAdvancedMap; invoke casts to String, so other inputs throw.
 */
final class SearchKeyFilter extends Lambda<Boolean> implements Function1<String, Boolean> {
    public static final SearchKeyFilter INSTANCE = new SearchKeyFilter();

    SearchKeyFilter() {
        // Arity 1, as required by the Kotlin Lambda base class for a one-argument function.
        super(1);
    }

    @Override
    public Boolean invoke(String key) {
        return containsPipe(key);
    }

    public final boolean containsPipe(String key) {
        // A null key fails here with an exception rather than returning false.
        Intrinsics.checkNotNullExpressionValue(key, "it");
        return StringsKt.contains(key, '|', false);
    }
}
