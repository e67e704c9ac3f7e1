package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A positioned, animated figure. Its frames come from the sprite record "/a/s<id>" (the format
 * GMIDlet.loadSpriteFrames reads); images are loaded and freed in batches: loadImage/unloadImage
 * mark an id, flushCache applies the marks.
 */
public class Sprite {
  public static final int COUNT = 48;
  // Templates by image id, made by loadTemplates() before any image is loaded.
  public static Sprite[] cache;
  public static int[] spriteIds = new int[COUNT];
  public static int tileMask = 1;
  private static Image[][] store = new Image[COUNT][];
  private static int[] refs = new int[COUNT];

  static {
    for(int i = 0; i < COUNT; i++) spriteIds[i] = i;
  }

  public int baseX, baseY;
  public short x, y;
  public int posX, posY;
  public int side;
  public int mirror;
  public int frame;
  // Indices of the frames after the first; length 0 for a still figure.
  public byte[] frames;
  public int animMode;
  public int stanceIndex;
  public boolean active;
  public boolean looping;
  public int imageId;
  public int spriteId;
  private int width, height;
  private int ticks;

  public Sprite()
  {
  }

  public Sprite(int id)
  {
    imageId = spriteId = id;
    copySize(id >= 0 && id < COUNT && cache != null ? cache[id] : null);
  }

  public Sprite(Sprite template)
  {
    if(template != null)
    {
      imageId = template.imageId;
      spriteId = template.spriteId;
      copySize(template);
    }
  }

  private void copySize(Sprite t)
  {
    if(t == null) return;
    width = t.width;
    height = t.height;
    frames = t.frames;
  }

  /**
   * Reads each sprite record's header (frame size from the PNG header, frame count) to make the
   * templates; the images themselves stay unloaded.
   */
  public static final void loadTemplates(Class c)
  {
    cache = new Sprite[COUNT];
    for(int i = 0; i < COUNT; i++)
    {
      DataInputStream in = open(c, i);
      if(in == null) continue;
      try
      {
        Sprite t = new Sprite();
        t.imageId = t.spriteId = i;
        int attrs = in.readByte();
        int size = in.readShort();
        in.skipBytes(16);
        t.width = in.readInt();
        t.height = in.readInt();
        in.skipBytes(size - 24);
        int n = (attrs & 2) != 0 ? in.readShort() : 1;
        t.frames = new byte[n - 1];
        for(int f = 1; f < n; f++) t.frames[f - 1] = (byte)f;
        cache[i] = t;
      } catch(Exception e) { }
      try { in.close(); } catch(Exception e) { }
    }
  }

  private static DataInputStream open(Class c, int id)
  {
    java.io.InputStream s = c.getResourceAsStream("/a/s" + id);
    return s == null ? null : new DataInputStream(s);
  }

  public static final void loadImage(int id)
  {
    if(id >= 0 && id < COUNT) refs[id]++;
  }

  public static final void unloadImage(int id)
  {
    if(id >= 0 && id < COUNT && refs[id] > 0) refs[id]--;
  }

  // Loads the marked images that are missing and frees those no longer marked.
  public static final void flushCache()
  {
    for(int i = 0; i < COUNT; i++)
    {
      if(refs[i] == 0)
        store[i] = null;
      else if(store[i] == null)
      {
        DataInputStream in = open(Sprite.class, i);
        if(in == null) continue;
        try
        {
          Image[] imgs = new Image[cache != null && cache[i] != null ? cache[i].frames.length + 1 : 1];
          GMIDlet.loadSpriteFrames(in, imgs, new byte[1], 0, -1, false);
          store[i] = imgs;
        } catch(Exception e) { }
        try { in.close(); } catch(Exception e) { }
      }
    }
    System.gc();
  }

  public void load(DataInputStream in) throws IOException
  {
    imageId = spriteId = in.readByte();
    copySize(cache != null && imageId >= 0 && imageId < COUNT ? cache[imageId] : null);
  }

  public void init()
  {
    frame = 0;
    ticks = 0;
  }

  public final void setState(int s)
  {
    setStanceIndex(s);
  }

  public final void setStanceIndex(int s)
  {
    stanceIndex = s;
    restart();
  }

  public final void setFrame(int f)
  {
    frame = f;
  }

  public final void clear()
  {
    frame = 0;
    animMode = 0;
  }

  public final void restart()
  {
    frame = 0;
    ticks = 0;
  }

  public final void resetPose()
  {
    stanceIndex = 0;
    restart();
  }

  public final void setSprite(Sprite t)
  {
    if(t == null) return;
    imageId = t.imageId;
    spriteId = t.spriteId;
    copySize(t);
    restart();
  }

  // Steps the frame: mode 1 swings between the first two frames, mode 2 runs through three.
  public final void nextFrame()
  {
    int n = frames == null ? 1 : frames.length + 1;
    if(animMode == 2) n = Math.min(n, 3);
    else if(animMode == 1 || looping) n = Math.min(n, 2);
    else return;
    if(++ticks >= 4)
    {
      ticks = 0;
      frame = (frame + 1) % n;
    }
  }

  public final void animate()
  {
    if(active) nextFrame();
  }

  public void setPosition(int px, int py)
  {
    x = (short)px;
    y = (short)py;
    mirror = side == 1 ? 1 : 0;
  }

  // Draws the current frame with its top-left corner at (px, py); left-hand figures are mirrored.
  public final void draw(int px, int py)
  {
    Image[] imgs = imageId >= 0 && imageId < COUNT ? store[imageId] : null;
    if(imgs == null) return;
    Image img = imgs[Math.min(Math.max(frame, 0), imgs.length - 1)];
    if(img == null) img = imgs[0];
    if(img == null) return;
    GMIDlet.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
        mirror == 1 ? 2 : 0, px, py, 20);
  }

  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public final int getHalfWidth()
  {
    return width / 2;
  }

  public final int getHalfHeight()
  {
    return height / 2;
  }

  public final int getPadding()
  {
    return 2;
  }
}
