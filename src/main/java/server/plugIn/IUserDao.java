/*
 * Declares storing serialized users by ID, listing them, and wiping storage.
 */
package server.plugIn;

import java.util.List;

public interface IUserDao {
    public void addUser(String userID, String serializedUser);
    public List<String> getUsers();
    public void clearDB();
}
