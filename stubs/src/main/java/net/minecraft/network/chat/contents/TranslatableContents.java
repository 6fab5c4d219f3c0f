// Stand-in for Minecraft's TranslatableContents (a translation key with arguments), small working replacement for this project.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/**
 * Resolved through {@link Language} on every visit. Supports {@code %s}, {@code %1$s} and {@code %%};
 * a malformed pattern is shown as written.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    private List<FormattedText> decompose() {
        // The language is read and the pattern split again on each call in this stub, unlike
        // Minecraft, which keeps the split parts until the language instance changes.
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            int next = 0;
            int start = 0;
            int i = 0;
            while (i < pattern.length()) {
                if (pattern.charAt(i) != '%') {
                    i++;
                    continue;
                }
                if (i + 1 >= pattern.length()) throw new IllegalArgumentException("Unsupported format: " + pattern);
                if (start < i) parts.add(FormattedText.of(pattern.substring(start, i), Style.EMPTY));
                char c = pattern.charAt(i + 1);
                if (c == '%') {
                    parts.add(FormattedText.of("%", Style.EMPTY));
                    i += 2;
                } else if (c == 's') {
                    parts.add(argument(next++));
                    i += 2;
                } else {
                    int dollar = pattern.indexOf("$s", i);
                    if (dollar < 0) throw new IllegalArgumentException("Unsupported format: " + pattern);
                    int index = Integer.parseInt(pattern.substring(i + 1, dollar)) - 1;
                    parts.add(argument(index));
                    i = dollar + 2;
                }
                start = i;
            }
            if (start < pattern.length()) parts.add(FormattedText.of(pattern.substring(start), Style.EMPTY));
            return parts;
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(pattern, Style.EMPTY));
        }
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index + " for " + key);
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg), Style.EMPTY);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
