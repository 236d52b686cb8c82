/*
 * Builds SQLite-backed DAOs; each call constructs a new instance, whose constructor creates its
 * tables if absent.
 */
package server.plugIn;

public class SQLiteDaoFactory implements IDaoFactory {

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
