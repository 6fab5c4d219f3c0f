/*
 * Answers read-only, paginated queries about server registries and their tags, returning each
 * entry as an NBT compound. The query method checks access, thread and input size, then sends
 * "types" to types and every other operation through registry resolution into queryRegistry. Every
 * listing filters and sorts its full result, then uses bounds to slice one page and page to build
 * the continuation cursor. A cursor holds the environment revision, a hash of the request's filter
 * fields and the next start offset, so it only works for the same query in the same revision.
 */
package com.welnenia.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegister;
import com.mojang.datafixers.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import org.jetbrains.annotations.Nullable;

@LDLRegister(name = "registry", registry = "welnenia:ai_knowledge_provider")
public final class RegistryKnowledgeProvider implements AiKnowledgeProvider {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("welnenia", "registry");
    /**
     * Sent with the descriptor and every success or failure result.
     */
    private static final int SCHEMA_VERSION = 1;

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public AiProviderDescriptor descriptor() {
        // The schema declares limit as 1 to 128, but bounds uses request.limit() as given.
        JsonObject schema = JsonParser.parseString("""
                {
                  "type": "object",
                  "properties": {
                    "operation": {"type":"string", "enum":["types","list","get","tags","tag"]},
                    "type": {"type":"string", "description":"Registry id, for example item, biome, enchantment or mod:registry"},
                    "id": {"type":"string", "description":"Namespaced entry id for get, or tag id for tag"},
                    "namespace": {"type":"string"},
                    "query": {"type":"string", "description":"Substring of an id, translation key or server-side display name"},
                    "tag": {"type":"string", "description":"Namespaced tag filter for list"},
                    "cursor": {"type":"string", "description":"Opaque next_cursor from the previous result"},
                    "limit": {"type":"integer", "minimum":1, "maximum":128},
                    "include_tags": {"type":"boolean"}
                  },
                  "required": ["operation"],
                  "additionalProperties": false
                }
                """).getAsJsonObject();
        return new AiProviderDescriptor(ID, SCHEMA_VERSION,
                "Read server registries and tags. Use types to discover available registries.",
                List.of("types", "list", "get", "tags", "tag"), schema);
    }

    @Override
    public AiQueryResult query(AiQueryRequest request, AiAccessContext context) {
        // Capability is checked first, so a denied caller gets no hint about thread or input
        // problems; a null context is treated as denied.
        if (context == null || !context.allows(AiCapability.REGISTRY_READ)) {
            return failure("Registry access is not granted");
        }
        // Registries and tags are read directly, so queries from any other thread are refused.
        if (!context.level().getServer().isSameThread()) {
            return failure("Registry queries require the server thread");
        }
        if (request == null) {
            return failure("A query request is required");
        }
        // The lengths are read directly, so every request field must be a non-null string; the
        // cursor cap also bounds the Base64 decoding work in bounds.
        if (request.cursor().length() > 512 || request.query().length() > 256
                || request.id().length() > 512 || request.type().length() > 512
                || request.tag().length() > 512 || request.namespace().length() > 512
                || request.operation().length() > 32) {
            return failure("Query input is too long");
        }
        // "types" lists registries themselves, so it needs no resolved registry type.
        if (request.operation().equals("types")) {
            return types(request, context);
        }
        Registry<?> registry = registry(request.type(), context);
        if (registry == null) {
            return failure("Unknown registry type");
        }
        // An unknown operation with a bad type reports "Unknown registry type", because type
        // resolution runs before this switch.
        return switch (request.operation()) {
            case "list", "get", "tags", "tag" -> queryRegistry(request, registry);
            default -> failure("Unsupported registry operation");
        };
    }

