/*
 * Plays ucge_kaynak1.mp4 frame by frame and classifies each frame as welding, assembly or muda
 * (neither). Welding is flagged when a thresholded bright region has more than 10 boundary points.
 * Otherwise assembly is flagged by a motion blob of more than 500 points versus the previous
 * frame. Measured per-frame milliseconds accumulate into the matching total, and all totals are
 * drawn over the cropped frame and shown. The status array records up to labourCount entries per
 * frame.
 */
package obraro.test;

import obraro.camera.JCodecCamera;
import obraro.drawing.GraphicsIO;
import obraro.drawing.objects.BoundaryCluster;
import obraro.drawing.processing.MotionAnalyzer;
import obraro.tool.visualization.DataVisualizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;

public class Ucge
{
	public static void main(String[] args) throws Exception {
		long time = 0;
		long previousTimeData = 0;
		
		JCodecCamera cam = new JCodecCamera();
		cam.openCamera("ucge_kaynak1.mp4");
		BufferedImage bImage = null;
		
		MotionAnalyzer ma = new MotionAnalyzer();
		int iteration = 0;
		int labourCount = 1;
		int sIndex = 0;
		long frameMillis = 40;
		Object[][] status = new Object[1][2];
		int[][] image = null;
		int[][] oldData = null;
		// This first frame is overwritten by the loop condition, so processing starts with the
		// second frame.
		bImage = cam.getImage();
		boolean weldingProcess = false;
		boolean assemblyProcess = false;
		long totalWelding = 0;
		long totalAssembly = 0;
		long totalMuda = 0;
		long totalTime = 0;
		long frameStart = System.nanoTime();
		while ((bImage = cam.getImage()) != null) {
			sIndex = 0;

			// After the first frame, frameMillis holds the last measured duration, so time is that
			// duration times the frame count, e.g. 50 ms at iteration 3 gives 150.
			time = frameMillis * iteration;
			
			image = GraphicsIO.convertToIntegerArray(bImage);
			// The crop drops fixed margins; for a 1920×1080 frame the last two arguments are 1220
			// and 840.
			image = GraphicsIO.getPartOfImageArray(image, 485, 120, image[0].length - 700, image.length - 240);
			
			
			boolean[][] tresholdMap = GraphicsIO.applyThresholdForMap(image, -2500135, -1);
			
			// Erosion by 4 then dilation by 8 removes small specks before the boundaries are
			// traced.
			tresholdMap = GraphicsIO.applyErosionToMap(tresholdMap, 4);
			tresholdMap = GraphicsIO.applyDilationToMap(tresholdMap, 8);
			BoundaryCluster[] objects = GraphicsIO.detectBoundaries(tresholdMap);
			weldingProcess = false;
			assemblyProcess = false;
			for (BoundaryCluster o : objects) {
				if (o.getPoints().length > 10) {
					weldingProcess = true;
					break;
				}
				
			}
			
			// Motion is checked only when no welding was found and a previous frame exists to
			// compare against.
			if (!weldingProcess && oldData != null && sIndex < labourCount) {
				boolean[][] diffMap = GraphicsIO.getImageDifferenceMap(oldData, image);
				diffMap = GraphicsIO.applyErosionToMap(diffMap, 5);
				diffMap = GraphicsIO.applyDilationToMap(diffMap, 7);

				for (int objIndex = 0; objIndex < objects.length; objIndex++) {
					// Each bright cluster is passed through fillBoundary before motion blobs are
					// traced.
					diffMap = GraphicsIO.fillBoundary(diffMap, objects[objIndex]);
				}
				BoundaryCluster[] diffObjects = GraphicsIO.detectBoundaries(diffMap);
				for (int diffIndex = 0; diffIndex < diffObjects.length; diffIndex++) {
					if (sIndex >= labourCount)
						break;
					// A motion blob needs more than 500 boundary points to count; at most
					// labourCount (1) entries are recorded.
					if (diffObjects[diffIndex].getPoints().length > 500) {
						assemblyProcess = true;
						status[sIndex][0] = "Assembling";
						status[sIndex][1] = time - previousTimeData;
						sIndex++;
					}
				}
				
			}
			
			BufferedImage im = GraphicsIO.convertArrayToJPEGImage(image);
			Graphics2D g2D = im.createGraphics();
			g2D.setColor(Color.GREEN);
	        
            g2D.setFont(new Font("DIALOG", Font.BOLD, 24));
            
			// Elapsed nanoseconds are converted to whole milliseconds, e.g. 45,300,000 ns becomes
			// 45. The span runs from the end of the previous frame's display, so it includes the
			// next getImage.
			frameMillis = System.nanoTime() - frameStart;
			frameMillis = (long) (frameMillis / 1000000d);
			// Each frame's time goes to exactly one of welding, assembly or muda; welding takes
			// priority when both flags could apply.
			if (weldingProcess) {
				totalWelding += frameMillis;
			}
			else if (assemblyProcess) {
				totalAssembly += frameMillis;
			}
			if (!weldingProcess && !assemblyProcess) {
				totalMuda += frameMillis;
			}
			totalTime += frameMillis;

            // Slots not filled by a motion blob this frame get N/A with the same elapsed time.
            for (int statusIndex = sIndex; statusIndex < labourCount; statusIndex++) {
				status[statusIndex][0] = "N/A";
				status[statusIndex][1] = time - previousTimeData;
	    	}
			// The totals are treated as epoch milliseconds, so in a whole-hour time zone 75,250 ms
			// prints as 1:15.250; the minute field wraps after 59.
			Date dWelding = new Date(totalWelding);
			Date dAssembly = new Date(totalAssembly);
			Date dMuda = new Date(totalMuda);
			Date dTotal = new Date(totalTime);
			g2D.drawString("Welding:" + dWelding.getMinutes() + ":" + dWelding.getSeconds() + "." + totalWelding % 1000, 10, 30);
			g2D.drawString("Handling:" + dAssembly.getMinutes() + ":" + dAssembly.getSeconds() + "." + totalAssembly % 1000, 10, 60);
			g2D.drawString("Muda:" + dMuda.getMinutes() + ":" + dMuda.getSeconds() + "." + totalMuda % 1000, 10, 100);
			g2D.drawString("Duration:" + dTotal.getMinutes() + ":" + dTotal.getSeconds() + "." + totalTime % 1000, 10, 130);
			DataVisualizer.showImage(im);
			iteration++;
			previousTimeData = time;
			oldData = image;
			// The timer restarts after display, so the next measurement covers reading and
			// processing the next frame.
			frameStart = System.nanoTime();

		}
	}
}
