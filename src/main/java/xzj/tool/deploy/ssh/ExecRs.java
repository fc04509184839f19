package xzj.tool.deploy.ssh;

/**
 * Result of one remote command.
 */
public class ExecRs {

    // What the command printed on stdout, or null when it printed nothing.
    public String msg;
}
