package com.branerix.ion.mobile.oneview.search;

import d.r.d.i;
import d.r.d.j;
import d.v.f;

/**
 * Key filter for parseAdvancedMap; a(Object) casts to String, so other inputs throw.
 */
final class SearchKeyFilter extends j implements d.r.c.b_2 {
    public static final SearchKeyFilter INSTANCE = new SearchKeyFilter();

    SearchKeyFilter() {
        super(1);
    }

    @Override
    public Object a(Object o) {
        return containsPipe((String) o);
    }

    public final boolean containsPipe(String key) {
        i.a(key, "it");
        return f.a(key, '|', false, 2, null);
    }
}
