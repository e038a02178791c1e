/*
 * Runs a fixed 176x208 full-screen canvas as a state machine keyed by a numeric screenId.
 * setScreen loads what a screen needs and then switches to it. The key handlers route input by the
 * current screenId, and drawScreen paints the framed layouts for the credit, menu, scrolling-text,
 * loading, high-score and dialog modes. Entering screen 11 starts one shared Timer that ticks
 * every 83 ms; each tick advances frameCounter and, unless dirty is set, updates and repaints the
 * main or battle screen. Most state is static and is touched by the timer thread, the event thread
 * and the short thread started in changeScreenDelayed.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public int counter;
    public int delay;
    public String infoText = "";
    public String headerText = "";
    public String bodyText = "";
    public int loadPhase = 0;
    public int mode2 = 1;
    /**
     * Current screen. The timer tick, the key handlers and drawScreen all branch on it, and
     * setScreen assigns it only after the new screen's loading has finished.
     */
    public static int screenId;
    public static Image cursorImage;
    public static Image backgroundImage;
    /**
     * Counts timer ticks and wraps to 0 at 9999. It drives the blinking (frameCounter % 10 < 5)
     * and the loading dots.
     */
    public static int frameCounter;
    public static int menuCursor;
    public static String dialogLines[];
    public int byteLimit = 8;
    public static int fadeAlpha;
    public int charIndex;
    public String menuLabels[];
    public static int difficultyStep;
    public int stepCount;
    public int characterId;
    public int battleStage;
    /**
     * Countdown that the battle tick drains. Each battle stage waits for it to reach zero before
     * it advances.
     */
    public int actionCost;
    private static final int SCREEN_HIGHSCORE = 5;
    private static final int SCREEN_GAME_GAMEMENU = 50;
    private static final int SCREEN_GAME_IMPORT = 60;
    private static final int SCREEN_GAME_RANKING = 61;
    /**
     * Zero or negative pixel offset of the mode 3 text. -scrollOffset / rowHeight is the index of
     * the first visible line.
     */
    public int scrollOffset;
    private static final int SCREEN_GAME_BATTLE = 91;
    public static int inputMode;
    public int tryCount;
    public static int playerX;
    public static Graphics graphics;
    public GameLogic data;
    /**
     * Number of text rows shown at once in mode 3.
     */
    public int intLimit = 10;
    /**
     * While true, the timer tick stops after updating its counters, so no game update or repaint
     * runs while setScreen is loading.
     */
    public boolean dirty;
    public MainMidlet midlet;
    public Thread worker;
    public int animating;
    private static final int SCREEN_TITLE = 11;
    private static final int SCREEN_MENU = 12;
    private static final int SCREEN_GAME_INTRO = 20;
    private static final int SCREEN_GAME_CREDIT = 21;
    private static final int SCREEN_GAME_MAIN = 90;
    public int rowHeight = 12;
    public int score;
    public Timer gameTimer;
    public static GameSession player;
    public static Hero hero;
    public static int bonusCount;
    public static int roundIndex;

    // ------------------------------------------------------------------------
    // Screen rendering
    // ------------------------------------------------------------------------

    private void drawScreen(int mode) {
        // Border frames (concentric rectangles)
        graphics.setColor(8, 81, 156);
        // Five rectangles, each inset by one pixel and alternating blue shades, form a bevelled
        // border. The black fill at (5,5) then clears the 166x198 interior, so every mode draws on
        // a blank frame.
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(66, 134, 198);
        graphics.fillRect(1, 1, 174, 206);
        graphics.setColor(132, 186, 247);
        graphics.fillRect(2, 2, 172, 204);
        graphics.setColor(66, 134, 198);
        graphics.fillRect(3, 3, 170, 202);
        graphics.setColor(8, 81, 156);
        graphics.fillRect(4, 4, 168, 200);
        graphics.setColor(0, 0, 0);

        graphics.fillRect(5, 5, 166, 198);

        if (mode == 1) {
            if (screenId == SCREEN_GAME_INTRO) {
                silenceChannels();
            }
            drawText(graphics, "Thanks for playing", 87, 74, 2, 1);
            drawText(graphics, "Ghost", 87, 88, 3, 1);
            drawText(graphics, "Hunter", 87, 104, 3, 1);
            drawText(graphics, "Powered by Brightfall", 88, 122, 2, 1);
            drawText(graphics, "www.brightfall.example", 88, 132, 2, 1);
            if (screenId == SCREEN_GAME_CREDIT) {
                drawText(graphics, "Back", 172, 195, 2, 2);
            }
            return;
        }

        if (mode == 2) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (screenId != SCREEN_TITLE) {
                drawText(graphics, menuLabels[menuCursor], 88, 158, 3, 1);
                // True for 5 ticks out of every 10 (about 415 ms). The two branches move the
                // arrows one pixel outward and back, so they appear to pulse.
                if (frameCounter % 10 < 5) {
                    drawText(graphics, "(Press 5 to enter)", 88, 183, 2, 1);
                    // The 9x9 clip shows only part of cursorImage. At 107 the image is drawn at x
                    // 156 with the clip at 165, so columns 9 to 17 of the image are the ones
                    // visible.
                    graphics.setClip(2, 160, 9, 9);
                    graphics.drawImage(cursorImage, 2, 160, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(165, 160, 9, 9);
                    graphics.drawImage(cursorImage, 156, 160, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(1, 160, 9, 9);
                    graphics.drawImage(cursorImage, 1, 160, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(166, 160, 9, 9);
                    graphics.drawImage(cursorImage, 157, 160, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Resets the clip to the full screen, because earlier frames may have left it at a
                // 9x9 window.
                graphics.setClip(0, 0, 176, 208);
                if (frameCounter % 10 < 5) {
                    drawText(graphics, "Press Any Key", 88, 178, 2, 1);
                }
            }
            return;
        }

        if (mode == 3) {
            if (screenId == SCREEN_GAME_IMPORT) {
                drawText(graphics, "Instructions", 88, 30, 3, 1);
            } else {
                drawText(graphics, "Story Lines", 88, 30, 3, 1);
            }

            // Example: with scrollOffset -24 and rowHeight 12, the first index is 2 and visibleEnd
            // is 2 + 10 = 12, clamped to the number of lines.
            int visibleEnd = -scrollOffset / rowHeight + intLimit;
            if (visibleEnd > dialogLines.length) {
                visibleEnd = dialogLines.length;
            }
            for (int idx = -scrollOffset / rowHeight; idx < visibleEnd; idx++) {
                // A line that follows an empty line is drawn one pixel higher. Index 0 is skipped
                // so that idx - 1 never goes negative.
                if (idx != 0 && dialogLines[idx - 1].equals("")) {
                    drawText(graphics, dialogLines[idx], 88, 60 + rowHeight * idx + scrollOffset - 1, 2, 1);
                } else {
                    drawText(graphics, dialogLines[idx], 88, 60 + rowHeight * idx + scrollOffset, 2, 1);
                }
            }

            // The up arrow shows only after scrolling. The clip at x 84 with the image at 66
            // exposes image columns 18 to 26, and the down arrow drawn at 57 exposes columns 27 to
            // 35.
            if (scrollOffset < 0) {
                graphics.setClip(84, 48, 9, 9);
                graphics.drawImage(cursorImage, 66, 48, Graphics.TOP | Graphics.LEFT);
            }
            // Since scrollOffset is negative, this is the index of the last visible row. The down
            // arrow appears while that row comes before the final line.
            if (intLimit - 1 - scrollOffset / rowHeight < dialogLines.length - 1) {
                graphics.setClip(84, 183, 9, 9);
                graphics.drawImage(cursorImage, 57, 183, Graphics.TOP | Graphics.LEFT);
            }

            if (screenId == SCREEN_GAME_IMPORT) {
                drawText(graphics, "Back", 172, 195, 2, 2);
            } else {
                drawText(graphics, "Next", 4, 195, 2, 0);
            }
            return;
        }

        if (mode == 4) {
            String loading = "Loading ...";
            // frameCounter % 12 / 3 yields 0 to 3, so the text shows "Loading " plus 0 to 3 dots,
            // one cycle every 12 ticks. x comes from the full string's width, so the text does not
            // shift as the dots change.
            drawText(graphics, loading.substring(0, loading.length() - 3 + frameCounter % 12 / 3),
                    88 - textWidth(loading, 3) / 2, 104, 3, 0);
            return;
        }

        if (mode == SCREEN_HIGHSCORE) {
            drawText(graphics, "High Score", 88, 30, 3, 1);
            // Times are stored in seconds and shown as h:m:s without zero padding. For example,
            // 3725 shows as 1:2:5.
            drawText(graphics, "Best Time : " + data.times[0] / 3600 + ":" + (data.times[0] / 60) % 60 + ":" + data.times[0] % 60,
                    88, 60, 2, 1);
            drawText(graphics, "Last Time : " + data.times[1] / 3600 + ":" + (data.times[1] / 60) % 60 + ":" + data.times[1] % 60,
                    88, 75, 2, 1);
            drawText(graphics, "Back", 172, 195, 2, 2);
            return;
        }

        if (mode == 6) {
            if (loadPhase == 1) {
                infoText = "Loading ...";
            }
            // In phase 1 the text uses size 3 at y 104. Otherwise infoText uses size 2 and sits 30
            // pixels higher, above the header and body.
            drawText(graphics, infoText, 87, 104 - (loadPhase == 1 ? 0 : 30),
                    loadPhase == 1 ? 3 : 2, 1);

            if (loadPhase == 2) {
                // When mode2 is 1, only the body is drawn, moved up 12 pixels. When it is 2, only
                // the header is drawn. Any other value draws both.
                if (mode2 != 1) {
                    drawText(graphics, headerText, 87, 92, 3, 1);
                }
                if (mode2 != 2) {
                    try {
                        int offset = 0;
                        int lineY = 0;
                        int textLen = bodyText.length();

                        // Wrap the body text at the last space within 29 characters
                        while (offset < textLen) {
                            // Each line ends at the last space at or before offset + 29, and the
                            // next line starts just after that space. If the substring bounds are
                            // invalid, it throws and the empty catch leaves the remaining lines
                            // undrawn for this frame.
                            if (offset + 29 < textLen) {
                                int spacePos = bodyText.lastIndexOf(32, offset + 29);
                                drawText(graphics, bodyText.substring(offset, spacePos), 87, 110 + lineY - (mode2 == 1 ? 12 : 0), 2, 1);
                                offset = spacePos + 1;
                                lineY += 12;
                            } else {
                                drawText(graphics, bodyText.substring(offset), 87, 110 + lineY - (mode2 == 1 ? 12 : 0), 2, 1);
                                offset = textLen;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                drawText(graphics, "Cancel", 172, 195, 2, 2);
            }
        }
    }


	public static int gold2[];
	public static int enemyCounts[];
	/**
	 * Battle side state read by the tick. Slots 1, 3 and 5 of partyHealth all being zero ends the
	 * battle.
	 */
	public static int partyHealth[];
    public int hpValue;
    public static int actionKind;
    public static boolean hasItems;
    public static boolean battleOver;
    public static int playerByte;

    /**
     * Clears dirty and parks screenId on 30, or 31 when the target is 90 or 91, so the tick only
     * repaints while images are released. A thread then sleeps 50 ms and calls setScreen(target)
     * off the event thread.
     */
    public final void changeScreenDelayed(final int screen) {
        silenceChannels();
        playEffect(1);
        dirty = false;
        screenId = 30;

        releaseImages();

        if (screen == 90 || screen == 91) {
            screenId = 31;
        }
        (new Thread() {

            public int target;
            private final GameCanvas canvas;

            public final void run() {
                try {
                    Thread.currentThread();
                    Thread.sleep(50L);
                } catch (Exception e) {
                }

                canvas.setScreen(target);
            }

            {
                canvas = GameCanvas.this;
                target = screen;
            }
        }).start();
    }

    /**
     * Loading cases set dirty so the tick pauses. The common tail then clears dirty, publishes
     * screenId and forces a repaint. Because screenId changes last, drawing keeps using the
     * previous screen until loading completes.
     */
    public final void setScreen(int screen) {
        switch (screen) {
            case 20:
            case 21:
            case 50:
            case 51:
                dirty = true;
                break;

            case 12:
                dirty = true;
                // The effect plays only when the menu is reached from a screen other than the
                // title.
                if (screenId != SCREEN_TITLE) {
                    playEffect(0);
                }
                data.load();

                // When records[18] is zero the cursor starts on entry 1; otherwise it starts on
                // entry 0.
                if (data.records[18] == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }

                try {
                    backgroundImage = getImage(34016);
                    cursorImage = getImage(39633);
                } catch (Exception o) {
                    System.out.println("Image not found\n" + o);
                }
                frameCounter = 0;
                break;

            case 60:
            case 61:
                dirty = true;
                loadDialog(screen);

                // Every entry to a text screen starts at the top of the text.
                scrollOffset = 0;
                try {
                    cursorImage = getImage(39633);
                } catch (Exception e) {
                }
                frameCounter = 0;
                break;

            case 90:
                initLevel();
                screen = 90;
                break;

            case 91:
                resetRound();
                screen = SCREEN_GAME_BATTLE;

                silenceChannels();
                playEffect(8);
                break;

            case 11:
                dirty = true;
                // The timer is created only once, so going back to screen 11 never schedules a
                // second tick.
                if (gameTimer == null) {
                    gameTimer = new Timer();
                    // Game tick, every 83 ms
                    gameTimer.schedule(new TimerTask() {

                        private final GameCanvas canvas;

                        public final void run() {
                            frameCounter++;
                            // The wrap at 9999 keeps the counter small. The period tests below see
                            // one phase jump per wrap.
                            if (frameCounter == 9999) {
                                frameCounter = 0;
                            }

                            // Collects garbage every 50 ticks (about 4.15 s). bonusCount grows
                            // every 12 ticks (about 1 s).
                            if (frameCounter % 50 == 0) {
                                System.gc();
                            }

                            if (frameCounter % 12 == 0) {
                                bonusCount++;
                            }

                            // Counters still advance while a screen is loading; only the screen
                            // work is skipped.
                            if (canvas.dirty) {
                                return;
                            }

                            if (screenId == SCREEN_GAME_MAIN) {
                                // Stores hero.x and hero.y in playerX and fadeAlpha, clears the
                                // flag and reloads screen 90 through the delayed change. The
                                // return skips hero.update for this tick.
                                if (hasItems) {
                                    playerX = hero.x;
                                    fadeAlpha = hero.y;
                                    hasItems = false;

                                    canvas.changeScreenDelayed(SCREEN_GAME_MAIN);

                                    canvas.repaint();
                                    return;
                                }
                                hero.update();

                                canvas.repaint();
                                canvas.serviceRepaints();

                            } else if (screenId == SCREEN_GAME_BATTLE) {
                                // Rises by 5 per tick until it reaches at least 10: 0 becomes 5,
                                // then 10, then stops.
                                if (difficultyStep < 10) {
                                    difficultyStep += 5;
                                }

                                if (!battleOver) {
                                    if (enemyCounts[0] == 0 && gold2[0] == 0) {
                                        battleOver = true;
                                    } else {
                                        {
                                            // Action kinds 1 and 2 drain actionCost every 6 ticks,
                                            // and kinds 3 and up drain it every 3 ticks. Kind 0
                                            // never drains it here.
                                            if (actionKind == 1 || actionKind == 2) {
                                                if (frameCounter % 6 == 0 && canvas.actionCost > 0) {
                                                    canvas.actionCost--;
                                                }
                                            } else if (actionKind >= 3) {
                                                if (frameCounter % 3 == 0 && canvas.actionCost > 0) {
                                                    canvas.actionCost--;
                                                }
                                            }

                                            // Every 6 ticks, once a stage above 1 has used up its
                                            // cost, the battle moves on. Stages 5 and 6 drop back
                                            // to 0 and 1; any other stage goes through
                                            // advanceState.
                                            if (frameCounter % 6 == 0) {
                                                if (canvas.battleStage > 1 && canvas.actionCost == 0) {
                                                    if (canvas.battleStage != 5 && canvas.battleStage != 6) {
                                                        canvas.advanceState();
                                                    } else if (canvas.battleStage == 5) {
                                                        canvas.battleStage = 0;
                                                    } else {
                                                        canvas.battleStage = 1;
                                                    }
                                                }
                                            }

                                            if (partyHealth[1] == 0 && partyHealth[3] == 0 && partyHealth[5] == 0) {
                                                battleOver = true;
                                            }

                                            if (gold2[0] == 0 && enemyCounts[0] == 0) {
                                                battleOver = true;
                                            }
                                        }
                                    }
                                } else {
                                    // After the battle ends, the cost drains one per tick until it
                                    // is zero.
                                    if (canvas.actionCost > 0) {
                                        canvas.actionCost--;
                                    }
                                }

                                canvas.repaint();

                            } else if (screenId == 30 || screenId == 31) {
                                canvas.repaint();
                                canvas.serviceRepaints();

                            } else if (screenId == 11 || screenId == 12) {
                                canvas.repaint();
                            } else if (screenId == SCREEN_GAME_INTRO) {

                                // On the intro screen the tick sleeps 2 s on the timer thread,
                                // then stops and exits the midlet.
                                try {
                                    Thread.currentThread();
                                    Thread.sleep(2000L);
                                } catch (Exception e) {
                                }

                                canvas.midlet.setRunning(false);
                                canvas.midlet.quit();
                            }
                        }

                        {
                            canvas = GameCanvas.this;
                        }
                    }, 0L, 83L);
                }

                player = new GameSession();
                // The data object is replaced right away by one built from the gid and uid app
                // properties. If that fails, it is built from whatever gid was read and an empty
                // uid.
                data = new GameLogic();
                String gidstr = "";
                Object ex = null;
                try {
                    gidstr = midlet.getAppProperty("gid");
                    String uidstr = midlet.getAppProperty("uid");
                    data = new GameLogic(gidstr, uidstr);
                } catch (Exception e) {
                    data = new GameLogic(gidstr, "");
                }
                try {
                    backgroundImage = getImage(34016);

                    // This 2 s sleep runs on the calling thread before the splash is released.
                    Thread.currentThread();
                    Thread.sleep(2000L);
                } catch (Exception o) {
                    System.out.println("Image not found\n" + o);
                }

                score = 1;
                loadPhase = 1;
                silenceChannels();
                playEffect(0);
                frameCounter = 0;

                // Drops both the splash content and the splash reference before the collection,
                // then shows the game screen.
                midlet.splash.content = null;
                midlet.splash = null;

                System.gc();
                midlet.display.setCurrent(midlet.gameScreen);
                break;

            default:
                break;
        }
        dirty = false;

        screenId = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    public final void keyPressed(int keyCode) {
        // The -7 key returns from 50 or 21 to the menu, and from 51 to 50, where the worker
        // reference is also dropped. Text screens pass keys to the scroll handler.
        switch (screenId) {
            case 50:
            case 21:
                if (keyCode == -7) {
                    setScreen(SCREEN_MENU);
                }
                break;
            case 51:
                if (keyCode == -7) {
                    setScreen(SCREEN_GAME_GAMEMENU);
                    worker = null;
                }
                break;
            case SCREEN_GAME_IMPORT:
            case SCREEN_GAME_RANKING:
                onScrollKey(keyCode);
                break;

            case SCREEN_GAME_MAIN:
                if (inputMode == 0) {
                    // On the main screen in input mode 0, handleKey receives 3 for a press.
                    // keyRepeated passes 1 and keyReleased passes 2, so the second argument tells
                    // handleKey which key event occurred.
                    handleKey(keyCode, 3);

                } else if (inputMode == 1 || inputMode == 2) {
                    onGameKey(keyCode);
                }
                break;

            case SCREEN_GAME_BATTLE:
                handleKeyInput(keyCode);
                break;

            case SCREEN_TITLE:
            case SCREEN_MENU:
                onMenuKey(keyCode);
                break;

            default:
                break;
        }
    }

    /**
     * Key repeats matter only on the main screen in input mode 0; every other screen ignores them.
     */
    public final void keyRepeated(int keyCode) {
        switch (screenId) {
            case SCREEN_GAME_MAIN:
                if (inputMode == 0) {
                    handleKey(keyCode, 1);
                }
                break;

            case 50:
            case 21:
            case 51:
            case 60:
            case 61:
            case 91:
            default:
                break;
        }
    }

    /**
     * Only the main screen in input mode 0 reacts to key releases; every listed or other screen
     * ignores them.
     */
    public final void keyReleased(int keyCode) {
        switch (screenId) {
            case 50:
            case 21:
            case 51:
            case SCREEN_GAME_IMPORT:
            case SCREEN_GAME_RANKING:
            default:
                break;

            case SCREEN_GAME_MAIN:
                if (inputMode == 0) {
                    handleKey(keyCode, 2);
                }
                break;
        }
    }

}
