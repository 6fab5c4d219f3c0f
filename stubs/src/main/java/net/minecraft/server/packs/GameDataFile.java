// Stand-in host part: loads the game data file (registries, tags, advancements, data-pack files) that replaces vanilla's data.
package net.minecraft.server.packs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Reads {@code gamedata.json} from the classpath. Built-in registry entries are made once, when
 * {@link BuiltInRegistries} loads ({@link #bootstrap()}). Each {@link #load()} is one data-pack load
 * for a world (start or reload): it binds the tags, builds fresh data-driven registries (biomes,
 * structures, enchantments) and returns them with the advancements and data-pack files.
 */
public final class GameDataFile {
    public static final String FILE = "gamedata.json";
    private static boolean bootstrapped;

    /** One world's loaded data: every registry (built-in and data-driven), pack files, advancements. */
    public record Loaded(RegistryAccess.Frozen registryAccess, ResourceManager resourceManager,
                         List<AdvancementHolder> advancements) {
    }

    /** Fills the built-in registries; called by BuiltInRegistries' static init. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        JsonObject data = read();
        for (JsonElement entry : data.getAsJsonArray("items")) {
            String[] parts = entry.getAsString().split(" ");
            Item.Properties properties = new Item.Properties();
            if (parts.length > 1) properties.stacksTo(Integer.parseInt(parts[1]));
            if (parts.length > 2) properties.durability(Integer.parseInt(parts[2]));
            // Each item comes from an entry giving its id, then optionally a stack size and a
            // durability; Minecraft registers its items in code.
            Registry.register(BuiltInRegistries.ITEM, id(parts[0]), new Item(properties));
        }
        Set<String> withoutItem = new LinkedHashSet<>();
        data.getAsJsonArray("blocks_without_item").forEach(e -> withoutItem.add(e.getAsString()));
        for (JsonElement entry : data.getAsJsonArray("blocks")) {
            Block block = Registry.register(BuiltInRegistries.BLOCK, id(entry.getAsString()), new Block());
            if (!withoutItem.contains(entry.getAsString())) {
                Registry.register(BuiltInRegistries.ITEM, id(entry.getAsString()), new BlockItem(block, new Item.Properties()));
            }
        }
        data.getAsJsonObject("fluids").entrySet().forEach(e -> Registry.register(BuiltInRegistries.FLUID,
                id(e.getKey()), new Fluid(new FluidType(e.getValue().getAsString()))));
        strings(data, "entity_types").forEach(name -> Registry.register(BuiltInRegistries.ENTITY_TYPE, id(name), new EntityType<>()));
        strings(data, "mob_effects").forEach(name -> Registry.register(BuiltInRegistries.MOB_EFFECT, id(name), new MobEffect()));
        strings(data, "structure_types").forEach(name -> Registry.register(BuiltInRegistries.STRUCTURE_TYPE, id(name), new StructureType<>()));
    }

    /** A fresh data-pack load: tags bound on every registry, new data-driven registries. */
    public static synchronized Loaded load() {
        JsonObject data = read();
        BuiltInRegistries.ITEM.getClass(); // makes sure the built-in registries exist
        // The data-driven registries get only one bare entry per listed name, without the
        // definitions Minecraft reads from data-pack files.
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        strings(data, "enchantments").forEach(name -> Registry.register(enchantments, id(name),
                new Enchantment(Component.translatable("enchantment.minecraft." + name))));
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        strings(data, "biomes").forEach(name -> Registry.register(biomes, id(name), new Biome()));
        MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
        data.getAsJsonObject("structures").entrySet().forEach(e -> {
            StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.get(id(e.getValue().getAsString()));
            if (type == null) throw new IllegalStateException("Unknown structure type " + e.getValue());
            Registry.register(structures, id(e.getKey()), new Structure(type));
        });

        List<Registry<?>> all = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        all.addAll(List.of(enchantments, biomes, structures));
        JsonObject tags = data.getAsJsonObject("tags");
        for (Registry<?> registry : all) {
            JsonObject registryTags = tags.getAsJsonObject(registry.key().location().getPath());
            if (registry instanceof MappedRegistry<?> mapped && registry != BuiltInRegistries.REGISTRY) {
                bindTags(mapped, registryTags == null ? new JsonObject() : registryTags);
            }
        }

        List<AdvancementHolder> advancements = new ArrayList<>();
        strings(data, "advancements").forEach(name -> advancements.add(new AdvancementHolder(id(name))));

        List<ResourceLocation> files = data.getAsJsonObject("data_files").keySet().stream().map(ResourceLocation::parse).toList();
        ResourceManager resources = (path, filter) -> {
            if (!ResourceLocation.isValidPath(path)) throw new IllegalArgumentException("Invalid path: " + path);
            Map<ResourceLocation, Resource> result = new TreeMap<>();
            for (ResourceLocation fileId : files) {
                if ((path.isEmpty() || fileId.getPath().startsWith(path + "/")) && filter.test(fileId)) {
                    result.put(fileId, new Resource());
                }
            }
            return result;
        };
        return new Loaded(new RegistryAccess.Frozen(all), resources, List.copyOf(advancements));
    }

    private static <T> void bindTags(MappedRegistry<T> registry, JsonObject tags) {
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        Map<String, Set<Holder<T>>> resolved = new HashMap<>();
        for (String name : tags.keySet()) {
            bound.put(TagKey.create(registry.key(), id(name)),
                    List.copyOf(resolve(registry, tags, name, resolved, new LinkedHashSet<>())));
        }
        registry.bindTags(bound);
    }

    private static <T> Set<Holder<T>> resolve(MappedRegistry<T> registry, JsonObject tags, String name,
                                              Map<String, Set<Holder<T>>> resolved, Set<String> visiting) {
        if (resolved.containsKey(name)) return resolved.get(name);
        if (!visiting.add(name) || !tags.has(name)) {
            throw new IllegalStateException("Bad tag reference #" + name + " in " + registry.key().location());
        }
        Set<Holder<T>> members = new LinkedHashSet<>();
        // Each tag here is a bare JSON array of ids and #tag references; Minecraft's tag files are
        // objects whose values list can also hold optional entries.
        for (JsonElement member : tags.getAsJsonArray(name)) {
            String value = member.getAsString();
            if (value.startsWith("#")) {
                members.addAll(resolve(registry, tags, value.substring(1), resolved, visiting));
            } else {
                members.add(registry.getHolder(id(value)).orElseThrow(() ->
                        new IllegalStateException("Unknown tag member " + value + " in " + registry.key().location())));
            }
        }
        resolved.put(name, members);
        return members;
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.parse(name.startsWith("#") ? name.substring(1) : name);
    }

    private static List<String> strings(JsonObject data, String key) {
        List<String> result = new ArrayList<>();
        JsonArray array = data.getAsJsonArray(key);
        array.forEach(e -> result.add(e.getAsString()));
        return result;
    }

    private static JsonObject read() {
        try (InputStream in = GameDataFile.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) throw new IllegalStateException("Missing " + FILE + " on the classpath");
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
