// Stand-in for LDLib2's TestContext: what a scenario step receives (values, checks, element queries, input, the client).
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Values and check results live here; everything touching the client goes through the
 * runner-supplied {@link Driver}. Selectors: space-separated descendant parts, each
 * {@code type#id.class...} (type matched by {@link Driver#isType}).
 */
public final class TestContext {
    /** Supplied by the runner. */
    public interface Driver {
        Minecraft mc();

        /** Root elements to search: of {@code ui}, or of every open UI (screen and windows) when null. */
        List<UIElement> roots(@Nullable ModularUI ui);

        ElementBounds bounds(UIElement element);

        /** Input for the current screen, or for one window's surface. */
        Input input(@Nullable ModularUIWindow window);

        /** Default: the element's name ("label", "button", ...) or the kebab-case simple name of its class or a superclass. */
        default boolean isType(UIElement element, String type) {
            if (type.equals(element.getElementName())) return true;
            for (Class<?> c = element.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(Locale.ROOT).equals(type)) return true;
            }
            return false;
        }
    }

    /** Simulated mouse/keyboard input; coordinates are GUI-scaled. Calls chain. */
    public interface Input {
        Input moveTo(UIElement element);

        Input mouseDown(int button);

        Input mouseUp(int button);

        Input mouseDown(float x, float y, int button);

        Input mouseUp(float x, float y, int button);

        Input keyDown(int key, int modifiers);

        Input key(int key, int modifiers);

        Input keyUp(int key, int modifiers);

        Input charTyped(int codePoint, int modifiers);
    }

    public record CheckResult(String name, boolean passed, @Nullable Object expected, @Nullable Object actual) {
    }

    private final Driver driver;
    private final Map<String, Object> values = new HashMap<>();
    private final List<CheckResult> checks = new ArrayList<>();

    public TestContext(Driver driver) {
        this.driver = driver;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    /** Records a check; it does not stop the step. */
    public boolean check(String name, boolean passed) {
        return check(name, passed, null, null);
    }

    public boolean check(String name, boolean passed, @Nullable Object expected, @Nullable Object actual) {
        checks.add(new CheckResult(name, passed, expected, actual));
        return passed;
    }

    public List<CheckResult> getChecks() {
        return Collections.unmodifiableList(checks);
    }

    public Minecraft mc() {
        return driver.mc();
    }

    public Input input() {
        return driver.input(null);
    }

    public Input input(ModularUIWindow window) {
        return driver.input(window);
    }

    public Query query(String selector) {
        return new Query(find(driver.roots(null), selector));
    }

    public Query in(ModularUI ui, String selector) {
        return new Query(find(driver.roots(ui), selector));
    }

    public Match el(String selector) {
        return query(selector).one();
    }

    public int count(String selector) {
        return query(selector).count();
    }

    public boolean exists(String selector) {
        return count(selector) > 0;
    }

    /** Elements matched by a selector, in tree order. */
    public final class Query {
        private final List<UIElement> elements;

        private Query(List<UIElement> elements) {
            this.elements = elements;
        }

        public int count() {
            return elements.size();
        }

        public List<Match> list() {
            return elements.stream().map(Match::new).toList();
        }

        /** The only match; fails when there is none or more than one. */
        public Match one() {
            if (elements.size() != 1) throw new IllegalStateException("Expected one element, found " + elements.size());
            return new Match(elements.getFirst());
        }

        public Query nth(int index) {
            return new Query(index < elements.size() ? List.of(elements.get(index)) : List.of());
        }

        /** Keeps elements whose own text, or a descendant label's text, equals {@code text}. */
        public Query withText(String text) {
            return new Query(elements.stream().filter(e -> hasText(e, text)).toList());
        }
    }

    public final class Match {
        private final UIElement element;

        private Match(UIElement element) {
            this.element = element;
        }

        public UIElement element() {
            return element;
        }

        public ElementBounds bounds() {
            return driver.bounds(element);
        }

        public <T> T as(Class<T> type) {
            return type.cast(element);
        }
    }

    private static boolean hasText(UIElement element, String text) {
        if (element instanceof TextElement label && label.getText() != null && label.getText().getString().equals(text)) return true;
        for (UIElement child : element.getChildren()) if (hasText(child, text)) return true;
        return false;
    }

    private List<UIElement> find(List<UIElement> roots, String selector) {
        String[] parts = selector.trim().split("\\s+");
        var result = new ArrayList<UIElement>();
        for (UIElement root : roots) collect(root, parts, result);
        return result;
    }

    private void collect(UIElement element, String[] parts, List<UIElement> out) {
        if (matches(element, parts, parts.length - 1)) out.add(element);
        for (UIElement child : element.getChildren()) collect(child, parts, out);
    }

    /** Element matches part i and some ancestor matches the parts before it. */
    private boolean matches(UIElement element, String[] parts, int i) {
        if (!matchesPart(element, parts[i])) return false;
        if (i == 0) return true;
        for (UIElement up = element.getParent(); up != null; up = up.getParent()) if (matches(up, parts, i - 1)) return true;
        return false;
    }

    private boolean matchesPart(UIElement element, String part) {
        var tokens = part.split("(?=[#.])");
        for (String token : tokens) {
            if (token.isEmpty()) continue;
            Predicate<UIElement> test = switch (token.charAt(0)) {
                case '#' -> e -> Objects.equals(e.getId(), token.substring(1));
                case '.' -> e -> e.hasClass(token.substring(1));
                default -> e -> driver.isType(e, token);
            };
            if (!test.test(element)) return false;
        }
        return true;
    }
}
