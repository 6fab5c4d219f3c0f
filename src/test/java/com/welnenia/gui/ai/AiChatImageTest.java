/*
 * Tests for clipboard images in the AI chat. They run the image scenario through the UI test
 * runner and check that AiChatImage.fromImage turns a BufferedImage into base64 image data with
 * its size and alpha intact. They also check that text on the clipboard reads as "no image" (null)
 * while undecodable image bytes raise an IOException. The last test removes one of two pending
 * image cards from a live AiChatPanel and checks that its thumbnail texture is released. Every
 * test here goes through the real system clipboard, so a non-headless display is asserted once
 * before any of them run. The private helpers build ARGB images, search the element tree
 * depth-first, click an element's centre after a layout pass and read a card's thumbnail sprite
 * location.
 */
package com.welnenia.gui.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.uitest.UITestRunner;
import com.welnenia.gui.editor.ViScriptEditor;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb) and xclip, as .ci/run provides. */
class AiChatImageTest {
    @BeforeAll
    static void display() {
        // Failing here once, in @BeforeAll, reports the missing display plainly instead of as a
        // clipboard error inside each test.
        assertFalse(GraphicsEnvironment.isHeadless(), "clipboard tests need DISPLAY (run under Xvfb, see README)");
    }

    /** A system-clipboard image pasted with Ctrl+V / the image button is sent as an image part (both protocols). */
    @Test
    void imageScenarioPassesUnderTheRunner() {
        var result = UITestRunner.run(List.of("vsl_ai_chat_images"));
        assertEquals(List.of(), result.failures());
        // Pinning the passed count at 20 catches a change in how many steps pass even when the
        // failure list stays empty.
        assertEquals(20, result.passed());
    }

    @Test
    void fromImageKeepsSizeAndAlpha() throws IOException {
        // Odd sizes (7 × 5) make a swapped width and height visible. The single pixel has partial
        // alpha 0x40, so a format that drops alpha would read back 0xFF123456 instead.
        var source = image(7, 5);
        source.setRGB(3, 2, 0x40123456);
        var image = AiChatImage.fromImage(source);
        var decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.base64())));
        // The size reported by AiChatImage and the size of the decoded payload must both be 7 × 5.
        assertEquals(List.of(7, 5, 7, 5), List.of(image.width(), image.height(), decoded.getWidth(), decoded.getHeight()));
        assertEquals(0x40123456, decoded.getRGB(3, 2));
    }

    @Test
    void undecodablePayloadIsAnErrorWhileTextIsNoImage() throws Exception {
        // Plain text on the clipboard must give null ("no image"), not an error.
        new KeyboardHandler().setClipboard("text");
        assertNull(AiChatImage.readClipboard());
        // -quiet keeps xclip in the foreground serving the clipboard, and -target image/png
        // advertises the bytes as a PNG even though they are not one.
        var xclip = new ProcessBuilder("xclip", "-quiet", "-selection", "clipboard", "-target", "image/png", "-in").start();
        try {
            try (var in = xclip.getOutputStream()) {
                // Closing the stream at the end of this block ends xclip's input, after which it
                // takes ownership of the clipboard.
                in.write("not a png".getBytes());
            }
            // Polls until xclip owns the clipboard: the garbage must then fail, not read as "no image".
            assertThrows(IOException.class, () -> {
                // Retries every 50 ms for up to 5 seconds. Until xclip takes over, the clipboard
                // still holds the text and the read returns null, so the loop continues. If no
                // IOException escapes by the deadline, assertThrows fails.
                for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                    AiChatImage.readClipboard();
                }
            });
        } finally {
            // Kills xclip so it stops owning the clipboard once the test ends, even when the
            // assertion failed.
            xclip.destroy();
        }
    }

    @Test
    void removingACardKeepsTheOthersAndReleasesItsThumbnail() {
        // The texture manager used below is reached through Minecraft.getInstance(), so a client
        // instance is created if none exists yet.
        if (Minecraft.getInstance() == null) new Minecraft();
        var panel = new AiChatPanel(new AiChatSession(new ViScriptEditor(), null), () -> {});
        var ui = ModularUI.of(UI.of(panel));
        // Initialising at 760 × 800 gives the panel a size, so its elements get positions that
        // click can aim at.
        ui.init(760, 800);
        var textures = Minecraft.getInstance().getTextureManager();
        for (var image : List.of(image(30, 20), image(20, 30))) {
            // A Transferable that offers only imageFlavor and returns the BufferedImage, so the
            // paste button sees an image rather than text.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
                public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }
                public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
                public Object getTransferData(DataFlavor flavor) { return image; }
            }, null);
            // Each pass pastes one image, so two cards result: 30 × 20 first, then 20 × 30.
            click(ui, find(panel, e -> "vsl_ai_paste_image".equals(e.getId())).getFirst());
        }
        var cards = find(panel, e -> e.hasClass("vsl_ai_pending_image"));
        var first = thumbnail(cards.get(0));
        var second = thumbnail(cards.get(1));
        assertNotNull(textures.getTexture(first));
        // Removes the first card (30 × 20) through its own remove button.
        click(ui, find(cards.get(0), e -> e.hasClass("vsl_ai_remove_image")).getFirst());
        cards = find(panel, e -> e.hasClass("vsl_ai_pending_image"));
        assertEquals(List.of("20 \u00d7 30"), find(panel, e -> e instanceof TextElement t
                && t.getText().getString().matches("\\d+ \u00d7 \\d+")).stream()
                .map(e -> ((TextElement) e).getText().getString()).toList());
        assertEquals(List.of(second), cards.stream().map(AiChatImageTest::thumbnail).toList());
        // The removed card's thumbnail must be gone from the texture manager, while the remaining
        // card's thumbnail stays registered.
        assertNull(textures.getTexture(first));
        assertNotNull(textures.getTexture(second));
    }

    private static BufferedImage image(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Takes the first element in tree order, the card itself included, whose background is a
     * SpriteTexture; orElseThrow fails the test when a card has no thumbnail.
     */
    private static ResourceLocation thumbnail(UIElement card) {
        return find(card, e -> e.getStyle().backgroundTexture() instanceof SpriteTexture).stream()
                .map(e -> ((SpriteTexture) e.getStyle().backgroundTexture()).location()).findFirst().orElseThrow();
    }

    private static void click(ModularUI ui, UIElement element) {
        // Lays the UI out first so that elements added by the previous click have current
        // positions and sizes.
        ui.layout();
        float x = element.getPositionX() + element.getSizeWidth() / 2, y = element.getPositionY() + element.getSizeHeight() / 2;
        // Pressing and releasing mouse button 0 at the centre counts as one click.
        ui.mouseDown(x, y, 0);
        ui.mouseUp(x, y, 0);
    }

    /**
     * Pre-order walk: the root is tested before its children, and children are visited in order,
     * so getFirst() gives the topmost match.
     */
    private static List<UIElement> find(UIElement root, Predicate<UIElement> test) {
        var found = new ArrayList<UIElement>();
        if (test.test(root)) found.add(root);
        root.getChildren().forEach(child -> found.addAll(find(child, test)));
        return found;
    }
}
