/*
 * Runs the AI chat window in a UI scenario against a local HTTP server that imitates OpenAI and
 * Anthropic chat replies. It pastes a generated image through the system clipboard and checks
 * pending and sent attachment counts. It also decodes the image bytes captured in each request
 * body and compares them with the source pixels. `define` builds one ordered chain of steps;
 * `click` and `paste` append their own steps to the same builder, so statement order is step
 * order. Shared state lives in the test context under "fixture" (server, captured requests,
 * clipboard, image) and "editor". Teardown closes the chat, stops the server and restores the
 * clipboard.
 */
package com.welnenia.gui.editor.dev;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.editor.settings.EditorSettings;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welnenia.gui.ai.AiChatClient;
import com.welnenia.gui.ai.AiChatSession;
import com.welnenia.gui.settings.AiEditorSettings;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * AI 助手图片附件真实 UI 与真实网络验证。测试从系统剪贴板按下粘贴快捷键，发送后核对图片像素。
 */
@LDLRegisterClient(
    name = "vsl_ai_chat_images",
    group = "welnenia",
    registry = "ldlib2:ui_scenario",
    environment = RegistrationEnvironment.DEV_ONLY
)
public final class AiChatImageScenario implements UIScenario {

    @Override
    public void configure(ScenarioOptions options) {
        // No world is loaded. Each step gets 15 seconds by default and the whole scenario 90
        // seconds.
        options.requiresWorld(false).guiScale(2).defaultTimeoutMs(15_000).scenarioTimeoutMs(90_000);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The fixture must exist before the screen opens, because the editor settings below read
        // its endpoint. Creating it starts the server and snapshots the current clipboard.
        s.step("创建图片与保存系统剪贴板", ctx -> ctx.put("fixture", new Fixture()))
            .openScreen("打开实际编辑器", ctx -> {
                var editor = new TestEditor();
                editor.loadProject(DevFunctionFileProjectType.TYPE.newEmptyProject(), null);
                var settings = AiEditorSettings.of(editor);
                settings.setEnabled(true);
                settings.setApiProtocol("openai");
                // The endpoint is the local server's "/v1" base, so every chat request lands in
                // the fixture's handler and is recorded.
                settings.setEndpoint(fixture(ctx).endpoint());
                settings.setModel("fixture");
                settings.setApiKey("image-fixture-key");
                ctx.put("editor", editor);
                return new ModularUIScreen(ModularUI.of(UI.of(editor)), Component.empty());
            }).awaitModularUI()
            .step("打开真实独立聊天窗口", ctx -> editor(ctx).getAiChat().open())
            .waitUntil("窗口已显示", ctx -> window(ctx) != null && window(ctx).isOpen()).ticks(4)
            .check("初始无图片附件", ctx -> count(ctx, ".vsl_ai_pending_image") == 0)
            .step("放入系统图片剪贴板", ctx -> fixture(ctx).clipboard.image(fixture(ctx).image, "png"));
        // From here the chain is split into statements because `click` and `paste` return nothing
        // and append steps directly to `s`.
        click(s, "#vsl_ai_input");
        paste(s);
        s.waitUntil("快捷键生成待发送预览", ctx -> count(ctx, ".vsl_ai_pending_image") == 1)
            .check("粘贴图片不写入文字输入框", ctx -> input(ctx).getLines().stream().allMatch(String::isEmpty))
            .check("尚未发送任何网络请求", ctx -> fixture(ctx).requests.isEmpty())
            .screenshotSurface("ai-image-pending", ctx -> window(ctx).surface());

        // Pasting the same clipboard image again must add a second pending attachment rather than
        // replace the first.
        paste(s);
        s.waitUntil("同一条消息可添加多张图片", ctx -> count(ctx, ".vsl_ai_pending_image") == 2)
            .step("定位第一张图片移除按钮", ctx -> ctx.in(window(ctx).getModularUI(), ".vsl_ai_remove_image")
                .nth(0).one().element().setId("vsl_test_remove_image"));
        click(s, "#vsl_test_remove_image");
        s.check("移除图片不影响其他附件", ctx -> count(ctx, ".vsl_ai_pending_image") == 1)
            .step("禁用设置以验证发送失败保留附件", ctx -> AiEditorSettings.of(editor(ctx)).setEnabled(false));
        click(s, "#vsl_ai_send");
        s.check("设置校验失败仍保留附件", ctx -> count(ctx, ".vsl_ai_pending_image") == 1
                && session(ctx).getTurns().isEmpty())
            .step("恢复发送设置", ctx -> AiEditorSettings.of(editor(ctx)).setEnabled(true));
        click(s, "#vsl_ai_send");
        // Polls until the session is idle and has at least one turn, which also covers the round
        // trip to the local server.
        s.waitUntil("只含图片的消息收到回复", ctx -> !session(ctx).isBusy() && !session(ctx).getTurns().isEmpty())
            .check("仅图片消息正常结束", ctx -> turn(ctx).getState() == AiChatSession.State.ANSWERED
                && turn(ctx).getPrompt().isEmpty() && turn(ctx).getImages().size() == 1)
            .check("发送后附件进入消息且输入区清空", ctx -> count(ctx, ".vsl_ai_pending_image") == 0
                && count(ctx, ".vsl_ai_sent_image") == 1)
            .step("核对 OpenAI 原图与透明度", ctx -> {
                // `getFirst` is the first POST body; capability GET probes are never added to
                // `requests`. The check reads the content array of the message at index 1 and
                // expects exactly one `image_url` block, with no empty text block.
                var content = fixture(ctx).requests.getFirst().getAsJsonArray("messages").get(1)
                    .getAsJsonObject().getAsJsonArray("content");
                ctx.check("OpenAI 仅图片消息没有空文字块", content.size() == 1
                    && content.get(0).getAsJsonObject().get("type").getAsString().equals("image_url"));
                // Keeps only the text after the first comma of the image URL, i.e. the base64
                // payload without its data-URL header, and passes it to `verifyPixels`.
                verifyPixels(ctx, content.get(0).getAsJsonObject().getAsJsonObject("image_url")
                    .get("url").getAsString().split(",", 2)[1]);
            })
            .screenshotSurface("ai-image-sent", ctx -> window(ctx).surface())
            .step("替换为普通文字剪贴板", ctx -> {
                // Puts plain text on the clipboard so the next paste exercises the ordinary text
                // path instead of image handling.
                ctx.mc().keyboardHandler.setClipboard("look again");
                ctx.check("系统文字剪贴板可读取", ctx.mc().keyboardHandler.getClipboard().equals("look again"));
            });
        click(s, "#vsl_ai_input");
        paste(s);
        // Passes the expected text and, as the actual value, the input lines joined with the
        // status label text, so a failure shows both what was typed and what the window reported.
        s.step("检查普通文字粘贴", ctx -> ctx.check("普通文字粘贴内容", String.join("\n", input(ctx).getLines())
                .equals("look again"), "look again", String.join("\n", input(ctx).getLines())
                + " | " + ctx.in(window(ctx).getModularUI(), "#vsl_ai_status")
                .one().as(TextElement.class).getText().getString()))
            .screenshotSurface("ai-text-paste", ctx -> window(ctx).surface())
            .waitUntil("文字仍按原生路径粘贴", ctx -> String.join("\n", input(ctx).getLines())
                .equals("look again"))
            .check("普通文字不会创建图片附件", ctx -> count(ctx, ".vsl_ai_pending_image") == 0);
        click(s, "#vsl_ai_send");
        s.waitUntil("后续对话完成", ctx -> !session(ctx).isBusy() && session(ctx).getTurns().size() == 2)
            .check("后续请求保留前一轮图片", ctx -> {
                // `getLast` is the second POST. It must still carry the first turn's image as
                // array content at index 1, and the new text as a plain string at index 3.
                var messages = fixture(ctx).requests.getLast().getAsJsonArray("messages");
                return messages.get(1).getAsJsonObject().get("content").isJsonArray()
                    && messages.get(3).getAsJsonObject().get("content").getAsString().equals("look again");
            })
            .step("切换 Anthropic 并复制系统 TIFF 图片", ctx -> {
                AiEditorSettings.of(editor(ctx)).setApiProtocol("anthropic");
                // On macOS the clipboard gets TIFF bytes under the "public.tiff" type; elsewhere
                // it gets a PNG through AWT. This covers a non-PNG source on macOS.
                fixture(ctx).clipboard.image(fixture(ctx).image, Minecraft.ON_OSX ? "tiff" : "png");
            });
        click(s, "#vsl_ai_input");
        paste(s);
        s.waitUntil("系统 TIFF 也可粘贴", ctx -> count(ctx, ".vsl_ai_pending_image") == 1);
        // The paste-image button reads the same clipboard image and must add a second attachment
        // next to the one from the shortcut.
        click(s, "#vsl_ai_paste_image");
        s.waitUntil("图片按钮可继续添加附件", ctx -> count(ctx, ".vsl_ai_pending_image") == 2)
            .step("输入配图文字", ctx -> "two images".codePoints().forEach(c ->
                ctx.input(window(ctx)).charTyped(c, 0)));
        click(s, "#vsl_ai_send");
        s.waitUntil("Anthropic 图文请求完成", ctx -> !session(ctx).isBusy()
                && session(ctx).getTurns().size() == 3)
            .check("图文消息保留文字与全部附件", ctx -> turn(ctx).getState() == AiChatSession.State.ANSWERED
                && turn(ctx).getPrompt().equals("two images") && turn(ctx).getImages().size() == 2)
            .step("核对 Anthropic 图像源", ctx -> {
                var messages = fixture(ctx).requests.getLast().getAsJsonArray("messages");
                // Reads the last message of the Anthropic request. A text block at index 0
                // followed by two image blocks gives the expected size of 3.
                var content = messages.get(messages.size() - 1).getAsJsonObject().getAsJsonArray("content");
                ctx.check("文字与两张图片均发送", content.size() == 3
                    && content.get(0).getAsJsonObject().get("text").getAsString().equals("two images"));
                var source = content.get(1).getAsJsonObject().getAsJsonObject("source");
                // Expects `image/png` media type for the first image block even when the pasted
                // source was TIFF.
                ctx.check("Anthropic 使用 base64 PNG 源", content.get(1).getAsJsonObject().get("type")
                    .getAsString().equals("image") && source.get("type").getAsString().equals("base64")
                    && source.get("media_type").getAsString().equals("image/png"));
                // Index 0 here is the first turn's message, so the image from that earlier turn
                // must also be sent as an Anthropic `image` block.
                ctx.check("历史图片也转换为 Anthropic 内容块", messages.get(0).getAsJsonObject()
                    .getAsJsonArray("content").get(0).getAsJsonObject().get("type").getAsString().equals("image"));
                // Only the first image of the last message is pixel-checked; both pastes came from
                // the same source image.
                verifyPixels(ctx, source.get("data").getAsString());
            })
            .step("关闭窗口释放预览", ctx -> editor(ctx).getAiChat().close())
            .check("窗口关闭后会话保留图片", ctx -> window(ctx) == null && turn(ctx).getImages().size() == 2)
            .step("再次打开窗口", ctx -> editor(ctx).getAiChat().open())
            .waitUntil("历史图片重新显示", ctx -> window(ctx) != null && window(ctx).isOpen()
                && count(ctx, ".vsl_ai_sent_image") == 3).ticks(3)
            .screenshotSurface("ai-image-history", ctx -> window(ctx).surface());
        // New chat must drop turns, sent images and pending images in one action.
        click(s, "#vsl_ai_new_chat");
        s.check("新对话清除图片和历史上下文", ctx -> session(ctx).getTurns().isEmpty()
                && count(ctx, ".vsl_ai_sent_image") == 0 && count(ctx, ".vsl_ai_pending_image") == 0)
            .teardown("关闭夹具并恢复系统剪贴板", ctx -> {
                // The `instanceof` tests let teardown run even when an earlier step failed before
                // storing the editor or the fixture.
                if (ctx.get("editor") instanceof TestEditor editor) editor.getAiChat().close();
                if (ctx.get("fixture") instanceof Fixture fixture) fixture.close();
                ctx.mc().setScreen(null);
            });
    }

