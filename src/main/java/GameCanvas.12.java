/*
 * Battle and display helpers for a full-screen canvas game: enemy turns, map tile colours, battle
 * targets, enemy stat tables and dialog text, all sharing static fields. applyEnemyTurn uses the
 * enemyTable filled by loadEnemyTable, so that table must be loaded first. It takes a target from
 * pickTarget, rolls a random special action from the enemy's column-0 value and lowers the HP of
 * one or both targets. It then sets battleOver and the actionKind and actionCost fields that
 * record what happened. setTileColor only sets the colour on the shared graphics, and loadDialog
 * only replaces dialogLines.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Shared drawing context that setTileColor writes to; it must be assigned before any colour
	 * lookup.
	 */
	public static Graphics graphics;

	/**
	 * Seeded from the clock, so enemy rolls and target choices differ between runs.
	 */
	public Random random = new Random(System.currentTimeMillis());

	/**
	 * One flag per target, set to true when a freeze hits both targets; index 0 matches
	 * enemyCounts and index 1 matches gold2.
	 */
	public static boolean [] inactive = new boolean[2];

	/**
	 * Text most recently chosen by loadDialog; it keeps its old contents when an unknown id is
	 * requested.
	 */
	public static String[] dialogLines;

	/**
	 * Result code of the last enemy action: 1 plain hit, 2 strong hit, 3 critical, 4 freeze, 5
	 * charm, 6 heal, 7 instant kill.
	 */
	public static int actionKind;
	/**
	 * Damage of the last target hit; after a freeze it holds the second target's damage.
	 */
	public static int lastDamage;
	/**
	 * While nonzero, halves damage to the first target and counts down by one per hit, except on a
	 * charm.
	 */
	public static int blockCountA;
	/**
	 * Same as blockCountA, for the second target held in gold2.
	 */
	public static int blockCountB;
	public static boolean battleOver;
	/**
	 * For the first target, index 0 is current HP and index 3 is the defence used in the damage
	 * reduction.
	 */
	public static int[] enemyCounts;
	/**
	 * For the second target, index 0 is current HP and index 3 is its defence.
	 */
	public static int[] gold2;
	/**
	 * Read in pairs per stage: slot (battleStage-1)*2-2 holds the enemyTable row of the acting
	 * enemy, and the next slot holds the HP that a heal raises.
	 */
	public static int[] partyHealth;
	/**
	 * Rows from loadEnemyTable: column 0 picks the action set in applyEnemyTurn, column 1 is the
	 * heal cap and column 2 is base damage.
	 */
	public static int[][] enemyTable;

	public int battleStage;
	/**
	 * Set to 4 for plain or strong hits and 8 for special actions, always together with playEffect
	 * 3 or 5.
	 */
	public int actionCost;
	/**
	 * A charm only starts while this is 0 and then sets it to 3.
	 */
	public int charIndex;


	/**
	 * battleStage must be at least 2 here, or the partyHealth index (battleStage-1)*2-2 is
	 * negative; with battleStage 2 the row comes from slot 0 and the heal goes to slot 1.
	 */
	private void applyEnemyTurn(int target) {
		int multiHit = 0;
		int restoreHp = 0;
		int baseDamage = enemyTable[partyHealth[(battleStage - 1) * 2 - 2]][2];
		switch (enemyTable[partyHealth[(battleStage - 1) * 2 - 2]][0]) {
			case 100:
			case 50:

				int d100;
				// The roll is 1 to 10, each value about equally likely. Here 9 or 10 gives a
				// strong hit at 1.5 times damage, and 7 or 8 tries a charm.
				if (((d100 = Math.abs(random.nextInt() % 10) + 1) > 8)) {
					baseDamage += baseDamage / 2;
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);

				}else if(d100 > 6) {

					// Without a charm in progress, a charm zeroes the damage, but silenceChannels
					// and playEffect still run either way.
					if (charIndex == 0) {
						baseDamage = 0;
						actionCost = 8;
						actionKind = 5; //enemy charm
						charIndex = 3; // charmed for 3 turns
					}
					silenceChannels();
					playEffect(5);
				}
				break;
			case 10:
			case 20:
			case 51:
				// For these enemies 9 or 10 gives a strong hit, and exactly 8 doubles the damage
				// as a critical.
				if ((d100 = Math.abs(random.nextInt() % 10) + 1) > 8) {
					baseDamage += baseDamage / 2;
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);

				}else if(d100 > 7){ // critical attack
					actionKind = 3;
					actionCost = 8;
					silenceChannels();
					playEffect(5);
					baseDamage += baseDamage;
				}
				break;
			case 40:
			case 30:
			case 60:
				// For these enemies 7 or 8 freezes, and multiHit makes both target blocks below
				// run whatever target was passed.
				if (((d100 = Math.abs(random.nextInt() % 10) + 1) > 8)) {
					baseDamage += baseDamage / 2;
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);

				}else if(d100 > 6){
					multiHit = 1; //enemy freeze
					actionKind = 4;
					actionCost = 8;
					silenceChannels();
					playEffect(5);
				}
				break;
			case 75:
			case 150:
				// 7 or 8 heals the enemy by half its base damage in the final block, without
				// changing the damage dealt.
				if ((d100 = Math.abs(random.nextInt() % 10) + 1) > 8) {
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);
					baseDamage += baseDamage / 2;

				}else if(d100 > 6){ // heal
					restoreHp = 1;
					actionKind = 6;
					actionCost = 8;
					silenceChannels();
					playEffect(5);
				}
				break;
			case 500:
				// The strongest action set checks the roll from highest down, one outcome per
				// value: 9-10 strong, 8 heal, 7 charm, 6 freeze, 5 critical, 4 instant kill; 1 to
				// 3 leave a plain hit.
				if ((d100 = Math.abs(random.nextInt() % 10) + 1) > 8) {
					baseDamage += baseDamage / 2;
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);

				}else if(d100 > 7){ // heal
					restoreHp = 1;
					actionKind = 6;
					actionCost = 8;
					silenceChannels();
					playEffect(5);

				}else if(d100 > 6){

					if (charIndex == 0) {
						baseDamage = 0;
						actionCost = 8;
						actionKind = 5; //enemy charm
						charIndex = 3; // charmed for 3 turns
					}
					silenceChannels();
					playEffect(5);

				}else if(d100 > 5){
					multiHit = 1; //enemy freeze
					actionKind = 4;
					actionCost = 8;
					silenceChannels();
					playEffect(5);

				}else if(d100 > 4){ // critical attack
					actionKind = 3;
					actionCost = 8;
					silenceChannels();
					playEffect(5);
					baseDamage += baseDamage;

				}else if(d100 > 3){ // instant kill
					actionKind = 7;
					actionCost = 8;
					silenceChannels();
					playEffect(5);
					// 9999 is far above the defence reduction, so the target's HP is clamped to 0
					// below.
					baseDamage = 9999;
				}
				break;

			case 25:
			case 45:
			case 5:
			case 8:
			case 3:
			case 1:
				// Weak enemies get only the strong hit, on a roll of 10.
				if ((d100 = Math.abs(random.nextInt() % 10) + 1) > 9) {
					baseDamage += baseDamage / 2;
					actionKind = 2;
					actionCost = 4;
					silenceChannels();
					playEffect(3);
				}
				break;
			default:
				break;
		}
		// The first target is hit only if still alive, and only when chosen or when a freeze hits
		// both.
		if (enemyCounts[0] != 0 && (multiHit == 1 || target == 1)) {
			// Defence reduces damage quadratically. Example: base 25 with enemyCounts[3] = 10
			// gives 25 - (100/8 + 5) = 25 - 17 = 8.
			int finalDamage = baseDamage - (enemyCounts[3] * enemyCounts[3] / 8 + 5);

			if (multiHit == 1){
				inactive[0] = true;
			}
			// Damage still equal to the table value with no freeze or heal means no modifier
			// applied, so the turn is reported as a plain hit.
			if(baseDamage == enemyTable[partyHealth[(battleStage-1)*2-2]][2] && multiHit == 0 && restoreHp==0){
				actionKind = 1; //enemy hit
				actionCost = 4;
				silenceChannels();
				playEffect(3);
			}

			// At least 1 point always lands, even when defence exceeds base damage or a charm
			// zeroed it.
			if (finalDamage < 1) {
				finalDamage = 1;
			}
			// The block halves after the minimum clamp, so 1 becomes 0 in integer division.
			if(blockCountA!=0 && actionKind!=5){
				finalDamage=finalDamage/2;
				blockCountA--;
			}

			lastDamage = finalDamage;
			// HP is clamped at 0, which pickTarget and the battleOver test rely on.
			enemyCounts[0] = enemyCounts[0] - finalDamage;
			if(enemyCounts[0]<0)
				enemyCounts[0]=0;
		}

		if (gold2[0] != 0 && (multiHit == 1 || target == 2)) {

			// The second target uses a gentler reduction. Example: base 25 with gold2[3] = 10
			// gives 25 - (100/10 + 2) = 13.
			int finalDamage = baseDamage - (gold2[3] * gold2[3] / 10 + 2);
			if (multiHit == 1){
				inactive[1] = true;
			}
			if(baseDamage == enemyTable[partyHealth[(battleStage-1)*2-2]][2] && multiHit == 0 && restoreHp == 0){
				actionKind = 1;
				actionCost = 4;
				silenceChannels();
				playEffect(3);
			}
			if (finalDamage < 1) {
				finalDamage = 1;
			}

			if(blockCountB!=0 && actionKind!=5){
				finalDamage=finalDamage/2;
				blockCountB--;
			}

			lastDamage = finalDamage;
			gold2[0] = gold2[0] - finalDamage;
			if(gold2[0]<0)
				gold2[0]=0;
		}

		// Only both targets at 0 HP ends the battle.
		if(gold2[0]==0 && enemyCounts[0]==0) {
			battleOver = true;
		}

		if(restoreHp==1){
			// Example: in stage 5 a row with base damage 1100 heals 550, capped at that row's
			// column 1 value of 10000.
			partyHealth[(battleStage-1)*2-1]+=baseDamage/2;
			if(partyHealth[(battleStage-1)*2-1]>enemyTable[partyHealth[(battleStage-1)*2-2]][1]){
				partyHealth[(battleStage-1)*2-1]=enemyTable[partyHealth[(battleStage-1)*2-2]][1];
			}
		}

	}

	/**
	 * Combines area and tile into one key, 20 tiles per area, so area 4 tile 3 gives 63. Tiles
	 * past 19 run into the next area's keys, and unmatched keys leave the previous colour set.
	 */
	private static void setTileColor(int area, int tile) {
		switch((area - 1) * 20 + tile){
			case 65:
			case 106:
				graphics.setColor(240, 240, 240);
				break;
			case 108:
			case 129:
			case 114:
			case 115:
				graphics.setColor(255, 0, 0);
				break;
			case 130:
			case 113:
			case 110:
			case 109:
			case 69:
			case 62:
				graphics.setColor(165, 232, 254);
				break;
			case 88:
			case 89:
				graphics.setColor(193, 247, 255);
				break;
			case 83:
				graphics.setColor(0, 222, 255);
				break;
			case 126:
				graphics.setColor(68, 68, 68);
				break;
			case 0:
			case 40:
			case 60:
				graphics.setColor(109, 183, 71);
				break;
			case 1:
				graphics.setColor(36, 101, 19);
				break;
			case 2:
				graphics.setColor(110, 102, 110);
				break;
			case 86:
				graphics.setColor(255, 0, 0);
				break;
			case 127:
				graphics.setColor(230, 215, 215);
				break;
			case 107:
				graphics.setColor(57, 44, 41);
				break;
			case 3:
			case 4:
				graphics.setColor(189, 154, 132);
				break;
			case 5:
			case 6:
			case 7:
				graphics.setColor(253, 92, 65);
				break;
			case 128:
				graphics.setColor(123, 149, 73);
				break;
			case 81:
				graphics.setColor(61, 103, 50);
				break;
			case 43:
			case 45:
			case 61:
				graphics.setColor(40, 105, 7);
				break;
			case 87:
				graphics.setColor(255, 127, 107);
				break;
			case 124:
			case 125:
				graphics.setColor(133, 119, 93);
				break;
			case 8:
			case 9:
			case 10:
				graphics.setColor(158, 1, 1);
				break;
			case 82:
				graphics.setColor(187, 47, 47);
				break;
			case 46:
			case 47:
			case 48:
				graphics.setColor(253, 92, 65);
				break;
			case 21:
				graphics.setColor(133, 105, 56);
				break;
			case 22:
				graphics.setColor(217, 203, 176);
				break;
			case 23:
			case 24:
				graphics.setColor(132, 113, 78);
				break;
			case 120:
				graphics.setColor(228, 202, 153);
				break;
			case 121:
			case 122:
			case 123:
				graphics.setColor(100, 87, 62);
				break;
			case 131:
				graphics.setColor(123, 149, 73);
				break;
			case 20:
				graphics.setColor(172, 143, 91);
				break;
			case 63:
			case 41:
			case 42:
				graphics.setColor(161, 111, 80);
				break;
			case 66:
			case 116:
			case 117:
			case 67:
			case 28:
				graphics.setColor(253, 92, 65);
				break;
			case 85:
				graphics.setColor(61, 103, 50);
				break;
			case 25:
				graphics.setColor(96, 49, 49);
				break;
			case 100:
				graphics.setColor(240, 174, 104);
				break;
			case 104:
			case 105:
				graphics.setColor(30, 60, 81);
				break;
			case 64:
			case 44:
				graphics.setColor(251, 138, 138);
				break;
			case 26:
				graphics.setColor(163, 21, 21);
				break;
			case 27:
				graphics.setColor(192, 213, 140);
				break;
			case 29:
			case 30:
				graphics.setColor(52, 120, 34);
				break;
			case 68:
				graphics.setColor(248, 48, 40);
				break;
			case 80:
				graphics.setColor(155, 143, 124);
				break;
			case 49:
			case 50:
				graphics.setColor(119, 221, 255);
				break;
			case 101:
			case 102:
			case 103:
				graphics.setColor(134, 90, 43);
				break;
			case 84:
				graphics.setColor(187, 47, 47);
				break;
			case 111:
				graphics.setColor(121, 123, 173);
				break;
			case 112:
				graphics.setColor(52, 55, 122);
				break;

		}
	}



	//randomly determines the target
	private int pickTarget() {
		// Gives 1 or 2; abs folds negative remainders so both values are possible.
		int target = Math.abs(random.nextInt() % 2) + 1;
		// 1 - player 1 2 - player 2

		if(enemyCounts[0]==0){
			target = 2;
		}else if(gold2[0]==0){
			target = 1;
		}
		return target;
	}

	/**
	 * Replaces enemyTable with the stats for battle stages 1 to 5; any other stage leaves the
	 * previous table in place. Each row's column 0 matches a case in applyEnemyTurn.
	 */
	private static void loadEnemyTable(int battleStage) {
		if (battleStage == 1) {
			enemyTable = new int[][]{
					{1,   10,	 3, 1},
					{3,   30,	 9, 3},
					{5,   50,	 15, 5},
					{10, 500,	 25, 19},
			};
		}else if (battleStage == 2) {
			// Two rows here carry a fifth value, which applyEnemyTurn never reads since it uses
			// columns 0 to 2 only.
			enemyTable = new int[][]{
					{5,		100, 	20, 5},
					{8,    	300, 	50, 25, 8},
					{10,  	500, 	75, 30, 10},
					{30, 	2000,	150, 85},
			};
		}else if (battleStage == 3) {
			enemyTable = new int[][]{
					{20,	1000, 125,  60},
					{25,	1500, 200,  100},
					{30,	2000, 250,  175},
					{50,	5000, 320,  300}
			};
		}else if (battleStage == 4) {
			enemyTable = new int[][]{
					{40,	3000,  280, 200},
					{45,	4000,  400, 250},
					{50,	5000,  600, 300},
					{75,   20000,  800, 450},
			};
		}else if (battleStage == 5) {
			// The final stage has five rows, the last being the only one with column 0 equal to
			// 500.
			enemyTable = new int[][]{
					{51,   6000,   700, 400},
					{60,   8000,   900, 600},
					{100, 10000,  1100, 800},
					{150, 20000 , 1300, 1000},
					{500,  50000, 1500, 1200},
			};
		}
	}

	/**
	 * Maps an id to a new array of lines. For ids from 100 the first element is the speaker, empty
	 * for narration, and the rest are text lines. Unknown ids leave dialogLines unchanged.
	 */
	private static void loadDialog(int comId) {
		if(comId==100){
			dialogLines = new String[]{"Marisol", "Would you like to",
					"take a rest?"
			};
		}else if(comId==120){
			dialogLines = new String[]{"Fenwick", "Hi! I can help you",
					"record your  journal,",
					"would you be",
					"interested?"
			};
		}else if(comId==101){
			dialogLines = new String[]{"Tove", "",
					"MMmmmmmm..."
			};
		}else if(comId==102){
			dialogLines = new String[]{"Quill", "Huh? I am not the old man",
					"you are looking for! He is",
					"staying south west of the",
					"village"
			};
		}else if(comId==103){
			dialogLines = new String[]{"Rook", "",
					"You May Not Pass"
			};
		}else if(comId==105){
			dialogLines = new String[]{"Bastian", "",
					"Psst!! Want to buy ",
					"any cheap potion?"
			};
		}else if(comId==106){
			dialogLines = new String[]{"Orrin", "She loves me...she loves",
					"me not... What??? Here,",
					"take this and leave me",
					"alone. Sigh..."
			};
		}else if(comId==107){
			dialogLines = new String[]{"Garrick", "",
					"We just got married and",
					"I love her very much"
			};
		}else if(comId==108){
			dialogLines = new String[]{"Unknown girl", "",
					"............................",
			};
		}else if(comId==109){
			dialogLines = new String[]{"Old Wise Man", "The information you seek",
					"lies at the ruins beyond",
					"the graveyard and the",
					"jungle. Do be careful."
			};
		}else if(comId==1){
			// Ids 1, 2 and 3 hold item or skill descriptions, two consecutive lines per entry.
			dialogLines = new String[]{"Strong attack that crushes",
					"enemy bones",
					"Berserking wolf claw which",
					"will damage all enemies",
					"This skill will make your",
					"skin as hard as stone",
					"Beside its high damage, this",
					"skill can also steal life",
			};
		}else if(comId==2){
			dialogLines = new String[]{"Soothing aura that will",
					"heal vitality",
					"Call upon the gods to grant",
					"your companion another life",
			};
		}else if(comId==3){
			dialogLines = new String[]{"Replenishes a small",
					"amount of HP",
					"Replenishes a medium",
					"amount of HP",
					"Replenishes a large",
					"amount of HP",
					"Restore a small portion of",
					"your mp",
					"Restore a moderate portion",
					"of your mp",
					"Restore a large portion of",
					"your mp",
					"Fully restore your hp",
					"and mp",
					"Revive a target with a",
					"small portion of life",
					"Revive a target and",
					"restore his hp",
			};
		}else if(comId==110){
			dialogLines = new String[]{"Orrin", "",
					"Go Away!"
			};
		}else if(comId==111){
			dialogLines = new String[]{"", "",
					"The Door is locked!"
			};
		}else if(comId==112){
			dialogLines = new String[]{"", "",
					"Mmm what is this hole",
					"For??",
			};
		}else if(comId==113){
			dialogLines = new String[]{"", "",
					"Something opens"
			};
		}else if(comId==114){
			dialogLines = new String[]{"Skeleton King", "",
					"Die! Mortals!!"
			};
		}else if(comId==115){
			dialogLines = new String[]{"", "",
					"Nothing here",
			};
		}else if(comId==116){
			dialogLines = new String[]{"", "",
					"There is a bar here"
			};
		}else if(comId==117){
			dialogLines = new String[]{"VALE", "I would advice you",
					"to train here and",
					"prepare yourself before",
					"venturing any further."
			};
		}else if(comId==118){
			dialogLines = new String[]{"Hollis", "",
					"Thanks for paying",
					"respect"
			};
		}else if(comId==119){
			dialogLines = new String[]{"Corwin", "",
					"I lost something",
					"here."
			};
		}else if(comId==121) {
			dialogLines = new String[]{"Lorcan", "", "I miss someone so much."};
		}else if(comId==122) {
			dialogLines = new String[]{"Sefa", "I want to add the flower", "of death to my collection", "but the old granny guarding", "it wont let me pass."};
		}else if(comId==123) {
			dialogLines = new String[]{"Sefa", "Thank you for your help.", "Here, take one. You", "might need it."};
		}else if(comId==124) {
			dialogLines = new String[]{"Barnaby", "I am looking for the four", "element stones for my", "research, can you help", "me look for it?"};
		}else if(comId==125) {
			dialogLines = new String[]{"Barnaby", "Thanks", "My wife says you may", "pass."};
		}else if(comId==126) {
			dialogLines = new String[]{"Odile", "If you can help my", "husband finish his", "research, i will let you", "pass."};
		}else if(comId==127) {
			dialogLines = new String[]{"Wren", "I cannot return to my", "village because there is", "a werewolf there. Can you", "help me?"};
		}else if(comId==128) {
			dialogLines = new String[]{"Isolde", "It's too dangerous for her", "to get the flower alone", "the flower is between", "the rocks."};
		}else if(comId==129) {
			dialogLines = new String[]{"", "", "There is something", "strange about this rock"};
		}else if(comId==130) {
			dialogLines = new String[]{"", "", "MMmm.... These flower", "look strange."};
		}else if(comId==131) {
			dialogLines = new String[]{"Old Magi", "Kill all the skeletons", "and you may pass."};
		}else if(comId==132) {
			dialogLines = new String[]{"Thaddeus", "", "Do you need anything?"};
		}else if(comId==133) {
			dialogLines = new String[]{"Ambrose", "Great! You have passed", "the test. I wish you", "all the best."};
		}else if(comId==134) {
			dialogLines = new String[]{"Skeleton", "", "Kill! Kill! Kill!"};
		}else if(comId==135) {
			dialogLines = new String[]{"WereWolf", "", "Ahhh........", "Fresh Meat!!"};
		}else if(comId==136) {
			dialogLines = new String[]{"Ambrose", "", "There are still some", "skeletons left."};
		}else if(comId==137) {
			dialogLines = new String[]{"Percival", "Get on the blue", "box, press", "5 and you'll be ", "teleported to a new location. "};
		}else if(comId==138) {
			dialogLines = new String[]{"Lucan", "", "You may not pass!"};
		}else if(comId==139) {
			dialogLines = new String[]{"Everett", "", "Do you need some healing?"};
		}else if(comId==140) {
			dialogLines = new String[]{"Gargoyle", "", "......"};
		}else if(comId==141) {
			dialogLines = new String[]{"Soldier", "", "Your may not pass!"};
		}else if(comId==142) {
			dialogLines = new String[]{"Soldier", "", "Good luck!"};
		}else if(comId==143) {
			dialogLines = new String[]{"Cedric", "", "Would you like to save", "here?"};
		}else if(comId==144) {
			dialogLines = new String[]{"", "", "Something changes"};
		}else if(comId==145) {
			dialogLines = new String[]{"Gargoyle Stone", "", "....."};
		}else if(comId==146) {
			dialogLines = new String[]{"Dracula Queen", "", "Go away!!! Mortals!", "or suffer my wrath!"};
		}else if(comId==147) {
			dialogLines = new String[]{"", "", "Hmm... this is not the", "correct sequence."};
		}else if(comId==148) {
			dialogLines = new String[]{"", "", "The stone glows.", "I must be near now."};
		}else if(comId==149) {
			dialogLines = new String[]{"Dracula", "Wa ha ha ha......", "I never guess you", "would make it this far.", "But this ends now!!!"};
		}else if(comId==150) {
			dialogLines = new String[]{"CHEAT ENABLE", "", "CHEATER!!!"};
		}else if(comId == 60){
			// Ids 60 and 61 hold longer story text, including empty lines used as spacing.
			dialogLines = new String []{"Oitar, who is a half","ghost, yearns to be","fully human. Accompanied","by his companion, Ling,",
					"he begins his search for","the Potion of Exodas","which could complete",
					"his human form.","","",
					"KEY CONFIGURATION","","Keypad 2 - Move Up",
					"Keypad 4 - Move Left","Keypad 6 - Move Right",
					"Keypad 8 - Move Down"

			};
		}else if(comId == 61){
			dialogLines = new String []{"After travelling far","and wide, Oitar finally",
					"arrives at\ta village","which seems to hold the",
					"information he seeks.","Information that could",
					"help him in his search","for the potion which",
					"would transform him into","a full human.",
					"Accompanied by his","sidekick Ling, Oitar now",
					"has to search for the","village elder for",
					"further advice."
			};
		}


	}



}
