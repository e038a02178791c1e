/*
 * Turns battle key presses into actions: menu movement, choosing a target, basic and special
 * attacks, skills and items. Nothing is drawn or animated here. It only changes shared static
 * fields and instance fields for other code to act on, plus silenceChannels() and playEffect() for
 * sound. Once an action resolves, it sets actionCost to 4 or 8, which blocks further input, and
 * passes the turn by changing battleStage. battleStage 0 acts with getStat(7) and the enemyCounts
 * pool, and battleStage 1 with getStat(17) and the gold2 pool. Target HP lives in partyHealth, and
 * the per-row value subtracted from each hit lives in enemyTable.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Only the key-input part of the canvas appears here. The battle state is split between static
 * fields, shared by every instance, and per-instance fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Seeded from the clock, so hit rolls and menu-option-3 rolls differ between runs. Every roll
     * below has the form Math.abs(nextInt() % 10) + 1, which always gives 1 to 10.
     */
    public Random          random             = new Random(System.currentTimeMillis());
    /**
     * One flag per target slot (index 0 to 2). The code here only sets them to true, and only for
     * targets that still had HP when the all-targets skill (actionKind 14) hit them.
     */
    public static boolean[] downed = new boolean[3];
    public static int      stage;
    public static int      mode;
    /**
     * lastDamage holds the damage of the latest hit for display. actionKind and actionKind2
     * describe the resolved action and its subject. activeSlot records which battleStage acted.
     * blockCountA and blockCountB are three-turn counters set by skill 15.
     */
    public static int lastDamage, difficultyStep, inputMode, activeSlot, actionKind, actionKind2, comboCount, attackPower,
        blockCountA, blockCountB, animFrame;
    /**
     * counter holds a staged skill code (13 to 17) between choosing the skill and confirming its
     * target; values of 2 or below allow cancelling. charIndex counts hits still to be halved.
     * delay and hpValue hold the second and third damages of the all-targets skill.
     */
    public int  counter, charIndex, delay, hpValue, choiceCount, cursor, stepCount;
    /**
     * cursorIndex is the top-menu row (0 to 3). cursorSlot is the focus: 0 for the menu, 1 to 3
     * for a target, 4 or 5 for one of the two resource sides. animating selects the submenu: 0
     * none, 1 skills, 2 items. characterId is 1 or 2 for whoever opened a submenu.
     */
    public int cursorIndex = 0, actionCost, battleStage, cursorSlot, animating, characterId, scrollOffset;
    /**
     * Once true, handleKeyInput ignores all keys. It is set when all three target HPs reach 0, or
     * by a winning menu-option-3 roll in mode 2.
     */
    public static boolean battleOver;
    /**
     * Resource pool used while battleStage is 0. [0] is capped by getStat(5) and [1] by
     * getStat(6), and skills for characterId 1 cost points from [1]. When [0] is 0, cursorSlot 4
     * is skipped.
     */
    public static int[]           enemyCounts;
    /**
     * Resource pool used while battleStage is 1. [0] is capped by getStat(15) and [1] by
     * getStat(16), and skills for characterId 2 cost [1]. Whether [3] exceeds 10 or 35 decides
     * which of its skills are offered.
     */
    public static int[]           gold2;
    /**
     * Stock per item index as returned by findUnlockedSlot. Indexes 0 to 6 are used on a resource
     * side, and 7 and 8 are used at once from the item list.
     */
    public static int[]           itemCounts;
    /**
     * Pairs per target slot s (1 to 3): [s*2-2] is a row index into enemyTable, and [s*2-1] is
     * that target's HP. A slot whose HP is 0 or below is skipped.
     */
    public static int[]           partyHealth;
    /**
     * Indexed as enemyTable[row][3]. Column 3 is subtracted from every damage value before the
     * minimum of 1 is applied.
     */
    public static int[][]         enemyTable;


    /**
     * Handles one key code. Most branches end in an early return, so at most one action runs per
     * call. It reads the game action through getGameAction and also accepts the number keys 2, 4,
     * 5, 6 and 8 (key codes 50, 52, 53, 54, 56).
     */
    private void handleKeyInput(int key) {
        // All three conditions must hold. difficultyStep must have climbed back to 10, since
        // moving along the top menu resets it to 0. actionCost must be 0, since every resolved
        // action leaves it at 4 or 8.
        if (!battleOver && difficultyStep >= 10 && actionCost == 0) {
            // Canvas game actions as used below: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Key -6
            // is accepted alongside FIRE, and key -7 acts as cancel.
            int gameAction = this.getGameAction(key);
            // animating 0 is the main battle menu and targeting, 1 the skill list, and 2 the item
            // list.
            if (animating == 0) {
                // Only battleStage 0 and 1 take input. At 2, 3 or 4, keys are ignored here until
                // battleStage is set back.
                if (battleStage == 0 || battleStage == 1) {
                    // Key -7 only leaves target selection, and only when no skill is staged. With
                    // counter at 13 or more, the skill's cost has already been paid and the target
                    // cannot be cancelled.
                    if (key == -7) {
                        // Slots 4 and 5 cannot be cancelled this way.
                        if (cursorSlot >= 1 && cursorSlot <= 3 && counter <= 2) {
                            cursorSlot = 0;
                            return;
                        }
                    } else if (gameAction != 2 && key != 52) {
                        // RIGHT moves forward through the top menu, or steps the target focus
                        // through the order 1 → 3 → 2 → 1.
                        if (gameAction == 5 || key == 54) {
                            comboCount = 1;
                            // Resetting difficultyStep makes the top menu wait until it reaches 10
                            // again before it accepts another key.
                            if (cursorSlot == 0) {
                                difficultyStep = 0;
                            }
                            // The menu wraps from 3 to 0. If there is no wrap, it continues to the
                            // checks below, which fall through to a return because cursorSlot is
                            // 0.
                            if (cursorSlot == 0 && ++this.cursorIndex > 3) {
                                this.cursorIndex = 0;
                                return;
                            }
                            // Target stepping repeats until it lands on a slot with HP above 0.
                            // Example: from slot 1 with slot 3 at 0 HP, it goes 1 → 3 (dead) → 2.
                            if (cursorSlot != 0 && cursorSlot != 4 && cursorSlot != 5) {
                                do {
                                    switch (cursorSlot) {
                                        case 1:
                                            cursorSlot = 3;
                                            break;
                                        case 2:
                                            cursorSlot = 1;
                                            break;
                                        case 3:
                                            cursorSlot = 2;
                                    }
                                } while (partyHealth[cursorSlot * 2 - 1] <= 0);

                                return;
                            }
                            // The focus toggles between sides 4 and 5 only when both [0] pools are
                            // nonzero; otherwise it stays put.
                            if ((cursorSlot == 4 || cursorSlot == 5) && gold2[0] != 0 && enemyCounts[0]
                                != 0) {
                                if (cursorSlot == 4) {
                                    cursorSlot = 5;
                                    return;
                                }
                                cursorSlot = 4;
                                return;
                            }
                            return;
                        }
                        // Only FIRE, key 53 and key -6 continue. Any other key does nothing.
                        if (gameAction != 8 && key != 53 && key != -6) {
                            return;
                        }
                        // FIRE on the top menu runs the option under cursorIndex.
                        if (cursorSlot == 0) {
                            // Option 0 starts targeting on the first living slot in order 1, 2, 3.
                            // If all three are at 0 HP, nothing changes.
                            if (this.cursorIndex == 0 && cursorSlot == 0) {
                                if (partyHealth[1] != 0) {
                                    cursorSlot = 1;
                                    return;
                                }
                                if (partyHealth[3] != 0) {
                                    cursorSlot = 2;
                                    return;
                                }
                                if (partyHealth[5] != 0) {
                                    cursorSlot = 3;
                                    return;
                                }
                                return;
                            }
                            // Option 1 opens the skill list. The dialog number depends on which
                            // battleStage is acting, and characterId keeps that actor for the
                            // submenu.
                            if (this.cursorIndex == 1) {
                                cursor = 0;
                                animating = 1;
                                characterId = battleStage + 1;
                                if (battleStage == 0) {
                                    loadDialog(1);
                                    return;
                                }
                                loadDialog(2);
                                return;
                            }
                            // Option 2 opens the item list. choiceCount is recalculated first so
                            // that the cursor wraps over the current number of entries.
                            if (this.cursorIndex == 2) {
                                choiceCount = countUnlocked();
                                cursor = 0;
                                loadDialog(3);
                                animating = 2;
                                characterId = battleStage + 1;
                                inputMode = 0;
                                return;
                            }
                            // Option 3 rolls 1 to 10. In mode 2, a roll of 5 or less sets
                            // battleOver and leaves the turn unchanged; any other result passes
                            // the turn like a finished action.
                            if (this.cursorIndex == 3) {
                                cursor = Math.abs(this.random.nextInt() % 10) + 1;
                                if (cursor <= 5 && mode == 2) {
                                    battleOver = true;
                                    return;
                                }
                                // Turn hand-off: battleStage 0 passes to 1 only while gold2[0] is
                                // nonzero. Otherwise control goes to 2, or to 3 or 4 when slot 1
                                // is at 0 HP.
                                if (gold2[0] != 0 && battleStage == 0) {
                                    battleStage = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                if (gold2[0] != 0 && battleStage == 0) {
                                    battleStage = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                // The same hand-off block appears after every resolved action. If
                                // partyHealth[1] is 0, the stage becomes 3 when slot 2 is alive
                                // and 4 otherwise.
                                battleStage = 2;
                                cursorSlot = 0;
                                if (partyHealth[1] == 0) {
                                    if (partyHealth[3] != 0) {
                                        battleStage = 3;
                                        return;
                                    }
                                    battleStage = 4;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // FIRE on a target slot either resolves a staged skill (counter 13 or
                        // more) or performs a basic attack.
                        if (cursorSlot >= 1 && cursorSlot <= 3) {
                            // A staged skill is moved into actionKind, and the actor saved in
                            // attackPower into activeSlot. Both staging fields are then cleared,
                            // so a repeat press cannot fire it twice.
                            if (counter >= 13) {
                                // attackPower held the battleStage at the moment the skill was
                                // staged.
                                activeSlot = this.attackPower;
                                actionKind = counter;
                                this.attackPower = 0;
                                counter = 0;
                                int damage;
                                // Skill 13 doubles getStat(7) before subtracting the row's column
                                // 3. Example: stat 20 and column 15 give 40 - 15 = 25.
                                if (actionKind == 13) {
                                    damage = getStat(7) * 2 - enemyTable[partyHealth[cursorSlot * 2
                                        - 2]][3];
                                    // While charIndex is nonzero, a hit is halved (integer
                                    // division) and uses up one charge. The halving happens before
                                    // the minimum is applied.
                                    if (this.charIndex != 0) {
                                        damage /= 2;
                                        --this.charIndex;
                                    }

                                    // Each hit does at least 1 damage, even when column 3 is
                                    // larger than the attack value.
                                    if (damage < 1) {
                                        damage = 1;
                                    }

                                    // HP is clamped at 0 so that the slot-alive checks, which
                                    // compare with 0, stay valid.
                                    partyHealth[cursorSlot * 2 - 1] = partyHealth[cursorSlot * 2
                                        - 1] - damage;
                                    if (partyHealth[cursorSlot * 2 - 1] < 0) {
                                        partyHealth[cursorSlot * 2 - 1] = 0;
                                    }
                                } else if (actionKind == 16) {
                                    // Skill 16 hits for getStat(7) minus column 3 and adds the
                                    // same damage to enemyCounts[0], capped at getStat(5).
                                    // Example: 18 - 6 = 12 damage raises enemyCounts[0] from 90 to
                                    // 102, unless the cap is lower.
                                    damage = getStat(7) - enemyTable[partyHealth[cursorSlot
                                        * 2 - 2]][3];
                                    if (this.charIndex != 0) {
                                        damage /= 2;
                                        --this.charIndex;
                                    }

                                    if (damage < 1) {
                                        damage = 1;
                                    }

                                    partyHealth[cursorSlot * 2 - 1] = partyHealth[cursorSlot * 2
                                        - 1] - damage;
                                    if (partyHealth[cursorSlot * 2 - 1] < 0) {
                                        partyHealth[cursorSlot * 2 - 1] = 0;
                                    }

                                    enemyCounts[0] += damage;
                                    if (enemyCounts[0] > getStat(5)) {
                                        enemyCounts[0] = getStat(5);
                                    }
                                } else {
                                    // Any other staged code here deals no damage but still takes
                                    // the turn.
                                    damage = 0;
                                }

                                // actionKind2 records the hit target as slot + 2, so it reads 3 to
                                // 5. Effect 5 is played for skills.
                                lastDamage = damage;
                                actionKind2 = cursorSlot + 2;
                                // With actionCost at 8, input is blocked until it returns to 0.
                                actionCost = 8;
                                silenceChannels();
                                playEffect(5);
                                // The battle ends as soon as all three target HPs are 0. The turn
                                // hand-off below still runs.
                                if (partyHealth[1] == 0 && partyHealth[3] == 0 && partyHealth[5]
                                    == 0) {
                                    battleOver = true;
                                }

                                if (gold2[0] != 0 && battleStage == 0) {
                                    battleStage = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                battleStage = 2;
                                cursorSlot = 0;
                                if (partyHealth[1] == 0) {
                                    if (partyHealth[3] != 0) {
                                        battleStage = 3;
                                        return;
                                    }
                                    battleStage = 4;
                                    return;
                                }
                                return;
                            }
                            // Basic attack: a roll of 1 to 8 (80%) is a normal hit with actionKind
                            // 1. A roll of 9 or 10 is a strong hit with actionKind 2, adding half
                            // the stat again.
                            int calc;
                            if ((calc = Math.abs(this.random.nextInt() % 10) + 1) <= 8) {
                                // battleStage 0 uses getStat(7) and battleStage 1 uses
                                // getStat(17). Example: stat 20 against column 8 gives 12
                                // normally, or 20 + 10 - 8 = 22 on a strong hit.
                                if (battleStage == 0) {
                                    calc = getStat(7) - enemyTable[partyHealth[cursorSlot * 2
                                        - 2]][3];
                                } else {
                                    calc = getStat(17) - enemyTable[partyHealth[cursorSlot * 2 - 2]
                                        ][3];
                                }
                                actionKind = 1;
                            } else {
                                if (battleStage == 0) {
                                    calc = getStat(7) + getStat(7) / 2 - enemyTable[partyHealth[cursorSlot
                                        * 2 - 2]][3];
                                } else {
                                    calc = getStat(17) + getStat(17) / 2
                                        - enemyTable[partyHealth[cursorSlot * 2 - 2]][3];
                                }
                                actionKind = 2;
                            }

                            // Same halving rule as skills: one charIndex charge is used per hit.
                            if (this.charIndex != 0) {
                                calc /= 2;
                                --this.charIndex;
                            }

                            if (calc < 1) {
                                calc = 1;
                            }

                            partyHealth[cursorSlot * 2 - 1] = partyHealth[cursorSlot * 2 - 1]
                                - calc;
                            if (partyHealth[cursorSlot * 2 - 1] < 0) {
                                partyHealth[cursorSlot * 2 - 1] = 0;
                            }

                            if (partyHealth[1] == 0 && partyHealth[3] == 0 && partyHealth[5] == 0) {
                                battleOver = true;
                            }

                            // A basic attack sets actionCost to 4 instead of 8 and plays effect 3.
                            activeSlot = battleStage;
                            actionKind2 = cursorSlot + 2;
                            actionCost = 4;
                            lastDamage = calc;
                            silenceChannels();
                            playEffect(3);
                            if (gold2[0] != 0 && battleStage == 0) {
                                battleStage = 1;
                                cursorSlot = 0;
                                return;
                            }
                            battleStage = 2;
                            cursorSlot = 0;
                            if (partyHealth[1] == 0) {
                                if (partyHealth[3] != 0) {
                                    battleStage = 3;
                                    return;
                                }
                                battleStage = 4;
                                return;
                            }
                            return;
                        }
                        // FIRE on side 4 or 5 resolves a staged skill (15 or 17) or else uses the
                        // item chosen in the item list.
                        if (counter >= 13) {
                            activeSlot = this.attackPower;
                            actionKind = counter;
                            this.attackPower = 0;
                            counter = 0;
                            // Skill 15 starts a three-turn counter: A for side 4, B for side 5.
                            if (actionKind == 15) {
                                if (cursorSlot == 4) {
                                    blockCountA = 3;
                                } else {
                                    blockCountB = 3;
                                }
                            } else if (cursorSlot == 4) {
                                // Other codes (17 in practice) restore 20% of the side's cap to
                                // its [0] pool. Integer math rounds down, e.g. a cap of 250 gives
                                // 250 * 20 / 100 = 50, and the pool is then clamped to the cap.
                                enemyCounts[0] += getStat(5) * 20 / 100;
                                if (enemyCounts[0] > getStat(5)) {
                                    enemyCounts[0] = getStat(5);
                                }
                            } else {
                                gold2[0] += getStat(15) * 20 / 100;
                                if (gold2[0] > getStat(15)) {
                                    gold2[0] = getStat(15);
                                }
                            }

                            // actionKind2 records the side as cursorSlot - 3, so it reads 1 for
                            // side 4 and 2 for side 5.
                            actionKind2 = cursorSlot - 3;
                            actionCost = 8;
                            // The hand-off is done before the sound here, but the end state is the
                            // same as in the other branches.
                            if (gold2[0] != 0 && battleStage == 0) {
                                battleStage = 1;
                                cursorSlot = 0;
                            } else {
                                battleStage = 2;
                                cursorSlot = 0;
                                if (partyHealth[1] == 0) {
                                    if (partyHealth[3] != 0) {
                                        battleStage = 3;
                                    } else {
                                        battleStage = 4;
                                    }
                                }
                            }

                            silenceChannels();
                            playEffect(5);
                            return;
                        }
                        // Item use: cursor still points into the item list, and findUnlockedSlot
                        // maps it to an itemCounts index.
                        boolean isDebuff = false;
                        int amount = 0;
                        int index = findUnlockedSlot(cursor);
                        // Indexes 0 to 5 add a fixed amount: 100, 500, 1000, then 100, 500, 1000
                        // again. Indexes 0 to 2 fill the side's [0] pool and 3 to 5 fill its [1]
                        // pool. Example: index 4 on side 4 adds 500 to enemyCounts[1], capped at
                        // getStat(6).
                        if (index < 6) {
                            if (index == 0 || index == 3) {
                                amount = 100;
                            }
                            if (index == 1 || index == 4) {
                                amount = 500;
                            }
                            if (index == 2 || index == 5) {
                                amount = 1000;
                            }
                            // isDebuff only decides which pool gets the amount: true for 0 to 2
                            // ([0]) and false for 3 to 5 ([1]).
                            if (index > 2) {
                                isDebuff = false;
                            } else {
                                isDebuff = true;
                            }

                            // Side 4 writes to enemyCounts with caps getStat(5) and getStat(6).
                            // Side 5 writes to gold2 with caps getStat(15) and getStat(16).
                            if (cursorSlot == 4) {
                                if (isDebuff) {
                                    enemyCounts[0] += amount;
                                    if (enemyCounts[0] > getStat(5)) {
                                        enemyCounts[0] = getStat(5);
                                    }
                                } else {
                                    enemyCounts[1] += amount;
                                    if (enemyCounts[1] > getStat(6)) {
                                        enemyCounts[1] = getStat(6);
                                    }
                                }
                            } else if (isDebuff) {
                                gold2[0] += amount;
                                if (gold2[0] > getStat(15)) {
                                    gold2[0] = getStat(15);
                                }
                            } else {
                                gold2[1] += amount;
                                if (gold2[1] > getStat(16)) {
                                    gold2[1] = getStat(16);
                                }
                            }

                            // The item's stock drops by one only after it has been applied. Any
                            // other index (7 or more) changes nothing but still takes the turn.
                            itemCounts[index]--;
                        } else if (index == 6) {
                            // Index 6 sets both pools of the chosen side to their caps.
                            if (cursorSlot == 4) {
                                enemyCounts[0] = getStat(5);
                                enemyCounts[1] = getStat(6);
                            } else {
                                gold2[0] = getStat(15);
                                gold2[1] = getStat(16);
                            }

                            itemCounts[index]--;
                        }

                        // choiceCount is recalculated after the stock change, so the list length
                        // stays current for the next time it is opened.
                        choiceCount = countUnlocked();
                        actionCost = 8;
                        actionKind = 20;
                        // actionKind 20 marks item use, and actionKind2 is side 1 or 2. cursorSlot
                        // is cleared before the hand-off, which sets it again.
                        actionKind2 = cursorSlot - 3;
                        cursorSlot = 0;
                        if (gold2[0] != 0 && battleStage == 0) {
                            battleStage = 1;
                            cursorSlot = 0;
                        } else {
                            battleStage = 2;
                            cursorSlot = 0;
                            if (partyHealth[1] == 0) {
                                if (partyHealth[3] != 0) {
                                    battleStage = 3;
                                } else {
                                    battleStage = 4;
                                }
                            }
                        }

                        silenceChannels();
                        playEffect(5);
                        return;
                    } else {
                        // LEFT mirrors RIGHT. comboCount becomes 0, the menu index moves back with
                        // a wrap from 0 to 3, and targets step 1 → 2 → 3 → 1.
                        comboCount = 0;
                        if (cursorSlot == 0) {
                            difficultyStep = 0;
                        }
                        // The menu index wraps only below 0. Without a wrap, it falls through the
                        // slot checks to the return.
                        if (cursorSlot == 0 && --this.cursorIndex < 0) {
                            this.cursorIndex = 3;
                            return;
                        }
                        // Same skip-dead-slots loop as for RIGHT, but in the opposite order.
                        if (cursorSlot != 0 && cursorSlot != 4 && cursorSlot != 5) {
                            do {
                                switch (cursorSlot) {
                                    case 1:
                                        cursorSlot = 2;
                                        break;
                                    case 2:
                                        cursorSlot = 3;
                                        break;
                                    case 3:
                                        cursorSlot = 1;
                                }
                            } while (partyHealth[cursorSlot * 2 - 1] <= 0);

                            return;
                        }
                        // Side switching is the same in both directions, since there are only two
                        // sides.
                        if ((cursorSlot == 4 || cursorSlot == 5) && gold2[0] != 0 && enemyCounts[0]
                            != 0) {
                            if (cursorSlot == 4) {
                                cursorSlot = 5;
                                return;
                            }
                            cursorSlot = 4;
                            return;
                        }

                        return;
                    }
                } else {
                    // battleStage 2 to 4 ignores keys while no submenu is open.
                    return;
                }
            } else if (animating == 1) {
                // Skill list. inputMode 2 or 3 means a refusal message is showing, and any key
                // clears it (see the else at the end of this branch).
                if (inputMode != 2 && inputMode != 3) {
                    // Neither UP nor 2 here: DOWN, FIRE and cancel are handled inside, and UP is
                    // handled after this block.
                    if (gameAction != 1 && key != 50) {
                        if (gameAction != 6 && key != 56) {
                            if (gameAction != 8 && key != 53 && key != -6) {
                                if (key == -7) {
                                    animating = 0;
                                    return;
                                }
                            } else if ((gold2[3] <= 10 || characterId != 2) && (stage <= 4
                                || characterId != 1)) {
                                // Nothing happens when the acting character has no skills yet:
                                // characterId 1 needs stage above 4, and characterId 2 needs
                                // gold2[3] above 10.
                                ;
                            } else {
                                // characterId 1 pays from enemyCounts[1]: 70 for cursor 0, 100 for
                                // 1, 130 for 2 and 160 for 3. If the pool is short, inputMode
                                // becomes 2 and nothing is spent.
                                if (characterId == 1) {
                                    // Skill 0 stages code 13, saves the current battleStage in
                                    // attackPower, and moves the focus to the first living target.
                                    // The cost is taken now, before a target is confirmed.
                                    if (cursor == 0) {
                                        if (enemyCounts[1] >= 70) {
                                            counter = 13;
                                            this.attackPower = battleStage;
                                            if (partyHealth[1] != 0) {
                                                cursorSlot = 1;
                                            } else if (partyHealth[3] != 0) {
                                                cursorSlot = 2;
                                            } else if (partyHealth[5] != 0) {
                                                cursorSlot = 3;
                                            }
                                            enemyCounts[1] -= 70;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (cursor == 1) {
                                        // Skill 1 resolves at once against every slot below
                                        // stepCount, so no target selection is needed.
                                        if (enemyCounts[1] >= 100) {
                                            int nextDmg = 0;

                                            // Slot i + 1 uses partyHealth[i*2] for the table row
                                            // and partyHealth[i*2+1] for HP. The damage is
                                            // getStat(7) or getStat(17) minus column 3, with a
                                            // minimum of 1.
                                            for (int i = 0; i < stepCount; ++i) {
                                                if (battleStage == 0) {
                                                    nextDmg = getStat(7) - enemyTable[partyHealth[(i
                                                        + 1) * 2 - 2]][3];
                                                } else {
                                                    nextDmg = getStat(17)
                                                        - enemyTable[partyHealth[(i + 1) * 2 - 2]][
                                                            3];
                                                }

                                                // charIndex halving is applied per target. With
                                                // charIndex 1, only the first target's damage is
                                                // halved.
                                                if (this.charIndex != 0) {
                                                    nextDmg /= 2;
                                                    --this.charIndex;
                                                }

                                                if (nextDmg < 1) {
                                                    nextDmg = 1;
                                                }

                                                // Targets already at 0 HP take no damage and are not
                                                // flagged in downed. Damage is still computed and
                                                // recorded for them.
                                                if (partyHealth[(i + 1) * 2 - 1] != 0) {
                                                    partyHealth[(i + 1) * 2
                                                        - 1] = partyHealth[(i + 1) * 2 - 1]
                                                        - nextDmg;
                                                    downed[i] = true;
                                                }

                                                if (partyHealth[(i + 1) * 2 - 1] < 0) {
                                                    partyHealth[(i + 1) * 2 - 1] = 0;
                                                }

                                                // The three damages are stored in lastDamage, delay
                                                // and hpValue so each target's number can be shown.
                                                // Example: damages 12, 7, 1 go to those fields in
                                                // that order.
                                                if (i == 0) {
                                                    lastDamage = nextDmg;
                                                } else if (i == 1) {
                                                    this.delay = nextDmg;
                                                } else {
                                                    hpValue = nextDmg;
                                                }
                                            }

                                            // actionKind 14 is the all-targets hit. Its cost is
                                            // subtracted after the turn hand-off, which does not
                                            // read enemyCounts[1].
                                            actionKind = 14;
                                            activeSlot = battleStage;
                                            actionCost = 8;
                                            silenceChannels();
                                            playEffect(3);
                                            if (gold2[0] != 0 && battleStage == 0) {
                                                battleStage = 1;
                                                cursorSlot = 0;
                                            } else {
                                                battleStage = 2;
                                                cursorSlot = 0;
                                                if (partyHealth[1] == 0) {
                                                    if (partyHealth[3] != 0) {
                                                        battleStage = 3;
                                                    } else {
                                                        battleStage = 4;
                                                    }
                                                }
                                            }

                                            enemyCounts[1] -= 100;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (cursor == 2) {
                                        // Skill 2 stages code 15 (the three-turn counter) and
                                        // focuses side 4, or side 5 when enemyCounts[0] is 0.
                                        if (enemyCounts[1] >= 130) {
                                            counter = 15;
                                            this.attackPower = battleStage;
                                            if (enemyCounts[0] != 0) {
                                                cursorSlot = 4;
                                            } else {
                                                cursorSlot = 5;
                                            }
                                            enemyCounts[1] -= 130;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (enemyCounts[1] >= 160) {
                                        // The last entry (cursor 3) stages code 16, the draining
                                        // hit, on the first living target for 160 points.
                                        counter = 16;
                                        this.attackPower = battleStage;
                                        if (partyHealth[1] != 0) {
                                            cursorSlot = 1;
                                        } else if (partyHealth[3] != 0) {
                                            cursorSlot = 2;
                                        } else if (partyHealth[5] != 0) {
                                            cursorSlot = 3;
                                        }
                                        enemyCounts[1] -= 160;
                                    } else {
                                        inputMode = 2;
                                    }

                                    // The submenu closes unless a refusal message is pending.
                                    // Closing it hands input back to targeting or to the next
                                    // turn.
                                    if (inputMode != 2) {
                                        animating = 0;
                                    }
                                } else {
                                    // characterId 2 pays from gold2[1]: 150 for cursor 0 and 1000
                                    // for cursor 1.
                                    if (cursor == 0) {
                                        // Skill 0 stages code 17, the 20% refill, on side 4 or 5.
                                        if (gold2[1] >= 150) {
                                            counter = 17;
                                            this.attackPower = battleStage;
                                            if (enemyCounts[0] != 0) {
                                                cursorSlot = 4;
                                            } else {
                                                cursorSlot = 5;
                                            }
                                            gold2[1] -= 150;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (gold2[1] >= 1000 && enemyCounts[0] == 0) {
                                        // Skill 1 needs 1000 points and enemyCounts[0] at 0, and
                                        // resolves at once as actionKind 18 with no target.
                                        actionKind = 18;
                                        activeSlot = battleStage;
                                        actionCost = 8;
                                        if (gold2[0] != 0 && battleStage == 0) {
                                            battleStage = 1;
                                            cursorSlot = 0;
                                        } else {
                                            battleStage = 2;
                                            cursorSlot = 0;
                                            if (partyHealth[1] == 0) {
                                                if (partyHealth[3] != 0) {
                                                    battleStage = 3;
                                                } else {
                                                    battleStage = 4;
                                                }
                                            }
                                        }

                                        gold2[1] -= 1000;
                                        silenceChannels();
                                        playEffect(5);
                                    } else if (enemyCounts[0] != 0) {
                                        // If points are enough but enemyCounts[0] is nonzero,
                                        // inputMode 3 shows a different refusal than a lack of
                                        // points (inputMode 2).
                                        inputMode = 3;
                                    } else {
                                        inputMode = 2;
                                    }

                                    // Both refusal modes keep the list open until the next key
                                    // clears them.
                                    if (inputMode != 2 && inputMode != 3) {
                                        animating = 0;
                                    }
                                }
                            }

                            return;
                        }
                        // DOWN does nothing when the character has no skills (same condition as
                        // for FIRE).
                        if ((gold2[3] <= 10 || characterId != 2) && (stage <= 4
                            || characterId != 1)) {
                            return;
                        }

                        // characterId 1 unlocks entries by stage: 0 always, 1 from stage 30, 2
                        // from stage 31, and 3 from stage 45. Moving past the last unlocked entry
                        // wraps to 0; e.g. at stage 30, cursor 1 → 2 is locked, so it resets to 0.
                        if (characterId == 1) {
                            ++cursor;
                            if (cursor <= 3) {
                                if (cursor <= 2 || stage >= 45) {
                                    if (cursor <= 1 || stage > 30) {
                                        if (cursor <= 0 || stage > 29) {
                                            return;
                                        }
                                        cursor = 0;
                                        return;
                                    }
                                    cursor = 0;
                                    return;
                                }
                                cursor = 0;
                                return;
                            }
                            cursor = 0;
                            return;
                        }

                        // characterId 2 has one entry until gold2[3] exceeds 35, then two. The
                        // increment only runs in the second case, because || skips it.
                        if (gold2[3] <= 35 || ++cursor <= 1) {

                        } else {
                            cursor = 0;
                        }

                        return;
                    }

                    // UP moves back, and when it goes below 0 it wraps to the highest entry
                    // unlocked for the character, using the same stage and gold2[3] limits as
                    // DOWN.
                    if ((gold2[3] > 10 && characterId == 2 || stage > 4 && characterId == 1)
                        && --cursor < 0) {
                        // Highest entry for characterId 1: 0 below stage 30, 1 at exactly 30, 2
                        // for 31 to 44, and 3 from 45.
                        if (characterId == 1) {
                            if (stage <= 30 || stage >= 45) {
                                if (stage == 30) {
                                    cursor = 1;
                                    return;
                                }
                                if (stage < 30) {
                                    cursor = 0;
                                    return;
                                }
                                cursor = 3;
                                return;
                            }
                            cursor = 2;
                            return;
                        }
                        if (gold2[3] > 35) {
                            cursor = 1;
                            return;
                        }
                        cursor = 0;
                        return;
                    }

                } else {
                    // Any key while a refusal is showing only clears it, and the cursor stays
                    // where it was.
                    inputMode = 0;
                }
            } else if (animating == 2) {
                // Item list. inputMode 1 marks a refused item, and the next key only clears it.
                if (inputMode == 1) {
                    inputMode = 0;
                    return;
                }
                // UP and DOWN wrap over choiceCount entries. These keys then fall through the
                // checks below to a return.
                if (gameAction == 1 || key == 50) {
                    --cursor;
                    if (cursor < 0) {
                        cursor = choiceCount - 1;
                    }
                } else if (gameAction == 6 || key == 56) {
                    ++cursor;
                    if (cursor > choiceCount - 1) {
                        cursor = 0;
                    }
                }

                // LEFT and RIGHT jump between columns (see the else-if branches at the end). FIRE
                // and -6 use the item, and -7 closes the list.
                if (gameAction != 2 && key != 52) {
                    if (gameAction != 5 && key != 54) {
                        if (gameAction == 8 || key == 53 || key == -6) {
                            // An empty list (choiceCount 0) makes FIRE do nothing.
                            if (choiceCount > 0) {
                                int itemId;
                                // Items other than 7 and 8 need a side. The list closes and the
                                // focus goes to side 4, or 5 when enemyCounts[0] is 0, and the use
                                // is finished by FIRE on that side.
                                if ((itemId = findUnlockedSlot(cursor)) != 7 && itemId != 8) {
                                    if (enemyCounts[0] != 0) {
                                        cursorSlot = 4;
                                    } else {
                                        cursorSlot = 5;
                                    }

                                    animating = 0;
                                    return;
                                }
                                // Items 7 and 8 are refused when getStat(1) and getStat(11) are
                                // both nonzero. Otherwise they are used right away, without
                                // choosing a side.
                                if (getStat(1) != 0 && getStat(11) != 0) {
                                    inputMode = 1;
                                    return;
                                }
                                // Stock is taken before the effect fields are set, so the turn
                                // always uses up the item.
                                itemCounts[itemId]--;
                                animating = 0;
                                actionCost = 8;
                                actionKind = 21;
                                // actionKind2 is 1 when getStat(1) is 0 and 2 otherwise. animFrame
                                // is 1 for item 7 and 2 for item 8.
                                if (getStat(1) == 0) {
                                    actionKind2 = 1;
                                } else {
                                    actionKind2 = 2;
                                }
                                if (itemId == 7) {
                                    animFrame = 1;
                                } else {
                                    animFrame = 2;
                                }
                                // Using items 7 or 8 does not play a sound here, unlike the other
                                // item path.
                                if (gold2[0] != 0 && battleStage == 0) {
                                    battleStage = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                battleStage = 2;
                                cursorSlot = 0;
                                if (partyHealth[1] == 0) {
                                    if (partyHealth[3] != 0) {
                                        battleStage = 3;
                                        return;
                                    }
                                    battleStage = 4;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // Any key other than FIRE, -6 or -7 just returns.
                        if (key == -7) {
                            animating = 0;
                        }
                        return;
                    }
                    // RIGHT jumps to entry 8 from entries 1 to 6 when there are 9 entries, or to
                    // entry 7 when there are 8. With 9 entries, cursor 0 falls through to the
                    // 8-entry check, which fails.
                    if (cursor > 0 && cursor < 7 && choiceCount == 9) {
                        cursor = 8;
                        return;
                    }
                    if (choiceCount == 8) {
                        cursor = 7;
                        return;
                    }
                } else if (cursor == 7) {
                    // LEFT jumps back: from entry 7 to 0 and from 8 to 1.
                    cursor = 0;
                    return;
                } else if (cursor == 8) {
                    cursor = 1;
                    return;
                }
            }
        }
    }
}
