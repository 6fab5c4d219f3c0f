// Stand-in for LDLib2's ScenarioBuilder: collects a UI scenario's steps as data for the runner to execute in order.
package com.lowdragmc.lowdraglib2.uitest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Every call appends one {@link Step}; teardowns are kept apart and run after the steps, even after
 * a failure. See {@link Kind} for what the runner does with each.
 */
public final class ScenarioBuilder {
    public enum Kind {
        /** action(ctx); an exception fails the scenario. */
        STEP,
        /** condition(ctx) recorded as a PASS/FAIL check; the scenario goes on. */
        CHECK,
        /** condition(ctx) polled once per client tick until true; fails after defaultTimeoutMs. */
        WAIT_UNTIL,
        /** mc().setScreen(screen(ctx)). */
        OPEN_SCREEN,
        /** closes the current screen. */
        CLOSE_SCREEN,
        /** waits until the current screen is a ModularUIScreen. */
        AWAIT_MODULAR_UI,
        /** waits until {@code selector} matches an element. */
        AWAIT_ELEMENT,
        /** lets {@code amount} client ticks pass. */
        TICKS,
        /** mouse actions on the centre of the element matched by {@code selector}. */
        CLICK, DOUBLE_CLICK, HOVER, FOCUS,
        /** keyboard: key code in {@code amount}; TYPE types {@code text}. */
        KEY_DOWN, KEY, KEY_UP, TYPE,
        /** screenshot named {@code text} (of the surface from screen(ctx) for SCREENSHOT_SURFACE). */
        SCREENSHOT, SCREENSHOT_SURFACE
    }

    /** One step. Only the fields its kind uses are set. */
    public record Step(Kind kind, String name, @Nullable String selector, int amount, @Nullable String text,
                       @Nullable Consumer<TestContext> action, @Nullable Predicate<TestContext> condition,
                       @Nullable Function<TestContext, ?> screen) {
    }

    private final List<Step> steps = new ArrayList<>();
    private final List<Step> teardowns = new ArrayList<>();

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    public List<Step> getTeardowns() {
        return Collections.unmodifiableList(teardowns);
    }

    private ScenarioBuilder add(Kind kind, String name, String selector, int amount, String text,
                                Consumer<TestContext> action, Predicate<TestContext> condition, Function<TestContext, ?> screen) {
        steps.add(new Step(kind, name, selector, amount, text, action, condition, screen));
        return this;
    }

    public ScenarioBuilder step(String name, Consumer<TestContext> action) {
        return add(Kind.STEP, name, null, 0, null, action, null, null);
    }

    public ScenarioBuilder check(String name, Predicate<TestContext> condition) {
        return add(Kind.CHECK, name, null, 0, null, null, condition, null);
    }

    public ScenarioBuilder waitUntil(String name, Predicate<TestContext> condition) {
        return add(Kind.WAIT_UNTIL, name, null, 0, null, null, condition, null);
    }

    public ScenarioBuilder teardown(String name, Consumer<TestContext> action) {
        teardowns.add(new Step(Kind.STEP, name, null, 0, null, action, null, null));
        return this;
    }

    public ScenarioBuilder openScreen(String name, Function<TestContext, Screen> screen) {
        return add(Kind.OPEN_SCREEN, name, null, 0, null, null, null, screen);
    }

    public ScenarioBuilder closeScreen() {
        return add(Kind.CLOSE_SCREEN, "close screen", null, 0, null, null, null, null);
    }

    public ScenarioBuilder awaitModularUI() {
        return add(Kind.AWAIT_MODULAR_UI, "await modular UI", null, 0, null, null, null, null);
    }

    public ScenarioBuilder awaitElement(String selector) {
        return add(Kind.AWAIT_ELEMENT, "await " + selector, selector, 0, null, null, null, null);
    }

    public ScenarioBuilder ticks(int count) {
        return add(Kind.TICKS, count + " ticks", null, count, null, null, null, null);
    }

    public ScenarioBuilder click(String selector) {
        return add(Kind.CLICK, "click " + selector, selector, 0, null, null, null, null);
    }

    public ScenarioBuilder doubleClick(String selector) {
        return add(Kind.DOUBLE_CLICK, "double-click " + selector, selector, 0, null, null, null, null);
    }

    public ScenarioBuilder hover(String selector) {
        return add(Kind.HOVER, "hover " + selector, selector, 0, null, null, null, null);
    }

    public ScenarioBuilder focus(String selector) {
        return add(Kind.FOCUS, "focus " + selector, selector, 0, null, null, null, null);
    }

    public ScenarioBuilder keyDown(int key) {
        return add(Kind.KEY_DOWN, "key down " + key, null, key, null, null, null, null);
    }

    public ScenarioBuilder key(int key) {
        return add(Kind.KEY, "key " + key, null, key, null, null, null, null);
    }

    public ScenarioBuilder keyUp(int key) {
        return add(Kind.KEY_UP, "key up " + key, null, key, null, null, null, null);
    }

    public ScenarioBuilder type(String text) {
        return add(Kind.TYPE, "type " + text, null, 0, text, null, null, null);
    }

    public ScenarioBuilder screenshot(String name) {
        return add(Kind.SCREENSHOT, "screenshot " + name, null, 0, name, null, null, null);
    }

    public ScenarioBuilder screenshotSurface(String name, Function<TestContext, ?> surface) {
        return add(Kind.SCREENSHOT_SURFACE, "screenshot " + name, null, 0, name, null, null, surface);
    }
}
