// Stand-in for the Factual Java driver's Query: collects limit, offset, full-text search and field filters.
package com.factual.driver;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

    private long limit = -1;
    private long offset = -1;
    private String search;
    private boolean includeRowCount;
    private final Map<String, String> fieldSearches = new LinkedHashMap<>();

    public Query limit(long limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(long offset) {
        this.offset = offset;
        return this;
    }

    public Query search(String term) {
        this.search = term;
        return this;
    }

    public QueryBuilder field(String field) {
        return new QueryBuilder(this, field);
    }

    public Query includeRowCount() {
        this.includeRowCount = true;
        return this;
    }

    public boolean isIncludeRowCount() {
        return includeRowCount;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset() {
        return offset;
    }

    public String getSearch() {
        return search;
    }

    /** Field name → search term. */
    public Map<String, String> getFieldSearches() {
        return fieldSearches;
    }

    public static class QueryBuilder {
        private final Query query;
        private final String field;

        QueryBuilder(Query query, String field) {
            this.query = query;
            this.field = field;
        }

        /**
         * Only search is offered on a field here; the driver's builder also has equality and range
         * filters.
         */
        public Query search(String term) {
            query.fieldSearches.put(field, term);
            return query;
        }
    }
}
