package xzj.tool.deploy.conf;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import xzj.tool.deploy.TopServerModel;

/**
 * The servers of servers.json in the working folder, as tree models.
 */
public class ServerManager {

    public static List<TopServerModel> topServerModels = new ArrayList<>();

    // The relay server that receives the upload and copies it on with fscp.sh.
    public static TopServerModel defaultServerModel;

    // Folder of fscp.sh on the default server.
    public static String uploadPath;

    // Folder the zip is uploaded to on the default server.
    public static String uploadSyncPath;

    public static String uploadSocketPath;

    public static void loadServers() throws IOException {
        Gson gson = new Gson();
        JsonObject conf;
        try(Reader reader = new FileReader(Util.getPwd() + "servers.json", StandardCharsets.UTF_8)) {
            conf = gson.fromJson(reader, JsonObject.class);
        }
        uploadPath = conf.get("uploadPath").getAsString();
        uploadSyncPath = conf.get("uploadSyncPath").getAsString();
        uploadSocketPath = uploadSyncPath + "socket.zip";
        defaultServerModel = new TopServerModel(gson.fromJson(conf.get("defaultServer"), Server.class));

        List<Server> servers = gson.fromJson(conf.get("servers"), new TypeToken<List<Server>>() {}.getType());
        topServerModels = new ArrayList<>();
        servers.forEach(server -> topServerModels.add(new TopServerModel(server)));
    }
}
