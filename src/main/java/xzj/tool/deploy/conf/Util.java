package xzj.tool.deploy.conf;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Util {

    public static final Logger RUN_LOG = fileLogger("run");

    public static final Logger ERR_LOG = fileLogger("err");

    /**
     * The folder the program was started from, ending with a separator.
     */
    public static String getPwd() {
        return System.getProperty("user.dir") + File.separator;
    }

    /**
     * 32 lowercase hex digits, as md5sum prints them, so it compares with the remote hash.
     */
    public static String getFileMD5(File file) throws IOException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    // Appends to <name>.log in the working folder.
    private static Logger fileLogger(String name) {
        Logger logger = Logger.getLogger("xzj.tool.deploy." + name);
        try {
            FileHandler handler = new FileHandler(getPwd() + name + ".log", true);
            handler.setEncoding("UTF-8");
            handler.setFormatter(new SimpleFormatter());
            logger.addHandler(handler);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return logger;
    }
}