    /** 通过真实按键队列按下平台粘贴快捷键。 */
    private static void paste(ScenarioBuilder s) {
        // Presses the platform modifier (Super on macOS, Control elsewhere), sends V with the
        // matching modifier mask, then releases the modifier. Two ticks pass so the paste can be
        // handled before the next step.
        s.step("按粘贴快捷键", ctx -> ctx.input(window(ctx))
            .keyDown(Minecraft.ON_OSX ? GLFW.GLFW_KEY_LEFT_SUPER : GLFW.GLFW_KEY_LEFT_CONTROL, 0)
            .key(GLFW.GLFW_KEY_V, Minecraft.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL)
            .keyUp(Minecraft.ON_OSX ? GLFW.GLFW_KEY_LEFT_SUPER : GLFW.GLFW_KEY_LEFT_CONTROL, 0)).ticks(2);
    }

    /** 通过真实鼠标事件点击控件。 */
    private static void click(ScenarioBuilder s, String selector) {
        // Move, press and release are separate steps so each input event is processed in order.
        // The selector must match exactly one element because of `one()`.
        s.step("定位 " + selector, ctx -> ctx.input(window(ctx))
                .moveTo(ctx.in(window(ctx).getModularUI(), selector).one().element()))
            .step("按下 " + selector, ctx -> ctx.input(window(ctx)).mouseDown(0))
            .step("释放 " + selector, ctx -> ctx.input(window(ctx)).mouseUp(0)).ticks(2);
    }

