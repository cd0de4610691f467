/*
 * Plays back a list of image paths or URLs as a camera, returning the next image on each call and
 * wrapping to the start. The list comes from openCamera, from a newline-separated string in
 * setImageUrl, or from setVirtualDirectory, which lists a directory's files in numeric-aware
 * order.
 */
package obraro.camera;

import obraro.drawing.GraphicsIO;
import obraro.io.FileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class VirtualCamera extends Camera {

	private String imageUrl;
	private String virtualDirectory;
	private int imageIndex = 0;
	private String[] urlList = null;

	@Override
	public BufferedImage getImage() throws Exception {
		// With three entries, successive calls read indexes 0, 1, 2, 0 and so on. Each call pauses
		// 50 ms before reading.
		if (urlList != null) {
			String url = urlList[imageIndex];
			imageIndex = (imageIndex + 1) % urlList.length;
			Thread.sleep(50);
			return GraphicsIO.readBufferedImage(url);
		} else
			return null;
	}

	@Override
	public BufferedImage getImage(String imageUrl) throws Exception {
		setImageUrl(imageUrl);
		return getImage();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		urlList = imageUrl.split("\n");
	}

	@Override
	public void finalizeProcess() {

	}

	@Override
	public void openCamera(String[] command) throws IOException {
		urlList = command;
	}

	public String getVirtualDirectory() {
		return virtualDirectory;
	}

	public void setVirtualDirectory(String virtualDirectory) {
		this.virtualDirectory = virtualDirectory;
		// Orders numeric names numerically, underscore-separated numeric names part by part, the rest lexically
		Comparator<String> cmp = new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				try {
					// Only the part before the first dot is compared, so "2.jpg" sorts before
					// "10.jpg". For underscore names "1_2" sorts before "1_10". If one name's
					// parts are a prefix of the other's, the result is 0. A non-numeric part
					// throws, and the comparison falls back to lexical order.
					String n1 = o1.split("[.]")[0];
					String n2 = o2.split("[.]")[0];
					if (n1.matches("-?\\d+(\\.\\d+)?") && n2.matches("-?\\d+(\\.\\d+)?")) {
						int num1 = Integer.parseInt(n1);
						int num2 = Integer.parseInt(n2);
						return Integer.compare(num1, num2);
					} else if (n1.contains("_") && n2.contains("_")) {
						String[] parts1 = n1.split("_");
						String[] parts2 = n2.split("_");
						int result = 0;
						for (int i = 0; result == 0 && i < Math.min(parts1.length, parts2.length); i++) {
							int part1 = Integer.parseInt(parts1[i]);
							int part2 = Integer.parseInt(parts2[i]);
							result = Integer.compare(part1, part2);
						}
						return result;
					}
				} catch (Exception e) {

				}
				return o1.compareTo(o2);
			}
		};

		File[] files = FileManager.getFileList(virtualDirectory);
		List<String> fileNameList = new ArrayList<>();
		for (File file : files) {
			if (file.isFile()) {
				fileNameList.add(file.getName());
			}
		}
		String[] fileNames = fileNameList.toArray(new String[0]);
		Arrays.parallelSort(fileNames, cmp);
		String prefix = "";
		String url = "";
		// Joins full paths with newlines and no trailing separator, which setImageUrl then splits
		// back into the list.
		for (String name : fileNames) {
			url += prefix + virtualDirectory + "/" + name;
			prefix = "\n";
		}
		setImageUrl(url);
	}

}
