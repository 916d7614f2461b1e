/*
 * Finds the four corners of a ticket-like quadrilateral in an 8-bit grayscale OpenCV image, and
 * can turn a bitmap into a flattened, contrast-stretched crop of that ticket. detect runs page on
 * the whole image and, when a frame rectangle is given and the global corners fall outside it,
 * runs it again on a padded crop around that frame; both runs share one Budget. page calls frame
 * on its input and, when that result is missing or weak, on up to two centred crops. frame scales
 * the image down, thresholds it at several levels, fits quadrilaterals to connected components and
 * keeps only those that pass the geometry, fill, frame-contact and edge-contrast tests. prepare
 * converts a Bitmap to gray, calls detect, and then either perspective-warps the found
 * quadrilateral or only downsizes the whole image. When the static pixelTrace list is non-null,
 * frame, edges and printed append diagnostic lines to it.
 */
package vn.com.velvaro.pwa;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCV contour detector that finds the four corners of a printed ticket in a grayscale image.
 */
public final class NativeTicketDetector {
    private NativeTicketDetector() {}

    /**
     * Reason for a result with no corners; detect and prepare also use it for unusable input and
     * for caught failures.
     */
    private static final String NO_CORNERS = "Chưa nhận đủ bốn góc phiếu.";
    /**
     * Reason carried by every ambiguous result, that is, by each result where several competing
     * regions were found.
     */
    private static final String MANY = "Có nhiều vùng giống phiếu; đưa một phiếu vào giữa khung.";
    /**
     * Longest side, in pixels, that frame works at; larger inputs are scaled down, and smaller
     * ones are never scaled up because the scale is capped at 1.
     */
    private static final int WORK_EDGE = 960;
    /**
     * Cap on the longest side of the image prepare produces; for example, an undetected 4000x3000
     * image is resized by 0.64 to 2560x1920.
     */
    private static final int OUTPUT_EDGE = 2560;
    /**
     * Volatile so that the unlocked first check in initialize sees a value set by another thread.
     */
    private static volatile boolean initialized;

    /**
     * Plain shared static with no locking; tracing is on while it holds a list and off while it is
     * null.
     */
    static List<String> pixelTrace;
    // Relative positions along each edge where a light paper border is looked for.
    private static final double[] EDGE_SAMPLES = {0.04, 0.09, 0.188888889, 0.277777778, 0.366666667, 0.455555556, 0.544444444, 0.633333333, 0.722222222, 0.811111111, 0.91, 0.96};

    public static final class Result {
        /**
         * Either empty, meaning nothing was detected, or four points ordered from the corner with
         * the smallest x+y, as produced by quad.
         */
        public final Point[] corners;
        /**
         * Quadrilateral area divided by its component's hull area, capped at 1; 0 for results with
         * no corners.
         */
        public final double confidence;
        public final String reason;
        public final boolean ambiguous;
        /**
         * Copies the points so that later changes to the caller's array or points do not reach
         * this result.
         */
        private Result(Point[] p, double c, String r, boolean a) { corners = copy(p); confidence = c; reason = r; ambiguous = a; }
        public boolean detected() { return corners.length == 4; }
    }

    public static final class Prepared {
        public final Bitmap bitmap;
        /**
         * True only when detect found four corners and the bitmap holds the warped ticket;
         * otherwise the bitmap is the whole image or the source itself.
         */
        public final boolean cropped;
        public final String reason;
        private Prepared(Bitmap b, boolean c, String r) { bitmap = b; cropped = c; reason = r; }
    }

    /**
     * Double-checked locking: the fast path skips the lock once loading has succeeded. A failed or
     * throwing load leaves initialized false, so the next call tries again.
     */
    public static boolean initialize() {
        if (initialized) return true;
        synchronized (NativeTicketDetector.class) {
            if (!initialized) try { initialized = OpenCVLoader.initLocal(); } catch (RuntimeException | LinkageError error) { return false; }
            return initialized;
        }
    }

    /**
     * Shared by every page call within one detect, so at most two centred crops are tried per
     * detect in total; if the global pass uses both, the local pass tries none.
     */
    private static final class Budget { int regions = 2; }
    private static Result none(String reason) { return new Result(new Point[0], 0d, reason, false); }
    private static Result ambiguous() { return new Result(new Point[0], 0d, MANY, true); }

    /**
     * The frame rectangle is optional; null, empty or fully outside bounds clips to null, and only
     * the global result is used. A local result wins when it lies within the frame or is
     * ambiguous. Any runtime, linkage or memory error becomes a plain not-detected result.
     */
    public static Result detect(Mat gray, Rect frame) {
        if (!initialize()) return none("Chưa khởi tạo được bộ nhận diện trên thiết bị.");
        if (gray == null || gray.empty() || gray.type() != CvType.CV_8UC1) return none(NO_CORNERS);
        try {
            Budget budget = new Budget();
            Rect clipped = bounded(frame, gray.cols(), gray.rows());
            Result global = page(gray, budget);
            if (clipped != null && !inside(global, clipped)) {
                // Padding is 3% of the longer image side, at least 2 pixels; a 1920x1080 image
                // gets ceil(57.6) = 58.
                int margin = Math.max(2, (int) Math.ceil(Math.max(gray.cols(), gray.rows()) * 0.03));
                // The padded rectangle is clipped again so that submat never reaches past the
                // image.
                Rect region = bounded(new Rect(clipped.x - margin, clipped.y - margin, clipped.width + margin * 2, clipped.height + margin * 2), gray.cols(), gray.rows());
                Result local;
                Mat crop = gray.submat(region);
                // Corners are found in crop coordinates and shifted back by the crop origin; the
                // crop is released even if page throws.
                try { local = translate(page(crop, budget), region.x, region.y, 1d, 1d); } finally { crop.release(); }
                if (inside(local, clipped) || local.ambiguous) return local;
                // A ticket exists but does not sit inside the requested frame, so corners are
                // withheld and a hint reason is returned instead.
                if (global.detected()) return none("Đưa đủ bốn góc phiếu vào khung.");
            }
            return global;
        } catch (RuntimeException | LinkageError | OutOfMemoryError error) { return none(NO_CORNERS); }
    }

