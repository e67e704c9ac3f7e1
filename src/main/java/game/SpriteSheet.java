package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from a set of images and played as animations. The record, big-endian:
 * short imageCount;
 * short frameCount, then per frame byte image, short x, y, width, height (the region of that
 * image), byte dx, dy (where it is drawn, from the sprite's position);
 * short animationCount, then per animation short length and length shorts of frame indices.
 * The images themselves come later, from the pak, through the public images array.
 */
public final class SpriteSheet {
   public Image[] images = null;
   private int imageCount = 0;
   private short[][] frames = null;
   private short[][] animations = null;
   private int animation = 0;
   private int position = 0;
   private boolean looping = false;
   private boolean running = false;

   public SpriteSheet(DataInputStream stream) throws Exception {
      this.imageCount = stream.readShort();
      this.frames = new short[stream.readShort()][7];

      for(int i = 0; i < this.frames.length; ++i) {
         this.frames[i][0] = stream.readByte();

         for(int j = 1; j < 5; ++j) {
            this.frames[i][j] = stream.readShort();
         }

         this.frames[i][5] = stream.readByte();
         this.frames[i][6] = stream.readByte();
      }

      this.animations = new short[stream.readShort()][];

      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i] = new short[stream.readShort()];

         for(int j = 0; j < this.animations[i].length; ++j) {
            this.animations[i][j] = stream.readShort();
         }
      }

   }

   private SpriteSheet() {
   }

   public final int getImageCount() {
      return this.imageCount;
   }

   /**
    * The copy shares the images and definitions but has its own animation state.
    */
   public final SpriteSheet copy() {
      SpriteSheet sheet = new SpriteSheet();
      sheet.imageCount = this.imageCount;
      sheet.frames = this.frames;
      sheet.animations = this.animations;
      sheet.images = this.images;
      return sheet;
   }

   /**
    * Starts the animation from its first frame. Without loop it stays on its last frame.
    */
   public final void setAnimation(int animation, boolean loop) {
      this.animation = animation;
      this.looping = loop;
      this.restart();
   }

   public final void restart() {
      this.position = 0;
      this.running = true;
   }

   /**
    * Holds the current frame.
    */
   public final void stopAnimation() {
      this.running = false;
   }

   public final void nextFrame() {
      if (this.running) {
         if (this.position + 1 < this.animations[this.animation].length) {
            ++this.position;
         } else if (this.looping) {
            this.position = 0;
         } else {
            this.running = false;
         }
      }

   }

   /**
    * Draws the current frame; a frame whose image is missing draws nothing.
    */
   public final void draw(Graphics g, int x, int y) {
      short[] frame = this.frames[this.animations[this.animation][this.position]];
      Image image = this.images[frame[0]];
      if (null != image) {
         g.drawRegion(image, frame[1], frame[2], frame[3], frame[4], 0, x + frame[5], y + frame[6], 20);
      }

   }

   public final void setImage(int index, Image image) {
      this.images[index] = image;
   }
}
