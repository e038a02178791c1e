/*
 * Draws one frame of a battle on a FullCanvas, reading and updating battle state kept mostly in
 * static fields and drawing through the static Graphics g. Each call to drawBattleScene follows
 * one of three paths. The result panel is shown once battleOver is set and no animation step is
 * running. The live battle is shown when battleStage is 0. Otherwise a menu screen is shown, with
 * an optional message box. In the live path, action, attacker, target and aCounter choose the
 * sprite frame, effect or damage bubble for every combatant, and they are reset once aCounter is
 * back at 0. The result path applies experience, gold and story progress when its countdown
 * reaches zero, then moves to another screen.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all battle state is static, so every instance and every caller share one copy of it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Used here at the end of a won final battle, where applyBonus is called with the object's own
	 * bonusTable and intLimit.
	 */
	public GameData data;

	/**
	 * Every draw in drawBattleScene goes through this field, and each step sets its own clip
	 * first, so it must be assigned before a frame is painted.
	 */
	public static Graphics g;

	/**
	 * Seeded from the clock and used to scatter spark effects; Math.abs(nextInt() % n) + 1 yields
	 * 1..n.
	 */
	public Random nRandom = new Random(System.currentTimeMillis());

	/**
	 * Strip of 18-pixel portraits, shown at 100 - 18 * who so who 0 and 1 pick the first and
	 * second portrait.
	 */
	public static Image portraitImage;
	public static Image backgroundImage;
	/**
	 * Drawn 27 pixels left of its 9x9 clip, for example clip at 73 with image at 46, so the
	 * visible marker sits 27 pixels into the image.
	 */
	public static Image cursorImage;
	/**
	 * Party sprite sheet in 40-pixel frames. Oitar's row is drawn at x 12, -28, -68 or -108 inside
	 * a clip at x 12, which gives frames 0 to 3. Ling's row is drawn at y 80 inside a clip at y
	 * 140, which is the row 60 pixels lower.
	 */
	public static Image view;
	/**
	 * Gauge image. The second bar is drawn at y 187 with its clip starting at 193, so it shows the
	 * image 6 pixels further down.
	 */
	public static Image barImage;
	/**
	 * Drawn with a y shift of action % 2 * -20, so odd actions show the 20-pixel row below the one
	 * even actions show.
	 */
	public static Image bubbleImage;
	/**
	 * Strip of 20-pixel command icons; icon i is shown by drawing the strip at slotX - i * 20.
	 */
	public static Image commandIcons;

	/**
	 * Index 0 and 4 are spark sprites and 1 is the revive glow. Actions 3, 4, 6 and 7 use index
	 * action - 1; actions 13, 14 and 16 use index action - 11.
	 */
	public static Image[] effectImages;
	public static Image[] enemyImages;

	/**
	 * Keeps an enemy slot drawn while its value is zero; the flags are cleared whenever aCounter
	 * is 0.
	 */
	public static boolean[] enemyFlags = new boolean[3];
	/**
	 * Same as enemyFlags for Oitar (0) and Ling (1); a set flag keeps the standing frame instead
	 * of the down frame.
	 */
	public static boolean[] partyFlags = new boolean[2];

	/**
	 * Drives blinking: tick % 2 jitters damage bubbles by 2 pixels each frame, and tick % 10 bobs
	 * the target cursor every 5 ticks.
	 */
	public static int tick;
	/**
	 * Capped at 9999999 after every reward.
	 */
	public static int gold;
	public static int storyStage;
	public static int battleType;
	/**
	 * Chooses the horizontal shift into backgroundImage: 3 or 4 give 0, 2 gives 16, 6 gives 32, 5
	 * gives 48, 7 gives 64, and any other value gives 0.
	 */
	public static int area;
	/**
	 * Values 1 to 3 open the message box on the menu path; 2 shows the mana text and 1 or 3 the
	 * revive text.
	 */
	public static int messageType;
	/**
	 * When 1, a revive by action 21 restores only 20% of the maximum instead of all of it.
	 */
	public static int guardMode;
	public static int bossIndex;
	public static int menuAnim;
	/**
	 * Counts down once per result frame. At 30 the result sound plays, and at 0 rewards and the
	 * screen change happen.
	 */
	public static int resultTimer;
	/**
	 * 0 is Oitar, 1 is Ling, and 2, 3 and 4 are the first, second and third enemy. Targets use the
	 * same order shifted by one: 1 Oitar, 2 Ling, 3 to 5 the enemies.
	 */
	public static int attacker;
	public static int target;
	public static int action;
	/**
	 * Number shown in the damage bubble; for action 14 the second and third enemy show
	 * splitDamage2 and splitDamage1 instead.
	 */
	public static int damage;
	/**
	 * 0 or non-zero selects which way the command icons slide while menuAnim is below 10.
	 */
	public static int menuDirection;
	public static int expGain;
	public static int goldGain;
	public static int battleCount;

	public static boolean battleOver;

	/**
	 * Index 0 is tested for zero to decide defeat. Index 2 accumulates experience and index 3 is
	 * the level that sets indexes 0 and 1 when it rises. The same layout holds for lingStats.
	 */
	public static int[] oitarStats;
	public static int[] lingStats;
	/**
	 * Pairs per enemy slot: even index 0, 2 or 4 is a row into enemyTypes, and odd index 1, 3 or 5
	 * is tested for zero to see whether that enemy is still up.
	 */
	public static int[] enemies;
	/**
	 * One entry per 16-pixel column, read by j / 16 for j up to 160, so it needs 11 entries. An
	 * entry gives the row where that column's tile is taken from lower in the background.
	 */
	public static int[] groundRows;
	/**
	 * Column 0 of a row drives the sprite clip, the vertical offset and the attack and hit shifts
	 * of that enemy.
	 */
	public static int[][] enemyTypes;

	/**
	 * 0 shows the live battle; any other value shows the menu screen when no result is pending.
	 */
	public int battleStage;
	/**
	 * Phases 0 and 1 show the target cursor, status panel and command ring while aCounter is 0.
	 */
	public int commandPhase;
	/**
	 * 0 to 3 map to Attack, Special, Item and Run, both for the label and for the icon ring.
	 */
	public int cursorIndex = 0;
	public int animating;
	/**
	 * Animation step of the current action; 0 means idle, which shows the menu and clears the
	 * action fields.
	 */
	public int aCounter;
	/**
	 * Cursor spots: 1, 3 and 2 sit beside the first, third and second enemy, and 4 and 5 beside
	 * Oitar and Ling.
	 */
	public int targetCursor;
	public int menuOffset;
	public int rowHeight = 0x0c;
	/**
	 * Shown for action 14 on the second enemy; splitDamage1 plays the same role for the third.
	 */
	public int splitDamage2;
	public int splitDamage1;
	public int delay;

	// Paints the battle: backdrop, result panel, party and enemy sprites, cursor and command menu.
	private void drawBattleScene() {

		// Reset to the full 176x208 screen, because the tile loop and earlier draws leave small
		// clips set.
		g.setClip(0, 0, 176, 208);

		// Example: area 6 gives 32, so each tile samples the background 32 pixels further right.
		int offset = 0;
		if (area == 3 || area == 4) {
			offset = 0;
		} else if (area == 2) {
			offset = 16;
		} else if (area == 6) {
			offset = 32;
		} else if (area == 5) {
			offset = 48;
		} else if (area == 7) {
			offset = 64;
		}

		// Covers the screen with 11 columns by 13 rows of 16-pixel tiles, each drawn through its
		// own clip.
		for (int j = 0; j < 176; j += 16) {
			for (int k = 0; k < 208; k += 16) {
				g.setClip(j, k, 16, 16);
				// On a column's ground row, drawing the image 16 or 32 pixels higher shows the
				// image rows that far below. For j = 16 (column 1, odd) the tile at k samples
				// image row k + 16.
				if (k == groundRows[j / 16]) {
					if ((j / 16) % 2 == 1) {
						g.drawImage(backgroundImage, j - offset, k - 16, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(backgroundImage, j - offset, k - 32, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawImage(backgroundImage, j - offset, k, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// The result panel waits for aCounter to reach 0, so the last hit finishes animating
		// before the outcome is shown.
		if (battleOver && aCounter == 0) {

			// Plays once, on the first result frame. Effect 7 plays when all three enemies are
			// zero and a party member is not; effect 6 plays for defeat or retreat; nothing plays
			// when both sides are zero.
			if (resultTimer == 30) {
				if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
					if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 || lingStats[0] != 0 || oitarStats[0] != 0) {
						if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
							silenceChannels();
							playEffect(7);
						}
					} else {
						silenceChannels();
						playEffect(6);
					}
				} else {
					silenceChannels();
					playEffect(6);
				}
			}

			// Decremented before the check at 0, so starting at 30 the rewards are applied on the
			// 30th result frame.
			--resultTimer;

			drawFrame(g, 10, 10, 156, 188, 10);
			drawText(g, "RESULT", 88, 20, 3, 1);

			// Same three-way split as the sound: victory text (or the story text for battleType
			// 10) when enemies are gone, defeat text when the party is gone, retreat text when
			// neither is, and no text when both are.
			if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
				if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 || lingStats[0] != 0 || oitarStats[0] != 0) {
					if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
						if (battleType != 10) {
							drawFrame(g, 20, 144, 136, 40, 7);
							drawText(g, "After a fiery fight,", 88, 74, 2, 1);
							drawText(g, "Victory is once again", 88, 89, 2, 1);
							drawText(g, "yours while you showed ", 88, 104, 2, 1);
							drawText(g, "your enemy no mercy ", 88, 119, 2, 1);
							drawText(g, "Exp gain : " + expGain, 88, 152, 2, 1);
							drawText(g, "Gold gain : " + goldGain, 88, 167, 2, 1);
						} else {
							drawText(g, "After a long battle", 88, 44, 2, 1);
							drawText(g, "with the Master of the", 88, 59, 2, 1);
							drawText(g, "Dark Spirit, you manage", 88, 74, 2, 1);
							drawText(g, "to defeat it with the", 88, 89, 2, 1);
							drawText(g, "help of Ling but then", 88, 104, 2, 1);
							drawText(g, "you realise, the magical", 88, 119, 2, 1);
							drawText(g, "Potion of Exodas was no", 88, 134, 2, 1);
							drawText(g, "where to be found. Your", 88, 149, 2, 1);
							drawText(g, "journey for the Potion ", 88, 164, 2, 1);
							drawText(g, "of Exodas continues....", 88, 179, 2, 1);
						}
					}
				} else {
					drawText(g, "After fighting with all", 88, 74, 2, 1);
					drawText(g, "your might, you realise", 88, 89, 2, 1);
					drawText(g, "you are too powerless", 88, 104, 2, 1);
					drawText(g, "against the power of", 88, 119, 2, 1);
					drawText(g, "the dark side as you", 88, 134, 2, 1);
					drawText(g, "exhale your last breath.", 88, 149, 2, 1);
				}
			} else {
				drawText(g, "Knowing you cannot win", 88, 74, 2, 1);
				drawText(g, "this one sided battle,", 88, 89, 2, 1);
				drawText(g, "you decided", 88, 104, 2, 1);
				drawText(g, "to retreat from this", 88, 119, 2, 1);
				drawText(g, "battle.", 88, 134, 2, 1);
			}

			if (resultTimer == 0) {
				// Battle type 10 skips the reward logic and is handled after this block.
				if (battleType != 10) {
					// Victory: all enemy values zero and at least one party member above zero.
					if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
						// Types other than 2, 3 and 4 give a fixed 1000 gold and push experience
						// straight to the current threshold instead of using expGain.
						if (battleType != 2 && battleType != 3 && battleType != 4) {
							gold += 1000;
							if (gold > 9999999) {
								gold = 9999999;
							}
							// Experience is set equal to getStat(9), so the first test of the loop
							// below is true and the level rises at least once.
							oitarStats[2] = getStat(9);
							lingStats[2] = getStat(19);
							// getStat(9) is re-read each pass, and the level keeps rising while
							// experience is still at or above it. Each rise sets index 0 to L*L+30
							// and index 1 to L*L/2+10; for L = 5 that is 55 and 22, with 25/2
							// truncated to 12.
							while (oitarStats[2] >= getStat(9)) {
								oitarStats[3]++;
								oitarStats[0] = oitarStats[3] * oitarStats[3] + 30;
								oitarStats[1] = oitarStats[3] * oitarStats[3] / 2 + 10;
							}
							// Ling's formulas are swapped in weight: for L = 5, index 0 becomes
							// 25/2+15 = 27 and index 1 becomes 25+30 = 55.
							while (lingStats[2] >= getStat(19)) {
								lingStats[3]++;
								lingStats[0] = lingStats[3] * lingStats[3] / 2 + 15;
								lingStats[1] = lingStats[3] * lingStats[3] + 30;
							}
							// Level is capped at 100 and experience is pinned to 49510 after the
							// loops, so a capped character stops at that fixed value.
							if (oitarStats[3] > 100) {
								oitarStats[3] = 100;
								oitarStats[2] = 49510;
							}
							if (lingStats[3] > 100) {
								lingStats[3] = 100;
								lingStats[2] = 49510;
							}
							storyStage++;
						} else {
							// Types 2, 3 and 4 add expGain to both members, including one who
							// fell.
							oitarStats[2] = oitarStats[2] + expGain;
							lingStats[2] = lingStats[2] + expGain;
							// A fallen member comes back at 1 before leveling; a level rise then
							// overwrites index 0 with the full formula value.
							if (oitarStats[0] == 0) {
								oitarStats[0] = 1;
							}
							if (lingStats[0] == 0) {
								lingStats[0] = 1;
							}
							while (oitarStats[2] >= getStat(9)) {
								oitarStats[3]++;
								oitarStats[0] = oitarStats[3] * oitarStats[3] + 30;
								oitarStats[1] = oitarStats[3] * oitarStats[3] / 2 + 10;
							}
							while (lingStats[2] >= getStat(19)) {
								lingStats[3]++;
								lingStats[0] = lingStats[3] * lingStats[3] / 2 + 15;
								lingStats[1] = lingStats[3] * lingStats[3] + 30;
							}
							if (oitarStats[3] > 100) {
								oitarStats[3] = 100;
								oitarStats[2] = 49510;
							}
							if (lingStats[3] > 100) {
								lingStats[3] = 100;
								lingStats[2] = 49510;
							}
							gold += goldGain;
							if (gold > 9999999) {
								gold = 9999999;
							}
							// Among types 2, 3 and 4, only type 3 advances the story.
							if (battleType == 3) {
								storyStage++;
							}
						}
						// Returning here skips the setScreen(50) below, which is reached on other
						// outcomes.
						changeScreenDelayed(90);
						return;
					}
					// Victory has already returned, so this means the party is wiped and the game
					// moves straight to screen 50.
					if (enemies[1] == 0 && enemies[3] == 0 && enemies[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
						setScreen(50);
						return;
					}
					// Remaining case is a retreat: both sides still have members, and fallen party
					// members are set to 1 before leaving.
					if (oitarStats[0] == 0) {
						oitarStats[0] = 1;
					}
					if (lingStats[0] == 0) {
						lingStats[0] = 1;
					}
					changeScreenDelayed(90);
					return;
				}
				// For battleType 10 the bonus is applied only if the party survived, and screen 50
				// follows in either case.
				if (lingStats[0] != 0 || oitarStats[0] != 0) {
					data.applyBonus(bossIndex, 0, data.bonusTable, data.intLimit);
				}
				setScreen(50);
			}

		} else if (battleStage == 0) {

			//// Oitar
			if ((action != 1 && action != 2 || aCounter != 2 && aCounter != 3 || attacker != 0)
					&& (action < 13 || action > 16 || aCounter > 6 || aCounter < 5 || attacker != 0)) {
				// Oitar's frame choice in order: attack frame 1 (else branch far below) when he
				// swings with 1 or 2 at steps 2 and 3 or with 13 to 16 at steps 5 and 6. Hit frame
				// 2 when struck: actions 1 or 2 at step 2, 3, 6 or 7 at steps 3 and 4, or
				// party-wide action 4 while he is up. Then down frame 3 or standing frame 0.
				if ((action != 1 && action != 2 || aCounter != 2 || target != 1)
						&& (action != 3 && action != 6 && action != 7 || aCounter > 4 || aCounter < 3 || target != 1)
						&& (action != 4 || aCounter > 4 || aCounter < 3 || getStat(1) == 0 && !partyFlags[0])) {
					// Down frame when his value is zero, he is not flagged, and no hit or spark on
					// him is playing; the extra conditions keep the standing frame through the
					// tail of an effect.
					if (getStat(1) == 0 && !partyFlags[0] && (aCounter == 0 || target != 1 || action == 21)
							&& (action != 3 && action != 6 && action != 7 || aCounter > 6 || aCounter < 5 || target != 1)
							&& (action != 4 || aCounter > 6 || aCounter < 5 || getStat(1) == 0)
							&& (action != 15 && action != 16 || aCounter > 4 || aCounter < 1 || getStat(1) == 0)) {
						g.setClip(12, 115, 40, 60);
						g.drawImage(view, -108, 115, Graphics.TOP | Graphics.LEFT);
						// Revive plays while he is down. Action 21 is aimed at him, and action 18
						// is cast when Ling is the attacker.
						if (action == 21 && target == 1 || action == 18 && attacker == 1) {
							switch (aCounter) {
								case 1:
									g.setClip(10, 125, 40, 50);
									g.drawImage(effectImages[1], 10, 125, Graphics.TOP | Graphics.LEFT);
									// restores hit points
									if (action == 21) {
										if (guardMode == 1) {
											oitarStats[0] = getStat(5) * 20 / 100;
											break;
										}
										oitarStats[0] = getStat(5);
										break;
									}
									oitarStats[0] = getStat(5) * 20 / 100;
									break;
								case 2:
									g.setClip(10, 125, 40, 50);
									g.drawImage(effectImages[1], 10, 125, Graphics.TOP | Graphics.LEFT);
									break;
								case 3:
								case 4:
								case 5:
									g.setClip(10, 125, 40, 50);
									g.drawImage(effectImages[1], 10, 125, Graphics.TOP | Graphics.LEFT);
									break;
								case 6:
								case 7:
									g.setClip(10, 125, 40, 50);
									g.drawImage(effectImages[1], 10, 125, Graphics.TOP | Graphics.LEFT);
									break;
								default:
									break;
							}
						}
					} else {
						g.setClip(12, 115, 40, 60);
						g.drawImage(view, 12, 115, Graphics.TOP | Graphics.LEFT);
						// Elemental actions play over two steps: step 5 draws the effect at -30
						// (its second 40-pixel frame) and step 6 at 10 (its first). Action 4 hits
						// regardless of target.
						if ((action != 3 && action != 6 && action != 7 || aCounter != 6 || target != 1) && (action != 4 || aCounter != 6)) {
							if ((action == 3 || action == 6 || action == 7) && aCounter == 5 && target == 1 || action == 4 && aCounter == 5) {
								g.setClip(10, 125, 40, 50);
								g.drawImage(effectImages[action - 1], -30, 125, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							g.setClip(10, 125, 40, 50);
							g.drawImage(effectImages[action - 1], 10, 125, Graphics.TOP | Graphics.LEFT);
						}
						// Three sparks are scattered inside the sprite box each frame, offset
						// 1..25 across and 1..38 down.
						if (action == 20 && aCounter > 0 && target == 1 || action == 17 && aCounter >= 0 && aCounter <= 5 && target == 1) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 25) + 1;
								int He = Math.abs(nRandom.nextInt() % 38) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(12 + dir, 115 + He, 13, 16);
								g.drawImage(effectImages[0], 12 + dir - strMode * -13, 115 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 15 && aCounter <= 4 && aCounter >= 1 && target == 1 || action == 16 && aCounter <= 4 && aCounter >= 1) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 25) + 1;
								int He = Math.abs(nRandom.nextInt() % 38) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(12 + dir, 115 + He, 13, 16);
								g.drawImage(effectImages[4], 12 + dir - strMode * -13, 115 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					g.setClip(12, 115, 40, 60);
					g.drawImage(view, -68, 115, Graphics.TOP | Graphics.LEFT);
					// Step 4 shows the third effect frame (drawn 80 pixels left) before steps 5
					// and 6 finish it on the standing frame.
					if ((action == 3 || action == 6 || action == 7 || action == 4) && aCounter == 4) {
						g.setClip(10, 125, 40, 50);
						g.drawImage(effectImages[action - 1], -70, 125, Graphics.TOP | Graphics.LEFT);
					}
					// Bubble position alternates by 2 pixels on tick parity, which makes the
					// number shake.
					if (action == 1 || action == 2 || (action == 3 || action == 6 || action == 7 || action == 4) && aCounter == 3) {
						if (tick % 2 < 1) {
							g.setClip(12, 130, 34, 20);
							g.drawImage(bubbleImage, 12, 130 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 29, 136, 2, 1);
						} else {
							g.setClip(10, 132, 34, 20);
							g.drawImage(bubbleImage, 10, 132 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 27, 138, 2, 1);
						}
					}
				}
			} else {
				g.setClip(12, 115, 40, 60);
				g.drawImage(view, -28, 115, Graphics.TOP | Graphics.LEFT);
			}

			//// Ling
			if ((action != 1 && action != 2 || aCounter != 2 && aCounter != 3 || attacker != 1)
					&& (action != 18 && action != 17 || aCounter > 6 || aCounter < 5 || attacker != 1)) {
				// Ling follows the same frame rules as Oitar, using target 2, getStat(11) and
				// partyFlags[1]. Her attack frame is for actions 17 and 18 instead of 13 to 16.
				if ((action != 1 && action != 2 || aCounter != 2 || target != 2)
						&& (action != 3 && action != 6 && action != 7 || aCounter > 4 || aCounter < 3 || target != 2)
						&& (action != 4 || aCounter > 4 || aCounter < 3 || getStat(11) == 0 && !partyFlags[1])) {
					if (getStat(11) == 0 && !partyFlags[1] && (aCounter == 0 || target != 2 || action == 21)
							&& (action != 3 && action != 6 && action != 7 || aCounter > 6 || aCounter < 5 || target != 2)
							&& (action != 4 || aCounter > 6 || aCounter < 5 || getStat(11) == 0)
							&& (action != 15 || aCounter > 4 || aCounter < 1 || getStat(11) == 0)) {
						g.setClip(50, 140, 40, 60);
						g.drawImage(view, -70, 80, Graphics.TOP | Graphics.LEFT);
						// Ling is revived only by action 21 aimed at her, with the same full or
						// 20% rule driven by getStat(15).
						if (action == 21 && target == 2) {
							switch (aCounter) {
								case 1:
									g.setClip(50, 135, 40, 50);
									g.drawImage(effectImages[1], 50, 135, Graphics.TOP | Graphics.LEFT);
									if (guardMode == 1) {
										lingStats[0] = getStat(15) * 20 / 100;
										break;
									}
									lingStats[0] = getStat(15);
									break;
								case 2:
									g.setClip(50, 135, 40, 50);
									g.drawImage(effectImages[1], 50, 135, Graphics.TOP | Graphics.LEFT);
									break;
								case 3:
								case 4:
								case 5:
									g.setClip(50, 135, 40, 50);
									g.drawImage(effectImages[1], 50, 135, Graphics.TOP | Graphics.LEFT);
									break;
								case 6:
								case 7:
									g.setClip(50, 135, 40, 50);
									g.drawImage(effectImages[1], 50, 135, Graphics.TOP | Graphics.LEFT);
									break;
								default:
									break;
							}
						}
					} else {
						g.setClip(50, 140, 40, 60);
						g.drawImage(view, 50, 80, Graphics.TOP | Graphics.LEFT);
						// Same two-step effect as Oitar, but her clip is at x 50, so x 10 and 50
						// select the second and first frame.
						if ((action != 3 && action != 6 && action != 7 || aCounter != 6 || target != 2) && (action != 4 || aCounter != 6)) {
							if ((action == 3 || action == 6 || action == 7) && aCounter == 5 && target == 2 || action == 4 && aCounter == 5) {
								g.setClip(50, 135, 40, 50);
								g.drawImage(effectImages[action - 1], 10, 135, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							g.setClip(50, 135, 40, 50);
							g.drawImage(effectImages[action - 1], 50, 135, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 20 && aCounter > 0 && target == 2 || action == 17 && aCounter >= 0 && aCounter <= 5 && target == 2) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 25) + 1;
								int He = Math.abs(nRandom.nextInt() % 38) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(50 + dir, 140 + He, 13, 16);
								g.drawImage(effectImages[0], 50 + dir - strMode * -13, 140 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 15 && aCounter <= 4 && aCounter >= 1 && target == 2) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 25) + 1;
								int He = Math.abs(nRandom.nextInt() % 38) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(50 + dir, 140 + He, 13, 16);
								g.drawImage(effectImages[4], 50 + dir - strMode * -13, 140 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					// Hit frame is one 40-pixel step left of her standing frame at 10, on the
					// lower row.
					g.setClip(50, 140, 40, 60);
					g.drawImage(view, -30, 80, Graphics.TOP | Graphics.LEFT);
					if ((action == 3 || action == 6 || action == 4) && aCounter == 4) {
						g.setClip(50, 135, 40, 50);
						g.drawImage(effectImages[action - 1], -30, 135, Graphics.TOP | Graphics.LEFT);
					}
					if (action == 1 || action == 2 || (action == 3 || action == 6 || action == 7 || action == 4) && aCounter == 3) {
						if (tick % 2 < 1) {
							g.setClip(55, 150, 34, 20);
							g.drawImage(bubbleImage, 55, 150 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 72, 156, 2, 1);
						} else {
							g.setClip(53, 152, 34, 20);
							g.drawImage(bubbleImage, 53, 152 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 70, 158, 2, 1);
						}
					}
				}
			} else {
				g.setClip(50, 140, 40, 60);
				g.drawImage(view, 10, 80, Graphics.TOP | Graphics.LEFT);
			}

			//// first enemy
			if ((action != 1 && action != 2 || aCounter != 2 && aCounter != 3 || attacker != 2)
					&& (action < 3 || action > 7 || aCounter > 6 || aCounter < 4 || attacker != 2)) {
				// Each enemy has three poses. The attack pose shifts left by codeFor when the
				// enemy swings with 1 or 2 at steps 2 and 3, or with 3 to 7 at steps 4 to 6. The
				// hit pose shifts left by twice that when struck. Otherwise it stands, and is
				// drawn only while up, flagged or part of the current animation.
				if ((action != 1 && action != 2 || aCounter != 2 || target != 3)
						&& (action != 14 || aCounter > 4 || aCounter < 3 || enemies[1] == 0 && !enemyFlags[0])
						&& (action != 13 && action != 16 || aCounter > 4 || aCounter < 3 || target != 3)) {
					if (enemies[1] != 0 || enemyFlags[0] || aCounter != 0 && target == 3 || (action == 5 || action == 6) && aCounter > 0 && enemies[1] != 0
							|| action == 14 && aCounter <= 6 && aCounter >= 5 && (enemies[1] != 0 || enemyFlags[0])
							|| (action == 13 || action == 16) && aCounter <= 6 && aCounter >= 5 && target == 3) {
						// getCostDiscount of the type adds a vertical offset to both the clip and
						// the image, so sprites of different heights sit on the same ground line.
						setSpriteClip(55, 15 + getCostDiscount(enemyTypes[enemies[0]][0]), enemyTypes[enemies[0]][0]);
						g.drawImage(enemyImages[0], 55, 15 + getCostDiscount(enemyTypes[enemies[0]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && aCounter > 0 && aCounter <= 3) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(55 + dir, 15 + He, 13, 16);
								g.drawImage(effectImages[0], 55 + dir - strMode * -13, 15 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && aCounter > 0 && aCounter <= 6) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(55 + dir, 15 + He, 13, 16);
								g.drawImage(effectImages[4], 55 + dir - strMode * -13, 15 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						// Effects 13 and 16 hit only the target, while 14 hits every enemy. Index
						// action - 11 maps 13, 14 and 16 to 2, 3 and 5, and steps 4, 5 and 6 show
						// frames 2, 1 and 0.
						if (action == 14 && aCounter == 5 || (action == 13 || action == 16) && target == 3 && aCounter == 5) {
							g.setClip(60, 30, 40, 50);
							g.drawImage(effectImages[action - 11], 20, 30, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && aCounter == 6 || (action == 13 || action == 16) && target == 3 && aCounter == 6) {
							g.setClip(60, 30, 40, 50);
							g.drawImage(effectImages[action - 11], 60, 30, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(55, 15 + getCostDiscount(enemyTypes[enemies[0]][0]), enemyTypes[enemies[0]][0]);
					g.drawImage(enemyImages[0], 55 - codeFor(enemyTypes[enemies[0]][0]) * 2, 15 + getCostDiscount(enemyTypes[enemies[0]][0]), Graphics.TOP | Graphics.LEFT);
					// Outside step 4 of actions 13, 14 and 16 the damage bubble is shown; at step
					// 4 the first effect frame is shown instead.
					if (action != 14 && action != 13 && action != 16 || aCounter != 4) {
						if (tick % 2 < 1) {
							g.setClip(62, 38, 34, 20);
							g.drawImage(bubbleImage, 62, 38 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 79, 44, 2, 1);
						} else {
							g.setClip(60, 40, 34, 20);
							g.drawImage(bubbleImage, 60, 40 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 77, 46, 2, 1);
						}
					} else {
						g.setClip(60, 30, 40, 50);
						g.drawImage(effectImages[action - 11], -20, 30, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				setSpriteClip(55, 15 + getCostDiscount(enemyTypes[enemies[0]][0]), enemyTypes[enemies[0]][0]);
				g.drawImage(enemyImages[0], 55 - codeFor(enemyTypes[enemies[0]][0]), 15 + getCostDiscount(enemyTypes[enemies[0]][0]), Graphics.TOP | Graphics.LEFT);
				// Action 5 also sparks on the enemy while it is in its attack pose.
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int dir = Math.abs(nRandom.nextInt() % 35) + 1;
						int He = Math.abs(nRandom.nextInt() % 54) + 1;
						int strMode = Math.abs(nRandom.nextInt() % 3);
						g.setClip(55 + dir, 15 + He, 13, 16);
						g.drawImage(effectImages[4], 55 + dir - strMode * -13, 15 + He, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// third enemy
			if ((action != 1 && action != 2 || aCounter != 2 && aCounter != 3 || attacker != 4)
					&& (action < 3 || action > 7 || aCounter > 6 || aCounter < 4 || attacker != 4)) {
				if ((action != 1 && action != 2 || aCounter != 2 || target != 5)
						&& (action != 14 || aCounter > 4 || aCounter < 3 || enemies[5] == 0 && !enemyFlags[2])
						&& (action != 13 && action != 16 || aCounter > 4 || aCounter < 3 || target != 5)) {
					if (enemies[5] != 0 || enemyFlags[2] || aCounter != 0 && target == 5 || (action == 5 || action == 6) && aCounter > 0 && enemies[5] != 0
							|| action == 14 && aCounter <= 6 && aCounter >= 5 && (enemies[5] != 0 || enemyFlags[2])
							|| action == 13 && aCounter <= 6 && aCounter >= 5 && target == 5) {
						setSpriteClip(90, 40 + getCostDiscount(enemyTypes[enemies[4]][0]), enemyTypes[enemies[4]][0]);
						g.drawImage(enemyImages[2], 90, 40 + getCostDiscount(enemyTypes[enemies[4]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && aCounter > 0 && aCounter <= 3) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(90 + dir, 40 + He, 13, 16);
								g.drawImage(effectImages[0], 90 + dir - strMode * -13, 40 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && aCounter > 0 && aCounter <= 6) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(90 + dir, 40 + He, 13, 16);
								g.drawImage(effectImages[4], 90 + dir - strMode * -13, 40 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 14 && aCounter == 5 || (action == 13 || action == 16) && target == 5 && aCounter == 5) {
							g.setClip(95, 55, 40, 50);
							g.drawImage(effectImages[action - 11], 55, 55, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && aCounter == 6 || (action == 13 || action == 16) && target == 5 && aCounter == 6) {
							g.setClip(95, 55, 40, 50);
							g.drawImage(effectImages[action - 11], 95, 55, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(90, 40 + getCostDiscount(enemyTypes[enemies[4]][0]), enemyTypes[enemies[4]][0]);
					g.drawImage(enemyImages[2], 90 - codeFor(enemyTypes[enemies[4]][0]) * 2, 40 + getCostDiscount(enemyTypes[enemies[4]][0]), Graphics.TOP | Graphics.LEFT);
					if (action != 14 && action != 13 && action != 16 || aCounter != 4) {
						// For party-wide action 14 this slot shows splitDamage1 rather than
						// damage; the first enemy always shows damage.
						if (action == 14) {
							if (tick % 2 < 1) {
								g.setClip(95, 65, 34, 20);
								g.drawImage(bubbleImage, 95, 65 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage1, 112, 71, 2, 1);
							} else {
								g.setClip(93, 67, 34, 20);
								g.drawImage(bubbleImage, 93, 67 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage1, 110, 73, 2, 1);
							}
						} else if (tick % 2 < 1) {
							g.setClip(95, 65, 34, 20);
							g.drawImage(bubbleImage, 95, 65 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 112, 71, 2, 1);
						} else {
							g.setClip(93, 67, 34, 20);
							g.drawImage(bubbleImage, 93, 67 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 110, 73, 2, 1);
						}
					} else {
						g.setClip(95, 55, 40, 50);
						g.drawImage(effectImages[action - 11], 15, 55, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				setSpriteClip(90, 40 + getCostDiscount(enemyTypes[enemies[4]][0]), enemyTypes[enemies[4]][0]);
				g.drawImage(enemyImages[2], 90 - codeFor(enemyTypes[enemies[4]][0]), 40 + getCostDiscount(enemyTypes[enemies[4]][0]), Graphics.TOP | Graphics.LEFT);
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int dir = Math.abs(nRandom.nextInt() % 35) + 1;
						int He = Math.abs(nRandom.nextInt() % 54) + 1;
						int strMode = Math.abs(nRandom.nextInt() % 3);
						g.setClip(90 + dir, 40 + He, 13, 16);
						g.drawImage(effectImages[4], 90 + dir - strMode * -13, 40 + He, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// second enemy
			if ((action != 1 && action != 2 || aCounter != 2 && aCounter != 3 || attacker != 3)
					&& (action < 3 || action > 7 || aCounter > 6 || aCounter < 4 || attacker != 3)) {
				if ((action != 1 && action != 2 || aCounter != 2 || target != 4)
						&& (action != 14 || aCounter > 4 || aCounter < 3 || enemies[3] == 0 && !enemyFlags[1])
						&& (action != 13 && action != 16 || aCounter > 4 || aCounter < 3 || target != 4)) {
					if (enemies[3] != 0 || enemyFlags[1] || aCounter != 0 && target == 4 || (action == 5 || action == 6) && aCounter > 0 && enemies[3] != 0
							|| action == 14 && aCounter <= 6 && aCounter >= 5 && (enemies[3] != 0 || enemyFlags[1])
							|| action == 13 && aCounter <= 6 && aCounter >= 5 && target == 4) {
						setSpriteClip(120, 65 + getCostDiscount(enemyTypes[enemies[2]][0]), enemyTypes[enemies[2]][0]);
						g.drawImage(enemyImages[1], 120, 65 + getCostDiscount(enemyTypes[enemies[2]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && aCounter > 0 && aCounter <= 3) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(120 + dir, 65 + He, 13, 16);
								g.drawImage(effectImages[0], 120 + dir - strMode * -13, 65 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && aCounter > 0 && aCounter <= 6) {
							for (int count = 0; count < 3; count++) {
								int dir = Math.abs(nRandom.nextInt() % 35) + 1;
								int He = Math.abs(nRandom.nextInt() % 54) + 1;
								int strMode = Math.abs(nRandom.nextInt() % 3);
								g.setClip(120 + dir, 65 + He, 13, 16);
								g.drawImage(effectImages[4], 120 + dir - strMode * -13, 65 + He, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 14 && aCounter == 5 || (action == 13 || action == 16) && target == 4 && aCounter == 5) {
							g.setClip(125, 80, 40, 50);
							g.drawImage(effectImages[action - 11], 85, 80, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && aCounter == 6 || (action == 13 || action == 16) && target == 4 && aCounter == 6) {
							g.setClip(125, 80, 40, 50);
							g.drawImage(effectImages[action - 11], 125, 80, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(120, 65 + getCostDiscount(enemyTypes[enemies[2]][0]), enemyTypes[enemies[2]][0]);
					g.drawImage(enemyImages[1], 120 - codeFor(enemyTypes[enemies[2]][0]) * 2, 65 + getCostDiscount(enemyTypes[enemies[2]][0]), Graphics.TOP | Graphics.LEFT);
					if (action != 14 && action != 13 && action != 16 || aCounter != 4) {
						// For action 14 this slot shows splitDamage2.
						if (action == 14) {
							if (tick % 2 < 1) {
								g.setClip(125, 90, 34, 20);
								g.drawImage(bubbleImage, 125, 90 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage2, 142, 96, 2, 1);
							} else {
								g.setClip(123, 92, 34, 20);
								g.drawImage(bubbleImage, 123, 92 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage2, 140, 98, 2, 1);
							}
						} else if (tick % 2 < 1) {
							g.setClip(125, 90, 34, 20);
							g.drawImage(bubbleImage, 125, 90 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 142, 96, 2, 1);
						} else {
							g.setClip(123, 92, 34, 20);
							g.drawImage(bubbleImage, 123, 92 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
							drawText(g, "" + damage, 140, 98, 2, 1);
						}
					} else {
						g.setClip(125, 80, 40, 50);
						g.drawImage(effectImages[action - 11], 45, 80, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				setSpriteClip(120, 65 + getCostDiscount(enemyTypes[enemies[2]][0]), enemyTypes[enemies[2]][0]);
				g.drawImage(enemyImages[1], 120 - codeFor(enemyTypes[enemies[2]][0]), 65 + getCostDiscount(enemyTypes[enemies[2]][0]), Graphics.TOP | Graphics.LEFT);
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int dir = Math.abs(nRandom.nextInt() % 35) + 1;
						int He = Math.abs(nRandom.nextInt() % 54) + 1;
						int strMode = Math.abs(nRandom.nextInt() % 3);
						g.setClip(120 + dir, 65 + He, 13, 16);
						g.drawImage(effectImages[4], 120 + dir - strMode * -13, 65 + He, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// target cursor, status panel and command menu
			if (aCounter == 0 && (commandPhase == 0 || commandPhase == 1)) {
				if (targetCursor == 1) {
					// The cursor bobs 2 pixels, switching every 5 ticks; for spots 2 and 4 the
					// phases are reversed.
					if (tick % 10 < 5) {
						g.setClip(73, 10, 9, 9);
						g.drawImage(cursorImage, 46, 10, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(73, 12, 9, 9);
						g.drawImage(cursorImage, 46, 12, Graphics.TOP | Graphics.LEFT);
					}
				} else if (targetCursor == 3) {
					if (tick % 10 < 5) {
						g.setClip(110, 33, 9, 9);
						g.drawImage(cursorImage, 83, 33, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(110, 35, 9, 9);
						g.drawImage(cursorImage, 83, 35, Graphics.TOP | Graphics.LEFT);
					}
				} else if (targetCursor == 2) {
					if (tick % 10 < 5) {
						g.setClip(140, 61, 9, 9);
						g.drawImage(cursorImage, 113, 61, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(140, 59, 9, 9);
						g.drawImage(cursorImage, 113, 59, Graphics.TOP | Graphics.LEFT);
					}
				} else if (targetCursor == 4) {
					if (tick % 10 < 5) {
						g.setClip(23, 105, 9, 9);
						g.drawImage(cursorImage, -4, 105, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(23, 103, 9, 9);
						g.drawImage(cursorImage, -4, 103, Graphics.TOP | Graphics.LEFT);
					}
				} else if (targetCursor == 5) {
					if (tick % 10 < 5) {
						g.setClip(62, 127, 9, 9);
						g.drawImage(cursorImage, 35, 127, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(62, 129, 9, 9);
						g.drawImage(cursorImage, 35, 129, Graphics.TOP | Graphics.LEFT);
					}
				}

				// 0 : Oitar, 1 : Ling
				int who;
				// Inside this block aCounter is 0, so the panel shows Ling exactly when
				// commandPhase is 1 and attacker is not 0.
				if (attacker != 0 && (aCounter != 0 || commandPhase != 0)) {
					drawText(g, "Ling", 125, 148, 2, 0);
					who = 1;
				} else {
					drawText(g, "Oitar", 125, 148, 2, 0);
					who = 0;
				}
				g.setClip(100, 140, 18, 20);
				g.drawImage(portraitImage, 100 - 18 * who, 140, Graphics.TOP | Graphics.LEFT);
				// Stat indices are laid out in blocks of ten per character: 1 and 5, then 2 and 6,
				// for Oitar, and 11 and 15, 12 and 16 for Ling.
				drawText(g, getStat(1 + who * 10) + "/" + getStat(5 + who * 10), 102, 162, 2, 0);
				g.setClip(100, 173, 59, 6);
				g.drawImage(barImage, 100, 173, Graphics.TOP | Graphics.LEFT);
				drawText(g, getStat(2 + who * 10) + "/" + getStat(6 + who * 10), 102, 181, 2, 0);
				g.setClip(100, 193, 59, 5);
				g.drawImage(barImage, 100, 187, Graphics.TOP | Graphics.LEFT);
				if (attacker != 0 && (aCounter != 0 || commandPhase != 0)) {
					g.setClip(0, 0, 176, 208);
					g.setColor(240, 240, 240);
					// Covers the empty part of the 57-pixel bar from the right. For 30 of 60,
					// 30*100/60 = 50 and 50*57/100 = 28, so the fill starts at x 129 and is 29
					// pixels wide.
					g.fillRect(101 + getStat(11) * 100 / getStat(15) * 57 / 100, 174,
							57 - getStat(11) * 100 / getStat(15) * 57 / 100, 4);
					g.fillRect(101 + getStat(12) * 100 / getStat(16) * 57 / 100, 194,
							57 - getStat(12) * 100 / getStat(16) * 57 / 100, 3);
				} else {
					g.setClip(0, 0, 176, 208);
					g.setColor(240, 240, 240);
					g.fillRect(101 + getStat(1) * 100 / getStat(5) * 57 / 100, 174,
							57 - getStat(1) * 100 / getStat(5) * 57 / 100, 4);
					g.fillRect(101 + getStat(2) * 100 / getStat(6) * 57 / 100, 194,
							57 - getStat(2) * 100 / getStat(6) * 57 / 100, 3);
				}
				if (aCounter == 0 && (commandPhase == 0 || commandPhase == 1)) {
					// While menuAnim is below 10, each icon slides 1 pixel per step along a
					// diagonal from a neighbouring slot. At 10 it reaches its resting slot. For
					// direction 0, icon (cursorIndex+3+1)%4 = cursorIndex starts at the left slot
					// and lands on the bottom slot.
					if (menuAnim < 10) {
						// icons rotating into place
						if (menuDirection == 0) {
							g.setClip(65 + menuAnim, 90 + menuAnim, 20, 20);
							g.drawImage(commandIcons, 65 + menuAnim - ((cursorIndex + 3) % 4 + 1) % 4 * 20, 90 + menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(75 - menuAnim, 80 + menuAnim, 20, 20);
							g.drawImage(commandIcons, 75 - menuAnim - ((cursorIndex + 2) % 4 + 1) % 4 * 20, 80 + menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(85 - menuAnim, 90 - menuAnim, 20, 20);
							g.drawImage(commandIcons, 85 - menuAnim - ((cursorIndex + 1) % 4 + 1) % 4 * 20, 90 - menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(75 + menuAnim, 100 - menuAnim, 20, 20);
							g.drawImage(commandIcons, 75 + menuAnim - ((cursorIndex + 0) % 4 + 1) % 4 * 20, 100 - menuAnim, Graphics.TOP | Graphics.LEFT);
						} else {
							g.setClip(65 + menuAnim, 90 - menuAnim, 20, 20);
							g.drawImage(commandIcons, 65 + menuAnim - ((cursorIndex + 3) % 4 + 3) % 4 * 20, 90 - menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(75 + menuAnim, 80 + menuAnim, 20, 20);
							g.drawImage(commandIcons, 75 + menuAnim - ((cursorIndex + 2) % 4 + 3) % 4 * 20, 80 + menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(85 - menuAnim, 90 + menuAnim, 20, 20);
							g.drawImage(commandIcons, 85 - menuAnim - ((cursorIndex + 1) % 4 + 3) % 4 * 20, 90 + menuAnim, Graphics.TOP | Graphics.LEFT);
							g.setClip(75 - menuAnim, 100 - menuAnim, 20, 20);
							g.drawImage(commandIcons, 75 - menuAnim - ((cursorIndex + 0) % 4 + 3) % 4 * 20, 100 - menuAnim, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						// Resting ring: bottom shows cursorIndex, right +1, top +2, left +3. For
						// cursorIndex 1 the bottom slot shows icon 1, matching the "Special"
						// label.
						g.setClip(75, 80, 20, 20);
						g.drawImage(commandIcons, 75 - (cursorIndex + 2) % 4 * 20, 80, Graphics.TOP | Graphics.LEFT);
						g.setClip(65, 90, 20, 20);
						g.drawImage(commandIcons, 65 - (cursorIndex + 3) % 4 * 20, 90, Graphics.TOP | Graphics.LEFT);
						g.setClip(85, 90, 20, 20);
						g.drawImage(commandIcons, 85 - (cursorIndex + 1) % 4 * 20, 90, Graphics.TOP | Graphics.LEFT);
						g.setClip(75, 100, 20, 20);
						g.drawImage(commandIcons, 75 - (cursorIndex + 0) % 4 * 20, 100, Graphics.TOP | Graphics.LEFT);
					}
					if (cursorIndex == 0) {
						drawText(g, "Attack", 85, 122, 2, 1);
					} else if (cursorIndex == 1) {
						drawText(g, "Special", 85, 122, 2, 1);
					} else if (cursorIndex == 2) {
						drawText(g, "Item", 85, 122, 2, 1);
					} else {
						drawText(g, "Run", 85, 122, 2, 1);
					}
				}
			}

			// no animation running: clear the current action
			if (aCounter == 0) {
				action = -1;
				target = -1;
				attacker = -1;
				enemyFlags[2] = false;
				enemyFlags[1] = false;
				enemyFlags[0] = false;
				partyFlags[1] = false;
				partyFlags[0] = false;
			}

		} else {
			g.setClip(0, 0, 176, 208);
			drawMenuScreen();
			// The box is three nested rectangles, each 1 pixel smaller, giving a light outline, a
			// dark border and a light fill.
			if (messageType >= 1 && messageType <= 3) {
				g.setClip(0, 0, 176, 208);
				g.setColor(240, 240, 240);
				g.fillRect(30, 70, 116, 60);
				g.setColor(111, 96, 73);
				g.fillRect(31, 71, 114, 58);
				g.setColor(189, 169, 140);
				g.fillRect(32, 72, 112, 56);
				if (messageType != 1 && messageType != 3) {
					drawText(g, "Not Enough Mana", 88, 94, 2, 1);
				} else {
					drawText(g, "No One Need", 88, 89, 2, 1);
					drawText(g, "To be revive", 88, 102, 2, 1);
				}
			}
		}
	}
}
