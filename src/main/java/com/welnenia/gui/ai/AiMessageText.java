/*
 * Shows a chat component as wrapped, left-aligned text that can be selected with the mouse and
 * copied. The selection is two character indices into the component's plain string: anchor, where
 * the press began, and caret, which follows the drag. measure() maps each wrapped line back to a
 * range of those indices. cursor() uses that map to turn a mouse position into an index, and the
 * highlight drawing uses it with width() to turn index ranges into pixel offsets. Copy and
 * select-all arrive either as key presses or as UI commands.
 */
package com.welnenia.gui.ai;

import com.lowdragmc.lowdraglib2.editor.ClipboardManager;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelper;
import com.lowdragmc.lowdraglib2.utils.TextUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.lwjgl.glfw.GLFW;

public final class AiMessageText extends TextElement {
    /**
     * Half-open range [start, end) of plain-text indices shown on one wrapped line.
     */
    private record Line(int start, int end) {}

    private List<Line> lines = List.of();
    /**
     * Cache key for lines, together with measuredWidth; measure() recomputes only when either one
     * changes.
     */
    private Component measured;
    private float measuredWidth = -1;
    /**
     * anchor equal to caret means nothing is selected. The two can be in either order.
     */
    private int anchor;
    private int caret;

    public AiMessageText(Component text) {
        setText(text);
        textStyle(style -> style.textWrap(TextWrap.WRAP).adaptiveHeight(true).textAlignHorizontal(Horizontal.LEFT).textAlignVertical(Vertical.TOP));
        layout(layout -> layout.widthPercent(100).flexShrink(0));
        setFocusable(true);
        // A left press sets both ends to the clicked index, which clears any selection. It then
        // starts a drag so that dragSourceUpdate events keep moving the caret.
        addEventListener("mouseDown", event -> {
            if (event.button != 0) return;
            var local = getLocalMouse(event.x, event.y);
            caret = cursor(local.x, local.y);
            anchor = caret;
            focus();
            startDrag(this, null);
            event.stopPropagation();
        });
        addEventListener("dragSourceUpdate", event -> {
            if (event.dragHandler.draggingObject != this) return;
            var local = getLocalMouse(event.x, event.y);
            caret = cursor(local.x, local.y);
            event.stopPropagation();
        });
        // Losing focus collapses the selection, so its highlight disappears.
        addEventListener("blur", event -> anchor = caret);
        addEventListener("keyDown", event -> {
            // Uses Command on macOS and Control elsewhere. Combinations that include Alt are left
            // to other listeners.
            int modifier = Minecraft.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL;
            if ((event.modifiers & modifier) == 0 || (event.modifiers & GLFW.GLFW_MOD_ALT) != 0) return;
            if (event.keyCode == GLFW.GLFW_KEY_C) {
                copySelection();
                event.stopPropagation();
            } else if (event.keyCode == GLFW.GLFW_KEY_A) {
                anchor = 0;
                caret = getText().getString().length();
                event.stopPropagation();
            }
        });
        // While this text has focus it marks copy and select-all as handled here.
        addEventListener("validateCommand", event -> {
            if (!isFocused()) return;
            if ("copy".equals(event.command) || "select-all".equals(event.command)) event.stopPropagation();
        });
        addEventListener("executeCommand", event -> {
            if (!isFocused()) return;
            if ("copy".equals(event.command)) {
                copySelection();
                event.stopPropagation();
            } else if ("select-all".equals(event.command)) {
                anchor = 0;
                caret = getText().getString().length();
                event.stopPropagation();
            }
        });
    }

    private void copySelection() {
        // Copies nothing when the selection is empty. The indices are ordered first because a
        // backward drag leaves caret before anchor.
        if (anchor != caret) ClipboardManager.INSTANCE.copyDirect(getText().getString().substring(Math.min(anchor, caret), Math.max(anchor, caret)));
    }

