/*
 * Runs each task against the servers of servers.json as the window would, with the build under
 * stubs as working folder, and checks game folders, ports and printed messages. run ticks the
 * named games and returns what the task reported as code:message lines; install uploads and
 * unpacks the build before tests start, stop or replace it. Every game is stopped after each test,
 * so its port is free for the next.
 */
package xzj.tool.deploy.ssh;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.Gson;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xzj.tool.deploy.Fx;
import xzj.tool.deploy.TopServerModel;
import xzj.tool.deploy.conf.Server;
import xzj.tool.deploy.conf.ServerManager;
import xzj.tool.deploy.conf.Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tasks against the stand-in servers of stubs/local-servers.sh and the shipped servers.json:
 * server1 with s1 on port 17001, server2 with s2 and s3 on 17002 and 17003.
 */
class ServerTaskTest {

    /**
     * Folder of server1 on the host; its game s1 lives in s1/ below it.
     */
    static final String SERVER1 = "/home/deploy/server1/";
    static final String SERVER2 = "/home/deploy/server2/";
    static final Path STUBS = Path.of("stubs").toAbsolutePath();

    final String pwd = System.getProperty("user.dir");

    final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void setUp() throws Exception {
        // An empty run loads Fx, which starts the toolkit before any model with JavaFX controls is
        // built.
        Fx.run(() -> {
        });
        // Reloading replaces topServerModels, dropping servers a test added; it comes before
        // user.dir changes, since getPwd locates servers.json by it.
        ServerManager.loadServers();
        // UploadTask packs socket/ of the working folder: here the stand-in build.
        System.setProperty("user.dir", STUBS.toString());
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.dir", pwd);
        // Stops all three games, so none keeps its port into the next test.
        run(new StopTask(), "s1", "s2", "s3");
    }

    // Ticks just the named games, as the window would, and runs the task as MainController does.
    List<String> run(ServerTask task, String... games) {
        List<String> names = List.of(games);
        // Ticks each named game and unticks every other, across all servers.
        ServerManager.topServerModels.forEach(server -> server.subServers.forEach(game ->
                game.selectedProperty().get().setSelected(names.contains(game.getName()))));
        // Only this run's messages are returned; each task here is new, so it has just this one
        // listener.
        messages.clear();
        task.addListener(new ServerTaskListener() {
            @Override
            public void updateMsg(ServerTask eventTask, int code, String msg) {
                messages.add(code + ":" + msg.trim());
            }

            @Override
            public void finish(ServerTask eventTask) {
            }
        });
        // Blocks this thread until every selected server is done.
        task.run();
        // A copy, since the next run clears messages.
        return new ArrayList<>(messages);
    }

    // Brings the build into the games' folders as the tasks do, so the files belong to the servers'
    // user.
    void install(String... games) {
        run(new UploadTask(), games);
        run(new DecompressTask(), games);
    }

