/*
 * Callback given a server model; SubServerModel calls it after each checkbox change.
 */
package xzj.tool.deploy;

public interface ServerModelChangedListener {
    void changed(ServerModel serverModel);
}
