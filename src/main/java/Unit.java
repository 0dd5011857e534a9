/*
 * Keeps the position, animation and AI state of one moving unit, and draws it from shared static
 * tables that must be loaded before any unit changes state or is painted. Positions carry 7
 * fraction bits, so each >>7 turns them into drawing cells. Each tick, updateAi asks for a state
 * through moveToward or setStateIfDone, then advanceAnim plays one step of that state's animation
 * and adds the step's offsets to the position. The static impulse, aim and airborne fields form
 * one shared flight record: applyImpulse and launchToward write it for the static ball, follow and
 * stepImpulse move by it, and the AI methods read the predicted rest point aimX/aimY.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Extends DrawUtil and calls its static images, random source and clipped drawing helper by class
 * name.
 */
public final class Unit extends DrawUtil {
   /**
    * Layout used here: bytes 0 and 1 are the unsigned source x and y, 2 and 3 the width and
    * height, 4 and 5 the draw offset, 6 to 8 the attach offset for attachTo, 9 the hitbox slot,
    * and 10 the marker icon. A negative 9 or 10 means none.
    */
   static byte[] spriteFrames;   // sprite frame records, 16 bytes each
   /**
    * Even entries hold the start offset into animData, odd entries the step count, which is the
    * block length divided by 4.
    */
   static short[] animOffsets;   // per animation: start offset and step count
   /**
    * Byte 0 is an unsigned frame number added to frameBase, and bytes 1 to 3 are signed x, y and z
    * moves in cells, shifted left by 7 when applied.
    */
   static byte[] animData;       // animation steps, 4 bytes each
   /**
    * Byte 0 is the kind, 1 is zero when the heading may change, 2 the unsigned first animation, 3
    * the state that follows when the animation ends, 4 is -1 when the state may be left, 5 the
    * fire threshold, 6 the lift and 7 the speed.
    */
   static byte[] stateRecords;   // state records, 8 bytes each
   /**
    * Bytes 0 to 2 are an offset and bytes 3 to 5 a size, each shifted left by 7 in fillHitboxes.
    */
   static byte[] modelFrames;    // hitbox records, 8 bytes each
   /**
    * Bytes 0 and 2 are the unsigned base x and y and bytes 1 and 3 the signed scales that
    * moveToFormation reads.
    */
   static byte[] turnTable;      // positioning records, 4 bytes each
   /**
    * Holds nine pairs: limits 23, 68, 113 up to 383, each 45 higher than the last, with directions
    * 2, 3, 4, 5, 6, 7, 0, 1, 2. Angles from 338 to 359 map to 2, the same as angles from 0 to 22.
    */
   static int[] directionBands;  // pairs of angle limit and direction
   boolean active;
   int stance;
   int serial;            // serial number
   int heading;           // facing direction [0..7]
   int prevX;             // previous x coordinate
   int prevY;             // previous y coordinate
   int prevZ;             // previous z coordinate
   int posX;              // current x coordinate
   int posY;              // current y coordinate
   int posZ;              // current z coordinate
   int offsetX;           // spawn offset x
   int offsetY;           // spawn offset y
   int cellX;             // projected x
   int cellY;             // projected y
   int cellZ;             // projected z
   int animIndex;         // image index
   int frame;             // current sprite frame
   int frameBase;         // first sprite frame
   int baseIndex;         // first animation index
   int stateBase;         // first state record
   int boneBase;          // first hitbox record
   static int followedId; // serial of the unit last attached to
   static int airborne;  // airborne flag
   static int impulseX;  // x component of velocity
   static int impulseY;  // y component of velocity
   static int impulseZ;  // z component of velocity
   static int aimX;      // predicted resting x coordinate
   static int aimY;      // predicted resting y coordinate
   static Unit ball;
   int state;        // current state
   int stateOffset;  // offset into stateRecords for current state
   int kind;          // state kind
   int animPos;       // position in animData
   int stepsLeft;     // animation steps remaining
   int stepCount;
   int level;
   int attackRange;
   int ageCounter;
   int frontIndex;
   int backIndex;
   int turnIndex;     // offset into turnTable
   /**
    * advanceAnim sets it to 1 each time an animation runs out; no method here resets it.
    */
   int pendingSwitch; // set when an animation has run out
   int side;             // team side: 0 or other
   int targetX;          // x goal for AI movement
   Unit target = null;  // AI target
   /**
    * The starting mode 14 makes updateAi run moveToFormation.
    */
   int aiMode = 14;            // current AI mode
   /**
    * updateAi lowers it by one every tick; while it is positive, setState turns a request for
    * state 2 into state 3.
    */
   int cooldown;        // AI cooldown
   int hitCount;        // shot counter
   int idleTicks;
   /**
    * The constructor leaves it null, so it must be assigned before saveSnapshot or loadSnapshot is
    * called.
    */
   short[] snapshot;  // saved projected x, y, z and frame, 4 per entry

   Unit(int serial) {
      this.serial = serial;
      this.idleTicks = 0;
      this.active = true;
   }

   /**
    * Reads header 26: slot 4 gives the animation count and slot 10 the total byte size, and the
    * blocks are then read back to back. For example, blocks of 12 and 8 bytes give offsets 0 and
    * 12 with step counts 3 and 2.
    */
   static void initAnimOffsets() {
      ImageUtil.readHeader(26);
      int count = ImageUtil.getHeaderValue(4);
      int dataSize = ImageUtil.getHeaderValue(10);
      animOffsets = new short[count << 1];
      animData = new byte[dataSize];
      int offset = 0;

      for(int i = 0; i < count; ++i) {
         int length = ImageUtil.readBlock(animData, offset);
         animOffsets[i << 1] = (short)offset;
         animOffsets[(i << 1) + 1] = (short)(length >> 2);
         offset += length;
      }

      ImageUtil.resetBuffers();
   }

   /**
    * Each loader asks decodeAndCount for the record count of one resource, sizes the array as
    * count times the record size, and lets decodeAll fill it.
    */
   static void loadSpriteFrames() {
      int count;
      spriteFrames = new byte[(count = ImageUtil.decodeAndCount(28)) * 16];
      ImageUtil.decodeAll(spriteFrames, count, 16);
   }

