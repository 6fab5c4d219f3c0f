/*
 * Renders a Markdown string as a column of child elements, one for each block: fenced code, pipe
 * tables, headings, list items, quotes, rules and paragraphs. The constructor walks the lines
 * once. Each branch consumes its block's lines and leaves the index on the block's last line, so
 * the loop increment moves past it. inline() turns emphasis, code spans and links inside a block
 * into styled chat components, recursing for nested spans. All text is shown through
 * AiMessageText, so every block can be selected and copied.
 */
package com.welnenia.gui.ai;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class AiMarkdownView extends UIElement {
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.+)$");
    /**
     * Group 1 holds an ordered item's number and is null for a bullet item; group 2 holds the item
     * text.
     */
    private static final Pattern LIST = Pattern.compile("^\\s*(?:[-+*]|(\\d+)[.)])\\s+(.+)$");
    /**
     * Matches one delimiter-row cell such as ---, :--- or :---:.
     */
    private static final Pattern SEPARATOR = Pattern.compile("^:?-{3,}:?$");

    public AiMarkdownView(String markdown) {
        addClass("vsl_ai_markdown");
        layout(layout -> layout.widthPercent(100).gapAll(5).flexShrink(0));
        // Normalises CRLF endings. The -1 limit keeps trailing empty strings, which are then
        // skipped as blank.
        var lines = markdown.replace("\r\n", "\n").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            var line = lines[i];
            if (line.isBlank()) continue;
            if (line.stripLeading().startsWith("```") || line.stripLeading().startsWith("~~~")) {
                // Only the first three characters become the closing marker, so a fence opened
                // with four backticks closes on any line that starts with three.
                var fence = line.stripLeading().substring(0, 3);
                var language = line.stripLeading().substring(3).strip();
                var code = new StringBuilder();
                i++;
                // An unclosed fence takes every remaining line as code.
                while (i < lines.length && !lines[i].stripLeading().startsWith(fence)) {
                    if (!code.isEmpty()) code.append('\n');
                    code.append(lines[i++]);
                }
                // Steps past the closing fence when there is one.
                if (i < lines.length) i++;
                var block = new UIElement().addClass("preview_bg").addClass("vsl_ai_code_block").layout(layout -> layout.widthPercent(100).paddingAll(6).gapAll(4));
                if (!language.isBlank()) block.addChild(new AiMessageText(Component.literal(language).withStyle(style -> style.withColor(0xA0A0A0))));
                block.addChild(new AiMessageText(Component.literal(code.toString())));
                addChild(block);
                // Steps back one because the for loop's increment still runs after continue;
                // without it the line after the block would be skipped.
                i--;
                continue;
            }
            // A line with a pipe, followed by a delimiter row, starts a table. The header's cell
            // count fixes the column count of every body row.
            if (i + 1 < lines.length && line.contains("|") && tableSeparator(lines[i + 1])) {
                var header = cells(line);
                var table = new UIElement().addClass("vsl_ai_markdown_table").layout(layout -> layout.widthPercent(100).gapAll(1));
                table.addChild(row(header, header.size(), true));
                // Skips the header and delimiter rows. The body ends at the first blank line or
                // the first line without a pipe.
                i += 2;
                while (i < lines.length && !lines[i].isBlank() && lines[i].contains("|")) {
                    table.addChild(row(cells(lines[i++]), header.size(), false));
                }
                addChild(table);
                i--;
                continue;
            }
            var heading = HEADING.matcher(line);
            var list = LIST.matcher(line);
            if (heading.matches()) {
                var level = heading.group(1).length();
                var text = new AiMessageText(inline(heading.group(2), Style.EMPTY.withBold(true), 0));
                text.addClass("vsl_ai_markdown_heading");
                // Level 1 gives size 14, and level 6 would give 9 but is raised to the floor of
                // 10.
                text.textStyle(style -> style.fontSize(Math.max(10, 15 - level)));
                addChild(text);
            } else if (list.matches()) {
                // Ordered items keep their source number and always show a dot after it, so "3) x"
                // shows as "3. x"; any other marker becomes a bullet.
                addChild(new AiMessageText(Component.literal((list.group(1) == null ? "• " : list.group(1) + ". ")).append(inline(list.group(2), Style.EMPTY, 0))));
            } else if (line.stripLeading().startsWith(">")) {
                var quote = new UIElement().addClass("preview_bg").layout(layout -> layout.widthPercent(100).paddingAll(5));
                quote.addChild(new AiMessageText(inline(line.stripLeading().substring(1).stripLeading(), Style.EMPTY.withItalic(true), 0)));
                addChild(quote);
            } else if (line.strip().matches("(?:-{3,}|\\*{3,}|_{3,})")) {
                addChild(new UIElement().addClass("preview_bg").layout(layout -> layout.widthPercent(100).height(1)));
            } else {
                var paragraph = new StringBuilder(line);
                while (i + 1 < lines.length && !lines[i + 1].isBlank() && !special(lines[i + 1]) && (i + 2 >= lines.length || !lines[i + 1].contains("|") || !tableSeparator(lines[i + 2]))) paragraph.append('\n').append(lines[++i]);
                addChild(new AiMessageText(inline(paragraph.toString(), Style.EMPTY, 0)));
            }
        }
    }

    /**
     * Matches the block starts that end a paragraph. Tables are checked by the caller, because
     * telling one apart needs the next line as well.
     */
    private static boolean special(String line) {
        var stripped = line.stripLeading();
        return HEADING.matcher(line).matches()
                || LIST.matcher(line).matches()
                || stripped.startsWith(">")
                || stripped.startsWith("```")
                || stripped.startsWith("~~~")
                || stripped.strip().matches("(?:-{3,}|\\*{3,}|_{3,})");
    }

    /**
     * Pads short rows with empty cells and drops cells past the header's count, so every row has
     * the same number of equal-width columns.
     */
    private static UIElement row(List<String> cells, int columns, boolean header) {
        var row = new UIElement().addClass("preview_bg").layout(layout -> layout.widthPercent(100).flexDirection(FlexDirection.ROW).gapAll(1));
        for (int i = 0; i < columns; i++) {
            var cell = new UIElement().layout(layout -> layout.widthPercent(100.0f / columns).minWidth(0).paddingAll(4));
            cell.addChild(new AiMessageText(inline(i < cells.size() ? cells.get(i) : "", Style.EMPTY.withBold(header), 0)));
            row.addChild(cell);
        }
        return row;
    }

    /**
     * Every cell must be three or more hyphens with an optional colon at either end, so "| --- |
     * :-: |" fails because :-: has only one hyphen.
     */
    private static boolean tableSeparator(String line) {
        var cells = cells(line);
        return line.contains("|") && !cells.isEmpty() && cells.stream().allMatch(cell -> SEPARATOR.matcher(cell.strip()).matches());
    }

    /**
     * Splits a table row on unescaped pipes that are outside backtick code spans, after dropping
     * one leading and one trailing pipe. For example "| a | `b|c` | d\|e |" gives a, `b|c` and
     * d|e.
     */
    private static List<String> cells(String line) {
        var value = line.strip();
        if (value.startsWith("|")) value = value.substring(1);
        // A trailing escaped pipe is cell text, not a row border.
        if (value.endsWith("|") && !value.endsWith("\\|")) value = value.substring(0, value.length() - 1);
        var result = new ArrayList<String>();
        var cell = new StringBuilder();
        boolean code = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '\\' && i + 1 < value.length() && value.charAt(i + 1) == '|') {
                cell.append('|');
                i++;
            } else if (character == '`') {
                code = !code;
                cell.append(character);
            } else if (character == '|' && !code) {
                result.add(cell.toString().strip());
                cell.setLength(0);
            } else cell.append(character);
        }
        result.add(cell.toString().strip());
        return result;
    }

    /**
     * Converts inline Markdown to a component: plain runs get the given style, and styled spans
     * are appended as children. Recursion parses nesting depths 0 through 8; deeper text is shown
     * as is.
     */
    private static MutableComponent inline(String text, Style style, int depth) {
        var result = Component.empty();
        if (depth > 8) return result.append(Component.literal(text).setStyle(style));
        var plain = new StringBuilder();
        for (int i = 0; i < text.length();) {
            // A backslash makes the next character literal; a lone backslash at the end is kept as
            // text.
            if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                plain.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            // Two-character markers are tried before single ones, so ** opens bold rather than two
            // italics. An empty string means no marker starts here.
            var delimiter = text.startsWith("**", i) ? "**" : text.startsWith("__", i) ? "__" : text.startsWith("~~", i) ? "~~" : "`*_".indexOf(text.charAt(i)) >= 0 ? text.substring(i, i + 1) : "";
            // A star or underscore followed by a space (5 * 3), or an underscore inside a word
            // (iron_ingot), opens nothing and stays text; nor does such an underscore close a span.
            if (!delimiter.isEmpty() && "*_".indexOf(delimiter.charAt(0)) >= 0 && (i + delimiter.length() < text.length() && Character.isWhitespace(text.charAt(i + delimiter.length()))
                    || delimiter.charAt(0) == '_' && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))) delimiter = "";
            // The span closes at the next occurrence of the same marker. For _iron_ingot_ the
            // search passes the middle underscore, so the span is iron_ingot.
            int end = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, i + delimiter.length());
            while (end > 0 && delimiter.charAt(0) == '_' && end + delimiter.length() < text.length() && Character.isLetterOrDigit(text.charAt(end + delimiter.length()))) end = text.indexOf(delimiter, end + 1);
            // An empty span such as **** or an unclosed marker is not a span; its characters then
            // fall through into plain text one at a time.
            if (end > i + delimiter.length()) {
                // Flushes the gathered plain text first so the pieces stay in source order.
                result.append(Component.literal(plain.toString()).setStyle(style));
                plain.setLength(0);
                var content = text.substring(i + delimiter.length(), end);
                var nested = switch (delimiter) {
                    case "`" -> style.withColor(0xA9D7A0);
                    case "~~" -> style.withStrikethrough(true);
                    case "**", "__" -> style.withBold(true);
                    default -> style.withItalic(true);
                };
                // Code span contents are not parsed, so markers inside backticks show literally.
                result.append(delimiter.equals("`") ? Component.literal(content).setStyle(nested) : inline(content, nested, depth + 1));
                i = end + delimiter.length();
            } else if (text.charAt(i) == '[' && text.indexOf("](", i + 1) > i) {
                int labelEnd = text.indexOf("](", i + 1);
                int urlEnd = text.indexOf(')', labelEnd + 2);
                if (urlEnd < 0) {
                    plain.append(text.charAt(i++));
                } else {
                    result.append(Component.literal(plain.toString()).setStyle(style));
                    plain.setLength(0);
                    // The label is parsed for emphasis and drawn underlined and coloured, and the
                    // URL follows as plain text, so [label](url) renders as "label (url)".
                    result.append(inline(text.substring(i + 1, labelEnd), style.withUnderlined(true).withColor(0x9DC9FF), depth + 1));
                    result.append(Component.literal(" (" + text.substring(labelEnd + 2, urlEnd) + ")").setStyle(style));
                    i = urlEnd + 1;
                }
            } else plain.append(text.charAt(i++));
        }
        return result.append(Component.literal(plain.toString()).setStyle(style));
    }
}
