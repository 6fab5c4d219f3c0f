/*
 * Client-side search field whose candidates are resource ids fetched from the server each time its
 * popup opens. Opening sends a numbered request through a ServerSearchRequest. The reply arrives
 * in updateAdvancementIds, which stores the list and reruns the last search word, so results
 * appear without retyping. Hiding cancels the pending request and empties the list, so a late
 * reply is dropped and the next open fetches again.
 */
package com.welnenia.gui.components.search;

import com.lowdragmc.lowdraglib2.gui.ui.elements.SearchComponent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;
import com.lowdragmc.lowdraglib2.utils.search.IResultHandler;
import com.welnenia.network.AdvancementSearchPackets;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class AdvancementSearchBox extends SearchComponent<ResourceLocation> {
    private final ServerSearchRequest request = new ServerSearchRequest(this::updateAdvancementIds);
    /**
     * Read by search, which checks for thread interruption and so may run off the UI thread;
     * volatile makes each newly assigned list visible there. It is empty until a reply arrives.
     */
    private volatile List<ResourceLocation> advancementIds = List.of();
    /**
     * Remembered so that a reply arriving after the user typed can rerun the current query.
     */
    private String searchWord = "";

    public AdvancementSearchBox(@Nullable ResourceLocation defaultValue) {
        setSearchUI(new ISearchUI<>() {
            @Override
            public String resultText(ResourceLocation value) {
                return value.toString();
            }

            @Override
            public void onResultSelected(@Nullable ResourceLocation value) {
            }

            @Override
            public void search(String word, IResultHandler<ResourceLocation> handler) {
                // Only the query is lowercased; each id's string form is then tested for it as a
                // substring, so "Story" matches "minecraft:story/root".
                var lowerWord = word.toLowerCase(Locale.ROOT);
                for (var id : advancementIds) {
                    // An abandoned search stops early, keeping whatever results were already
                    // handed over.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    if (id.toString().contains(lowerWord)) {
                        handler.acceptResult(id);
                    }
                }
            }
        });
        setCandidateUIProvider(UIElementProvider.<ResourceLocation>text(id -> Component.literal(id.toString())));
        setValue(defaultValue, false);
    }

    @Override
    public void show() {
        // Already open: returning here avoids sending a second request.
        if (isOpen()) {
            return;
        }
        super.show();
        // super.show may leave the popup closed, and a request is only worth sending once it is
        // actually open.
        if (isOpen()) {
            request.send(id -> RPCPacketDistributor.rpcToServer(
                    AdvancementSearchPackets.REQUEST, new Object[]{id}));
        }
    }

    @Override
    public void hide() {
        // Cancelling first means a reply that arrives after closing finds no pending entry and is
        // ignored.
        request.cancel();
        advancementIds = List.of();
        super.hide();
    }

    @Override
    protected void onSearchWordChanged(String word) {
        searchWord = word;
        super.onSearchWordChanged(word);
    }

    private void updateAdvancementIds(List<ResourceLocation> ids) {
        // A reply can still land after hide, and storing it then would show stale candidates on
        // the next open.
        if (!isOpen()) {
            return;
        }
        advancementIds = ids;
        onSearchWordChanged(searchWord);
    }
}