   static void loadStateRecords() {
      int count;
      stateRecords = new byte[(count = ImageUtil.decodeAndCount(25)) * 8];
      ImageUtil.decodeAll(stateRecords, count, 8);
   }

   static void loadModelFrames() {
      int count;
      modelFrames = new byte[(count = ImageUtil.decodeAndCount(22)) * 8];
      ImageUtil.decodeAll(modelFrames, count, 8);
   }

   static void loadTurnTable() {
      int count;
      turnTable = new byte[(count = ImageUtil.decodeAndCount(27)) * 4];
      ImageUtil.decodeAll(turnTable, count, 4);
   }

   /**
    * Builds the table described at directionBands by starting at limit 23 with direction 2. The &
    * 7 wraps the ninth direction from 10 down to 2.
    */
   static void initDirectionBands() {
      directionBands = new int[18];
      int angle = 23;
      int dir = 2;

      for(int i = 0; i < 18; i += 2) {
         directionBands[i] = angle;
         directionBands[i + 1] = dir & 7;
         ++dir;
         angle += 45;
      }

   }

   /**
    * The array order is first frame, first animation, first state record, first hitbox record.
    */
   final void setBases(int[] bases) {
      this.frameBase = bases[0];
      this.baseIndex = bases[1];
      this.stateBase = bases[2];
      this.boneBase = bases[3];
   }

   final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   final void setPosition(int x, int y, int z) {
      this.posX = x;
      this.posY = y;
      this.posZ = z;
   }

   /**
    * Side 0 is placed right of x 19684 by its offset; the other side is mirrored left of x 90596.
    * The heading is set before setState because setState picks the animation by heading. The
    * static ball must already be set.
    */
   final void spawn() {
      if (this.side == 0) {
         this.setPosition(19684 + this.offsetX, 5204 + this.offsetY, 0);
      } else {
         this.setPosition(90596 - this.offsetX, 5204 + this.offsetY, 0);
      }

      this.heading = this.computeHeading(ball.posX, ball.posY);
      this.setState(1);
      this.aiMode = 25;
   }

   final void updateCell() {
      this.cellX = this.posX >> 7;
      this.cellY = this.posY >> 7;
      this.cellZ = this.posZ >> 7;
   }

   /**
    * Pushes x away from column 430 in proportion to the row. Example: cellX 530 and cellY 100 give
    * dx 100, then 217*100*100>>17 = 16, so cellX becomes 546.
    */
   final void updateCellSkewed() {
      this.cellX = this.posX >> 7;
      this.cellY = this.posY >> 7;
      this.cellZ = this.posZ >> 7;
      int dx = this.cellX - 430;
      this.cellX += 217 * dx * this.cellY >> 17;
   }

   /**
    * Subtracting cellZ lifts the sprite on screen as height grows; the source rectangle and draw
    * offset come from the current frame's record.
    */
   final void paintSprite(Graphics g, int camX, int camY) {
      if (this.active) {
         int base = this.frame << 4;
         DrawUtil.drawImageClipped(g, DrawUtil.images[this.animIndex], this.cellX - camX + spriteFrames[base + 4], this.cellY - camY + spriteFrames[base + 5] - this.cellZ, spriteFrames[base + 0] & 255, spriteFrames[base + 1] & 255, spriteFrames[base + 2], spriteFrames[base + 3], 0);
      }
   }

   /**
    * Icon n is the 16 by 16 tile at x n*16 in image 22, drawn centred on the unit's cell.
    */
   final void paintMarker(Graphics g, int camX, int camY) {
      if (this.active) {
         byte icon;
         if ((icon = spriteFrames[(this.frame << 4) + 10]) >= 0) {
            DrawUtil.drawImageClipped(g, DrawUtil.images[22], this.cellX - camX - 8, this.cellY - camY - 8, icon << 4, 0, 16, 16, 0);
         }
      }
   }

   /**
    * Plots a 2 by 2 dot at 1/1024 scale, measured from x 19684 and y 5204. For example, posX 90596
    * lands 69 pixels right of camX.
    */
   final void paintDot(Graphics g, int camX, int camY) {
      if (this.active) {
         g.fillRect(camX + (this.posX - 19684 >> 10), camY - 1 + (this.posY - 5204 >> 10), 2, 2);
      }
   }

   /**
    * + binds tighter than <<, so the slot is (index + baseIndex) * 2.
    */
   private void setAnimCursor(int index) {
      int slot = index + this.baseIndex << 1;
      this.animPos = animOffsets[slot];
      this.stepsLeft = animOffsets[slot + 1];
   }

   /**
    * An exhausted animation first switches to the state named in byte 3, and a step of the new
    * animation is then played in the same call, so no tick is left without a frame. setState
    * zeroes posZ before the step's z move is added.
    */
   final void advanceAnim() {
      if (this.active) {
         if (this.stepsLeft == 0) {
            byte nextState = stateRecords[this.stateOffset + 3];
            this.pendingSwitch = 1;
            this.setState(nextState);
         }

         this.frame = this.frameBase + (animData[this.animPos + 0] & 255);
         int dx = animData[this.animPos + 1] << 7;
         int dy = animData[this.animPos + 2] << 7;
         this.posX += dx;
         this.posY += dy;
         this.posZ += animData[this.animPos + 3] << 7;
         this.animPos += 4;
         --this.stepsLeft;
      }
   }

   /**
    * The record offset is (stateBase + newState) * 8. The animation is the state's base plus
    * heading, so heading must be current before this call. posZ is always reset to 0.
    */
   final void setState(int newState) {
      if (newState == 2 && this.cooldown > 0) {
         newState = 3;
      }

      this.state = newState;
      this.stateOffset = this.stateBase + newState << 3;
      int animBase = stateRecords[this.stateOffset + 2] & 255;
      this.kind = stateRecords[this.stateOffset + 0];
      this.setAnimCursor(animBase + this.heading);
      this.posZ = 0;
   }

