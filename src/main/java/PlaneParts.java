/*
 * Keeps ten plane-part images with a shared static on/off flag for each, and draws the parts whose
 * flag is set at fixed spots so that together they make one picture. The constructor must run
 * before draw, because it creates both static arrays and loads each missing image once through
 * GameScreen2.loadImage; later instances reuse what is already loaded. The flags are public, so
 * other code may set them. saveFlags and loadFlags carry them through a save as ten booleans in
 * index order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlaneParts {
   /**
    * Pixel offsets of each part from the drawing base, indexed like partFlags and partImages.
    */
   private static final int[] offsetX = new int[]{0, 37, 33, 16, 73, 122, 77, 16, 3, 66};
   private static final int[] offsetY = new int[]{67, 36, 27, 42, 81, 0, 39, 9, 66, 1};
   public static boolean[] partFlags;
   private static Image[] partImages;

   public PlaneParts() {
      if(partFlags == null) {
         partFlags = new boolean[10];
      }

      if(partImages == null) {
         partImages = new Image[10];
      }

      if(partImages == null) {
         System.out.println("in Plane.loadImg: partsImg = null!");
      } else {
         if(partImages[0] == null) {
            partImages[0] = GameScreen2.loadImage(0, 10292, 3);
         }

         if(partImages[1] == null) {
            partImages[1] = GameScreen2.loadImage(10292, 7992, 3);
         }

         if(partImages[2] == null) {
            partImages[2] = GameScreen2.loadImage(25453, 11071, 3);
         }

         if(partImages[3] == null) {
            partImages[3] = GameScreen2.loadImage(18284, 3768, 3);
         }

         if(partImages[4] == null) {
            partImages[4] = GameScreen2.loadImage(22052, 3401, 3);
         }

         if(partImages[5] == null) {
            partImages[5] = GameScreen2.loadImage(36524, 2805, 3);
         }

         if(partImages[6] == null) {
            partImages[6] = GameScreen2.loadImage(39329, 1256, 3);
         }

         if(partImages[7] == null) {
            partImages[7] = GameScreen2.loadImage(40585, 9085, 3);
         }

         if(partImages[8] == null) {
            partImages[8] = GameScreen2.loadImage(49670, 2444, 3);
         }

         if(partImages[9] == null) {
            partImages[9] = GameScreen2.loadImage(52114, 1356, 3);
         }

      }
   }

   /**
    * If the flags were never created, it writes ten false values, so the record always holds
    * exactly the ten booleans loadFlags reads back.
    */
   public static void saveFlags(DataOutputStream stream) throws IOException {
      if(partFlags == null) {
         partFlags = new boolean[10];

         for(int i = 0; i < 10; ++i) {
            partFlags[i] = false;
            stream.writeBoolean(partFlags[i]);
         }
      } else {
         for(int i = 0; i < 10; ++i) {
            stream.writeBoolean(partFlags[i]);
         }
      }

   }

   public static void loadFlags(DataInputStream stream) throws IOException {
      if(partFlags == null) {
         partFlags = new boolean[10];
      }

      for(int i = 0; i < 10; ++i) {
         partFlags[i] = stream.readBoolean();
      }

   }

   /**
    * Each set part is drawn top-left at the base (31, 80) plus its offset; part 4, for example,
    * lands at (104, 161). partFlags must be non-null and the images loaded.
    */
   public static void draw(Graphics graphics, int x, int y) {
      int baseY = 80;
      int baseX = 31;

      for(int i = 0; i < 10; ++i) {
         if(partFlags[i]) {
            graphics.drawImage(partImages[i], baseX + offsetX[i], baseY + offsetY[i], Graphics.TOP | Graphics.LEFT);
         }
      }

   }
}
