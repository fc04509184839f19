package xzj.tool.deploy.conf;

import java.util.List;

/**
 * A server reached over SSH, as servers.json gives it.
 */
public class Server {

    public String name;

    public String host;

    public int port;

    public String user;

    public String pass;

    // The address the default server reaches this one at when it copies the upload on.
    public String local;

    // Folder that receives socket.zip and holds one folder per game, ending with a separator.
    public String copyPath;

    public List<Game> gamesList;
}
