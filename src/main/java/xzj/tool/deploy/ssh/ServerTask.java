package xzj.tool.deploy.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import xzj.tool.deploy.TopServerModel;
import xzj.tool.deploy.conf.Game;
import xzj.tool.deploy.conf.Server;
import xzj.tool.deploy.conf.ServerManager;

/**
 * A job over SSH: beforeRun once, then the commands of each selected server row, each server in
 * one session of its own. Output goes to the listeners.
 */
public abstract class ServerTask {

    private final List<ServerTaskListener> listeners = new ArrayList<>();

    public void addListener(ServerTaskListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs before any server's commands; false skips them.
     */
    public boolean beforeRun() {
        return true;
    }

    /**
     * The commands for one selected server row, run in order, or null for nothing on that server.
     */
    protected abstract String[] getCommand(TopServerModel serverModel);

    public void run() {
        if(beforeRun()) {
            for(TopServerModel serverModel : ServerManager.topServerModels) {
                String[] commands = serverModel.isSelected() ? getCommand(serverModel) : null;
                if(commands == null) {
                    continue;
                }
                Server server = serverModel.server;
                try {
                    Session session = openSession(server);
                    for(String cmd : commands) {
                        exec(session, serverModel, cmd);
                    }
                    session.disconnect();
                } catch(JSchException e) {
                    // A server that can't be reached is reported and the others still get theirs.
                    upMsgln(1, server.host + ">" + e.getMessage());
                }
            }
        }
        listeners.forEach(listener -> listener.finish(this));
    }

    protected Session openSession(Server server) throws JSchException {
        JSch jsch = new JSch();
        jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
        Session session = jsch.getSession(server.user, server.host, server.port);
        session.setPassword(server.pass);
        Properties config = new Properties();
        // With strict checking the host must already be in known_hosts, otherwise connect
        // throws a JSchException.
        config.put("StrictHostKeyChecking", "yes");
        session.setConfig(config);
        session.connect(30000);
        return session;
    }

    public ExecRs exec(Session session, TopServerModel serverModel, String cmd) {
        return exec(session, serverModel, cmd, true);
    }

    /**
     * Runs one command on an exec channel of its own. With print, each line it prints goes to the
     * listeners, and what it printed on stderr follows with code 1.
     */
    public ExecRs exec(Session session, TopServerModel serverModel, String cmd, boolean print) {
        ExecRs execRs = new ExecRs();
        String host = serverModel.server.host;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(cmd);
            // stderr is collected apart, so that it never stalls the reading of stdout.
            channel.setErrStream(err);
            BufferedReader reader = new BufferedReader(new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8));
            channel.connect();
            StringBuilder out = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                if(print) {
                    upMsgln(0, host + ">" + line);
                }
            }
            // stderr is written by the session's own thread and is complete once the channel has
            // closed.
            while(!channel.isClosed()) {
                Thread.sleep(10);
            }
            channel.disconnect();
            if(out.length() > 0) {
                execRs.msg = out.toString();
            }
        } catch(JSchException | IOException | InterruptedException e) {
            upMsgln(1, host + ">" + e.getMessage());
        }
        if(print && err.size() > 0) {
            upMsgln(1, host + ">" + err.toString(StandardCharsets.UTF_8).trim());
        }
        return execRs;
    }

    protected void upMsgln(int code, String msg) {
        listeners.forEach(listener -> listener.updateMsg(this, code, msg + "\n"));
    }

    /**
     * For each ticked game of the row, one command per format, in the given order. In a format
     * %1$s stands for the server's copyPath and %2$s for the game's folder, each quoted, so that
     * "%2$ssocket" still reads as one path.
     */
    protected static String[] gameCommands(TopServerModel serverModel, String... formats) {
        List<String> commands = new ArrayList<>();
        String copyPath = serverModel.server.copyPath;
        for(Game game : serverModel.getSelectedGames()) {
            for(String format : formats) {
                commands.add(String.format(format, quote(copyPath), quote(copyPath + game.name + "/")));
            }
        }
        return commands.toArray(new String[0]);
    }

    // Single quotes keep a value one word on the remote shell's command line, e.g. a path with a
    // space or a password with a '$'.
    protected static String quote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