    /**
     * Ambiguity from any frame call is returned at once. When several crop candidates survive, or
     * a crop candidate conflicts with the first result, the outcome is ambiguous.
     */
    private static Result page(Mat frame, Budget budget) {
        Result first = frame(frame);
        if (first.ambiguous) return first;
        // Weak means confidence below 0.985 and coverage under 12% of the input; on a 1000x1000
        // input, a quad of 100000 px² with confidence 0.97 counts as weak.
        boolean weak = first.detected() && first.confidence < 0.985 && area(first.corners) / ((double) frame.cols() * frame.rows()) < 0.12;
        if (first.detected() && !weak) return first;
        List<Result> local = new ArrayList<>();
        // Two centred crops: 40% wide by 65% tall, then 65% wide by 40% tall.
        double[][] scales = {{0.4,0.65},{0.65,0.4}};
        for (double[] scale : scales) {
            // Post-decrement: the budget is checked first and then spent, so a crop runs only
            // while at least one region remains.
            if (budget.regions-- <= 0) break;
            int width=Math.max(1,(int)Math.round(frame.cols()*scale[0]));
            int height=Math.max(1,(int)Math.round(frame.rows()*scale[1]));
            Rect region=new Rect((frame.cols()-width)/2,(frame.rows()-height)/2,width,height);
            Mat crop=frame.submat(region);
            Result candidate;
            try {
                Result raw=frame(crop);
                if (raw.ambiguous) return raw;
                if (!raw.detected()) continue;
                Point[] p=raw.corners;double coverage=area(p)/((double)frame.cols()*frame.rows());
                double top=distance(p[0],p[1]),bottom=distance(p[3],p[2]),left=distance(p[0],p[3]),right=distance(p[1],p[2]);
                double across=(top+bottom)/2,down=(left+right)/2;
                double aspect=Math.max(across/down,down/across),skew=Math.max(Math.max(top/bottom,bottom/top),Math.max(left/right,right/left));
                // A crop candidate must cover 1.8% to under 12% of the whole input, have an aspect
                // of at most 2.5, and hold printed strokes. It must not be both near-square
                // (aspect below 1.16) and barely skewed (opposite-side ratio below 1.25).
                if(coverage<0.018||coverage>=0.12||(aspect<1.16&&skew<1.25)||aspect>2.5||!printed(crop,p))continue;
                candidate=translate(raw,region.x,region.y,1d,1d);
            } finally { crop.release(); }
            // Candidates with any corner within about 2 pixels of the input's border are dropped.
            boolean nearBorder=false;for(Point p:candidate.corners)if(p.x<=1||p.y<=1||p.x>=frame.cols()-2||p.y>=frame.rows()-2)nearBorder=true;
            if(nearBorder)continue;
            // Duplicate tolerance is 1.5% of the shorter input side, at least 3 pixels; for
            // example, 15 on a 1000-pixel side.
            boolean duplicate=false;for(Result other:local)if(equivalent(other.corners,candidate.corners,Math.max(3,Math.min(frame.cols(),frame.rows())*0.015)))duplicate=true;
            if(!duplicate)local.add(candidate);
        }
        if(local.size()>1)return ambiguous();
        if(local.isEmpty())return first;
        Result secondary=local.get(0);
        if(first.detected()){
            double tolerance=Math.max(3,Math.min(frame.cols(),frame.rows())*0.025);
            // The same quadrilateral seen twice keeps the crop result only if its confidence is
            // strictly higher by more than 0.0001; otherwise the first result is kept.
            if(equivalent(first.corners,secondary.corners,tolerance))return secondary.confidence>first.confidence+0.0001?secondary:first;
            // If one quadrilateral nests inside the other within 3 pixels, the full-input result
            // wins; otherwise the two conflict and the answer is ambiguous.
            return contains(first.corners,secondary.corners,3)||contains(secondary.corners,first.corners,3)?first:ambiguous();
        }
        return secondary;
    }

    /**
     * score is area²/hullArea, so larger quads that fill their hull rank higher; confidence is
     * area/hullArea capped at 1.
     */
    private static final class Candidate { Point[] points; double score; double confidence; Candidate(Point[] p,double s,double c){points=copy(p);score=s;confidence=c;} }

