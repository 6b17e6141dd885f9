// Stand-in for the log server that the SDK reports errors to: it answers the POST on /rpc/1.3.0/l
// on 127.0.0.1 and prints each JSON body it receives on a line of its own.
// Run as: java stubs/LogServer.java PORT

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LogServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/rpc/1.3.0/l", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body);
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("LogServer listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }
}
