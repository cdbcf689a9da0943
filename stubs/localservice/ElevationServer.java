// Stand-in for the web elevation service at www.datasciencetoolkit.org, which can't be reached
// here: a local HTTP server on port 80 that answers
// GET /coordinates2statistics/LAT,LON?statistics=elevation with
// [{"statistics":{"elevation":{"value":N}}}], N interpolated over elevation-grid.txt beside it.
// The hosts file beside it sends the service's host name here.
package localservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class ElevationServer {
    static final String GRID = "stubs/localservice/elevation-grid.txt";

    static HttpServer server;

    final double south;
    final double west;
    final double step;
    final double[][] rows;

    ElevationServer(List<String> lines) {
        List<double[]> values = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] fields = line.trim().split("\\s+");
                double[] row = new double[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = Double.parseDouble(fields[i]);
                }
                values.add(row);
            }
        }
        south = values.get(0)[0];
        west = values.get(0)[1];
        step = values.get(0)[2];
        rows = values.subList(1, values.size()).toArray(new double[0][]);
    }

    /** Bilinear interpolation between the four grid points around the position, clamped to the grid. */
    double elevation(double latitude, double longitude) {
        // A position outside the grid takes the value at the nearest grid edge, so distant
        // coordinates still get a 200 answer, whereas the web service it stands in for reports the
        // elevation of the actual place.
        double y = Math.max(0, Math.min(rows.length - 1, (latitude - south) / step));
        double x = Math.max(0, Math.min(rows[0].length - 1, (longitude - west) / step));
        int row = Math.min((int) y, rows.length - 2);
        int column = Math.min((int) x, rows[0].length - 2);
        double dy = y - row;
        double dx = x - column;
        return (rows[row][column] * (1 - dx) + rows[row][column + 1] * dx) * (1 - dy)
                + (rows[row + 1][column] * (1 - dx) + rows[row + 1][column + 1] * dx) * dy;
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] position = path.substring(path.lastIndexOf('/') + 1).split(",");
        int status = 200;
        String body;
        try {
            long value = Math.round(elevation(Double.parseDouble(position[0]), Double.parseDouble(position[1])));
            body = "[{\"statistics\":{\"elevation\":{\"value\":" + value + "}}}]";
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"expected /coordinates2statistics/LAT,LON\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        ElevationServer service = new ElevationServer(Files.readAllLines(Paths.get(GRID)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/coordinates2statistics/", service::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
