/* Stand-in for the game's ResourceManager; the textures here load from their own bytes. */
package net.minecraft;

public interface class_3300 {
}
