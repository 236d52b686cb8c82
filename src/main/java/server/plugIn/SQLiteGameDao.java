/*
 * Stores games as serialized text in the SQLite file ttrdatabase.sqlite: one snapshot per game ID
 * in game, and commands recorded since that snapshot in gameDelta, where an autoincrement id
 * numbers them. addGame writes a game's first snapshot, addDelta appends commands, and updateGame
 * swaps in a new snapshot while deleting that game's commands in the same transaction.
 * retrieveGames and retrieveDeltas read the rows back. Every operation brackets its statements
 * with openConnection, which puts a connection with autocommit off into a static field shared by
 * all instances, and closeConnection, which commits on success or rolls back. SQL failures are
 * printed and swallowed rather than thrown.
 */
package server.plugIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLiteGameDao implements IGameDao {

    /**
     * Holds a connection only between openConnection and closeConnection; a clean close resets it
     * to null, and the field is shared by all instances of this class.
     */
    private static Connection connection;

    static {
        try {
            // Loading the class registers the SQLite driver with DriverManager; a failure is only
            // printed and surfaces later when getConnection finds no driver.
            final String driver = "org.sqlite.JDBC";
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each factory call builds a new instance, so the create statements run again each time, which
     * is harmless because they skip existing tables.
     */
    public SQLiteGameDao() {
        createTables();
    }

    /**
     * Creates the snapshot, delta and game-user tables only if absent, keeping existing rows.
     */
    public void createTables() {
        // Only set to true after every statement succeeds, so any SQLException leads
        // closeConnection to roll back.
        boolean commit = false;
        try {
            PreparedStatement stmt = null;
            openConnection();
            // The game table keeps one serialized snapshot per game; id is the primary key, so a
            // second insert for the same game fails.
            String create = "create table if not exists game (\n"
                    + "id varchar(255) not null primary key,\n"
                    + "gamemodel blob not null\n"
                    + ");";
            stmt = connection.prepareStatement(create);
            stmt.executeUpdate();
            stmt.close();

            // With autoincrement, SQLite never reuses an id, even after rows are deleted. For
            // example, deltas for one game get ids 1, 2 and 3; updateGame deletes them, and the
            // next addDelta gets 4, not 1. clearDB does not reset this counter either.
            create = "create table if not exists gameDelta (\n"
                    + "id integer primary key autoincrement,\n"
                    + "gameID varchar(255) not null,\n"
                    + "command blob not null\n"
                    + ");";
            stmt = connection.prepareStatement(create);
            stmt.executeUpdate();
            stmt.close();

            // The gameUser table has no key, so the same game and user pair can appear more than
            // once.
            create = "create table if not exists gameUser (\n"
                    + "gameID varchar(255) not null,\n"
                    + "userID varchar(255) not null\n"
                    + ");";
            stmt = connection.prepareStatement(create);
            stmt.executeUpdate();
            stmt.close();

            // Reached only after all three creates, so the commit happens only when every
            // statement has run.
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
     * Inserts a game's first snapshot. An existing gameID violates the primary key, the error is
     * printed and rolled back, and the caller gets no signal.
     */
    @Override
    public void addGame(String gameID, String serializedGame) {
        boolean commit = false;
        try {
            PreparedStatement stmt = null;
            openConnection();

            String insert = "insert into game values ( ?, ? ) ";

            stmt = connection.prepareStatement(insert);
            stmt.setString(1, gameID);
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
     * Writes a new snapshot and deletes that game's deltas in one transaction, so if either
     * statement fails both are rolled back. An unknown gameID updates zero rows without error, but
     * its deltas are still deleted.
     */
    @Override
    public void updateGame(String gameID, String serializedGame) {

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

            // Deleting after the update means a committed snapshot is followed by an empty delta
            // list, and later addDelta calls hold only the commands that came after it.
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
    public List<String> retrieveGames() {
        // Returned even after a failure, so an error gives an empty or partly filled list, never
        // null.
        ArrayList<String> gameArray = new ArrayList<String>();
        try {
            PreparedStatement stmt = null;
            openConnection();

            // The id column is not selected, so the list carries snapshots without their game IDs.
            String query = "select gamemodel from game";
            stmt = connection.prepareStatement(query);

            ResultSet results = stmt.executeQuery();

            while (results.next()) {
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
     * Collects the serialized commands for one game; an unknown gameID gives an empty list, and
     * the query sets no ORDER BY.
     */
    @Override
    public List<String> retrieveDeltas(String gameID) {
        ArrayList<String> deltaArray = new ArrayList<String>();
        try {
            PreparedStatement stmt = null;
            openConnection();

            String query = "select command from gameDelta where gameID = ?";
            stmt = connection.prepareStatement(query);
            stmt.setString(1, gameID);

            ResultSet results = stmt.executeQuery();
            while (results.next()) {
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
     * Appends one command for a game in its own transaction. This method catches any Exception,
     * not only SQLException, so runtime errors also end in a rollback and never reach the caller.
     */
    @Override
    public void addDelta(String gameID, String serializedCommand) {
        boolean commit = false;
        try {
            PreparedStatement stmt = null;
            openConnection();

            // Naming the two columns leaves id out, so SQLite assigns the next autoincrement
            // value.
            String insert = "insert into gameDelta (gameID, command) values ( ? , ? ) ";

            stmt = connection.prepareStatement(insert);
            stmt.setString(1, gameID);
            stmt.setString(2, serializedCommand);

            stmt.executeUpdate();
            stmt.close();

            commit = true;
        } catch (Exception e) {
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
            // fails and the three earlier deletes are rolled back too.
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
            // A relative path, resolved against the process working directory; sqlite-jdbc creates
            // the file if it does not exist.
            final String CONNECTION_URL = "jdbc:sqlite:ttrdatabase.sqlite";
            connection = DriverManager.getConnection(CONNECTION_URL);
            // With autocommit off, all statements until closeConnection form one transaction. If
            // this call throws, the field already holds the open connection, so closeConnection
            // still closes it.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            System.out.print("Open SQL Database Connection Failed");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Ends the transaction and closes the connection even if that fails; if opening failed there is
     * nothing to close.
     */
    public void closeConnection(boolean commit) {
        if (connection == null) {
            return;
        }
        try {
            try {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                connection.close();
            }
            // Reached only when the commit or rollback and the close succeed; otherwise the field
            // keeps the closed connection until the next openConnection overwrites it.
            connection = null;
        } catch (SQLException e) {
            System.out.print("Close SQL Database Failed");
            e.printStackTrace();
        }
    }

}
