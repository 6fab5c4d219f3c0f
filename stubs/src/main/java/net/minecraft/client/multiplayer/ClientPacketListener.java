// Stand-in for Minecraft's ClientPacketListener (the client's side of its connection to a server).
package net.minecraft.client.multiplayer;

/** One object per connection; a new connection is a new listener. */
public class ClientPacketListener {
}
