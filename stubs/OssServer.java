// 阿里云 OSS 的替身服务器(stand-in),并非真正的 OSS,仅供本机的测试与示例使用.
// PUT 按请求路径保存请求体,以其 MD5 作为 ETag 应答 200; GET 返回保存的内容,没有则 404; 不校验签名.
// 单独运行: java stubs/OssServer.java <port>,再以 -Doss.endpoint=http://127.0.0.1:<port> 指向它.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer {

    /**
     * 在本机指定端口启动,端口为 0 时由系统分配
     *
     * @param port 端口
     * @return 已启动的服务器
     */
    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> objects = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] body = read(exchange.getRequestBody());
                objects.put(path, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(path)) {
                byte[] body = objects.get(path);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream outputStream = exchange.getResponseBody()) {
                    outputStream.write(body);
                }
            } else {
                // Any other method, such as DELETE or HEAD, and a GET of an unknown path all get
                // an empty 404 in this stub. Real OSS deletes objects on DELETE, answers HEAD with
                // object metadata, and returns an XML error body for a missing key.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static byte[] read(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) > 0) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    private static String md5(byte[] body) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
