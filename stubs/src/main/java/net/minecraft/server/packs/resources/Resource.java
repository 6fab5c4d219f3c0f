// Stand-in for Minecraft's Resource (one file of a pack), small working replacement for this project.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class Resource {
    private final String sourcePackId;
    private final byte[] content;

    public Resource(String sourcePackId, byte[] content) {
        this.sourcePackId = sourcePackId;
        this.content = content;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() {
        return new ByteArrayInputStream(content);
    }
}
