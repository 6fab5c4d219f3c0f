// Stand-in for Minecraft's ComponentContents (the own text of a component), small working replacement for this project.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style);
}
