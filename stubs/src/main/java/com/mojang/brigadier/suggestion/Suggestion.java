// Stand-in for Brigadier's Suggestion (one completion text replacing input from a start index).
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
}
