/*
 * Stores games as serialized strings in a local SQLite file, with one snapshot row per game ID in
 * game and command rows tagged by game ID in gameDelta. Every public operation follows the same
 * cycle: openConnection puts a fresh connection with autocommit off into the static field, the
 * statements run, and the finally block calls closeConnection to commit on success or roll back on
 * failure. SQL errors are printed and swallowed, so callers never see an exception, and reads
 * return whatever they had collected before the error.
 */
package plugIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLiteGameDao implements IGameDao{

	/**
	 * Static, so every instance of this class shares it; it holds a connection only between
	 * openConnection and closeConnection, and a clean close resets it to null.
	 */
	private static Connection connection;
	
	static {
		try {		
			// Loading the class registers the SQLite driver with DriverManager; a failure is only
			// printed, so it surfaces later when getConnection finds no driver.
			final String driver = "org.sqlite.JDBC";
			Class.forName(driver);
		}
		catch(ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each construction, and so each factory call, runs the create statements against the database
	 * file before the object is usable.
	 */
	public SQLiteGameDao() {
		createTables();
	}

	/**
	 * Every table uses "if not exists", so running this on every construction keeps existing data.
	 */
	public void createTables() {
		// Stays false unless every statement below succeeds; closeConnection uses it to choose
		// between commit and rollback.
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();
			// The game table holds one serialized snapshot per game, keyed by the id primary key.
			String create = "create table if not exists game (\n" 
					+ "id varchar(255) not null primary key,\n"
					+ "gamemodel blob not null\n"
					+ ");";
			stmt = connection.prepareStatement(create);
			stmt.executeUpdate();
			stmt.close();

			// The id column is an SQLite integer primary key, so it aliases the rowid; many rows
			// may share one gameID.
			create =	"create table if not exists gameDelta (\n"
					+ "id integer primary key,\n"				
					+ "gameID varchar(255) not null,\n"
					+ "command blob not null\n"
					+ ");";
			stmt = connection.prepareStatement(create);
			stmt.executeUpdate();
			stmt.close(); 

			// The gameUser table has no key, so it can hold the same game and user pair more than
			// once.
			create = "create table if not exists gameUser (\n"
					+ "gameID varchar(255) not null,\n"
					+ "userID varchar(255) not null\n"
					+ ");";
			stmt = connection.prepareStatement(create);
			stmt.executeUpdate();
			stmt.close();

			// Reached only after all three creates, so the table setup is committed only when
			// every statement has run without error.
			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Failed Creating a Table in Game Dao");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}
	}

	/**
	 * Inserts the first snapshot of a game. If the gameID already exists, the primary key rejects
	 * the insert, the SQLException is printed and rolled back, and the caller gets no signal.
	 */
	@Override
	public void addGame(String gameID, String serializedGame){
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();

			// The positional values follow the column order: id, then gamemodel.
			String insert = "insert into game values ( ?, ? ) ";

			stmt = connection.prepareStatement(insert);
			stmt.setString(1,gameID);
			stmt.setString(2, serializedGame);

			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Add Game Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}

	}

	/**
	 * Replaces a game's snapshot and deletes its deltas in one transaction. If either statement
	 * fails, both are rolled back. An unknown gameID updates zero rows without any error, yet its
	 * deltas are still deleted.
	 */
	@Override
	public void updateGame(String gameID, String serializedGame){

		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();

			String update = "update game set gamemodel = ? where id = ? ";
			stmt = connection.prepareStatement(update);

			stmt.setString(1, serializedGame);
			stmt.setString(2, gameID);
			stmt.executeUpdate();
			stmt.close(); 

			// Clearing deltas after writing the snapshot leaves gameDelta with only the commands
			// added after this update.
			String delete = "delete from gameDelta where gameID = ?";
			stmt = connection.prepareStatement(delete);
			stmt.setString(1, gameID);
			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Update Game Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}
	}

	//retrieve all games
	@Override
	public List<String> retrieveGames(){
		// Returned even after a failure, so an error gives an empty or partly filled list, never
		// null.
		ArrayList<String> gameArray = new ArrayList<String>();
		try {
			PreparedStatement stmt = null;
			openConnection();

			// The id column is not selected, so the list holds bare snapshots with no game IDs
			// beside them.
			String query = "select gamemodel from game";
			stmt = connection.prepareStatement(query);

			ResultSet results = stmt.executeQuery();

			while(results.next()) {
				gameArray.add(results.getString(1));
			}

			results.close();
			stmt.close(); 

		} catch (SQLException e) {
			System.out.print("Retrieve Games Failed");
			e.printStackTrace();
		} finally {
			// Nothing was written, so the rollback only ends the read transaction.
			closeConnection(false);
		}
		return gameArray;
	}

	/**
	 * Collects the serialized commands stored for one game. An unknown gameID gives an empty list,
	 * and the query sets no ORDER BY.
	 */
	@Override
	public List<String> retrieveDeltas(String gameID){
		ArrayList<String> deltaArray = new ArrayList<String>();
		try {
			PreparedStatement stmt = null;
			openConnection();

			String query = "select command from gameDelta where gameID = ?";
			stmt = connection.prepareStatement(query);
			stmt.setString(1, gameID);

			ResultSet results = stmt.executeQuery();
			while(results.next()) {
				deltaArray.add(results.getString(1));
			}
			results.close();
			stmt.close(); 

		} catch (SQLException e) {
			System.out.print("Retrieve Deltas Failed");
			e.printStackTrace();
		} finally {
			closeConnection(false);
		}
		return deltaArray;
	}

	/**
	 * Appends one serialized command row for a game, inside its own transaction.
	 */
	@Override
	public void addDelta(String gameID, String serializedCommand){
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();

			String insert = "insert into gameDelta values ( $next_id , ? , ? ) ";

			stmt = connection.prepareStatement(insert);
			stmt.setString(2,gameID);
			stmt.setString(3, serializedCommand);

			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (Exception e) {
			// This catch takes any Exception, not only SQLException, so runtime errors also end in
			// a rollback instead of reaching the caller.
			commit = false;
			System.out.print("Add Delta Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}
	}

	/**
	 * Empties all four tables in one transaction, and so needs every one of them to exist.
	 */
	@Override
	public void clearDB() {
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();

			String clear = "delete from game";
			stmt = connection.prepareStatement(clear);
			stmt.executeUpdate();
			stmt.close(); 

			clear = "delete from gameUser";
			stmt = connection.prepareStatement(clear);
			stmt.executeUpdate();
			stmt.close(); 

			clear = "delete from gameDelta";
			stmt = connection.prepareStatement(clear);
			stmt.executeUpdate();
			stmt.close(); 

			// The user table comes from SQLiteUserDao's constructor; if it is missing, this delete
			// fails and the three earlier deletes are rolled back as well.
			clear = "delete from user";
			stmt = connection.prepareStatement(clear);
			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (Exception e) {
			commit = false;
			System.out.print("Clear Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}

	}

	/**
	 * Any SQLException is rethrown, so the calling method skips its statements and goes straight
	 * to its finally block.
	 */
	public void openConnection() throws SQLException {
		try {
			// A relative file path, resolved against the process working directory; sqlite-jdbc
			// creates the file if it does not exist.
			final String CONNECTION_URL = "jdbc:sqlite:mapserver.sqlite";
			connection = DriverManager.getConnection(CONNECTION_URL);		
			// With autocommit off, every statement until closeConnection belongs to one
			// transaction. If this call throws, the field already holds the open connection, so
			// closeConnection still closes it.
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			System.out.print("Open SQL Database Connection Failed");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Commits or rolls back, then closes the shared connection even if that fails, and clears it; if
	 * opening failed, there is nothing to close.
	 */
	public void closeConnection(boolean commit) {
		if(connection == null) {
			return;
		}
		try {
			try {
				if(commit) {
					connection.commit();
				}
				else {
					connection.rollback();
				}		
			} finally {
				connection.close();
			}
			// Reached only when the commit or rollback and the close all succeed; otherwise the
			// field keeps the closed connection until the next openConnection overwrites it.
			connection = null;
		} catch (SQLException e) {
			System.out.print("Close SQL Database Failed");
			e.printStackTrace();
		}
	}

}
