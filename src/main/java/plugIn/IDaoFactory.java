/*
 * Declares how the game and user data-access objects are created.
 */
package plugIn;

public interface IDaoFactory {
    public IGameDao createGameDao();

    public IUserDao createUserDao();
}
