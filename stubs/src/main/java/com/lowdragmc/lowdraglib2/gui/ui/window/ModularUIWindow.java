// Stand-in for LDLib2's ModularUIWindow (a ModularUI in its own OS window); the OS window is not made, the UI is held, ticked and closed.
package com.lowdragmc.lowdraglib2.gui.ui.window;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * open() always succeeds unless the system property {@code ldlib2.window.unavailable} is true
 * (then it returns false, as when no separate window can be made). Open windows are listed by
 * {@link #getOpenWindows()}; the client calls {@link #tick()} on each every client tick.
 */
public class ModularUIWindow {
    private static final List<ModularUIWindow> OPEN = new CopyOnWriteArrayList<>();
    private static NativeWindow focusedWindow;
    private final ModularUI modularUI;
    private final String title;
    private final NativeWindow window = new NativeWindow();
    private ModularUI styleSource;
    private UIElement dragArea;
    private Runnable onCloseRequested = this::close;
    private boolean open;
    private int x, y, width, height;

    public ModularUIWindow(ModularUI modularUI, String title) {
        this.modularUI = modularUI;
        this.title = title;
    }

    /** The OS-level window: only its focus is tracked. */
    public static final class NativeWindow {
        public void focus() {
            focusedWindow = this;
        }

        public boolean isFocused() {
            return focusedWindow == this;
        }
    }

    public static List<ModularUIWindow> getOpenWindows() {
        return List.copyOf(OPEN);
    }

    /** Integer.MIN_VALUE for x or y means the default (0). Returns false when no window can open. */
    public boolean open(int x, int y, int width, int height, boolean alwaysOnTop) {
        if (open) {
            window.focus();
            return true;
        }
        if (Boolean.getBoolean("ldlib2.window.unavailable")) return false;
        this.x = x == Integer.MIN_VALUE ? 0 : x;
        this.y = y == Integer.MIN_VALUE ? 0 : y;
        this.width = width;
        this.height = height;
        open = true;
        OPEN.add(this);
        modularUI.init(width, height);
        window.focus();
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    public NativeWindow window() {
        return window;
    }

    public ModularUI getModularUI() {
        return modularUI;
    }

    public void setStyleSource(ModularUI source) {
        styleSource = source;
    }

    public void setDragArea(UIElement area) {
        dragArea = area;
    }

    public void setOnCloseRequested(Runnable action) {
        onCloseRequested = action;
    }

    public void close() {
        if (!open) return;
        open = false;
        OPEN.remove(this);
        if (focusedWindow == window) focusedWindow = null;
        modularUI.onClose();
    }

    public void tick() {
        if (open) modularUI.tick();
    }

    /** What a screenshot of the window would capture; nothing is drawn in the stand-in. */
    public record Surface(ModularUIWindow window, int width, int height) {
    }

    public Surface surface() {
        return new Surface(this, width, height);
    }
}
