/*
 * Stand-in for the units' cameras (devices, e.g. https://cam.fleetcloud.example/101/front.jpg,
 * as fleet.json names them), which cannot be had here. It answers on the fleet server's stand-in
 * (same address and port, its own context) with a small JPEG made for each request: its colour
 * comes from the camera's path and a bar as long as the seconds of the request's minute is drawn
 * on it, so two cameras and two moments give two pictures.
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalTime;

import javax.imageio.ImageIO;

public class Cameras {

    static void handle(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(exchange.getRequestURI().getPath().hashCode() & 0xffffff));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect(10, 100, LocalTime.now().getSecond() * 140 / 59, 10);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream out = exchange.getResponseBody()) {
            jpeg.writeTo(out);
        }
    }
}
