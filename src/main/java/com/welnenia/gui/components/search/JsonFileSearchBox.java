/*
 * Lets the player pick a data-pack JSON file by id. Opening the box sends the server an RPC with
 * the request id and the path prefix. The ids that come back go to the request's callback,
 * updateFileIds, which stores them and reruns the current search word. The search UI then filters
 * those ids locally by substring, and closing cancels the request and empties the list.
 * searchJsonFiles does the same matching against a resource manager.
 */
package com.welnenia.gui.components.search;

import com.lowdragmc.lowdraglib2.gui.ui.elements.SearchComponent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.networking.rpc.RPCPacketDistributor;
import com.lowdragmc.lowdraglib2.utils.search.IResultHandler;
import com.welnenia.network.SearchBoxPackets;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Candidate list for the data packs' JSON files under a path prefix, fetched from the server each
 * time the box opens and dropped again when it closes. Candidates are file ids without the prefix
 * and the .json extension, as data packs name their entries.
 */
public final class JsonFileSearchBox extends SearchComponent<ResourceLocation> {
    private final String pathPrefix;
    private final ServerSearchRequest request = new ServerSearchRequest(this::updateFileIds);
    /**
     * The search loop checks for thread interruption, so it may run off the calling thread. The
     * list is only ever replaced whole, never changed in place.
     */
    private volatile List<ResourceLocation> fileIds = List.of();
    /**
     * Last search word, kept so that a late reply can rerun the same search.
     */
    private String searchWord = "";

    @OnlyIn(Dist.CLIENT)
    public JsonFileSearchBox(String pathPrefix, @Nullable ResourceLocation defaultValue) {
        this.pathPrefix = pathPrefix;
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
                // Only the word is lower-cased; ids are compared as stored, and ResourceLocation
                // paths are lower-case already.
                var lowerWord = word.toLowerCase(Locale.ROOT);
                for (var id : fileIds) {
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
        if (isOpen()) {
            return;
        }
        super.show();
        // super.show may leave the box closed, so the request goes out only if the box actually
        // opened.
        if (isOpen()) {
            request.send(id -> RPCPacketDistributor.rpcToServer(
                    SearchBoxPackets.REQUEST_DATA_PACK_FILES, new Object[]{id, pathPrefix}));
        }
    }

    @Override
    public void hide() {
        // Cancelling and emptying before closing makes the next open start from a fresh server
        // answer. updateFileIds also drops replies that arrive while the box is closed.
        request.cancel();
        fileIds = List.of();
        super.hide();
    }

    @Override
    protected void onSearchWordChanged(String word) {
        searchWord = word;
        super.onSearchWordChanged(word);
    }

    private void updateFileIds(List<ResourceLocation> ids) {
        if (!isOpen()) {
            return;
        }
        fileIds = ids;
        onSearchWordChanged(searchWord);
    }

    /**
     * Passes every JSON file under {@code pathPrefix} whose id contains {@code word}, in id order.
     *
     * @throws IllegalArgumentException when the prefix is not a valid resource path
     */
    public static void searchJsonFiles(ResourceManager resourceManager, String pathPrefix, String word,
                                       Consumer<ResourceLocation> consumer) {
        // A null, blank or invalid prefix is rejected before any lookup, because the substring
        // below assumes each path starts with the prefix and a slash.
        if (pathPrefix == null || pathPrefix.isBlank() || !ResourceLocation.isValidPath(pathPrefix)) {
            throw new IllegalArgumentException("Invalid data pack path prefix: " + pathPrefix);
        }
        var lowerWord = word.toLowerCase(Locale.ROOT);
        // Example with prefix recipes: minecraft:recipes/stone.json is cut from prefix length + 1
        // up to length - 5. This strips recipes/ and .json, which leaves minecraft:stone.
        resourceManager.listResources(pathPrefix, file -> file.getPath().endsWith(".json")).keySet().stream()
                .map(file -> file.withPath(file.getPath().substring(pathPrefix.length() + 1,
                        file.getPath().length() - ".json".length())))
                .filter(id -> id.toString().contains(lowerWord))
                .sorted()
                .forEach(consumer);
    }
}