   private boolean isStateDone() {
      if (stateRecords[this.stateOffset + 4] == -1) {
         return true;
      }
      return false;
   }

   /**
    * Only a state whose byte 4 is -1 may be left; otherwise the request is ignored.
    */
   final void setStateIfDone(int state) {
      if (this.isStateDone()) {
         this.setState(state);
      }
   }

   /**
    * Turning is allowed only when the current state's byte 1 is zero. A new state is requested
    * only if the heading changed, the state differs, or the animation has ended. Restarting the
    * same state after a turn reloads the animation for the new heading.
    */
   final void moveToward(int targetX, int targetY, int state) {
      boolean changed = false;
      int dir;
      if (stateRecords[this.stateOffset + 1] == 0 && (dir = this.computeHeading(targetX, targetY)) != -1) {
         changed = this.heading != dir;
         this.heading = dir;
      }

      if (changed || this.state != state || this.stepsLeft == 0) {
         this.setStateIfDone(state);
      }
   }

   /**
    * Both deltas are halved before squaring, so the result is a quarter of the true squared
    * distance; a true distance of 2560 gives 1638400. Inactive units return 2^30 so they compare
    * as far away.
    */
   final int distanceSqTo(int x, int y) {
      if (this.active) {
         int dx = this.posX - x >> 1;
         int dy = this.posY - y >> 1;
         return dx * dx + dy * dy;
      }
      return 1073741824;
   }

