// Stand-in for Brigadier's LiteralMessage (plain, untranslated error text).
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
}
