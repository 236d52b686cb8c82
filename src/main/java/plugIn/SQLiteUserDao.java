/*
 * Stores users as serialized strings in the user table of the same SQLite file the game DAO in
 * this package opens. Every operation brackets its statements between openConnection and
 * closeConnection, committing on success and rolling back on failure. This class has its own
 * static connection field, separate from the game DAO's. Errors are printed, not thrown, so
 * callers cannot tell whether a write succeeded.
 */
package plugIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLiteUserDao implements IUserDao{

	/**
	 * Shared by all instances of this class only; a clean close sets it back to null.
	 */
	private static Connection connection;

	static {
		try {
			// A failure to load the driver is only printed, so it shows up later as a failed
			// getConnection.
			final String driver = "org.sqlite.JDBC";
			Class.forName(driver);

		}
		catch(ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ensures the user table exists before any method of this instance runs.
	 */
	public SQLiteUserDao() {
		createTable();
	}

	public void createTable() {
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();
			// Because id is the primary key, a second user with the same id cannot be inserted.
			String create = "create table if not exists user (\n" 
					+ "id varchar(255) not null primary key,\n"
					+ "userModel blob not null\n"
					+ ");";
			stmt = connection.prepareStatement(create);
			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Create User Table Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}
	}

	/**
	 * A duplicate userID breaks the primary key; the error is printed, the insert is rolled back,
	 * and the method returns normally.
	 */
	@Override
	public void addUser(String userID, String serializedUser){
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();

			String insert = "insert into user values ( ?, ? ) ";

			stmt = connection.prepareStatement(insert);
			stmt.setString(1,userID);
			stmt.setString(2, serializedUser);

			stmt.executeUpdate();
			stmt.close(); 
			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Add User Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}

	}

	/**
	 * Returns only the userModel strings, without their IDs; on failure it returns the rows read
	 * so far, possibly none.
	 */
	@Override
	public List<String> getUsers(){
		ArrayList<String> userArray = new ArrayList<String>();
		try {
			PreparedStatement stmt = null;
			openConnection();

			String query = "select userModel from user";
			stmt = connection.prepareStatement(query);
			ResultSet results = stmt.executeQuery();

			while(results.next()) {
				userArray.add(results.getString(1));
			}
			results.close();
			stmt.close(); 

		} catch (SQLException e) {
			System.out.print("Retrieve Users Failed");
			e.printStackTrace();
		} finally {
			closeConnection(false);
		}
		return userArray;
	}

	/**
	 * Wipes the game tables as well as user, in one transaction.
	 */
	@Override
	public void clearDB() {
		boolean commit = false;
		try {
			PreparedStatement stmt = null;
			openConnection();
			// The game, gameUser and gameDelta tables come from the game DAO's constructor; if any
			// is missing, the failing delete rolls back every delete before it.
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


			clear = "delete from user";
			stmt = connection.prepareStatement(clear);
			stmt.executeUpdate();
			stmt.close(); 

			commit = true;
		} catch (SQLException e) {
			commit = false;
			System.out.print("Clear Failed");
			e.printStackTrace();
		} finally {
			closeConnection(commit);
		}

	}

	/**
	 * Opens the same relative database file as the game DAO in this package, with autocommit off
	 * so closeConnection decides the outcome.
	 */
	public void openConnection() throws SQLException {
		try {
			final String CONNECTION_URL = "jdbc:sqlite:mapserver.sqlite";
			connection = DriverManager.getConnection(CONNECTION_URL);		
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			System.out.print("Open SQL Database Connection Failed");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Commits or rolls back, then closes the connection even if that step throws; does nothing
	 * when no connection is held.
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
			// Skipped when commit, rollback or close throws, leaving the closed connection in the
			// field until the next open replaces it.
			connection = null;
		} catch (SQLException e) {
			System.out.print("Close SQL Database Failed");
			e.printStackTrace();
		}
	}
}
