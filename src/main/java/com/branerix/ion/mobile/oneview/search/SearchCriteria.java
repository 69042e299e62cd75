/*
 * Contract shared by BasicSearch and AdvancedSearch: filter text and a JSON form.
 */
package com.branerix.ion.mobile.oneview.search;

public interface SearchCriteria {
    String toFilterString();

    String toJsonString();
}