    /** 解码请求中的图片，并验证尺寸与两处像素。 */
    private static void verifyPixels(TestContext ctx, String base64) {
        try {
            var image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            // (10,10) lies in the half-transparent strip (x < 80), so alpha 0x80 must survive
            // encoding. (300,180) is opaque; there the constructor gives red 300*255/640 = 119 and
            // green 180*255/360 = 127. The 640×360 size check catches any downscaling.
            ctx.check("发送完整尺寸与像素透明度", image.getWidth() == 640 && image.getHeight() == 360
                && image.getRGB(10, 10) == fixture(ctx).image.getRGB(10, 10)
                && image.getRGB(300, 180) == fixture(ctx).image.getRGB(300, 180));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Requires an open window, since it queries that window's UI.
     */
    private static int count(TestContext ctx, String selector) {
        return ctx.in(window(ctx).getModularUI(), selector).count();
    }

    private static TextArea input(TestContext ctx) {
        return ctx.in(window(ctx).getModularUI(), "#vsl_ai_input").one().as(TextArea.class);
    }

    private static TestEditor editor(TestContext ctx) {
        return ctx.get("editor");
    }

    private static Fixture fixture(TestContext ctx) {
        return ctx.get("fixture");
    }

    private static AiChatSession session(TestContext ctx) {
        return editor(ctx).getAiChat().getSession();
    }

    private static AiChatSession.Turn turn(TestContext ctx) {
        // The most recent turn, which is the one the surrounding checks just waited for.
        return session(ctx).getTurns().getLast();
    }

    private static ModularUIWindow window(TestContext ctx) {
        return editor(ctx).getAiChat().getWindow();
    }

    /** 将设置隔离到测试输出目录。 */
    private static final class TestEditor extends DevFunctionFileEditor {
        @Override
        protected EditorSettings createSettings() {
            // Points the settings file into the directory named by the `ldlib2.uitest.out` system
            // property, so the test's endpoint and API key are written there.
            return super.createSettings().setSettingsFile(Path.of(System.getProperty("ldlib2.uitest.out"),
                "ai-image-unused-settings.json").toFile());
        }
    }

    /** 本地模拟模型服务及剪贴板夹具，并捕获实际网络请求。 */
    private static final class Fixture implements AutoCloseable {
        private final HttpServer server;
        /**
         * Runs each HTTP exchange on its own virtual thread.
         */
        private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        /**
         * Handler threads append while scenario steps read `getFirst` and `getLast`, so a
         * concurrent list is used.
         */
        private final List<JsonObject> requests = new CopyOnWriteArrayList<>();
        private final ClipboardFixture clipboard = new ClipboardFixture();
        private final BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB);

        private Fixture() {
            try {
                for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) {
                    // Alpha is 0x80 for x < 80 and 0xFF otherwise. Red scales x over 0–255 and
                    // green scales y over 0–255, with blue fixed at 0x80. For example, (10,10)
                    // gives alpha 0x80, red 10*255/640 = 3 and green 10*255/360 = 7.
                    image.setRGB(x, y, ((x < 80 ? 0x80 : 0xFF) << 24) | ((x * 255 / 640) << 16)
                        | ((y * 255 / 360) << 8) | 0x80);
                }
                // Port 0 makes the system pick a free port; `endpoint` reads back the one actually
                // bound.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setExecutor(executor);
                server.createContext("/", exchange -> {
                    // Closing the exchange at the end of the block finishes the response,
                    // including on the early GET return.
                    try (exchange) {
                        exchange.getResponseHeaders().set("Content-Type", "application/json");
                        if (exchange.getRequestMethod().equals("GET")) {
                            // 能力探测请求返回固定上下文容量，不计入请求记录。
                            exchange.sendResponseHeaders(200, 0);
                            // The GET reply is the only one not added to `requests`, so request
                            // indexes in the checks count POSTs only.
                            exchange.getResponseBody().write("{\"max_tokens\":10000}"
                                .getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject();
                        requests.add(request);
                        JsonObject response;
                        // A path ending in "/messages" gets an Anthropic-shaped reply with content
                        // blocks and `stop_reason`. Any other POST gets an OpenAI-shaped `choices`
                        // reply.
                        if (exchange.getRequestURI().getPath().endsWith("/messages")) {
                            response = new JsonObject();
                            JsonArray content = new JsonArray();
                            JsonObject block = new JsonObject();
                            block.addProperty("type", "text");
                            block.addProperty("text", "已收到图片。");
                            content.add(block);
                            response.add("content", content);
                            response.addProperty("stop_reason", "end_turn");
                        } else {
                            response = new JsonObject();
                            JsonArray choices = new JsonArray();
                            JsonObject choice = new JsonObject();
                            choice.add("message", AiChatClient.message("assistant", "已收到图片。"));
                            choice.addProperty("finish_reason", "stop");
                            choices.add(choice);
                            response.add("choices", choices);
                        }
                        // A length of 0 tells the server the body length is unknown, so it is
                        // streamed until the exchange closes.
                        exchange.sendResponseHeaders(200, 0);
                        exchange.getResponseBody().write(response.toString().getBytes(StandardCharsets.UTF_8));
                    }
                });
                server.start();
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }

        private String endpoint() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
        }

        @Override
        public void close() {
            // Stops the server with no grace period, interrupts handler threads, then puts back
            // the clipboard saved at construction.
            server.stop(0);
            executor.shutdownNow();
            clipboard.close();
        }
    }

    /** macOS 写入 UTI，Windows/Linux 写入 AWT 图片数据。 */
    private static final class ClipboardFixture implements AutoCloseable {
        /**
         * The AWT snapshot is taken only off macOS; on macOS the pasteboard is copied type by type
         * into `macOriginal` instead.
         */
        private final Transferable original = Minecraft.ON_OSX ? null
            : Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        private final Map<String, byte[]> macOriginal = new LinkedHashMap<>();

        private ClipboardFixture() {
            if (Minecraft.ON_OSX) {
                // Walks every type on the general pasteboard and stores its bytes keyed by the
                // type's UTF-8 name. The insertion-ordered map lets restore write the types back
                // in their original order.
                var types = Mac.call(Mac.board(), "types");
                int count = (int) Pointer.nativeValue(Mac.call(types, "count"));
                for (int i = 0; i < count; i++) {
                    var type = Mac.call(types, "objectAtIndex:", (long) i);
                    var data = Mac.call(Mac.board(), "dataForType:", type);
                    // Types whose data comes back null are skipped and so are not restored.
                    if (data != null) macOriginal.put(Mac.call(type, "UTF8String")
                            .getString(0, "UTF-8"), Mac.call(data, "bytes")
                            .getByteArray(0, (int) Pointer.nativeValue(Mac.call(data, "length"))));
                }
            }
        }

        private void image(BufferedImage image, String format) {
            try {
                if (Minecraft.ON_OSX) {
                    var bytes = new ByteArrayOutputStream();
                    // `ImageIO.write` returns false when no writer exists for the format, which
                    // would otherwise leave an empty pasteboard.
                    if (!ImageIO.write(image, format, bytes)) throw new IllegalStateException("No image encoder: " + format);
                    // The pasteboard must be cleared before writing, or the image would sit beside
                    // the previous contents.
                    Mac.call(Mac.board(), "clearContents");
                    Mac.write("public." + format, bytes.toByteArray());
                } else {
                    // The transferable offers only `imageFlavor` and returns the same image for
                    // any flavor requested.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
                        @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }
                        @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.equals(DataFlavor.imageFlavor); }
                        @Override public Object getTransferData(DataFlavor flavor) { return image; }
                    }, null);
                }
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        public void close() {
            if (Minecraft.ON_OSX) {
                Mac.call(Mac.board(), "clearContents");
                // Clears the test image, then writes back each saved type with its saved bytes.
                macOriginal.forEach(Mac::write);
            } else if (original != null) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(original, null);
        }
    }

