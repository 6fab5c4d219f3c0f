// Stand-in for NeoForge's AttachmentHolder (an object carrying data attachments; players and levels are holders).
package net.neoforged.neoforge.attachment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    /** The stored value; a missing one is created from the type's default and stored. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.defaultValue.get());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    /** Stores the value and returns the previous one (or null). */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T setData(AttachmentType<T> type, T data) {
        T previous;
        synchronized (this) {
            previous = (T) attachments.put(type, data);
        }
        onAttachmentChanged(type);
        return previous;
    }

    @Nullable
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return setData(type.get(), data);
    }

    /** The types that hold a value now. */
    protected synchronized List<AttachmentType<?>> attachmentTypes() {
        return List.copyOf(attachments.keySet());
    }

    /** Called after a value was set; a server player sends synced types to its client here. */
    protected void onAttachmentChanged(AttachmentType<?> type) {
    }

    /** Saves every attachment that has a codec, keyed by its registered id. */
    public synchronized CompoundTag serializeAttachments() {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> {
            ResourceLocation id = DeferredRegister.getRegisteredId(type);
            if (type.codec != null && id != null) encode(type, value).ifPresent(t -> tag.put(id.toString(), t));
        });
        return tag;
    }

    /** Loads the attachments saved by {@link #serializeAttachments()}; unknown ids are skipped. */
    public synchronized void deserializeAttachments(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null && DeferredRegister.getRegistered(id) instanceof AttachmentType<?> type && type.codec != null) {
                type.codec.parse(NbtOps.INSTANCE, tag.get(key)).result().ifPresent(value -> attachments.put(type, value));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<Tag> encode(AttachmentType<T> type, Object value) {
        return type.codec.encodeStart(NbtOps.INSTANCE, (T) value).result();
    }
}
