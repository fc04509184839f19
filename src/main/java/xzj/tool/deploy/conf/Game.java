package xzj.tool.deploy.conf;

/**
 * A game instance on a server, as servers.json gives it. Its folder on the server is the server's
 * copyPath followed by the name.
 */
public class Game {

    public String name;

    // host:port that the game answers on
    public String address;
}