    /** 直接访问 AppKit 多 UTI 剪贴板。 */
    private static final class Mac {
        private static final NativeLibrary APPKIT =
            NativeLibrary.getInstance("AppKit");
        private static final NativeLibrary OBJC =
            NativeLibrary.getInstance("objc");
        /**
         * Every Objective-C call in this class goes through this one `objc_msgSend` entry point.
         */
        private static final Function SEND = OBJC.getFunction("objc_msgSend");

        private static Pointer call(Pointer target, String selector, Object... arguments) {
            // The send takes the receiver first, then the selector, then the method's own
            // arguments, so two slots are reserved ahead of `arguments`.
            var values = new Object[arguments.length + 2];
            values[0] = target;
            // Resolves the selector from its name on each call.
            values[1] = OBJC.getFunction("sel_registerName").invokePointer(new Object[]{selector});
            System.arraycopy(arguments, 0, values, 2, arguments.length);
            return SEND.invokePointer(values);
        }

        private static Pointer type(String name) {
            return OBJC.getFunction("objc_getClass").invokePointer(new Object[]{name});
        }

        private static Pointer board() {
            return call(type("NSPasteboard"), "generalPasteboard");
        }

        private static void write(String name, byte[] bytes) {
            // JNA `Memory` cannot be sized zero, so at least one byte is allocated; only
            // `bytes.length` bytes are copied and passed on.
            try (var memory = new Memory(Math.max(1, bytes.length))) {
                memory.write(0, bytes, 0, bytes.length);
                // `dataWithBytes:length:` copies the buffer into a new NSData, so the native
                // memory can be released when the try block ends. The type name is wrapped as an
                // NSString for `setData:forType:`.
                call(board(), "setData:forType:",
                    call(type("NSData"), "dataWithBytes:length:", memory, (long) bytes.length),
                    call(type("NSString"), "stringWithUTF8String:", name));
            }
        }
    }
}
