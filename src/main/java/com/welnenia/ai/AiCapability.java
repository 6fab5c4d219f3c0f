package com.welnenia.ai;

/**
 * What an AI access context may be granted.
 */
public enum AiCapability {
    REGISTRY_READ
}
