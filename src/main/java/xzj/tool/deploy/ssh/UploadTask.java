/*
 * Packs the local socket folder into socket.zip, puts it on the default server over one SSH
 * session, and has that server copy it on to each selected target. beforeRun drives the flow: it
 * checks and zips the folder, opens the session, calls upload, and disconnects afterward. upload
 * compares MD5 sums to decide whether to send the file, using upFile and checkAck, and checks the
 * result. It then deletes the local archive and calls copy, which runs fscp.sh for the targets in
 * parallel over the same session. Most failures are reported through upMsgln and raised as
 * exceptions; failed onward copies are only reported.
 */
package xzj.tool.deploy.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import xzj.tool.deploy.TopServerModel;
import xzj.tool.deploy.conf.Server;
import xzj.tool.deploy.conf.ServerManager;
import xzj.tool.deploy.conf.Util;

public class UploadTask extends DecompressTask {

    /**
     * Paths are built by appending names straight onto this value, so it must end with a path
     * separator; for "/opt/app/" the folder is "/opt/app/socket/" and the archive
     * "/opt/app/socket.zip".
     */
    private String uploadPath = Util.getPwd();

    @Override
    public boolean beforeRun() {

        String socketPath = uploadPath + "socket/";
        File socketFolder = new File(socketPath);
        if (!socketFolder.exists()) {
            upMsgln(1, "path '" + socketPath + "' not exists!");
            throw new RuntimeException("path '" + socketPath + "' not exists!");
        }
        if (!socketFolder.isDirectory()) {
            upMsgln(1, "path '" + socketPath + "' isn't directory!");
            throw new RuntimeException("path '" + socketPath + "' isn't directory!");
        }
        String socketZipFilePath = uploadPath + "socket.zip";
        File socketZipFile = new File(socketZipFilePath);
        if (socketZipFile.exists()) {
            // An old archive is removed first so zip4j writes a new archive rather than adding
            // entries to the existing file.
            socketZipFile.delete();
        }

        try {
            upMsgln(0, "正在打包 " + socketZipFilePath);
            ZipFile zipFile = new ZipFile(socketZipFilePath);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // Hidden files inside the folder are left out of the archive, so they never reach the
            // servers.
            parameters.setReadHiddenFiles(false);
            zipFile.addFolder(socketPath, parameters);
            upMsgln(0, "打包完成.");
            upMsgln(0, "正在检查本地与远程的socket.zip版本...");
        } catch (ZipException e) {
            e.printStackTrace();
            // A missing or partial archive must not be uploaded and copied on.
            upMsgln(1, "打包失败:" + e.getMessage());
            throw new RuntimeException("打包失败:" + e.getMessage());
        }


        Server server = ServerManager.defaultServerModel.server;
        try {
            Session session = openSession(server);
            try {
                // upload also runs the onward copies, so the session must stay open until it
                // returns.
                upload(session, ServerManager.defaultServerModel, socketZipFile);
            } finally {
                // Also closes the channels that a failed upload left open.
                session.disconnect();
            }
            return true;
        } catch (JSchException e) {
            e.printStackTrace();
            upMsgln(1, server.host + ">" + e.getMessage());
            // Errors from opening the session or its channels are raised with the host name in
            // front.
            throw new RuntimeException(server.host + ">" + e.getMessage());
        }
    }

    private void upload(Session session, TopServerModel defaultServerModel, File socketZipFile) {

        try {
            boolean needUpload = false;
            String localMD5 = Util.getFileMD5(socketZipFile);
            upMsgln(0, "本地MD5:" + localMD5);
            // The grep matches any name containing socket.zip, so the check below requires the
            // trimmed output to be exactly that name; output "socket.zip\nsocket.zip.bak" fails
            // the test and forces a fresh upload.
            String cmd = "ls " + ServerManager.uploadSyncPath + "|grep socket.zip";
            ExecRs execRs = this.exec(session, defaultServerModel, cmd, false);
            if (execRs.msg == null || !"socket.zip".equals(execRs.msg.trim())) {
                needUpload = true;
            } else {
                System.out.println(cmd + ">" + execRs.msg);
                // This reads uploadSocketPath while the listing and scp use uploadSyncPath, so the
                // code relies on uploadSocketPath naming socket.zip inside that folder.
                execRs = this.exec(session, defaultServerModel, "md5sum " + ServerManager.uploadSocketPath, false);
                System.out.println("获取远程MD5:" + execRs.msg);
                if (execRs.msg == null) {
                    upMsgln(1, "失败!");
                    throw new RuntimeException("获取远程MD5失败");
                }
                // md5sum prints the hash, spaces, then the path, so the first piece of the split
                // is the hash; "ab12...  /x/socket.zip" yields "ab12...".
                String[] arr = execRs.msg.split(" ");
                if (arr.length == 0) {
                    upMsgln(1, "失败!");
                    throw new RuntimeException("获取远程MD5失败");
                }
                String remoteMD5 = arr[0];
                upMsgln(0, "远程MD5:" + remoteMD5);
                if (!localMD5.equals(remoteMD5)) {
                    this.exec(session, defaultServerModel, "rm -f " + ServerManager.uploadSocketPath);
                    needUpload = true;
                }
            }
            if (needUpload) {
                upMsgln(0, "开始上传 '" + socketZipFile.getAbsolutePath() + "' 到 " + defaultServerModel.server.host + ":" + ServerManager.uploadSyncPath);
                this.upFile(session, socketZipFile, ServerManager.uploadSyncPath);
                upMsgln(0, "上传完成");
                upMsgln(0, "开始验证远程文件...");
                // The hash is read again after sending, so a transfer that ended without error but
                // wrote different bytes is still caught.
                execRs = this.exec(session, defaultServerModel, "md5sum " + ServerManager.uploadSocketPath, false);
                System.out.println(">>获取远程MD5:" + execRs.msg);
                if (execRs.msg == null) {
                    upMsgln(1, "失败!");
                    throw new RuntimeException("获取远程MD5失败");
                }
                String[] arr = execRs.msg.split(" ");
                if (arr.length == 0) {
                    upMsgln(1, "失败!");
                    throw new RuntimeException("获取远程MD5失败:" + execRs.msg);
                }
                String remoteMD5 = arr[0];
                upMsgln(0, "远程MD5:" + remoteMD5);
                if (!localMD5.equals(remoteMD5)) {
                    upMsgln(1, "上传失败,远程文件与本地文件不一致!");
                    // Error is not an Exception, so it passes the catch below unwrapped and leaves
                    // beforeRun as an Error once the session is closed.
                    throw new Error("上传失败,远程文件与本地文件不一致!");
                }
            }
            // The local archive is removed only once the remote copy is known to match;
            // deleteOnExit retries at JVM exit if the delete fails. An earlier exception leaves
            // the archive on disk, and beforeRun deletes it before the next packing.
            socketZipFile.delete();
            socketZipFile.deleteOnExit();
            copy(session, defaultServerModel);
        } catch (Exception e) {
            e.printStackTrace();
            // The cause is only printed; callers see just the generic message.
            throw new RuntimeException("异常!!!");
        }
    }

