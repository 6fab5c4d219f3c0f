/*
 * Reads an image from the system clipboard and stores it as base64 PNG data with its dimensions
 * for a chat message. readClipboard picks a platform reader: Objective-C runtime calls on macOS,
 * user32 and kernel32 on Windows, or wl-paste and xclip elsewhere. It decodes the result with
 * ImageIO and passes it to fromImage, which re-encodes the image as PNG. content() then wraps the
 * stored base64 as an image_url JSON part with a PNG data URL.
 */
package com.welnenia.gui.ai;

import com.google.gson.JsonObject;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

public record AiChatImage(String base64, int width, int height) {
    /**
     * Returns null when no reader finds image data. Data that ImageIO cannot decode becomes an
     * IOException, and so does any other failure, including a native library that fails to load.
     * Catching LinkageError covers UnsatisfiedLinkError and failed static initialisers in the
     * nested reader classes.
     */
    public static @Nullable AiChatImage readClipboard() throws IOException {
        try {
            BufferedImage image;
            if (Minecraft.ON_OSX) {
                byte[] bytes = MacClipboard.read();
                if (bytes == null) return null;
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } else if (Platform.isWindows()) {
                image = WindowsClipboard.read();
                if (image == null) return null;
            } else {
                byte[] bytes = LinuxClipboard.read();
                if (bytes == null) return null;
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            }
            if (image == null) throw new IOException("Unsupported clipboard image");
            return fromImage(image);
        } catch (Exception | LinkageError e) {
            throw new IOException("Cannot read clipboard image", e);
        }
    }

