/*
 * Checks the search boxes whose candidates come from the server: advancement ids, JSON resource
 * files under a prefix, structure data sent on reload, and the request object that accepts id
 * replies. Each test boots a fresh server and client in a temp folder with output discarded, and
 * stops them afterwards. Boxes are built and shown on the client thread; settle lets replies
 * arrive, and candidates types text and reads the listed rows. After host.connect(host.guest()),
 * boxes opened from then on get no server-listed advancements.
 */
package com.welnenia.gui.components.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.elements.SearchComponent;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;
import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.tags.TagKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchBoxTest {
    private Main.Host host;

    @BeforeEach
    void boot(@TempDir Path dir) {
        // The null output stream silences what the booted game prints.
        host = Main.boot(dir, new PrintStream(OutputStream.nullOutputStream()));
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private <T> T onClient(Supplier<T> task) {
        // join blocks the test thread until the client task has run.
        return host.client().submit(task).join();
    }

    /** Lets the packets in flight arrive: the server's queued tasks first, then the client's. */
    private void settle() {
        // The server's queue runs first so its replies are sent, then the client's queue runs so
        // it handles them.
        host.call(() -> null);
        onClient(() -> null);
    }

    private <B extends SearchComponent<?>> B open(Supplier<B> box) {
        return onClient(() -> {
            B result = box.get();
            result.show();
            return result;
        });
    }

    /** Types the text into the box's search field, then reads the candidates shown. */
    private List<String> candidates(SearchComponent<?> box, String typed) {
        return onClient(() -> {
            // Each code point goes in as its own charTyped event; an empty string sends nothing
            // and just reads the current rows.
            typed.codePoints().forEach(c -> {
                var event = UIEvent.create("charTyped");
                event.codePoint = c;
                box.searchField.dispatchEvent(event);
            });
            // The first child of each candidate row is the TextElement showing the id.
            return box.candidates.getChildren().stream()
                    .map(c -> ((TextElement) c.getChildren().getFirst()).getText().getString()).toList();
        });
    }

    @Test
    void advancementBoxShowsServerIdsFilteredByTypedWord() {
        var box = open(() -> new AdvancementSearchBox(null));
        settle();
        // Nine advancement ids are listed, and "story/m" keeps two, mine_diamond before
        // mine_stone.
        assertEquals(9, candidates(box, "").size());
        assertEquals(List.of("minecraft:story/mine_diamond", "minecraft:story/mine_stone"), candidates(box, "story/m"));
        host.connect(host.guest());
        var guestBox = open(() -> new AdvancementSearchBox(null));
        settle();
        assertEquals(List.of(), candidates(guestBox, ""));
    }

    @Test
    void jsonFileBoxListsFilesUnderPrefix() {
        var box = open(() -> new JsonFileSearchBox("recipe", null));
        settle();
        // The worldgen search for "PLAINS" finds lowercase plains ids, so matching ignores case;
        // biome is found before structure.
        assertEquals(List.of("minecraft:crafting_table", "minecraft:oak_planks", "minecraft:stick"), candidates(box, ""));
        var found = new ArrayList<String>();
        JsonFileSearchBox.searchJsonFiles(host.server().getResourceManager(), "worldgen", "PLAINS", id -> found.add(id.toString()));
        assertEquals(List.of("minecraft:biome/plains", "minecraft:structure/village_plains"), found);
        // A prefix with a capital and a space throws in searchJsonFiles, while a box built with it
        // just shows no rows.
        assertThrows(IllegalArgumentException.class, () -> JsonFileSearchBox.searchJsonFiles(
                host.server().getResourceManager(), "Bad Prefix", "", id -> {}));
        var bad = open(() -> new JsonFileSearchBox("Bad Prefix", null));
        settle();
        assertEquals(List.of(), candidates(bad, ""));
        // Opened before the guest connects, this box still gets story/root, whereas the guest's
        // advancement box gets nothing; the guest's recipe box still lists all three recipes.
        var advancements = open(() -> new JsonFileSearchBox("advancement", null));
        host.connect(host.guest());
        var guestAdvancements = open(() -> new JsonFileSearchBox("advancement", null));
        var guestRecipes = open(() -> new JsonFileSearchBox("recipe", null));
        settle();
        assertEquals(List.of("minecraft:story/root"), candidates(advancements, ""));
        assertEquals(List.of(), candidates(guestAdvancements, ""));
        assertEquals(3, candidates(guestRecipes, "").size());
    }

    @Test
    void reloadSendsStructuresForTheCurrentConnectionOnly() {
        // A new ClientPacketListener stands for a fresh connection; StructureSearchData reads null
        // for it until a reload sends data.
        Supplier<Object> reconnect = () -> {
            host.client().setConnection(new ClientPacketListener());
            return null;
        };
        onClient(reconnect);
        assertNull(onClient(StructureSearchData::get));
        host.run("reload");
        settle();
        var snapshot = onClient(StructureSearchData::get);
        // After reload there are 19 structure types, village_plains maps to jigsaw, and 6 tags
        // include village; reconnecting clears the data again.
        assertEquals(19, snapshot.types().size());
        assertEquals(ResourceLocation.parse("minecraft:jigsaw"), snapshot.types().get(
                ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse("minecraft:village_plains"))));
        assertTrue(snapshot.tags().contains(TagKey.create(Registries.STRUCTURE, ResourceLocation.parse("minecraft:village"))));
        assertEquals(6, snapshot.tags().size());
        onClient(reconnect);
        assertNull(onClient(StructureSearchData::get));
    }

    @Test
    void lateReplyAfterHideIsIgnored() {
        // A reply that arrives while the box is hidden is dropped: shown again it lists nothing
        // until another settle, then all nine ids.
        var box = open(() -> new AdvancementSearchBox(null));
        onClient(() -> {
            box.hide();
            return null;
        });
        settle();
        assertEquals(List.of(), onClient(() -> {
            box.show();
            return candidates(box, "");
        }));
        settle();
        assertEquals(9, candidates(box, "").size());
    }

    @Test
    void onlyTheFirstServerListReplyCompletesWithParsableIds() {
        var replies = new ArrayList<List<ResourceLocation>>();
        // send returns true and reports the request id used to address the replies.
        var request = new ServerSearchRequest(replies::add);
        int[] id = new int[1];
        assertTrue(onClient(() -> request.send(i -> id[0] = i)));
        var ids = new ListTag();
        List.of("minecraft:b", "Not An Id", "minecraft:a").forEach(s -> ids.add(StringTag.valueOf(s)));
        String reply = "welnenia:reply_advancement_ids";
        // A bare string tag, a list sent by a player and two server lists are dispatched in turn.
        // Only the first server list is delivered, with "Not An Id" dropped and the ids in order
        // a, b although b was sent first.
        RPCPacketDistributor.dispatch(reply, RPCSender.ofServer(), id[0], StringTag.valueOf("minecraft:c"));
        RPCPacketDistributor.dispatch(reply, RPCSender.ofPlayer(host.dev()), id[0], ids);
        RPCPacketDistributor.dispatch(reply, RPCSender.ofServer(), id[0], ids);
        RPCPacketDistributor.dispatch(reply, RPCSender.ofServer(), id[0], ids);
        assertEquals(List.of(List.of(ResourceLocation.parse("minecraft:a"), ResourceLocation.parse("minecraft:b"))), replies);
    }
}
