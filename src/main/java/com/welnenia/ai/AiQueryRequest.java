package com.welnenia.ai;

import java.util.Objects;

/**
 * One knowledge query. Absent text fields are empty strings, so providers never see null, and the
 * page size stays within the schema's 1 to 128.
 */
public record AiQueryRequest(String operation, String type, String id, String namespace,
                             String query, String tag, String cursor, int limit,
                             boolean includeTags) {
    public AiQueryRequest {
        operation = Objects.requireNonNullElse(operation, "");
        type = Objects.requireNonNullElse(type, "");
        id = Objects.requireNonNullElse(id, "");
        namespace = Objects.requireNonNullElse(namespace, "");
        query = Objects.requireNonNullElse(query, "");
        tag = Objects.requireNonNullElse(tag, "");
        cursor = Objects.requireNonNullElse(cursor, "");
        limit = Math.clamp(limit, 1, 128);
    }
}