    private static final class LinuxClipboard {
        private static byte @Nullable [] read() throws IOException, InterruptedException {
            // Tries wl-paste first, then xclip. A tool that cannot be started is skipped, and a
            // non-zero exit or empty output moves on to the next tool.
            for (String[] command : new String[][]{
                    {"wl-paste", "--no-newline", "--type", "image/png"},
                    {"xclip", "-selection", "clipboard", "-target", "image/png", "-out"}}) {
                Process process;
                try {
                    process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                } catch (IOException ignored) {
                    continue;
                }
                try {
                    // Standard output is drained on another thread so a large image cannot fill
                    // the pipe and stall the process before waitFor returns.
                    var output = CompletableFuture.supplyAsync(() -> {
                        try (var input = process.getInputStream()) {
                            return input.readAllBytes();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
                    // Allows each tool two seconds. A timeout throws rather than trying the next
                    // tool, and readClipboard wraps that exception.
                    if (!process.waitFor(2, TimeUnit.SECONDS)) throw new IOException("Clipboard did not respond");
                    byte[] bytes = output.join();
                    if (process.exitValue() == 0 && bytes.length > 0) return bytes;
                } finally {
                    // Runs on every path, so a hung or still-running tool is always killed before
                    // the next attempt or the return.
                    process.destroyForcibly();
                }
            }
            return null;
        }
    }

    private static final class WindowsClipboard {
        /**
         * Both libraries load when the class is first used. A failure there surfaces as a
         * LinkageError that readClipboard catches.
         */
        private static final NativeLibrary USER = NativeLibrary.getInstance("user32");
        private static final NativeLibrary KERNEL = NativeLibrary.getInstance("kernel32");

        private static Function user(String name) {
            return USER.getFunction(name, Function.ALT_CONVENTION);
        }

        private static Function kernel(String name) {
            return KERNEL.getFunction(name, Function.ALT_CONVENTION);
        }

        private static BufferedImage read() throws IOException {
            // Opening fails while another program holds the clipboard, and the finally block below
            // closes it only after a successful open.
            if (user("OpenClipboard").invokeInt(new Object[]{Pointer.NULL}) == 0) throw new IOException("Clipboard busy");
            try {
                int png = user("RegisterClipboardFormatA").invokeInt(new Object[]{"PNG"});
                // Registered PNG format first, then CF_DIBV5 and CF_DIB
                for (int format : new int[]{png, 17, 8}) {
                    Pointer handle = user("GetClipboardData").invokePointer(new Object[]{format});
                    if (handle == null) continue;
                    // GlobalLock pins the global memory block so its bytes can be copied, and the
                    // finally block unlocks it after each attempt.
                    Pointer data = kernel("GlobalLock").invokePointer(new Object[]{handle});
                    if (data == null) continue;
                    try {
                        long length = kernel("GlobalSize").invokeLong(new Object[]{handle});
                        // GlobalSize can exceed the data actually stored, and toIntExact throws
                        // for blocks too large for an array.
                        byte[] bytes = data.getByteArray(0, Math.toIntExact(length));
                        // Only the registered PNG format already holds a complete file. The DIB
                        // formats need a file header before ImageIO can read them.
                        if (format != png) bytes = bitmapFile(bytes);
                        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
                        if (image != null) return image;
                    } finally {
                        kernel("GlobalUnlock").invokeInt(new Object[]{handle});
                    }
                }
                return null;
            } finally {
                user("CloseClipboard").invokeInt(new Object[0]);
            }
        }

        // Prepends a BITMAPFILEHEADER so ImageIO can decode the raw DIB
        private static byte[] bitmapFile(byte[] dib) throws IOException {
            // Forty bytes is the smallest DIB header, and all the fields read below lie inside it.
            if (dib.length < 40) throw new IOException("Invalid clipboard bitmap");
            var header = ByteBuffer.wrap(dib).order(ByteOrder.LITTLE_ENDIAN);
            int size = header.getInt(0);
            int bits = Short.toUnsignedInt(header.getShort(14));
            long colors = Integer.toUnsignedLong(header.getInt(32));
            if (colors == 0 && bits <= 8) colors = 1L << bits;
            // The pixel offset is the 14-byte file header plus the DIB header plus the colour
            // table. A table size of 0 means 2^bits entries at 8 bits or fewer, so an 8-bit DIB
            // with a 40-byte header gives 14 + 40 + 1024 = 1078. A 40-byte header whose
            // compression field equals 3 carries three 4-byte masks, so a 32-bit DIB gives 14 + 40
            // + 12 = 66.
            int offset = Math.toIntExact(14 + size + colors * 4 + (size == 40 && header.getInt(16) == 3 ? 12 : 0));
            var file = ByteBuffer.allocate(Math.addExact(14, dib.length)).order(ByteOrder.LITTLE_ENDIAN);
            // Writes the 'BM' signature, the total file size, a zero reserved field and the pixel
            // offset, then the original DIB unchanged.
            file.put((byte) 'B').put((byte) 'M').putInt(file.capacity()).putInt(0).putInt(offset).put(dib);
            return file.array();
        }
    }

    private static final class MacClipboard {
        // Loaded so the AppKit classes can be resolved through the Objective-C runtime
        private static final NativeLibrary APPKIT = NativeLibrary.getInstance("AppKit");
        private static final NativeLibrary OBJC = NativeLibrary.getInstance("objc");
        private static final Function SEND = OBJC.getFunction("objc_msgSend");

        /**
         * Prepends the receiver and the selector registered from its name, as objc_msgSend
         * expects, and returns the raw pointer result.
         */
        private static Pointer send(Pointer target, String selector, Object... arguments) {
            Object[] args = new Object[arguments.length + 2];
            args[0] = target;
            args[1] = OBJC.getFunction("sel_registerName").invokePointer(new Object[]{selector});
            System.arraycopy(arguments, 0, args, 2, arguments.length);
            return SEND.invokePointer(args);
        }

        private static Pointer type(String name) {
            return OBJC.getFunction("objc_getClass").invokePointer(new Object[]{name});
        }

        private static byte @Nullable [] read() {
            // The pool collects the autoreleased objects created below, and draining it in the
            // finally block releases them.
            Pointer pool = send(send(type("NSAutoreleasePool"), "alloc"), "init");
            try {
                Pointer pasteboard = send(type("NSPasteboard"), "generalPasteboard");
                // Formats are tried in the order PNG, TIFF, JPEG, and the first one with non-empty
                // data wins.
                for (String format : new String[]{"public.png", "public.tiff", "public.jpeg"}) {
                    Pointer name = send(type("NSString"), "stringWithUTF8String:", format);
                    Pointer data = send(pasteboard, "dataForType:", name);
                    if (data == null) continue;
                    // The length message returns an integer, which comes back as a pointer and is
                    // read out through nativeValue.
                    long length = Pointer.nativeValue(send(data, "length"));
                    // The bytes belong to the NSData object, so they are copied into a Java array
                    // before the pool drains.
                    if (length > 0) return send(data, "bytes").getByteArray(0, Math.toIntExact(length));
                }
                return null;
            } finally {
                send(pool, "drain");
            }
        }
    }

    /**
     * Always re-encodes as PNG, whatever the source format, so the image/png type in content()
     * matches the stored data.
     */
    public static AiChatImage fromImage(BufferedImage image) throws IOException {
        var bytes = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", bytes)) throw new IOException("PNG encoder unavailable");
        return new AiChatImage(
                Base64.getEncoder().encodeToString(bytes.toByteArray()),
                image.getWidth(), image.getHeight()
        );
    }

    /**
     * Produces an object with type "image_url" whose nested url holds the base64 PNG as a data
     * URL.
     */
    JsonObject content() {
        JsonObject content = new JsonObject();
        content.addProperty("type", "image_url");
        var image = new JsonObject();
        image.addProperty("url", "data:image/png;base64," + base64);
        content.add("image_url", image);
        return content;
    }
}
