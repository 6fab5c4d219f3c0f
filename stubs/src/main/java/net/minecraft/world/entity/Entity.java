// Stand-in for Minecraft's Entity (base of everything in a world), small working replacement for this project.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class Entity extends AttachmentHolder {
    public abstract Component getName();

    public Component getDisplayName() {
        return getName();
    }
}
