/*
 * Keeps one sprite list shared by every screen, together with queues of sprites to add and remove.
 * flushPending applies those queues all at once. GameScreen.update flushes before it walks the
 * list, so sprites queued during a frame join or leave at the start of the next frame. update and
 * paint are empty hooks for subclasses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {
   public static BirdGame display;
   public static Vector sprites = new Vector();
   public static Vector pendingAdds = new Vector();
   public static Vector pendingRemoves = new Vector();
   public int mode = 0;

   public void update() {
   }

   public void paint(Graphics graphics) {
   }

   /**
    * Removals run before additions, so an entity queued for both in one frame ends up listed. A
    * removal also drops the entity from BirdGame.sprites, and an addition also goes through
    * display.addSprite.
    */
   public void flushPending() {
      int index;
      Entity entity;
      for(index = 0; index < pendingRemoves.size(); ++index) {
         entity = (Entity)pendingRemoves.elementAt(index);
         sprites.removeElement(entity);
         BirdGame.sprites.removeElement(entity);
      }
      pendingRemoves.removeAllElements();

      for(index = 0; index < pendingAdds.size(); ++index) {
         entity = (Entity)pendingAdds.elementAt(index);
         sprites.addElement(entity);
         display.addSprite(entity);
      }
      pendingAdds.removeAllElements();

   }

   public void removeLater(Entity entity) {
      pendingRemoves.addElement(entity);
   }

   public void addLater(Entity entity) {
      pendingAdds.addElement(entity);
   }

   public void clearLists() {
      sprites = new Vector();
      BirdGame.sprites = new Vector();
   }
}
