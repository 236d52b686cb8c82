/*
 * Builds SQLite-backed DAOs; each call makes a new instance, and that instance's constructor
 * creates its tables if they are absent.
 */
package plugIn;

public class SQLiteDaoFactory implements IDaoFactory{

    public SQLiteDaoFactory() {

    }

    @Override
    public IGameDao createGameDao() {
        return new SQLiteGameDao();
    }

    @Override
    public IUserDao createUserDao() {
        return new SQLiteUserDao();
    }

}
