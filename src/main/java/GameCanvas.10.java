/*
 * Maps an incoming action code to a dialog and a change of game state, using the current chapter,
 * the hero's position and the shared story counters. Nearly every handled branch follows one
 * pattern. It picks a dialog id by position and progress, and may advance stage, bounceOffset,
 * levelFlags or itemCounts or edit gameState.tiles. It then sets battleActive, usually calls
 * silenceChannels and then playEffect(2), and returns. All of this state lives in public static
 * fields, so one counter carries progress across chapters and calls, and the result of a code
 * depends on which codes were handled earlier. Unhandled codes change nothing except hero.busy in
 * chapters 1 to 3.
 */
import com.nokia.mid.ui.FullCanvas;

// Action handling for each chapter: shows dialogs and advances the story stage.
public final class GameCanvas
extends FullCanvas
implements Runnable {

    /**
     * Tile grid edited in place by story events; handleKey writes the values 0, 4, 5, 7 and 11 and
     * only the chapter 7 toggle spots ever set a tile back.
     */
    public static TileMap gameState;
    /**
     * Only posX, posY and busy are used here; positions are compared against fixed region bounds,
     * and chapter 7 spots need exact equality.
     */
    public static GameWorld hero;
    /**
     * Replaced or patched right after a loadDialog call in three places, so those writes must stay
     * after the call they follow.
     */
    public static String[] dialogLines;
    /**
     * Story progress shared by all chapters; handlers advance it only from specific values, e.g.
     * chapter 4 moves 22 to 23 and chapter 7 walks 45 through 54.
     */
    public static int stage;
    /**
     * Set to 15 together with enemyHp at every one-time reward in handleKey.
     */
    public static int itemCursor;
    /**
     * Selects the top-level branch; only values 1 to 7 have handlers, and any other value makes
     * handleKey do nothing.
     */
    public static int chapter;
    /**
     * Takes the values 1 to 5 at the rewards of chapters 1, 2 and 3; handleKey only writes it.
     */
    public static int enemyHp;
    /**
     * Counter stepped at most once per call across chapters 1 and 3: 0 to 1 in chapter 1, 1
     * through 6 in chapter 3, then 6 through 12 back in chapter 1.
     */
    public static int bounceOffset;
    /**
     * Set true by every handled code and never cleared in this method.
     */
    public static boolean battleActive;
    /**
     * Set true at the choice dialogs of chapters 1, 3, 4, 5 and 6; never reset here.
     */
    public static boolean dialogHasChoices;
    /**
     * Holds getStat(5) and getStat(6), snapshotted when most choice dialogs open (not the chapter
     * 4 one).
     */
    public static int [] enemyCounts;
    /**
     * Holds getStat(15) and getStat(16), captured in the same places as enemyCounts.
     */
    public static int [] gold2;
    /**
     * Indexes 0, 7 and 8 are raised by one-time rewards, each guarded so a count of 99 is not
     * increased.
     */
    public static int [] itemCounts;
    /**
     * Index 0 and index 1 go from 0 to 1 when their reward is given; index 2 is a chapter 3 quest
     * counter running from 0 to 4.
     */
    public static int [] levelFlags;
    public int viewState;
    public int viewIndex;
    public int viewCount;

    /**
     * Dispatches on chapter first, then on keyCode; within a code the hero's position picks the
     * dialog, and the stage and flag counters decide whether progress advances. Each handled
     * branch returns at once, so at most one branch runs per call.
     */
    public static void handleKey(int keyCode) {
        if (chapter == 1) {
            // Set on every call in chapters 1 to 3 before the code is tested, so an unmatched code
            // still leaves busy true; chapters 4 to 7 never set it.
            hero.busy = true;
            if (keyCode == 5) {
                // The stat snapshot is taken after the choice dialog is requested, so it records
                // the values at the moment the choice appears.
                if (hero.posX < 64) {
                    GameCanvas.loadDialog(100);
                    dialogHasChoices = true;
                    enemyCounts[0] = GameCanvas.getStat(5);
                    enemyCounts[1] = GameCanvas.getStat(6);
                    gold2[0] = GameCanvas.getStat(15);
                    gold2[1] = GameCanvas.getStat(16);
                } else if (hero.posY < 128) {
                    // Step 10 to 11 of the bounceOffset chain; only this region (posX at least 64,
                    // posY below 128) moves it from 10.
                    if (bounceOffset == 10) {
                        bounceOffset = 11;
                    }
                    GameCanvas.loadDialog(101);
                } else {
                    GameCanvas.loadDialog(108);
                }
                // Common tail: flag the interaction, call silenceChannels before playEffect(2),
                // and return before any later code is tested.
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 6) {
                if (hero.posX < 48) {
                    // The else-if chain advances at most one step per call, so going from 6 to 9
                    // takes three separate calls in this region.
                    if (bounceOffset == 6) {
                        bounceOffset = 7;
                    } else if (bounceOffset == 7) {
                        bounceOffset = 8;
                    } else if (bounceOffset == 8) {
                        bounceOffset = 9;
                    }
                    dialogHasChoices = true;
                    GameCanvas.loadDialog(105);
                } else if (hero.posX > 192) {
                    // Trace: with bounceOffset 11 this sets 12. If the reward below is not due,
                    // the next check already sees 12 and loads dialog 150 in the same call.
                    if (bounceOffset == 0) {
                        bounceOffset = 1;
                    } else if (bounceOffset == 9) {
                        bounceOffset = 10;
                    } else if (bounceOffset == 11) {
                        bounceOffset = 12;
                    }
                    // One-time reward: levelFlags[0] is 0 only until this runs. With a count of 99
                    // the flag also stays 0, so the reward stays pending.
                    if (levelFlags[0] == 0 && itemCounts[0] != 99) {
                        itemCursor = 15;
                        enemyHp = 1;
                        GameCanvas.loadDialog(106);
                        ++levelFlags[0];
                        ++itemCounts[0];
                    } else if (bounceOffset == 12) {
                        GameCanvas.loadDialog(150);
                    } else {
                        GameCanvas.loadDialog(110);
                    }
                } else if (hero.posX > 158 && hero.posY < 64) {
                    GameCanvas.loadDialog(103);
                    // posX above 158 is tested before the wider posX above 80 case, so
                    // dialogLines[0] is overwritten only in the nearer region; both load dialog
                    // 103.
                    dialogLines[0] = "Yap";
                } else if (hero.posX > 80 && hero.posY < 64) {
                    GameCanvas.loadDialog(103);
                } else {
                    GameCanvas.loadDialog(107);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 7) {
                if (hero.posX < 160) {
                    // stage is assigned rather than advanced, so it becomes 2 whatever it was;
                    // tiles[1][9] and tiles[1][10] are cleared in the same step.
                    stage = 2;
                    gameState.tiles[1][9] = 0;
                    gameState.tiles[1][10] = 0;
                    GameCanvas.loadDialog(109);
                } else {
                    GameCanvas.loadDialog(102);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 2) {
            hero.busy = true;
            if (keyCode == 3) {
                GameCanvas.loadDialog(111);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 6) {
                // Stage 3 comes from code 2 below. From stage 3 or any later value this sets stage
                // to 4 and writes 4 into tiles[3][3]. This branch skips silenceChannels and
                // playEffect.
                if (stage < 3) {
                    GameCanvas.loadDialog(112);
                } else {
                    stage = 4;
                    gameState.tiles[3][3] = 4;
                    GameCanvas.loadDialog(113);
                }
                battleActive = true;
                return;
            }
            if (keyCode == 7) {
                GameCanvas.loadDialog(114);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 2) {
                // Stage 3 needs posX at least 416, posY at least 388 and stage below 3; e.g. posX
                // 420, posY 390 and stage 2 give stage 3 and dialog 116.
                if (hero.posX < 416 || hero.posY < 388 || stage >= 3) {
                    GameCanvas.loadDialog(115);
                } else {
                    stage = 3;
                    GameCanvas.loadDialog(116);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 8) {
                // Three regions are tested in order; a position in none of them (e.g. posX 200,
                // posY 300) loads no dialog but still runs the common tail.
                if (hero.posX < 96 && hero.posY > 384) {
                    GameCanvas.loadDialog(117);
                } else if (hero.posY < 208) {
                    GameCanvas.loadDialog(118);
                    // The index 7 reward uses levelFlags[1] as its one-time guard; dialog 118 is
                    // loaded whether or not the reward is given.
                    if (itemCounts[7] != 99 && levelFlags[1] == 0) {
                        itemCursor = 15;
                        enemyHp = 2;
                        ++itemCounts[7];
                        ++levelFlags[1];
                    }
                } else if (hero.posX > 272) {
                    GameCanvas.loadDialog(119);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 3) {
            hero.busy = true;
            if (keyCode == 8) {
                // For posX from 200 to 352 neither case matches, so no dialog is loaded but the
                // tail still runs.
                if (hero.posX > 352) {
                    dialogHasChoices = true;
                    GameCanvas.loadDialog(120);
                    enemyCounts[0] = GameCanvas.getStat(5);
                    enemyCounts[1] = GameCanvas.getStat(6);
                    gold2[0] = GameCanvas.getStat(15);
                    gold2[1] = GameCanvas.getStat(16);
                } else if (hero.posX < 200) {
                    // Stage 5 is tested before the stage-below-21 case so the step to 6 can
                    // happen; stage 21 likewise steps to 22 and clears tiles[4][25]. Other stages
                    // only choose dialog 124 below 21 or 125 above it.
                    if (stage == 5) {
                        GameCanvas.loadDialog(124);
                        ++stage;
                    } else if (stage == 21) {
                        GameCanvas.loadDialog(125);
                        ++stage;
                        gameState.tiles[4][25] = 0;
                    } else if (stage < 21) {
                        GameCanvas.loadDialog(124);
                    } else {
                        GameCanvas.loadDialog(125);
                    }
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 7) {
                if (hero.posX > 640) {
                    GameCanvas.loadDialog(127);
                } else if (hero.posY < 208) {
                    GameCanvas.loadDialog(126);
                } else {
                    // Step 1 to 2 of the levelFlags[2] quest, taken only in this region with posX
                    // at most 640 and posY at least 208.
                    if (levelFlags[2] == 1) {
                        ++levelFlags[2];
                    }
                    GameCanvas.loadDialog(128);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 6) {
                // levelFlags[2] trace: 0 to 1 here with dialog 122, 1 to 2 through code 7, 2 to 3
                // through code 4 inside its rectangle, then 3 to 4 here with the index 8 reward.
                // If itemCounts[8] is 99 at flag 3, the third case gives dialog 123 and the flag
                // stays 3.
                if (hero.posX < 256) {
                    if (levelFlags[2] == 0) {
                        GameCanvas.loadDialog(122);
                        ++levelFlags[2];
                    } else if (itemCounts[8] != 99 && levelFlags[2] == 3) {
                        itemCursor = 15;
                        enemyHp = 3;
                        GameCanvas.loadDialog(123);
                        ++levelFlags[2];
                        ++itemCounts[8];
                    } else if (levelFlags[2] >= 3) {
                        GameCanvas.loadDialog(123);
                    } else {
                        GameCanvas.loadDialog(122);
                    }
                } else {
                    GameCanvas.loadDialog(121);
                    // Steps 1 to 6 of the bounceOffset chain, one per call; the chain starts in
                    // chapter 1 at 0 and continues there from 6.
                    if (bounceOffset == 1) {
                        bounceOffset = 2;
                    } else if (bounceOffset == 2) {
                        bounceOffset = 3;
                    } else if (bounceOffset == 3) {
                        bounceOffset = 4;
                    } else if (bounceOffset == 4) {
                        bounceOffset = 5;
                    } else if (bounceOffset == 5) {
                        bounceOffset = 6;
                    }
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 2) {
                // Stages 6 to 21 record which of four posX bands have been visited: below 144, 144
                // to 511, 512 to 639, and 640 or more. Stage 6 means none, 7 to 10 one band, 11 to
                // 16 two, 17 to 20 three, 21 all four; a band already counted leaves stage
                // unchanged. Trace: from 6, posX 600 gives 9, posX 100 gives 12, posX 300 gives
                // 17, posX 700 gives 21.
                int tempStage = stage;
                if (hero.posX < 144) {
                    if (stage == 6) {
                        tempStage = 7;
                    } else if (stage == 8) {
                        tempStage = 11;
                    } else if (stage == 9) {
                        tempStage = 12;
                    } else if (stage == 10) {
                        tempStage = 13;
                    } else if (stage == 15) {
                        tempStage = 17;
                    } else if (stage == 14) {
                        tempStage = 18;
                    } else if (stage == 16) {
                        tempStage = 19;
                    } else if (stage == 20) {
                        tempStage = 21;
                    }
                } else if (hero.posX < 512) {
                    if (stage == 6) {
                        tempStage = 8;
                    } else if (stage == 7) {
                        tempStage = 11;
                    } else if (stage == 9) {
                        tempStage = 15;
                    } else if (stage == 10) {
                        tempStage = 14;
                    } else if (stage == 12) {
                        tempStage = 17;
                    } else if (stage == 13) {
                        tempStage = 18;
                    } else if (stage == 16) {
                        tempStage = 20;
                    } else if (stage == 19) {
                        tempStage = 21;
                    }
                } else if (hero.posX < 640) {
                    if (stage == 6) {
                        tempStage = 9;
                    } else if (stage == 7) {
                        tempStage = 12;
                    } else if (stage == 8) {
                        tempStage = 15;
                    } else if (stage == 10) {
                        tempStage = 16;
                    } else if (stage == 11) {
                        tempStage = 17;
                    } else if (stage == 13) {
                        tempStage = 19;
                    } else if (stage == 14) {
                        tempStage = 20;
                    } else if (stage == 18) {
                        tempStage = 21;
                    }
                } else if (stage == 6) {
                    tempStage = 10;
                } else if (stage == 7) {
                    tempStage = 13;
                } else if (stage == 8) {
                    tempStage = 14;
                } else if (stage == 9) {
                    tempStage = 16;
                } else if (stage == 11) {
                    tempStage = 18;
                } else if (stage == 12) {
                    tempStage = 19;
                } else if (stage == 15) {
                    tempStage = 20;
                } else if (stage == 17) {
                    tempStage = 21;
                }
                // Reward fields are set only on a real transition, so a repeated band or a stage
                // outside 6 to 20 gives dialog 129 with no reward.
                if (tempStage != stage) {
                    itemCursor = 15;
                    enemyHp = 4;
                    stage = tempStage;
                }
                GameCanvas.loadDialog(129);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            // Code 4 acts only inside the open rectangle posX 257 to 383, posY 257 to 399;
            // elsewhere it falls through with no effect besides hero.busy.
            if (keyCode == 4 && hero.posY > 256 && hero.posY < 400 && hero.posX > 256 && hero.posX < 384) {
                // At flag 2 the first dialog line is replaced after loading, a reward with enemyHp
                // 5 is set, and the flag moves to 3, which enables the index 8 reward under code
                // 6.
                if (levelFlags[2] == 2) {
                    GameCanvas.loadDialog(130);
                    dialogLines[0] = "  ";
                    itemCursor = 15;
                    enemyHp = 5;
                    ++levelFlags[2];
                } else {
                    GameCanvas.loadDialog(130);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 4) {
            // From chapter 4 on, hero.busy is not set.
            if (keyCode == 5) {
                GameCanvas.loadDialog(134);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 6) {
                // Only stage 22, reached in chapter 3 through code 8 at stage 21, clears
                // tiles[23][6] and tiles[23][7] and advances to 23; dialog 131 loads in every
                // case.
                if (stage == 22) {
                    gameState.tiles[23][6] = 0;
                    gameState.tiles[23][7] = 0;
                    ++stage;
                }
                GameCanvas.loadDialog(131);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 7) {
                // The posX 200-or-more case opens a choice dialog without a stat snapshot. Like
                // this whole branch, it skips silenceChannels and playEffect.
                if (hero.posX < 200) {
                    if (stage == 28) {
                        GameCanvas.loadDialog(133);
                    } else {
                        GameCanvas.loadDialog(136);
                    }
                } else {
                    dialogHasChoices = true;
                    GameCanvas.loadDialog(132);
                }
                battleActive = true;
                return;
            }
            if (keyCode == 8) {
                GameCanvas.loadDialog(135);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 5) {
            if (keyCode == 6) {
                GameCanvas.loadDialog(140);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 7) {
                // posY is tested first, so choice dialog 139 with its stat snapshot needs posY at
                // most 200 and posX at least 304.
                if (hero.posY > 200) {
                    GameCanvas.loadDialog(137);
                } else if (hero.posX < 304) {
                    GameCanvas.loadDialog(138);
                } else {
                    GameCanvas.loadDialog(139);
                    enemyCounts[0] = GameCanvas.getStat(5);
                    enemyCounts[1] = GameCanvas.getStat(6);
                    gold2[0] = GameCanvas.getStat(15);
                    gold2[1] = GameCanvas.getStat(16);
                    dialogHasChoices = true;
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 6) {
            if (keyCode == 15) {
                // Dialog 141 up to stage 30, dialog 142 from 31 on.
                if (stage <= 30) {
                    GameCanvas.loadDialog(141);
                } else {
                    GameCanvas.loadDialog(142);
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            // Choice dialog with a stat snapshot; this branch returns without silenceChannels or
            // playEffect.
            if (keyCode == 14) {
                GameCanvas.loadDialog(143);
                dialogHasChoices = true;
                battleActive = true;
                enemyCounts[0] = GameCanvas.getStat(5);
                enemyCounts[1] = GameCanvas.getStat(6);
                gold2[0] = GameCanvas.getStat(15);
                gold2[1] = GameCanvas.getStat(16);
                return;
            }
            if (keyCode == 6) {
                // Loaded before the position checks so that the posY 310 to 374 band can replace
                // dialogLines afterwards.
                GameCanvas.loadDialog(144);
                // posY bands in test order: above 374, 310 to 374, 230 to 309, 55 to 229, then 54
                // or less. Every band but the second moves one odd stage to the next even one and
                // writes 5 into a tile: 31 to 32, 33 to 34 (posX at most 352), 35 to 36 (posX
                // above 352), 41 to 42, and 39 to 40.
                if (hero.posY > 374) {
                    if (stage == 31) {
                        stage = 32;
                        gameState.tiles[24][22] = 5;
                    }
                } else if (hero.posY >= 310) {
                    if (stage <= 44) {
                        // dialogLines is replaced by a new four-entry array, not edited, as long
                        // as stage is at most 44.
                        String[] s = new String[4];
                        s[0] = "     ";
                        s[1] = "Foolish Mortal!";
                        s[2] = "Time be back!";
                        s[3] = "Mosters revive!";
                        dialogLines = s;
                    }
                } else if (hero.posY >= 230) {
                    if (hero.posX > 352) {
                        if (stage == 35) {
                            stage = 36;
                            gameState.tiles[13][20] = 5;
                        }
                    } else if (stage == 33) {
                        stage = 34;
                        gameState.tiles[24][26] = 5;
                    }
                } else if (hero.posY > 54) {
                    if (stage == 41) {
                        stage = 42;
                        gameState.tiles[24][15] = 5;
                    }
                } else if (stage == 39) {
                    stage = 40;
                    gameState.tiles[13][27] = 5;
                }
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 5) {
                GameCanvas.loadDialog(145);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (keyCode == 8) {
                GameCanvas.loadDialog(146);
                battleActive = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 7) {
            // Codes 4 and 5 go to the position-spot block below; 8 and 9 are handled here; any
            // other code does nothing.
            if (keyCode != 4 && keyCode != 5) {
                if (keyCode == 8) {
                    // Dialog 147 loads first; 148 loads after it only when the stage matches the
                    // region.
                    GameCanvas.loadDialog(147);
                    // Stages 45 to 54 advance only in a fixed order of regions: 45 posX up to 80
                    // and posY up to 134; 46 posX up to 80 and posY 135 to 262; 47 posX 193 to
                    // 224; 48 posX up to 80 and posY above 262; 49 posX 81 to 160; 50 posX 225 to
                    // 272; 51 posX 273 to 320; 52 posX above 320; 53 posX 161 to 192. Each writes
                    // 11 to one tile, and 53 also clears tiles[9][15].
                    if (hero.posX <= 80 && hero.posY > 262) {
                        if (stage == 48) {
                            gameState.tiles[21][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 80 && hero.posY > 134) {
                        if (stage == 46) {
                            gameState.tiles[10][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 80) {
                        if (stage == 45) {
                            gameState.tiles[6][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 160) {
                        if (stage == 49) {
                            gameState.tiles[26][9] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 192) {
                        if (stage == 53) {
                            GameCanvas.loadDialog(148);
                            gameState.tiles[6][11] = 11;
                            gameState.tiles[9][15] = 0;
                            ++stage;
                        }
                    } else if (hero.posX <= 224) {
                        if (stage == 47) {
                            gameState.tiles[24][13] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 272) {
                        if (stage == 50) {
                            gameState.tiles[27][16] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 320) {
                        if (stage == 51) {
                            gameState.tiles[6][19] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (stage == 52) {
                        gameState.tiles[21][24] = 11;
                        GameCanvas.loadDialog(148);
                        ++stage;
                    }
                    battleActive = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
                if (keyCode == 9) {
                    GameCanvas.loadDialog(149);
                    battleActive = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
            } else {
                // Standing on certain spots toggles map tiles.
                int mode = 0;
                // Both coordinates must match exactly. Five tiles have a pair of spots, one
                // writing 7 and one writing 0: [23][24], [17][15], [12][11], [13][4] and [12][15].
                // The other spots only clear a tile.
                if (hero.posX == 240 && hero.posY == 422) {
                    mode = 1;
                    gameState.tiles[23][24] = 7;
                } else if (hero.posX == 272 && hero.posY == 422) {
                    gameState.tiles[23][24] = 0;
                    mode = 1;
                } else if (hero.posX == 368 && hero.posY == 374) {
                    mode = 1;
                    gameState.tiles[26][26] = 0;
                } else if (hero.posX == 432 && hero.posY == 374) {
                    mode = 1;
                    gameState.tiles[20][18] = 0;
                } else if (hero.posX == 432 && hero.posY == 294) {
                    mode = 1;
                    gameState.tiles[12][19] = 0;
                } else if (hero.posX == 416 && hero.posY == 86) {
                    gameState.tiles[23][28] = 0;
                    mode = 1;
                } else if (hero.posX == 48 && hero.posY == 86) {
                    gameState.tiles[17][15] = 7;
                    mode = 1;
                } else if (hero.posX == 80 && hero.posY == 86) {
                    gameState.tiles[17][15] = 0;
                    mode = 1;
                } else if (hero.posX == 48 && hero.posY == 150) {
                    gameState.tiles[12][11] = 0;
                    mode = 1;
                } else if (hero.posX == 80 && hero.posY == 150) {
                    gameState.tiles[12][11] = 7;
                    mode = 1;
                } else if (hero.posX == 192 && hero.posY == 198) {
                    gameState.tiles[13][4] = 0;
                    mode = 1;
                } else if (hero.posX == 192 && hero.posY == 86) {
                    gameState.tiles[13][4] = 7;
                    mode = 1;
                } else if (hero.posX == 32 && hero.posY == 214) {
                    gameState.tiles[12][15] = 7;
                    mode = 1;
                } else if (hero.posX == 384 && hero.posY == 246) {
                    gameState.tiles[12][15] = 0;
                    mode = 1;
                } else if (hero.posX == 288 && hero.posY == 86) {
                    gameState.tiles[5][27] = 0;
                    mode = 1;
                }
                // With no matching spot, mode stays 0 and the method ends with no dialog, no sound
                // and no battleActive change.
                if (mode != 0) {
                    GameCanvas.loadDialog(144);
                    battleActive = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
            }
        }
    }
}
