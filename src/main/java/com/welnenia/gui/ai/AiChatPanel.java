/*
 * Builds a chat panel that shows an AiChatSession's turns as message blocks, with a column of
 * numbered jump buttons, an input box, queued image attachments and action buttons. The
 * constructor lays the elements out once and registers refresh as the session listener. Each
 * refresh rebuilds every message and jump button from session.getTurns(), then keeps or follows
 * the scroll position. Pasted images wait in pendingImages until send passes them to the session.
 * Their thumbnails are registered as textures keyed by image and released once neither the queue
 * nor any turn holds the image.
 */
package com.welnenia.gui.ai;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.mojang.blaze3d.platform.NativeImage;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.FlexWrap;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

public final class AiChatPanel extends UIElement {
    /**
     * Public so AiChatWindow can use it as the drag area of its window.
     */
    public final UIElement titleBar = new UIElement();
    private final AiChatSession session;
    private final ScrollerView messages = new ScrollerView();
    /**
     * Added to the messages viewport rather than as a scroll child, and shown only while the
     * session has no turns.
     */
    private final TextElement emptyHint = text("");
    private final ScrollerView navigation = new ScrollerView();
    /**
     * Paste is handled here so that an image on the clipboard is attached, and text paste goes to
     * the default handling only when there is no image.
     */
    private final TextArea input = new TextArea() {
        @Override
        protected void onKeyDown(UIEvent event) {
            // Ctrl+V (Cmd+V on macOS) without Alt goes through the paste command so images can be caught
            int modifier = Minecraft.ON_OSX ? GLFW.GLFW_MOD_SUPER : GLFW.GLFW_MOD_CONTROL;
            // Ctrl+V (Cmd+V on macOS) without Alt becomes a synthetic "paste" command. This sends
            // keyboard paste and command paste down the same branch below.
            if (isEditable() && event.keyCode == GLFW.GLFW_KEY_V
                    && (event.modifiers & modifier) != 0 && (event.modifiers & GLFW.GLFW_MOD_ALT) == 0) {
                var paste = UIEvent.create("executeCommand");
                paste.command = "paste";
                onExecuteCommand(paste);
                event.stopPropagation();
                return;
            }
            super.onKeyDown(event);
        }

        @Override
        protected void onExecuteCommand(UIEvent event) {
            // pasteImage returns false only when the clipboard holds no image, so plain text then
            // falls through to super. On a failed image read it returns true, so no text paste
            // happens.
            if (isEditable() && "paste".equals(event.command) && AiChatPanel.this.pasteImage()) {
                event.stopPropagation();
                return;
            }
            super.onExecuteCommand(event);
        }
    };
    /**
     * Images queued for the next send, in order. The remove buttons built in refreshAttachments
     * refer to them by index.
     */
    private final List<AiChatImage> pendingImages = new ArrayList<>();
    private final ScrollerView attachments = new ScrollerView();
    /**
     * Thumbnail textures per image, shared by pending cards and sent cards. Entries are released
     * by releaseUnusedImages and onRemoved.
     */
    private final Map<AiChatImage, ResourceLocation> imageTextures = new HashMap<>();
    private final TextElement status = text("");
    private final Button send = new Button();
    private final Button stop = new Button();
    /**
     * Turn numbers whose tool activity list is expanded. Refresh reads it on every rebuild, so the
     * state survives rebuilds until a new chat clears it.
     */
    private final Set<Integer> expandedTools = new HashSet<>();
    /**
     * Number of the newest turn seen by the last refresh. A different number forces the view to
     * follow to the bottom.
     */
    private int lastTurnNumber;
    /**
     * Normalized scroll target that screenTick applies once the container has height. Null means
     * no scroll is pending.
     */
    private Float pendingScroll;
    /**
     * Progress label of each turn from the last rebuild, so screenTick can update the text without
     * rebuilding the panel.
     */
    private final Map<AiChatSession.Turn, TextElement> progressLabels = new LinkedHashMap<>();
    private long lastProgressUpdate;