   /**
    * The limit is (attackRange - 1) * 512, checked against the quartered square. For example,
    * attackRange 3 gives 1024, which accepts a true distance up to 2048. A negative distance,
    * which only int overflow can produce, counts as out of range.
    */
   public final boolean isInRange(Unit other) {
      int dist;
      if ((dist = this.distanceSqTo(other.posX, other.posY)) >= 0) {
         int range = this.attackRange - 1 << 3 << 6;
         if (dist <= range * range) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the current heading when the target is the unit's own spot, since angleOf cannot take
    * two zeros. Otherwise it returns the first band above the angle. Example: dx 100 and dy 0 give
    * angle 0, so direction 2; dx 0 and dy -100 give 90, so direction 4.
    */
   final int computeHeading(int targetX, int targetY) {
      int dx = targetX - this.posX;
      int dy = targetY - this.posY;
      if (dx != dy || dx != 0) {
         int angle = angleOf(dx, dy, 8);

         for(int i = 0; i < 9; ++i) {
            if (angle < directionBands[i << 1]) {
               return directionBands[(i << 1) + 1];
            }
         }
      }

      return this.heading;
   }

   /**
    * The other side's x is mirrored about 55140 so both sides share the same columns. Rows add 0,
    * 4 or 8 by y, and columns add 0 to 3 by x. Example for side 0: posX 60000 and posY 20000 give
    * 4 + 2 = 6.
    */
   final int zoneIndex() {
      int code = 0;
      int x;
      if (this.side == 0) {
         x = this.posX;
      } else {
         // mirror x for the other side
         x = 55140 + (55140 - this.posX);
      }

      int zone;
      if (this.posY >= 26196) {
         zone = 8;
      } else if (this.posY >= 15700) {
         zone = 4;
      } else {
         zone = 0;
      }

      if (x >= 55140) {
         if (x >= 72868) {
            zone += 3;
         } else {
            zone += 2;
         }
      } else if (x >= 37412) {
         ++zone;
      }

      return zone;
   }

   /**
    * The radius is range * 64 against the quartered square, so it equals range cells; range 4
    * accepts a true distance up to 512. Inside it, the unit snaps exactly onto the point when
    * range is 2 or less, then faces the ball in state 1.
    */
   private void approachOrMove(int x, int y, int state, int range) {
      int radius;
      int radiusSq = (radius = range << 6) * radius;
      if (this.distanceSqTo(x, y) <= radiusSq) {
         if (range <= 2) {
            this.setPosition(x, y, 0);
         }

         this.moveToward(ball.posX, ball.posY, 1);
      } else {
         this.moveToward(x, y, state);
      }

   }

   /**
    * Facing 0 uses frontIndex and any other value uses backIndex, times the 4-byte record size.
    */
   final void selectTurnIndex(int facing) {
      if (facing == 0) {
         this.turnIndex = this.frontIndex << 2;
      } else {
         this.turnIndex = this.backIndex << 2;
      }

   }

   final void setTarget(Unit target, int aiMode) {
      this.target = target;
      this.aiMode = aiMode;
   }

   /**
    * attackRange feeds isInRange, level feeds the shot spread in tryFireSlot, and ageCounter sets
    * the cooldown length.
    */
   final void advanceTimers(int dt) {
      this.stepCount += dt;
      this.level += dt;
      this.attackRange += dt;
      this.ageCounter += dt;
   }

   /**
    * Waits until the current state may be left, then walks to the ball's predicted rest point and
    * settles within 4 cells.
    */
   private void moveToGoal() {
      if (this.isStateDone()) {
         this.approachOrMove(aimX, aimY, 2, 4);
      }

   }

   /**
    * The ball's offset from x 19684, y 5204 is clamped to 0..70912 by 0..31488. Example: base 10
    * and scale 32 give baseX 20 and scaleX 64, so relX 35456 yields 19684 + 2560 + 17728 = 39972.
    * The other side measures from 90596 using 70912 - relX, which mirrors the layout.
    */
   final void moveToFormation(boolean snap) {
      int relX = ball.posX - 19684;
      int relY = ball.posY - 5204;
      if (relX < 0) {
         relX = 0;
      } else if (relX > 70912) {
         relX = 70912;
      }

      if (relY < 0) {
         relY = 0;
      } else if (relY > 31488) {
         relY = 31488;
      }

      int baseX = (turnTable[this.turnIndex + 0] & 255) << 1;
      int baseY = (turnTable[this.turnIndex + 2] & 255) << 1;
      int scaleX = turnTable[this.turnIndex + 1] << 1;
      int destY = 5204 + (baseY << 7) + (relY * (turnTable[this.turnIndex + 3] << 1) >> 7);
      int destX;
      if (this.side == 0) {
         destX = 19684 + (baseX << 7) + (relX * scaleX >> 7);
      } else {
         destX = 90596 - (baseX << 7) - ((70912 - relX) * scaleX >> 7);
      }

      if (snap) {
         this.setPosition(destX, destY, 0);
         this.setState(1);
      } else {
         this.resetCooldown();
         this.approachOrMove(destX, destY, 2, 8);
      }

   }

   /**
    * Acts only once the cooldown is below -4, and then only when the low three bits of the next
    * random value are below 3, which is 3 of 8 values.
    */
   final void resetCooldown() {
      if (this.cooldown < -4 && (DrawUtil.nextRandom() & 7) < 3) {
         this.cooldown = 8 + this.ageCounter;
      }

   }

   /**
    * Lowers the cooldown, runs one mode, then always calls advanceAnim, so a state requested here
    * starts playing in the same tick. Modes 2, 23, 26 and 28 read target without a null check and
    * need it set by setTarget first.
    */
   final void updateAi() {
      --this.cooldown;
      switch(this.aiMode) {
      case 0:
         this.retryOrWait(true);
         break;
      case 1:
         if (this.target != null) {
            this.moveToward(this.target.posX, this.target.posY, 4);
         }
         break;
      case 2:
         this.moveToward(this.target.posX, this.target.posY, 6);
         break;
      case 3:
         this.setStateIfDone(4);
         break;
      case 4:
         if (this.stance == 0) {
            this.setState(6);
         } else {
            this.setStateIfDone(6);
         }
         break;
      case 5:
         this.moveToward(this.targetX, 18560, 2);
         break;
      case 6:
         // The random y falls between 8000 and 8000 + 127*64 = 16128; mode 7 uses the same spread
         // from 30000.
         this.moveToward(this.targetX, 8000 + ((DrawUtil.nextRandom() & 127) << 6), 2);
         break;
      case 7:
         this.moveToward(this.targetX, 30000 + ((DrawUtil.nextRandom() & 127) << 6), 2);
         break;
      case 8:
         this.moveToward(this.targetX, 18560, 8);
         break;
      case 9:
         if (this.stance == 0) {
            this.setState(10);
         } else {
            this.moveToward(this.targetX, 18560, 10);
         }
         break;
      case 10:
         this.setState(37);
         break;
      case 11:
         this.moveToGoal();
         break;
      case 12:
         this.moveToward(ball.posX, ball.posY, 21);
         break;
      case 13:
         this.moveToward(ball.posX, ball.posY, 30);
         break;
      case 14:
         // only every fourth tick, staggered by serial
         if ((frameCount & 3) == (this.serial & 3)) {
            this.moveToFormation(false);
         }
         break;
      case 15:
         this.chooseApproach();
         break;
      case 16:
         this.chooseFlank();
         break;
      case 17:
      case 25:
         this.moveToward(ball.posX, ball.posY, 1);
         break;
      case 18:
         if (this.isStateDone()) {
            this.guardGoal();
         }
         break;
      case 19:
         this.moveToward(ball.posX, ball.posY, 9);
         break;
      case 20:
         if (this.isStateDone()) {
            this.interceptShot();
         }
         break;
      case 21:
         this.moveToward(ball.posX, ball.posY, 12);
         break;
      case 22:
         this.moveToward(this.targetX, this.posY, 8);
         break;
      case 23:
         this.moveToward(this.target.posX, this.target.posY, 6);
         break;
      case 24:
         this.moveToward(this.targetX, 18560, 13);
         break;
      case 26:
         this.moveToward(this.target.posX, this.target.posY, 27);
         break;
      case 27:
         this.setState(28);
         break;
      case 28:
         this.moveToward(this.target.posX, this.target.posY, 1);
         break;
      case 29:
         this.moveToward(ball.posX, ball.posY, 36);
         break;
      case 30:
         // Already in state 2 means a fresh cooldown, so setState turns the repeated request into
         // state 3. Any other state clears the cooldown, so state 2 is kept.
         if (this.state == 2) {
            this.cooldown = 8 + this.ageCounter;
         } else {
            this.cooldown = 0;
         }

         this.setStateIfDone(2);
         break;
      case 31:
         this.retryOrWait(false);
         break;
      default:
         break;
      }

      this.advanceAnim();
   }

   /**
    * Takes its heading from DrawUtil.lastHeading when turning is allowed. When checkRepeat is set
    * and that heading equals the previous one, it asks for state 37; otherwise it asks for state
    * 2.
    */
   private void retryOrWait(boolean checkRepeat) {
      if (stateRecords[this.stateOffset + 1] == 0) {
         int previous = this.heading;
         this.heading = DrawUtil.lastHeading;
         if (checkRepeat && previous == DrawUtil.lastHeading) {
            this.setStateIfDone(37);
         } else {
            this.setStateIfDone(2);
         }
      }

   }

   /**
    * The catch radius grows with ball height: limits 102400, 409600 and 1638400 in quartered
    * squares are true distances of 640, 1280 and 2560. Inside it, state 31 is used above height
    * 1920, else state 4. Outside it, a unit already facing the rest point takes state 22; any
    * other unit walks there.
    */
   private void chooseApproach() {
      int dist = this.distanceSqTo(aimX, aimY);
      int next = -1;
      int limit;
      if (ball.posZ > 768) {
         if (ball.posZ > 1280) {
            limit = 1638400;
         } else {
            limit = 409600;
         }
      } else {
         limit = 102400;
      }

      if (dist < limit) {
         if (ball.posZ > 1920) {
            next = 31;
         } else {
            next = 4;
         }
      } else {
         if (this.computeHeading(aimX, aimY) == this.heading) {
            next = 22;
         } else {
            this.moveToGoal();
         }
      }

      if (next != -1) {
         if (this.target != null) {
            this.moveToward(this.target.posX, this.target.posY, next);
         } else {
            this.setStateIfDone(next);
         }
      }

   }

   /**
    * goalDir is the direction toward (targetX, 18560). Near the rest point a high ball gives state
    * 33 when the heading is within one step of goalDir, else 29, and a lower ball gives 9. Farther
    * away a ball below 1920 lined up with goalDir gives 35 above height 1024, 23 below 768, and
    * nothing in between.
    */
   private void chooseFlank() {
      int dist = this.distanceSqTo(aimX, aimY);
      int goalDir = this.computeHeading(this.targetX, 18560);
      int next = -1;
      int limit;
      if (ball.posZ > 768) {
         if (ball.posZ > 1280) {
            limit = 1638400;
         } else {
            limit = 409600;
         }
      } else {
         limit = 102400;
      }

      if (dist < limit) {
         int closeState;
         if (ball.posZ > 1920) {
            if (isAdjacentDir(this.heading, goalDir)) {
               closeState = 33;
            } else {
               closeState = 29;
            }
         } else {
            closeState = 9;
         }

         this.moveToward(this.targetX, 18560, closeState);
         return;
      }

      if (ball.posZ < 1920) {
         if (isAdjacentDir(this.computeHeading(aimX, aimY), goalDir) && isAdjacentDir(this.computeHeading(ball.posX, ball.posY), goalDir)) {
            if (ball.posZ > 1024) {
               next = 35;
            } else if (ball.posZ < 768) {
               next = 23;
            }
         }
      } else {
         this.moveToGoal();
      }

      if (next != -1) {
         this.moveToward(aimX, aimY, next);
      }

   }

   /**
    * Directions match when equal or one apart, with 0 and 7 also counted as neighbours. For
    * example, 7 and 0 give true but 6 and 0 give false.
    */
   static boolean isAdjacentDir(int dirA, int dirB) {
      if (dirA == 0 && dirB == 7) {
         return true;
      } else if (dirB == 0 && dirA == 7) {
         return true;
      } else {
         int diff;
         if ((diff = dirA - dirB) >= -1 && diff <= 1) {
            return true;
         }
         return false;
      }
   }

   /**
    * When the ball's x is within 7680 true units, the guard's y follows the ball clamped to
    * 16596..20820; otherwise it uses 18560. Outside the band it walks back and snaps within 2
    * cells. More than 512 from goalY it moves in state 4; otherwise it faces the ball.
    */
   private void guardGoal() {
      int ballY = ball.posY;
      int ballX = ball.posX;
      int goalX;
      if (this.side == 0) {
         goalX = 20708;
      } else {
         goalX = 89572;
      }

      int goalY;
      if (this.distanceSqTo(ball.posX, this.posY) < 14745600) {
         if (ballY < 16596) {
            goalY = 16596;
         } else if (ballY > 20820) {
            goalY = 20820;
         } else {
            goalY = ballY;
         }
      } else {
         goalY = 18560;
      }

      if (this.isOutsideBand(goalX)) {
         this.approachOrMove(goalX, goalY, 2, 2);
      } else if (this.distanceSqTo(this.posX, goalY) >= 65536) {
         this.moveToward(ballX, goalY, 4);
      } else {
         this.moveToward(ballX, ballY, 1);
      }

   }

   /**
    * Outside means y is beyond 16596..20820 or x is 256 or more true units from the given x.
    */
   private boolean isOutsideBand(int x) {
      if (this.posY < 16596) {
         return true;
      } else if (this.posY > 20820) {
         return true;
      } else if (this.distanceSqTo(x, this.posY) >= 16384) {
         return true;
      }
      return false;
   }

   /**
    * behind holds when the rest point is at or past the side's own x limit: 19684 for side 0,
    * 90596 for the other. In that case lineY is the ball path's y at the unit's x, found by
    * lerpInterp from the ball to its rest point.
    */
   private void interceptShot() {
      boolean behind = true;
      if (this.side == 0) {
         if (aimX > 19684) {
            behind = false;
         }
      } else if (aimX < 90596) {
         behind = false;
      }

      int ballDist = this.distanceSqTo(ball.posX, ball.posY);
      if (behind) {
         int lineY = -1;
         // When the aim and the ball share an x, lineY stays -1.
         if (aimX != ball.posX) {
            lineY = lerpInterp(ball.posX, ball.posY, aimX, aimY, this.posX);
         }

         // << binds looser than -, so this is 3686400 - (1400 - |impulseX|) * 4096. |impulseX|
         // 1000 gives 2048000, and 1400 gives 3686400, a true distance of 3840; a faster ball
         // widens the reach.
         int reach = 3686400 - (1400 - abs(impulseX) << 12);
         if (this.distanceSqTo(this.posX, lineY) >= 65536) {
            if (ballDist < reach) {
               if (impulseZ > 256 || ball.posZ >= 768) {
                  // The dive point moves along x by the unit's distance from lineY, forward for
                  // side 0 and backward for the other.
                  int x = this.posX;
                  int offset = abs(lineY - this.posY);
                  int destX;
                  if (this.side == 0) {
                     destX = x + offset;
                  } else {
                     destX = x - offset;
                  }

                  this.moveToward(destX, lineY, 11);
               } else {
                  this.moveToward(this.posX, lineY, 9);
               }
            } else {
               this.moveToward(ball.posX, ball.posY, 4);
            }
         } else if (ballDist < reach && ball.posZ > 2048) {
            this.moveToward(ball.posX, this.posY, 11);
         } else {
            this.moveToward(ball.prevX, ball.prevY, 1);
         }
      } else {
         // 24920064 in quartered squares is a true distance of 9984 to the rest point.
         if (this.distanceSqTo(aimX, aimY) < 24920064) {
            int next = 2;
            if (ballDist < 3686400 && ball.posZ < 768) {
               next = 9;
            }

            this.moveToward(aimX, aimY, next);
         }
      }

   }

   /**
    * Setting prev equal to pos and clearing the shared velocity leaves follow with no movement to
    * animate until a new impulse comes.
    */
   final void spawnAt(int x, int y) {
      this.setPosition(x, y, 0);
      this.prevX = x;
      this.prevY = y;
      this.prevZ = 0;
      airborne = 0;
      aimX = x;
      aimY = y;
      impulseX = 0;
      impulseY = 0;
      impulseZ = 0;
      this.frame = this.frameBase;
   }

   /**
    * Marks the flight as airborne only when vz is non-zero, then predicts the new rest point at
    * once so the AI sees it in the same tick.
    */
   final void applyImpulse(int vx, int vy, int vz) {
      impulseX = vx;
      impulseY = vy;
      impulseZ = vz;
      DrawUtil.playMusic(8);
      if (vz != 0) {
         airborne = 1;
      }

      this.integrateImpulse();
   }

   /**
    * Uses 4, 8 or 16 steps as the quartered square plus posZ*1024 is below 6553600, in between, or
    * above 25000000. The triangle sum added to each delta undoes the friction of 24 per step.
    * Example: a delta of 4000 over 8 steps gives (4000 + 672) >> 3 = 584, and 584 + 560 + ... +
    * 416 = 4000. vz starts at 104*(steps - 1)/2 minus posZ/steps.
    */
   private void launchToward(int targetX, int targetY, int peakZ) {
      int steps = 8;
      int shift = 3;
      int reach;
      if ((reach = this.distanceSqTo(targetX, targetY) + (this.posZ << 10)) > 25000000) {
         steps = 16;
         shift = 4;
      }

      if (reach < 6553600) {
         steps = 4;
         shift = 2;
      }

      int lift = 104 * (steps - 1) >> 1;
      int vz = lift - this.posZ / steps;
      int vx;
      if ((vx = targetX - this.posX) != 0) {
         int accel;
         if (vx > 0) {
            accel = 24;
         } else {
            accel = -24;
         }

         int drag = 0;
         for(int i = 0; i < steps; ++i) {
            vx += drag;
            drag += accel;
         }

         vx >>= shift;
      }

      int vy;
      if ((vy = targetY - this.posY) != 0) {
         int accel;
         if (vy > 0) {
            accel = 24;
         } else {
            accel = -24;
         }

         int drag = 0;
         for(int i = 0; i < steps; ++i) {
            vy += drag;
            drag += accel;
         }

         vy >>= shift;
      }

      this.applyImpulse(vx, vy, vz);
   }

   /**
    * prev must be saved before moving because clipToBounds and classifyBorder compare it with the
    * new position. While moving, the frame toggles on the parity of the absolute frame and gains 2
    * above height 2816 and 2 more above 4000. Example: frameBase 40, frame 40 and posZ 3000 give
    * 43.
    */
   final void follow(Unit leader, boolean updateAim) {
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.prevZ = this.posZ;
      if (leader == null) {
         this.stepImpulse();
      } else {
         this.attachTo(leader);
         if (updateAim) {
            aimX = this.posX;
            aimY = this.posY;
         }
      }

      if (this.posX != this.prevX || this.posY != this.prevY) {
         this.frame = this.frame + 1 & 1;
         if (this.posZ > 2816) {
            this.frame += 2;
         }

         if (this.posZ > 4000) {
            this.frame += 2;
         }

         this.frame += this.frameBase;
      }

   }

   /**
    * The offset comes from the leader's current frame record, so the attached unit moves with the
    * leader's animation.
    */
   final void attachTo(Unit other) {
      int base = other.frame << 4;
      int dx = spriteFrames[base + 6] << 7;
      int dy = spriteFrames[base + 7] << 7;
      int dz = spriteFrames[base + 8] << 7;
      followedId = other.serial;
      this.setPosition(other.posX + dx, other.posY + dy, other.posZ + dz);
   }

   /**
    * Airborne flight adds gravity of 104 per step. On touching ground, the vertical speed after
    * gravity becomes half its opposite minus 52, and a rebound of 208 or less stops the flight;
    * -600 gives 248 and keeps bouncing, while -500 gives 198 and stops. Ground friction is 96 per
    * step and air friction 24, with speed clamped at zero.
    */
   private void stepImpulse() {
      int friction = 96;
      boolean bounced = false;
      if (airborne == 1) {
         this.posZ += impulseZ;
         impulseZ -= 104;
         if (this.posZ <= 0) {
            this.posZ = 0;
            impulseZ = (-impulseZ >> 1) - 52;
            bounced = true;
            if (impulseZ <= 208) {
               impulseZ = 0;
               airborne = 0;
            }
         }

         friction = 24;
      }

      if (impulseX != 0) {
         this.posX += impulseX;
         if (impulseX > 0) {
            impulseX -= friction;
            if (impulseX < 0) {
               impulseX = 0;
            }
         } else {
            impulseX += friction;
            if (impulseX > 0) {
               impulseX = 0;
            }
         }
      }

      if (impulseY != 0) {
         this.posY += impulseY;
         if (impulseY > 0) {
            impulseY -= friction;
            if (impulseY < 0) {
               impulseY = 0;
            }
         } else {
            impulseY += friction;
            if (impulseY > 0) {
               impulseY = 0;
            }
         }
      }

      // A bounce changes the path, so the rest point is predicted again.
      if (bounced) {
         this.integrateImpulse();
      }

   }

   static boolean isMoving() {
      if (impulseX == 0 && impulseY == 0 && impulseZ == 0) {
         return false;
      }
      return true;
   }

   // predicts where the current impulse comes to rest into aimX/aimY
   private void integrateImpulse() {
      int vx = impulseX;
      int vy = impulseY;
      int vz = impulseZ;
      aimX = this.posX;
      aimY = this.posY;
      int z = this.posZ;
      int floor = 0;
      if (vz > 520) {
         floor = 640;
      }

      if (vz > 0) {
         do {
            z += vz;
            vz -= 104;
            aimX += vx;
            aimY += vy;
            if (vx > 0) {
               vx -= 24;
               if (vx < 0) {
                  vx = 0;
               }
            } else {
               vx += 24;
               if (vx > 0) {
                  vx = 0;
               }
            }

            if (vy > 0) {
               vy -= 24;
               if (vy < 0) {
                  vy = 0;
               }
            } else {
               vy += 24;
               if (vy > 0) {
                  vy = 0;
               }
            }
         } while(z > floor);
         return;
      }

      if (vx > 0) {
         for(; vx > 0; vx -= 96) {
            aimX += vx;
         }
      } else {
         for(; vx < 0; vx += 96) {
            aimX += vx;
         }
      }

      if (vy > 0) {
         for(; vy > 0; vy -= 96) {
            aimY += vy;
         }
      } else {
         for(; vy < 0; vy += 96) {
            aimY += vy;
         }
      }

   }

   /**
    * Returns -1 when the unit has not moved and 0 inside the limits. Otherwise x outside gives 7
    * or 9, and y outside adds 1 or 5. Corners keep the edge whose overshoot is smaller: posX 19000
    * and posY 5000 give 8, then 684 is not below 204, so 16.
    */
   final int classifyBorder() {
      int code = -1;
      if (this.posX != this.prevX || this.posY != this.prevY) {
         code = 0;
         if (this.posX < 19684) {
            code = 7;
         }

         if (this.posX > 90596) {
            code = 9;
         }

         if (this.posY < 5204) {
            ++code;
         }

         if (this.posY > 36692) {
            code += 5;
         }

         switch(code) {
         case 7:
            code = this.pickDirection(7, 19684);
            break;
         case 8:
            code = selectIfLess(19684 - this.posX, 5204 - this.posY, 1, 16);
            break;
         case 9:
            code = this.pickDirection(9, 90596);
            break;
         case 10:
            code = selectIfLess(this.posX - 90596, 5204 - this.posY, 1, 18);
            break;
         case 12:
            code = selectIfLess(19684 - this.posX, this.posY - 36692, 5, 17);
            break;
         case 14:
            code = selectIfLess(this.posX - 90596, this.posY - 36692, 5, 19);
            break;
         default:
            break;
         }
      }

      return code;
   }

   /**
    * The slope carries 7 fraction bits and is cut down by integer division. Example: (0,0) to
    * (256,128) gives slope 64, so x 128 yields 64. Equal x values return y0 and avoid dividing by
    * zero.
    */
   private static int lerpInterp(int x0, int y0, int x1, int y1, int x) {
      if (x0 != x1) {
         int slope = (y1 - y0 << 7) / (x1 - x0);
         return (slope * x >> 7) + (y0 - (slope * x0 >> 7));
      } else {
         return y0;
      }
   }

   /**
    * initZones runs first so the tests use the position after collisions. Inside 16596..20820 and
    * below height 3072, it returns 20 for the 19684 edge and 21 for the other; up to 3456 it
    * returns 0. Within 512 outside that band and below 3456 it returns -2. Higher or farther cases
    * add 9, or 10 beyond y 21332, matching the corner codes.
    */
   private int pickDirection(int dir, int bound) {
      int code = dir;
      this.initZones();
      if (this.posY > 16596) {
         if (this.posY < 20820) {
            if (this.posZ < 3072) {
               if (bound == 19684) {
                  code = 20;
               } else {
                  code = 21;
               }
            } else if (this.posZ < 3456) {
               code = 0;
            } else {
               code += 9;
            }
         } else if (this.posY < 21332) {
            if (this.posZ < 3456) {
               code = -2;
            } else {
               code += 9;
            }
         } else {
            code += 10;
         }
      } else if (this.posY > 16084) {
         if (this.posZ < 3456) {
            code = -2;
         } else {
            code += 9;
         }
      } else {
         code += 9;
      }

      return code;
   }

   private static int selectIfLess(int value, int limit, int ifLess, int otherwise) {
      if (value < limit) {
         return ifLess;
      } else {
         return otherwise;
      }
   }

   /**
    * The boxes are tested in order, and each later box sees the position already corrected by an
    * earlier hit. The sets at x 17636..19684 and 90596..92644 have the same size and depth. The
    * rest point is predicted again at the end because a hit changes the velocity.
    */
   final void initZones() {
      this.clipToBounds(0, 0, 0, 110080, 3968, 65000);
      this.clipToBounds(0, 40320, 0, 110080, 44416, 65000);
      this.clipToBounds(90596, 16084, 0, 92644, 16596, 3072);
      this.clipToBounds(90596, 20820, 0, 92644, 21332, 3072);
      this.clipToBounds(90596, 16596, 3072, 92644, 20820, 3456);
      this.clipToBounds(92644, 16596, 0, 92900, 20820, 3072);
      this.clipToBounds(17636, 16084, 0, 19684, 16596, 3072);
      this.clipToBounds(17636, 20820, 0, 19684, 21332, 3072);
      this.clipToBounds(17636, 16596, 3072, 19684, 20820, 3456);
      this.clipToBounds(17380, 16596, 0, 17636, 20820, 3072);
      this.integrateImpulse();
   }

   // stops the move at the box face it crossed and reflects that velocity component
   private boolean clipToBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
      int plane;
      int crossA;
      int crossB;
      if (this.posX != this.prevX) {
         plane = -1;
         if (this.prevX <= minX && this.posX >= minX) {
            plane = minX;
         } else if (this.prevX >= maxX && this.posX <= maxX) {
            plane = maxX;
         }

         if (plane != -1) {
            crossA = lerpInterp(this.prevX, this.prevY, this.posX, this.posY, plane);
            if (crossA >= minY && crossA <= maxY) {
               crossB = lerpInterp(this.prevX, this.prevZ, this.posX, this.posZ, plane);
               if (crossB >= minZ && crossB <= maxZ) {
                  this.posX = plane;
                  this.posY = crossA;
                  this.posZ = crossB;
                  impulseX = -(impulseX >> 1);
                  return true;
               }
            }
         }
      }

      if (this.posY != this.prevY) {
         plane = -1;
         if (this.prevY <= minY && this.posY >= minY) {
            plane = minY;
         } else if (this.prevY >= maxY && this.posY <= maxY) {
            plane = maxY;
         }

         if (plane != -1) {
            crossA = lerpInterp(this.prevY, this.prevX, this.posY, this.posX, plane);
            if (crossA >= minX && crossA <= maxX) {
               crossB = lerpInterp(this.prevY, this.prevZ, this.posY, this.posZ, plane);
               if (crossB >= minZ && crossB <= maxZ) {
                  this.posX = crossA;
                  this.posY = plane;
                  this.posZ = crossB;
                  impulseY = -(impulseY >> 1);
                  return true;
               }
            }
         }
      }

      if (this.posZ != this.prevZ) {
         plane = -1;
         if (this.prevZ <= minZ && this.posZ >= minZ) {
            plane = minZ;
         } else if (this.prevZ >= maxZ && this.posZ <= maxZ) {
            plane = maxZ;
         }

         if (plane != -1) {
            crossA = lerpInterp(this.prevZ, this.prevX, this.posZ, this.posX, plane);
            if (crossA >= minX && crossA <= maxX) {
               crossB = lerpInterp(this.prevZ, this.prevY, this.posZ, this.posY, plane);
               if (crossB >= minY && crossB <= maxY) {
                  this.posX = crossA;
                  this.posY = crossB;
                  this.posZ = plane;
                  impulseZ = -(impulseZ >> 1);
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Fills box with position plus offset in slots 0 to 2 and the size in slots 3 to 5, all shifted
    * left by 7. It returns false, leaving box untouched, when the frame's slot byte is negative.
    */
   final boolean fillHitboxes(int[] box) {
      byte slot;
      if ((slot = spriteFrames[(this.frame << 4) + 9]) >= 0) {
         int base = slot + this.boneBase << 3;
         box[0] = this.posX + (modelFrames[base + 0] << 7);
         box[1] = this.posY + (modelFrames[base + 1] << 7);
         box[2] = this.posZ + (modelFrames[base + 2] << 7);
         box[3] = modelFrames[base + 3] << 7;
         box[4] = modelFrames[base + 4] << 7;
         box[5] = modelFrames[base + 5] << 7;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Gives an angle from 0 to 360 that is exact at multiples of 45 and linear in between. Negative
    * py gives 0 to 180, so (100, -100) gives 45 and (-100, 0) gives 180. fixedBits keeps precision
    * through the division. px and py must not both be zero.
    */
   static int angleOf(int px, int py, int fixedBits) {
      int absY = py < 0 ? -py : py;
      int scaled;
      if (px >= 0) {
         scaled = (45 << fixedBits) - 45 * (((px - absY) << fixedBits) / (px + absY));
      } else {
         scaled = (135 << fixedBits) - 45 * (((px + absY) << fixedBits) / (absY - px));
      }

      if (py <= 0) {
         return scaled >> fixedBits;
      } else {
         return 360 - (scaled >> fixedBits);
      }
   }

   /**
    * Aims at targetX with y 18560, moved to 19840 when posY is below 15700 and to 17280 when it is
    * above 26196. The result is in degrees, not a direction.
    */
   private int angleToGoal() {
      int goalY = 18560;
      if (this.posY < 15700) {
         goalY = 19840;
      }

      if (this.posY > 26196) {
         goalY = 17280;
      }

      int dx = targetX - this.posX;
      int dy = goalY - this.posY;
      if (dx != dy || dx != 0) {
         return angleOf(dx, dy, 8);
      }
      return this.heading;
   }

   /**
    * Fires whenever stepsLeft is at or below byte 5 and keeps no record of having fired, so each
    * call under that condition fires again. For kind 4, level 5 gives a spread of 24 and an offset
    * from -12 to 11 degrees. Other kinds lob toward target and clear it, or shoot along the
    * heading: 270 + heading*45 maps heading 2 to 0 and heading 4 to 90, as in directionBands.
    */
   final boolean tryFireSlot() {
      if (stateRecords[this.stateOffset + 5] >= this.stepsLeft) {
         int speed = stateRecords[this.stateOffset + 7] << 5;
         int lift = stateRecords[this.stateOffset + 6] << 5;
         int angle;
         if (this.kind == 4) {
            speed += (this.level << 3) + (DrawUtil.nextRandom() & 63);
            int facing = this.angleToGoal();
            int spread = 17 - this.level << 1;
            angle = facing + (DrawUtil.nextRandom() % spread - (spread >> 1));
            ++this.hitCount;
         } else {
            if (this.target != null) {
               ball.launchToward(this.target.posX, this.target.posY, lift);
               this.target = null;
               return true;
            }

            angle = 270 + this.heading * 45;
         }

         // Only one wrap is applied each way, which is enough when the angle is within 360 of the
         // range 0..359.
         if (angle >= 360) {
            angle -= 360;
         }

         if (angle < 0) {
            angle += 360;
         }

         int vx = speed * MatchScreen.cosTable[angle] >> 7;
         int vy = speed * MatchScreen.sinTable[angle] >> 7;
         ball.applyImpulse(vx, vy, lift);
         return true;
      } else {
         return false;
      }
   }

   /**
    * The bounds are inclusive, and an inactive unit is never inside.
    */
   final boolean isInside(int x1, int y1, int x2, int y2) {
      if (this.active && this.posX >= x1 && this.posX <= x2 && this.posY >= y1 && this.posY <= y2) {
         return true;
      }
      return false;
   }

   /**
    * Only x and y are clamped, inclusively; z stays as it is.
    */
   final void clampPosition(int x1, int y1, int x2, int y2) {
      if (this.posX < x1) {
         this.posX = x1;
      } else if (this.posX > x2) {
         this.posX = x2;
      }

      if (this.posY < y1) {
         this.posY = y1;
      } else if (this.posY > y2) {
         this.posY = y2;
      }

   }

   /**
    * Restores only the drawn cells and the frame, so painting can replay without touching the
    * simulated position. i is the first of the entry's four slots.
    */
   final void loadSnapshot(int i) {
      this.cellX = this.snapshot[i + 0];
      this.cellY = this.snapshot[i + 1];
      this.cellZ = this.snapshot[i + 2];
      this.frame = this.snapshot[i + 3];
   }

   /**
    * The short cast keeps only the low 16 bits of each value.
    */
   final void saveSnapshot(int i) {
      this.snapshot[i + 0] = (short)this.cellX;
      this.snapshot[i + 1] = (short)this.cellY;
      this.snapshot[i + 2] = (short)this.cellZ;
      this.snapshot[i + 3] = (short)this.frame;
   }
}
