/*
 * Sends one PNG image, re-encoded through an int array and GraphicsIO.getBytes, to port 65432 on
 * this machine expecting a response. It then reads one text line from the same client socket and
 * prints it. Any exception is printed and the connection may stay open.
 */
package obraro.test;

import obraro.drawing.GraphicsIO;
import obraro.io.net.SocketManager;
import obraro.tool.TextBox;
import obraro.tool.visualization.DataVisualizer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SocketClientTestTeknofest {

    public static TextBox messageText = new TextBox();

    public static void main(String args[]) throws IOException, InterruptedException {
        SocketManager sm = new SocketManager("127.0.0.1", 65432);
        try {
            BufferedImage image = GraphicsIO.readBufferedImage("C:\\Users\\user\\Desktop\\object-detection-deep-learning\\images\\16.png");

            DataVisualizer.showImage(image);
            int[][] img = GraphicsIO.convertToIntegerArray(image);
            // The int-array round trip produces the image that getBytes serializes; the printed
            // length is the exact payload size sent.
            BufferedImage jpegImg = GraphicsIO.convertArrayToJPEGImage(img);
            byte[] data = GraphicsIO.getBytes(jpegImg);
            System.out.println(data.length);
            sm.sendData(data, true);
            
            // The reply is read as a single newline-terminated line from the still-open client
            // socket, so a reply without a newline blocks until the peer closes.
            BufferedReader br = new BufferedReader(new InputStreamReader(sm.clientSocket.getInputStream()));
            System.out.println(br.readLine());
            // Twenty-one class names, with index 0 being the background label.
            String[] classes = new String[] {
                    "Arkaplan", "Ucak", "Bisiklet", "Kus", "Tekne", "Şişe", "Otobus",
                    "Arac", "Kedi", "Sandalye", "Inek", "Masa", "Kopek", "At", "Motorsiklet",
                    "Insan", "Saksi Bitkisi", "Koyun", "Kanepe", "Tren", "Televizyon"
            };

            sm.closeConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
