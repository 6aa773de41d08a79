/* Stand-in for Minecraft's game mode, class_1934; the LAN hook only names the type. */
package net.minecraft;

public enum class_1934 {
}