    static void delete(Path path) throws IOException {
        if(Files.exists(path)) {
            try(Stream<Path> files = Files.walk(path)) {
                // Reverse order visits files before their folders, so each folder is empty when
                // deleted.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }

    // Waits up to 20 seconds for the game on the port to be up, or down.
    static boolean answers(int port, boolean up) throws Exception {
        return Fx.waitFor(() -> {
            try(Socket socket = new Socket("127.0.0.1", port)) {
                return up;
            } catch(IOException e) {
                return !up;
            }
        });
    }

    static String localMD5(List<String> out) {
        // substring(8) drops the 8 characters of 0:本地MD5:, leaving the hash.
        return out.stream().filter(msg -> msg.startsWith("0:本地MD5:")).findFirst().orElseThrow().substring(8);
    }

    @Test
    void stopEndsTickedGames() throws Exception {
        install("s1");
        run(new StartTask(), "s1");
        assertTrue(answers(17001, true));

        run(new StopTask(), "s1");
        assertTrue(answers(17001, false));
    }

    @Test
    void startStartsTickedGamesOnly() throws Exception {
        install("s2", "s3");
        run(new StartTask(), "s2");
        assertTrue(answers(17002, true));
        // s3 is installed but not ticked, so its start.sh never runs.
        assertTrue(answers(17003, false));
    }

    @Test
    void restartStopsAndStartsTickedGames() throws Exception {
        install("s1");
        run(new StartTask(), "s1");
        // A restart gives the game a new process, so the pid file must change.
        String pid = Files.readString(Path.of(SERVER1 + "s1/pid"));

        List<String> out = run(new RestartTask(), "s1");
        // Exactly one line from stop.sh and one from start.sh, both normal output, and nothing on
        // stderr.
        assertEquals(List.of("0:127.0.0.1>s1 已停止", "0:127.0.0.1>s1 已启动, 端口 17001"), out);
        assertNotEquals(pid, Files.readString(Path.of(SERVER1 + "s1/pid")));
        assertTrue(answers(17001, true));
    }

    @Test
    void syncBringsTheZipToTickedServersOnly() throws Exception {
        Files.deleteIfExists(Path.of(SERVER1 + "socket.zip"));
        Files.deleteIfExists(Path.of(SERVER2 + "socket.zip"));
        List<String> out = run(new UploadTask(), "s1");
        // server1's copy hashes like the locally packed zip; server2 gets none since s2 isn't
        // ticked.
        assertEquals(localMD5(out), Util.getFileMD5(new File(SERVER1 + "socket.zip")));
        assertFalse(new File(SERVER2 + "socket.zip").exists());
    }

    @Test
    void syncUploadsOnlyWhenTheRelayHoldsAnotherZip() throws Exception {
        run(new UploadTask(), "s1");
        // The relay already holds a zip with the same hash, so the second run prints no 开始上传.
        assertFalse(run(new UploadTask(), "s1").toString().contains("开始上传"));

        // Other content gives the relay's zip another hash, so the next run uploads again and the
        // relay ends up with the local zip.
        Files.writeString(Path.of(ServerManager.uploadSocketPath), "另一个版本");
        List<String> out = run(new UploadTask(), "s1");
        assertTrue(out.toString().contains("开始上传"));
        assertEquals(localMD5(out), Util.getFileMD5(new File(ServerManager.uploadSocketPath)));
    }

    @Test
    void syncFailsWhenSocketFolderCannotBePacked(@TempDir Path dir) throws Exception {
        System.setProperty("user.dir", dir.toString());
        // With no socket/ in the working folder, the task reports the missing path with code 1 and
        // run throws.
        assertThrows(RuntimeException.class, () -> run(new UploadTask(), "s1"));
        assertEquals(List.of("1:path '" + dir + "/socket/' not exists!"), messages);

        // A link whose file is gone can't be packed, and nothing is uploaded.
        Files.createSymbolicLink(Files.createDirectories(dir.resolve("socket")).resolve("gone.log"), dir.resolve("gone"));
        assertThrows(RuntimeException.class, () -> run(new UploadTask(), "s1"));
        assertTrue(messages.get(messages.size() - 1).startsWith("1:打包失败:"));
    }

    @Test
    void syncAndDecompressReachAServerFolderWithASpace() throws Exception {
        // A server folder with a space in its name, owned by deploy, the SSH user, so upload and
        // unzip can write into it.
        Path game = Path.of("/home/deploy/server 3/s4");
        delete(game.getParent());
        Files.createDirectories(game);
        UserPrincipal deploy = game.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("deploy");
        Files.setOwner(game.getParent(), deploy);
        Files.setOwner(game, deploy);
        Server spaced = new Gson().fromJson("{name:'server3',host:'127.0.0.1',port:2222,user:'deploy',pass:'deploy',local:'127.0.0.1',"
                + "copyPath:'" + game.getParent() + "/',gamesList:[{name:'s4',address:'127.0.0.1:17004'}]}", Server.class);
        ServerManager.topServerModels.add(Fx.call(() -> new TopServerModel(spaced)));

        install("s4");
        assertTrue(Files.exists(game.resolve("socket/start.sh")));
    }

    @Test
    void decompressUnpacksIntoTickedGames() throws Exception {
        run(new UploadTask(), "s2");
        // Both games' socket/ are removed, so only an unpack can bring one back.
        delete(Path.of(SERVER2 + "s2/socket"));
        delete(Path.of(SERVER2 + "s3/socket"));

        run(new DecompressTask(), "s2");
        assertEquals(Files.readString(STUBS.resolve("socket/start.sh")), Files.readString(Path.of(SERVER2 + "s2/socket/start.sh")));
        assertFalse(Files.exists(Path.of(SERVER2 + "s3/socket")));
    }

    @Test
    void deployUploadsUnpacksAndStartsTickedGames() throws Exception {
        // Without socket/ the stop step has nothing to run, so stop.sh appearing proves the
        // unpack.
        delete(Path.of(SERVER1 + "s1/socket"));
        run(new DeployTask(), "s1");
        assertTrue(Files.exists(Path.of(SERVER1 + "s1/socket/stop.sh")));
        assertTrue(answers(17001, true));
    }

    @Test
    void unreachableServerIsReportedAndTheOthersGoOn() throws Exception {
        install("s1");
        Server down = new Gson().fromJson("{name:'down',host:'127.0.0.1',port:1,gamesList:[{name:'d1',address:'127.0.0.1:1'}]}", Server.class);
        // Put first, so its failure is the first message and s1 must still follow.
        ServerManager.topServerModels.add(0, Fx.call(() -> new TopServerModel(down)));

        List<String> out = run(new StartTask(), "d1", "s1");
        assertTrue(out.get(0).startsWith("1:127.0.0.1>"));
        assertTrue(answers(17001, true));
    }
}
