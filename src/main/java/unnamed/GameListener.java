package unnamed;

/**
 * Marks the game's canvas; RpgCanvas implements it and nothing calls through it.
 */
public interface GameListener {
}