    @Override
    protected String[] getCommand(TopServerModel defaultServerModel) {
        return null;
    }

    private void copy(Session session, TopServerModel defaultServerModel) {
        int n = 0;
        // At most four onward copies run at once, and every task calls exec on the one session
        // passed in.
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        ExecutorCompletionService<Void> completionService = new ExecutorCompletionService<>(executorService);
        for (TopServerModel topServerModel : ServerManager.topServerModels) {
            // Unselected servers get no copy and are not counted.
            if (!topServerModel.isSelected()) {
                continue;
            }
            completionService.submit(() -> {
                // runs fscp.sh on the default server to copy the uploaded archive to the target server
                String cmd = quote(ServerManager.uploadPath + "fscp.sh") + " "
                        + quote(ServerManager.uploadSocketPath) + " "
                        + quote(topServerModel.server.local) + " " + topServerModel.server.port + " " + quote(topServerModel.server.user) + " " + quote(topServerModel.server.pass) + " " + quote(topServerModel.server.copyPath);
                // The target receives the file from the default server, not from this machine; an
                // exception here fails only this task's future, which the wait loop below reports.
                this.exec(session, defaultServerModel, cmd);
            }, null);
            // n matches the number of submitted tasks, so the loop below takes exactly that many
            // results; with none selected it waits for nothing.
            n++;
        }
        // Waits for every submitted copy; a copy that threw is reported and the others still
        // finish.
        for (int i = 0; i < n; i++) {
            try {
                completionService.take().get();
            } catch (Exception e) {
                e.printStackTrace();
                upMsgln(1, "复制失败:" + e.getMessage());
            }
        }
        // Every task has finished by this point, so shutdownNow only releases the pool threads.
        executorService.shutdownNow();
    }

    private void upFile(Session session, File localFile, String remotePath) throws Exception {
        FileInputStream fis = null;
        // -t starts the remote scp as a receiver writing into remotePath and -C compresses the
        // stream; the steps below follow its protocol of header, data and a zero byte, each
        // answered by a status byte.
        String command = "scp -Cp -t " + remotePath;
        Channel channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(command);
        OutputStream out = channel.getOutputStream();
        InputStream in = channel.getInputStream();
        channel.connect();
        // Any status but 0 here, including -1 for a closed stream, aborts before anything is sent.
        if (checkAck(in) != 0) {
            throw new RuntimeException();
        }
        String localPath = localFile.getPath();
        String fileName = localFile.getName();
        long fileSize = localFile.length();
        // For a 2048-byte socket.zip this header is "C0644 2048 socket.zip\n": file mode 0644, the
        // exact byte count, then the name the receiver creates.
        command = "C0644 " + fileSize + " " + fileName + "\n";
        out.write(command.getBytes());
        out.flush();
        // The return value is ignored, but a status of 1 or 2 still throws inside checkAck.
        checkAck(in);
        fis = new FileInputStream(localPath);
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int len = fis.read(buf, 0, buf.length);
                // read returns -1 at end of file, ending the loop once all fileSize bytes are
                // written.
                if (len <= 0)
                    break;
                out.write(buf, 0, len);
            }
        } finally {
            fis.close();
        }
        fis = null;
        // send '\0'
        buf[0] = 0;
        out.write(buf, 0, 1);
        out.flush();
        // This last status confirms that the receiver took the whole file before the channel is
        // closed.
        checkAck(in);
        out.close();
        channel.disconnect();
    }

    /**
     * Reads one scp status byte; for 1 and 2 the rest of the line up to '\n', or to the end of the
     * stream, is the message carried by the exception.
     */
    static int checkAck(InputStream in) throws Exception {
        int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) return b;
        // -1 means the stream ended without a status and is returned as is for the caller to
        // judge.
        if (b == -1) return b;

        if (b == 1 || b == 2) {
            StringBuffer sb = new StringBuffer();
            int c;
            do {
                c = in.read();
                sb.append((char) c);
            } while (c != '\n' && c != -1);
            if (b == 1) { // error
                throw new RuntimeException(sb.toString());
            }
            if (b == 2) { // fatal error
                throw new RuntimeException(sb.toString());
            }
        }
        // Bytes other than 0, 1 and 2 are returned unchanged without reading further.
        return b;
    }
}