    private static AiQueryResult types(AiQueryRequest request, AiAccessContext context) {
        // Merges built-in registry ids with the level's registry ids; distinct removes ids present
        // in both before sorting gives a stable paging order.
        List<ResourceLocation> keys = Stream.concat(
                        BuiltInRegistries.REGISTRY.keySet().stream(),
                        context.level().registryAccess().registries()
                                .map(entry -> entry.key().location()))
                .distinct()
                .filter(id -> matchesId(id, request))
                .sorted()
                .toList();
        int[] bounds = bounds(request, keys.size());
        if (bounds == null) {
            return failure("Invalid or stale cursor; restart the query");
        }
        List<CompoundTag> entries = keys.subList(bounds[0], bounds[1]).stream()
                .map(id -> {
                    CompoundTag data = new CompoundTag();
                    data.putString("id", id.toString());
                    // Each label is accepted back by registry(): "biome" and "structure" are
                    // aliases, a vanilla id such as minecraft:item becomes "item", and modded ids
                    // stay namespaced.
                    data.putString("type", id.equals(Registries.BIOME.location()) ? "biome"
                            : id.equals(Registries.STRUCTURE.location()) ? "structure"
                            : id.getNamespace().equals("minecraft") ? id.getPath() : id.toString());
                    return data;
                })
                .toList();
        return page(request, entries, bounds[1], keys.size());
    }

    @Nullable
    private static Registry<?> registry(String type, AiAccessContext context) {
        // The aliases exist because vanilla biomes and structures live under worldgen/ paths, so
        // "biome" alone would parse to the nonexistent minecraft:biome.
        ResourceLocation id = switch (type) {
            case "biome" -> Registries.BIOME.location();
            case "structure" -> Registries.STRUCTURE.location();
            default -> ResourceLocation.tryParse(type);
        };
        // An empty or blank type is rejected even if it parses.
        if (id == null || type.isBlank()) {
            return null;
        }
        var dynamic = context.level().registryAccess().registry(ResourceKey.createRegistryKey(id));
        // The level's registry is preferred; the built-in fallback returns null for an unknown id,
        // which the caller reports as an unknown type.
        return dynamic.isPresent() ? dynamic.get() : BuiltInRegistries.REGISTRY.get(id);
    }

    private static <T> AiQueryResult queryRegistry(AiQueryRequest request, Registry<T> registry) {
        // "get" returns one entry with end and size both 1, so the result never carries a next
        // cursor.
        if (request.operation().equals("get")) {
            ResourceLocation id = namespacedId(request.id());
            if (id == null) {
                return failure("A namespaced entry id is required");
            }
            Optional<Holder.Reference<T>> holder = registry.getHolder(id);
            return holder.map(value -> page(request,
                            List.of(describe(value, registry, request.includeTags())), 1, 1))
                    .orElseGet(() -> failure("Registry entry was not found"));
        }
        // "tags" lists tag ids in this registry with their entry counts, filtered through
        // matchesId by namespace and case-sensitive id substring.
        if (request.operation().equals("tags")) {
            List<Pair<TagKey<T>, HolderSet.Named<T>>> tags = registry.getTags()
                    .filter(pair -> matchesId(pair.getFirst().location(), request))
                    .sorted(Comparator.comparing(pair -> pair.getFirst().location()))
                    .toList();
            int[] bounds = bounds(request, tags.size());
            if (bounds == null) {
                return failure("Invalid or stale cursor; restart the query");
            }
            List<CompoundTag> entries = tags.subList(bounds[0], bounds[1]).stream()
                    .map(pair -> {
                        CompoundTag data = new CompoundTag();
                        data.putString("id", pair.getFirst().location().toString());
                        data.putString("registry", registry.key().location().toString());
                        data.putInt("entry_count", pair.getSecond().size());
                        return data;
                    })
                    .toList();
            return page(request, entries, bounds[1], tags.size());
        }
        // "tag" reads its tag id from request.id, while "list" narrows to request.tag only when
        // that field is non-empty; otherwise the whole registry is listed.
        Stream<? extends Holder<T>> holders = registry.holders();
        ResourceLocation tagId = request.operation().equals("tag")
                ? namespacedId(request.id()) : namespacedId(request.tag());
        if (request.operation().equals("tag") || !request.tag().isEmpty()) {
            if (tagId == null) {
                return failure("A namespaced tag id is required");
            }
            Optional<HolderSet.Named<T>> tag = registry.getTag(TagKey.create(registry.key(), tagId));
            if (tag.isEmpty()) {
                return failure("Registry tag was not found");
            }
            holders = tag.get().stream();
        }
        // The id, display name and translation key are matched without regard to case.
        String query = request.query().toLowerCase(Locale.ROOT);
        // Tag contents may include holders without a key; those are skipped because entries are
        // identified, sorted and described by key.
        List<? extends Holder<T>> matches = holders
                .filter(holder -> holder.unwrapKey().isPresent())
                .filter(holder -> {
                    ResourceLocation entryId = holder.unwrapKey().orElseThrow().location();
                    if (!request.namespace().isEmpty()
                            && !request.namespace().equals(entryId.getNamespace())) {
                        return false;
                    }
                    // Ids are lowercase, so the lowercased query matches them directly; the
                    // costlier display name and translation key are only computed when the id does
                    // not match.
                    if (query.isEmpty() || entryId.toString().contains(query)) {
                        return true;
                    }
                    Component name = name(holder.value(), registry, entryId);
                    return name.getString().toLowerCase(Locale.ROOT).contains(query)
                            || translationKey(holder.value(), registry, entryId)
                                    .toLowerCase(Locale.ROOT).contains(query);
                })
                .sorted(Comparator.comparing(holder -> holder.unwrapKey().orElseThrow().location()))
                .toList();
        int[] bounds = bounds(request, matches.size());
        if (bounds == null) {
            return failure("Invalid or stale cursor; restart the query");
        }
        List<CompoundTag> entries = matches.subList(bounds[0], bounds[1]).stream()
                .map(holder -> describe(holder, registry, request.includeTags()))
                .toList();
        return page(request, entries, bounds[1], matches.size());
    }