    /**
     * The close runnable runs when the title bar's × button is clicked.
     */
    public AiChatPanel(AiChatSession session, Runnable close) {
        this.session = session;
        setId("vsl_ai_chat");
        addClass("panel_bg");
        layout(layout -> layout.widthPercent(100).heightPercent(100).paddingAll(8).gapAll(6));

        titleBar.layout(layout -> layout.widthPercent(100).height(20).flexDirection(FlexDirection.ROW).gapAll(4));
        titleBar.addChildren(
                text(Component.translatable("welnenia.ai.title")).layout(layout -> layout.flex(1)),
                new Button().setText("\u00d7").setOnClick(event -> close.run())
                        .setId("vsl_ai_close").layout(layout -> layout.width(22).heightPercent(100)));

        messages.setId("vsl_ai_messages");
        messages.layout(layout -> layout.flex(1).minWidth(0).heightPercent(100));
        messages.viewContainer.layout(layout -> layout.gapAll(10).paddingAll(4));
        emptyHint.setId("vsl_ai_empty_hint");
        emptyHint.textStyle(style -> style.adaptiveHeight(false).textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER));
        // Absolute positioning lets the hint overlay the whole viewport without taking part in the
        // message flow.
        emptyHint.layout(layout -> layout.positionType(TaffyPosition.ABSOLUTE).left(0).top(0).widthPercent(100)
                .heightPercent(100).paddingAll(12));
        messages.viewPort.addChild(emptyHint);

        navigation.setId("vsl_ai_navigation");
        navigation.layout(layout -> layout.width(30).heightPercent(100).flexShrink(0));
        navigation.viewPort.layout(layout -> layout.paddingAll(0));
        navigation.viewContainer.layout(layout -> layout.gapAll(4));

        // minHeight(0) lets this row shrink inside the column, so the scrollers fit the panel
        // instead of growing with their content.
        var conversation = new UIElement().layout(layout -> layout.widthPercent(100).flex(1).minHeight(0)
                .flexDirection(FlexDirection.ROW).gapAll(3));
        conversation.addChildren(messages, navigation);

        input.setId("vsl_ai_input");
        input.layout(layout -> layout.widthPercent(100).height(55).flexShrink(0));
        input.textAreaStyle(style -> style.placeholder(Component.translatable("welnenia.ai.input")));
        input.style(style -> style.tooltips(Component.translatable("welnenia.ai.image.paste_tip")));
        attachments.setId("vsl_ai_attachments");
        attachments.layout(layout -> layout.widthPercent(100).height(110).flexShrink(0));
        // The strip scrolls sideways and stays hidden until refreshAttachments finds queued
        // images.
        attachments.getScrollerViewStyle().mode(ScrollerMode.HORIZONTAL);
        attachments.viewContainer.layout(layout -> layout.flexDirection(FlexDirection.ROW).gapAll(6));
        attachments.setDisplay(false);
        status.setId("vsl_ai_status");

