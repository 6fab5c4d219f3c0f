// Stand-in for LDLib2's UI scenario runner: boots the client (and a world when asked), runs ldlib2:ui_scenario entries, prints PASS/FAIL.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.Platform;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.lowdragmc.lowdraglib2.registry.AutoRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.Main;
import net.minecraft.server.packs.GameDataFile;
import net.neoforged.fml.ModLoader;

/**
 * {@code main(names)} / {@link #run(List)}: scenarios by name (all when none). Each step runs on the
 * client thread, one client tick (screen and open windows tick, 50 ms) follows each step; waits poll
 * once per tick. A failed step or wait ends the scenario; teardowns always run. Output goes to the
 * folder in {@code ldlib2.uitest.out} (default target/uitest).
 */
public final class UITestRunner {
    public record Result(int passed, int failed, List<String> failures) {
    }

    private static final long TICK_MS = 50;
    private static final AutoRegistry<?, UIScenario, Supplier<UIScenario>> SCENARIOS =
            AutoRegistry.ldlRegisterClient("ldlib2:ui_scenario", UIScenario.class);

    private final List<String> failures = new ArrayList<>();
    private int passed;
    private Minecraft mc;

    private UITestRunner() {
    }

    public static void main(String[] names) {
        var result = run(List.of(names));
        System.exit(result.failed() == 0 ? 0 : 1);
    }

    public static synchronized Result run(List<String> names) {
        var runner = new UITestRunner();
        runner.runAll(names);
        System.out.println(runner.passed + " passed, " + runner.failures.size() + " failed");
        return new Result(runner.passed, runner.failures.size(), List.copyOf(runner.failures));
    }