    /**
     * Unlike the entry filter in queryRegistry, this match is case-sensitive and checks only the
     * id, so query "Stone" finds no tag or registry ids.
     */
    private static boolean matchesId(ResourceLocation id, AiQueryRequest request) {
        return (request.namespace().isEmpty() || request.namespace().equals(id.getNamespace()))
                && (request.query().isEmpty() || id.toString().contains(request.query()));
    }

    @Nullable
    private static ResourceLocation namespacedId(String value) {
        // A colon after at least one character is required, so "stone" and ":stone" are rejected
        // instead of defaulting to the minecraft namespace.
        return value.indexOf(':') > 0 ? ResourceLocation.tryParse(value) : null;
    }

    private static <T> CompoundTag describe(Holder<T> holder, Registry<T> registry, boolean includeTags) {
        ResourceLocation id = holder.unwrapKey().orElseThrow().location();
        T value = holder.value();
        CompoundTag data = new CompoundTag();
        data.putString("id", id.toString());
        data.putString("registry", registry.key().location().toString());
        data.putString("namespace", id.getNamespace());
        data.putString("translation_key", translationKey(value, registry, id));
        data.putString("display_name", name(value, registry, id).getString());
        // Items report stack size and durability from their default stack; blocks report their
        // item id, which is the item registry key of asItem().
        if (value instanceof Item item) {
            ItemStack stack = item.getDefaultInstance();
            data.putInt("max_stack_size", stack.getMaxStackSize());
            data.putInt("max_damage", stack.getMaxDamage());
        } else if (value instanceof Block block) {
            data.putString("item_id", BuiltInRegistries.ITEM.getKey(block.asItem()).toString());
        }
        if (includeTags) {
            ListTag tags = new ListTag();
            // Tags are sorted so repeated queries give identical output.
            holder.tags().map(tag -> tag.location().toString()).sorted()
                    .forEach(tag -> tags.add(StringTag.valueOf(tag)));
            data.put("tags", tags);
        }
        return data;
    }

