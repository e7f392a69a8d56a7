/*
 * Loads one image by resource path and keeps the palette-index and flag arrays that go with it.
 * Both argument constructors route into initSprite, which stores those arrays, loads the image and
 * gets the frame layout from MainClass.buildLayout.
 */
package dakar;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Sprite implements GameConstants
{
  static final String resourcePath = "/dakar/resources/";
  public Image[] images;
  public byte[] alphaData;
  public byte count;
  public short[] layout;
  public short[][] frameCoords;
  public byte[][] frameData;
  public boolean[] flags;
  public boolean mirrored;
  
  public Sprite(InputStream image, String resource, short imgH, short imgW, byte[] idx, boolean[] flg, byte c, short[] frameR, boolean mirror)
  {
	initSprite(image, resource, imgH, imgW, idx, flg, c, frameR, mirror);
  }
  
  public Sprite(InputStream image, String resource, short imgH, short imgW, byte[] idx, boolean[] flg, byte c, short[] frameR)
  {
	initSprite(image, resource, imgH, imgW, idx, flg, c, frameR, false);
  }
  
  public Sprite()
  {
  }
  
  private void initSprite(InputStream image, String resource, short imgH, short imgW, byte[] idx, boolean[] flg, byte c, short[] frameR, boolean mirror)
  {
	  mirrored = mirror;
	  
	  images = new Image[1];
      alphaData = idx;
	  flags = flg;
	  
      // A failed load is caught and ignored, which leaves images[0] null when buildLayout runs.
      try
      {
		images[0] = Image.createImage(resource);
      }
      catch(Exception e)
      {}
    
	  // frameR holds width/height pairs, so length >> 1 is the frame count: 22 entries give 11,
	  // and a {-1} array gives 0.
	  layout = MainClass.buildLayout(frameR, frameR.length >> 1, images[0]);	  
  }
}
