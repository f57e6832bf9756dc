/*
 * Exercises ToolImage resizing, JPEG compression with an optional size cap, and the size-fitting
 * helpers on a 400x300 image of random pixels in a temporary folder.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolImageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resizesAndCompresses() throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// A fixed seed keeps the pixels, and so the file sizes compared below, the same on every
		// run.
		Random r = new Random(1);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				img.setRGB(x, y, r.nextInt(0xffffff));
			}
		}
		File src = new File(tmp.getRoot(), "src.png");
		ImageIO.write(img, "png", src);

		File resized = new File(tmp.getRoot(), "a/resized.png");
		// A 200x200 box fits the 4:3 image as 200x150; the output folder "a" does not exist
		// beforehand and gets created.
		ToolImage.doImgResize(src.getPath(), resized.getPath(), "png", 200.0, 200.0);
		BufferedImage back = ImageIO.read(resized);
		assertEquals(200, back.getWidth());
		assertEquals(150, back.getHeight());

		File compressed = new File(tmp.getRoot(), "b/small.jpg");
		ToolImage.doImgCompress(src.getPath(), compressed.getPath(), "jpg", 0.3f, 1000.0, 1000.0);
		BufferedImage jpg = ImageIO.read(compressed);
		// The 1000x1000 cap exceeds the image, so the width stays 400.
		assertEquals(400, jpg.getWidth());
		File better = new File(tmp.getRoot(), "b/better.jpg");
		ToolImage.doImgCompress(img, better.getPath(), "jpg", 0.95f, null, null);
		// Quality 0.3 must give a smaller file than 0.95, and even 0.95 JPEG must be smaller than
		// the PNG of noise.
		assertTrue(compressed.length() < better.length());
		assertTrue(better.length() < src.length());
		// a bare file name is written in the working folder
		File bare = new File("toolimage-test.jpg");
		try {
			ToolImage.doImgCompress(img, bare.getName(), "jpg", 0.5f, null, null);
			assertEquals(400, ImageIO.read(bare).getWidth());
		} finally {
			bare.delete();
		}

		// A null bound, or bounds larger than the image, keep 400x300; a 300x100 bound is limited
		// by height, giving 400 x 100/300 = 133.33 by 100.
		assertArrayEquals(new double[] { 400, 300 }, ToolImage.reqSizeMax(img, null, 100.0), 0);
		assertArrayEquals(new double[] { 400, 300 }, ToolImage.reqSizeMax(img, 500.0, 500.0), 0);
		assertArrayEquals(new double[] { 133.33, 100 }, ToolImage.reqSizeMax(img, 300.0, 100.0), 0.01);
		assertEquals(100, ToolImage.reqImgScale(img, 300.0, 100.0).getHeight());
	}
}
