package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import server.plugIn.IDaoFactory;
import server.plugIn.IGameDao;
import server.plugIn.IUserDao;

/**
 * A short example standing in for the game server that loads this plug-in: it loads the factory
 * class named by its first argument, then makes one call on its stores for each line of standard
 * input and prints what the call returns.
 */
public class PluginHost {

    public static void main(String[] args) throws Exception {
        // args[0] must name an IDaoFactory class with a public no-argument constructor; otherwise
        // the program throws before any input is read.
        IDaoFactory factory = (IDaoFactory) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        IUserDao userDao = factory.createUserDao();
        IGameDao gameDao = factory.createGameDao();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The call, the ID, then the text with its spaces.
            String[] words = line.split(" ", 3);
            // A call missing its words, such as "addUser u1", throws
            // ArrayIndexOutOfBoundsException and ends the program; an empty line gets the usage
            // text.
            switch (words[0]) {
                case "addUser" -> userDao.addUser(words[1], words[2]);
                case "getUsers" -> System.out.println(userDao.getUsers());
                case "addGame" -> gameDao.addGame(words[1], words[2]);
                case "updateGame" -> gameDao.updateGame(words[1], words[2]);
                case "addDelta" -> gameDao.addDelta(words[1], words[2]);
                case "retrieveGames" -> System.out.println(gameDao.retrieveGames());
                case "retrieveDeltas" -> System.out.println(gameDao.retrieveDeltas(words[1]));
                case "clearDB" -> gameDao.clearDB();
                default -> System.out.println("addUser ID TEXT, getUsers, addGame ID TEXT, updateGame ID TEXT, "
                        + "addDelta ID TEXT, retrieveGames, retrieveDeltas ID, clearDB");
            }
        }
    }
}
