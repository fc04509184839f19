package xzj.tool.deploy.ssh;

/**
 * Receives a task's output while it runs.
 */
public interface ServerTaskListener {

    /**
     * @param code 0 for normal output, 1 for errors
     */
    void updateMsg(ServerTask eventTask, int code, String msg);

    void finish(ServerTask eventTask);
}
