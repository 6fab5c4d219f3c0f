// Stand-in for Taffy's AlignItems (flex cross-axis alignment), kept as a plain value for this project.
package dev.vfyjxf.taffy.style;

public enum AlignItems { FLEX_END, CENTER }
