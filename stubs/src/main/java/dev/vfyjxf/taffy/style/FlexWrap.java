// Stand-in for Taffy's FlexWrap (whether flex items wrap), kept as a plain value for this project.
package dev.vfyjxf.taffy.style;

public enum FlexWrap { NO_WRAP, WRAP }
