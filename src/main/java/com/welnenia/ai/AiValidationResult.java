package com.welnenia.ai;

import java.util.List;

/**
 * Validation result.
 *
 * @param valid validation succeeded
 * @param errors errors when invalid
 */
public record AiValidationResult(boolean valid, List<String> errors) {
    /**
     * The errors list is copied, so callers cannot change it later. A result is never valid while
     * it holds errors, even if true was passed.
     */
    public AiValidationResult {
        errors = List.copyOf(errors);
        valid = valid && errors.isEmpty();
    }

    public static AiValidationResult success() {
        return new AiValidationResult(true, List.of());
    }

    public static AiValidationResult invalid(List<String> errors) {
        return new AiValidationResult(false, errors);
    }
}
