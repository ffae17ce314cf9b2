// Stand-in for the app's update server (R.string.update_url), which can't be had here: a plain HTTP server on
// loopback serving the files of the folder it is given, i.e. the update description (JSON: latestVersion, url,
// releaseNotes, status, message, title, endTask) and the update file its url names. Run it beside the app with
// java -cp target/classes standin.UpdateServer <port> <folder>, or start it in-process.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
            if (file.isFile()) Files.copy(file.toPath(), exchange.getResponseBody());
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}
