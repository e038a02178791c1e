/*
 * Sets up maps and battles for a tile-based role-playing game on a full-screen canvas, and keeps
 * nearly all game state in static fields shared across the class. initLevel rebuilds the current
 * chapter. It restores a saved game, starts a new one, or places the hero according to where the
 * hero entered. It then loads the tile sheet and grid and replays the map edits the current stage
 * has already unlocked. resetRound prepares a battle by rolling one to three enemies into
 * partyHealth, loading their images and computing the rewards, and advanceState then moves
 * battleStage through each living enemy's turn.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Chapter, stage, party and battle values live in static fields, so every user of the class reads
 * one shared copy; the per-battle counters used only by this instance are instance fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public GameLogic data;
    public static TileMap gameState;
    // Set once the chapter 7 code tiles have been copied into codes[]
    public static boolean isPaused = false;
    /**
     * Holds ten chapter 7 tiles captured on load; initLevel writes them back after the stage
     * edits, so whatever is stored here replaces the grid's value at those cells.
     */
    public static byte codes[] = new byte[10];
    public Random random = new Random(System.currentTimeMillis());
    public static GameWorld hero;

    public static Image portraitImage, backgroundImage, cursorImage, iconImage, bgTile, background, dialogImage;
    public static Image[] animFrames, battleFrames;

    /**
     * One flag per enemy slot, all cleared by resetRound at the start of each battle.
     */
    public static boolean downed[] = new boolean[3];

    public static int frameCounter;
    public static int gold;
    /**
     * A value of -1 makes initLevel continue the saved game and -2 starts a new one; other values
     * are compared against thresholds such as 22 or 46 to reapply map edits.
     */
    public static int stage;
    public static int inputMode;
    /**
     * initLevel sets this to 2, which resetRound treats as a random encounter; any other value
     * gives a fixed three-enemy fight, and the chapter 7 fixed fight sets it to 10.
     */
    public static int mode;
    /**
     * Selects the map, spawn points, tile lists and enemy table; the shown code handles chapters 1
     * to 7.
     */
    public static int chapter;
    /**
     * Spawn coordinates handed to hero.setPosition; initLevel first copies them into hero.posX and
     * hero.posY so that entering a chapter can test where the hero was.
     */
    public static int playerX;
    public static int playerY;
    public static int itemCursor;
    public static int enemyCount;
    public static int bonusCount;
    public static int turnTimer;
    public static int difficultyStep;
    public static int countdown;
    public static int activeSlot;
    public static int actionKind2;
    public static int blockCountA;
    public static int blockCountB;
    public static int expGain;
    public static int goldGain;
    public static int animFrame;
    public static int bounceOffset;

    public static boolean battleOver;
    public static boolean battleActive;
    public static boolean active;
    public static boolean hasItems;
    public static boolean dialogHasChoices;
    public static boolean dialogOpen;

    public static int enemyCounts[];
    public static int gold2[];
    public static int itemCounts[];
    public static int levelFlags[];
    /**
     * Holds up to three enemies as pairs: the even index is the enemyTable row and the odd index
     * is that row's column 1 value; an unused pair stays 0, 0.
     */
    public static int partyHealth[];
    /**
     * Eleven random multiples of 16 between 0 and 192, rerolled for every battle.
     */
    public static int expTable[];
    /**
     * Rows are filled by loadEnemyTable; column 0 picks an enemy's image and reward size, and
     * column 1 gives its starting value in partyHealth.
     */
    public static int enemyTable[][];

    public int countdown2;
    public int characterId;
    /**
     * resetRound starts this at 0 or 2, advanceState runs the enemy turns at 2 to 4, and it ends
     * at 5 or 6.
     */
    public int battleStage;
    public int charIndex = 0;
    /**
     * Number of enemies in the current battle, from 1 to 3.
     */
    public int stepCount;
    /**
     * Scratch value reused for the opening roll, for each enemy roll and for the target chosen in
     * advanceState.
     */
    public int cursor;
    public int actionCost;
    public int animating;
    public int caseOffset = 4;
    public int tryCount;
    public int counter;
    public boolean dirty;

    // Sets up the current chapter: restores or starts a game, places the hero and loads the map
    private void initLevel() {
        animFrame = 0;
        mode = 2;
        tryCount = 0;
        cursorImage = getImage(39633);
        itemCursor = 0;
        enemyCount = 0;
        turnTimer = 0;
        inputMode = 0;
        hasItems = true;
        active = false;
        dialogHasChoices = false;
        battleActive = false;
        // Copies the last spawn into hero before the spawn is overwritten, because the chapter
        // switch below tests hero.posX and hero.posY to tell which way the hero came in.
        hero.posX = playerX;
        hero.posY = playerY;
        if (stage == -1) {
            // Continue from the saved game
            data.savedState = null;
            if (data.savedState == null) {
                data.loadSavedState();
            }
            // The save is a flat int array read by fixed index: 0-3 enemyCounts, 4-7 gold2, 8
            // gold, 9-17 itemCounts, 18 stage, 19 chapter, 20-27 levelFlags and 29 bonusCount;
            // index 28 is not read here.
            enemyCounts = new int[] { data.savedState[0], data.savedState[1], data.savedState[2], data.savedState[3] };
            gold2 = new int[] { data.savedState[4], data.savedState[5], data.savedState[6], data.savedState[7] };
            gold = data.savedState[8];
            itemCounts = new int[] { data.savedState[9], data.savedState[10], data.savedState[11], data.savedState[12],
                    data.savedState[13], data.savedState[14], data.savedState[15], data.savedState[16],
                    data.savedState[17] };
            stage = data.savedState[18];
            chapter = data.savedState[19];
            levelFlags = new int[] { data.savedState[20], data.savedState[21], data.savedState[22], data.savedState[23],
                    data.savedState[24], data.savedState[25], data.savedState[26], data.savedState[27] };
            bonusCount = data.savedState[29];
            // Releases the reference once every value has been copied out.
            data.savedState = null;
            // A continued game respawns at a fixed point in chapters 1, 3, 5 and 6; in other
            // chapters playerX and playerY keep the values they already had.
            if (chapter == 1) {
                playerX = 64;
                playerY = 154;
                hero.direction = 6;
            } else if (chapter == 3) {
                playerX = 528;
                playerY = 534;
                hero.direction = 6;
            } else if (chapter == 5) {
                playerX = 432;
                playerY = 38;
                hero.direction = 6;
            } else if (chapter == 6) {
                playerX = 256;
                playerY = 502;
                hero.direction = 6;
            }
        } else if (stage == -2) {
            // New game
            stage = 1;
            chapter = 1;
            gold = 50;
            enemyCounts = new int[] { 31, 10, 0, 1 };
            gold2 = new int[] { 15, 31, 0, 1 };
            itemCounts = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
            levelFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            bonusCount = 0;
            playerX = 32;
            playerY = 26;
            hero.direction = 6;
        } else if (!dialogOpen) {
            // Entering a chapter: start position depends on where the hero came from
            switch (chapter) {
                case 1:
                    hero.direction = 6;
                    playerX = 144;
                    playerY = 10;
                    break;
                case 2:
                    playerX = 48;
                    if (hero.posY < 200) {
                        hero.direction = 2;
                        playerY = 438;
                        break;
                    }
                    hero.direction = 6;
                    playerY = 10;
                    break;
                case 3:
                    if (hero.posY < 100) {
                        hero.direction = 2;
                        playerX = 48;
                        playerY = 762;
                        break;
                    }
                    hero.direction = 6;
                    playerY = 10;
                    if (hero.posY > 200 && hero.posX < 50) {
                        playerX = 16;
                        break;
                    }
                    playerX = 752;
                    break;
                case 4:
                    if (hero.posY < 100) {
                        hero.direction = 2;
                        playerX = 32;
                        playerY = 438;
                        break;
                    }
                    hero.direction = 6;
                    playerX = 432;
                    playerY = 10;
                    break;
                case 5:
                    if (hero.posY < 100) {
                        hero.direction = 2;
                        playerX = 160;
                        playerY = 438;
                        break;
                    }
                    hero.direction = 6;
                    playerX = 32;
                    playerY = 10;
                    break;
                case 6:
                    if (hero.posY > 100) {
                        hero.direction = 6;
                        playerX = 240;
                        playerY = 6;
                        break;
                    }
                    if (hero.posY < 100 && hero.posX > 256) {
                        hero.direction = 2;
                        playerX = 208;
                        playerY = 518;
                        break;
                    }
                    hero.direction = 2;
                    playerX = 272;
                    playerY = 518;
                    break;
                case 7:
                    // Clearing isPaused here makes the code-tile snapshot below run again on every
                    // ordinary entry into chapter 7.
                    isPaused = false;
                    hero.direction = 2;
                    playerX = 192;
                    playerY = 438;
                    break;
                default:
                    break;
            }
        } else {
            // While a dialog was open the position is kept, and the hero is only moved by zero.
            hero.move(0, 0);
        }
        // Each chapter chooses its tile sheet id, and an unknown chapter leaves the id at 0. Any
        // exception from loading is swallowed, so the previous backgroundImage stays in place.
        try {
            int imageId = 0;
            if (chapter == 1) {
                imageId = 32403;
            } else if (chapter == 2) {
                imageId = 31011;
            } else if (chapter == 3) {
                imageId = 29497;
            } else if (chapter == 4) {
                imageId = 27804;
            } else if (chapter == 5) {
                imageId = 26479;
            } else if (chapter == 6) {
                imageId = 23744;
            } else if (chapter == 7) {
                imageId = 22300;
            }
            backgroundImage = getImage(imageId);
            portraitImage = getImage(2270);
        } catch (Exception e) {
        }
        hero.setPosition(playerX, playerY);
        dialogOpen = false;
        battleOver = false;
        frameCounter = 0;
        // Per-chapter tile value lists, passed to loadMap together with the grid; chapter 7 and
        // any chapter above 6 use the last pair.
        byte tilesProtect[];
        byte tilesPassable[];
        if (chapter == 1) {
            tilesProtect = new byte[] { 0, 3, 4 };
             tilesPassable = new byte[] { 5, 6, 7, 3, 4 };
        } else if (chapter == 2) {
             tilesProtect = new byte[] { 0, 1, 4, 9, 10 };
             tilesPassable = new byte[] { 2, 3, 6, 7, 8, 9, 10 };
        } else if (chapter == 3) {
            tilesProtect = new byte[] { 0, 9, 10 };
            tilesPassable = new byte[] { 2, 4, 6, 7, 8, 9, 10 };
        } else if (chapter == 4) {
             tilesProtect = new byte[] { 0, 2, 9 };
            tilesPassable = new byte[] { 2, 5, 6, 7, 8, 9 };
        } else if (chapter == 5) {
            tilesProtect = new byte[] { 0, 3, 8, 9 };
             tilesPassable = new byte[] { 6, 7, 8, 9 };
        } else if (chapter == 6) {
             tilesProtect = new byte[] { 0, 9, 10, 11, 13 };
             tilesPassable = new byte[] { 5, 6, 8, 10, 13, 14, 15 };
        } else {
            tilesProtect = new byte[] { 0, 10 };
             tilesPassable = new byte[] { 4, 5, 8, 9, 10 };
        }
        byte b[][] = buildLevelGrid(chapter);
        // Only chapters 1 to 7 call loadMap; the first numeric argument differs between chapter
        // groups, while the two 16s and the last three values are the same for all.
        switch (chapter) {
            case 1:
            case 2:
            case 3:
                gameState.loadMap(backgroundImage, 11, 1, null, 0, 0, 16,
                        16, b, tilesProtect, tilesPassable, (byte[][]) null, 50, 176, 208);
                break;
            case 4:
            case 5:
                gameState.loadMap(backgroundImage, 10, 1, null, 0, 0, 16,
                        16, b, tilesProtect, tilesPassable, (byte[][]) null, 50, 176, 208);
                break;
            case 6:
                gameState.loadMap(backgroundImage, 18, 1, null, 0, 0, 16,
                        16, b, tilesProtect, tilesPassable, (byte[][]) null, 50, 176, 208);
                break;
            case 7:
                gameState.loadMap(backgroundImage, 12, 1, null, 0, 0, 16,
                        16, b, tilesProtect, tilesPassable, (byte[][]) null, 50, 176, 208);
                break;
        }
        // Remember the original code tiles of chapter 7 the first time it is loaded
        if (!isPaused) {
            switch (chapter) {
                case 7:
                    codes[0] = gameState.tiles[23][24];
                    codes[1] = gameState.tiles[26][26];
                    codes[2] = gameState.tiles[20][18];
                    codes[3] = gameState.tiles[12][19];
                    codes[4] = gameState.tiles[23][28];
                    codes[5] = gameState.tiles[17][15];
                    codes[6] = gameState.tiles[12][11];
                    codes[7] = gameState.tiles[13][4];
                    codes[8] = gameState.tiles[12][15];
                    codes[9] = gameState.tiles[5][27];

                    isPaused = true;
                    break;
            }
        }
        // Apply map changes already made at the current stage
        if (chapter == 1) {
                if (stage >= 2) {
                    gameState.tiles[1][9] = 0;
                    gameState.tiles[1][10] = 0;
                }

        } else if (chapter == 2) {
                if (stage >= 4) {
                    gameState.tiles[3][3] = 4;
                    if (stage >= 5)
                        gameState.tiles[1][3] = 0;
                }

        } else if (chapter == 3) {
                if (stage >= 22) {
                    gameState.tiles[4][25] = 0;
                    if (stage >= 30)
                        gameState.tiles[2][47] = 0;
                }
        } else if (chapter == 4) {
                if (stage >= 23) {
                    gameState.tiles[23][7] = 0;
                    gameState.tiles[23][6] = 0;
                    if (stage >= 24) {
                        gameState.tiles[27][19] = 0;
                        gameState.tiles[28][19] = 0;
                        gameState.tiles[26][11] = 0;
                        if (stage >= 25) {
                            gameState.tiles[20][9] = 0;
                            gameState.tiles[20][10] = 0;
                            gameState.tiles[21][28] = 0;
                            if (stage >= 26) {
                                gameState.tiles[8][12] = 0;
                                gameState.tiles[13][6] = 0;
                                if (stage >= 27) {
                                    gameState.tiles[4][12] = 0;
                                    gameState.tiles[5][12] = 0;
                                    gameState.tiles[10][18] = 0;
                                    if (stage >= 28) {
                                        gameState.tiles[3][8] = 0;
                                        if (stage >= 29) {
                                            gameState.tiles[5][1] = 0;
                                            if (stage >= 30)
                                                gameState.tiles[1][27] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        } else if (chapter == 5) {
                if (stage >= 31) {
                    gameState.tiles[2][6] = 0;
                }
        } else if (chapter == 6) {
                // Some cells are set to 5 at one stage and back to 0 at the next; at stage 33, for
                // example, [24][22] ends as 0 and [24][26] stays as loaded.
                if (stage >= 31) {
                    gameState.tiles[32][13] = 11;
                    gameState.tiles[32][17] = 11;
                    gameState.tiles[30][13] = 15;
                    gameState.tiles[30][17] = 15;
                    if (stage >= 32) {
                        gameState.tiles[24][22] = 5;
                        if (stage >= 33) {
                            gameState.tiles[24][22] = 0;
                            if (stage >= 34) {
                                gameState.tiles[24][26] = 5;
                                if (stage >= 35) {
                                    gameState.tiles[24][26] = 0;
                                    if (stage >= 36) {
                                        gameState.tiles[13][20] = 5;
                                        if (stage >= 37) {
                                            gameState.tiles[13][20] = 0;
                                            gameState.tiles[1][19] = 5;
                                            if (stage >= 38) {
                                                gameState.tiles[1][19] = 0;
                                                gameState.tiles[24][7] = 5;
                                                if (stage >= 39) {
                                                    gameState.tiles[24][7] = 0;
                                                    if (stage >= 40) {
                                                        gameState.tiles[13][27] = 5;
                                                        if (stage >= 41) {
                                                            gameState.tiles[13][27] = 0;
                                                            if (stage >= 42) {
                                                                gameState.tiles[24][15] = 5;
                                                                if (stage >= 43) {
                                                                    gameState.tiles[24][15] = 0;
                                                                    gameState.tiles[4][15] = 5;
                                                                    if (stage >= 44) {
                                                                        gameState.tiles[4][15] = 0;
                                                                        if (stage >= 45)
                                                                            gameState.tiles[1][15] = 0;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        } else if (chapter == 7) {
                if (stage >= 46) {
                    gameState.tiles[6][4] = 11;
                    if (stage >= 47) {
                        gameState.tiles[10][4] = 11;
                        if (stage >= 48) {
                            gameState.tiles[24][13] = 11;
                            if (stage >= 49) {
                                gameState.tiles[21][4] = 11;
                                if (stage >= 50) {
                                    gameState.tiles[26][9] = 11;
                                    if (stage >= 51) {
                                        gameState.tiles[27][16] = 11;
                                        if (stage >= 52) {
                                            gameState.tiles[6][19] = 11;
                                            if (stage >= 53) {
                                                gameState.tiles[21][24] = 11;
                                                if (stage >= 54) {
                                                    gameState.tiles[6][11] = 11;
                                                    gameState.tiles[9][15] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            // Writing codes[] back after the edits puts the stored values at these ten cells; on
            // the load that took the snapshot, this leaves the map unchanged.
            gameState.tiles[23][24] = codes[0];
            gameState.tiles[26][26] = codes[1];
            gameState.tiles[20][18] = codes[2];
            gameState.tiles[12][19] = codes[3];
            gameState.tiles[23][28] = codes[4];
            gameState.tiles[17][15] = codes[5];
            gameState.tiles[12][11] = codes[6];
            gameState.tiles[13][4] = codes[7];
            gameState.tiles[12][15] = codes[8];
            gameState.tiles[5][27] = codes[9];

        }
        // Requests a collection after the images and grid have been replaced.
        System.gc();
        dirty = false;
    }

    // Prepares a new battle: picks the enemies, loads their images and rolls the rewards
    private void resetRound() {
        downed[0] = downed[1] = downed[2] = false;
        difficultyStep = 15;
        blockCountA = 0;
        blockCountB = 0;
        counter = 0;
        countdown = 30;
        countdown2 = 0;
        animating = 0;
        charIndex = 0;
        battleOver = false;
        itemCursor = 0;
        actionCost = 0;
        expTable = new int[11];
        for (int i = 0; i < 11; i++)
            expTable[i] = Math.abs(random.nextInt() % 13) * 16;
        // A roll of 1 starts the battle at stage 0; a roll of 2 starts it directly at stage 2, the
        // first enemy turn handled by advanceState.
        cursor = Math.abs(random.nextInt() % 2) + 1;
        if (cursor == 1)
            battleStage = 0;
        else
            battleStage = 2;
        // Cleared so that unused enemy pairs read as row 0 with value 0.
        partyHealth = new int[] { 0, 0, 0, 0, 0, 0 };
        // Chapters 3 and 4 share table 2; chapter 1 loads no table here and keeps the enemyTable
        // already in place.
        if (chapter == 2)
            loadEnemyTable(1);
        else if (chapter == 3)
            loadEnemyTable(2);
        else if (chapter == 4)
            loadEnemyTable(2);
        else if (chapter == 5)
            loadEnemyTable(3);
        else if (chapter == 6)
            loadEnemyTable(4);
        else if (chapter == 7)
            loadEnemyTable(5);

        if (mode == 2) {
            // Random encounter: one to three enemies
            stepCount = Math.abs(random.nextInt() % 3) + 1;
            for (int k = 0; k < stepCount * 2; k += 2) {
                cursor = Math.abs(random.nextInt() % 10) + 1;
                if (cursor > 5) {
                    if (chapter == 7) {
                        if (cursor > 9) {
                            partyHealth[k] = 3;
                            partyHealth[k + 1] = enemyTable[3][1];
                        } else {
                            partyHealth[k] = 0;
                            partyHealth[k + 1] = enemyTable[0][1];
                        }
                    } else {
                        partyHealth[k] = 0;
                        partyHealth[k + 1] = enemyTable[0][1];
                    }
                } else if (cursor > 2) {
                    partyHealth[k] = 1;
                    partyHealth[k + 1] = enemyTable[1][1];
                } else {
                    partyHealth[k] = 2;
                    partyHealth[k + 1] = enemyTable[2][1];
                }
            }
        } else {
            // Fixed encounter: always three enemies
            stepCount = 3;
            // Chapter 3 always gets three row 2 enemies, and so do chapters 4 and 6 when mode is
            // 3; a chapter 1 fixed fight matches no branch and keeps the cleared pairs.
            if ((chapter == 4 || chapter == 6) && mode == 3
                    || chapter == 3) {
                partyHealth[0] = 2;
                partyHealth[1] = enemyTable[2][1];
                partyHealth[2] = 2;
                partyHealth[3] = enemyTable[2][1];
                partyHealth[4] = 2;
                partyHealth[5] = enemyTable[2][1];
            } else if (chapter == 4 || chapter == 5|| chapter == 2
                    || chapter == 6) {
                partyHealth[0] = 2;
                partyHealth[1] = enemyTable[2][1];
                partyHealth[2] = 2;
                partyHealth[3] = enemyTable[2][1];
                partyHealth[4] = 3;
                partyHealth[5] = enemyTable[3][1];
            } else if (chapter == 7) {
                partyHealth[0] = 3;
                partyHealth[1] = enemyTable[3][1];
                partyHealth[2] = 3;
                partyHealth[3] = enemyTable[3][1];
                partyHealth[4] = 4;
                partyHealth[5] = enemyTable[4][1];
                // Marks the chapter 7 fixed fight; nothing in this method sets mode back.
                mode = 10;
            }
        }

        int b[] = new int[3];
        int c[] = new int[3];
        // All three slots are mapped even when there are fewer enemies, so empty slots read row 0;
        // a column 0 value outside the cases leaves the image id at 0.
        for (int k = 0; k < 3; k++) {
            switch (enemyTable[partyHealth[k * 2]][0]) {
                case 1:
                    b[k] = 20164;
                    c[k] = 1614;
                    break;
                case 3:
                    b[k] = 15089;
                    c[k] = 1807;
                    break;
                case 5:
                    b[k] = 13088;
                    c[k] = 1997;
                    break;
                case 8:
                    b[k] = 9735;
                    c[k] = 1218;
                    break;
                case 10:
                case 20:
                case 51:
                    b[k] = 10957;
                    c[k] = 2127;
                    break;
                case 25:
                    b[k] = 5612;
                    c[k] = 1758;
                    break;
                case 30:
                case 40:
                case 60:
                    b[k] = 7374;
                    c[k] = 2357;
                    break;
                case 45:
                    b[k] = 2688;
                    c[k] = 1187;
                    break;
                case 50:
                case 100:
                    b[k] = 3879;
                    c[k] = 1729;
                    break;
                case 75:
                case 150:
                    b[k] = 18588;
                    c[k] = 1572;
                    break;
                case 500:
                    b[k] = 16900;
                    c[k] = 1684;
                    break;
            }
        }
        // Load failures are swallowed, so a battle frame that failed stays null and any other
        // image keeps its previous value.
        try {
            iconImage = getImage(46462);
            battleFrames = new Image[3];
            battleFrames[0] = getImage(b[0]);
            battleFrames[1] = getImage(b[1]);
            battleFrames[2] = getImage(b[2]);
            backgroundImage = getImage(0);
            bgTile = getImage(42194);
            portraitImage = getImage(2270);
            dialogImage = getImage(49505);
            cursorImage = getImage(39633);
            background = getImage(42693);
            animFrames = new Image[7];
            animFrames[0] = getImage(45875);
            animFrames[1] = getImage(45415);
            animFrames[2] = getImage(44733);
            animFrames[3] = getImage(44412);
            animFrames[4] = getImage(44177);
            animFrames[5] = getImage(43728);
            animFrames[6] = getImage(43025);
        } catch (Exception e) {
        }
        goldGain = 0;
        expGain = 0;
        // Experience adds each enemy's column 0 value and then doubles the total, so values 5 then
        // 10 give (5*2+10)*2 = 40. Gold adds, per enemy, a roll from 1 to ten times that value.
        for (int k = 0; k < stepCount * 2; k += 2) {
            expGain += enemyTable[partyHealth[k]][0];
            expGain *= 2;
            goldGain += Math.abs(random.nextInt() % (enemyTable[partyHealth[k]][0] * 10)) + 1;
        }
        // A bounceOffset of 12 replaces the computed experience with 500.
        if (bounceOffset == 12)
            expGain = 500;
        dirty = false;
    }

    // Returns the slot index of the n-th non-empty item (1-based), counting from -1
    private static int findSlot(int index) {
        // counter+1 is the number of non-empty slots seen so far; when it reaches index, that slot
        // is returned. For itemCounts {1, 0, 3, ...} and index 2, slot 0 brings the count to 1,
        // slot 2 brings it to 2, and 2 is returned. If fewer than index slots hold items, the
        // result is the number of non-empty slots minus one.
        int counter = -1;
        for (int k = 0; k < 9; k++) {
            if (itemCounts[k] != 0)
                counter++;
            if (counter + 1 == index) {
                counter = k;
                break;
            }
        }
        return counter;
    }

    // Runs the current enemy's turn, then moves on to the next battle stage
    public final void advanceState() {
        // Stages 2, 3 and 4 are the three enemy turns; each picks a target and applies that
        // enemy's move, while other stages only record the turn and route to the next stage.
        if (battleStage == 2) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        } else if (battleStage == 3) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        } else if (battleStage == 4) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        }
        // Records the stage that just ran and the current cursor value; outside stages 2 to 4,
        // cursor keeps its last value.
        activeSlot = battleStage;
        actionKind2 = cursor;

        // While further enemy turns can follow, the next stage belongs to the next enemy whose
        // odd-index partyHealth value is nonzero. With three enemies at stage 2, partyHealth[3] 0
        // and partyHealth[5] 12, stage 4 comes next; with two enemies only stage 2 passes this
        // test.
        if (battleStage < 1 + stepCount) {
            if (battleStage == 2 && partyHealth[3] != 0) {
                battleStage = 3;
            } else if (battleStage == 2 && partyHealth[3] == 0
                    && partyHealth[5] != 0) {
                battleStage = 4;
            } else if (battleStage == 3
                    && partyHealth[5] != 0) {
                battleStage = 4;
            } else if (enemyCounts[0] != 0) {
                battleStage = 5;
            } else {
                battleStage = 6;
            }
        } else if (enemyCounts[0] != 0) {
            battleStage = 5;
        } else {
            battleStage = 6;
        }
    }

}
