package unnamed;

/**
 * Checked failure of the game's own steps (loading, login, drawing). Not final: EntisAge throws an
 * anonymous subclass.
 */
public class GameException extends Exception
{
	public GameException() { }
}
