package com.welnenia.ai;

/**
 * A tool provider that answers read-only queries described by its descriptor.
 */
public interface AiKnowledgeProvider extends AiToolProvider {
    AiProviderDescriptor descriptor();

    AiQueryResult query(AiQueryRequest request, AiAccessContext context);
}