        var buttons = new UIElement().layout(layout -> layout.widthPercent(100).height(20)
                .flexDirection(FlexDirection.ROW).gapAll(4));
        send.setText("welnenia.ai.send").setId("vsl_ai_send");
        // Inside attempt, an exception from session.send skips the rest of the lambda. The input
        // text and queued images are cleared only after a send that succeeds, and on failure the
        // error shows in status.
        send.setOnClick(event -> attempt(() -> {
            session.send(String.join("\n", input.getLines()), pendingImages);
            input.setLines(List.of(""));
            pendingImages.clear();
            refreshAttachments();
            status.setText("");
        }));
        stop.setText("welnenia.ai.stop").setId("vsl_ai_stop");
        stop.setOnClick(event -> session.stop());
        buttons.addChildren(
                send,
                stop,
                new Button().setText("welnenia.ai.new_chat").setOnClick(event -> {
                    // Resets the session and this panel's own state: expanded tool lists, queued
                    // images and status.
                    session.clear();
                    expandedTools.clear();
                    pendingImages.clear();
                    refreshAttachments();
                    status.setText("");
                }).setId("vsl_ai_new_chat"),
                new Button().setText("welnenia.ai.image.paste").setOnClick(event -> {
                    // False means the clipboard held no image. A failed read has already set its
                    // own status in pasteImage.
                    if (!pasteImage()) {
                        status.setText(Component.translatable("welnenia.ai.image.empty"));
                    }
                    input.focus();
                }).setId("vsl_ai_paste_image"),
                new UIElement().layout(layout -> layout.flex(1)),
                new Button().setText("welnenia.ai.latest")
                        .setOnClick(event -> pendingScroll = 1f).setId("vsl_ai_latest"));
        addChildren(titleBar, conversation, status, attachments, input, buttons);
        // From here on, every session change rebuilds the panel. The direct call fills it for the
        // first time.
        session.setListener(this::refresh);
        refresh();
    }

    /**
     * Clears and rebuilds every turn block and jump button from the session's current turns.
     * Afterwards it restores the earlier scroll position, or scrolls to the bottom when the view
     * should follow.
     */
    private void refresh() {
        send.setActive(!session.isBusy());
        stop.setActive(session.isBusy());
        float oldScroll = messages.verticalScroller.getNormalizedValue();
        // The view follows when it was scrolled to within 2% of the bottom, or when the content
        // did not exceed the viewport. For example, a scroll value of 0.99 follows, and 0.5 keeps
        // its place.
        boolean follow = oldScroll >= 0.98f
                || messages.getContainerHeight() <= messages.viewPort.getContentHeight();
        int newest = session.getTurns().isEmpty() ? 0
                : session.getTurns().getLast().getNumber();
        // A new newest turn always scrolls down, even if the user had scrolled up, because its
        // number differs from lastTurnNumber.
        follow |= newest != lastTurnNumber;
        lastTurnNumber = newest;
        messages.clearAllScrollViewChildren();
        navigation.clearAllScrollViewChildren();
        // The old labels are cleared along with their elements, so screenTick never updates
        // detached labels.
        progressLabels.clear();
        emptyHint.setDisplay(session.getTurns().isEmpty());
        emptyHint.setText(Component.translatable(session.supportsEditing()
                ? "welnenia.ai.welcome" : "welnenia.ai.welcome_readonly"));
        for (var turn : session.getTurns()) {
            var user = new UIElement().addClass("preview_bg").addClass("vsl_ai_user_message")
                    .setId("vsl_ai_turn_" + turn.getNumber()).layout(layout -> layout.widthPercent(85)
                            .alignSelf(AlignItems.FLEX_END).paddingAll(7).gapAll(4).flexShrink(0));
            user.addChild(text(Component.translatable("welnenia.ai.role.you")));
            // An empty prompt (for example an image-only turn) gets no text and, further down, no
            // copy button.
            if (!turn.getPrompt().isEmpty()) {
                user.addChild(new AiMessageText(Component.literal(turn.getPrompt())));
            }
            if (!turn.getImages().isEmpty()) {
                var pictures = new UIElement().layout(layout -> layout.widthPercent(100)
                        .flexDirection(FlexDirection.ROW).flexWrap(FlexWrap.WRAP).gapAll(6));
                // A null remove callback leaves out the remove button, so sent images cannot be
                // removed here.
                turn.getImages().forEach(image -> pictures.addChild(
                        imageCard(image, null).addClass("vsl_ai_sent_image")));
                user.addChild(pictures);
            }
            if (!turn.getPrompt().isEmpty()) {
                user.addChild(copyButton(turn.getPrompt(), "vsl_ai_copy_user_" + turn.getNumber())
                        .layout(layout -> layout.alignSelf(AlignItems.FLEX_END)));
            }
            messages.addScrollViewChild(user);
            var answer = new UIElement().addClass("vsl_ai_assistant_message")
                    .setId("vsl_ai_answer_" + turn.getNumber())
                    .layout(layout -> layout.widthPercent(100).paddingAll(4).gapAll(6)
                            .flexShrink(0));
            answer.addChild(text(Component.translatable("welnenia.ai.role.assistant")));
            if (!turn.getAnswer().isBlank()) {
                answer.addChild(new AiMarkdownView(turn.getAnswer())
                        .setId("vsl_ai_text_" + turn.getNumber()));
            }
            // Every turn gets a progress label, even with an empty answer, so screenTick can fill
            // it in while the turn runs.
            var progress = text(turn.progressText());
            progress.setId("vsl_ai_progress_" + turn.getNumber());
            answer.addChild(progress);
            progressLabels.put(turn, progress);
            if (!turn.getActivity().isEmpty()) {
                boolean expanded = expandedTools.contains(turn.getNumber());
                var tools = new UIElement().addClass("preview_bg")
                        .layout(layout -> layout.widthPercent(100).paddingAll(4).gapAll(3));
                var toggle = new Button()
                        .setText(Component.translatable("welnenia.ai.tools",
                                expanded ? "\u2212" : "+", turn.getActivity().size()))
                        .setOnClick(event -> {
                            // Set.add returns false when the number is already present, so this
                            // toggles membership. The refresh that follows rebuilds the block in
                            // its new state.
                            if (!expandedTools.add(turn.getNumber())) {
                                expandedTools.remove(turn.getNumber());
                            }
                            refresh();
                        }).setId("vsl_ai_tools_" + turn.getNumber())
                        .layout(layout -> layout.height(18).widthPercent(100));
                tools.addChild(toggle);
                if (expanded) {
                    var details = new UIElement().setId("vsl_ai_tool_details_" + turn.getNumber())
                            .layout(layout -> layout.widthPercent(100).gapAll(3));
                    for (String activity : turn.getActivity()) {
                        details.addChild(text("\u2022 " + activity));
                    }
                    tools.addChild(details);
                }
                answer.addChild(tools);
            }
            if (!turn.getChanges().isEmpty()) {
                var changes = new UIElement().addClass("preview_bg")
                        .layout(layout -> layout.widthPercent(100).paddingAll(6).gapAll(4));
                changes.addChild(text(Component.translatable("welnenia.ai.changes")));
                for (String change : turn.getChanges()) {
                    changes.addChild(text("\u2022 " + change));
                }
                answer.addChild(changes);
            }
            // The error string is used as a translation key.
            if (!turn.getError().isEmpty()) {
                answer.addChild(text(Component.translatable(turn.getError())));
            }
            var actions = new UIElement().layout(layout -> layout.widthPercent(100).height(20)
                    .flexDirection(FlexDirection.ROW).gapAll(4));
            // Pending turns offer apply and discard, and applied turns offer revert. Any other
            // state gets no action row.
            if (turn.getState() == AiChatSession.State.PENDING) {
                actions.addChildren(
                        new Button().setText("welnenia.ai.apply")
                                .setOnClick(event -> attempt(() -> session.apply(turn)))
                                .setId("vsl_ai_apply_" + turn.getNumber()),
                        new Button().setText("welnenia.ai.discard")
                                .setOnClick(event -> attempt(() -> session.discard(turn)))
                                .setId("vsl_ai_discard_" + turn.getNumber()));
                answer.addChild(actions);
            } else if (turn.getState() == AiChatSession.State.APPLIED) {
                actions.addChild(new Button().setText("welnenia.ai.revert")
                        .setOnClick(event -> attempt(() -> session.revert(turn)))
                        .setId("vsl_ai_revert_" + turn.getNumber()));
                answer.addChild(actions);
            }
            messages.addScrollViewChild(answer);
            navigation.addScrollViewChild(new Button().setText(Integer.toString(turn.getNumber()))
                    .setOnClick(event -> {
                        // Clears any pending follow, so the next screenTick does not move the view
                        // away from the jump target.
                        pendingScroll = null;
                        messages.scrollToChild(user);
                    })
                    .setId("vsl_ai_jump_" + turn.getNumber())
                    .layout(layout -> layout.widthPercent(100).height(19))
                    .style(style -> style.tooltips(
                            Component.translatable("welnenia.ai.jump", turn.getNumber()),
                            Component.literal(excerpt(turn.getPrompt(), 100)),
                            Component.literal(excerpt(turn.getAnswer(), 160)))));
        }
        // The rebuild emptied the scroller, so the old position is re-applied through screenTick,
        // or 1 to follow the bottom.
        pendingScroll = follow ? 1f : oldScroll;
        // Turns may have dropped images (for example after a new chat), so textures no longer
        // referenced are released.
        releaseUnusedImages();
    }

    /**
     * Returns true when an image was queued and also when reading failed, and false only when the
     * clipboard has no image. Callers use false to mean "nothing to attach".
     */
    private boolean pasteImage() {
        try {
            var image = AiChatImage.readClipboard();
            if (image == null) return false;
            pendingImages.add(image);
            refreshAttachments();
            // Status shows the new queue size, for example 2 after a second paste.
            status.setText(Component.translatable("welnenia.ai.image.ready", pendingImages.size()));
        } catch (IOException | RuntimeException ignored) {
            status.setText(Component.translatable("welnenia.ai.image.failed"));
        }
        return true;
    }

    /**
     * Rebuilds the pending cards from the queue. Each remove button captures its index, and every
     * removal rebuilds all cards, so the indices stay matched to the list.
     */
    private void refreshAttachments() {
        attachments.clearAllScrollViewChildren();
        attachments.setDisplay(!pendingImages.isEmpty());
        for (int i = 0; i < pendingImages.size(); i++) {
            int index = i;
            attachments.addScrollViewChild(imageCard(pendingImages.get(i), () -> {
                pendingImages.remove(index);
                refreshAttachments();
                status.setText(pendingImages.isEmpty() ? Component.empty()
                        : Component.translatable("welnenia.ai.image.ready", pendingImages.size()));
            }).addClass("vsl_ai_pending_image"));
        }
        // A removed image's texture is released here unless a sent turn still shows it.
        releaseUnusedImages();
    }

    /**
     * Builds a card with a thumbnail, the pixel size and, when remove is not null, a remove
     * button. Any runtime failure while decoding or registering the texture becomes a "preview
     * failed" text in the card.
     */
    private UIElement imageCard(AiChatImage image, Runnable remove) {
        var card = new UIElement().addClass("preview_bg")
                .layout(layout -> layout.width(104).paddingAll(3).gapAll(2).flexShrink(0));
        try {
            // The thumbnail is decoded and registered once per image. If the function throws,
            // computeIfAbsent stores no entry, so a later refresh tries again.
            var texture = imageTextures.computeIfAbsent(image, key -> {
                // Try-with-resources closes the full-size image. The thumbnail is handed to the
                // DynamicTexture.
                try (var full = NativeImage.read(new ByteArrayInputStream(Base64.getDecoder().decode(key.base64())))) {
                    // Scales so the longer side is at most 256 and never upscales. For example,
                    // 1024×512 gives scale 0.25 and a 256×128 thumbnail, while 200×100 stays at
                    // scale 1.
                    float scale = Math.min(1, 256f / Math.max(full.getWidth(), full.getHeight()));
                    // Math.max(1, …) keeps each side at least one pixel for extreme aspect ratios.
                    var thumbnail = new NativeImage(Math.max(1, (int) (full.getWidth() * scale)),
                            Math.max(1, (int) (full.getHeight() * scale)), true);
                    full.resizeSubRectTo(0, 0, full.getWidth(), full.getHeight(), thumbnail);
                    return Minecraft.getInstance().getTextureManager()
                            .register("vsl_ai_image", new DynamicTexture(thumbnail));
                } catch (IOException exception) {
                    // Wrapped unchecked so it can leave the lambda and reach the RuntimeException
                    // handler below.
                    throw new IllegalStateException(exception);
                }
            });
            var preview = new UIElement().layout(layout -> layout.width(96).height(64));
            // Fits the image into a 96×64 box while keeping its aspect ratio. For example,
            // 1024×512 gives width min(96, 128) = 96 and height min(64, 48) = 48.
            float width = Math.min(96f, 64f * image.width() / image.height());
            float height = Math.min(64f, 96f * image.height() / image.width());
            preview.addChild(new UIElement()
                    .layout(layout -> layout.width(width).height(height).alignSelf(AlignItems.CENTER))
                    .style(style -> style.backgroundTexture(SpriteTexture.of(texture))));
            card.addChild(preview);
        } catch (RuntimeException ignored) {
            card.addChild(text(Component.translatable("welnenia.ai.image.preview_failed")));
        }
        // The size label is added even when the preview failed.
        card.addChild(text(Component.literal(image.width() + " \u00d7 " + image.height())).textStyle(style -> style.fontSize(8)));
        if (remove != null) {
            card.addChild(new Button().setText("\u00d7").setOnClick(event -> remove.run())
                    .addClass("vsl_ai_remove_image")
                    .layout(layout -> layout.width(18).height(16).alignSelf(AlignItems.FLEX_END))
                    .style(style -> style.tooltips(Component.translatable("welnenia.ai.image.remove"))));
        }
        return card;
    }

    /**
     * Collects every image still queued or attached to a turn, then releases and drops each cached
     * texture outside that set.
     */
    private void releaseUnusedImages() {
        var used = new HashSet<AiChatImage>(pendingImages);
        session.getTurns().forEach(turn -> used.addAll(turn.getImages()));
        imageTextures.entrySet().removeIf(entry -> {
            if (used.contains(entry.getKey())) return false;
            Minecraft.getInstance().getTextureManager().release(entry.getValue());
            return true;
        });
    }

    @Override
    protected void onRemoved() {
        // Releases all cached textures when the panel leaves the UI, whether or not the images are
        // still in use.
        imageTextures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        imageTextures.clear();
        super.onRemoved();
    }

    @Override
    public void screenTick() {
        super.screenTick();
        // Throttles progress text updates to at most once per 250 ms (250,000,000 ns) instead of
        // every tick.
        if (System.nanoTime() - lastProgressUpdate >= 250_000_000L) {
            progressLabels.forEach((turn, label) -> label.setText(turn.progressText()));
            lastProgressUpdate = System.nanoTime();
        }
        // The scroll is held until the container has a nonzero height. A request made before
        // layout therefore stays queued instead of acting on an empty scroller.
        if (pendingScroll != null && messages.getContainerHeight() > 0) {
            messages.verticalScroller.setNormalizedValue(pendingScroll);
            pendingScroll = null;
        }
    }

    /**
     * Copies the message to the clipboard on click, then shows a check icon and a "copied"
     * tooltip. These last until the next refresh rebuilds the button.
     */
    private static Button copyButton(String message, String id) {
        var button = new Button().noText().addPreIcon(Icons.COPY);
        button.setId(id).layout(layout -> layout.width(16).height(16).flexShrink(0));
        button.style(style -> style.tooltips(Component.translatable("welnenia.ai.copy")));
        button.setOnClick(event -> {
            Minecraft.getInstance().keyboardHandler.setClipboard(message);
            button.getChildren().getFirst().style(style -> style.backgroundTexture(Icons.CHECK));
            button.style(style -> style.tooltips(Component.translatable("welnenia.ai.copied")));
        });
        return button;
    }

    /**
     * Flattens newlines to spaces and cuts to maximum characters plus an ellipsis. For example,
     * "abc\ndef" with maximum 5 becomes "abc d…".
     */
    private static String excerpt(String value, int maximum) {
        var flat = value.replace('\n', ' ');
        return flat.length() > maximum ? flat.substring(0, maximum) + "\u2026" : flat;
    }

    /**
     * Runs a session action and shows any runtime exception in status. The exception message is
     * used as a translation key, with a generic key when the message is null.
     */
    private void attempt(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            status.setText(Component.translatable(
                    exception.getMessage() == null ? "welnenia.ai.error.failed" : exception.getMessage()));
        }
    }

    private static TextElement text(String value) {
        return text(Component.literal(value));
    }

    /**
     * Wrapping text with adaptive height at full width and no shrink, so long lines grow the
     * element downward instead of being clipped.
     */
    private static TextElement text(Component value) {
        var text = new TextElement().setText(value).textStyle(style -> style.textWrap(TextWrap.WRAP)
                .adaptiveHeight(true));
        text.layout(layout -> layout.widthPercent(100).flexShrink(0));
        return text;
    }
}