    private void runAll(List<String> names) {
        Path out = Path.of(System.getProperty("ldlib2.uitest.out", "target/uitest"));
        try {
            Files.createDirectories(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("ldlib2.uitest.out", out.toAbsolutePath().toString());
        ModLoader.loadMods();
        boolean ownsClient = Platform.getMinecraftClient() == null;
        mc = ownsClient ? new Minecraft() : Minecraft.getInstance();
        Platform.setFrozenRegistry(GameDataFile.load().registryAccess());
        var wanted = new ArrayList<String>(names);
        if (wanted.isEmpty()) SCENARIOS.forEach(h -> wanted.add(h.name()));
        try {
            for (String name : wanted) {
                var holder = SCENARIOS.get(name);
                if (holder.isEmpty()) fail(name, "unknown scenario");
                else runScenario(name, holder.get().value().get(), out);
            }
        } finally {
            if (ownsClient) mc.stop();
        }
    }

    private void runScenario(String name, UIScenario scenario, Path out) {
        var options = new ScenarioOptions();
        var builder = new ScenarioBuilder();
        scenario.configure(options);
        scenario.define(builder);
        var ctx = new TestContext(new Driver());
        var printed = new int[1];
        Main.Host host = null;
        long deadline = System.currentTimeMillis() + options.scenarioTimeoutMs();
        System.out.println("== " + name);
        try {
            if (options.requiresWorld()) host = Main.boot(out.resolve("world-" + name));
            for (var step : builder.getSteps()) {
                String error = runStep(step, ctx, options, deadline);
                report(name, ctx, printed);
                if (step.kind() == ScenarioBuilder.Kind.CHECK) continue;
                if (error != null) {
                    fail(name + " › " + step.name(), error);
                    break;
                }
                tick();
            }
        } catch (RuntimeException e) {
            fail(name, "boot failed: " + e);
        } finally {
            for (var step : builder.getTeardowns()) {
                String error = onClient(() -> step.action().accept(ctx), deadline + 10_000);
                if (error != null) fail(name + " › " + step.name(), error);
            }
            report(name, ctx, printed);
            onClient(() -> {
                mc.setScreen(null);
                ModularUIWindow.getOpenWindows().forEach(ModularUIWindow::close);
            }, System.currentTimeMillis() + 5_000);
            if (host != null) host.stop();
        }
    }

    /** Runs one step; returns null when it succeeded, else why it failed. */
    private String runStep(ScenarioBuilder.Step step, TestContext ctx, ScenarioOptions options, long deadline) {
        long waitEnd = Math.min(deadline, System.currentTimeMillis() + options.defaultTimeoutMs());
        return switch (step.kind()) {
            case STEP -> onClient(() -> step.action().accept(ctx), deadline);
            case CHECK -> onClient(() -> ctx.check(step.name(), step.condition().test(ctx)), deadline);
            case WAIT_UNTIL -> waitFor(() -> step.condition().test(ctx), waitEnd);
            case OPEN_SCREEN -> onClient(() -> mc.setScreen((Screen) step.screen().apply(ctx)), deadline);
            case CLOSE_SCREEN -> onClient(() -> mc.setScreen(null), deadline);
            case AWAIT_MODULAR_UI -> waitFor(() -> mc.screen instanceof ModularUIScreen, waitEnd);
            case AWAIT_ELEMENT -> waitFor(() -> ctx.exists(step.selector()), waitEnd);
            case TICKS -> {
                for (int i = 0; i < step.amount(); i++) tick();
                yield null;
            }
            case CLICK, DOUBLE_CLICK, HOVER, FOCUS -> onClient(() -> {
                var element = ctx.el(step.selector()).element();
                var input = new Driver().input(windowOf(element.getModularUI())).moveTo(element);
                if (step.kind() == ScenarioBuilder.Kind.FOCUS) element.focus();
                int clicks = step.kind() == ScenarioBuilder.Kind.CLICK ? 1 : step.kind() == ScenarioBuilder.Kind.DOUBLE_CLICK ? 2 : 0;
                for (int i = 0; i < clicks; i++) input.mouseDown(0).mouseUp(0);
            }, deadline);
            case KEY_DOWN -> onClient(() -> ctx.input(focusedWindow()).keyDown(step.amount(), 0), deadline);
            case KEY -> onClient(() -> ctx.input(focusedWindow()).key(step.amount(), 0), deadline);
            case KEY_UP -> onClient(() -> ctx.input(focusedWindow()).keyUp(step.amount(), 0), deadline);
            case TYPE -> onClient(() -> step.text().codePoints().forEach(c -> ctx.input(focusedWindow()).charTyped(c, 0)), deadline);
            case SCREENSHOT, SCREENSHOT_SURFACE -> {
                System.out.println("   screenshot " + step.text() + ": nothing is drawn in the stand-in, skipped");
                yield null;
            }
        };
    }

    private void report(String scenario, TestContext ctx, int[] printed) {
        var checks = ctx.getChecks();
        for (; printed[0] < checks.size(); printed[0]++) {
            var check = checks.get(printed[0]);
            if (check.passed()) {
                passed++;
                System.out.println("PASS " + scenario + " › " + check.name());
            } else {
                fail(scenario + " › " + check.name(), check.expected() == null && check.actual() == null ? null
                        : "expected " + check.expected() + ", actual " + check.actual());
            }
        }
    }

    private void fail(String what, String why) {
        String line = what + (why == null ? "" : ": " + why);
        failures.add(line);
        System.out.println("FAIL " + line);
    }

    /** Runs the action on the client thread within the deadline; null on success, else the error. */
    private String onClient(Runnable action, long deadline) {
        try {
            mc.submit(() -> {
                action.run();
                return null;
            }).get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            return null;
        } catch (ExecutionException e) {
            return String.valueOf(e.getCause());
        } catch (TimeoutException e) {
            return "timed out";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }

    private String waitFor(BooleanSupplier condition, long end) {
        while (true) {
            boolean[] met = new boolean[1];
            String error = onClient(() -> met[0] = condition.getAsBoolean(), end);
            if (error != null) return error;
            if (met[0]) return null;
            if (System.currentTimeMillis() >= end) return "timed out";
            tick();
        }
    }

    /** One client tick on the client thread (the screen and every open window), then the tick's time passes. */
    private void tick() {
        // One tick here only calls tick() on the current screen and on each open window, while a
        // real Minecraft client tick also advances the level, the GUI, sounds and input.
        onClient(() -> {
            if (mc.screen != null) mc.screen.tick();
            ModularUIWindow.getOpenWindows().forEach(ModularUIWindow::tick);
        }, System.currentTimeMillis() + 10_000);
        try {
            Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ModularUIWindow windowOf(ModularUI ui) {
        return ModularUIWindow.getOpenWindows().stream().filter(w -> w.getModularUI() == ui).findFirst().orElse(null);
    }

    private static ModularUIWindow focusedWindow() {
        return ModularUIWindow.getOpenWindows().stream().filter(w -> w.window().isFocused()).findFirst().orElse(null);
    }

    private final class Driver implements TestContext.Driver {
        @Override
        public Minecraft mc() {
            return mc;
        }

        @Override
        public List<UIElement> roots(ModularUI ui) {
            var roots = new ArrayList<UIElement>();
            if (ui != null) roots.add(ui.getUI().getRootElement());
            else {
                if (mc.screen instanceof ModularUIScreen screen) roots.add(screen.getModularUI().getUI().getRootElement());
                ModularUIWindow.getOpenWindows().forEach(w -> roots.add(w.getModularUI().getUI().getRootElement()));
            }
            return roots;
        }

        @Override
        public ElementBounds bounds(UIElement e) {
            if (e.getModularUI() != null) e.getModularUI().layout();
            return new ElementBounds(e.getPositionX(), e.getPositionY(), e.getSizeWidth(), e.getSizeHeight());
        }

        @Override
        public TestContext.Input input(ModularUIWindow window) {
            ModularUI ui = window != null ? window.getModularUI()
                    : mc.screen instanceof ModularUIScreen screen ? screen.getModularUI() : null;
            if (ui == null) throw new IllegalStateException("No ModularUI screen is open");
            return new UIInput(ui);
        }
    }

    /** Input sent straight to one ModularUI; the mouse stays where it was last moved (kept by the UI). */
    private static final class UIInput implements TestContext.Input {
        private final ModularUI ui;

        UIInput(ModularUI ui) {
            this.ui = ui;
        }

        @Override
        public TestContext.Input moveTo(UIElement e) {
            ui.layout();
            // Only the ModularUI's own mouse position moves; Minecraft's real cursor and
            // MouseHandler stay where they are, so nothing outside this UI sees the move.
            ui.mouseMove(e.getPositionX() + e.getSizeWidth() / 2f, e.getPositionY() + e.getSizeHeight() / 2f);
            return this;
        }

        @Override
        public TestContext.Input mouseDown(int button) {
            return mouseDown(ui.getMouseX(), ui.getMouseY(), button);
        }

        @Override
        public TestContext.Input mouseUp(int button) {
            return mouseUp(ui.getMouseX(), ui.getMouseY(), button);
        }

        @Override
        public TestContext.Input mouseDown(float x, float y, int button) {
            ui.mouseDown(x, y, button);
            return this;
        }

        @Override
        public TestContext.Input mouseUp(float x, float y, int button) {
            ui.mouseUp(x, y, button);
            return this;
        }

        @Override
        public TestContext.Input keyDown(int key, int modifiers) {
            // The scan code is always passed as 0, while real GLFW key events through Minecraft
            // carry the key's actual scan code.
            ui.keyDown(key, 0, modifiers);
            return this;
        }

        @Override
        public TestContext.Input key(int key, int modifiers) {
            return keyDown(key, modifiers).keyUp(key, modifiers);
        }

        @Override
        public TestContext.Input keyUp(int key, int modifiers) {
            ui.keyUp(key, 0, modifiers);
            return this;
        }

        @Override
        public TestContext.Input charTyped(int codePoint, int modifiers) {
            ui.charTyped(codePoint, modifiers);
            return this;
        }
    }
}
