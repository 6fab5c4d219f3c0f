// Stand-in for Taffy's FlexDirection (main axis of a flex container), kept as a plain value for this project.
package dev.vfyjxf.taffy.style;

public enum FlexDirection { ROW, COLUMN }
