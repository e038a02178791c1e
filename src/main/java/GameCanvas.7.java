/*
 * Turns key events into game actions on a full-screen Nokia canvas whose game state sits mostly in
 * static fields shared with the rest of the program. handleKey reads paused, battleActive and
 * dialogHasChoices to choose what a key means. The soft keys change input mode or close dialogs,
 * and the fire key either jumps between linked points in chapter 5 or resolves the current
 * encounter. The direction keys move the hero. Every branch that changes state ends with repaint()
 * and then serviceRepaints(), so the screen is redrawn before the handler returns.
 */
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

   public static GameState gameState;
   /**
    * Ten bytes, filled from fixed cells of gameState.tiles when an encounter is resolved in
    * chapter 7; the length must match those ten copies.
    */
   public static byte[] codes = new byte[10];
   public static Hero hero;
   public static String[] dialogLines;
   /**
    * Any negative value makes handleKey ignore every key, as paused does.
    */
   public static int screenState;
   public static int menuCursor;
   public static int gold;
   public static int stage;
   public static int itemCursor;
   public static int mode;
   public static int chapter;
   public static int playerX;
   public static int playerY;
   public static int inputMode;
   public static int animFrame;
   public static int bonusCount;
   public static int enemyCount;
   public static boolean paused;
   public static boolean battleActive;
   /**
    * Together with battleActive, decides what the left soft key does: neither flag set switches
    * input mode, choices set runs the name-based branch, and battle alone with no choices resolves
    * the encounter.
    */
   public static boolean dialogHasChoices;
   public static boolean active;
   public static boolean dialogOpen;
   /**
    * These four arrays are handed unchanged to GameData.runStage together with gold and
    * bonusCount.
    */
   public static int[] enemyCounts;
   public static int[] gold2;
   public static int[] itemCounts;
   public static int[] levelFlags;
   public int choiceCount;
   public int cursor;
   /**
    * Step for direction events whose type is not 1; byteLimit is the step for type 1, so by
    * default a type 1 event moves twice as far.
    */
   public int caseOffset = 4;
   public int byteLimit = 8;
   public int state;
   public int index;
   public boolean dirty;

   /**
    * Only type 3 triggers menu, dialog, jump and encounter actions. Type 1 moves by byteLimit, and
    * other types move by caseOffset.
    */
   private void handleKey(int key, int type) {

      final int o = 0;

      if (paused || screenState < o) {

         return;
      }
      // MIDP game actions let navigation keys and the number keys 4, 6, 2, 8 and 5 act alike: 2 is
      // LEFT, 5 RIGHT, 1 UP, 6 DOWN, 8 FIRE.
      final int ga = getGameAction(key);
      // Captured before any change, so the movement code can test the hero's previous moveCursor.
      final int earlydir = hero.moveCursor;

      if (type == 3) {

         // Key -6 is the Nokia left soft key.
         if (key == -6 && !dialogHasChoices && !battleActive) {

            inputMode = 1;
            animFrame = o;
            menuCursor = o;

            repaint();

            serviceRepaints();

         } else if (key == -7 && (!battleActive || dialogHasChoices)) {

            // The right soft key (-7) works outside battle, or in battle only while choices are
            // shown. It clears both flags, sets active and resets enemyCount to 2.
            dialogHasChoices = false;
            battleActive = false;
            active = true;
            enemyCount = 2;

            repaint();

            serviceRepaints();

         } else if (key == -6 && dialogHasChoices) {

            // The first dialog line picks the follow-up. The first two names switch to inputMode 2
            // with nine choices and animFrame 20. The next four behave like the plain soft-key
            // case, and any other line does nothing here.
            if (dialogLines[o] == "William" || dialogLines[o] == "James") {

               menuCursor = o;
               cursor = o;

               choiceCount = 9;
               animFrame = 20;
               inputMode = 2;

               dirty = true;

               repaint();

               serviceRepaints();

            } else if (dialogLines[o] == "Angela"
                  || dialogLines[o] == "Boon Kiat"
                  || dialogLines[o] == "Dylan"
                  || dialogLines[o] == "Andrew") {

               inputMode = 1;
               animFrame = o;
               menuCursor = o;

               dirty = true;

               repaint();

               serviceRepaints();

            }

         }

         // Key 53 is the number 5 key, treated like FIRE.
         if (key == 53 || ga == 8) {

            // Only outside battle; in battle the same keys go to the encounter block below.
            if (!battleActive && chapter == 5) {

               // Jump between linked points of the chapter 5 map

               if (hero.posX == 16 && hero.posY == 438) {

                  // Positions must match exactly, and the else-if chain allows one jump per press.
                  // Links are one-way: 16,438 leads to 112,150, which leads on to 256,134 on the
                  // next press, not back.
                  hero.posX = 112;
                  hero.posY = 150;

               } else if (hero.posX == 128 && hero.posY == 358) {

                  hero.posX = 304;
                  hero.posY = 278;

               } else if (hero.posX == 16 && hero.posY == 214) {

                  hero.posX = 304;
                  hero.posY = 86;

               } else if (hero.posX == 16 && hero.posY == 102) {

                  hero.posX = 448;
                  hero.posY = 70;

               } else if (hero.posX == 80 && hero.posY == 182) {

                  hero.posX = 240;
                  hero.posY = 310;

               } else if (hero.posX == 112 && hero.posY == 150) {

                  hero.posX = 256;
                  hero.posY = 134;

               } else if (hero.posX == 208 && hero.posY == 198) {

                  hero.posX = 96;
                  hero.posY = 38;

               } else if (hero.posX == 192 && hero.posY == 102) {

                  hero.posX = 368;
                  hero.posY = 166;

               } else if (hero.posX == 320 && hero.posY == 438) {

                  hero.posX = 384;
                  hero.posY = 310;

               } else if (hero.posX == 352 && hero.posY == 422) {

                  hero.posX = 448;
                  hero.posY = 246;

               } else if (hero.posX == 240 && hero.posY == 310) {

                  hero.posX = 80;
                  hero.posY = 182;

               } else if (hero.posX == 304 && hero.posY == 278) {

                  hero.posX = 176;
                  hero.posY = 342;

               } else if (hero.posX == 320 && hero.posY == 246) {

                  hero.posX = 384;
                  hero.posY = 358;

               } else if (hero.posX == 384 && hero.posY == 310) {

                  hero.posX = 320;
                  hero.posY = 438;

               } else if (hero.posX == 416 && hero.posY == 214) {

                  hero.posX = 16;
                  hero.posY = 102;

               } else if (hero.posX == 384 && hero.posY == 358) {

                  hero.posX = 128;
                  hero.posY = 358;

               } else if (hero.posX == 448 && hero.posY == 246) {

                  hero.posX = 16;
                  hero.posY = 214;

               } else if (hero.posX == 368 && hero.posY == 166) {

                  hero.posX = 320;
                  hero.posY = 246;

               } else if (hero.posX == 448 && hero.posY == 166) {

                  hero.posX = 352;
                  hero.posY = 422;

               } else if (hero.posX == 448 && hero.posY == 70) {

                  hero.posX = 240;
                  hero.posY = 22;

               } else if (hero.posX == 336 && hero.posY == 38) {

                  hero.posX = 256;
                  hero.posY = 166;

               } else if (hero.posX == 304 && hero.posY == 86) {

                  hero.posX = 448;
                  hero.posY = 166;

               } else if (hero.posX == 240 && hero.posY == 22) {

                  hero.posX = 192;
                  hero.posY = 102;

               } else if (hero.posX == 96 && hero.posY == 38) {

                  hero.posX = 16;
                  hero.posY = 438;

               } else if (hero.posX == 176 && hero.posY == 342) {

                  hero.posX = 448;
                  hero.posY = 166;

               } else if (hero.posX == 256 && hero.posY == 166) {

                  hero.posX = 336;
                  hero.posY = 38;

               } else if (hero.posX == 256 && hero.posY == 134) {

                  hero.posX = 416;
                  hero.posY = 214;

               }

               // Runs whether or not a link matched, so fire anywhere in chapter 5 still resets
               // enemyCount and repaints.
               active = true;
               enemyCount = 2;

               repaint();

               serviceRepaints();
            }
         }
      }

      // keyfire

      if (  (key == -6
            || ga == 8
            || key == 53)
            && !dialogHasChoices
            && battleActive) {

         // Events that are not type 3 skip the encounter logic but still reach the shared reset
         // and the early return below.
         if (type == 3) {

            // These names start a fight in mode 1, saving the hero's position in playerX and
            // playerY and setting dialogOpen before changeScreenDelayed(91).
            if (dialogLines[o] == "Skeleton King"
                  || dialogLines[o] == "WereWolf"
                  || dialogLines[o] == "Gargoyle"
                  || dialogLines[o] == "Dracula Queen"
                  || dialogLines[o] == "Dracula") {

               mode = 1;
               playerX = hero.posX;
               playerY = hero.posY;
               dialogOpen = true;

               if (chapter == 7) {

                  // Copies tiles[23][24] into codes[0] through tiles[5][27] into codes[9]; the
                  // next branch repeats this copy, so both must change together.
                  codes[o] = gameState.tiles[23][24];
                  codes[1] = gameState.tiles[26][26];
                  codes[2] = gameState.tiles[20][18];
                  codes[3] = gameState.tiles[12][19];
                  codes[4] = gameState.tiles[23][28];
                  codes[5] = gameState.tiles[17][15];
                  codes[6] = gameState.tiles[12][11];
                  codes[7] = gameState.tiles[13][4];
                  codes[8] = gameState.tiles[12][15];
                  codes[9] = gameState.tiles[5][27];
               }

               changeScreenDelayed(91);

            } else if (dialogLines[o] == "  "
                  || dialogLines[o] == "Skeleton"
                  || dialogLines[o] == "Gargoyle Stone") {

               // The first of these three literals selects mode 4, the other two mode 3; otherwise
               // this matches the branch above.
               if (dialogLines[o] == "  ") {

                  mode = 4;

               } else {

                  mode = 3;
               }

               playerX = hero.posX;
               playerY = hero.posY;
               dialogOpen = true;

               if (chapter == 7) {

                  codes[o] = gameState.tiles[23][24];
                  codes[1] = gameState.tiles[26][26];
                  codes[2] = gameState.tiles[20][18];
                  codes[3] = gameState.tiles[12][19];
                  codes[4] = gameState.tiles[23][28];
                  codes[5] = gameState.tiles[17][15];
                  codes[6] = gameState.tiles[12][11];
                  codes[7] = gameState.tiles[13][4];
                  codes[8] = gameState.tiles[12][15];
                  codes[9] = gameState.tiles[5][27];
               }

               changeScreenDelayed(91);

            } else if (dialogLines[o] == "Yeap") {

               // Acts only at stage 28, advancing to 29 and clearing tile [5][1], so later presses
               // do nothing.
               if (stage == 28) {

                  stage = stage + 1;
                  gameState.tiles[5][1] = o;
               }

            } else if (dialogLines[o] == "     ") {

               // Stage is 31 only for the runStage call, then becomes -1 before screen 90 is
               // requested.
               GameData.prepareStage();
               GameCanvas.stage = 31;
               GameData.runStage(enemyCounts,
                     gold2,
                     itemCounts,
                     gold,
                     GameCanvas.stage,
                     GameCanvas.chapter,
                     levelFlags,
                     bonusCount);
               GameCanvas.stage = -1;

               changeScreenDelayed(90);
            }

            // Every type 3 press here ends the battle state, even when the first line matched no
            // name.
            dialogHasChoices = false;
            battleActive = false;

         }

         // The return stops the movement code from running for these keys.
         active = true;
         enemyCount = 2;
         itemCursor = o;

         repaint();

         serviceRepaints();

         return;
      }

      if (    (   ga == 2
               || key == 52
               || ga == 5
               || key == 54
               || ga == 1
               || key == 50
               || ga == 6
               || key == 56)
            && !battleActive) {

         hero.moved = type == 2;

         // The hero moves only when rollEvent() returns 2; any other result leaves position and
         // direction unchanged.
         if (rollEvent() == 2) {

            if (ga == 2 || key == 52) {

               if (type == 1) {

                  // With the default steps, a type 1 left event calls hero.move(-8, 0) and any
                  // other type calls hero.move(-4, 0).
                  hero.move(-byteLimit, o);

               } else {

                  hero.move(-caseOffset, o);
               }

               // Each direction owns a pair of moveCursor values: left 0 and 1, right 4 and 5, up
               // 2 and 3, down 6 and 7. The cursor is reset to the first value of the pair only
               // when the previous value lies outside it. For example, a previous value of 1
               // moving left stays 1, while 4 moving left becomes 0.
               if (earlydir != 0 && earlydir != 1) {

                  hero.moveCursor = o;
               }

            } else if (ga == 5 || key == 54) {

               if (type == 1) {

                  hero.move(byteLimit, o);

               } else {

                  hero.move(caseOffset, o);
               }

               if (earlydir != 4 && earlydir != 5) {

                  hero.moveCursor = 4;
               }

            } else if (ga == 1 || key == 50) {

               if (type == 1) {

                  hero.move(o, -byteLimit);

               } else {

                  hero.move(o, -caseOffset);
               }

               if (earlydir != 2 && earlydir != 3) {

                  hero.moveCursor = 2;
               }

            } else if (ga == 6 || key == 56) {

               if (type == 1) {

                  hero.move(o, byteLimit);

               } else {

                  hero.move(o, caseOffset);
               }

               if (earlydir != 6 && earlydir != 7) {

                  hero.moveCursor = 6;
               }
            }

            // moveDir records the kind of step: 1 after a type 1 event, 2 after any other.
            if (type == 1) {

               hero.moveDir = 1;

            } else {

               hero.moveDir = 2;
            }
         }
      }
   }
}
