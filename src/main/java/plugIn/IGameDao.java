/*
 * Declares storage for games as serialized strings: one snapshot per game ID, per-game command
 * deltas, and a full wipe.
 */
package plugIn;

import java.util.List;

public interface IGameDao {
	
	public void addGame(String gameID, String serializedGame);
	public void updateGame(String gameID, String serializedGame);
	public List<String> retrieveGames();
	public List<String> retrieveDeltas(String gameID);
	public void addDelta(String gameID, String serializedCommand);
	public void clearDB();
}
