package main;

import owg.shallowserializer.ShallowSerializer;

/**
 * The player's choices, read from res/player.txt through ShallowSerializer.
 */
public class PlayerSettings{
	@ShallowSerializer.Comment("The character to play as: the name of a PonyData constant, e.g. SULPHUR.")
	public String adult="SULPHUR";
}
