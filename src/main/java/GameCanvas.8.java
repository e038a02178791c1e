/*
 * Turns phone key presses into state changes for a Nokia FullCanvas game: an in-game menu with
 * item use and paid restoring, a shop for buying and selling, a paged text screen and a title
 * menu. The static animFrame value is the state of whichever screen is open. Each key handler
 * reads that state, moves it to the next value, adjusts the shared static counters (gold,
 * enemyCounts, gold2, itemCounts) and calls repaint so the canvas redraws. inputMode selects which
 * half of onGameKey runs. getStat derives the maxima that item use and restoring are capped
 * against.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Source of the stamina and speed values that are copied into playerX and fadeAlpha when entry
     * 0 of the in-game menu is confirmed.
     */
    public static GameWorld hero;
    public static Graphics graphics;
    public GameLogic data;
    public static boolean active;
    public static int screenId;
    public static int frameCounter;
    /**
     * Values of the first character. Elements 0 and 1 are current amounts raised by items and
     * capped by getStat(5) and getStat(6). Element 3 is the base of that character's derived
     * maxima in getStat.
     */
    public static int[] enemyCounts;
    /**
     * Values of the second character. Elements 0 and 1 are capped by getStat(15) and getStat(16).
     * Element 1 also pays 150 per restore on states 15 and 16. Element 3 is the base of the
     * derived maxima and gates the options on state 10.
     */
    public static int[] gold2;
    public static boolean dialogHasChoices;
    public static String[] dialogLines;
    /**
     * Pixel height of one text row. Each scroll step moves by intLimit rows of this height.
     */
    public int rowHeight = 12;
    /**
     * Vertical text offset in pixels. It starts at 0 and goes negative in steps of intLimit *
     * rowHeight as the text pages down.
     */
    public int scrollOffset;
    public int characterId;
    public boolean dirty;
    public int animating;
    /**
     * State of the open screen. Every branch of the key handlers selects on this value.
     */
    public static int animFrame;
    /**
     * Passed unchanged to GameLogic.startBattle together with the other counters.
     */
    public static int levelFlags[];
    public String[] menuLabels;
    public static boolean battleOver;
    public static boolean inputLocked;
    /**
     * Count held per item slot. The menu uses slots 0 to 6, while the shop reaches up to
     * choiceCount - 1, and purchases keep a slot at 99 or fewer.
     */
    public static int[] itemCounts;
    /**
     * Position in the current list. Its range depends on animFrame and wraps within choiceCount or
     * within the stage-dependent limits on state 10.
     */
    public int cursor;
    /**
     * Number of entries in the current list: 9 on the buying side of the shop, otherwise whatever
     * countUnlocked returns.
     */
    public int choiceCount;
    /**
     * Quantity picked on the shop quantity states 24 and 25. It returns to 0 whenever those states
     * are left.
     */
    public int tryCount;
    public static int bounceOffset;
    /**
     * Rows per scroll page.
     */
    public int intLimit = 10;
    public int counter;
    public int delay;
    public int offset;
    /**
     * Selection on the in-game menu, where it wraps from 0 to 7, and on the title menu, where it
     * ranges over menuLabels.
     */
    public static int menuCursor;
    /**
     * Prices as decimal strings, parsed with Integer.parseInt at every purchase or sale.
     */
    public String[] itemPrices;
    /**
     * Money moved by the shop. Sales cap it at 9999999.
     */
    public static int gold;
    public static int stage;
    public static int chapter;
    public static int playerX;
    public static int fadeAlpha;
    public static int bonusCount;
    public static int enemyCount;
    /**
     * The value 1 sends keys to the in-game menu half of onGameKey and any other value to the shop
     * half. Closing either half sets it back to 0.
     */
    public static int inputMode;

    // Handles keys on the in-game menu (inputMode 1) and on the shop screens (any other mode).
    private void onGameKey(int keyCode) {
        // While inputLocked is set or frameCounter is negative, keys are dropped, so no state
        // changes then.
        if (inputLocked) {
            return;
        }
        if (frameCounter < 0) {
            return;
        }
        if (inputMode == 1) {
            // getGameAction gives MIDP game actions: 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT
            // and FIRE. Raw codes 50, 56, 52, 54 and 53 are KEY_NUM2, 8, 4, 6 and 5, so both the
            // joystick and the keypad drive every branch.
            int actionCode = getGameAction(keyCode);
            // State 4 is left on any key by the same reset that closes the menu. There is no
            // return here, so the key still passes through the checks below with animFrame
            // unchanged.
            if (animFrame == 4) {
                // This closing sequence is shared with the soft-key exit and the shop exit:
                // inputMode goes back to 0, flags are cleared, active is set and enemyCount
                // becomes 2. serviceRepaints then draws the result before the handler continues.
                inputMode = 0;
                battleOver = false;
                menuCursor = 0;
                dialogHasChoices = false;
                dirty = false;
                active = true;
                enemyCount = 2;
                repaint();
                serviceRepaints();
            }
            // States 3, 11 and 12 are dismissed by any key back to state 0, and the canvas is
            // marked dirty.
            if (!(animFrame != 3 && animFrame != 11 && animFrame != 12)) {
                animFrame = 0;
                dirty = true;
                repaint();
                return;
            }
            // States 13, 14 and 17 are also dismissed by any key: 13 returns to the item list at
            // state 9, while 14 and 17 return to state 10.
            if (!(animFrame != 13 && animFrame != 14 && animFrame != 17)) {
                if (animFrame == 14 || animFrame == 17) {
                    animFrame = 10;
                } else {
                    animFrame = 9;
                }
                repaint();
                return;
            }
            // Soft key -7 steps back one level. From 0 it closes the menu. From 5 to 8 it returns
            // to 0 after System.gc. From 9 or 10 it returns to 0, and from 15 or 16 it goes to
            // state 10. Other states only repaint.
            if (keyCode == -7) {
                if (animFrame == 0) {
                    inputMode = 0;
                    battleOver = false;
                    menuCursor = 0;
                    dialogHasChoices = false;
                    dirty = false;
                    active = true;
                    enemyCount = 2;
                    repaint();
                    serviceRepaints();
                } else if (animFrame >= 5 && animFrame <= 8) {
                    animFrame = 0;
                    System.gc();
                } else if (animFrame != 9 && animFrame != 10) {
                    if (animFrame == 15 || animFrame == 16) {
                        animFrame = 10;
                    }
                } else {
                    animFrame = 0;
                }
                repaint();
                return;
            }
            // Every key except soft key -6, FIRE and key 5 is treated as movement; those three
            // confirm in the else branch below.
            if (keyCode != -6 && actionCode != 8 && keyCode != 53) {
                if (actionCode == 1 || keyCode == 50) {

                    if (animFrame == 0) {
                        if (--menuCursor < 0) {
                            menuCursor = 7;
                        }
                    } else if (animFrame >= 5 && animFrame <= 8) {
                        // States 5 to 8 form two pairs, 5 with 6 and 7 with 8. An even value steps
                        // down and an odd one steps up, so both up and down flip within the pair:
                        // 6 becomes 5 and 5 becomes 6.
                        if (animFrame % 2 == 0) {
                            --animFrame;
                        } else {
                            ++animFrame;
                        }
                    } else if (animFrame == 9 && choiceCount != 0) {
                        if (--cursor < 0) {
                            cursor = choiceCount - 1;
                        }
                    } else if (animFrame == 10 && gold2[3] > 10 && characterId == 2 || stage > 4 && characterId == 1) {
                        if (--cursor < 0) {
                            if (characterId == 1) {
                                if (stage > 30 && stage < 45) {
                                    cursor = 2;
                                } else if (stage == 30) {
                                    cursor = 1;
                                } else if (stage < 30) {
                                    cursor = 0;
                                } else {
                                    cursor = 3;
                                }
                            } else {
                                if (gold2[3] > 35) {
                                    cursor = 1;
                                } else {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    repaint();
                    return;
                } else if (actionCode == 6 || keyCode == 56) {
                    if (animFrame == 0) {
                        if (++menuCursor > 7) {
                            menuCursor = 0;
                        }
                    } else if (animFrame >= 5 && animFrame <= 8) {
                        if (animFrame % 2 == 0) {
                            --animFrame;
                        } else {
                            ++animFrame;
                        }
                    } else if (animFrame == 9 && choiceCount != 0) {
                        if (++cursor > choiceCount - 1) {
                            cursor = 0;
                        }
                    } else if (animFrame == 10 && gold2[3] > 10 && characterId == 2 || stage > 4 && characterId == 1) {
                        // Down applies the same stage limits by sending the cursor back to 0 once
                        // it passes the last option. With stage 40, cursor 2 is allowed but the
                        // step to 3 wraps to 0.
                        if (characterId == 1) {
                            if (++cursor > 3) {
                                cursor = 0;
                            } else if (cursor > 2 && stage < 45) {
                                cursor = 0;
                            } else if (cursor > 1 && stage < 31) {
                                cursor = 0;
                            } else if (cursor > 0 && stage < 30) {
                                cursor = 0;
                            }
                        } else {
                            // The second character moves only when gold2[3] exceeds 35, and then
                            // toggles between 0 and 1.
                            if (gold2[3] > 35 && ++cursor > 1) {
                                cursor = 0;
                            }
                        }
                    }
                    repaint();
                    return;
                } else if (actionCode == 2 || keyCode == 52) {
                    // Left flips the pairs 1 with 2 and 15 with 16. In a non-empty item list it
                    // jumps from cursor 7 to 0 or from 8 to 1.
                    if (animFrame != 1 && animFrame != 2) {
                        if (animFrame == 9 && choiceCount != 0) {
                            if (cursor == 7) {
                                cursor = 0;
                            } else if (cursor == 8) {
                                cursor = 1;
                            }
                        } else if (animFrame == 15 || animFrame == 16) {
                            if (animFrame == 15) {
                                animFrame = 16;
                            } else {
                                animFrame = 15;
                            }
                        }
                    } else {
                        if (animFrame == 1) {
                            animFrame = 2;
                        } else {
                            animFrame = 1;
                        }
                    }
                    repaint();
                    return;
                } else if (actionCode == 5 || keyCode == 54) {
                    if (animFrame != 1 && animFrame != 2) {
                        if (animFrame == 9 && choiceCount != 0) {
                            // In the item list, right jumps to entry 8 when there are 9 entries
                            // and the cursor is 1 to 6. Whenever there are exactly 8 entries it
                            // jumps to entry 7.
                            if (cursor > 0 && cursor < 7 && choiceCount == 9) {
                                cursor = 8;
                            } else if (choiceCount == 8) {
                                cursor = 7;
                            }
                        } else if (animFrame == 15 || animFrame == 16) {
                            if (animFrame == 15) {
                                animFrame = 16;
                            } else {
                                animFrame = 15;
                            }
                        }
                    } else {
                        if (animFrame == 1) {
                            animFrame = 2;
                        } else {
                            animFrame = 1;
                        }
                    }
                    repaint();
                    return;
                }
            } else {
                // FIRE on state 0 acts on menuCursor. Entries 4, 5 and 7 open state 2. Entry 6
                // calls toggleSound and shows state 3. Entry 3 runs GameLogic.prepareBattle and
                // startBattle only when dialogHasChoices is set, showing state 11, and shows state
                // 12 otherwise. Entries 2 and 1 open the pairs at 5 and 7. Entry 0 moves to state
                // 4 with cursor 1 and paints at once.
                if (animFrame == 0) {
                    if (!(menuCursor == 7 || menuCursor == 5 || menuCursor == 4)) {
                        if (menuCursor == 6) {
                            animFrame = 3;
                            toggleSound();
                        } else if (menuCursor == 3) {
                            if (dialogHasChoices) {
                                GameLogic.prepareBattle();
                                GameLogic.startBattle(enemyCounts, gold2, itemCounts, gold, stage, chapter, levelFlags, bonusCount);
                                animFrame = 11;
                            } else {
                                animFrame = 12;
                            }
                        } else if (!(!(menuCursor == 2) && !(menuCursor == 1))) {
                            if (menuCursor == 2) {
                                animFrame = 5;
                            } else {
                                animFrame = 7;
                            }
                        } else if (menuCursor == 0) {
                            playerX = hero.stamina;
                            fadeAlpha = hero.speed;
                            animFrame = 4;
                            dirty = false;
                            cursor = 1;
                            repaint();
                            serviceRepaints();
                        }
                    } else {
                        animFrame = 2;
                    }
                } else if (animFrame == 1) {
                    if (menuCursor == 7) {
                        changeScreenDelayed(20);
                    } else if (menuCursor == 4) {
                        data.advance();
                        if (data.flags[18] == 0) {
                            stage = -2;
                        } else {
                            stage = -1;
                        }
                        changeScreenDelayed(90);
                        menuCursor = 0;
                    } else {
                        changeScreenDelayed(12);
                    }
                } else if (animFrame == 2) {
                    animFrame = 0;
                } else if (animFrame >= 5 && animFrame <= 8) {

                    // Within the pairs, 5 and 7 select characterId 1 and 6 and 8 select 2. States
                    // 5 and 6 then open the item list at state 9, sized by countUnlocked. States 7
                    // and 8 open state 10 with loadDialog of the character number.
                    if (!(animFrame == 5 || animFrame == 7)) {
                        characterId = 2;
                    } else {
                        characterId = 1;
                    }
                    if (!(animFrame == 5 || animFrame == 6)) {
                        animating = 1;
                        cursor = 0;
                        if (characterId == 1) {
                            loadDialog(1);
                        } else {
                            loadDialog(2);
                        }
                        animFrame = 10;
                    } else {
                        choiceCount = countUnlocked();
                        cursor = 0;
                        loadDialog(3);
                        animating = 2;
                        animFrame = 9;
                    }
                } else if (animFrame == 9 && choiceCount != 0) {
                    // The cursor position is turned into a slot by findUnlockedSlot. Slots 0 and 3
                    // give 100, slots 1 and 4 give 500, slots 2 and 5 give 1000, and slot 6 fills
                    // both values. Any slot above 6 only shows state 13.
                    int selected = cursor;
                    int amount = 0;
                    int slot = findUnlockedSlot(selected);
                    // slots 0-2 restore the first stat, 3-5 the second, 6 restores both
                    boolean restoresFirstStat = true;
                    if (slot < 6) {
                        if (slot == 0 || slot == 3) {
                            amount = 100;
                        }
                        if (slot == 1 || slot == 4) {
                            amount = 500;
                        }
                        if (slot == 2 || slot == 5) {
                            amount = 1000;
                        }
                        if (slot > 2) {
                            restoresFirstStat = false;
                        }
                        // Each gain is capped at the maximum from getStat, and an item is used up
                        // only when the value was below that maximum. Example: with enemyCounts[3]
                        // = 10 the cap getStat(5) is 130, so 100 plus slot 0's 100 stops at 130
                        // and itemCounts[0] drops by one. At 130 nothing is used.
                        if (characterId == 1) {
                            if (restoresFirstStat) {
                                if (enemyCounts[0] != getStat(5)) {
                                    enemyCounts[0] = enemyCounts[0] + amount;
                                    if (enemyCounts[0] > getStat(5)) {
                                        enemyCounts[0] = getStat(5);
                                    }
                                    itemCounts[slot]--;
                                    // An emptied slot puts the cursor back on the first entry
                                    // before choiceCount is recomputed below.
                                    if (itemCounts[slot] == 0) {
                                        cursor = 0;
                                    }
                                }
                            } else if (enemyCounts[1] != getStat(6)) {
                                enemyCounts[1] = enemyCounts[1] + amount;
                                if (enemyCounts[1] > getStat(6)) {
                                    enemyCounts[1] = getStat(6);
                                }
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (restoresFirstStat) {
                            if (gold2[0] != getStat(15)) {
                                gold2[0] = gold2[0] + amount;
                                if (gold2[0] > getStat(15)) {
                                    gold2[0] = getStat(15);
                                }
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (gold2[1] != getStat(16)) {
                            gold2[1] = gold2[1] + amount;
                            if (gold2[1] > getStat(16)) {
                                gold2[1] = getStat(16);
                            }
                            itemCounts[slot]--;
                            if (itemCounts[slot] == 0) {
                                cursor = 0;
                            }
                        }
                    } else if (slot == 6) {
                        // Slot 6 is consumed only if either value is below its maximum, and it
                        // then sets both values to their maxima.
                        if (characterId == 1) {
                            if (enemyCounts[0] != getStat(5) || enemyCounts[1] != getStat(6)) {
                                enemyCounts[0] = getStat(5);
                                enemyCounts[1] = getStat(6);
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (gold2[0] != getStat(15) || gold2[1] != getStat(16)) {
                            gold2[0] = getStat(15);
                            gold2[1] = getStat(16);
                            itemCounts[slot]--;
                            if (itemCounts[slot] == 0) {
                                cursor = 0;
                            }
                        }
                    } else {
                        animFrame = 13;
                    }
                    // choiceCount is recomputed after every confirm in the list, whether or not an
                    // item was consumed.
                    choiceCount = countUnlocked();
                } else if (animFrame == 10 && gold2[3] > 10 && characterId == 2 || stage > 4 && characterId == 1) {
                    // On state 10, option 0 of the second character opens state 15 when gold2[1]
                    // holds at least 150, and state 17 otherwise. Every other option goes to state
                    // 14.
                    if (characterId == 2 && cursor == 0) {
                        if (gold2[1] >= 150) {
                            animFrame = 15;
                        } else {
                            animFrame = 17;
                        }
                    } else {
                        animFrame = 14;
                    }
                } else if (animFrame == 15 || animFrame == 16) {
                    // Confirming 15 or 16 adds 40 percent of a maximum, capped, and takes 150 from
                    // gold2[1], but only if the value is below its maximum. Example: a getStat(5)
                    // of 130 adds 130 * 40 / 100 = 52. State 15 raises enemyCounts[0] and state 16
                    // raises gold2[0]; both return to state 10.
                    if (animFrame == 15) {
                        if (enemyCounts[0] != getStat(5)) {
                            enemyCounts[0] = enemyCounts[0] + getStat(5) * 40 / 100;
                            if (enemyCounts[0] > getStat(5)) {
                                enemyCounts[0] = getStat(5);
                            }
                            gold2[1] = gold2[1] - 150;
                        }
                    } else if (gold2[0] != getStat(15)) {
                        gold2[0] = gold2[0] + getStat(15) * 40 / 100;
                        if (gold2[0] > getStat(15)) {
                            gold2[0] = getStat(15);
                        }
                        gold2[1] = gold2[1] - 150;
                    }
                    animFrame = 10;
                }
                repaint();
                return;
            }
        } else {
            // In the shop half, 20 and 21 are the two entry states, 22 and 23 their lists, 24 and
            // 25 the quantity states that buy and sell, and 26 to 30 are result messages.
            int actionCode = getGameAction(keyCode);
            // Any key closes the results of the buying side (26, 28, 30) back to 20 and those of
            // the selling side (27, 29) back to 21.
            if (!(animFrame != 26 && animFrame != 28 && animFrame != 30)) {
                animFrame = 20;
                repaint();
                return;
            }
            if (!(animFrame != 27 && animFrame != 29)) {
                animFrame = 21;
                repaint();
                return;
            }
            // Soft key -7 closes the shop from 20 or 21. Otherwise it steps back one level,
            // clearing the quantity when leaving 24 or 25. Outside 20 to 30 it does nothing.
            if (keyCode == -7) {
                if (animFrame == 20 || animFrame == 21) {
                    inputMode = 0;
                    battleOver = false;
                    menuCursor = 0;
                    dialogHasChoices = false;
                    dirty = false;
                    active = true;
                    enemyCount = 2;
                    repaint();
                    serviceRepaints();
                    return;
                }
                if (animFrame >= 22 && animFrame <= 30) {
                    if (animFrame == 22) {
                        animFrame = 20;
                    } else if (animFrame == 23) {
                        animFrame = 21;
                    } else if (animFrame == 24 || animFrame == 25) {
                        if (animFrame == 24) {
                            animFrame = 22;
                        } else {
                            animFrame = 23;
                        }
                        tryCount = 0;
                    }
                    repaint();
                    return;
                }
                return;
            }
            // Left on 20 or 21 flips between them, because an even value steps up and an odd one
            // steps down. State 21 lists countUnlocked entries and state 20 lists all 9.
            if (actionCode == 2 || keyCode == 52) {
                if (animFrame == 20 || animFrame == 21) {
                    if (animFrame % 2 == 0) {
                        ++animFrame;
                    } else {
                        --animFrame;
                    }
                    if (animFrame == 21) {
                        choiceCount = countUnlocked();
                    } else {
                        choiceCount = 9;
                    }
                    repaint();
                    return;
                }
                if (animFrame == 22 || animFrame == 23) {
                    if (--cursor < 0) {
                        cursor = choiceCount - 1;
                    }
                    repaint();
                    return;
                }
                if (animFrame == 24 || animFrame == 25) {
                    // Lowering the quantity stops at 0.
                    if (--tryCount < 0) {
                        tryCount = 0;
                    }
                    repaint();
                    return;
                }
            } else if (actionCode == 5 || keyCode == 54) {
                if (animFrame == 20 || animFrame == 21) {
                    if (animFrame % 2 == 0) {
                        ++animFrame;
                    } else {
                        --animFrame;
                    }
                    if (animFrame == 21) {
                        choiceCount = countUnlocked();
                    } else {
                        choiceCount = 9;
                    }
                    repaint();
                    return;
                }
                if (animFrame == 22 || animFrame == 23) {
                    if (++cursor > choiceCount - 1) {
                        cursor = 0;
                    }
                    repaint();
                    return;
                }
                if (animFrame == 24 || animFrame == 25) {
                    // Raising the quantity on 24 keeps the slot at 99 or fewer after buying:
                    // holding 95 allows at most 4. On 25 it is held to the count in the slot that
                    // findUnlockedSlot maps the cursor to. Buying indexes itemCounts and
                    // itemPrices by the cursor directly.
                    if (animFrame == 24) {
                        if (++tryCount > 99 - itemCounts[cursor]) {
                            tryCount = 99 - itemCounts[cursor];
                        }
                    } else if (++tryCount > itemCounts[findUnlockedSlot(cursor)]) {
                        tryCount = itemCounts[findUnlockedSlot(cursor)];
                    }
                    repaint();
                    return;
                }
            } else if (actionCode == 1 || keyCode == 50) {
                if (animFrame == 22 || animFrame == 23) {
                    if (--cursor < 0) {
                        cursor = choiceCount - 1;
                    }
                    repaint();
                }
                return;
            } else if (actionCode == 6 || keyCode == 56) {
                if (animFrame == 22 || animFrame == 23) {
                    if (++cursor > choiceCount - 1) {
                        cursor = 0;
                    }
                    repaint();
                }
                return;
            } else if (actionCode == 8 || keyCode == 53 || keyCode == -6) {
                if (animFrame == 20) {
                    cursor = 0;
                    animFrame = 22;
                } else if (animFrame == 21) {
                    choiceCount = countUnlocked();
                    if (choiceCount != 0) {
                        cursor = 0;
                        animFrame = 23;
                    }
                } else if (animFrame == 22) {
                    animFrame = 24;
                } else if (animFrame == 23) {
                    animFrame = 25;
                } else if (animFrame == 24) {
                    // A quantity of 0 only shows message 26.
                    if (tryCount == 0) {
                        animFrame = 26;
                        tryCount = 0;
                    } else {
                        final int totalPrice;
                        // The cost is quantity times the parsed price, and gold must be strictly
                        // greater than it. Example: 3 at price 50 costs 150, so gold of 150 shows
                        // message 30, while gold of 151 leaves 1 and adds 3 to the slot.
                        totalPrice = tryCount * Integer.parseInt(itemPrices[cursor]);
                        if (gold > totalPrice) {
                            gold -= totalPrice;
                            itemCounts[cursor] += tryCount;
                            animFrame = 28;
                            tryCount = 0;
                        } else {
                            animFrame = 30;
                            tryCount = 0;
                        }
                    }
                } else if (animFrame == 25) {
                    // A quantity of 0 only shows message 27.
                    if (tryCount == 0) {
                        animFrame = 27;
                        tryCount = 0;
                    } else {
                        final int totalPrice;
                        // The price comes from the mapped slot, as in the quantity cap. Example: 3
                        // at price 75 totals 225, and after the integer division below gold rises
                        // by 112.
                        totalPrice = tryCount * Integer.parseInt(itemPrices[findUnlockedSlot(cursor)]);
                        // items sell for half their price
                        gold += totalPrice / 2;
                        if (gold > 9999999) {
                            gold = 9999999;
                        }
                        // The slot loses the quantity sold, which the right-key cap kept within
                        // the count held.
                        itemCounts[findUnlockedSlot(cursor)] -= tryCount;
                        animFrame = 29;
                        choiceCount = countUnlocked();
                        tryCount = 0;
                    }
                }
                repaint();
            }
        }
    }


    /**
     * Pages through dialogLines or leaves the text screens. Soft key -6 on screen 61 changes
     * screen after delay 90, and soft key -7 on screen 60 goes to screen 12. Any other key scrolls
     * and paints at once.
     */
    private void onScrollKey(int keyCode) {
        if (keyCode == -6 && screenId == 61) {
            changeScreenDelayed(90);
        } else if (keyCode == -7 && screenId == 60) {
            setScreen(12);
        } else {
            int actionCode;
            if ((actionCode = getGameAction(keyCode)) == 6 || keyCode == 56) {
                // Down moves one page while lines remain below the visible page. With 12-pixel
                // rows and 25 lines: offset 0 gives 10 < 25, so the offset becomes -120. Then 20 <
                // 25 gives -240. Then 30 is not below 25, so scrolling stops.
                if (intLimit - scrollOffset / rowHeight < dialogLines.length) {
                    scrollOffset -= intLimit * rowHeight;
                }
            } else if ((actionCode == 1 || keyCode == 50) && scrollOffset < 0) {
                scrollOffset += intLimit * rowHeight;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * On screen 11 any key goes to screen 12. Otherwise left or up and right or down move
     * menuCursor with wrap, and FIRE or key 5 acts on the entry.
     */
    private void onMenuKey(int keyCode) {
        int lastItem = 0;
        int actionCode = getGameAction(keyCode);
        if (screenId == 11) {
            setScreen(12);
            return;
        }
        if (actionCode == 2 || keyCode == 52 || actionCode == 1 || keyCode == 50) {
            --menuCursor;
            // When data.flags[18] is 0, entry 0 is skipped and the cursor wraps between 1 and the
            // last label. With 7 labels, up from 1 gives 6 and down from 6 gives 1.
            if (data.flags[18] == 0) {
                if (menuCursor < 1) {
                    menuCursor = menuLabels.length - 1;
                }
            } else if (menuCursor < 0) {
                menuCursor = menuLabels.length - 1;
            }
        } else if (!(actionCode != 5 && keyCode != 54 && actionCode != 6 && keyCode != 56)) {
            ++menuCursor;
            if (menuCursor > menuLabels.length - 1) {
                if (data.flags[18] == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
        } else if (actionCode == 8 || keyCode == 53) {
            // Entry 0 sets stage -1 and entry 1 sets stage -2 before leaving, both resetting
            // menuCursor. Entry 2 calls toggleSound, and entries 3 to 5 open screens 60, 50 and
            // 21. Any later entry opens screen 20.
            if (menuCursor == 0) {
                stage = -1;
                changeScreenDelayed(90);
                menuCursor = 0;
            } else if (menuCursor == 1) {
                stage = -2;
                setScreen(61);
                menuCursor = 0;
            } else if (menuCursor == 2) {
                toggleSound();
            } else if (menuCursor == 3) {
                setScreen(60);
            } else if (menuCursor == 4) {
                setScreen(50);
            } else if (menuCursor == 5) {
                setScreen(21);
            } else {
                setScreen(20);
            }
        }
        repaint();
    }

    // Stats 1-9 belong to the first character, 11-19 to the second; the upper ones are derived from element 3.
    private static int getStat(int i) {
        // Current values come straight from the arrays, while the derived maxima grow with the
        // square of element 3. Example: enemyCounts[3] = 5 gives 30 + 25 = 55 for stat 5, 10 + 25
        // / 2 = 22 for stat 6, and 10 + 5 * 4 * 5 = 110 for stat 9. Any other index, including 10,
        // returns 0.
        switch (i) {

            case 1:
                return enemyCounts[0];

            case 2:
                return enemyCounts[1];

            case 3:
                return enemyCounts[2];

            case 4:
                return enemyCounts[3];

            case 5:
                return 30 + enemyCounts[3] * enemyCounts[3];

            case 6:
                return 10 + enemyCounts[3] * enemyCounts[3] / 2;

            case 7:
                return 10 + enemyCounts[3] * enemyCounts[3] / 3;

            case 8:
                return 5 + enemyCounts[3] * enemyCounts[3] / 8;

            case 9:
                return 10 + (enemyCounts[3] * (enemyCounts[3] - 1) * 5);

            case 11:
                return gold2[0];

            case 12:
                return gold2[1];

            case 13:
                return gold2[2];

            case 14:
                return gold2[3];

            case 15:
                return 15 + gold2[3] * gold2[3] / 2;

            case 16:
                return 30 + gold2[3] * gold2[3];

            case 17:
                return 5 + gold2[3] * gold2[3] / 5;

            case 18:
                return 2 + gold2[3] * gold2[3] / 10;

            case 19:
                return 10 + (gold2[3] * (gold2[3] - 1) * 5);
        }
        return 0;
    }

    /**
     * Sets the clip of the shared graphics at i, j with a width and height chosen by k; for
     * example, k = 25 gives 46 by 62. A k with no case leaves the clip unchanged. graphics must
     * already be assigned.
     */
    private static void setSpriteClip(int i, int j, int k) {
        switch (k) {
            case 1:
            case 3:
                graphics.setClip(i, j, 48, 70);
                break;

            case 5:
            case 10:
            case 20:
            case 45:
            case 51:
                graphics.setClip(i, j, 47, 70);
                break;

            case 8:
            case 500:
                graphics.setClip(i, j, 49, 72);
                break;

            case 25:
                graphics.setClip(i, j, 46, 62);
                break;

            case 30:
            case 40:
            case 50:
            case 60:
            case 100:
                graphics.setClip(i, j, 50, 70);
                break;

            case 75:
            case 150:
                graphics.setClip(i, j, 37, 70);
                break;
        }
    }

    /**
     * Returns 10 for index 8 and 0 for every other index.
     */
    private static int getCostDiscount(int skillIndex) {
        switch (skillIndex) {
            case 8:
                return 10;
            default:
                return 0;
        }
    }



}
