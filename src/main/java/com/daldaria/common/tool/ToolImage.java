/*
 * Scales images down to fit a bounding box and writes them to disk, either through ImageIO.write
 * or through an ImageWriter with an explicit compression quality. The path-based entry points read
 * the file, scale it with reqImgScale, and pass the result to the image-based writers; reqSizeMax
 * alone decides the target size.
 */
package com.daldaria.common.tool;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ToolImage {
  
  /**
   * Renders into an opaque TYPE_INT_RGB buffer with bilinear interpolation, so any transparency in
   * the source is lost; the computed size is truncated to whole pixels.
   */
  public static BufferedImage reqImgScale(BufferedImage img, Double  wMax, Double hMax) throws Exception{
    
    double[] size = reqSizeMax(img, wMax, hMax);
    int type = BufferedImage.TYPE_INT_RGB ;
  
    int w = (int) size[0];
    int h = (int) size[1];
    BufferedImage resizedImage = new BufferedImage(w, h, type);
    Graphics2D g = resizedImage.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.drawImage(img, 0, 0, w, h, null);
    g.dispose();
    return resizedImage;
  }

  public static BufferedImage reqImgScale(String src, Double  wMax, Double hMax) throws Exception{
    File input = new File(src);
    BufferedImage img = ImageIO.read(input);
    return reqImgScale(img, wMax, hMax);
  }
  
 /**
  * Returns the original size when either bound is null or the image already fits, so images are
  * never enlarged. Otherwise one ratio is used for both axes: 4000x3000 into 2500x2500 gives
  * min(0.625, 0.833) = 0.625, that is 2500x1875.
  */
 public static double[] reqSizeMax(BufferedImage img, Double maxW, Double maxH){
    double w = img.getWidth();
    double h = img.getHeight();
    
    if(maxW == null || maxH == null) return new double[]{w, h};
    if(w <= maxW && h <= maxH){
      return new double[]{w, h};
    }
    
    // keep the aspect ratio while fitting into maxW x maxH
    double ratio = maxW / w;
    ratio = Math.min(ratio, maxH / h);
    return new double[]{w * ratio, h*ratio};
  }
  
 public static void doImgCompress(BufferedImage image, String dest, String imgExt, Float quality, Double wMax, Double hMax) throws Exception{
   File output = new File(dest);
   // getParentFile is null for a bare file name, hence the check before creating directories.
   File parent = output.getParentFile();
   if (parent != null) parent.mkdirs();
   OutputStream out = new FileOutputStream(output);

   // next() throws when no writer is registered for the format name.
   ImageWriter writer = ImageIO.getImageWritersByFormatName(imgExt).next();
   ImageOutputStream ios = ImageIO.createImageOutputStream(out);
   writer.setOutput(ios);
   ImageWriteParam param = writer.getDefaultWriteParam();
   
   // Formats without compression support are written with default settings and the quality is
   // ignored; when supported, quality must lie between 0.0 and 1.0.
   if (param.canWriteCompressed()){
           param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
           param.setCompressionQuality(quality); // (0.0 --> 1.0) 1.0 best
   }
   writer.write(null, new IIOImage(image, null, null), param);
   // the image stream flushes its buffer into out, so it is closed first
   ios.close();
   out.close();
   writer.dispose();
 }
 
 public static void doImgResize(BufferedImage image, String dest, String imgExt, Double wMax, Double hMax) throws Exception{
     BufferedImage resized = reqImgScale(image, wMax, hMax);

     File output = new File(dest);
     File parent = output.getParentFile();
     if (parent != null) parent.mkdirs();
     ImageIO.write(resized, imgExt, output);
 }
  
 public static void doImgCompress(String src, String dest, String imgExt, Float quality, Double wMax, Double hMax) throws Exception{
   // Scales from the source file first, then compresses the scaled image.
   BufferedImage image = ToolImage.reqImgScale(src, wMax, hMax);
   ToolImage.doImgCompress(image, dest, imgExt, quality, wMax, hMax);
 }
 
 public static void doImgResize(String src, String dest, String imgExt, Double wMax, Double hMax) throws Exception{
   // The image already fits the bounds here, so the second scaling in doImgResize keeps its size
   // and only redraws it.
   BufferedImage image = ToolImage.reqImgScale(src, wMax, hMax);
   ToolImage.doImgResize(image, dest, imgExt, wMax, hMax);
 }
 
 /**
  * Manual run on local sample files.
  */
 public static void main(String[] s) throws Exception{
   String fName = "t_00";
   
   String path = "D:/"+fName+".jpg";
   String pathO = "D:/"+fName+"_01.jpg";
   String path2 = "D:/"+fName+"_02.jpg";
   String pathO2 = "D:/"+fName+"_03.jpg";
   String ext = ToolFile.reqFileExtension(path);
   ToolImage.doImgCompress(path, pathO, "jpg", 0.6f, 2500.0, 2500.0);
   ToolImage.doImgResize(path, path2, "jpg", 1920.0, 1920.0);
 }
    
}
