package vn.com.velvaro.pwa;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.CvType;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Draws test photos: a light printed ticket on a dark table, or the table alone. */
final class TicketImages {
    private TicketImages() {}

    /** A slightly tilted ticket, top-left, top-right, bottom-right, bottom-left, in a 640x480 frame. */
    static final Point[] CORNERS = {new Point(200, 90), new Point(450, 110), new Point(430, 400), new Point(185, 385)};

    static Mat ticket(int width, int height, Point[] corners) {
        if (!NativeTicketDetector.initialize()) throw new IllegalStateException("OpenCV did not load");
        Mat image = new Mat(height, width, CvType.CV_8UC1, new Scalar(45));
        if (corners == null) return image;
        Imgproc.fillConvexPoly(image, new MatOfPoint(corners), new Scalar(225));
        // Dark print: text rules across the ticket and two columns down it.
        for (double v = 0.15; v < 0.9; v += 0.1) {
            Imgproc.line(image, at(corners, 0.12, v), at(corners, 0.88, v), new Scalar(30), 3);
        }
        for (double u : new double[]{0.3, 0.7}) {
            Imgproc.line(image, at(corners, u, 0.12), at(corners, u, 0.88), new Scalar(30), 3);
        }
        return image;
    }

    static byte[] jpeg(Mat image) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".jpg", image, bytes);
        return bytes.toArray();
    }

    /** The point at (u, v) across and down the quad. */
    private static Point at(Point[] p, double u, double v) {
        double topX = p[0].x + (p[1].x - p[0].x) * u, topY = p[0].y + (p[1].y - p[0].y) * u;
        double bottomX = p[3].x + (p[2].x - p[3].x) * u, bottomY = p[3].y + (p[2].y - p[3].y) * u;
        return new Point(topX + (bottomX - topX) * v, topY + (bottomY - topY) * v);
    }
}
