package server.plugIn;

/**
 * Hands the game and user stores to the server that loads this plug-in.
 */
public interface IDaoFactory {
    /**
     * PluginHost calls each once at startup, the user store first.
     */
    public IGameDao createGameDao();

    public IUserDao createUserDao();
}