    // Maps each wrapped line back to its character range in the plain text.
    private void measure() {
        // The text is compared by reference, so setting an equal but new component still triggers
        // a new measurement.
        if (measured == getText() && measuredWidth == getContentWidth()) return;
        measured = getText();
        measuredWidth = getContentWidth();
        var string = measured.getString();
        var value = new ArrayList<Line>();
        int index = 0;
        var rendered = TextUtilities.withFont(measured, getTextStyle().font());
        // Ratio of rendered size to the font's native line height.
        float scale = getTextStyle().fontSize() / getFont().lineHeight;
        // The width is converted to font units and kept at least 1, so a zero-width element still
        // splits.
        for (var line : getFont().getSplitter().splitLines(rendered, Math.max(1, (int)(measuredWidth / scale)), Style.EMPTY)) {
            // Finds each wrapped line in the plain string, searching from where the previous line
            // ended. If it is not found, the line is taken to start there.
            int start = string.indexOf(line.getString(), index);
            if (start < 0) start = index;
            int end = Math.min(string.length(), start + line.getString().length());
            value.add(new Line(start, end));
            index = end;
            // One newline or space after a line is stepped over, since it sits between two wrapped
            // lines.
            if (index < string.length() && (string.charAt(index) == '\n' || string.charAt(index) == ' ')) index++;
        }
        lines = value;
    }

    private int cursor(float x, float y) {
        measure();
        // Empty text, or a click above the text, maps to index 0.
        if (lines.isEmpty()) return 0;
        if (y < getContentY()) return 0;
        // The row is the vertical offset divided by the line pitch, clamped so a click below the
        // last line lands on that line.
        int row = Math.clamp((int)((y - getContentY()) / (getTextStyle().fontSize() + getTextStyle().lineSpacing())), 0, lines.size() - 1);
        var line = lines.get(row);
        var string = getText().getString();
        float last = 0;
        // Steps by code point so a surrogate pair is never split. The caret goes before a
        // character when x is left of that character's midpoint: with prefix widths 10 and 16, x
        // 12 returns before it and x 14 moves on.
        for (int index = line.start; index < line.end; index += Character.charCount(string.codePointAt(index))) {
            float width = width(line.start, index + Character.charCount(string.codePointAt(index)));
            if (x - getContentX() < (last + width) / 2) return index;
            last = width;
        }
        // Past the last midpoint, the caret sits at the line's end.
        return line.end;
    }

    private float width(int start, int end) {
        // Scales font units by fontSize / lineHeight. For example, fontSize 18 doubles the width.
        return getFont().getSplitter().stringWidth(TextUtilities.withFont(slice(getText(), start, end), getTextStyle().font())) * getTextStyle().fontSize() / getFont().lineHeight;
    }

    /**
     * Walks the styled segments in order and keeps each segment's overlap with [start, end) in its
     * own style. index holds the current segment's offset in the plain string. Returning empty
     * lets the walk continue to the end.
     */
    private static Component slice(Component text, int start, int end) {
        var result = Component.empty();
        int[] index = {0};
        text.visit((style, value) -> {
            int left = Math.max(0, start - index[0]);
            int right = Math.min(value.length(), end - index[0]);
            if (left < right) result.append(Component.literal(value.substring(left, right)).setStyle(style));
            index[0] += value.length();
            return Optional.empty();
        }, Style.EMPTY);
        return result;
    }

    @Override
    public void drawBackgroundAdditional(GUIContext context) {
        super.drawBackgroundAdditional(context);
        // Nothing is drawn unless something is selected.
        if (anchor == caret) return;
        measure();
        for (int i = 0; i < lines.size(); i++) {
            var line = lines.get(i);
            // Clips the selection to this line; a line it does not touch gets no rectangle.
            int left = Math.max(line.start, Math.min(anchor, caret));
            int right = Math.min(line.end, Math.max(anchor, caret));
            if (left < right) {
                // The rectangle runs from the width of the line's text before left to the width of
                // its text before right.
                float x = width(line.start, left);
                DrawerHelper.drawSolidRect(
                        context.graphics,
                        RenderType.guiTextHighlight(),
                        getContentX() + x,
                        getContentY() + i * (getTextStyle().fontSize() + getTextStyle().lineSpacing()),
                        width(line.start, right) - x,
                        getTextStyle().fontSize(),
                        0xFF0000FF);
            }
        }
    }
}
