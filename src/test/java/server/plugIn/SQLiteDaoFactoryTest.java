/*
 * Exercises the user and game stores handed out by SQLiteDaoFactory the way the server calls them,
 * with each test beginning after ttrdatabase.sqlite is deleted. A test writes through the stores,
 * then compares the lists that getUsers, retrieveGames and retrieveDeltas return. fill and
 * contents give the persistence and clearing tests one shared setup and one shared readback.
 */
package server.plugIn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job through the stores that the factory hands out, as the server uses them, from a
 * deleted database file.
 */
public class SQLiteDaoFactoryTest {

    private IUserDao users;
    private IGameDao games;

    @Before
    public void setUp() {
        // No exception arises when the file is missing; delete then just returns false.
        new File("ttrdatabase.sqlite").delete();
        IDaoFactory factory = new SQLiteDaoFactory();
        users = factory.createUserDao();
        games = factory.createGameDao();
    }

    @Test
    public void addUserKeepsEachUserAndRefusesAnIdAlreadyUsed() {
        users.addUser("u1", "ann");
        users.addUser("u2", "bob");
        // Re-adding u1 must be ignored quietly: a throw would fail the test, and eve must not
        // replace ann.
        users.addUser("u1", "eve");
        assertEquals(List.of("ann", "bob"), users.getUsers());
    }

    @Test
    public void retrieveDeltasReturnsOnlyThatGamesCommandsInOrder() {
        games.addGame("g1", "snapshot");
        games.addDelta("g1", "draw");
        games.addDelta("g2", "claim");
        // Commands come back in the order they were added, draw then play, with g2's claim left
        // out.
        games.addDelta("g1", "play");
        assertEquals(List.of("snapshot"), games.retrieveGames());
        assertEquals(List.of("draw", "play"), games.retrieveDeltas("g1"));
    }

    @Test
    public void updateGameReplacesSnapshotAndDropsOnlyThatGamesCommands() {
        games.addGame("g1", "old");
        games.addDelta("g1", "draw");
        games.addDelta("g2", "claim");
        // Updating g1 swaps its snapshot and clears its commands, while g2's claim stays.
        games.updateGame("g1", "new");
        assertEquals(List.of("new"), games.retrieveGames());
        assertEquals(List.of(), games.retrieveDeltas("g1"));
        assertEquals(List.of("claim"), games.retrieveDeltas("g2"));
    }

    @Test
    public void storesOfANewFactoryReturnWhatEarlierOnesSaved() {
        fill();
        IDaoFactory factory = new SQLiteDaoFactory();
        assertEquals(List.of(List.of("ann"), List.of("snapshot"), List.of("draw")),
                contents(factory.createUserDao(), factory.createGameDao()));
    }

    @Test
    public void clearDBOfTheGameStoreEmptiesUsersGamesAndCommands() {
        fill();
        games.clearDB();
        assertEquals(List.of(List.of(), List.of(), List.of()), contents(users, games));
    }

    @Test
    public void clearDBOfTheUserStoreEmptiesUsersGamesAndCommands() {
        fill();
        // Clearing through the user store also empties games and commands, the same as clearing
        // through the game store.
        users.clearDB();
        assertEquals(List.of(List.of(), List.of(), List.of()), contents(users, games));
    }

    private void fill() {
        users.addUser("u1", "ann");
        games.addGame("g1", "snapshot");
        games.addDelta("g1", "draw");
    }

    private static List<List<String>> contents(IUserDao userDao, IGameDao gameDao) {
        return List.of(userDao.getUsers(), gameDao.retrieveGames(), gameDao.retrieveDeltas("g1"));
    }
}
