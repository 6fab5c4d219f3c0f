// Stand-in for Taffy's position type (relative or absolute placement), kept as a plain value for this project.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition { RELATIVE, ABSOLUTE }