    /**
     * The display name is resolved on the server; biomes have no name object, so a key such as
     * biome.minecraft.plains is built from the id, and other registries fall back to the literal
     * id.
     */
    private static Component name(Object value, Registry<?> registry, ResourceLocation id) {
        return switch (value) {
            case Item item -> item.getDefaultInstance().getHoverName();
            case Block block -> block.getName();
            case Fluid fluid -> fluid.getFluidType().getDescription();
            case EntityType<?> entity -> entity.getDescription();
            case MobEffect effect -> effect.getDisplayName();
            case Enchantment enchantment -> enchantment.description();
            default -> registry.key().equals(Registries.BIOME)
                    ? Component.translatable(Util.makeDescriptionId("biome", id))
                    : Component.literal(id.toString());
        };
    }

    private static String translationKey(Object value, Registry<?> registry, ResourceLocation id) {
        return switch (value) {
            case Item item -> item.getDescriptionId();
            case Block block -> block.getDescriptionId();
            case Fluid fluid -> fluid.getFluidType().getDescriptionId();
            case EntityType<?> entity -> entity.getDescriptionId();
            case MobEffect effect -> effect.getDescriptionId();
            // An enchantment's key exists only when its description is translatable; otherwise,
            // and for registries outside these cases except biomes, the key is empty.
            case Enchantment enchantment ->
                    enchantment.description().getContents() instanceof TranslatableContents contents
                            ? contents.getKey() : "";
            default -> registry.key().equals(Registries.BIOME)
                    ? Util.makeDescriptionId("biome", id) : "";
        };
    }

    /**
     * Returns the half-open page range [start, end), or null when the cursor is unusable.
     */
    @Nullable
    private static int[] bounds(AiQueryRequest request, int size) {
        int start = 0;
        if (!request.cursor().isEmpty()) {
            try {
                // The -1 split limit keeps empty trailing fields, so a cursor with missing parts
                // fails the length-of-three check.
                String[] decoded = new String(
                        Base64.getUrlDecoder().decode(request.cursor()),
                        StandardCharsets.UTF_8).split("\\n", -1);
                // A cursor from another revision or from a request with different filters is
                // stale; limit and include_tags are outside the signature, so they may change
                // between pages.
                if (decoded.length != 3 || !decoded[0].equals(AiEnvironment.revision())
                        || !decoded[1].equals(signature(request))) {
                    return null;
                }
                start = Integer.parseInt(decoded[2]);
                // Start must fall inside the current result, so a cursor goes stale if the list
                // shrank past it.
                if (start < 0 || start >= size) {
                    return null;
                }
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }
        // Example with 300 matches and limit 128: pages are [0,128], [128,256] and [256,300]; with
        // no cursor and zero matches the range is [0,0].
        return new int[]{start, start + Math.min(request.limit(), size - start)};
    }

    private static String signature(AiQueryRequest request) {
        // The NUL separator keeps adjacent fields from running together, and the name-based UUID
        // gives a fixed-length token whatever the input size.
        String signature = String.join("\0", request.operation(), request.type(), request.id(),
                request.namespace(), request.query(), request.tag());
        return UUID.nameUUIDFromBytes(signature.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static AiQueryResult page(AiQueryRequest request, List<CompoundTag> entries,
                                      int end, int size) {
        // No cursor is issued once the page reaches the end; otherwise the revision, signature and
        // next start are newline-joined and URL-safe Base64 encoded without padding, the same
        // layout bounds decodes.
        String cursor = end >= size ? "" : Base64.getUrlEncoder().withoutPadding()
                .encodeToString((AiEnvironment.revision() + "\n" + signature(request)
                        + "\n" + end).getBytes(StandardCharsets.UTF_8));
        return AiQueryResult.success(ID, SCHEMA_VERSION, entries, cursor);
    }

    /**
     * Failures carry this provider's id and schema version, as successes do.
     */
    private static AiQueryResult failure(String error) {
        return AiQueryResult.failure(ID, SCHEMA_VERSION, error);
    }
}