    /**
     * All work happens on a copy resized to at most WORK_EDGE, and the winning corners are scaled
     * back to the input size at the end. Every Mat allocated here is released in the finally
     * block.
     */
    private static Result frame(Mat gray) {
        // For example, 1920x1080 gives a scale of 0.5 and a 960x540 working image.
        double scale = Math.min(1d, WORK_EDGE / (double) Math.max(gray.cols(), gray.rows()));
        Mat resized = new Mat(); Mat binary = new Mat(); Mat opened = new Mat(); Mat closed = new Mat(); Mat labels = new Mat(); Mat stats = new Mat(); Mat centroids = new Mat();
        int width = Math.max(1, (int) Math.round(gray.cols() * scale)), height = Math.max(1, (int) Math.round(gray.rows() * scale));
        // unit is 1 when the longest side is 640 px, and sizes the kernels and pixel margins in
        // proportion.
        double unit = Math.max(width, height) / 640.0;
        // With unit 1.5, the close kernel is round(3)*2+1 = 7 pixels square and the open kernel is
        // round(4.5)*2+1 = 11.
        Mat closeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(Math.max(1,Math.round(2*unit))*2+1, Math.max(1,Math.round(2*unit))*2+1));
        Mat openKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(Math.max(1,Math.round(3*unit))*2+1, Math.max(1,Math.round(3*unit))*2+1));
        try {
            // The border band is 4% of the shorter side, at least 2 pixels; for 960x540 that is
            // round(21.6) = 22.
            Imgproc.resize(gray, resized, new Size(width, height), 0, 0, Imgproc.INTER_AREA); int pixels = width * height; int marginPixels = Math.max(2, (int) Math.round(Math.min(width, height) * 0.04));
            byte[] input = new byte[pixels]; resized.get(0, 0, input); int[] histogram = new int[256], border = new int[256]; int borderCount = 0, offset = 0;
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++, offset++) { int value = input[offset] & 0xff; histogram[value]++; if (x < marginPixels || y < marginPixels || x >= width - marginPixels || y >= height - marginPixels) { border[value]++; borderCount++; } }
            // white is the 98th-percentile brightness of the whole image; background is the median
            // of the border band.
            int white = quantile(histogram, pixels, 0.98), background = quantile(border, borderCount, 0.50); if(pixelTrace!=null) pixelTrace.add("frame="+width+"x"+height+" white="+white+" background="+background);
            // Less than 6 gray levels between paper and surroundings leaves nothing to separate.
            if (white - background < 6) return none(NO_CORNERS);
            // Five thresholds, each at least 35: two relative to white alone and three between
            // background and white. For white=220 and background=80 they are 121, 184.8, 115, 150
            // and 132.5.
            double[] thresholds = {Math.max(35, white*0.55), Math.max(35, white*0.84), Math.max(35, background+(white-background)*0.25), Math.max(35, background+(white-background)*0.50), Math.max(35, background+(white-background)*0.375)};
            // Components, and masks as a whole, need at least 4.5% of the working image's pixels.
            List<Candidate> candidates = new ArrayList<>(); List<byte[]> seen = new ArrayList<>(); double minimumArea = width*height*0.045;
            for (double threshold : thresholds) {
                // THRESH_BINARY keeps pixels strictly above its threshold, so ceil(t)-1 makes
                // every pixel at or above ceil(t) foreground.
                Imgproc.threshold(resized, binary, Math.ceil(threshold)-1, 255, Imgproc.THRESH_BINARY); byte[] mask = new byte[pixels]; binary.get(0,0,mask); int foreground=0,borderForeground=0; offset=0;
                for (int y=0;y<height;y++) for(int x=0;x<width;x++,offset++) if(mask[offset]!=0){foreground++; if(x<marginPixels||y<marginPixels||x>=width-marginPixels||y>=height-marginPixels)borderForeground++;}
                // A mask is skipped when it is too small or covers 90% or more of the border band.
                // A mask identical to an earlier threshold's mask is also skipped, so its
                // components are not fitted twice.
                if(foreground<minimumArea||borderForeground>=borderCount*0.9)continue;if(pixelTrace!=null)pixelTrace.add("threshold="+threshold+" foreground="+(foreground/(double)pixels));boolean duplicate=false;for(byte[] old:seen)if(Arrays.equals(old,mask))duplicate=true;if(duplicate)continue;seen.add(mask);
                // Close small gaps first, then open with the larger kernel to cut thin bridges between regions.
                Imgproc.morphologyEx(binary, closed, Imgproc.MORPH_CLOSE, closeKernel); Imgproc.morphologyEx(closed, opened, Imgproc.MORPH_OPEN, openKernel);
                // Each stats row holds 5 ints: left, top, width, height and pixel area. Label 0 is
                // the background, so the loop starts at 1.
                int components = Imgproc.connectedComponentsWithStats(opened, labels, stats, centroids, 4, CvType.CV_32S); int[] componentStats = new int[components*5]; stats.get(0,0,componentStats);
                for (int index=1;index<components;index++) {
                    // The labels are cut to the component's bounding box. The compare on the next
                    // line keeps only this label, because other components may overlap the box.
                    int base=index*5; if(componentStats[base+4]<minimumArea)continue; Rect bounds=new Rect(componentStats[base],componentStats[base+1],componentStats[base+2],componentStats[base+3]); Mat component=labels.submat(bounds); Mat componentMask=new Mat(); Mat hierarchy=new Mat(); List<MatOfPoint> contours=new ArrayList<>();
                    try {
                        Core.compare(component, new Scalar(index), componentMask, Core.CMP_EQ); Imgproc.findContours(componentMask, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE); if(contours.isEmpty())continue;
                        // The largest external contour is taken, and its points are shifted from
                        // box coordinates back to working-image coordinates.
                        MatOfPoint largest=Collections.max(contours, Comparator.comparingDouble(Imgproc::contourArea)); Point[] raw=largest.toArray(); for(Point p:raw){p.x+=bounds.x;p.y+=bounds.y;}
                        Point[] componentHull=convexHull(raw), corners=quad(componentHull); double cornerArea=area(corners), hullArea=area(componentHull); if(pixelTrace!=null)pixelTrace.add("component="+(componentStats[base+4]/(double)pixels)+" quad="+Arrays.toString(corners)+" coverage="+(cornerArea/pixels)+" fill="+(componentStats[base+4]/cornerArea)+" rectangle="+(cornerArea/hullArea));
                        // The quad must cover 7.5% to 98.5% of the image and at least 90% of its
                        // hull area. The component's pixels must fill at least 60% of the quad,
                        // and the hull must not run into the image frame.
                        if(corners.length!=4||cornerArea<width*height*0.075||cornerArea>width*height*0.985||hullArea<=0||cornerArea/hullArea<0.9||componentStats[base+4]/cornerArea<0.6||touchesFrame(componentHull,mask,width,height,unit))continue;
                        // The refined corners are tried first and the raw quad second. Each is
                        // re-checked for geometry, area, fill, frame contact and edge contrast,
                        // and the first that passes every test is kept.
                        if(!geometry(corners,width,height))continue; Point[] adjusted=refine(corners,mask,width,height,unit); if(pixelTrace!=null)pixelTrace.add("refined="+Arrays.toString(adjusted)); Point[] proven=null;for(Point[] option:new Point[][]{adjusted,corners})if(geometry(option,width,height)&&area(option)<=width*height*0.985&&componentStats[base+4]/area(option)>=0.6&&!touchesFrame(option,mask,width,height,unit)&&edges(option,mask,input,width,height,white,background,unit)){proven=option;break;} if(proven==null)continue; if(pixelTrace!=null)pixelTrace.add("proven="+Arrays.toString(proven));
                        // Equivalent candidates from different thresholds or components merge,
                        // keeping the higher score; the tolerance is max(3*unit, 2.5% of the
                        // shorter side).
                        double provenArea=area(proven); Candidate candidate=new Candidate(proven,provenArea*provenArea/hullArea,Math.min(1,provenArea/hullArea)); int found=-1;for(int c=0;c<candidates.size();c++)if(equivalent(candidates.get(c).points,proven,Math.max(unit*3,Math.min(width,height)*0.025))){found=c;break;} if(found<0)candidates.add(candidate); else if(candidate.score>candidates.get(found).score)candidates.set(found,candidate);
                    } finally { component.release(); componentMask.release(); hierarchy.release(); for(MatOfPoint point:contours)point.release(); }
                }
            }
            // Candidates are sorted by descending score. Any other candidate that neither contains
            // the best nor lies inside it, within 3*unit, makes the result ambiguous.
            if(candidates.isEmpty())return none(NO_CORNERS); candidates.sort((a,b)->Double.compare(b.score,a.score)); Candidate best=candidates.get(0); if(pixelTrace!=null)pixelTrace.add("best="+Arrays.toString(best.points)+" score="+best.score); for(int index=1;index<candidates.size();index++){Point[] p=candidates.get(index).points; if(!contains(best.points,p,unit*3)&&!contains(p,best.points,unit*3))return ambiguous();}
            // x and y are scaled back separately, because rounding the working size can give
            // slightly different factors per axis.
            Result result=new Result(best.points,best.confidence,"",false); return translate(result,0,0,gray.cols()/(double)width,gray.rows()/(double)height);
        } finally { resized.release(); binary.release(); opened.release(); closed.release(); labels.release(); stats.release(); centroids.release(); openKernel.release(); closeKernel.release(); }
    }

    /**
     * Requires a strictly convex quad turning the same way as the hull order, and a shortest side
     * of at least 7% of the longer image side. The longest side may be at most 5 times the
     * shortest, and every corner's angle sine must be at least 0.25 (about 14.5° to 165.5°).
     */
    private static boolean geometry(Point[] p,int width,int height){if(p.length!=4)return false;double[] side=lengths(p);double shortest=minimum(side),longest=maximum(side);if(shortest<Math.max(width,height)*0.07||longest/shortest>5)return false;for(int i=0;i<4;i++){if(cross(p[i],p[(i+1)%4],p[(i+2)%4])<=0)return false;Point a=p[(i+3)%4],b=p[i],c=p[(i+1)%4];double sine=Math.abs(cross(a,b,c))/(side[(i+3)%4]*side[i]);if(sine<0.25)return false;}return true;}
    // Moves each corner to the boundary pixel of the mask nearby that enlarges the quadrilateral most.
    private static Point[] refine(Point[] p,byte[] mask,int width,int height,double unit){Point[] best=copy(p);double radius=Math.min(12*Math.max(1,unit),Math.max(8*Math.max(1,unit),minimum(lengths(p))*0.05));for(int index=0;index<4;index++){Point winner=best[index];double bestArea=area(best);for(int y=Math.max(1,(int)Math.ceil(p[index].y-radius));y<=Math.min(height-2,Math.floor(p[index].y+radius));y++)for(int x=Math.max(1,(int)Math.ceil(p[index].x-radius));x<=Math.min(width-2,Math.floor(p[index].x+radius));x++){if(Math.hypot(x-p[index].x,y-p[index].y)>radius||at(mask,width,height,x,y)<=0||(at(mask,width,height,x-1,y)>0&&at(mask,width,height,x+1,y)>0&&at(mask,width,height,x,y-1)>0&&at(mask,width,height,x,y+1)>0))continue;Point[] candidate=best.clone();candidate[index]=new Point(x,y);boolean convex=true;for(int o=0;o<4;o++)if(cross(candidate[o],candidate[(o+1)%4],candidate[(o+2)%4])<=0)convex=false;double candidateArea=area(candidate);if(convex&&candidateArea>bestArea){winner=new Point(x,y);bestArea=candidateArea;}}best[index]=winner;}return best;}

    // Every edge needs dark background outside and a brighter foreground just inside at enough sample points.
    private static boolean edges(Point[] p,byte[] mask,byte[] gray,int width,int height,int white,int background,double unit){double[] side=lengths(p);double shortest=minimum(side),centerX=0,centerY=0;for(Point point:p){centerX+=point.x/4;centerY+=point.y/4;}double probe=Math.max(2*unit,Math.min(3*unit,shortest*.02)),safe=Math.max(4*unit,Math.min(8*unit,shortest*.05)),contrast=Math.max(6,Math.min(15,(white-background)*.12));for(int edge=0;edge<4;edge++){Point a=p[edge],b=p[(edge+1)%4];double nx=-(b.y-a.y)/side[edge],ny=(b.x-a.x)/side[edge];if((centerX-a.x)*nx+(centerY-a.y)*ny<0){nx=-nx;ny=-ny;}StringBuilder trace=pixelTrace==null?null:new StringBuilder();int central=0,near=0,far=0;for(double ratio:EDGE_SAMPLES){double px=a.x+(b.x-a.x)*ratio,py=a.y+(b.y-a.y)*ratio;double wall=Double.POSITIVE_INFINITY;if(nx>0)wall=px/nx;else if(nx<0)wall=(width-1-px)/-nx;if(ny>0)wall=Math.min(wall,py/ny);else if(ny<0)wall=Math.min(wall,(height-1-py)/-ny);wall=Math.min(safe,(wall-.5)/1.8);if(wall<1.25)continue;double ix=px-nx*wall,iy=py-ny*wall,fx=px-nx*wall*1.8,fy=py-ny*wall*1.8;if(at(mask,width,height,ix,iy)!=0||at(mask,width,height,fx,fy)!=0)continue;boolean lit=false;for(double depth:new double[]{1.25*unit,probe}){double outsideX=px+nx*depth,outsideY=py+ny*depth;if(at(mask,width,height,outsideX,outsideY)<=0)continue;int inner=Math.max(at(gray,width,height,ix,iy),at(gray,width,height,fx,fy));if(at(gray,width,height,outsideX,outsideY)-inner>=contrast)lit=true;}if(!lit)continue;if(ratio<.1)near++;else if(ratio>.9)far++;else central++;if(trace!=null)trace.append(ratio).append(',');}if(pixelTrace!=null)pixelTrace.add("edge="+edge+" central="+central+" near="+near+","+far+" observed="+trace);if(central<4||near<1||far<1)return false;}return true;}
    /**
     * A corner counts as touching when it lies within max(2, 5*unit) of an image side and the mask
     * is foreground at that side's edge pixel on the corner's row or column.
     */
    private static boolean touchesFrame(Point[] p,byte[] mask,int width,int height,double unit){double margin=Math.max(2,5*unit);for(Point point:p)if((point.x<=margin&&at(mask,width,height,0,point.y)>0)||(point.y<=margin&&at(mask,width,height,point.x,0)>0)||(point.x>=width-margin-1&&at(mask,width,height,width-1,point.y)>0)||(point.y>=height-margin-1&&at(mask,width,height,point.x,height-1)>0))return true;return false;}

    // Checks that the warped region holds printed strokes spread over the page.
    private static boolean printed(Mat gray, Point[] p){double[] side=lengths(p);double estimatedWidth=(side[0]+side[2])/2,estimatedHeight=(side[1]+side[3])/2;double scale=Math.min(1,512/Math.max(estimatedWidth,estimatedHeight));int width=Math.max(8,(int)Math.round(estimatedWidth*scale)),height=Math.max(8,(int)Math.round(estimatedHeight*scale));Mat warped=warp(gray,p,width,height);try{byte[] data=new byte[width*height];warped.get(0,0,data);int margin=Math.max(2,(int)Math.round(Math.min(width,height)*0.08)),count=0;int[] histogram=new int[256];for(int y=margin;y<height-margin;y++)for(int x=margin;x<width-margin;x++,count++)histogram[data[y*width+x]&255]++;if(count<80)return false;int white=quantile(histogram,count,0.85);for(int pass=0;pass<2;pass++){double threshold=Math.max(25,white*(pass==0?.68:.82));int minX=width,maxX=0,minY=height,maxY=0,ink=0;boolean[] columnBands=new boolean[8],rowBands=new boolean[8];boolean[] mask=new boolean[data.length];for(int y=margin;y<height-margin;y++)for(int x=margin;x<width-margin;x++)if((data[y*width+x]&255)<threshold){mask[y*width+x]=true;minX=Math.min(minX,x);maxX=Math.max(maxX,x);minY=Math.min(minY,y);maxY=Math.max(maxY,y);columnBands[Math.min(7,x*8/width)]=true;rowBands[Math.min(7,y*8/height)]=true;ink++;}if(pixelTrace!=null)pixelTrace.add("print="+width+"x"+height+" pass="+pass+" white="+white+" ink="+(ink/(double)count)+" bands="+countTrue(columnBands)+","+countTrue(rowBands));if(ink<Math.max(8,count*.002)||ink>count*.30||countTrue(columnBands)<3||countTrue(rowBands)<3||maxX-minX<width*.25||maxY-minY<height*.20)continue;int vertical=strokeBands(mask,width,height,false,pass!=0),horizontal=strokeBands(mask,width,height,true,pass!=0);if(pixelTrace!=null)pixelTrace.add("print-rules="+vertical+","+horizontal);if((pass==0&&(vertical>=2||horizontal>=2))||(pass!=0&&((vertical>=2&&horizontal>=1)||(vertical>=1&&horizontal>=2))))return true;}return false;}finally{warped.release();}}
    /**
     * Splits the major axis into 8 bands and counts the bands containing a dark run at least
     * max(12, 25% of the minor length) long. With horizontal true, each column is scanned down its
     * rows; otherwise each row is scanned across its columns. A run survives gaps of 1 light
     * pixel, or 2 when blurred. When blurred, a dark pixel counts only if the pixels 2 to 4 steps
     * away on both sides across the scan are light, so only thin lines qualify.
     */
    private static int strokeBands(boolean[] mask,int width,int height,boolean horizontal,boolean blurred){int majorCount=horizontal?width:height,minorCount=horizontal?height:width;double stroke=Math.max(12,minorCount*.25);boolean[] bands=new boolean[8];for(int major=0;major<majorCount;major++){int start=-1,run=0;for(int minor=0;minor<minorCount;minor++){boolean dark=mask[horizontal?minor*width+major:major*width+minor];if(dark&&blurred){int radius=Math.max(2,Math.min(4,majorCount/60));int leftMajor=major-radius,rightMajor=major+radius;if(leftMajor>=0&&rightMajor<majorCount){dark=!mask[horizontal?minor*width+leftMajor:leftMajor*width+minor]&&!mask[horizontal?minor*width+rightMajor:rightMajor*width+minor];}else dark=false;}if(dark){if(start<0)start=minor;if(minor-start+1>=stroke){bands[Math.min(7,major*8/majorCount)]=true;break;}run=0;}else if(start>=0&&++run>(blurred?2:1)){start=-1;run=0;}}}return countTrue(bands);}

    /**
     * Returns the source unchanged when it is null or recycled, or when OpenCV fails to load.
     * Without a detection, the whole gray image is downsized to OUTPUT_EDGE and
     * contrast-stretched. With one, the ticket is cropped, warped and stretched. Any caught error
     * returns the source with its own reason.
     */
    public static Prepared prepare(Bitmap source, Rect fallback) {
        if (source == null || source.isRecycled() || !initialize()) return new Prepared(source, false, NO_CORNERS);
        Mat gray = null, working = null, output = null;
        try {
            gray = grayBitmap(source); Result result = detect(gray, fallback);
            // Nothing is detected, so the full gray frame is only scaled down, never up, and keeps
            // the reason from detect.
            if (!result.detected()) { working = new Mat(); double downscale = Math.min(1d, OUTPUT_EDGE / (double) Math.max(gray.cols(), gray.rows())); Imgproc.resize(gray, working, new Size(Math.round(gray.cols()*downscale), Math.round(gray.rows()*downscale)), 0, 0, Imgproc.INTER_AREA); }
            else { int left=gray.cols()-1,top=gray.rows()-1,right=0,bottom=0; for(Point corner:result.corners){left=Math.min(left,(int)Math.floor(corner.x)-1);top=Math.min(top,(int)Math.floor(corner.y)-1);right=Math.max(right,(int)Math.ceil(corner.x)+2);bottom=Math.max(bottom,(int)Math.ceil(corner.y)+2);} Rect bounds = bounded(new Rect(left, top, right-left, bottom-top), gray.cols(), gray.rows()); Mat cropped = gray.submat(bounds); try { working = cropped.clone(); } finally { cropped.release(); } gray.release(); gray=null; double[] lengths=lengths(result.corners); double width=Math.max(lengths[0],lengths[2]), height=Math.max(lengths[1],lengths[3]); double prepareScale=Math.min(2d,OUTPUT_EDGE/Math.max(width,height)); Point[] points=copy(result.corners); for(Point point:points){point.x-=bounds.x;point.y-=bounds.y;}
                // Corners are rescaled by the ratio actually produced after rounding. working is
                // nulled before preScaled is released or aliased as output, so the finally block
                // releases each Mat only once.
                Mat preScaled=working; working=null; double resample=Math.min(1d,OUTPUT_EDGE/(double)Math.max(preScaled.cols(),preScaled.rows())); if(resample<1){output=new Mat();Imgproc.resize(preScaled,output,new Size(Math.round(preScaled.cols()*resample),Math.round(preScaled.rows()*resample)),0,0,Imgproc.INTER_AREA);double resampleX=output.cols()/(double)preScaled.cols(),resampleY=output.rows()/(double)preScaled.rows();for(Point point:points){point.x*=resampleX;point.y*=resampleY;}preScaled.release();}else output=preScaled;
                // Output size uses the longer of each pair of opposite sides times prepareScale,
                // which is capped at 2; sides of 800 and 500 give min(2, 3.2) = 2 and a 1600x1000
                // result.
                working=warp(output,points,Math.max(1,(int)Math.round(width*prepareScale)),Math.max(1,(int)Math.round(height*prepareScale))); }
            // The warped or downsized gray Mat is stretched in place and then copied into a new
            // ARGB bitmap.
            contrast(working); Bitmap bitmap=Bitmap.createBitmap(working.cols(),working.rows(),Bitmap.Config.ARGB_8888); Utils.matToBitmap(working,bitmap); return new Prepared(bitmap,result.detected(),result.detected()?"":result.reason);
        } catch (RuntimeException | LinkageError | OutOfMemoryError error) { return new Prepared(source, false, "Ch\u01b0a c\u1eaft \u0111\u01b0\u1ee3c \u1ea3nh; gi\u1eef \u1ea3nh g\u1ed1c \u0111\u1ec3 ch\u1ee5p l\u1ea1i ho\u1eb7c ki\u1ec3m tra."); }
        finally { if(gray!=null)gray.release(); if(working!=null)working.release(); if(output!=null)output.release(); }
    }

    /**
     * Converts the bitmap to gray one row at a time, using Rec. 709 luma weights in fixed point
     * with +5000 for rounding; alpha is ignored. White 255,255,255 gives (10000*255+5000)/10000 =
     * 255. On failure the Mat is released and the error is rethrown.
     */
    private static Mat grayBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight(); int[] row = new int[width]; Mat result = new Mat(height, width, CvType.CV_8UC1); try { byte[] gray = new byte[width]; for(int y=0;y<height;y++){bitmap.getPixels(row,0,width,0,y,width,1);for(int x=0;x<width;x++){int p=row[x];gray[x]=(byte)((2126*((p>>>16)&255)+7152*((p>>>8)&255)+722*(p&255)+5000)/10000);}result.put(y,0,gray);}return result; } catch(RuntimeException | OutOfMemoryError error){result.release();throw error;}
    }
    /**
     * high is the 99.5th percentile, at least 190. The gain is 1.55 when high exceeds 190, else
     * 1.12, and the offset maps high to 255. For high=220, the offset is 255-341 = -86, so 100
     * becomes 69, and values at or above high saturate at 255.
     */
    private static void contrast(Mat image){byte[] data=new byte[(int)image.total()];image.get(0,0,data);int[] histogram=new int[256];for(byte b:data)histogram[b&255]++;int high=Math.max(190,quantile(histogram,data.length,0.995));double gain=high>190?1.55:1.12;image.convertTo(image,CvType.CV_8U,gain,255-high*gain);}
    /**
     * Source points must be ordered top-left, top-right, bottom-right, bottom-left to match the
     * target rectangle. The caller owns the returned Mat.
     */
    private static Mat warp(Mat source,Point[] sourcePoints,int width,int height){MatOfPoint2f input=new MatOfPoint2f(sourcePoints);MatOfPoint2f output=new MatOfPoint2f(new Point(0,0),new Point(width-1,0),new Point(width-1,height-1),new Point(0,height-1));Mat transform=null,result=new Mat();try{transform=Imgproc.getPerspectiveTransform(input,output);Imgproc.warpPerspective(source,result,transform,new Size(width,height),Imgproc.INTER_LINEAR,Core.BORDER_REPLICATE,Scalar.all(255));return result;}catch(RuntimeException error){result.release();throw error;}finally{input.release();output.release();if(transform!=null)transform.release();}}

    /**
     * Returns the hull points themselves, not copies, and reverses them when their signed area is
     * negative, so the cross-product convexity checks elsewhere see one consistent turn direction.
     */
    private static Point[] convexHull(Point[] points){MatOfPoint mat=new MatOfPoint(points);MatOfInt indices=new MatOfInt();try{Imgproc.convexHull(mat,indices);int[] k=indices.toArray();Point[] result=new Point[k.length];for(int i=0;i<k.length;i++)result[i]=points[k[i]];if(signedArea(result)<0)Collections.reverse(Arrays.asList(result));return result;}finally{mat.release();indices.release();}}
    /**
     * Repeatedly removes the hull vertex with the smallest |cross| with its neighbours, the one
     * closest to a straight line, until four remain. Two passes then swap each corner for any hull
     * point that keeps the quad convex and enlarges it. The result is rotated to start at the
     * smallest x+y. Fewer than 4 hull points give an empty array.
     */
    private static Point[] quad(Point[] hullInput){if(hullInput.length<4)return new Point[0];List<Point> hull=new ArrayList<>(Arrays.asList(copy(hullInput)));while(hull.size()>4){int remove=-1;double least=Double.POSITIVE_INFINITY;for(int i=0;i<hull.size();i++){Point a=hull.get((i+hull.size()-1)%hull.size()),b=hull.get(i),c=hull.get((i+1)%hull.size());double deviation=Math.abs(cross(a,b,c));if(deviation<least){least=deviation;remove=i;}}hull.remove(remove);}Point[] result=hull.toArray(new Point[0]);for(int pass=0;pass<2;pass++)for(int corner=0;corner<4;corner++){double bestArea=area(result);Point best=result[corner];for(Point input:hullInput){Point[] candidate=result.clone();candidate[corner]=input;boolean convex=true;for(int i=0;i<4;i++)if(cross(candidate[i],candidate[(i+1)%4],candidate[(i+2)%4])<=0)convex=false;double candidateArea=area(candidate);if(convex&&candidateArea>bestArea){bestArea=candidateArea;best=input;}}result[corner]=best;}int start=0;for(int i=1;i<4;i++)if(result[i].x+result[i].y<result[start].x+result[start].y)start=i;Point[] ordered=new Point[4];for(int i=0;i<4;i++)ordered[i]=result[(i+start)%4];return ordered;}

    /**
     * Tries all four cyclic alignments. Four matched corners mean equivalent and fewer than three
     * mean not. With three, the areas must be within 85% of each other, and first is clipped
     * against second's edges (Sutherland–Hodgman). The overlap must then be at least 95% of the
     * smaller area and the intersection over union at least 0.9.
     */
    private static boolean equivalent(Point[] first,Point[] second,double tolerance){int matches=0;for(int offset=0;offset<4;offset++){int current=0;for(int i=0;i<4;i++)if(distance(first[i],second[(i+offset)%4])<=tolerance)current++;matches=Math.max(matches,current);}if(matches==4)return true;if(matches<3)return false;double firstArea=area(first),secondArea=area(second);if(Math.min(firstArea,secondArea)/Math.max(firstArea,secondArea)<0.85)return false;List<Point> subject=new ArrayList<>(Arrays.asList(first));for(int edge=0;edge<4&&!subject.isEmpty();edge++){Point a=second[edge],b=second[(edge+1)%4];List<Point> clipped=new ArrayList<>();Point previous=subject.get(subject.size()-1);double previousSide=cross(a,b,previous);for(Point current:subject){double side=cross(a,b,current);if((side>=0)!=(previousSide>=0))clipped.add(new Point(previous.x+(current.x-previous.x)*(previousSide/(previousSide-side)),previous.y+(current.y-previous.y)*(previousSide/(previousSide-side))));if(side>=0)clipped.add(current);previous=current;previousSide=side;}subject=clipped;}double intersection=subject.size()>=3?area(subject.toArray(new Point[0])):0;return intersection/Math.min(firstArea,secondArea)>=0.95&&intersection/(firstArea+secondArea-intersection)>=0.9;}
    /**
     * cross divided by the edge length is the signed distance from the edge, so each inner point
     * may lie up to tolerance outside each outer edge.
     */
    private static boolean contains(Point[] outer,Point[] inner,double tolerance){for(Point point:inner)for(int i=0;i<4;i++)if(cross(outer[i],outer[(i+1)%4],point)<-tolerance*distance(outer[i],outer[(i+1)%4]))return false;return true;}
    /**
     * Returns null for a null rectangle, a non-positive size, or no overlap with the image. The
     * right and bottom sums use long arithmetic, so a large x+width cannot overflow.
     */
    private static Rect bounded(Rect area,int width,int height){if(area==null||area.width<=0||area.height<=0)return null;int left=Math.max(0,area.x),top=Math.max(0,area.y),right=(int)Math.min(width,(long)area.x+area.width),bottom=(int)Math.min(height,(long)area.y+area.height);return right<=left||bottom<=top?null:new Rect(left,top,right-left,bottom-top);}
    /**
     * Bounds are inclusive, so a corner lying exactly on the rectangle edge counts as inside.
     */
    private static boolean inside(Result result,Rect area){if(!result.detected())return false;for(Point point:result.corners)if(point.x<area.x||point.y<area.y||point.x>area.x+area.width||point.y>area.y+area.height)return false;return true;}
    /**
     * Each point is scaled first and shifted second; the confidence, reason and ambiguity flag are
     * kept.
     */
    private static Result translate(Result result,double dx,double dy,double sx,double sy){Point[] points=copy(result.corners);for(Point point:points){point.x=point.x*sx+dx;point.y=point.y*sy+dy;}return new Result(points,result.confidence,result.reason,result.ambiguous);}
    private static Point[] copy(Point[] source){Point[] result=new Point[source.length];for(int i=0;i<source.length;i++)result[i]=new Point(source[i].x,source[i].y);return result;}
    /**
     * Twice the signed area of triangle abc; its sign gives the turn direction, and 0 means
     * collinear.
     */
    private static double cross(Point a,Point b,Point c){return(b.x-a.x)*(c.y-a.y)-(b.y-a.y)*(c.x-a.x);}
    private static double distance(Point a,Point b){return Math.hypot(a.x-b.x,a.y-b.y);}
    /**
     * Shoelace formula over the closed polygon.
     */
    private static double signedArea(Point[] p){double value=0;for(int i=0;i<p.length;i++)value+=p[i].x*p[(i+1)%p.length].y-p[(i+1)%p.length].x*p[i].y;return value/2;}
    private static double area(Point[] p){return Math.abs(signedArea(p));}
    private static double[] lengths(Point[] p){double[] result=new double[p.length];for(int i=0;i<p.length;i++)result[i]=distance(p[i],p[(i+1)%p.length]);return result;}
    private static double minimum(double[] values){double result=Double.POSITIVE_INFINITY;for(double value:values)result=Math.min(result,value);return result;}
    /**
     * Starts at 0, which is suitable because it is only given side lengths, which are never
     * negative.
     */
    private static double maximum(double[] values){double result=0;for(double value:values)result=Math.max(result,value);return result;}
    /**
     * Rounds to the nearest pixel and returns -1 outside the image, so a test of != 0 treats
     * off-image samples as set, while > 0 treats them as unset.
     */
    private static int at(byte[] image,int width,int height,double x,double y){int ix=(int)Math.round(x),iy=(int)Math.round(y);return ix<0||iy<0||ix>=width||iy>=height?-1:image[iy*width+ix]&255;}
    private static int countTrue(boolean[] input){int count=0;for(boolean value:input)if(value)count++;return count;}
    /**
     * Returns the smallest value whose cumulative count reaches count*limit. A zero count returns
     * 0, and 255 is returned only if the total falls short.
     */
    private static int quantile(int[] histogram,int count,double limit){int seen=0;for(int index=0;index<256;index++){seen+=histogram[index];if(seen>=count*limit)return index;}return 255;}
}
