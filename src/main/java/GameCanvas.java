import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.TimerTask;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class GameCanvas extends FullCanvas implements Runnable
{

/*
 * Builds the game's full-screen canvas and renders every screen into one shared 176x208 off-screen
 * image before copying it to the display. The constructor fills the menu and shop tables, resets
 * images and fonts, starts the world and hero, and creates the off-screen buffer only when none
 * exists yet. paint() resets the buffer's clip, picks a drawing routine from the static screenId,
 * then copies the buffer to the real screen. Most game state is held in static fields, so every
 * instance and every drawing routine reads and writes the same values.
 */

// The game's main canvas. Screens are drawn into an off-screen image, which paint() then copies
// to the display.
    public boolean failed;
    public Thread worker;
    public String infoText = "";
    public String headerText = "";
    public String bodyText = "";
    public int uploadStep = 1;
    public int loadPhase = 0;
    public int score;
    public MainMidlet midlet;
    public Score data;
    public static TileMap tileMap;
    public Timer gameTimer;
    public static boolean unopenedImages = true;
    public static Image[] effectImages;
    public static boolean codesSaved = false;
    public static byte[] codes = new byte[10];
    public static SoundPlayer soundPlayer;
    /**
     * Graphics of the off-screen buffer; static, so all canvases draw into the same image.
     */
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    public static Hero hero;
    public static Image offscreenImage;
    public static Image portraitImage;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image bgImage;
    public static Image largeDigitFont;
    public static Image frameImage;
    public static Image[] enemyImages;
    public static Image[] digitFonts;
    public static boolean[] enemyFlags = new boolean[3];
    public static boolean[] partyFlags = new boolean[2];
    public static String[] dialogLines;
    public static int bannerTimer;
    public static int screenId;
    public static int menuCursor;
    public static int stage;
    public static int chapter;
    public static int resultTimer;
    public static int inputMode;
    public static int frameCounter;
    public static int goldGain;
    public static int repaintCount;
    public static int cheatStep;
    public static int playTime;
    public static int attacker;
    public static int playerX;
    public static int chapter2;
    public static int defBonus;
    public static int playerY;
    public static int downCount;
    public static int hpBonus;
    public static int element2;
    public static int element1;
    public static int oitarBlockTurns;
    public static int lingBlockTurns;
    public static int damage;
    public static int menuAnim;
    public static int gold;
    public static boolean redrawAllTiles;
    public static boolean battleOver;
    public static boolean chapterChanged;
    public static boolean dialogVisible;
    public static boolean dialogHasChoices;
    public static boolean returningFromBattle;
    public static int[] items;
    public static int[] lingStats;
    public static int[] itemCounts;
    public static int[] equip;
    public static int[] effect;
    public static int[] enemySlots;
    public static int[][] enemyTable;
    public int subMenu;
    public int characterId;
    public int choiceCount;
    public int stagedSkill;
    public int cursorIndex = 0;
    public int cursorSlot;
    public int cursor;
    public int bounceCount;
    public int axis;
    public int actionStep;
    public int columns = 4;
    public int lineHeight = 8;
    public int delay;
    public int leftMargin = 10;
    public int topMargin = 12;
    public int quantity;
    public String[] menuLabels;
    public String[] itemNames;
    public String[] itemPrices;
    public boolean tickPaused;

    /**
     * Sets up tables and shared resources; the off-screen buffer must exist before paint() runs,
     * because paint() draws through the static graphics field.
     */
    public GameCanvas(MainMidlet midlet)
    {
        this.midlet = midlet;
        this.menuLabels = new String[] {
            "Load Game", "New Game", "Sound Off", "Instructions", "High Score", "About", "Exit"
        };

        // itemNames and itemPrices are parallel: slot 3 is "Ether", priced "30"; slot 8 is "Full
        // Revive", priced "5000". Both use slots 0 to 8, the same slots the item loop in
        // drawMenuScreen walks.
        this.itemNames = new String[] {
            "Potion", "Mi-Potion", "Hi-Potion", "Ether", "Mi-Ether",
            "Hi-Ether", "Elixer", "Revive", "Full Revive"
        };

        this.itemPrices = new String[] {
            "30", "200", "500", "30", "200", "500", "3000", "2000", "5000"
        };

        releaseImages();
        loadFonts(1, 1, 1);

        returningFromBattle = false;

        tickPaused = false;
        gold = 0;
        
        // If init or the hero construction throws, the exception is discarded and hero keeps its
        // previous value, which is null on the first construction.
        try
        {
            Hero.loadImage();
            hero = new Hero(-100, -100, 176, 208, 4, 2, 0, 10);
        }
        catch (Exception exception) {}

        tileMap = new TileMap();

        // Only the first canvas allocates the buffer; later instances reuse the same static image
        // and Graphics.
        if (graphics == null)
        {
            offscreenImage = Image.createImage(176, 208);
            graphics = offscreenImage.getGraphics();
            g = graphics;
        }
    }

    public final void paint(Graphics graphics)
    {
        // Uses the static off-screen Graphics, not the parameter that shadows it, so a clip left
        // by earlier drawing, such as the portrait clip, cannot cut into this frame.
        GameCanvas.graphics.setClip(0, 0, 176, 208);

        // Paired ids share one mode, for example screenId 61 draws drawScreen(3). For any id not
        // listed nothing is redrawn, so the previous buffer contents are shown again.
        switch (screenId)
        {
            case SCREEN_INSTRUCTIONS:
            case SCREEN_STORY:
                drawScreen(3);
                break;

            case SCREEN_TITLE:
            case SCREEN_MENU:
                drawScreen(2);
                break;

            case 30:
            case 31:
                drawScreen(4);
                break;

            case SCREEN_EXIT:
            case SCREEN_ABOUT:
                drawScreen(1);
                break;

            case SCREEN_HIGH_SCORE:
                drawScreen(MODE_HIGH_SCORE);
                break;

            case 51:
                drawScreen(6);
                break;

            case SCREEN_MAP:
                renderScreen();
                break;

            case SCREEN_BATTLE:
                drawBattleScene();
                break;
        }

        // Here graphics is the display's parameter, not the static field. Anchor 0 counts as
        // top-left, so the whole buffer lands at the screen origin.
        graphics.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Draws the status panel for the selected character. When subMenu is 1 it shows the skill
     * list and returns early; otherwise it shows the owned-item list. Either way the cursor row
     * gets a two-line description taken from dialogLines.
     */
    private void drawMenuScreen()
    {
        graphics.setColor(111, 96, 73);
        graphics.fillRect(0, 0, 176, 208);
        drawFrame(graphics, 1, 1, 174, 60, 20);
        drawFrame(graphics, 1, 63, 174, 90, 20);
        drawFrame(graphics, 1, 155, 174, 35, 20);
        drawFrame(graphics, 1, 192, 174, 15, 20);
        drawText(graphics, "Use", 3, 195, 2, 0);
        drawText(graphics, "Back", 173, 195, 2, 2);
        // An 18x30 window shows one frame of the portrait strip. Drawing at x=20 shows the first
        // 18 pixels; drawing at x=2 moves the image 18 pixels left, so the second frame fills the
        // same window.
        graphics.setClip(20, 20, 18, 30);

        if (characterId == 1)
        {
            graphics.drawImage(portraitImage, 20, 20, 20);
        }
        else
        {
            graphics.drawImage(portraitImage, 2, 20, 20);
        }

        // Restores the full clip so the text below is not cut to the portrait window.
        graphics.setClip(0, 0, 176, 208);
        drawText(graphics, "STATUS", 4, 2, 3, 0);
        // Moves the stat indices for the second character up by 10: HP reads getStat(1) for
        // character 1 but getStat(11) otherwise, and max HP reads 5 or 15.
        int statOffset;

        if (characterId == 1)
        {
            drawText(graphics, "Name : Oitar", 60, 27, 1, 0);
            statOffset = 0;
        }
        else
        {
            drawText(graphics, "Name : Ling", 60, 27, 1, 0);
            statOffset = 10;
        }

        drawText(graphics, (new StringBuffer()).append("LEVEL ").append(getStat(4 + statOffset)).toString(), 60, 19, 1, 0);
        drawText(graphics, (new StringBuffer()).append("HP   : ").append(getStat(1 + statOffset)).append("/").append(getStat(5 + statOffset)).toString(), 60, 35, 1, 0);
        drawText(graphics, (new StringBuffer()).append("MP   : ").append(getStat(2 + statOffset)).append("/").append(getStat(6 + statOffset)).toString(), 60, 43, 1, 0);
        drawText(graphics, (new StringBuffer()).append("EXP  : ").append(getStat(3 + statOffset)).append("/").append(getStat(9 + statOffset)).toString(), 60, 51, 1, 0);
        drawText(graphics, "DESC", 3, 154, 2, 0);

        if (subMenu == 1)
        {
            // The highlight bar is drawn only when at least one skill is known: stage above 4 for
            // character 1, or lingStats[3] above 10 for character 2.
            if ((stage > 4) && (characterId == 1) || (lingStats[3] > 10) && (characterId == 2))
            {
                graphics.setColor(150, 150, 150);
                // Rows are 8 pixels tall from y=87; cursor 2 puts the bar at y=103.
                graphics.fillRect(18, 87 + cursor * 8, 136, 9);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(19, 88 + cursor * 8, 134, 7);
            }

            if (characterId == 1)
            {
                // Each stage threshold (above 4, 29, 30, 44) adds one row, so the list grows as
                // stage rises.
                if (stage > 4)
                {
                    drawText(graphics, "Bone Crusher", 22, 89, 1, 0);
                    drawText(graphics, "70 MP", 115, 89, 1, 0);
                }

                if (stage > 29)
                {
                    drawText(graphics, "Wolf Fang", 22, 97, 1, 0);
                    drawText(graphics, "100 MP", 115, 97, 1, 0);
                }

                if (stage > 30)
                {
                    drawText(graphics, "Stone Skin", 22, 105, 1, 0);
                    drawText(graphics, "130 MP", 115, 105, 1, 0);
                }

                if (stage > 44)
                {
                    drawText(graphics, "Leech Life", 22, 113, 1, 0);
                    drawText(graphics, "160 MP", 115, 113, 1, 0);
                }
            }
            else
            {
                if (lingStats[3] > 10)
                {
                    drawText(graphics, "Heal", 22, 89, 1, 0);
                    drawText(graphics, "150 MP", 115, 89, 1, 0);
                }

                if (lingStats[3] > 35)
                {
                    drawText(graphics, "Revive", 22, 97, 1, 0);
                    drawText(graphics, "1000 MP", 115, 97, 1, 0);
                }
            }

            drawText(graphics, "SKILL", 4, 69, 3, 0);

            if ((stage > 4) && (characterId == 1) || (lingStats[3] > 10) && (characterId == 2))
            {
                // Each skill has two lines in dialogLines: cursor 0 uses entries 0 and 1, cursor 1
                // uses 2 and 3.
                drawText(graphics, dialogLines[(cursor + 1) * 2 - 2], 7, 165, 1, 0);
                drawText(graphics, dialogLines[(cursor + 1) * 2 - 1], 7, 173, 1, 0);
            }

            // Returning here keeps the item list from being drawn over the skill list.
            return;
        }

        if (choiceCount != 0)
        {
            // Cursor values 0 to 6 highlight the left column. From 7 on, the bar moves to the
            // right column at row cursor-7; cursor 9 gives y=103.
            if (cursor < 7)
            {
                graphics.setColor(150, 150, 150);
                graphics.fillRect(1, 87 + 8 * cursor, 86, 9);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(2, 88 + 8 * cursor, 84, 7);
            }
            else
            {
                graphics.setColor(150, 150, 150);
                graphics.fillRect(85, 87 + 8 * (cursor - 7), 88, 9);
                graphics.setColor(240, 240, 240);
                graphics.fillRect(86, 88 + 8 * (cursor - 7), 86, 7);
            }
        }

        drawText(graphics, "ITEM", 4, 69, 3, 0);
        // Starts in the left column; row counts only items actually drawn, because empty slots are
        // skipped.
        boolean leftColumn = true;
        int row = 0;

        // Owned items fill the left column first (7 rows), then the right column.
        for (int slot = 0; slot < 9; slot++)
        {
            if (leftColumn)
            {
                if (itemCounts[slot] == 0)
                {
                    continue;
                }

                drawText(graphics, itemNames[slot], 3, 89 + 8 * row, 1, 0);
                drawText(graphics, (new StringBuffer()).append("x").append(itemCounts[slot]).toString(), 67, 89 + 8 * row, 1, 0);

                // When the seventh item fills row 6, row becomes 7, which switches drawing to the
                // right column and resets row to 0. The right column has no such limit.
                if (++row > 6)
                {
                    leftColumn = false;
                    row = 0;
                }

                continue;
            }

            if (itemCounts[slot] == 0)
            {
                continue;
            }

            drawText(graphics, itemNames[slot], 87, 89 + 8 * row, 1, 0);
            drawText(graphics, (new StringBuffer()).append("x").append(itemCounts[slot]).toString(), 155, 89 + 8 * row, 1, 0);
            row++;
        }

        if (choiceCount != 0)
        {
            drawText(graphics, dialogLines[(findSlot(cursor + 1) + 1) * 2 - 2], 7, 165, 1, 0);
            drawText(graphics, dialogLines[(findSlot(cursor + 1) + 1) * 2 - 1], 7, 173, 1, 0);
        }
    }

/*
 * Draws the game's three screens into the shared static graphics context, picked by inputMode:
 * 0 is the tile map with an optional dialog box, an item-received banner and repaint countdowns; 1
 * is the menu with its pop-ups and the chapter mini-map; 2 is the shop's buy and sell lists.
 * Inside the menu and the shop, animFrame picks the sub-view or pop-up, and in the shop its parity
 * picks Buy or Sell. drawFrame paints every boxed panel as nested filled rectangles, keyed by a
 * style number. All layout assumes a 176x208 screen, so graphics, tileMap, the images and the
 * string arrays must be set before rendering.
 */

/**
 * Static fields hold screen state shared with the rest of the game; renderScreen only reads them,
 * except that it changes bannerTimer, redrawAllTiles, repaintCount and cursor.
 */

	public int repeatMoveSpeed = 8;
	/**
	 * Quantity picked in the shop; it is multiplied by the item price to show the total.
	 */
	/**
	 * When zero, the Sell tab shows no list and no total.
	 */
	/**
	 * Frames left for the item-received banner; each render takes one off.
	 */
	/**
	 * Index of the highlighted side-menu button, 0 to 7.
	 */
	public int scrollOffset;
	public int rowHeight = 12;
	/**
	 * In the shop, the highlighted list row; in the map view, the value 1 requests one full map
	 * redraw.
	 */
	public static int animFrame = 0;
	/**
	 * Play time in seconds, shown as hours:minutes:seconds.
	 */
	/**
	 * Picks the banner text, 1 to 5; any other value leaves the banner frame empty.
	 */
	public static int receivedItem;
	/**
	 * Each render takes one off and asks for another repaint until it reaches zero.
	 */
	

	
	/**
	 * Reads the shared state and branches on inputMode, then on animFrame, to draw one whole
	 * frame. It draws boxes with drawFrame and text with drawText. Some branches also count state
	 * down and force extra repaints.
	 */
	private void renderScreen() {
		if (inputMode == 0) {
			tileMap.draw(graphics, offscreenImage, hero, redrawAllTiles);
			if (dialogVisible) {
				hero.move(0, 0);
				drawFrame(graphics, 0, 163, 176, 7, 1);
				drawFrame(graphics, 0, 170, 176, 38, 2);
				int lineCount = dialogLines.length;
				int i=0;
				drawText(graphics, dialogLines[i], 5, 160, 2, 0);
				while (i < (lineCount-1)) {
					drawText(graphics, dialogLines[i+1], 88, 168 + 7 * (i+1), 1, 1);
					i++;
				}
				if (dialogHasChoices) {
					drawText(graphics, "Ok", 3, 200, 1, 0);
					drawText(graphics, "No", 173, 200, 1, 2);
				}
			}
			if (bannerTimer > 0) {
				drawFrame(graphics, 20, 10, 140, 16, 3);
				switch (receivedItem) {
				case 1:
					drawText(graphics, "Potion Received", 88, 16, 1, 1);
					break;
				case 2:
					drawText(graphics, "Revive Received", 88, 16, 1, 1);
					break;
				case 3:
					drawText(graphics, "Full Revive Received", 88, 16, 1, 1);
					break;
				case 4:
					drawText(graphics, "Element Stone Received", 88, 16, 1, 1);
					break;
				case 5:
					drawText(graphics, "Death Flower Received", 88, 16, 1, 1);
					break;
				}
				// When the countdown reaches zero, redrawAllTiles is set and serviceRepaints forces the
				// repaint to finish before this method goes on.
				bannerTimer--;
				if (bannerTimer == 0) {
					redrawAllTiles = true;
					repaint();
					serviceRepaints();
				}
			}
			// This runs after the banner step, so if repaintCount is already zero, the redrawAllTiles flag
			// just set there is cleared again in the same pass.
			if (redrawAllTiles && repaintCount == 0) {
				redrawAllTiles = false;
			}
			if (repaintCount != 0) {
				repaintCount = repaintCount - 1;
				repaint();
				serviceRepaints();
			}
		}
		else if (inputMode == 1) {
			// Frames 9, 10 and 13 to 17 show the screen from drawMenuScreen. Only 13 to 17 add a
			// message box on top.
			if (animFrame == 9 || animFrame == 10 || (animFrame >= 13 && animFrame <= 17)) {
				int i;
				int y;
				drawMenuScreen();
				if (animFrame >= 13 && animFrame <= 17) {
					drawFrame(graphics, 30, 70, 116, 60, 4);
					i = 89;
					y = 89;
					
					if ( animFrame != 15 && animFrame != 16 ) {
						if ( animFrame == 17 ) {
							drawText(graphics, "Not Enough MP", 88, 96, 2, 1);
						}
						else {
							drawText(graphics, "Can only use", 88, i, 2, 1);
							drawText(graphics, "in battle", 88, y+13, 2, 1);
						}
					}
					else {
						drawText(graphics, "Choose Target", 88, 84, 2, 1);
						// The two buttons swap styles 5 and 6 to mark the choice: frame 15
						// highlights the left name and frame 16 the right one.
						if (animFrame == 15) {
							drawFrame(graphics, 38, 110, 46, 13, 5);
							drawFrame(graphics, 92, 110, 46, 13, 6);
						}
						else {
							drawFrame(graphics, 38, 110, 46, 13, 6);
							drawFrame(graphics, 92, 110, 46, 13, 5);
						}
						drawText(graphics, "Oitar", 61, 112, 2, 1);
						drawText(graphics, "Ling", 115, 112, 2, 1);
					}
				}
			}
//--Main Menu
			else if (animFrame != 4) {
				graphics.setColor(111, 96, 73);
				graphics.fillRect(0,0,176,208);
				drawFrame(graphics,1,1,123,192,20);
				drawFrame(graphics,125,1,50,192,20);
				drawFrame(graphics,1,194,174,13,20);

				drawFrame(graphics,3,19,119,84,7);
				drawFrame(graphics,3,105,119,84,7);
				
				int i = 0;
				int j = 4;
				// j runs 4, 19, ... 109, which makes eight buttons; the button whose index i
				// equals menuCursor gets style 7, the rest style 8.
				while (j<=109) {
					if (menuCursor != i) {
						drawFrame(graphics,127,j,46,13,8);
					}
					else {
						drawFrame(graphics,127,j,46,13,7);
					}
					j = j + 15;
					i++;
				}
				
				drawText(graphics, "Status", 4, 2, 3, 0);
				
				// The 18x18 clip shows one portrait cell of the image.
				graphics.setClip(11, 25, 18, 18);       
//-Char Status-//				
				graphics.drawImage(portraitImage, 11, 25, Graphics.TOP|Graphics.LEFT);
				graphics.setClip(11, 112, 18, 18);       
				// Drawing the image 18 px further left inside the same-sized clip shows its second
				// portrait cell.
				graphics.drawImage(portraitImage, -7, 112, Graphics.TOP|Graphics.LEFT);
				// k is only 0 and 87. Because 87/8 is 10, the second character reads getStat
				// indices 11 to 19 instead of 1 to 9, and is drawn 87 px lower.
				for(int k = 0; k <= 87; k+=87) {
				if(k == 0) 
					drawText(graphics,"Oitar",45,30,2,0);
				else
					drawText(graphics,"Ling",45,117,2,0);
				drawText(graphics,"LEVEL "+getStat(4 + (k/8)),9,47+k,1,0);
				drawText(graphics,"HP   : "+getStat(1 + (k/8))+"/"+getStat(5 + (k/8)),9,55+k,1,0);
				drawText(graphics,"MP   : "+getStat(2 + (k/8))+"/"+getStat(6 + (k/8)),9,63+k,1,0);
				drawText(graphics,"ATK  : "+getStat(7 + (k/8)),9,71+k,1,0);
				drawText(graphics,"DEF  : "+getStat(8 + (k/8)),9,79+k,1,0);
				drawText(graphics,"EXP  : "+getStat(3 + (k/8))+"/"+getStat(9 + (k/8)),9,87+k,1,0);
				}
//-Char Status-//				

				drawText(graphics,"Map",151,6,2,1);
				drawText(graphics,"Skill",151,21,2,1);
				drawText(graphics,"Item",151,36,2,1);
				drawText(graphics,"Save",151,51,2,1);
				drawText(graphics,"Load",151,66,2,1);
				drawText(graphics,"Menu",151,81,2,1);
				drawText(graphics,"Sound",151,96,2,1);
				drawText(graphics,"Exit",151,111,2,1);
				drawText(graphics,"TIME:",151,126,2,1);
				// Parts are not zero-padded, so 3725 seconds shows as 1:2:5.
				drawText(graphics,""+(playTime/3600)+":"+(playTime/60%60)+":"+(playTime%60),151,136,2,1);

				drawText(graphics,"Select",3,196,2,0);
				drawText(graphics,"Back",173,196,2,2);

				
				// Frames 5 to 8 put the selection cursor beside the first character on odd frames
				// and beside the second on even frames.
				if (animFrame >= 5 && animFrame <= 8) {
					if ( animFrame % 2 == 1) {
						graphics.setClip(80, 30, 9, 9);
						graphics.drawImage(cursorImage,80,30,Graphics.TOP|Graphics.LEFT);
					}
					else {
						graphics.setClip(80, 117, 9, 9);
						graphics.drawImage(cursorImage,80,117,Graphics.TOP|Graphics.LEFT);
					}
				}
				else if (animFrame >= 1 && animFrame <= 4 || animFrame == 11 || animFrame == 12) {
					// The clip is reset to the full screen because the portrait and cursor steps
					// above left it narrowed.
					graphics.setClip(0, 0, 176, 208);
					drawFrame(graphics, 30, 70, 116, 60, 9);
					if (animFrame <= 2) {
						if (animFrame == 1) {
							drawFrame(graphics, 38, 110, 46, 13, 5);
							drawFrame(graphics, 92, 110, 46, 13, 6);
						}
						else {
							drawFrame(graphics, 38, 110, 46, 13, 6);
							drawFrame(graphics, 92, 110, 46, 13, 5);
						}
						drawText(graphics, "Are you", 88, 74, 3, 1);
						drawText(graphics, "sure?", 88, 89, 3, 1);
						drawText(graphics, "YES", 61, 112, 2, 1);
						drawText(graphics, "NO", 115, 112, 2, 1);
					}
					else if (animFrame == 3) {
						drawText(graphics, "Sound", 88, 89, 3, 1);
						if (menuLabels[2] == "Sound On")
							drawText(graphics, "Off", 88, 104, 3, 1);
						else drawText(graphics, "On", 88, 104, 3, 1);
					}
					else if (animFrame == 11 || animFrame == 12) {
						if (animFrame == 11) {
							drawText(graphics, "Data Save", 88, 95, 2, 1);
						}
						else {
							drawText(graphics, "Please Save", 88, 89, 2, 1);
							drawText(graphics, "At Save Point", 88, 104, 2, 1);
						}
					}
					else {
						drawText(graphics, "Please Wait", 88, 95, 2, 1);
					}
				}
			}
//--Map
			else if (animFrame == 4) {
				// the whole map is drawn once, only the player marker blinks afterwards
				if ( cursor == 1 ) {
					// Grid size and cell spacing depend on the chapter: chapter 1 is 20x20 at 8
					// px, chapter 3 is 50x50 at 3 px, chapters 2, 4, 5 and 7 are 30x30 at 6 px,
					// and other chapters, chapter 6 included, are 35x30.
					graphics.setClip(0, 0, 176, 208);
					int rows = 35;
					int cols = 30;
					graphics.setColor(0,0,0);
					graphics.fillRect(0,0,176,208);
					switch ( chapter ) {
					case 1:
						rows = 20; cols = 20; break;
					case 2:
					case 4:
					case 5:
					case 7:
						rows = 30; cols = 30; break;
					case 3: 
						rows = 50; cols = 50; break;
					case 6:
						rows = 35; cols = 30; break;
					}
					for (int a=0; a<rows; a++) {
						for (int b=0; b<cols; b++) {
							setTileColor(chapter, tileMap.tiles[a][b]);
							switch( chapter ) {
							case 1:
								// For example, chapter 1 tile row 2, column 3 fills a 7x7 square
								// at (33, 25).
								graphics.fillRect(b*8+9, a*8+9, 7, 7);
								break;
							case 2:
							case 4:
							case 5:
							case 7:
								graphics.fillRect(b*6-1, a*6+2, 5, 5);
								break;
							case 3: 
								graphics.fillRect(b*3+13, a*3+11, 2, 2);
								break;
							default:
								graphics.fillRect(b*6-1, a*6-1, 5, 5);
								break;
							}
						}
					}
					// Bumping cursor past 1 stops the full map from being redrawn on later frames.
					cursor++;
				}
				// When frameCounter%4 is 2 or 3, the prompt strip is blanked and the marker is
				// drawn black; when it is 0 or 1, the prompt shows and the marker is grey, so both
				// blink. In chapter 6 the strip is never touched.
				if (frameCounter%4 > 1) {
					graphics.setColor(0,0,0);
					if (chapter != 6)
					graphics.fillRect(0,198,176,10);
				}
				else {	
					if (chapter != 6) {
						drawText(graphics, "Press any key", 88, 198, 2, 1);
					}
					graphics.setColor(130, 130, 130);
				}
				switch ( chapter ) {
				case 1:
					// Player pixel position becomes a tile by dividing by 16, and the row is
					// shifted down by one. For example, (40, 40) in chapter 1 gives tile (2, 3),
					// drawn at (25, 33).
					graphics.fillRect(playerX/16*8+9, (playerY/16+1)*8+9, 7, 7);
					break;
				case 2:
				case 4:
				case 5:
				case 7:
					graphics.fillRect(playerX/16*6-1, (playerY/16+1)*6+2, 5, 5);
					break;
				case 3: 
					graphics.fillRect(playerX/16*3+13, (playerY/16+1)*3+11, 2, 2);
					break;
				default:
					graphics.fillRect(playerX/16*6-1, (playerY/16+1)*6-1, 5, 5);
					break;
				}
			}
		}
//--Shop
		else if (inputMode == 2) {
			// The clip is reset here because this branch draws with no drawFrame call before its
			// first fill.
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(111, 96, 73);
			graphics.fillRect(0,0,176,208);
			drawFrame(graphics,1,1,174,17,20);
			drawFrame(graphics,1,196,174,11,20);

			drawFrame(graphics,1,20,71,16,30);
			drawFrame(graphics,74,20,36,16,30);
			drawFrame(graphics,112,20,63,16,30);
			drawFrame(graphics,1,38,71,125,31);
			drawFrame(graphics,74,38,36,125,31);
			drawFrame(graphics,112,38,63,125,31);
			drawFrame(graphics,1,165,62,14,30);	
			drawFrame(graphics,64,165,111,14,30);
			drawFrame(graphics,1,180,62,14,30);
			drawFrame(graphics,64,180,111,14,30);

			drawText(graphics, "SHOP", 5, 3, 3, 0);
			drawText(graphics, "Buy", 108, 6, 2, 0);
			drawText(graphics, "Sell", 148, 6, 2, 0);
			
			drawText(graphics, "Item", 26, 24, 2, 0);	
			drawText(graphics, "Price", 77, 24, 2, 0);
			drawText(graphics, "Quantity", 121, 24, 2, 0);
			
			drawText(graphics, "Amount", 5, 168, 2, 0);
			drawText(graphics, "Gold Left", 5, 183, 2, 0);
			drawText(graphics, gold + " G", 150, 183, 2, 2);
			
			if (animFrame == 24 || animFrame == 25) {
				if (animFrame == 24)
					drawText(graphics, "Buy", 3, 197, 2, 0);
				else
					drawText(graphics, "Sell", 3, 197, 2, 0);
			}
			else
			drawText(graphics, "Select", 3, 197, 2, 0);
			 		
			drawText(graphics, "Back", 173, 197, 2, 2);

			// Even animFrame values draw the Buy tab and odd values draw the Sell tab.
			if (animFrame%2 == 0) {
				if (animFrame == 22 || animFrame == 24) {
					graphics.setClip(0, 0, 176, 208);
					graphics.setColor(150, 150, 150);
					// Rows are 12 px apart from y 43, so cursor 2 highlights y 67.
					graphics.fillRect(3,43+cursor*12,67,9);
					graphics.setColor(240, 240, 240);
					graphics.fillRect(4,44+cursor*12,65,7);
				}
				// The total is quantity times the price parsed from its string each frame, so 3
				// times "50" shows "150 G". Prices must be integer text.
				drawText(graphics, (quantity * Integer.parseInt(itemPrices[cursor])) + " G", 150, 168, 2, 2);
				// The clip is 9 px right of the image origin, so this shows the image's second 9x9
				// cell beside Buy; the Sell tab does the same at x 126.
				graphics.setClip(95, 6, 9, 9);       
				graphics.drawImage(cursorImage, 86, 6, Graphics.TOP | Graphics.LEFT);
				// Exactly nine items are drawn, so all three item arrays need at least nine
				// entries.
				for ( int b = 0 ; b < 9 ; b++ ) {
					drawText(graphics, itemNames[b], 5, 45+12*b, 1, 0);	
					drawText(graphics, itemPrices[b], 105, 45+12*b, 1, 2);
					if (cursor == b) {
						// Only the row under the cursor shows the chosen quantity; every other row
						// shows 0.
						drawText(graphics, quantity + "/" + itemCounts[b], 143, 45+b*12, 1, 1);
					}
					else drawText(graphics, "0" + "/" + itemCounts[b], 143, 45+b*12, 1, 1);
				}
			}
			else {
				graphics.setClip(135, 6, 9, 9);       
				graphics.drawImage(cursorImage, 126, 6, Graphics.TOP | Graphics.LEFT);
				if (choiceCount != 0) {
					if (animFrame == 23 || animFrame == 25) {
						graphics.setClip(0, 0, 176, 208);
						graphics.setColor(150, 150, 150);
						graphics.fillRect(3,43+cursor*12,67,9);
						graphics.setColor(240, 240, 240);
						graphics.fillRect(4,44+cursor*12,65,7);
					}
					// The sale value is half of quantity times price, with integer division after
					// the multiply: 3 times 25 gives 37. Here cursor counts listed rows, so it
					// goes through findHeldItemSlot before indexing itemPrices.
					drawText(graphics, (quantity * Integer.parseInt(itemPrices[findHeldItemSlot(cursor)]) / 2) + " G", 150, 168, 2, 2);
					// only owned items are listed when selling
					int row = 0;
				// row packs only the items that have a count into consecutive rows, so row
				// numbers differ from item indices.
				for ( int b = 0 ; b < 9 ; b++ ) {
					if (itemCounts[b] != 0) {
						drawText(graphics, itemNames[b], 5, 45+12*row, 1, 0);	
						drawText(graphics, itemPrices[b], 105, 45+12*row, 1, 2);
						if (cursor == row) {
							drawText(graphics, quantity + "/" + itemCounts[b], 143, 45+row*12, 1, 1);
						}
						else drawText(graphics, "0" + "/" + itemCounts[b], 143, 45+row*12, 1, 1);
						row++;
					}
				}
				}
			}
			// Frames 24 and 25 flank the quantity column with two cursor cells: the second cell on
			// the right at 153 to 162, and the first cell on the left at 115.
			if (animFrame == 24 || animFrame == 25) {
				graphics.setClip(162, 43+12*cursor, 9, 9);       
				graphics.drawImage(cursorImage, 153, 43+12*cursor, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(115, 43+12*cursor, 9, 9);       
				graphics.drawImage(cursorImage, 115, 43+12*cursor, Graphics.TOP | Graphics.LEFT);
			}
			else if (animFrame >= 26 && animFrame <= 30) {
				// Frames 26 to 30 show a single message box on top of the shop.
				drawFrame(graphics, 30, 70, 116, 60, 9);
				if (animFrame == 26 || animFrame == 27) {
					drawText(graphics, "Please have at", 88, 87, 2, 1);
					drawText(graphics, "least 1 amount", 88, 102, 2, 1);
				}
				else if (animFrame == 28) {
					drawText(graphics, "Item Bought", 88, 97, 2, 1);
				}
				else if (animFrame == 29) {
					drawText(graphics, "Item Sold", 88, 97, 2, 1);
				}
				else if (animFrame == 30) {
					drawText(graphics, "Sorry! You dont", 88, 87, 2, 1);
					drawText(graphics, "have enough gold", 88, 102, 2, 1);
				}
			}
		}
	}
	 /**
	  * Resets the clip on the shared graphics to the full screen, then fills rectangles on g from
	  * outside in, each inset by a pixel, so each border is one pixel wide. Style numbers with no
	  * branch here draw nothing.
	  */
	 private static void drawFrame(Graphics g, int x, int y, int w, int h, int borderStyle) {
		 graphics.setClip(0, 0, 176, 208);
		 if (borderStyle == 1) {
			 g.setColor(120,104,75);
				g.fillRect(x,y,w,h);
				g.setColor(160,140,105);
				// Styles 1 and 2 inset only vertically, giving horizontal bands. With h=7, style 1
				// leaves one dark row top and bottom, then one mid-tone row, then a 3-row light
				// centre.
				g.fillRect(x,y+1,w,h-2);
				g.setColor(240,240,240);
				g.fillRect(x,y+2,w,h-4);
				return;
			}
		 if (borderStyle == 2) {
			 g.setColor(216,195,158);
				g.fillRect(x,y,w,h);
				g.setColor(219,199,170);
				g.fillRect(x,y+1,w,h-2);
				return;
			}
		 // Styles 3 to 9 use three layers, inset by 0, 1 and 2 px; each style picks its own
		 // colours for the outer, middle and inner layers.
		 if (borderStyle >= 3 && borderStyle <= 9) {
			 switch (borderStyle) {
			 case 3:
				 g.setColor(101,86,63);
				 break;
			 case 6:
			 case 4:
			 case 5:
			 case 7:
			 case 8:
			 case 9:
				 g.setColor(240,240,240);
				 break;
			 }
			g.fillRect(x,y,w,h);
			 switch (borderStyle) {
			 case 3:
			 case 8:
				 g.setColor(189,169,140);
				 break;
			 case 5:
			 case 4:
			 case 7:
			 case 9:
				 g.setColor(101,86,63);
				 break;
			 case 6:
				 g.setColor(219,199,170);
				 break;
			 }
			g.fillRect(x+1,y+1,w-2,h-2);
			 switch (borderStyle) {
			 case 3:
			 case 5:
			 case 4:
			 case 7:
				 g.setColor(219,199,170);
				 break;
			 case 6:
			 case 8:
				 g.setColor(101,86,63);
				 break;
			 case 9:
				 g.setColor(189,169,140);
				 break;
			 }
			g.fillRect(x+2,y+2,w-4,h-4);
				return;
			}
		 if (borderStyle == 20) {
			 switch (borderStyle) {
			 case 20:
				 g.setColor(240,240,240);
				 break;
			 }
				 g.fillRect(x,y,w,h);
			 switch (borderStyle) {
			 case 20:
				 g.setColor(189,169,140);
				 break;
			 }
				 g.fillRect(x+1,y+1,w-2,h-2);
				return;
			}
		 
		 if (borderStyle >= 30 && borderStyle <= 31) {
			 switch (borderStyle) {
			 case 30:
			 case 31:
				 g.setColor(240,240,240);
				 break;
			 }
				 g.fillRect(x,y,w,h);
			 switch (borderStyle) {
			 case 30:
				 g.setColor(189,169,140);
				 break;
			 case 31:
				 g.setColor(219,199,170);
				 break;
			 }
				 // Width and height shrink by only 1 while the origin moves by 1, so the inner
				 // fill reaches the right and bottom edges and only the top and left borders show.
				 g.fillRect(x+1,y+1,w-1,h-1);
				return;
			}
		 
		 // Style 10 nests five layers, each inset one more pixel, alternating dark, mid and light
		 // tones toward a dark centre.
		 if(borderStyle == 10) {
			 g.setColor(120,104,75);
			g.fillRect(x,y,w,h);
			g.setColor(160,140,105);
			g.fillRect(x+1,y+1,w-2,h-2);
			g.setColor(189,169,140);
			g.fillRect(x+2,y+2,w-4,h-4);
			g.setColor(160,140,105);
			g.fillRect(x+3,y+3,w-6,h-6);
			g.setColor(120,104,75);
			g.fillRect(x+4,y+4,w-8,h-8);
			return;
		}
	}

/*
 * Draws one frame of a battle on a FullCanvas, reading and updating battle state kept mostly in
 * static fields and drawing through the static Graphics g. Each call to drawBattleScene follows
 * one of three paths. The result panel is shown once battleOver is set and no animation step is
 * running. The live battle is shown when subMenu is 0. Otherwise a menu screen is shown, with
 * an optional message box. In the live path, action, attacker, target and actionStep choose the
 * sprite frame, effect or damage bubble for every combatant, and they are reset once actionStep is
 * back at 0. The result path applies experience, gold and story progress when its countdown
 * reaches zero, then moves to another screen.
 */

/**
 * Nearly all battle state is static, so every instance and every caller share one copy of it.
 */

	/**
	 * Used here at the end of a won final battle, where update is called with the object's own
	 * userId and phoneNumber.
	 */

	/**
	 * Every draw in drawBattleScene goes through this field, and each step sets its own clip
	 * first, so it must be assigned before a frame is painted.
	 */
	public static Graphics g;

	/**
	 * Seeded from the clock and used to scatter spark effects; Math.abs(nextInt() % n) + 1 yields
	 * 1..n.
	 */
	public Random sparkRandom = new Random(System.currentTimeMillis());

	/**
	 * Strip of 18-pixel portraits, shown at 100 - 18 * who so who 0 and 1 pick the first and
	 * second portrait.
	 */
	public static Image backgroundImage;
	/**
	 * Drawn 27 pixels left of its 9x9 clip, for example clip at 73 with image at 46, so the
	 * visible marker sits 27 pixels into the image.
	 */
	/**
	 * Party sprite sheet in 40-pixel frames. Oitar's row is drawn at x 12, -28, -68 or -108 inside
	 * a clip at x 12, which gives frames 0 to 3. Ling's row is drawn at y 80 inside a clip at y
	 * 140, which is the row 60 pixels lower.
	 */
	public static Image partyImage;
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

	/**
	 * Keeps an enemy slot drawn while its value is zero; the flags are cleared whenever actionStep
	 * is 0.
	 */
	/**
	 * Same as enemyFlags for Oitar (0) and Ling (1); a set flag keeps the standing frame instead
	 * of the down frame.
	 */

	/**
	 * Drives blinking: frameCounter % 2 jitters damage bubbles by 2 pixels each frame, and frameCounter % 10 bobs
	 * the target cursor every 5 ticks.
	 */
	/**
	 * Capped at 9999999 after every reward.
	 */
	public static int battleType;
	/**
	 * Chooses the horizontal shift into backgroundImage: 3 or 4 give 0, 2 gives 16, 6 gives 32, 5
	 * gives 48, 7 gives 64, and any other value gives 0.
	 */
	/**
	 * Values 1 to 3 open the message box on the menu path; 2 shows the mana text and 1 or 3 the
	 * revive text.
	 */
	/**
	 * When 1, a revive by action 21 restores only 20% of the maximum instead of all of it.
	 */
	/**
	 * Counts down once per result frame. At 30 the result sound plays, and at 0 rewards and the
	 * screen change happen.
	 */
	/**
	 * 0 is Oitar, 1 is Ling, and 2, 3 and 4 are the first, second and third enemy. Targets use the
	 * same order shifted by one: 1 Oitar, 2 Ling, 3 to 5 the enemies.
	 */
	public static int target;
	public static int action;
	/**
	 * Number shown in the damage bubble; for action 14 the second and third enemy show
	 * splitDamage2 and splitDamage1 instead.
	 */
	/**
	 * 0 or non-zero selects which way the command icons slide while menuAnim is below 10.
	 */
	public static int menuDirection;
	public static int expGain;
	public static int battleCount;


	/**
	 * Index 0 is tested for zero to decide defeat. Index 2 accumulates experience and index 3 is
	 * the level that sets indexes 0 and 1 when it rises. The same layout holds for lingStats.
	 */
	public static int[] oitarStats;
	/**
	 * Pairs per enemy slot: even index 0, 2 or 4 is a row into enemyTable, and odd index 1, 3 or 5
	 * is tested for zero to see whether that enemy is still up.
	 */
	/**
	 * One entry per 16-pixel column, read by j / 16 for j up to 160, so it needs 11 entries. An
	 * entry gives the row where that column's tile is taken from lower in the background.
	 */
	public static int[] groundRows;
	/**
	 * Column 0 of a row drives the sprite clip, the vertical offset and the attack and hit shifts
	 * of that enemy.
	 */

	/**
	 * 0 shows the live battle; any other value shows the menu screen when no result is pending.
	 */
	/**
	 * Phases 0 and 1 show the target cursor, status panel and command ring while actionStep is 0.
	 */
	public int turn;
	/**
	 * 0 to 3 map to Attack, Special, Item and Run, both for the label and for the icon ring.
	 */
	/**
	 * Animation step of the current action; 0 means idle, which shows the menu and clears the
	 * action fields.
	 */
	/**
	 * Cursor spots: 1, 3 and 2 sit beside the first, third and second enemy, and 4 and 5 beside
	 * Oitar and Ling.
	 */
	public int menuOffset;
	/**
	 * Shown for action 14 on the second enemy; splitDamage1 plays the same role for the third.
	 */
	public int splitDamage2;
	public int splitDamage1;

	// Paints the battle: backdrop, result panel, party and enemy sprites, cursor and command menu.
	private void drawBattleScene() {

		// Reset to the full 176x208 screen, because the tile loop and earlier draws leave small
		// clips set.
		g.setClip(0, 0, 176, 208);

		// Example: chapter 6 gives 32, so each tile samples the background 32 pixels further right.
		int offset = 0;
		if (chapter == 3 || chapter == 4) {
			offset = 0;
		} else if (chapter == 2) {
			offset = 16;
		} else if (chapter == 6) {
			offset = 32;
		} else if (chapter == 5) {
			offset = 48;
		} else if (chapter == 7) {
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

		// The result panel waits for actionStep to reach 0, so the last hit finishes animating
		// before the outcome is shown.
		if (battleOver && actionStep == 0) {

			// Plays once, on the first result frame. Effect 7 plays when all three enemies are
			// zero and a party member is not; effect 6 plays for defeat or retreat; nothing plays
			// when both sides are zero.
			if (resultTimer == 30) {
				if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
					if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || lingStats[0] != 0 || oitarStats[0] != 0) {
						if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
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
			if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
				if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || lingStats[0] != 0 || oitarStats[0] != 0) {
					if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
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
					if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 && (lingStats[0] != 0 || oitarStats[0] != 0)) {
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
							stage++;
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
								stage++;
							}
						}
						// Returning here skips the setScreen(50) below, which is reached on other
						// outcomes.
						changeScreenDelayed(SCREEN_MAP);
						return;
					}
					// Victory has already returned, so this means the party is wiped and the game
					// moves straight to screen 50.
					if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0 || lingStats[0] == 0 && oitarStats[0] == 0) {
						setScreen(SCREEN_HIGH_SCORE);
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
					changeScreenDelayed(SCREEN_MAP);
					return;
				}
				// For battleType 10 the bonus is applied only if the party survived, and screen 50
				// follows in either case.
				if (lingStats[0] != 0 || oitarStats[0] != 0) {
					data.update(playTime, 0, data.userId, data.phoneNumber);
				}
				setScreen(SCREEN_HIGH_SCORE);
			}

		} else if (subMenu == 0) {

			//// Oitar
			if ((action != 1 && action != 2 || actionStep != 2 && actionStep != 3 || attacker != 0)
					&& (action < 13 || action > 16 || actionStep > 6 || actionStep < 5 || attacker != 0)) {
				// Oitar's frame choice in order: attack frame 1 (else branch far below) when he
				// swings with 1 or 2 at steps 2 and 3 or with 13 to 16 at steps 5 and 6. Hit frame
				// 2 when struck: actions 1 or 2 at step 2, 3, 6 or 7 at steps 3 and 4, or
				// party-wide action 4 while he is up. Then down frame 3 or standing frame 0.
				if ((action != 1 && action != 2 || actionStep != 2 || target != 1)
						&& (action != 3 && action != 6 && action != 7 || actionStep > 4 || actionStep < 3 || target != 1)
						&& (action != 4 || actionStep > 4 || actionStep < 3 || getStat(1) == 0 && !partyFlags[0])) {
					// Down frame when his value is zero, he is not flagged, and no hit or spark on
					// him is playing; the extra conditions keep the standing frame through the
					// tail of an effect.
					if (getStat(1) == 0 && !partyFlags[0] && (actionStep == 0 || target != 1 || action == 21)
							&& (action != 3 && action != 6 && action != 7 || actionStep > 6 || actionStep < 5 || target != 1)
							&& (action != 4 || actionStep > 6 || actionStep < 5 || getStat(1) == 0)
							&& (action != 15 && action != 16 || actionStep > 4 || actionStep < 1 || getStat(1) == 0)) {
						g.setClip(12, 115, 40, 60);
						g.drawImage(partyImage, -108, 115, Graphics.TOP | Graphics.LEFT);
						// Revive plays while he is down. Action 21 is aimed at him, and action 18
						// is cast when Ling is the attacker.
						if (action == 21 && target == 1 || action == 18 && attacker == 1) {
							switch (actionStep) {
								case 1:
									g.setClip(10, 125, 40, 50);
									g.drawImage(effectImages[1], 10, 125, Graphics.TOP | Graphics.LEFT);
									// restores hit points
									if (action == 21) {
										if (animFrame == 1) {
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
						g.drawImage(partyImage, 12, 115, Graphics.TOP | Graphics.LEFT);
						// Elemental actions play over two steps: step 5 draws the effect at -30
						// (its second 40-pixel frame) and step 6 at 10 (its first). Action 4 hits
						// regardless of target.
						if ((action != 3 && action != 6 && action != 7 || actionStep != 6 || target != 1) && (action != 4 || actionStep != 6)) {
							if ((action == 3 || action == 6 || action == 7) && actionStep == 5 && target == 1 || action == 4 && actionStep == 5) {
								g.setClip(10, 125, 40, 50);
								g.drawImage(effectImages[action - 1], -30, 125, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							g.setClip(10, 125, 40, 50);
							g.drawImage(effectImages[action - 1], 10, 125, Graphics.TOP | Graphics.LEFT);
						}
						// Three sparks are scattered inside the sprite box each frame, offset
						// 1..25 across and 1..38 down.
						if (action == 20 && actionStep > 0 && target == 1 || action == 17 && actionStep >= 0 && actionStep <= 5 && target == 1) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 25) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 38) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(12 + sparkX, 115 + sparkY, 13, 16);
								g.drawImage(effectImages[0], 12 + sparkX - sparkFrame * -13, 115 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 15 && actionStep <= 4 && actionStep >= 1 && target == 1 || action == 16 && actionStep <= 4 && actionStep >= 1) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 25) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 38) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(12 + sparkX, 115 + sparkY, 13, 16);
								g.drawImage(effectImages[4], 12 + sparkX - sparkFrame * -13, 115 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					g.setClip(12, 115, 40, 60);
					g.drawImage(partyImage, -68, 115, Graphics.TOP | Graphics.LEFT);
					// Step 4 shows the third effect frame (drawn 80 pixels left) before steps 5
					// and 6 finish it on the standing frame.
					if ((action == 3 || action == 6 || action == 7 || action == 4) && actionStep == 4) {
						g.setClip(10, 125, 40, 50);
						g.drawImage(effectImages[action - 1], -70, 125, Graphics.TOP | Graphics.LEFT);
					}
					// Bubble position alternates by 2 pixels on tick parity, which makes the
					// number shake.
					if (action == 1 || action == 2 || (action == 3 || action == 6 || action == 7 || action == 4) && actionStep == 3) {
						if (frameCounter % 2 < 1) {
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
				g.drawImage(partyImage, -28, 115, Graphics.TOP | Graphics.LEFT);
			}

			//// Ling
			if ((action != 1 && action != 2 || actionStep != 2 && actionStep != 3 || attacker != 1)
					&& (action != 18 && action != 17 || actionStep > 6 || actionStep < 5 || attacker != 1)) {
				// Ling follows the same frame rules as Oitar, using target 2, getStat(11) and
				// partyFlags[1]. Her attack frame is for actions 17 and 18 instead of 13 to 16.
				if ((action != 1 && action != 2 || actionStep != 2 || target != 2)
						&& (action != 3 && action != 6 && action != 7 || actionStep > 4 || actionStep < 3 || target != 2)
						&& (action != 4 || actionStep > 4 || actionStep < 3 || getStat(11) == 0 && !partyFlags[1])) {
					if (getStat(11) == 0 && !partyFlags[1] && (actionStep == 0 || target != 2 || action == 21)
							&& (action != 3 && action != 6 && action != 7 || actionStep > 6 || actionStep < 5 || target != 2)
							&& (action != 4 || actionStep > 6 || actionStep < 5 || getStat(11) == 0)
							&& (action != 15 || actionStep > 4 || actionStep < 1 || getStat(11) == 0)) {
						g.setClip(50, 140, 40, 60);
						g.drawImage(partyImage, -70, 80, Graphics.TOP | Graphics.LEFT);
						// Ling is revived only by action 21 aimed at her, with the same full or
						// 20% rule driven by getStat(15).
						if (action == 21 && target == 2) {
							switch (actionStep) {
								case 1:
									g.setClip(50, 135, 40, 50);
									g.drawImage(effectImages[1], 50, 135, Graphics.TOP | Graphics.LEFT);
									if (animFrame == 1) {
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
						g.drawImage(partyImage, 50, 80, Graphics.TOP | Graphics.LEFT);
						// Same two-step effect as Oitar, but her clip is at x 50, so x 10 and 50
						// select the second and first frame.
						if ((action != 3 && action != 6 && action != 7 || actionStep != 6 || target != 2) && (action != 4 || actionStep != 6)) {
							if ((action == 3 || action == 6 || action == 7) && actionStep == 5 && target == 2 || action == 4 && actionStep == 5) {
								g.setClip(50, 135, 40, 50);
								g.drawImage(effectImages[action - 1], 10, 135, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							g.setClip(50, 135, 40, 50);
							g.drawImage(effectImages[action - 1], 50, 135, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 20 && actionStep > 0 && target == 2 || action == 17 && actionStep >= 0 && actionStep <= 5 && target == 2) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 25) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 38) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(50 + sparkX, 140 + sparkY, 13, 16);
								g.drawImage(effectImages[0], 50 + sparkX - sparkFrame * -13, 140 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 15 && actionStep <= 4 && actionStep >= 1 && target == 2) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 25) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 38) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(50 + sparkX, 140 + sparkY, 13, 16);
								g.drawImage(effectImages[4], 50 + sparkX - sparkFrame * -13, 140 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else {
					// Hit frame is one 40-pixel step left of her standing frame at 10, on the
					// lower row.
					g.setClip(50, 140, 40, 60);
					g.drawImage(partyImage, -30, 80, Graphics.TOP | Graphics.LEFT);
					if ((action == 3 || action == 6 || action == 7 || action == 4) && actionStep == 4) {
						g.setClip(50, 135, 40, 50);
						g.drawImage(effectImages[action - 1], -30, 135, Graphics.TOP | Graphics.LEFT);
					}
					if (action == 1 || action == 2 || (action == 3 || action == 6 || action == 7 || action == 4) && actionStep == 3) {
						if (frameCounter % 2 < 1) {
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
				g.drawImage(partyImage, 10, 80, Graphics.TOP | Graphics.LEFT);
			}

			//// first enemy
			if ((action != 1 && action != 2 || actionStep != 2 && actionStep != 3 || attacker != 2)
					&& (action < 3 || action > 7 || actionStep > 6 || actionStep < 4 || attacker != 2)) {
				// Each enemy has three poses. The attack pose shifts left by enemyFrameWidth when the
				// enemy swings with 1 or 2 at steps 2 and 3, or with 3 to 7 at steps 4 to 6. The
				// hit pose shifts left by twice that when struck. Otherwise it stands, and is
				// drawn only while up, flagged or part of the current animation.
				if ((action != 1 && action != 2 || actionStep != 2 || target != 3)
						&& (action != 14 || actionStep > 4 || actionStep < 3 || enemySlots[1] == 0 && !enemyFlags[0])
						&& (action != 13 && action != 16 || actionStep > 4 || actionStep < 3 || target != 3)) {
					if (enemySlots[1] != 0 || enemyFlags[0] || actionStep != 0 && target == 3 || (action == 5 || action == 6) && actionStep > 0 && enemySlots[1] != 0
							|| action == 14 && actionStep <= 6 && actionStep >= 5 && (enemySlots[1] != 0 || enemyFlags[0])
							|| (action == 13 || action == 16) && actionStep <= 6 && actionStep >= 5 && target == 3) {
						// enemyYOffset of the type adds a vertical offset to both the clip and
						// the image, so sprites of different heights sit on the same ground line.
						setSpriteClip(55, 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), enemyTable[enemySlots[0]][0]);
						g.drawImage(enemyImages[0], 55, 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && actionStep > 0 && actionStep <= 3) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(55 + sparkX, 15 + sparkY, 13, 16);
								g.drawImage(effectImages[0], 55 + sparkX - sparkFrame * -13, 15 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && actionStep > 0 && actionStep <= 6) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(55 + sparkX, 15 + sparkY, 13, 16);
								g.drawImage(effectImages[4], 55 + sparkX - sparkFrame * -13, 15 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						// Effects 13 and 16 hit only the target, while 14 hits every enemy. Index
						// action - 11 maps 13, 14 and 16 to 2, 3 and 5, and steps 4, 5 and 6 show
						// frames 2, 1 and 0.
						if (action == 14 && actionStep == 5 || (action == 13 || action == 16) && target == 3 && actionStep == 5) {
							g.setClip(60, 30, 40, 50);
							g.drawImage(effectImages[action - 11], 20, 30, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && actionStep == 6 || (action == 13 || action == 16) && target == 3 && actionStep == 6) {
							g.setClip(60, 30, 40, 50);
							g.drawImage(effectImages[action - 11], 60, 30, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(55, 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), enemyTable[enemySlots[0]][0]);
					g.drawImage(enemyImages[0], 55 - enemyFrameWidth(enemyTable[enemySlots[0]][0]) * 2, 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), Graphics.TOP | Graphics.LEFT);
					// Outside step 4 of actions 13, 14 and 16 the damage bubble is shown; at step
					// 4 the first effect frame is shown instead.
					if (action != 14 && action != 13 && action != 16 || actionStep != 4) {
						if (frameCounter % 2 < 1) {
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
				setSpriteClip(55, 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), enemyTable[enemySlots[0]][0]);
				g.drawImage(enemyImages[0], 55 - enemyFrameWidth(enemyTable[enemySlots[0]][0]), 15 + enemyYOffset(enemyTable[enemySlots[0]][0]), Graphics.TOP | Graphics.LEFT);
				// Action 5 also sparks on the enemy while it is in its attack pose.
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
						int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
						int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
						g.setClip(55 + sparkX, 15 + sparkY, 13, 16);
						g.drawImage(effectImages[4], 55 + sparkX - sparkFrame * -13, 15 + sparkY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// third enemy
			if ((action != 1 && action != 2 || actionStep != 2 && actionStep != 3 || attacker != 4)
					&& (action < 3 || action > 7 || actionStep > 6 || actionStep < 4 || attacker != 4)) {
				if ((action != 1 && action != 2 || actionStep != 2 || target != 5)
						&& (action != 14 || actionStep > 4 || actionStep < 3 || enemySlots[5] == 0 && !enemyFlags[2])
						&& (action != 13 && action != 16 || actionStep > 4 || actionStep < 3 || target != 5)) {
					if (enemySlots[5] != 0 || enemyFlags[2] || actionStep != 0 && target == 5 || (action == 5 || action == 6) && actionStep > 0 && enemySlots[5] != 0
							|| action == 14 && actionStep <= 6 && actionStep >= 5 && (enemySlots[5] != 0 || enemyFlags[2])
							|| action == 13 && actionStep <= 6 && actionStep >= 5 && target == 5) {
						setSpriteClip(90, 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), enemyTable[enemySlots[4]][0]);
						g.drawImage(enemyImages[2], 90, 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && actionStep > 0 && actionStep <= 3) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(90 + sparkX, 40 + sparkY, 13, 16);
								g.drawImage(effectImages[0], 90 + sparkX - sparkFrame * -13, 40 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && actionStep > 0 && actionStep <= 6) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(90 + sparkX, 40 + sparkY, 13, 16);
								g.drawImage(effectImages[4], 90 + sparkX - sparkFrame * -13, 40 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 14 && actionStep == 5 || (action == 13 || action == 16) && target == 5 && actionStep == 5) {
							g.setClip(95, 55, 40, 50);
							g.drawImage(effectImages[action - 11], 55, 55, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && actionStep == 6 || (action == 13 || action == 16) && target == 5 && actionStep == 6) {
							g.setClip(95, 55, 40, 50);
							g.drawImage(effectImages[action - 11], 95, 55, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(90, 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), enemyTable[enemySlots[4]][0]);
					g.drawImage(enemyImages[2], 90 - enemyFrameWidth(enemyTable[enemySlots[4]][0]) * 2, 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), Graphics.TOP | Graphics.LEFT);
					if (action != 14 && action != 13 && action != 16 || actionStep != 4) {
						// For party-wide action 14 this slot shows splitDamage1 rather than
						// damage; the first enemy always shows damage.
						if (action == 14) {
							if (frameCounter % 2 < 1) {
								g.setClip(95, 65, 34, 20);
								g.drawImage(bubbleImage, 95, 65 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage1, 112, 71, 2, 1);
							} else {
								g.setClip(93, 67, 34, 20);
								g.drawImage(bubbleImage, 93, 67 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage1, 110, 73, 2, 1);
							}
						} else if (frameCounter % 2 < 1) {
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
				setSpriteClip(90, 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), enemyTable[enemySlots[4]][0]);
				g.drawImage(enemyImages[2], 90 - enemyFrameWidth(enemyTable[enemySlots[4]][0]), 40 + enemyYOffset(enemyTable[enemySlots[4]][0]), Graphics.TOP | Graphics.LEFT);
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
						int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
						int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
						g.setClip(90 + sparkX, 40 + sparkY, 13, 16);
						g.drawImage(effectImages[4], 90 + sparkX - sparkFrame * -13, 40 + sparkY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// second enemy
			if ((action != 1 && action != 2 || actionStep != 2 && actionStep != 3 || attacker != 3)
					&& (action < 3 || action > 7 || actionStep > 6 || actionStep < 4 || attacker != 3)) {
				if ((action != 1 && action != 2 || actionStep != 2 || target != 4)
						&& (action != 14 || actionStep > 4 || actionStep < 3 || enemySlots[3] == 0 && !enemyFlags[1])
						&& (action != 13 && action != 16 || actionStep > 4 || actionStep < 3 || target != 4)) {
					if (enemySlots[3] != 0 || enemyFlags[1] || actionStep != 0 && target == 4 || (action == 5 || action == 6) && actionStep > 0 && enemySlots[3] != 0
							|| action == 14 && actionStep <= 6 && actionStep >= 5 && (enemySlots[3] != 0 || enemyFlags[1])
							|| action == 13 && actionStep <= 6 && actionStep >= 5 && target == 4) {
						setSpriteClip(120, 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), enemyTable[enemySlots[2]][0]);
						g.drawImage(enemyImages[1], 120, 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), Graphics.TOP | Graphics.LEFT);
						if (action == 6 && actionStep > 0 && actionStep <= 3) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(120 + sparkX, 65 + sparkY, 13, 16);
								g.drawImage(effectImages[0], 120 + sparkX - sparkFrame * -13, 65 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 5 && actionStep > 0 && actionStep <= 6) {
							for (int count = 0; count < 3; count++) {
								int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
								int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
								int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
								g.setClip(120 + sparkX, 65 + sparkY, 13, 16);
								g.drawImage(effectImages[4], 120 + sparkX - sparkFrame * -13, 65 + sparkY, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (action == 14 && actionStep == 5 || (action == 13 || action == 16) && target == 4 && actionStep == 5) {
							g.setClip(125, 80, 40, 50);
							g.drawImage(effectImages[action - 11], 85, 80, Graphics.TOP | Graphics.LEFT);
						}
						if (action == 14 && actionStep == 6 || (action == 13 || action == 16) && target == 4 && actionStep == 6) {
							g.setClip(125, 80, 40, 50);
							g.drawImage(effectImages[action - 11], 125, 80, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					setSpriteClip(120, 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), enemyTable[enemySlots[2]][0]);
					g.drawImage(enemyImages[1], 120 - enemyFrameWidth(enemyTable[enemySlots[2]][0]) * 2, 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), Graphics.TOP | Graphics.LEFT);
					if (action != 14 && action != 13 && action != 16 || actionStep != 4) {
						// For action 14 this slot shows splitDamage2.
						if (action == 14) {
							if (frameCounter % 2 < 1) {
								g.setClip(125, 90, 34, 20);
								g.drawImage(bubbleImage, 125, 90 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage2, 142, 96, 2, 1);
							} else {
								g.setClip(123, 92, 34, 20);
								g.drawImage(bubbleImage, 123, 92 + action % 2 * -20, Graphics.TOP | Graphics.LEFT);
								drawText(g, "" + splitDamage2, 140, 98, 2, 1);
							}
						} else if (frameCounter % 2 < 1) {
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
				setSpriteClip(120, 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), enemyTable[enemySlots[2]][0]);
				g.drawImage(enemyImages[1], 120 - enemyFrameWidth(enemyTable[enemySlots[2]][0]), 65 + enemyYOffset(enemyTable[enemySlots[2]][0]), Graphics.TOP | Graphics.LEFT);
				if (action == 5) {
					for (int count = 0; count < 3; count++) {
						int sparkX = Math.abs(sparkRandom.nextInt() % 35) + 1;
						int sparkY = Math.abs(sparkRandom.nextInt() % 54) + 1;
						int sparkFrame = Math.abs(sparkRandom.nextInt() % 3);
						g.setClip(120 + sparkX, 65 + sparkY, 13, 16);
						g.drawImage(effectImages[4], 120 + sparkX - sparkFrame * -13, 65 + sparkY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			//// target cursor, status panel and command menu
			if (actionStep == 0 && (turn == 0 || turn == 1)) {
				if (cursorSlot == 1) {
					// The cursor bobs 2 pixels, switching every 5 ticks; for spots 2 and 4 the
					// phases are reversed.
					if (frameCounter % 10 < 5) {
						g.setClip(73, 10, 9, 9);
						g.drawImage(cursorImage, 46, 10, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(73, 12, 9, 9);
						g.drawImage(cursorImage, 46, 12, Graphics.TOP | Graphics.LEFT);
					}
				} else if (cursorSlot == 3) {
					if (frameCounter % 10 < 5) {
						g.setClip(110, 33, 9, 9);
						g.drawImage(cursorImage, 83, 33, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(110, 35, 9, 9);
						g.drawImage(cursorImage, 83, 35, Graphics.TOP | Graphics.LEFT);
					}
				} else if (cursorSlot == 2) {
					if (frameCounter % 10 < 5) {
						g.setClip(140, 61, 9, 9);
						g.drawImage(cursorImage, 113, 61, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(140, 59, 9, 9);
						g.drawImage(cursorImage, 113, 59, Graphics.TOP | Graphics.LEFT);
					}
				} else if (cursorSlot == 4) {
					if (frameCounter % 10 < 5) {
						g.setClip(23, 105, 9, 9);
						g.drawImage(cursorImage, -4, 105, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(23, 103, 9, 9);
						g.drawImage(cursorImage, -4, 103, Graphics.TOP | Graphics.LEFT);
					}
				} else if (cursorSlot == 5) {
					if (frameCounter % 10 < 5) {
						g.setClip(62, 127, 9, 9);
						g.drawImage(cursorImage, 35, 127, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(62, 129, 9, 9);
						g.drawImage(cursorImage, 35, 129, Graphics.TOP | Graphics.LEFT);
					}
				}

				// 0 : Oitar, 1 : Ling
				int who;
				// Inside this block actionStep is 0, so the panel shows Ling exactly when
				// turn is 1 and attacker is not 0.
				if (attacker != 0 && (actionStep != 0 || turn != 0)) {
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
				if (attacker != 0 && (actionStep != 0 || turn != 0)) {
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
				if (actionStep == 0 && (turn == 0 || turn == 1)) {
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
			if (actionStep == 0) {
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
			if (inputMode >= 1 && inputMode <= 3) {
				g.setClip(0, 0, 176, 208);
				g.setColor(240, 240, 240);
				g.fillRect(30, 70, 116, 60);
				g.setColor(111, 96, 73);
				g.fillRect(31, 71, 114, 58);
				g.setColor(189, 169, 140);
				g.fillRect(32, 72, 112, 56);
				if (inputMode != 1 && inputMode != 3) {
					drawText(g, "Not Enough Mana", 88, 94, 2, 1);
				} else {
					drawText(g, "No One Need", 88, 89, 2, 1);
					drawText(g, "To be revive", 88, 102, 2, 1);
				}
			}
		}
	}

/*
 * Runs a fixed 176x208 full-screen canvas as a state machine keyed by a numeric screenId.
 * setScreen loads what a screen needs and then switches to it. The key handlers route input by the
 * current screenId, and drawScreen paints the framed layouts for the credit, menu, scrolling-text,
 * loading, high-score and dialog modes. Entering screen 11 starts one shared Timer that ticks
 * every 83 ms; each tick advances frameCounter and, unless tickPaused is set, updates and repaints the
 * main or battle screen. Most state is static and is touched by the timer thread, the event thread
 * and the short thread started in changeScreenDelayed.
 */


    /**
     * Current screen. The timer tick, the key handlers and drawScreen all branch on it, and
     * setScreen assigns it only after the new screen's loading has finished.
     */
    /**
     * Counts timer ticks and wraps to 0 at 9999. It drives the blinking (frameCounter % 10 < 5)
     * and the loading dots.
     */
    public int enemyTotal;
    /**
     * Countdown that the battle tick drains. Each battle stage waits for it to reach zero before
     * it advances.
     */
    private static final int MODE_HIGH_SCORE = 5;
    private static final int SCREEN_HIGH_SCORE = 50;
    private static final int SCREEN_INSTRUCTIONS = 60;
    private static final int SCREEN_STORY = 61;
    /**
     * Zero or negative pixel offset of the mode 3 text. -scrollOffset / rowHeight is the index of
     * the first visible line.
     */
    private static final int SCREEN_BATTLE = 91;
    /**
     * Number of text rows shown at once in mode 3.
     */
    public int visibleRows = 10;
    /**
     * While true, the timer tick stops after updating its counters, so no game update or repaint
     * runs while setScreen is loading.
     */
    public static final int SCREEN_TITLE = 11;
    private static final int SCREEN_MENU = 12;
    private static final int SCREEN_EXIT = 20;
    private static final int SCREEN_ABOUT = 21;
    public static final int SCREEN_MAP = 90;
    public static int roundIndex;

    // ------------------------------------------------------------------------
    // Screen rendering
    // ------------------------------------------------------------------------

    private void drawScreen(int layout) {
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

        if (layout == 1) {
            if (screenId == SCREEN_EXIT) {
                silenceChannels();
            }
            drawText(graphics, "Thanks for playing", 87, 74, 2, 1);
            drawText(graphics, "Ghost", 87, 88, 3, 1);
            drawText(graphics, "Hunter", 87, 104, 3, 1);
            drawText(graphics, "Powered by Brightfall", 88, 122, 2, 1);
            drawText(graphics, "www.brightfall.example", 88, 132, 2, 1);
            if (screenId == SCREEN_ABOUT) {
                drawText(graphics, "Back", 172, 195, 2, 2);
            }
            return;
        }

        if (layout == 2) {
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

        if (layout == 3) {
            if (screenId == SCREEN_INSTRUCTIONS) {
                drawText(graphics, "Instructions", 88, 30, 3, 1);
            } else {
                drawText(graphics, "Story Lines", 88, 30, 3, 1);
            }

            // Example: with scrollOffset -24 and rowHeight 12, the first index is 2 and visibleEnd
            // is 2 + 10 = 12, clamped to the number of lines.
            int visibleEnd = -scrollOffset / rowHeight + visibleRows;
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
            if (visibleRows - 1 - scrollOffset / rowHeight < dialogLines.length - 1) {
                graphics.setClip(84, 183, 9, 9);
                graphics.drawImage(cursorImage, 57, 183, Graphics.TOP | Graphics.LEFT);
            }

            if (screenId == SCREEN_INSTRUCTIONS) {
                drawText(graphics, "Back", 172, 195, 2, 2);
            } else {
                drawText(graphics, "Next", 4, 195, 2, 0);
            }
            return;
        }

        if (layout == 4) {
            String loading = "Loading ...";
            // frameCounter % 12 / 3 yields 0 to 3, so the text shows "Loading " plus 0 to 3 dots,
            // one cycle every 12 ticks. x comes from the full string's width, so the text does not
            // shift as the dots change.
            drawText(graphics, loading.substring(0, loading.length() - 3 + frameCounter % 12 / 3),
                    88 - textWidth(loading, 3) / 2, 104, 3, 0);
            return;
        }

        if (layout == MODE_HIGH_SCORE) {
            drawText(graphics, "High Score", 88, 30, 3, 1);
            // Times are stored in seconds and shown as h:m:s without zero padding. For example,
            // 3725 shows as 1:2:5.
            drawText(graphics, "Best Time : " + data.score[0] / 3600 + ":" + (data.score[0] / 60) % 60 + ":" + data.score[0] % 60,
                    88, 60, 2, 1);
            drawText(graphics, "Last Time : " + data.score[1] / 3600 + ":" + (data.score[1] / 60) % 60 + ":" + data.score[1] % 60,
                    88, 75, 2, 1);
            drawText(graphics, "Upload", 3, 195, 2, 0);
            drawText(graphics, "Back", 172, 195, 2, 2);
            return;
        }

        if (layout == 6) {
            if (loadPhase == 1) {
                infoText = "Loading ...";
            }
            // In phase 1 the text uses size 3 at y 104. Otherwise infoText uses size 2 and sits 30
            // pixels higher, above the header and body.
            drawText(graphics, infoText, 87, 104 - (loadPhase == 1 ? 0 : 30),
                    loadPhase == 1 ? 3 : 2, 1);

            if (loadPhase == 2) {
                // When uploadStep is 1, only the body is drawn, moved up 12 pixels. When it is 2, only
                // the header is drawn. Any other value draws both.
                if (uploadStep != 1) {
                    drawText(graphics, headerText, 87, 92, 3, 1);
                }
                if (uploadStep != 2) {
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
                                drawText(graphics, bodyText.substring(offset, spacePos), 87, 110 + lineY - (uploadStep == 1 ? 12 : 0), 2, 1);
                                offset = spacePos + 1;
                                lineY += 12;
                            } else {
                                drawText(graphics, bodyText.substring(offset), 87, 110 + lineY - (uploadStep == 1 ? 12 : 0), 2, 1);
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


	/**
	 * Battle side state read by the tick. Slots 1, 3 and 5 of enemySlots all being zero ends the
	 * battle.
	 */
    public int hpValue;
    public static int playerByte;

    /**
     * Clears tickPaused and parks screenId on 30, or 31 when the target is 90 or 91, so the tick only
     * repaints while images are released. A thread then sleeps 50 ms and calls setScreen(target)
     * off the event thread.
     */
    public final void changeScreenDelayed(final int screen) {
        silenceChannels();
        playEffect(1);
        tickPaused = false;
        screenId = 30;

        releaseImages();

        if (screen == SCREEN_MAP || screen == SCREEN_BATTLE) {
            screenId = 31;
        }
        (new Thread() {

            public int target;
            private final GameCanvas canvas;

            public final void run() {
                try {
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
     * Loading cases set tickPaused so the tick pauses. The common tail then clears tickPaused, publishes
     * screenId and forces a repaint. Because screenId changes last, drawing keeps using the
     * previous screen until loading completes.
     */
    public final void setScreen(int screen) {
        switch (screen) {
            case SCREEN_EXIT:
            case SCREEN_ABOUT:
            case SCREEN_HIGH_SCORE:
            case 51:
                tickPaused = true;
                break;

            case SCREEN_MENU:
                tickPaused = true;
                // The effect plays only when the menu is reached from a screen other than the
                // title.
                if (screenId != SCREEN_TITLE) {
                    playEffect(0);
                }
                data.loadStats();

                // When data.savedState[18] is zero the cursor starts on entry 1; otherwise it starts on
                // entry 0.
                if (data.savedState[18] == 0) {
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

            case SCREEN_INSTRUCTIONS:
            case SCREEN_STORY:
                tickPaused = true;
                loadDialog(screen);

                // Every entry to a text screen starts at the top of the text.
                scrollOffset = 0;
                try {
                    cursorImage = getImage(39633);
                } catch (Exception e) {
                }
                frameCounter = 0;
                break;

            case SCREEN_MAP:
                initLevel();
                break;

            case SCREEN_BATTLE:
                resetRound();

                silenceChannels();
                playEffect(8);
                break;

            case SCREEN_TITLE:
                tickPaused = true;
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

                            // Collects garbage every 50 ticks (about 4.15 s). playTime grows
                            // every 12 ticks (about 1 s).
                            if (frameCounter % 50 == 0) {
                                System.gc();
                            }

                            if (frameCounter % 12 == 0) {
                                playTime++;
                            }

                            // Counters still advance while a screen is loading; only the screen
                            // work is skipped.
                            if (canvas.tickPaused) {
                                return;
                            }

                            if (screenId == SCREEN_MAP) {
                                // Stores hero.posX and hero.posY in playerX and playerY, clears the
                                // flag and reloads screen 90 through the delayed change. The
                                // return skips hero.update for this tick.
                                if (chapterChanged) {
                                    playerX = hero.posX;
                                    playerY = hero.posY;
                                    chapterChanged = false;

                                    canvas.changeScreenDelayed(SCREEN_MAP);

                                    canvas.repaint();
                                    return;
                                }
                                hero.update();

                                canvas.repaint();
                                canvas.serviceRepaints();

                            } else if (screenId == SCREEN_BATTLE) {
                                // Rises by 5 per tick until it reaches at least 10: 0 becomes 5,
                                // then 10, then stops.
                                if (menuAnim < 10) {
                                    menuAnim += 5;
                                }

                                if (!battleOver) {
                                    if (oitarStats[0] == 0 && lingStats[0] == 0) {
                                        battleOver = true;
                                    } else {
                                        {
                                            // Actions 1 and 2 drain actionStep every 6 ticks,
                                            // and kinds 3 and up drain it every 3 ticks. Kind 0
                                            // never drains it here.
                                            if (action == 1 || action == 2) {
                                                if (frameCounter % 6 == 0 && canvas.actionStep > 0) {
                                                    canvas.actionStep--;
                                                }
                                            } else if (action >= 3) {
                                                if (frameCounter % 3 == 0 && canvas.actionStep > 0) {
                                                    canvas.actionStep--;
                                                }
                                            }

                                            // Every 6 ticks, once a stage above 1 has used up its
                                            // cost, the battle moves on. Stages 5 and 6 drop back
                                            // to 0 and 1; any other stage goes through
                                            // advanceState.
                                            if (frameCounter % 6 == 0) {
                                                if (canvas.turn > 1 && canvas.actionStep == 0) {
                                                    if (canvas.turn != 5 && canvas.turn != 6) {
                                                        canvas.advanceState();
                                                    } else if (canvas.turn == 5) {
                                                        canvas.turn = 0;
                                                    } else {
                                                        canvas.turn = 1;
                                                    }
                                                }
                                            }

                                            if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) {
                                                battleOver = true;
                                            }

                                            if (lingStats[0] == 0 && oitarStats[0] == 0) {
                                                battleOver = true;
                                            }
                                        }
                                    }
                                } else {
                                    // After the battle ends, the cost drains one per tick until it
                                    // is zero.
                                    if (canvas.actionStep > 0) {
                                        canvas.actionStep--;
                                    }
                                }

                                canvas.repaint();

                            } else if (screenId == 30 || screenId == 31) {
                                canvas.repaint();
                                canvas.serviceRepaints();

                            } else if (screenId == SCREEN_TITLE || screenId == SCREEN_MENU) {
                                canvas.repaint();
                            } else if (screenId == SCREEN_EXIT) {

                                // On the exit screen the tick sleeps 2 s on the timer thread,
                                // then stops and exits the midlet.
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception e) {
                                }

                                canvas.midlet.destroyApp(false);
                                canvas.midlet.checkExit();
                            }
                        }

                        {
                            canvas = GameCanvas.this;
                        }
                    }, 0L, 83L);
                }

                soundPlayer = new SoundPlayer();
                // The data object is replaced right away by one built from the gid and uid app
                // properties. If that fails, it is built from whatever gid was read and an empty
                // uid.
                data = new Score();
                String gidstr = "";
                try {
                    gidstr = midlet.getAppProperty("gid");
                    String uidstr = midlet.getAppProperty("uid");
                    data = new Score(gidstr, uidstr);
                } catch (Exception e) {
                    data = new Score(gidstr, "");
                }
                try {
                    backgroundImage = getImage(34016);

                    // This 2 s sleep runs on the calling thread before the splash is released.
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
                midlet.splash.img = null;
                midlet.splash = null;

                System.gc();
                midlet.display.setCurrent(midlet.game);
                break;

            default:
                break;
        }
        tickPaused = false;

        screenId = screen;
        repaint();
        serviceRepaints();
        System.gc();
    }

    public final void keyPressed(int keyCode) {
        // The -7 key returns from 50 or 21 to the menu, and from 51 to 50, where the worker
        // reference is also dropped. Text screens pass keys to the scroll handler.
        switch (screenId) {
            case SCREEN_HIGH_SCORE:
            case SCREEN_ABOUT:
                if (keyCode == -7) {
                    setScreen(SCREEN_MENU);
                } else if (keyCode == -6 && screenId == SCREEN_HIGH_SCORE) {
                    // Upload: step 3 with a user id, step 2 with a phone number, else step 1.
                    uploadStep = data.userId.length() > 0 ? 3 : data.phoneNumber.length() > 0 ? 2 : 1;
                    midlet.upload();
                }
                break;
            case 51:
                if (keyCode == -7) {
                    setScreen(SCREEN_HIGH_SCORE);
                    worker = null;
                }
                break;
            case SCREEN_INSTRUCTIONS:
            case SCREEN_STORY:
                onScrollKey(keyCode);
                break;

            case SCREEN_MAP:
                if (inputMode == 0) {
                    // On the main screen in input mode 0, onMapKey receives 3 for a press.
                    // keyRepeated passes 1 and keyReleased passes 2, so the second argument tells
                    // onMapKey which key event occurred.
                    onMapKey(keyCode, 3);

                } else if (inputMode == 1 || inputMode == 2) {
                    onGameKey(keyCode);
                }
                break;

            case SCREEN_BATTLE:
                onBattleKey(keyCode);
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
            case SCREEN_MAP:
                if (inputMode == 0) {
                    onMapKey(keyCode, 1);
                }
                break;

            case SCREEN_HIGH_SCORE:
            case SCREEN_ABOUT:
            case 51:
            case SCREEN_INSTRUCTIONS:
            case SCREEN_STORY:
            case SCREEN_BATTLE:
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
            case SCREEN_HIGH_SCORE:
            case SCREEN_ABOUT:
            case 51:
            case SCREEN_INSTRUCTIONS:
            case SCREEN_STORY:
            default:
                break;

            case SCREEN_MAP:
                if (inputMode == 0) {
                    onMapKey(keyCode, 2);
                }
                break;
        }
    }


/*
 * Turns battle key presses into actions: menu movement, choosing a target, basic and special
 * attacks, skills and items. Nothing is drawn or animated here. It only changes shared static
 * fields and instance fields for other code to act on, plus silenceChannels() and playEffect() for
 * sound. Once an action resolves, it sets actionStep to 4 or 8, which blocks further input, and
 * passes the turn by changing turn. turn 0 acts with getStat(7) and the oitarStats
 * pool, and turn 1 with getStat(17) and the lingStats pool. Target HP lives in enemySlots, and
 * the per-row value subtracted from each hit lives in enemyTable.
 */

/**
 * Only the key-input part of the canvas appears here. The battle state is split between static
 * fields, shared by every instance, and per-instance fields.
 */
    /**
     * Seeded from the clock, so hit rolls and menu-option-3 rolls differ between runs. Every roll
     * below has the form Math.abs(nextInt() % 10) + 1, which always gives 1 to 10.
     */
    /**
     * One flag per target slot (index 0 to 2). The code here only sets them to true, and only for
     * targets that still had HP when the all-targets skill (action 14) hit them.
     */
    /**
     * damage holds the damage of the latest hit for display. action and target
     * describe the resolved action and its subject. attacker records which turn acted.
     * oitarBlockTurns and lingBlockTurns are three-turn counters set by skill 15.
     */
    public static int stagedAttacker;
    /**
     * stagedSkill holds a staged skill code (13 to 17) between choosing the skill and confirming its
     * target; values of 2 or below allow cancelling. charmCount counts hits still to be halved.
     * splitDamage2 and splitDamage1 hold the second and third damages of the all-targets skill.
     */
    /**
     * cursorIndex is the top-menu row (0 to 3). cursorSlot is the focus: 0 for the menu, 1 to 3
     * for a target, 4 or 5 for one of the two resource sides. subMenu selects the submenu: 0
     * none, 1 skills, 2 items. characterId is 1 or 2 for whoever opened a submenu.
     */
    /**
     * Once true, onBattleKey ignores all keys. It is set when all three target HPs reach 0, or
     * by a winning menu-option-3 roll in battleType 2.
     */
    /**
     * Resource pool used while turn is 0. [0] is capped by getStat(5) and [1] by
     * getStat(6), and skills for characterId 1 cost points from [1]. When [0] is 0, cursorSlot 4
     * is skipped.
     */
    /**
     * Resource pool used while turn is 1. [0] is capped by getStat(15) and [1] by
     * getStat(16), and skills for characterId 2 cost [1]. Whether [3] exceeds 10 or 35 decides
     * which of its skills are offered.
     */
    /**
     * Stock per item index as returned by findHeldItemSlot. Indexes 0 to 6 are used on a resource
     * side, and 7 and 8 are used at once from the item list.
     */
    /**
     * Pairs per target slot s (1 to 3): [s*2-2] is a row index into enemyTable, and [s*2-1] is
     * that target's HP. A slot whose HP is 0 or below is skipped.
     */
    /**
     * Indexed as enemyTable[row][3]. Column 3 is subtracted from every damage value before the
     * minimum of 1 is applied.
     */


    /**
     * Handles one key code. Most branches end in an early return, so at most one action runs per
     * call. It reads the game action through getGameAction and also accepts the number keys 2, 4,
     * 5, 6 and 8 (key codes 50, 52, 53, 54, 56).
     */
    private void onBattleKey(int key) {
        // All three conditions must hold. menuAnim must have climbed back to 10, since
        // moving along the top menu resets it to 0. actionStep must be 0, since every resolved
        // action leaves it at 4 or 8.
        if (!battleOver && menuAnim >= 10 && actionStep == 0) {
            // Canvas game actions as used below: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Key -6
            // is accepted alongside FIRE, and key -7 acts as cancel.
            int gameAction = this.getGameAction(key);
            // subMenu 0 is the main battle menu and targeting, 1 the skill list, and 2 the item
            // list.
            if (subMenu == 0) {
                // Only turn 0 and 1 take input. At 2, 3 or 4, keys are ignored here until
                // turn is set back.
                if (turn == 0 || turn == 1) {
                    // Key -7 only leaves target selection, and only when no skill is staged. With
                    // stagedSkill at 13 or more, the skill's cost has already been paid and the target
                    // cannot be cancelled.
                    if (key == -7) {
                        // Slots 4 and 5 cannot be cancelled this way.
                        if (cursorSlot >= 1 && cursorSlot <= 3 && stagedSkill <= 2) {
                            cursorSlot = 0;
                            return;
                        }
                    } else if (gameAction != LEFT && key != KEY_NUM4) {
                        // RIGHT moves forward through the top menu, or steps the target focus
                        // through the order 1 → 3 → 2 → 1.
                        if (gameAction == RIGHT || key == KEY_NUM6) {
                            menuDirection = 1;
                            // Resetting menuAnim makes the top menu wait until it reaches 10
                            // again before it accepts another key.
                            if (cursorSlot == 0) {
                                menuAnim = 0;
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
                                } while (enemySlots[cursorSlot * 2 - 1] <= 0);

                                return;
                            }
                            // The focus toggles between sides 4 and 5 only when both [0] pools are
                            // nonzero; otherwise it stays put.
                            if ((cursorSlot == 4 || cursorSlot == 5) && lingStats[0] != 0 && oitarStats[0]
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
                        if (gameAction != FIRE && key != KEY_NUM5 && key != -6) {
                            return;
                        }
                        // FIRE on the top menu runs the option under cursorIndex.
                        if (cursorSlot == 0) {
                            // Option 0 starts targeting on the first living slot in order 1, 2, 3.
                            // If all three are at 0 HP, nothing changes.
                            if (this.cursorIndex == 0 && cursorSlot == 0) {
                                if (enemySlots[1] != 0) {
                                    cursorSlot = 1;
                                    return;
                                }
                                if (enemySlots[3] != 0) {
                                    cursorSlot = 2;
                                    return;
                                }
                                if (enemySlots[5] != 0) {
                                    cursorSlot = 3;
                                    return;
                                }
                                return;
                            }
                            // Option 1 opens the skill list. The dialog number depends on which
                            // turn is acting, and characterId keeps that actor for the
                            // submenu.
                            if (this.cursorIndex == 1) {
                                cursor = 0;
                                subMenu = 1;
                                characterId = turn + 1;
                                if (turn == 0) {
                                    loadDialog(1);
                                    return;
                                }
                                loadDialog(2);
                                return;
                            }
                            // Option 2 opens the item list. choiceCount is recalculated first so
                            // that the cursor wraps over the current number of entries.
                            if (this.cursorIndex == 2) {
                                choiceCount = countHeldItems();
                                cursor = 0;
                                loadDialog(3);
                                subMenu = 2;
                                characterId = turn + 1;
                                inputMode = 0;
                                return;
                            }
                            // Option 3 rolls 1 to 10. In battleType 2, a roll of 5 or less sets
                            // battleOver and leaves the turn unchanged; any other result passes
                            // the turn like a finished action.
                            if (this.cursorIndex == 3) {
                                cursor = Math.abs(this.random.nextInt() % 10) + 1;
                                if (cursor <= 5 && battleType == 2) {
                                    battleOver = true;
                                    return;
                                }
                                // Turn hand-off: turn 0 passes to 1 only while lingStats[0] is
                                // nonzero. Otherwise control goes to 2, or to 3 or 4 when slot 1
                                // is at 0 HP.
                                if (lingStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                if (lingStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                // The same hand-off block appears after every resolved action. If
                                // enemySlots[1] is 0, the stage becomes 3 when slot 2 is alive
                                // and 4 otherwise.
                                turn = 2;
                                cursorSlot = 0;
                                if (enemySlots[1] == 0) {
                                    if (enemySlots[3] != 0) {
                                        turn = 3;
                                        return;
                                    }
                                    turn = 4;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // FIRE on a target slot either resolves a staged skill (stagedSkill 13 or
                        // more) or performs a basic attack.
                        if (cursorSlot >= 1 && cursorSlot <= 3) {
                            // A staged skill is moved into action, and the actor saved in
                            // stagedAttacker into attacker. Both staging fields are then cleared,
                            // so a repeat press cannot fire it twice.
                            if (stagedSkill >= 13) {
                                // stagedAttacker held the turn at the moment the skill was
                                // staged.
                                attacker = stagedAttacker;
                                action = stagedSkill;
                                stagedAttacker = 0;
                                stagedSkill = 0;
                                int skillDamage;
                                // Skill 13 doubles getStat(7) before subtracting the row's column
                                // 3. Example: stat 20 and column 15 give 40 - 15 = 25.
                                if (action == 13) {
                                    skillDamage = getStat(7) * 2 - enemyTable[enemySlots[cursorSlot * 2
                                        - 2]][3];
                                    // While charmCount is nonzero, a hit is halved (integer
                                    // division) and uses up one charge. The halving happens before
                                    // the minimum is applied.
                                    if (this.charmCount != 0) {
                                        skillDamage /= 2;
                                        --this.charmCount;
                                    }

                                    // Each hit does at least 1 damage, even when column 3 is
                                    // larger than the attack value.
                                    if (skillDamage < 1) {
                                        skillDamage = 1;
                                    }

                                    // HP is clamped at 0 so that the slot-alive checks, which
                                    // compare with 0, stay valid.
                                    enemySlots[cursorSlot * 2 - 1] = enemySlots[cursorSlot * 2
                                        - 1] - skillDamage;
                                    if (enemySlots[cursorSlot * 2 - 1] < 0) {
                                        enemySlots[cursorSlot * 2 - 1] = 0;
                                    }
                                } else if (action == 16) {
                                    // Skill 16 hits for getStat(7) minus column 3 and adds the
                                    // same damage to oitarStats[0], capped at getStat(5).
                                    // Example: 18 - 6 = 12 damage raises oitarStats[0] from 90 to
                                    // 102, unless the cap is lower.
                                    skillDamage = getStat(7) - enemyTable[enemySlots[cursorSlot
                                        * 2 - 2]][3];
                                    if (this.charmCount != 0) {
                                        skillDamage /= 2;
                                        --this.charmCount;
                                    }

                                    if (skillDamage < 1) {
                                        skillDamage = 1;
                                    }

                                    enemySlots[cursorSlot * 2 - 1] = enemySlots[cursorSlot * 2
                                        - 1] - skillDamage;
                                    if (enemySlots[cursorSlot * 2 - 1] < 0) {
                                        enemySlots[cursorSlot * 2 - 1] = 0;
                                    }

                                    oitarStats[0] += skillDamage;
                                    if (oitarStats[0] > getStat(5)) {
                                        oitarStats[0] = getStat(5);
                                    }
                                } else {
                                    // Any other staged code here deals no damage but still takes
                                    // the turn.
                                    skillDamage = 0;
                                }

                                // target records the hit target as slot + 2, so it reads 3 to
                                // 5. Effect 5 is played for skills.
                                damage = skillDamage;
                                target = cursorSlot + 2;
                                // With actionStep at 8, input is blocked until it returns to 0.
                                actionStep = 8;
                                silenceChannels();
                                playEffect(5);
                                // The battle ends as soon as all three target HPs are 0. The turn
                                // hand-off below still runs.
                                if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5]
                                    == 0) {
                                    battleOver = true;
                                }

                                if (lingStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                turn = 2;
                                cursorSlot = 0;
                                if (enemySlots[1] == 0) {
                                    if (enemySlots[3] != 0) {
                                        turn = 3;
                                        return;
                                    }
                                    turn = 4;
                                    return;
                                }
                                return;
                            }
                            // Basic attack: a roll of 1 to 8 (80%) is a normal hit with action
                            // 1. A roll of 9 or 10 is a strong hit with action 2, adding half
                            // the stat again.
                            int calc;
                            if ((calc = Math.abs(this.random.nextInt() % 10) + 1) <= 8) {
                                // turn 0 uses getStat(7) and turn 1 uses
                                // getStat(17). Example: stat 20 against column 8 gives 12
                                // normally, or 20 + 10 - 8 = 22 on a strong hit.
                                if (turn == 0) {
                                    calc = getStat(7) - enemyTable[enemySlots[cursorSlot * 2
                                        - 2]][3];
                                } else {
                                    calc = getStat(17) - enemyTable[enemySlots[cursorSlot * 2 - 2]
                                        ][3];
                                }
                                action = 1;
                            } else {
                                if (turn == 0) {
                                    calc = getStat(7) + getStat(7) / 2 - enemyTable[enemySlots[cursorSlot
                                        * 2 - 2]][3];
                                } else {
                                    calc = getStat(17) + getStat(17) / 2
                                        - enemyTable[enemySlots[cursorSlot * 2 - 2]][3];
                                }
                                action = 2;
                            }

                            // Same halving rule as skills: one charmCount charge is used per hit.
                            if (this.charmCount != 0) {
                                calc /= 2;
                                --this.charmCount;
                            }

                            if (calc < 1) {
                                calc = 1;
                            }

                            enemySlots[cursorSlot * 2 - 1] = enemySlots[cursorSlot * 2 - 1]
                                - calc;
                            if (enemySlots[cursorSlot * 2 - 1] < 0) {
                                enemySlots[cursorSlot * 2 - 1] = 0;
                            }

                            if (enemySlots[1] == 0 && enemySlots[3] == 0 && enemySlots[5] == 0) {
                                battleOver = true;
                            }

                            // A basic attack sets actionStep to 4 instead of 8 and plays effect 3.
                            attacker = turn;
                            target = cursorSlot + 2;
                            actionStep = 4;
                            damage = calc;
                            silenceChannels();
                            playEffect(3);
                            if (lingStats[0] != 0 && turn == 0) {
                                turn = 1;
                                cursorSlot = 0;
                                return;
                            }
                            turn = 2;
                            cursorSlot = 0;
                            if (enemySlots[1] == 0) {
                                if (enemySlots[3] != 0) {
                                    turn = 3;
                                    return;
                                }
                                turn = 4;
                                return;
                            }
                            return;
                        }
                        // FIRE on side 4 or 5 resolves a staged skill (15 or 17) or else uses the
                        // item chosen in the item list.
                        if (stagedSkill >= 13) {
                            attacker = stagedAttacker;
                            action = stagedSkill;
                            stagedAttacker = 0;
                            stagedSkill = 0;
                            // Skill 15 starts a three-turn counter: A for side 4, B for side 5.
                            if (action == 15) {
                                if (cursorSlot == 4) {
                                    oitarBlockTurns = 3;
                                } else {
                                    lingBlockTurns = 3;
                                }
                            } else if (cursorSlot == 4) {
                                // Other codes (17 in practice) restore 20% of the side's cap to
                                // its [0] pool. Integer math rounds down, e.g. a cap of 250 gives
                                // 250 * 20 / 100 = 50, and the pool is then clamped to the cap.
                                oitarStats[0] += getStat(5) * 20 / 100;
                                if (oitarStats[0] > getStat(5)) {
                                    oitarStats[0] = getStat(5);
                                }
                            } else {
                                lingStats[0] += getStat(15) * 20 / 100;
                                if (lingStats[0] > getStat(15)) {
                                    lingStats[0] = getStat(15);
                                }
                            }

                            // target records the side as cursorSlot - 3, so it reads 1 for
                            // side 4 and 2 for side 5.
                            target = cursorSlot - 3;
                            actionStep = 8;
                            // The hand-off is done before the sound here, but the end state is the
                            // same as in the other branches.
                            if (lingStats[0] != 0 && turn == 0) {
                                turn = 1;
                                cursorSlot = 0;
                            } else {
                                turn = 2;
                                cursorSlot = 0;
                                if (enemySlots[1] == 0) {
                                    if (enemySlots[3] != 0) {
                                        turn = 3;
                                    } else {
                                        turn = 4;
                                    }
                                }
                            }

                            silenceChannels();
                            playEffect(5);
                            return;
                        }
                        // Item use: cursor still points into the item list, and findHeldItemSlot
                        // maps it to an itemCounts index.
                        boolean restoresHp = false;
                        int amount = 0;
                        int itemId = findHeldItemSlot(cursor);
                        // Indexes 0 to 5 add a fixed amount: 100, 500, 1000, then 100, 500, 1000
                        // again. Indexes 0 to 2 fill the side's [0] pool and 3 to 5 fill its [1]
                        // pool. Example: itemId 4 on side 4 adds 500 to oitarStats[1], capped at
                        // getStat(6).
                        if (itemId < 6) {
                            if (itemId == 0 || itemId == 3) {
                                amount = 100;
                            }
                            if (itemId == 1 || itemId == 4) {
                                amount = 500;
                            }
                            if (itemId == 2 || itemId == 5) {
                                amount = 1000;
                            }
                            // restoresHp only decides which pool gets the amount: true for 0 to 2
                            // ([0]) and false for 3 to 5 ([1]).
                            if (itemId > 2) {
                                restoresHp = false;
                            } else {
                                restoresHp = true;
                            }

                            // Side 4 writes to oitarStats with caps getStat(5) and getStat(6).
                            // Side 5 writes to lingStats with caps getStat(15) and getStat(16).
                            if (cursorSlot == 4) {
                                if (restoresHp) {
                                    oitarStats[0] += amount;
                                    if (oitarStats[0] > getStat(5)) {
                                        oitarStats[0] = getStat(5);
                                    }
                                } else {
                                    oitarStats[1] += amount;
                                    if (oitarStats[1] > getStat(6)) {
                                        oitarStats[1] = getStat(6);
                                    }
                                }
                            } else if (restoresHp) {
                                lingStats[0] += amount;
                                if (lingStats[0] > getStat(15)) {
                                    lingStats[0] = getStat(15);
                                }
                            } else {
                                lingStats[1] += amount;
                                if (lingStats[1] > getStat(16)) {
                                    lingStats[1] = getStat(16);
                                }
                            }

                            // The item's stock drops by one only after it has been applied. Any
                            // other index (7 or more) changes nothing but still takes the turn.
                            itemCounts[itemId]--;
                        } else if (itemId == 6) {
                            // Index 6 sets both pools of the chosen side to their caps.
                            if (cursorSlot == 4) {
                                oitarStats[0] = getStat(5);
                                oitarStats[1] = getStat(6);
                            } else {
                                lingStats[0] = getStat(15);
                                lingStats[1] = getStat(16);
                            }

                            itemCounts[itemId]--;
                        }

                        // choiceCount is recalculated after the stock change, so the list length
                        // stays current for the next time it is opened.
                        choiceCount = countHeldItems();
                        actionStep = 8;
                        action = 20;
                        // action 20 marks item use, and target is side 1 or 2. cursorSlot
                        // is cleared before the hand-off, which sets it again.
                        target = cursorSlot - 3;
                        cursorSlot = 0;
                        if (lingStats[0] != 0 && turn == 0) {
                            turn = 1;
                            cursorSlot = 0;
                        } else {
                            turn = 2;
                            cursorSlot = 0;
                            if (enemySlots[1] == 0) {
                                if (enemySlots[3] != 0) {
                                    turn = 3;
                                } else {
                                    turn = 4;
                                }
                            }
                        }

                        silenceChannels();
                        playEffect(5);
                        return;
                    } else {
                        // LEFT mirrors RIGHT. menuDirection becomes 0, the menu index moves back with
                        // a wrap from 0 to 3, and targets step 1 → 2 → 3 → 1.
                        menuDirection = 0;
                        if (cursorSlot == 0) {
                            menuAnim = 0;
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
                            } while (enemySlots[cursorSlot * 2 - 1] <= 0);

                            return;
                        }
                        // Side switching is the same in both directions, since there are only two
                        // sides.
                        if ((cursorSlot == 4 || cursorSlot == 5) && lingStats[0] != 0 && oitarStats[0]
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
                    // turn 2 to 4 ignores keys while no submenu is open.
                    return;
                }
            } else if (subMenu == 1) {
                // Skill list. inputMode 2 or 3 means a refusal message is showing, and any key
                // clears it (see the else at the end of this branch).
                if (inputMode != 2 && inputMode != 3) {
                    // Neither UP nor 2 here: DOWN, FIRE and cancel are handled inside, and UP is
                    // handled after this block.
                    if (gameAction != UP && key != KEY_NUM2) {
                        if (gameAction != DOWN && key != KEY_NUM8) {
                            if (gameAction != FIRE && key != KEY_NUM5 && key != -6) {
                                if (key == -7) {
                                    subMenu = 0;
                                    return;
                                }
                            } else if ((lingStats[3] <= 10 || characterId != 2) && (stage <= 4
                                || characterId != 1)) {
                                // Nothing happens when the acting character has no skills yet:
                                // characterId 1 needs stage above 4, and characterId 2 needs
                                // lingStats[3] above 10.
                                ;
                            } else {
                                // characterId 1 pays from oitarStats[1]: 70 for cursor 0, 100 for
                                // 1, 130 for 2 and 160 for 3. If the pool is short, inputMode
                                // becomes 2 and nothing is spent.
                                if (characterId == 1) {
                                    // Skill 0 stages code 13, saves the current turn in
                                    // stagedAttacker, and moves the focus to the first living target.
                                    // The cost is taken now, before a target is confirmed.
                                    if (cursor == 0) {
                                        if (oitarStats[1] >= 70) {
                                            stagedSkill = 13;
                                            stagedAttacker = turn;
                                            if (enemySlots[1] != 0) {
                                                cursorSlot = 1;
                                            } else if (enemySlots[3] != 0) {
                                                cursorSlot = 2;
                                            } else if (enemySlots[5] != 0) {
                                                cursorSlot = 3;
                                            }
                                            oitarStats[1] -= 70;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (cursor == 1) {
                                        // Skill 1 resolves at once against every slot below
                                        // enemyTotal, so no target selection is needed.
                                        if (oitarStats[1] >= 100) {
                                            int nextDmg = 0;

                                            // Slot i + 1 uses enemySlots[i*2] for the table row
                                            // and enemySlots[i*2+1] for HP. The damage is
                                            // getStat(7) or getStat(17) minus column 3, with a
                                            // minimum of 1.
                                            for (int i = 0; i < enemyTotal; ++i) {
                                                if (turn == 0) {
                                                    nextDmg = getStat(7) - enemyTable[enemySlots[(i
                                                        + 1) * 2 - 2]][3];
                                                } else {
                                                    nextDmg = getStat(17)
                                                        - enemyTable[enemySlots[(i + 1) * 2 - 2]][
                                                            3];
                                                }

                                                // charmCount halving is applied per target. With
                                                // charmCount 1, only the first target's damage is
                                                // halved.
                                                if (this.charmCount != 0) {
                                                    nextDmg /= 2;
                                                    --this.charmCount;
                                                }

                                                if (nextDmg < 1) {
                                                    nextDmg = 1;
                                                }

                                                // Targets already at 0 HP take no damage and are not
                                                // flagged in enemyFlags. Damage is still computed and
                                                // recorded for them.
                                                if (enemySlots[(i + 1) * 2 - 1] != 0) {
                                                    enemySlots[(i + 1) * 2
                                                        - 1] = enemySlots[(i + 1) * 2 - 1]
                                                        - nextDmg;
                                                    enemyFlags[i] = true;
                                                }

                                                if (enemySlots[(i + 1) * 2 - 1] < 0) {
                                                    enemySlots[(i + 1) * 2 - 1] = 0;
                                                }

                                                // The three damages are stored in damage, splitDamage2
                                                // and splitDamage1 so each target's number can be shown.
                                                // Example: damages 12, 7, 1 go to those fields in
                                                // that order.
                                                if (i == 0) {
                                                    damage = nextDmg;
                                                } else if (i == 1) {
                                                    splitDamage2 = nextDmg;
                                                } else {
                                                    splitDamage1 = nextDmg;
                                                }
                                            }

                                            // action 14 is the all-targets hit. Its cost is
                                            // subtracted after the turn hand-off, which does not
                                            // read oitarStats[1].
                                            action = 14;
                                            attacker = turn;
                                            actionStep = 8;
                                            silenceChannels();
                                            playEffect(3);
                                            if (lingStats[0] != 0 && turn == 0) {
                                                turn = 1;
                                                cursorSlot = 0;
                                            } else {
                                                turn = 2;
                                                cursorSlot = 0;
                                                if (enemySlots[1] == 0) {
                                                    if (enemySlots[3] != 0) {
                                                        turn = 3;
                                                    } else {
                                                        turn = 4;
                                                    }
                                                }
                                            }

                                            oitarStats[1] -= 100;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (cursor == 2) {
                                        // Skill 2 stages code 15 (the three-turn counter) and
                                        // focuses side 4, or side 5 when oitarStats[0] is 0.
                                        if (oitarStats[1] >= 130) {
                                            stagedSkill = 15;
                                            stagedAttacker = turn;
                                            if (oitarStats[0] != 0) {
                                                cursorSlot = 4;
                                            } else {
                                                cursorSlot = 5;
                                            }
                                            oitarStats[1] -= 130;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (oitarStats[1] >= 160) {
                                        // The last entry (cursor 3) stages code 16, the draining
                                        // hit, on the first living target for 160 points.
                                        stagedSkill = 16;
                                        stagedAttacker = turn;
                                        if (enemySlots[1] != 0) {
                                            cursorSlot = 1;
                                        } else if (enemySlots[3] != 0) {
                                            cursorSlot = 2;
                                        } else if (enemySlots[5] != 0) {
                                            cursorSlot = 3;
                                        }
                                        oitarStats[1] -= 160;
                                    } else {
                                        inputMode = 2;
                                    }

                                    // The submenu closes unless a refusal message is pending.
                                    // Closing it hands input back to targeting or to the next
                                    // turn.
                                    if (inputMode != 2) {
                                        subMenu = 0;
                                    }
                                } else {
                                    // characterId 2 pays from lingStats[1]: 150 for cursor 0 and 1000
                                    // for cursor 1.
                                    if (cursor == 0) {
                                        // Skill 0 stages code 17, the 20% refill, on side 4 or 5.
                                        if (lingStats[1] >= 150) {
                                            stagedSkill = 17;
                                            stagedAttacker = turn;
                                            if (oitarStats[0] != 0) {
                                                cursorSlot = 4;
                                            } else {
                                                cursorSlot = 5;
                                            }
                                            lingStats[1] -= 150;
                                        } else {
                                            inputMode = 2;
                                        }
                                    } else if (lingStats[1] >= 1000 && oitarStats[0] == 0) {
                                        // Skill 1 needs 1000 points and oitarStats[0] at 0, and
                                        // resolves at once as action 18 with no target.
                                        action = 18;
                                        attacker = turn;
                                        actionStep = 8;
                                        if (lingStats[0] != 0 && turn == 0) {
                                            turn = 1;
                                            cursorSlot = 0;
                                        } else {
                                            turn = 2;
                                            cursorSlot = 0;
                                            if (enemySlots[1] == 0) {
                                                if (enemySlots[3] != 0) {
                                                    turn = 3;
                                                } else {
                                                    turn = 4;
                                                }
                                            }
                                        }

                                        lingStats[1] -= 1000;
                                        silenceChannels();
                                        playEffect(5);
                                    } else if (oitarStats[0] != 0) {
                                        // If points are enough but oitarStats[0] is nonzero,
                                        // inputMode 3 shows a different refusal than a lack of
                                        // points (inputMode 2).
                                        inputMode = 3;
                                    } else {
                                        inputMode = 2;
                                    }

                                    // Both refusal modes keep the list open until the next key
                                    // clears them.
                                    if (inputMode != 2 && inputMode != 3) {
                                        subMenu = 0;
                                    }
                                }
                            }

                            return;
                        }
                        // DOWN does nothing when the character has no skills (same condition as
                        // for FIRE).
                        if ((lingStats[3] <= 10 || characterId != 2) && (stage <= 4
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

                        // characterId 2 has one entry until lingStats[3] exceeds 35, then two. The
                        // increment only runs in the second case, because || skips it.
                        if (lingStats[3] <= 35 || ++cursor <= 1) {

                        } else {
                            cursor = 0;
                        }

                        return;
                    }

                    // UP moves back, and when it goes below 0 it wraps to the highest entry
                    // unlocked for the character, using the same stage and lingStats[3] limits as
                    // DOWN.
                    if ((lingStats[3] > 10 && characterId == 2 || stage > 4 && characterId == 1)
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
                        if (lingStats[3] > 35) {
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
            } else if (subMenu == 2) {
                // Item list. inputMode 1 marks a refused item, and the next key only clears it.
                if (inputMode == 1) {
                    inputMode = 0;
                    return;
                }
                // UP and DOWN wrap over choiceCount entries. These keys then fall through the
                // checks below to a return.
                if (gameAction == UP || key == KEY_NUM2) {
                    --cursor;
                    if (cursor < 0) {
                        cursor = choiceCount - 1;
                    }
                } else if (gameAction == DOWN || key == KEY_NUM8) {
                    ++cursor;
                    if (cursor > choiceCount - 1) {
                        cursor = 0;
                    }
                }

                // LEFT and RIGHT jump between columns (see the else-if branches at the end). FIRE
                // and -6 use the item, and -7 closes the list.
                if (gameAction != LEFT && key != KEY_NUM4) {
                    if (gameAction != RIGHT && key != KEY_NUM6) {
                        if (gameAction == FIRE || key == KEY_NUM5 || key == -6) {
                            // An empty list (choiceCount 0) makes FIRE do nothing.
                            if (choiceCount > 0) {
                                int itemId;
                                // Items other than 7 and 8 need a side. The list closes and the
                                // focus goes to side 4, or 5 when oitarStats[0] is 0, and the use
                                // is finished by FIRE on that side.
                                if ((itemId = findHeldItemSlot(cursor)) != 7 && itemId != 8) {
                                    if (oitarStats[0] != 0) {
                                        cursorSlot = 4;
                                    } else {
                                        cursorSlot = 5;
                                    }

                                    subMenu = 0;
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
                                subMenu = 0;
                                actionStep = 8;
                                action = 21;
                                // target is 1 when getStat(1) is 0 and 2 otherwise. animFrame
                                // is 1 for item 7 and 2 for item 8.
                                if (getStat(1) == 0) {
                                    target = 1;
                                } else {
                                    target = 2;
                                }
                                if (itemId == 7) {
                                    animFrame = 1;
                                } else {
                                    animFrame = 2;
                                }
                                // Using items 7 or 8 does not play a sound here, unlike the other
                                // item path.
                                if (lingStats[0] != 0 && turn == 0) {
                                    turn = 1;
                                    cursorSlot = 0;
                                    return;
                                }
                                turn = 2;
                                cursorSlot = 0;
                                if (enemySlots[1] == 0) {
                                    if (enemySlots[3] != 0) {
                                        turn = 3;
                                        return;
                                    }
                                    turn = 4;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        // Any key other than FIRE, -6 or -7 just returns.
                        if (key == -7) {
                            subMenu = 0;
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

/*
 * Turns key events into game actions on a full-screen Nokia canvas whose game state sits mostly in
 * static fields shared with the rest of the program. onMapKey reads paused, dialogVisible and
 * dialogHasChoices to choose what a key means. The soft keys change input mode or close dialogs,
 * and the fire key either jumps between linked points in chapter 5 or resolves the current
 * encounter. The direction keys move the hero. Every branch that changes state ends with repaint()
 * and then serviceRepaints(), so the screen is redrawn before the handler returns.
 */


   /**
    * Ten bytes, filled from fixed cells of tileMap.tiles when an encounter is resolved in
    * chapter 7; the length must match those ten copies.
    */
   /**
    * Any negative value makes onMapKey ignore every key, as paused does.
    */
   public static boolean paused;
   /**
    * Together with dialogVisible, decides what the left soft key does: neither flag set switches
    * input mode, choices set runs the name-based branch, and battle alone with no choices resolves
    * the encounter.
    */
   /**
    * These four arrays are handed unchanged to Score.saveStats together with gold and
    * playTime.
    */
   public static int[] levelFlags;
   /**
    * Step for direction events whose type is not 1; repeatMoveSpeed is the step for type 1, so by
    * default a type 1 event moves twice as far.
    */
   public int moveSpeed = 4;
   public int state;
   public int index;

   /**
    * Only type 3 triggers menu, dialog, jump and encounter actions. Type 1 moves by repeatMoveSpeed, and
    * other types move by moveSpeed.
    */
   private void onMapKey(int key, int type) {

      if (paused || frameCounter < 0) {

         return;
      }
      // MIDP game actions let navigation keys and the number keys 4, 6, 2, 8 and 5 act alike: 2 is
      // LEFT, 5 RIGHT, 1 UP, 6 DOWN, 8 FIRE.
      final int gameAction = getGameAction(key);
      // Captured before any change, so the movement code can test the hero's previous direction.
      final int oldDirection = hero.direction;

      if (type == 3) {

         // Key -6 is the Nokia left soft key.
         if (key == -6 && !dialogHasChoices && !dialogVisible) {

            inputMode = 1;
            animFrame = 0;
            menuCursor = 0;

            repaint();

            serviceRepaints();

         } else if (key == -7 && (!dialogVisible || dialogHasChoices)) {

            // The right soft key (-7) works outside battle, or in battle only while choices are
            // shown. It clears both flags, sets redrawAllTiles and resets repaintCount to 2.
            dialogHasChoices = false;
            dialogVisible = false;
            redrawAllTiles = true;
            repaintCount = 2;

            repaint();

            serviceRepaints();

         } else if (key == -6 && dialogHasChoices) {

            // The first dialog line picks the follow-up. The first two names switch to inputMode 2
            // with nine choices and animFrame 20. The next four behave like the plain soft-key
            // case, and any other line does nothing here.
            if (dialogLines[0] == "Bastian" || dialogLines[0] == "Thaddeus") {

               menuCursor = 0;
               cursor = 0;

               choiceCount = 9;
               animFrame = 20;
               inputMode = 2;

               tickPaused = true;

               repaint();

               serviceRepaints();

            } else if (dialogLines[0] == "Marisol"
                  || dialogLines[0] == "Fenwick"
                  || dialogLines[0] == "Everett"
                  || dialogLines[0] == "Cedric") {

               inputMode = 1;
               animFrame = 0;
               menuCursor = 0;

               tickPaused = true;

               repaint();

               serviceRepaints();

            }

         }

         // Key 53 is the number 5 key, treated like FIRE.
         if (key == KEY_NUM5 || gameAction == FIRE) {

            // Only outside battle; in battle the same keys go to the encounter block below.
            if (!dialogVisible && chapter == 5) {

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
               // repaintCount and repaints.
               redrawAllTiles = true;
               repaintCount = 2;

               repaint();

               serviceRepaints();
            }
         }
      }

      // keyfire

      if (  (key == -6
            || gameAction == FIRE
            || key == KEY_NUM5)
            && !dialogHasChoices
            && dialogVisible) {

         // Events that are not type 3 skip the encounter logic but still reach the shared reset
         // and the early return below.
         if (type == 3) {

            // These names start a fight in battleType 1, saving the hero's position in playerX and
            // playerY and setting returningFromBattle before changeScreenDelayed(91).
            if (dialogLines[0] == "Skeleton King"
                  || dialogLines[0] == "WereWolf"
                  || dialogLines[0] == "Gargoyle"
                  || dialogLines[0] == "Dracula Queen"
                  || dialogLines[0] == "Dracula") {

               battleType = 1;
               playerX = hero.posX;
               playerY = hero.posY;
               returningFromBattle = true;

               if (chapter == 7) {

                  // Copies tiles[23][24] into codes[0] through tiles[5][27] into codes[9]; the
                  // next branch repeats this copy, so both must change together.
                  codes[0] = tileMap.tiles[23][24];
                  codes[1] = tileMap.tiles[26][26];
                  codes[2] = tileMap.tiles[20][18];
                  codes[3] = tileMap.tiles[12][19];
                  codes[4] = tileMap.tiles[23][28];
                  codes[5] = tileMap.tiles[17][15];
                  codes[6] = tileMap.tiles[12][11];
                  codes[7] = tileMap.tiles[13][4];
                  codes[8] = tileMap.tiles[12][15];
                  codes[9] = tileMap.tiles[5][27];
               }

               changeScreenDelayed(SCREEN_BATTLE);

            } else if (dialogLines[0] == "  "
                  || dialogLines[0] == "Skeleton"
                  || dialogLines[0] == "Gargoyle Stone") {

               // The first of these three literals selects battleType 4, the other two battleType 3; otherwise
               // this matches the branch above.
               if (dialogLines[0] == "  ") {

                  battleType = 4;

               } else {

                  battleType = 3;
               }

               playerX = hero.posX;
               playerY = hero.posY;
               returningFromBattle = true;

               if (chapter == 7) {

                  codes[0] = tileMap.tiles[23][24];
                  codes[1] = tileMap.tiles[26][26];
                  codes[2] = tileMap.tiles[20][18];
                  codes[3] = tileMap.tiles[12][19];
                  codes[4] = tileMap.tiles[23][28];
                  codes[5] = tileMap.tiles[17][15];
                  codes[6] = tileMap.tiles[12][11];
                  codes[7] = tileMap.tiles[13][4];
                  codes[8] = tileMap.tiles[12][15];
                  codes[9] = tileMap.tiles[5][27];
               }

               changeScreenDelayed(SCREEN_BATTLE);

            } else if (dialogLines[0] == "Ambrose") {

               // Acts only at stage 28, advancing to 29 and clearing tile [5][1], so later presses
               // do nothing.
               if (stage == 28) {

                  stage = stage + 1;
                  tileMap.tiles[5][1] = 0;
               }

            } else if (dialogLines[0] == "     ") {

               // Stage is 31 only for the saveStats call, then becomes -1 before screen 90 is
               // requested.
               Score.deleteDatabase();
               GameCanvas.stage = 31;
               Score.saveStats(oitarStats,
                     lingStats,
                     itemCounts,
                     gold,
                     GameCanvas.stage,
                     GameCanvas.chapter,
                     levelFlags,
                     playTime);
               GameCanvas.stage = -1;

               changeScreenDelayed(SCREEN_MAP);
            }

            // Every type 3 press here ends the battle state, even when the first line matched no
            // name.
            dialogHasChoices = false;
            dialogVisible = false;

         }

         // The return stops the movement code from running for these keys.
         redrawAllTiles = true;
         repaintCount = 2;
         bannerTimer = 0;

         repaint();

         serviceRepaints();

         return;
      }

      if (    (   gameAction == LEFT
               || key == KEY_NUM4
               || gameAction == RIGHT
               || key == KEY_NUM6
               || gameAction == UP
               || key == KEY_NUM2
               || gameAction == DOWN
               || key == KEY_NUM8)
            && !dialogVisible) {

         hero.moved = type == 2;

         // The hero moves only when rollRandomBattle() returns 2; any other result leaves position and
         // direction unchanged.
         if (rollRandomBattle() == 2) {

            if (gameAction == LEFT || key == KEY_NUM4) {

               if (type == 1) {

                  // With the default steps, a type 1 left event calls hero.move(-8, 0) and any
                  // other type calls hero.move(-4, 0).
                  hero.move(-repeatMoveSpeed, 0);

               } else {

                  hero.move(-moveSpeed, 0);
               }

               // Each direction owns a pair of direction values: left 0 and 1, right 4 and 5, up
               // 2 and 3, down 6 and 7. The cursor is reset to the first value of the pair only
               // when the previous value lies outside it. For example, a previous value of 1
               // moving left stays 1, while 4 moving left becomes 0.
               if (oldDirection != 0 && oldDirection != 1) {

                  hero.direction = 0;
               }

            } else if (gameAction == RIGHT || key == KEY_NUM6) {

               if (type == 1) {

                  hero.move(repeatMoveSpeed, 0);

               } else {

                  hero.move(moveSpeed, 0);
               }

               if (oldDirection != 4 && oldDirection != 5) {

                  hero.direction = 4;
               }

            } else if (gameAction == UP || key == KEY_NUM2) {

               if (type == 1) {

                  hero.move(0, -repeatMoveSpeed);

               } else {

                  hero.move(0, -moveSpeed);
               }

               if (oldDirection != 2 && oldDirection != 3) {

                  hero.direction = 2;
               }

            } else if (gameAction == DOWN || key == KEY_NUM8) {

               if (type == 1) {

                  hero.move(0, repeatMoveSpeed);

               } else {

                  hero.move(0, moveSpeed);
               }

               if (oldDirection != 6 && oldDirection != 7) {

                  hero.direction = 6;
               }
            }

            // animDelay records the kind of step: 1 after a type 1 event, 2 after any other.
            if (type == 1) {

               hero.animDelay = 1;

            } else {

               hero.animDelay = 2;
            }
         }
      }
   }

/*
 * Turns phone key presses into state changes for a Nokia FullCanvas game: an in-game menu with
 * item use and paid restoring, a shop for buying and selling, a paged text screen and a title
 * menu. The static animFrame value is the state of whichever screen is open. Each key handler
 * reads that state, moves it to the next value, adjusts the shared static counters (gold,
 * oitarStats, lingStats, itemCounts) and calls repaint so the canvas redraws. inputMode selects which
 * half of onGameKey runs. getStat derives the maxima that item use and restoring are capped
 * against.
 */

    /**
     * Source of the posX and posY values that are copied into playerX and playerY when entry
     * 0 of the in-game menu is confirmed.
     */
    /**
     * Values of the first character. Elements 0 and 1 are current amounts raised by items and
     * capped by getStat(5) and getStat(6). Element 3 is the base of that character's derived
     * maxima in getStat.
     */
    /**
     * Values of the second character. Elements 0 and 1 are capped by getStat(15) and getStat(16).
     * Element 1 also pays 150 per restore on states 15 and 16. Element 3 is the base of the
     * derived maxima and gates the options on state 10.
     */
    /**
     * Pixel height of one text row. Each scroll step moves by visibleRows rows of this height.
     */
    /**
     * Vertical text offset in pixels. It starts at 0 and goes negative in steps of visibleRows *
     * rowHeight as the text pages down.
     */
    /**
     * State of the open screen. Every branch of the key handlers selects on this value.
     */
    /**
     * Passed unchanged to Score.saveStats together with the other counters.
     */
    /**
     * Count held per item slot. The menu uses slots 0 to 6, while the shop reaches up to
     * choiceCount - 1, and purchases keep a slot at 99 or fewer.
     */
    /**
     * Position in the current list. Its range depends on animFrame and wraps within choiceCount or
     * within the stage-dependent limits on state 10.
     */
    /**
     * Number of entries in the current list: 9 on the buying side of the shop, otherwise whatever
     * countHeldItems returns.
     */
    /**
     * Quantity picked on the shop quantity states 24 and 25. It returns to 0 whenever those states
     * are left.
     */
    /**
     * Rows per scroll page.
     */
    public int offset;
    /**
     * Selection on the in-game menu, where it wraps from 0 to 7, and on the title menu, where it
     * ranges over menuLabels.
     */
    /**
     * Prices as decimal strings, parsed with Integer.parseInt at every purchase or sale.
     */
    /**
     * Money moved by the shop. Sales cap it at 9999999.
     */
    /**
     * The value 1 sends keys to the in-game menu half of onGameKey and any other value to the shop
     * half. Closing either half sets it back to 0.
     */

    // Handles keys on the in-game menu (inputMode 1) and on the shop screens (any other mode).
    private void onGameKey(int keyCode) {
        // While paused is set or frameCounter is negative, keys are dropped, so no state
        // changes then.
        if (paused) {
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
                // inputMode goes back to 0, flags are cleared, redrawAllTiles is set and repaintCount
                // becomes 2. serviceRepaints then draws the result before the handler continues.
                inputMode = 0;
                dialogVisible = false;
                menuCursor = 0;
                dialogHasChoices = false;
                tickPaused = false;
                redrawAllTiles = true;
                repaintCount = 2;
                repaint();
                serviceRepaints();
            }
            // States 3, 11 and 12 are dismissed by any key back to state 0, and tickPaused is
            // set.
            if (!(animFrame != 3 && animFrame != 11 && animFrame != 12)) {
                animFrame = 0;
                tickPaused = true;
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
                    dialogVisible = false;
                    menuCursor = 0;
                    dialogHasChoices = false;
                    tickPaused = false;
                    redrawAllTiles = true;
                    repaintCount = 2;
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
            if (keyCode != -6 && actionCode != FIRE && keyCode != KEY_NUM5) {
                if (actionCode == UP || keyCode == KEY_NUM2) {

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
                    } else if (animFrame == 10 && (lingStats[3] > 10 && characterId == 2 || stage > 4 && characterId == 1)) {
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
                                if (lingStats[3] > 35) {
                                    cursor = 1;
                                } else {
                                    cursor = 0;
                                }
                            }
                        }
                    }
                    repaint();
                    return;
                } else if (actionCode == DOWN || keyCode == KEY_NUM8) {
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
                    } else if (animFrame == 10 && (lingStats[3] > 10 && characterId == 2 || stage > 4 && characterId == 1)) {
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
                            // The second character moves only when lingStats[3] exceeds 35, and then
                            // toggles between 0 and 1.
                            if (lingStats[3] > 35 && ++cursor > 1) {
                                cursor = 0;
                            }
                        }
                    }
                    repaint();
                    return;
                } else if (actionCode == LEFT || keyCode == KEY_NUM4) {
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
                } else if (actionCode == RIGHT || keyCode == KEY_NUM6) {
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
                // calls toggleSound and shows state 3. Entry 3 runs Score.deleteDatabase and
                // saveStats only when dialogHasChoices is set, showing state 11, and shows state
                // 12 otherwise. Entries 2 and 1 open the pairs at 5 and 7. Entry 0 moves to state
                // 4 with cursor 1 and paints at once.
                if (animFrame == 0) {
                    if (!(menuCursor == 7 || menuCursor == 5 || menuCursor == 4)) {
                        if (menuCursor == 6) {
                            animFrame = 3;
                            toggleSound();
                        } else if (menuCursor == 3) {
                            if (dialogHasChoices) {
                                Score.deleteDatabase();
                                Score.saveStats(oitarStats, lingStats, itemCounts, gold, stage, chapter, levelFlags, playTime);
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
                            playerX = hero.posX;
                            playerY = hero.posY;
                            animFrame = 4;
                            tickPaused = false;
                            cursor = 1;
                            repaint();
                            serviceRepaints();
                        }
                    } else {
                        animFrame = 2;
                    }
                } else if (animFrame == 1) {
                    if (menuCursor == 7) {
                        changeScreenDelayed(SCREEN_EXIT);
                    } else if (menuCursor == 4) {
                        data.loadStats();
                        if (data.savedState[18] == 0) {
                            stage = -2;
                        } else {
                            stage = -1;
                        }
                        changeScreenDelayed(SCREEN_MAP);
                        menuCursor = 0;
                    } else {
                        changeScreenDelayed(SCREEN_MENU);
                    }
                } else if (animFrame == 2) {
                    animFrame = 0;
                } else if (animFrame >= 5 && animFrame <= 8) {

                    // Within the pairs, 5 and 7 select characterId 1 and 6 and 8 select 2. States
                    // 5 and 6 then open the item list at state 9, sized by countHeldItems. States 7
                    // and 8 open state 10 with loadDialog of the character number.
                    if (!(animFrame == 5 || animFrame == 7)) {
                        characterId = 2;
                    } else {
                        characterId = 1;
                    }
                    if (!(animFrame == 5 || animFrame == 6)) {
                        subMenu = 1;
                        cursor = 0;
                        if (characterId == 1) {
                            loadDialog(1);
                        } else {
                            loadDialog(2);
                        }
                        animFrame = 10;
                    } else {
                        choiceCount = countHeldItems();
                        cursor = 0;
                        loadDialog(3);
                        subMenu = 2;
                        animFrame = 9;
                    }
                } else if (animFrame == 9 && choiceCount != 0) {
                    // The cursor position is turned into a slot by findHeldItemSlot. Slots 0 and 3
                    // give 100, slots 1 and 4 give 500, slots 2 and 5 give 1000, and slot 6 fills
                    // both values. Any slot above 6 only shows state 13.
                    int amount = 0;
                    int slot = findHeldItemSlot(cursor);
                    // slots 0-2 restore the first stat, 3-5 the second, 6 restores both
                    boolean restoresHp = true;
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
                            restoresHp = false;
                        }
                        // Each gain is capped at the maximum from getStat, and an item is used up
                        // only when the value was below that maximum. Example: with oitarStats[3]
                        // = 10 the cap getStat(5) is 130, so 100 plus slot 0's 100 stops at 130
                        // and itemCounts[0] drops by one. At 130 nothing is used.
                        if (characterId == 1) {
                            if (restoresHp) {
                                if (oitarStats[0] != getStat(5)) {
                                    oitarStats[0] = oitarStats[0] + amount;
                                    if (oitarStats[0] > getStat(5)) {
                                        oitarStats[0] = getStat(5);
                                    }
                                    itemCounts[slot]--;
                                    // An emptied slot puts the cursor back on the first entry
                                    // before choiceCount is recomputed below.
                                    if (itemCounts[slot] == 0) {
                                        cursor = 0;
                                    }
                                }
                            } else if (oitarStats[1] != getStat(6)) {
                                oitarStats[1] = oitarStats[1] + amount;
                                if (oitarStats[1] > getStat(6)) {
                                    oitarStats[1] = getStat(6);
                                }
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (restoresHp) {
                            if (lingStats[0] != getStat(15)) {
                                lingStats[0] = lingStats[0] + amount;
                                if (lingStats[0] > getStat(15)) {
                                    lingStats[0] = getStat(15);
                                }
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (lingStats[1] != getStat(16)) {
                            lingStats[1] = lingStats[1] + amount;
                            if (lingStats[1] > getStat(16)) {
                                lingStats[1] = getStat(16);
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
                            if (oitarStats[0] != getStat(5) || oitarStats[1] != getStat(6)) {
                                oitarStats[0] = getStat(5);
                                oitarStats[1] = getStat(6);
                                itemCounts[slot]--;
                                if (itemCounts[slot] == 0) {
                                    cursor = 0;
                                }
                            }
                        } else if (lingStats[0] != getStat(15) || lingStats[1] != getStat(16)) {
                            lingStats[0] = getStat(15);
                            lingStats[1] = getStat(16);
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
                    choiceCount = countHeldItems();
                } else if (animFrame == 10 && (lingStats[3] > 10 && characterId == 2 || stage > 4 && characterId == 1)) {
                    // On state 10, option 0 of the second character opens state 15 when lingStats[1]
                    // holds at least 150, and state 17 otherwise. Every other option goes to state
                    // 14.
                    if (characterId == 2 && cursor == 0) {
                        if (lingStats[1] >= 150) {
                            animFrame = 15;
                        } else {
                            animFrame = 17;
                        }
                    } else {
                        animFrame = 14;
                    }
                } else if (animFrame == 15 || animFrame == 16) {
                    // Confirming 15 or 16 adds 40 percent of a maximum, capped, and takes 150 from
                    // lingStats[1], but only if the value is below its maximum. Example: a getStat(5)
                    // of 130 adds 130 * 40 / 100 = 52. State 15 raises oitarStats[0] and state 16
                    // raises lingStats[0]; both return to state 10.
                    if (animFrame == 15) {
                        if (oitarStats[0] != getStat(5)) {
                            oitarStats[0] = oitarStats[0] + getStat(5) * 40 / 100;
                            if (oitarStats[0] > getStat(5)) {
                                oitarStats[0] = getStat(5);
                            }
                            lingStats[1] = lingStats[1] - 150;
                        }
                    } else if (lingStats[0] != getStat(15)) {
                        lingStats[0] = lingStats[0] + getStat(15) * 40 / 100;
                        if (lingStats[0] > getStat(15)) {
                            lingStats[0] = getStat(15);
                        }
                        lingStats[1] = lingStats[1] - 150;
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
                    dialogVisible = false;
                    menuCursor = 0;
                    dialogHasChoices = false;
                    tickPaused = false;
                    redrawAllTiles = true;
                    repaintCount = 2;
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
                        quantity = 0;
                    }
                    repaint();
                    return;
                }
                return;
            }
            // Left on 20 or 21 flips between them, because an even value steps up and an odd one
            // steps down. State 21 lists countHeldItems entries and state 20 lists all 9.
            if (actionCode == LEFT || keyCode == KEY_NUM4) {
                if (animFrame == 20 || animFrame == 21) {
                    if (animFrame % 2 == 0) {
                        ++animFrame;
                    } else {
                        --animFrame;
                    }
                    if (animFrame == 21) {
                        choiceCount = countHeldItems();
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
                    if (--quantity < 0) {
                        quantity = 0;
                    }
                    repaint();
                    return;
                }
            } else if (actionCode == RIGHT || keyCode == KEY_NUM6) {
                if (animFrame == 20 || animFrame == 21) {
                    if (animFrame % 2 == 0) {
                        ++animFrame;
                    } else {
                        --animFrame;
                    }
                    if (animFrame == 21) {
                        choiceCount = countHeldItems();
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
                    // findHeldItemSlot maps the cursor to. Buying indexes itemCounts and
                    // itemPrices by the cursor directly.
                    if (animFrame == 24) {
                        if (++quantity > 99 - itemCounts[cursor]) {
                            quantity = 99 - itemCounts[cursor];
                        }
                    } else if (++quantity > itemCounts[findHeldItemSlot(cursor)]) {
                        quantity = itemCounts[findHeldItemSlot(cursor)];
                    }
                    repaint();
                    return;
                }
            } else if (actionCode == UP || keyCode == KEY_NUM2) {
                if (animFrame == 22 || animFrame == 23) {
                    if (--cursor < 0) {
                        cursor = choiceCount - 1;
                    }
                    repaint();
                }
                return;
            } else if (actionCode == DOWN || keyCode == KEY_NUM8) {
                if (animFrame == 22 || animFrame == 23) {
                    if (++cursor > choiceCount - 1) {
                        cursor = 0;
                    }
                    repaint();
                }
                return;
            } else if (actionCode == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
                if (animFrame == 20) {
                    cursor = 0;
                    animFrame = 22;
                } else if (animFrame == 21) {
                    choiceCount = countHeldItems();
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
                    if (quantity == 0) {
                        animFrame = 26;
                        quantity = 0;
                    } else {
                        final int totalPrice;
                        // The cost is quantity times the parsed price, and gold must be strictly
                        // greater than it. Example: 3 at price 50 costs 150, so gold of 150 shows
                        // message 30, while gold of 151 leaves 1 and adds 3 to the slot.
                        totalPrice = quantity * Integer.parseInt(itemPrices[cursor]);
                        if (gold > totalPrice) {
                            gold -= totalPrice;
                            itemCounts[cursor] += quantity;
                            animFrame = 28;
                            quantity = 0;
                        } else {
                            animFrame = 30;
                            quantity = 0;
                        }
                    }
                } else if (animFrame == 25) {
                    // A quantity of 0 only shows message 27.
                    if (quantity == 0) {
                        animFrame = 27;
                        quantity = 0;
                    } else {
                        final int totalPrice;
                        // The price comes from the mapped slot, as in the quantity cap. Example: 3
                        // at price 75 totals 225, and after the integer division below gold rises
                        // by 112.
                        totalPrice = quantity * Integer.parseInt(itemPrices[findHeldItemSlot(cursor)]);
                        // items sell for half their price
                        gold += totalPrice / 2;
                        if (gold > 9999999) {
                            gold = 9999999;
                        }
                        // The slot loses the quantity sold, which the right-key cap kept within
                        // the count held.
                        itemCounts[findHeldItemSlot(cursor)] -= quantity;
                        animFrame = 29;
                        choiceCount = countHeldItems();
                        quantity = 0;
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
        if (keyCode == -6 && screenId == SCREEN_STORY) {
            changeScreenDelayed(SCREEN_MAP);
        } else if (keyCode == -7 && screenId == SCREEN_INSTRUCTIONS) {
            setScreen(SCREEN_MENU);
        } else {
            int actionCode;
            if ((actionCode = getGameAction(keyCode)) == 6 || keyCode == KEY_NUM8) {
                // Down moves one page while lines remain below the visible page. With 12-pixel
                // rows and 25 lines: offset 0 gives 10 < 25, so the offset becomes -120. Then 20 <
                // 25 gives -240. Then 30 is not below 25, so scrolling stops.
                if (visibleRows - scrollOffset / rowHeight < dialogLines.length) {
                    scrollOffset -= visibleRows * rowHeight;
                }
            } else if ((actionCode == UP || keyCode == KEY_NUM2) && scrollOffset < 0) {
                scrollOffset += visibleRows * rowHeight;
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
        int actionCode = getGameAction(keyCode);
        if (screenId == SCREEN_TITLE) {
            setScreen(SCREEN_MENU);
            return;
        }
        if (actionCode == LEFT || keyCode == KEY_NUM4 || actionCode == UP || keyCode == KEY_NUM2) {
            --menuCursor;
            // When data.savedState[18] is 0, entry 0 is skipped and the cursor wraps between 1 and the
            // last label. With 7 labels, up from 1 gives 6 and down from 6 gives 1.
            if (data.savedState[18] == 0) {
                if (menuCursor < 1) {
                    menuCursor = menuLabels.length - 1;
                }
            } else if (menuCursor < 0) {
                menuCursor = menuLabels.length - 1;
            }
        } else if (!(actionCode != RIGHT && keyCode != KEY_NUM6 && actionCode != DOWN && keyCode != KEY_NUM8)) {
            ++menuCursor;
            if (menuCursor > menuLabels.length - 1) {
                if (data.savedState[18] == 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
        } else if (actionCode == FIRE || keyCode == KEY_NUM5) {
            // Entry 0 sets stage -1 and entry 1 sets stage -2 before leaving, both resetting
            // menuCursor. Entry 2 calls toggleSound, and entries 3 to 5 open screens 60, 50 and
            // 21. Any later entry opens screen 20.
            if (menuCursor == 0) {
                stage = -1;
                changeScreenDelayed(SCREEN_MAP);
                menuCursor = 0;
            } else if (menuCursor == 1) {
                stage = -2;
                setScreen(SCREEN_STORY);
                menuCursor = 0;
            } else if (menuCursor == 2) {
                toggleSound();
            } else if (menuCursor == 3) {
                setScreen(SCREEN_INSTRUCTIONS);
            } else if (menuCursor == 4) {
                setScreen(SCREEN_HIGH_SCORE);
            } else if (menuCursor == 5) {
                setScreen(SCREEN_ABOUT);
            } else {
                setScreen(SCREEN_EXIT);
            }
        }
        repaint();
    }

    // Stats 1-9 belong to the first character, 11-19 to the second; the upper ones are derived from element 3.
    private static int getStat(int i) {
        // Current values come straight from the arrays, while the derived maxima grow with the
        // square of element 3. Example: oitarStats[3] = 5 gives 30 + 25 = 55 for stat 5, 10 + 25
        // / 2 = 22 for stat 6, and 10 + 5 * 4 * 5 = 110 for stat 9. Any other index, including 10,
        // returns 0.
        switch (i) {

            case 1:
                return oitarStats[0];

            case 2:
                return oitarStats[1];

            case 3:
                return oitarStats[2];

            case 4:
                return oitarStats[3];

            case 5:
                return 30 + oitarStats[3] * oitarStats[3];

            case 6:
                return 10 + oitarStats[3] * oitarStats[3] / 2;

            case 7:
                return 10 + oitarStats[3] * oitarStats[3] / 3;

            case 8:
                return 5 + oitarStats[3] * oitarStats[3] / 8;

            case 9:
                return 10 + (oitarStats[3] * (oitarStats[3] - 1) * 5);

            case 11:
                return lingStats[0];

            case 12:
                return lingStats[1];

            case 13:
                return lingStats[2];

            case 14:
                return lingStats[3];

            case 15:
                return 15 + lingStats[3] * lingStats[3] / 2;

            case 16:
                return 30 + lingStats[3] * lingStats[3];

            case 17:
                return 5 + lingStats[3] * lingStats[3] / 5;

            case 18:
                return 2 + lingStats[3] * lingStats[3] / 10;

            case 19:
                return 10 + (lingStats[3] * (lingStats[3] - 1) * 5);
        }
        return 0;
    }

    /**
     * Sets the clip of the shared graphics at x, y with a width and height chosen by enemyKind; for
     * example, enemyKind = 25 gives 46 by 62. An enemyKind with no case leaves the clip unchanged. graphics must
     * already be assigned.
     */
    private static void setSpriteClip(int x, int y, int enemyKind) {
        switch (enemyKind) {
            case 1:
            case 3:
                graphics.setClip(x, y, 48, 70);
                break;

            case 5:
            case 10:
            case 20:
            case 45:
            case 51:
                graphics.setClip(x, y, 47, 70);
                break;

            case 8:
            case 500:
                graphics.setClip(x, y, 49, 72);
                break;

            case 25:
                graphics.setClip(x, y, 46, 62);
                break;

            case 30:
            case 40:
            case 50:
            case 60:
            case 100:
                graphics.setClip(x, y, 50, 70);
                break;

            case 75:
            case 150:
                graphics.setClip(x, y, 37, 70);
                break;
        }
    }

    /**
     * Returns 10 for index 8 and 0 for every other index.
     */
    private static int enemyYOffset(int enemyKind) {
        switch (enemyKind) {
            case 8:
                return 10;
            default:
                return 0;
        }
    }




/*
 * A full-screen game canvas that also runs the score-upload exchange on a background thread and
 * keeps shared static game state. run builds a form-encoded body from the upload step, POSTs it to
 * the "url" application property, parses a reply of the form number, optionally followed by '|'
 * and text, writes the outcome into the three status strings and into data, waits, then either
 * starts the next step or calls setScreen(50). Every thread compares itself with worker at several
 * checkpoints and returns quietly once it has been replaced. The static members track the current
 * chapter and its exit transitions, roll a random event, and lazily load 38 images from one
 * resource.
 */



    /**
     * Status lines that run writes and then repaints: infoText carries the main message,
     * headerText the ranking, and bodyText either the server text after '|' or the "email"
     * application property after a failure.
     */
		
	/**
	 * Set by run on any failure. It decides how long run waits, whether the stored credentials are
	 * cleared, and whether step 2 goes on to step 3.
	 */
	/**
	 * The thread that currently owns the upload. Assigning another thread or null makes a running
	 * run return at its next checkpoint without touching the screen again.
	 */
	
	// Mode: 1. send ph
	//       2. send ph, pw
	//       3. send score, information
	/**
	 * Sent as "f" in step 3 and reset to 0 once a step-3 reply has been read.
	 */

	public void run()
	{
		infoText = "Connecting...";
        headerText = "";
        bodyText = "";
		repaint();
		
		failed = false;

		// Captured once so that the later checks can tell whether worker has been replaced since
		// this run began.
		Thread current = Thread.currentThread();
		String url = "";
		String content = "";
		try
		{
			url = midlet.getAppProperty("url");
			
			if (uploadStep == 1)
			{
				content = "pn=" + data.phoneNumber;
			}
			else if (uploadStep == 2)
			{
				content = "pn=" + data.phoneNumber + "&pw=" + data.password +
					"&gid=" + midlet.getAppProperty("gid");
			}
			else
			{
				// Any uploadStep other than 1 or 2 takes this branch; "pm" comes from the standard
				// platform system property.
				content = "pm=" + System.getProperty("microedition.platform") +
		            "&uid=" + data.userId +
					"&gid=" + midlet.getAppProperty("gid") +
		            "&vc=" + data.timeStamp +
		            "&sc=" + data.score[1] +
		            "&f=" + score;
			}
		}
		catch (Exception ex)
		{
			// Failed is set here, so the whole network block is skipped and no request is made.
			infoText = "Authentication Failed";
			try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
			
			repaint();
			failed = true;
		}
		if (!failed)
		{
			HttpConnection conn = null;
			OutputStream out = null;
			InputStream in = null;
			try
			{
				// If url is null or malformed, the exception reaches the outer catch and shows
				// "Connection error.".
				conn = (HttpConnection)Connector.open(url);
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		        conn.setRequestProperty("Content-Language", "en-US");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        
		        if (current != worker) return;
		        	        
		        try
		        {
		        	out = conn.openOutputStream();
		        	if (current != worker) return;
		        	
		        	if (content != null)
					{
						out.write(content.getBytes());
					}
		        }
		        catch (IOException exio)
		        {
		            // The finally block closes the output stream first, then this exception
		            // reaches the outer catch.
		            throw new IOException("Connection error.");
		        }
		        finally
		        {
		            try
		            {
		                if (out != null)
		                {
		                    out.close();
		                }
		            }
		            catch (IOException exe)
		            {
		            }
		            
		            // Cleared so that the outer finally does not close the stream a second time.
		            out = null;
		        }
		        
		        if (current != worker) return;
		        
		        // Any status other than 200 fails without reading the body.
		        int responseCode = conn.getResponseCode();
		        
		        if (responseCode != HttpConnection.HTTP_OK)
		        {
		        	infoText = "Connection error.";
					try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
		        	failed = true;
		        }
		        else
		        {
		        	infoText = "Retrieving data...";
					repaint();
			        in = conn.openInputStream();
			        
			        if (current != worker) return;
			        
			        if (in != null)
					{
						try
						{
							int ch;
				            StringBuffer buffer = new StringBuffer();
				            // Reads one byte at a time until end of stream and casts each byte to
				            // char, so only single-byte text comes through unchanged.
				            while ((ch = in.read()) != -1)
				            {
				                buffer.append((char)ch);
				            }
				            
				            if (uploadStep == 3) score = 0;
				            
				            int value;
				            String strValue = buffer.toString();
				            
				            try
				            {
								// For example, "12|abc" gives strValue "12" and bodyText "abc".
								// Without a '|', the whole body is parsed as the number and
								// bodyText stays empty, as set at the start of run.
								if ((value = strValue.indexOf('|')) != -1)
								{
									strValue = buffer.toString().substring(0, value);
									bodyText = buffer.toString().substring(value + 1);
								}
				            }
				            catch (Exception ex) { System.out.println("Data passing error!!!"); }
				            
				            // A non-numeric reply throws here and lands in the catch below as
				            // "Failed to retrive data.".
				            value = Integer.parseInt(strValue);
				            // Zero means the server rejected the request, so the stored phone
				            // number and password are wiped.
				            if (value == 0)
				            {
				            	data.phoneNumber = "";
								data.password = "";
								
								// The if/else chooses only between the two messages. The email
								// lookup and failed = true below run in both cases.
								if (uploadStep == 1)
								
				            	infoText = "Invalid phone number";
								
								else
									
									infoText = "Authentication Failed";
									
								try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
				            	failed = true;
				            }
				            else if (value > 100)
				            {
				            	infoText = "Your Ranking:";
				                headerText = "over 100";
				            }
				            else if (uploadStep == 1)
				            {
				            	infoText = "Successfully send";
				            	bodyText = "You will receive a password via SMS " +
				                	"shortly.  Once you get your " +
				                	"password, try uploading your " +
				                	"score again.";
				            }
				            else if (uploadStep == 2)
				            {
				                infoText = "Successfully verified";
				                headerText = "Please wait...";
				                // On successful verification, the text after '|' becomes the user
				                // id that step 3 sends as "uid".
				                data.userId = bodyText;
				            }
				            else if (uploadStep == 3)
				            {
				            	infoText = "Your Ranking:";				            	
				                headerText = strValue.toString();
				            }
				            
				            // Runs after every parsed reply, including 0. The second argument is 1
				            // only in step 3 with a nonzero value.
				            data.update(data.score[1], 
				                (uploadStep == 3 && value != 0) ? 1 : 0,
				            	data.userId, data.phoneNumber);
						}
						catch (Exception ex)
						{
							infoText = "Failed to retrive data.";
							try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
				            failed = true;
						}
						
						repaint();
					}
					else
					{
						infoText = "Connection error.";
						try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
					    failed = true;
					}
		        }
			}
			catch (Exception ex)
			{
				infoText = "Connection error.";
				try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
			    failed = true;
			}
			finally
			{
				try
				{
    	        	// Closes the connection and any streams still open, ignoring errors from each
    	        	// close.
    	        	if (conn != null)
					{
						conn.close();
					}
					if (in != null)
					{
						in.close();
					}
					if (out != null)
					{
						out.close();
					}
				}
				catch (Exception ex) { }
			}
			
			repaint();
		}
		
		if (current != worker) return;
		
		// A failure in steps 1 or 2 wipes and saves the credentials, so the next attempt starts
		// with none stored. A failure in step 3 keeps them.
		if (failed && uploadStep < 3)
		{
			data.phoneNumber = "";
			data.password = "";
			
			data.update(data.score[1], 
                0,
            	data.userId, data.phoneNumber);
		}
		
		// The pause in milliseconds before moving on: 3 s by default, 10 s after a failed step 1,
		// 5 s after a failed step 2, and 0 after a successful step 2 so that step 3 starts at
		// once.
		int waitMillis = 3000;
		
		if (uploadStep == 1 && failed)
		{
			waitMillis = 10000;
		}
		else if (uploadStep == 2)
		{
			if (failed)
				waitMillis = 5000;
			else
				waitMillis = 0;
		}
		
		try
		{
			Thread.sleep(waitMillis);
		}
		catch (Exception ex)
		{
		}
		
		if (current != worker) return;
		
		// Worker is reassigned before start, so the new thread passes its own checkpoints. This
		// thread then skips straight to the final gc.
		if (uploadStep == 2 && !failed)
		{
			uploadStep = 3;
			worker = null;
			
			worker = new Thread(this);
			worker.start();
		}
		else
		{
			setScreen(SCREEN_HIGH_SCORE);
			
			repaint();
		}
		
	   System.gc();
    }// run
    // ==================================================================================

    

    /**
     * Static tile map; rollRandomBattle reads tiles by [row][column] indexes.
     */
    
    /**
     * Stays true until all 38 images decode, so a failed load is retried on the next getImage
     * call.
     */
    /**
     * Ten tile values snapshotted by rollRandomBattle in chapter 7.
     */
    public static Image[] images;


	/**
	 * Hero position saved when a random event fires.
	 */
    
	/**
	 * Set by checkChapterExit whenever the chapter actually changes; it is never cleared in this
	 * class.
	 */

	public int frame;
	public int timer;
	public int step;
	public int count;

// ========================================================================== //

   // maps an enemy kind to the width of its frames, 0 for unknown kinds
   private static int enemyFrameWidth(int enemyKind)
   {
	   // Kinds that share a case return the same width: 10 and 45 both give 47, and an unlisted
	   // kind such as 2 gives 0.
	   switch (enemyKind)
	   {
		case 1:
		case 3:
			return 48;
		case 5:
		case 10:
		case 20:
		case 45:
		case 51:
			return 47;
		case 8:
		case 500:
			return 49;
		case 25:
			return 46;
		case 30:
		case 40:
		case 50:
		case 60:
		case 100:
			return 50;
		case 75:
		case 150:
			return 37;
		default:
			return 0;
	   }
   }

   // 5% chance (except in chapter 1) to save the hero position and start event 91
   private int rollRandomBattle()
   {
	   // random.nextInt() % 100 lies in -99..99, so abs plus 1 gives 1..100 and no overflow is
	   // possible. Rolls 96 to 100 pass, which is five values out of 100.
	   if (Math.abs(random.nextInt() % 100) + 1 > 95 && chapter != 1)
	   {
		   playerX = hero.posX;
		   playerY = hero.posY;
		   returningFromBattle = true;
		   if (chapter == 7)
		   {
			   // Only chapter 7 fills codes, copying these ten fixed tile positions in this order.
			   codes[0] = tileMap.tiles[23][24];
			   codes[1] = tileMap.tiles[26][26];
			   codes[2] = tileMap.tiles[20][18];
			   codes[3] = tileMap.tiles[12][19];
			   codes[4] = tileMap.tiles[23][28];
			   codes[5] = tileMap.tiles[17][15];
			   codes[6] = tileMap.tiles[12][11];
			   codes[7] = tileMap.tiles[13][4];
			   codes[8] = tileMap.tiles[12][15];
			   codes[9] = tileMap.tiles[5][27];
		   }
		   // Returns 1 when the event started and 2 otherwise.
		   changeScreenDelayed(SCREEN_BATTLE);
		   return 1;
	   }
	   return 2;
   }
   
   /**
    * A transition table keyed by the current chapter and the exit tile. For example, chapter 3 with tile
    * = 9 goes to 4 when hero.posX is below 160 and to 5 otherwise, and chapter 6 with tile = 13
    * splits the same way at 256. An unlisted pair leaves the chapter unchanged.
    */
   public static void checkChapterExit(int tile) 
   {
	   int previousChapter = chapter;
	   
	   switch (chapter) 
	   {
		case 1:
			if (tile == 3 || tile == 4)
	        {
	        	chapter = 2;
	        }
			break;
		case 2:
			if (tile == 10)
			{
				chapter = 1;
			}
			else if (tile == 9)
			{
				chapter = 3;
			}
			break;
		case 3:
			if (tile == 10)
	        {
	        	chapter = 2;
	        }
			else if (tile == 9 && hero.posX < 160)
	        {
	        	chapter = 4;
	        }
			else if (tile == 9)
			{
				chapter = 5;
			}
			break;
		case 4:
			if (tile == 2)
	        {
	        	chapter = 3;
	        }
			else if (tile == 9)
	        {
	        	chapter = 6;
	        } 
			break;
		case 5:
			if (tile == 8)
	        {
	        	chapter = 6;
	        }
			else if (tile == 9)
	        {
	        	chapter = 3;
	        } 
			break;
		case 6:
			if (tile == 13 && hero.posX < 256)
	        {
	        	chapter = 4;
	        }
			else if (tile == 13)
	        {
	        	chapter = 5;
	        }
			else if (tile == 10)
			{
				chapter = 7;
			}
			break;
		case 7:
			if (tile == 10)
			{
				chapter = 6;
			}
			break;

		default:
			break;
	        
	   }// switch
	   if (previousChapter != chapter)
	   {
		   chapterChanged = true;
	   }// if
   } // checkChapterExit
  
   // loads the 38 length-prefixed images from /d.dat on first use and picks one by id
   public static Image getImage(int imageId)
   { 
	   if (unopenedImages)
	   {
		   // If the resource is missing, getResourceAsStream returns null, the first read throws,
		   // and the catch returns null with nothing loaded.
		   InputStream inputStream = "/d.dat".getClass().getResourceAsStream("/d.dat");
		   images = new Image[38];
		   
		   try
		   {
			   for (int i = 0; i < 38; i++)
			   {
				   
				   // Each image is preceded by a 4-byte big-endian length; for example, bytes 00
				   // 00 01 2C give 300.
				   int len = (inputStream.read() & 0xff) << 24 | (inputStream.read() & 0xff) << 16 |
								(inputStream.read()  & 0xff) << 8 | (inputStream.read() & 0xff);
				   byte[] buffer = new byte[len];
				   new DataInputStream(inputStream).readFully(buffer, 0 , len);
				   images[i] = Image.createImage(buffer, 0, len);  
				   
			   }
			   
			   // Reached only after all 38 images decode, so a partial load is never marked as
			   // done.
			   inputStream.close();
			   unopenedImages = false;
			   System.gc();
			   
		   }
		   catch (Exception ex)
		   {
			   ex.printStackTrace();
			   try { inputStream.close(); } catch (Exception e) { }
			   System.gc();
			   return null;
			   
		   }
	   }
	   // Maps fixed ids to images 0 through 36. Any other id, including a negative one, falls
	   // through to images[37].
	   if (imageId == 0)		 
		   return images[0];
	   if (imageId == 1170)		 
		   return images[1];
	   if (imageId == 1450)		 
		   return images[2];
	   if (imageId == 2270)		 
		   return images[3];
	   if (imageId == 2688)		 
		   return images[4];
	   if (imageId == 3879)		 
		   return images[5];
	   if (imageId == 5612)		 
		   return images[6];
	   if (imageId == 7374)		 
		   return images[7];
	   if (imageId == 9735)		 
		   return images[8];
	   if (imageId == 10957)		 
		   return images[9];
	   if (imageId == 13088)		 
		   return images[10];
	   if (imageId == 15089)		 
		   return images[11];
	   if (imageId == 16900)		 
		   return images[12];
	   if (imageId == 18588)		 
		   return images[13];
	   if (imageId == 20164)		 
		   return images[14];
	   if (imageId == 21782)		 
		   return images[15];
	   if (imageId == 22300)		 
		   return images[16];
	   if (imageId == 23744)		 
		   return images[17];
	   if (imageId == 26479)		 
		   return images[18];
	   if (imageId == 27804)		 
		   return images[19];
	   if (imageId == 29497)		 
		   return images[20];
	   if (imageId == 31011)		 
		   return images[21];
	   if (imageId == 32403)		 
		   return images[22];
	   if (imageId == 34016)		 
		   return images[23];
	   if (imageId == 39633)		 
		   return images[24];
	   if (imageId == 39831)		 
		   return images[25];
	   if (imageId == 42194)		 
		   return images[26];
	   if (imageId == 42693)		 
		   return images[27];
	   if (imageId == 43025)		 
		   return images[28];
	   if (imageId == 43728)		 
		   return images[29];
	   if (imageId == 44177)		 
		   return images[30];
	   if (imageId == 44412)		 
		   return images[31];
	   if (imageId == 44733)		 
		   return images[32];
	   if (imageId == 45415)		 
		   return images[33];
	   if (imageId == 45875)		 
		   return images[34];
	   if (imageId == 46104)		 
		   return images[35];
	   if (imageId == 46462)		 
		   return images[36];
	   return images[37];            
	   
   }
   
   // ======================================================================================
   

/*
 * Maps an incoming action code to a dialog and a change of game state, using the current chapter,
 * the hero's position and the shared story counters. Nearly every handled branch follows one
 * pattern. It picks a dialog id by position and progress, and may advance stage, cheatStep,
 * levelFlags or itemCounts or edit tileMap.tiles. It then sets dialogVisible, usually calls
 * silenceChannels and then playEffect(2), and returns. All of this state lives in public static
 * fields, so one counter carries progress across chapters and calls, and the result of a code
 * depends on which codes were handled earlier. Unhandled codes change nothing except hero.moved in
 * chapters 1 to 3.
 */

// Action handling for each chapter: shows dialogs and advances the story stage.

    /**
     * Tile grid edited in place by story events; handleTrigger writes the values 0, 4, 5, 7 and 11 and
     * only the chapter 7 toggle spots ever set a tile back.
     */
    /**
     * Only posX, posY and moved are used here; positions are compared against fixed region bounds,
     * and chapter 7 spots need exact equality.
     */
    /**
     * Replaced or patched right after a loadDialog call in three places, so those writes must stay
     * after the call they follow.
     */
    /**
     * Story progress shared by all chapters; handlers advance it only from specific values, e.g.
     * chapter 4 moves 22 to 23 and chapter 7 walks 45 through 54.
     */
    /**
     * Set to 15 together with receivedItem at every one-time reward in handleTrigger.
     */
    /**
     * Selects the top-level branch; only values 1 to 7 have handlers, and any other value makes
     * handleTrigger do nothing.
     */
    /**
     * Takes the values 1 to 5 at the rewards of chapters 1, 2 and 3; handleTrigger only writes it.
     */
    /**
     * Counter stepped at most once per call across chapters 1 and 3: 0 to 1 in chapter 1, 1
     * through 6 in chapter 3, then 6 through 12 back in chapter 1.
     */
    /**
     * Set true by every handled code and never cleared in this method.
     */
    /**
     * Set true at the choice dialogs of chapters 1, 3, 4, 5 and 6; never reset here.
     */
    /**
     * Holds getStat(5) and getStat(6), snapshotted when most choice dialogs open (not the chapter
     * 4 one).
     */
    /**
     * Holds getStat(15) and getStat(16), captured in the same places as oitarStats.
     */
    /**
     * Indexes 0, 7 and 8 are raised by one-time rewards, each guarded so a count of 99 is not
     * increased.
     */
    /**
     * Index 0 and index 1 go from 0 to 1 when their reward is given; index 2 is a chapter 3 quest
     * counter running from 0 to 4.
     */
    public int viewState;
    public int viewIndex;
    public int viewCount;

    /**
     * Dispatches on chapter first, then on trigger; within a code the hero's position picks the
     * dialog, and the stage and flag counters decide whether progress advances. Each handled
     * branch returns at once, so at most one branch runs per call.
     */
    public static void handleTrigger(int trigger) {
        if (chapter == 1) {
            // Set on every call in chapters 1 to 3 before the code is tested, so an unmatched code
            // still leaves moved true; chapters 4 to 7 never set it.
            hero.moved = true;
            if (trigger == 5) {
                // The stat snapshot is taken after the choice dialog is requested, so it records
                // the values at the moment the choice appears.
                if (hero.posX < 64) {
                    GameCanvas.loadDialog(100);
                    dialogHasChoices = true;
                    oitarStats[0] = GameCanvas.getStat(5);
                    oitarStats[1] = GameCanvas.getStat(6);
                    lingStats[0] = GameCanvas.getStat(15);
                    lingStats[1] = GameCanvas.getStat(16);
                } else if (hero.posY < 128) {
                    // Step 10 to 11 of the cheatStep chain; only this region (posX at least 64,
                    // posY below 128) moves it from 10.
                    if (cheatStep == 10) {
                        cheatStep = 11;
                    }
                    GameCanvas.loadDialog(101);
                } else {
                    GameCanvas.loadDialog(108);
                }
                // Common tail: flag the interaction, call silenceChannels before playEffect(2),
                // and return before any later code is tested.
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 6) {
                if (hero.posX < 48) {
                    // The else-if chain advances at most one step per call, so going from 6 to 9
                    // takes three separate calls in this region.
                    if (cheatStep == 6) {
                        cheatStep = 7;
                    } else if (cheatStep == 7) {
                        cheatStep = 8;
                    } else if (cheatStep == 8) {
                        cheatStep = 9;
                    }
                    dialogHasChoices = true;
                    GameCanvas.loadDialog(105);
                } else if (hero.posX > 192) {
                    // Trace: with cheatStep 11 this sets 12. If the reward below is not due,
                    // the next check already sees 12 and loads dialog 150 in the same call.
                    if (cheatStep == 0) {
                        cheatStep = 1;
                    } else if (cheatStep == 9) {
                        cheatStep = 10;
                    } else if (cheatStep == 11) {
                        cheatStep = 12;
                    }
                    // One-time reward: levelFlags[0] is 0 only until this runs. With a count of 99
                    // the flag also stays 0, so the reward stays pending.
                    if (levelFlags[0] == 0 && itemCounts[0] != 99) {
                        bannerTimer = 15;
                        receivedItem = 1;
                        GameCanvas.loadDialog(106);
                        ++levelFlags[0];
                        ++itemCounts[0];
                    } else if (cheatStep == 12) {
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
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 7) {
                if (hero.posX < 160) {
                    // stage advances from 1 to 2, and tiles[1][9] and tiles[1][10] are cleared in
                    // the same step; at a later stage only the dialog shows.
                    if (stage == 1) {
                        stage = 2;
                        tileMap.tiles[1][9] = 0;
                        tileMap.tiles[1][10] = 0;
                    }
                    GameCanvas.loadDialog(109);
                } else {
                    GameCanvas.loadDialog(102);
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 2) {
            hero.moved = true;
            if (trigger == 3) {
                GameCanvas.loadDialog(111);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 6) {
                // Stage 3 comes from code 2 below. Only from stage 3 this sets stage to 4 and
                // writes 4 into tiles[3][3]; a later stage just shows the dialog. This branch
                // skips silenceChannels and playEffect.
                if (stage < 3) {
                    GameCanvas.loadDialog(112);
                } else {
                    if (stage == 3) {
                        stage = 4;
                        tileMap.tiles[3][3] = 4;
                    }
                    GameCanvas.loadDialog(113);
                }
                dialogVisible = true;
                return;
            }
            if (trigger == 7) {
                GameCanvas.loadDialog(114);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 2) {
                // Stage 3 needs posX at least 416, posY at least 388 and stage below 3; e.g. posX
                // 420, posY 390 and stage 2 give stage 3 and dialog 116.
                if (hero.posX < 416 || hero.posY < 388 || stage >= 3) {
                    GameCanvas.loadDialog(115);
                } else {
                    stage = 3;
                    GameCanvas.loadDialog(116);
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 8) {
                // Three regions are tested in order; a position in none of them (e.g. posX 200,
                // posY 300) loads no dialog but still runs the common tail.
                if (hero.posX < 96 && hero.posY > 384) {
                    GameCanvas.loadDialog(117);
                } else if (hero.posY < 208) {
                    GameCanvas.loadDialog(118);
                    // The index 7 reward uses levelFlags[1] as its one-time guard; dialog 118 is
                    // loaded whether or not the reward is given.
                    if (itemCounts[7] != 99 && levelFlags[1] == 0) {
                        bannerTimer = 15;
                        receivedItem = 2;
                        ++itemCounts[7];
                        ++levelFlags[1];
                    }
                } else if (hero.posX > 272) {
                    GameCanvas.loadDialog(119);
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 3) {
            hero.moved = true;
            if (trigger == 8) {
                // For posX from 200 to 352 neither case matches, so no dialog is loaded but the
                // tail still runs.
                if (hero.posX > 352) {
                    dialogHasChoices = true;
                    GameCanvas.loadDialog(120);
                    oitarStats[0] = GameCanvas.getStat(5);
                    oitarStats[1] = GameCanvas.getStat(6);
                    lingStats[0] = GameCanvas.getStat(15);
                    lingStats[1] = GameCanvas.getStat(16);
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
                        tileMap.tiles[4][25] = 0;
                    } else if (stage < 21) {
                        GameCanvas.loadDialog(124);
                    } else {
                        GameCanvas.loadDialog(125);
                    }
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 7) {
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
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 6) {
                // levelFlags[2] trace: 0 to 1 here with dialog 122, 1 to 2 through code 7, 2 to 3
                // through code 4 inside its rectangle, then 3 to 4 here with the index 8 reward.
                // If itemCounts[8] is 99 at flag 3, the third case gives dialog 123 and the flag
                // stays 3.
                if (hero.posX < 256) {
                    if (levelFlags[2] == 0) {
                        GameCanvas.loadDialog(122);
                        ++levelFlags[2];
                    } else if (itemCounts[8] != 99 && levelFlags[2] == 3) {
                        bannerTimer = 15;
                        receivedItem = 3;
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
                    // Steps 1 to 6 of the cheatStep chain, one per call; the chain starts in
                    // chapter 1 at 0 and continues there from 6.
                    if (cheatStep == 1) {
                        cheatStep = 2;
                    } else if (cheatStep == 2) {
                        cheatStep = 3;
                    } else if (cheatStep == 3) {
                        cheatStep = 4;
                    } else if (cheatStep == 4) {
                        cheatStep = 5;
                    } else if (cheatStep == 5) {
                        cheatStep = 6;
                    }
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 2) {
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
                    bannerTimer = 15;
                    receivedItem = 4;
                    stage = tempStage;
                }
                GameCanvas.loadDialog(129);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            // Code 4 acts only inside the open rectangle posX 257 to 383, posY 257 to 399;
            // elsewhere it falls through with no effect besides hero.moved.
            if (trigger == 4 && hero.posY > 256 && hero.posY < 400 && hero.posX > 256 && hero.posX < 384) {
                // At flag 2 the first dialog line is replaced after loading, a reward with receivedItem
                // 5 is set, and the flag moves to 3, which enables the index 8 reward under code
                // 6.
                if (levelFlags[2] == 2) {
                    GameCanvas.loadDialog(130);
                    dialogLines[0] = "  ";
                    bannerTimer = 15;
                    receivedItem = 5;
                    ++levelFlags[2];
                } else {
                    GameCanvas.loadDialog(130);
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 4) {
            // From chapter 4 on, hero.moved is not set.
            if (trigger == 5) {
                GameCanvas.loadDialog(134);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 6) {
                // Only stage 22, reached in chapter 3 through code 8 at stage 21, clears
                // tiles[23][6] and tiles[23][7] and advances to 23; dialog 131 loads in every
                // case.
                if (stage == 22) {
                    tileMap.tiles[23][6] = 0;
                    tileMap.tiles[23][7] = 0;
                    ++stage;
                }
                GameCanvas.loadDialog(131);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 7) {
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
                dialogVisible = true;
                return;
            }
            if (trigger == 8) {
                GameCanvas.loadDialog(135);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 5) {
            if (trigger == 6) {
                GameCanvas.loadDialog(140);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 7) {
                // posY is tested first, so choice dialog 139 with its stat snapshot needs posY at
                // most 200 and posX at least 304.
                if (hero.posY > 200) {
                    GameCanvas.loadDialog(137);
                } else if (hero.posX < 304) {
                    GameCanvas.loadDialog(138);
                } else {
                    GameCanvas.loadDialog(139);
                    oitarStats[0] = GameCanvas.getStat(5);
                    oitarStats[1] = GameCanvas.getStat(6);
                    lingStats[0] = GameCanvas.getStat(15);
                    lingStats[1] = GameCanvas.getStat(16);
                    dialogHasChoices = true;
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 6) {
            if (trigger == 15) {
                // Dialog 141 up to stage 30, dialog 142 from 31 on.
                if (stage <= 30) {
                    GameCanvas.loadDialog(141);
                } else {
                    GameCanvas.loadDialog(142);
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            // Choice dialog with a stat snapshot; this branch returns without silenceChannels or
            // playEffect.
            if (trigger == 14) {
                GameCanvas.loadDialog(143);
                dialogHasChoices = true;
                dialogVisible = true;
                oitarStats[0] = GameCanvas.getStat(5);
                oitarStats[1] = GameCanvas.getStat(6);
                lingStats[0] = GameCanvas.getStat(15);
                lingStats[1] = GameCanvas.getStat(16);
                return;
            }
            if (trigger == 6) {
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
                        tileMap.tiles[24][22] = 5;
                    }
                } else if (hero.posY >= 310) {
                    if (stage <= 44) {
                        // dialogLines is replaced by a new four-entry array, not edited, as long
                        // as stage is at most 44.
                        dialogLines = new String[] {"     ", "Foolish Mortal!", "Time be back!", "Mosters revive!"};
                    }
                } else if (hero.posY >= 230) {
                    if (hero.posX > 352) {
                        if (stage == 35) {
                            stage = 36;
                            tileMap.tiles[13][20] = 5;
                        }
                    } else if (stage == 33) {
                        stage = 34;
                        tileMap.tiles[24][26] = 5;
                    }
                } else if (hero.posY > 54) {
                    if (stage == 41) {
                        stage = 42;
                        tileMap.tiles[24][15] = 5;
                    }
                } else if (stage == 39) {
                    stage = 40;
                    tileMap.tiles[13][27] = 5;
                }
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 5) {
                GameCanvas.loadDialog(145);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
            if (trigger == 8) {
                GameCanvas.loadDialog(146);
                dialogVisible = true;
                GameCanvas.silenceChannels();
                GameCanvas.playEffect(2);
                return;
            }
        } else if (chapter == 7) {
            // Codes 4 and 5 go to the position-spot block below; 8 and 9 are handled here; any
            // other code does nothing.
            if (trigger != 4 && trigger != 5) {
                if (trigger == 8) {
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
                            tileMap.tiles[21][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 80 && hero.posY > 134) {
                        if (stage == 46) {
                            tileMap.tiles[10][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 80) {
                        if (stage == 45) {
                            tileMap.tiles[6][4] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 160) {
                        if (stage == 49) {
                            tileMap.tiles[26][9] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 192) {
                        if (stage == 53) {
                            GameCanvas.loadDialog(148);
                            tileMap.tiles[6][11] = 11;
                            tileMap.tiles[9][15] = 0;
                            ++stage;
                        }
                    } else if (hero.posX <= 224) {
                        if (stage == 47) {
                            tileMap.tiles[24][13] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 272) {
                        if (stage == 50) {
                            tileMap.tiles[27][16] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (hero.posX <= 320) {
                        if (stage == 51) {
                            tileMap.tiles[6][19] = 11;
                            GameCanvas.loadDialog(148);
                            ++stage;
                        }
                    } else if (stage == 52) {
                        tileMap.tiles[21][24] = 11;
                        GameCanvas.loadDialog(148);
                        ++stage;
                    }
                    dialogVisible = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
                if (trigger == 9) {
                    GameCanvas.loadDialog(149);
                    dialogVisible = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
            } else {
                // Standing on certain spots toggles map tiles.
                int spotMatched = 0;
                // Both coordinates must match exactly. Five tiles have a pair of spots, one
                // writing 7 and one writing 0: [23][24], [17][15], [12][11], [13][4] and [12][15].
                // The other spots only clear a tile.
                if (hero.posX == 240 && hero.posY == 422) {
                    spotMatched = 1;
                    tileMap.tiles[23][24] = 7;
                } else if (hero.posX == 272 && hero.posY == 422) {
                    tileMap.tiles[23][24] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 368 && hero.posY == 374) {
                    spotMatched = 1;
                    tileMap.tiles[26][26] = 0;
                } else if (hero.posX == 432 && hero.posY == 374) {
                    spotMatched = 1;
                    tileMap.tiles[20][18] = 0;
                } else if (hero.posX == 432 && hero.posY == 294) {
                    spotMatched = 1;
                    tileMap.tiles[12][19] = 0;
                } else if (hero.posX == 416 && hero.posY == 86) {
                    tileMap.tiles[23][28] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 48 && hero.posY == 86) {
                    tileMap.tiles[17][15] = 7;
                    spotMatched = 1;
                } else if (hero.posX == 80 && hero.posY == 86) {
                    tileMap.tiles[17][15] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 48 && hero.posY == 150) {
                    tileMap.tiles[12][11] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 80 && hero.posY == 150) {
                    tileMap.tiles[12][11] = 7;
                    spotMatched = 1;
                } else if (hero.posX == 192 && hero.posY == 198) {
                    tileMap.tiles[13][4] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 192 && hero.posY == 86) {
                    tileMap.tiles[13][4] = 7;
                    spotMatched = 1;
                } else if (hero.posX == 32 && hero.posY == 214) {
                    tileMap.tiles[12][15] = 7;
                    spotMatched = 1;
                } else if (hero.posX == 384 && hero.posY == 246) {
                    tileMap.tiles[12][15] = 0;
                    spotMatched = 1;
                } else if (hero.posX == 288 && hero.posY == 86) {
                    tileMap.tiles[5][27] = 0;
                    spotMatched = 1;
                }
                // With no matching spot, spotMatched stays 0 and the method ends with no dialog, no sound
                // and no dialogVisible change.
                if (spotMatched != 0) {
                    GameCanvas.loadDialog(144);
                    dialogVisible = true;
                    GameCanvas.silenceChannels();
                    GameCanvas.playEffect(2);
                    return;
                }
            }
        }
    }

/*
 * Sets up maps and battles for a tile-based role-playing game on a full-screen canvas, and keeps
 * nearly all game state in static fields shared across the class. initLevel rebuilds the current
 * chapter. It restores a saved game, starts a new one, or places the hero according to where the
 * hero entered. It then loads the tile sheet and grid and replays the map edits the current stage
 * has already unlocked. resetRound prepares a battle by rolling one to three enemies into
 * enemySlots, loading their images and computing the rewards, and advanceState then moves
 * turn through each living enemy's turn.
 */

/**
 * Chapter, stage, party and battle values live in static fields, so every user of the class reads
 * one shared copy; the per-battle counters used only by this instance are instance fields.
 */

    // Set once the chapter 7 code tiles have been copied into codes[]
    /**
     * Holds ten chapter 7 tiles captured on load; initLevel writes them back after the stage
     * edits, so whatever is stored here replaces the grid's value at those cells.
     */


    /**
     * One flag per enemy slot, all cleared by resetRound at the start of each battle.
     */

    /**
     * A value of -1 makes initLevel continue the saved game and -2 starts a new one; other values
     * are compared against thresholds such as 22 or 46 to reapply map edits.
     */
    /**
     * initLevel sets this to 2, which resetRound treats as a random encounter; any other value
     * gives a fixed three-enemy fight, and the chapter 7 fixed fight sets it to 10.
     */
    /**
     * Selects the map, spawn points, tile lists and enemy table; the shown code handles chapters 1
     * to 7.
     */
    /**
     * Spawn coordinates handed to hero.setPosition; initLevel first copies them into hero.posX and
     * hero.posY so that entering a chapter can test where the hero was.
     */
    public static int turnTimer;


    /**
     * Holds up to three enemies as pairs: the even index is the enemyTable row and the odd index
     * is that row's column 1 value; an unused pair stays 0, 0.
     */
    /**
     * Eleven random multiples of 16 between 0 and 192, rerolled for every battle.
     */
    /**
     * Rows are filled by loadEnemyTable; column 0 picks an enemy's image and reward size, and
     * column 1 gives its starting value in enemySlots.
     */

    public int countdown2;
    /**
     * resetRound starts this at 0 or 2, advanceState runs the enemy turns at 2 to 4, and it ends
     * at 5 or 6.
     */
    public int charmCount = 0;
    /**
     * Number of enemies in the current battle, from 1 to 3.
     */
    /**
     * Scratch value reused for the opening roll, for each enemy roll and for the target chosen in
     * advanceState.
     */

    // Sets up the current chapter: restores or starts a game, places the hero and loads the map
    private void initLevel() {
        animFrame = 0;
        battleType = 2;
        quantity = 0;
        cursorImage = getImage(39633);
        bannerTimer = 0;
        repaintCount = 0;
        turnTimer = 0;
        inputMode = 0;
        unopenedImages = true;
        redrawAllTiles = false;
        dialogHasChoices = false;
        dialogVisible = false;
        // Copies the last spawn into hero before the spawn is overwritten, because the chapter
        // switch below tests hero.posX and hero.posY to tell which way the hero came in.
        hero.posX = playerX;
        hero.posY = playerY;
        if (stage == -1) {
            // Continue from the saved game
            data.savedState = null;
            if (data.savedState == null) {
                data.loadStats();
            }
            // The save is a flat int array read by fixed index: 0-3 oitarStats, 4-7 lingStats, 8
            // gold, 9-17 itemCounts, 18 stage, 19 chapter, 20-27 levelFlags and 29 playTime;
            // index 28 is not read here.
            oitarStats = new int[] { data.savedState[0], data.savedState[1], data.savedState[2], data.savedState[3] };
            lingStats = new int[] { data.savedState[4], data.savedState[5], data.savedState[6], data.savedState[7] };
            gold = data.savedState[8];
            itemCounts = new int[] { data.savedState[9], data.savedState[10], data.savedState[11], data.savedState[12],
                    data.savedState[13], data.savedState[14], data.savedState[15], data.savedState[16],
                    data.savedState[17] };
            stage = data.savedState[18];
            chapter = data.savedState[19];
            levelFlags = new int[] { data.savedState[20], data.savedState[21], data.savedState[22], data.savedState[23],
                    data.savedState[24], data.savedState[25], data.savedState[26], data.savedState[27] };
            playTime = data.savedState[29];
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
            oitarStats = new int[] { 31, 10, 0, 1 };
            lingStats = new int[] { 15, 31, 0, 1 };
            itemCounts = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
            levelFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
            playTime = 0;
            playerX = 32;
            playerY = 26;
            hero.direction = 6;
        } else if (!returningFromBattle) {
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
                    // Clearing codesSaved here makes the code-tile snapshot below run again on every
                    // ordinary entry into chapter 7.
                    codesSaved = false;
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
        returningFromBattle = false;
        battleOver = false;
        frameCounter = 0;
        // Per-chapter tile value lists, passed to loadMap together with the grid; chapter 7 and
        // any chapter above 6 use the last pair.
        byte walkableTiles[];
        byte triggerTiles[];
        if (chapter == 1) {
            walkableTiles = new byte[] { 0, 3, 4 };
             triggerTiles = new byte[] { 5, 6, 7, 3, 4 };
        } else if (chapter == 2) {
             walkableTiles = new byte[] { 0, 1, 4, 9, 10 };
             triggerTiles = new byte[] { 2, 3, 6, 7, 8, 9, 10 };
        } else if (chapter == 3) {
            walkableTiles = new byte[] { 0, 9, 10 };
            triggerTiles = new byte[] { 2, 4, 6, 7, 8, 9, 10 };
        } else if (chapter == 4) {
             walkableTiles = new byte[] { 0, 2, 9 };
            triggerTiles = new byte[] { 2, 5, 6, 7, 8, 9 };
        } else if (chapter == 5) {
            walkableTiles = new byte[] { 0, 3, 8, 9 };
             triggerTiles = new byte[] { 6, 7, 8, 9 };
        } else if (chapter == 6) {
             walkableTiles = new byte[] { 0, 9, 10, 11, 13 };
             triggerTiles = new byte[] { 5, 6, 8, 10, 13, 14, 15 };
        } else {
            walkableTiles = new byte[] { 0, 10 };
             triggerTiles = new byte[] { 4, 5, 8, 9, 10 };
        }
        byte grid[][] = buildLevelGrid(chapter);
        // Only chapters 1 to 7 call loadMap; the first numeric argument differs between chapter
        // groups, while the two 16s and the last three values are the same for all.
        switch (chapter) {
            case 1:
            case 2:
            case 3:
                tileMap.loadMap(backgroundImage, 11, 1, null, 0, 0, 16,
                        16, grid, walkableTiles, triggerTiles, null, 50, 176, 208);
                break;
            case 4:
            case 5:
                tileMap.loadMap(backgroundImage, 10, 1, null, 0, 0, 16,
                        16, grid, walkableTiles, triggerTiles, null, 50, 176, 208);
                break;
            case 6:
                tileMap.loadMap(backgroundImage, 18, 1, null, 0, 0, 16,
                        16, grid, walkableTiles, triggerTiles, null, 50, 176, 208);
                break;
            case 7:
                tileMap.loadMap(backgroundImage, 12, 1, null, 0, 0, 16,
                        16, grid, walkableTiles, triggerTiles, null, 50, 176, 208);
                break;
        }
        // Remember the original code tiles of chapter 7 the first time it is loaded
        if (!codesSaved) {
            switch (chapter) {
                case 7:
                    codes[0] = tileMap.tiles[23][24];
                    codes[1] = tileMap.tiles[26][26];
                    codes[2] = tileMap.tiles[20][18];
                    codes[3] = tileMap.tiles[12][19];
                    codes[4] = tileMap.tiles[23][28];
                    codes[5] = tileMap.tiles[17][15];
                    codes[6] = tileMap.tiles[12][11];
                    codes[7] = tileMap.tiles[13][4];
                    codes[8] = tileMap.tiles[12][15];
                    codes[9] = tileMap.tiles[5][27];

                    codesSaved = true;
                    break;
            }
        }
        // Apply map changes already made at the current stage
        if (chapter == 1) {
                if (stage >= 2) {
                    tileMap.tiles[1][9] = 0;
                    tileMap.tiles[1][10] = 0;
                }

        } else if (chapter == 2) {
                if (stage >= 4) {
                    tileMap.tiles[3][3] = 4;
                    if (stage >= 5)
                        tileMap.tiles[1][3] = 0;
                }

        } else if (chapter == 3) {
                if (stage >= 22) {
                    tileMap.tiles[4][25] = 0;
                    if (stage >= 30)
                        tileMap.tiles[2][47] = 0;
                }
        } else if (chapter == 4) {
                if (stage >= 23) {
                    tileMap.tiles[23][7] = 0;
                    tileMap.tiles[23][6] = 0;
                    if (stage >= 24) {
                        tileMap.tiles[27][19] = 0;
                        tileMap.tiles[28][19] = 0;
                        tileMap.tiles[26][11] = 0;
                        if (stage >= 25) {
                            tileMap.tiles[20][9] = 0;
                            tileMap.tiles[20][10] = 0;
                            tileMap.tiles[21][28] = 0;
                            if (stage >= 26) {
                                tileMap.tiles[8][12] = 0;
                                tileMap.tiles[13][6] = 0;
                                if (stage >= 27) {
                                    tileMap.tiles[4][12] = 0;
                                    tileMap.tiles[5][12] = 0;
                                    tileMap.tiles[10][18] = 0;
                                    if (stage >= 28) {
                                        tileMap.tiles[3][8] = 0;
                                        if (stage >= 29) {
                                            tileMap.tiles[5][1] = 0;
                                            if (stage >= 30)
                                                tileMap.tiles[1][27] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        } else if (chapter == 5) {
                if (stage >= 31) {
                    tileMap.tiles[2][6] = 0;
                }
        } else if (chapter == 6) {
                // Some cells are set to 5 at one stage and back to 0 at the next; at stage 33, for
                // example, [24][22] ends as 0 and [24][26] stays as loaded.
                if (stage >= 31) {
                    tileMap.tiles[32][13] = 11;
                    tileMap.tiles[32][17] = 11;
                    tileMap.tiles[30][13] = 15;
                    tileMap.tiles[30][17] = 15;
                    if (stage >= 32) {
                        tileMap.tiles[24][22] = 5;
                        if (stage >= 33) {
                            tileMap.tiles[24][22] = 0;
                            if (stage >= 34) {
                                tileMap.tiles[24][26] = 5;
                                if (stage >= 35) {
                                    tileMap.tiles[24][26] = 0;
                                    if (stage >= 36) {
                                        tileMap.tiles[13][20] = 5;
                                        if (stage >= 37) {
                                            tileMap.tiles[13][20] = 0;
                                            tileMap.tiles[1][19] = 5;
                                            if (stage >= 38) {
                                                tileMap.tiles[1][19] = 0;
                                                tileMap.tiles[24][7] = 5;
                                                if (stage >= 39) {
                                                    tileMap.tiles[24][7] = 0;
                                                    if (stage >= 40) {
                                                        tileMap.tiles[13][27] = 5;
                                                        if (stage >= 41) {
                                                            tileMap.tiles[13][27] = 0;
                                                            if (stage >= 42) {
                                                                tileMap.tiles[24][15] = 5;
                                                                if (stage >= 43) {
                                                                    tileMap.tiles[24][15] = 0;
                                                                    tileMap.tiles[4][15] = 5;
                                                                    if (stage >= 44) {
                                                                        tileMap.tiles[4][15] = 0;
                                                                        if (stage >= 45)
                                                                            tileMap.tiles[1][15] = 0;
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
                    tileMap.tiles[6][4] = 11;
                    if (stage >= 47) {
                        tileMap.tiles[10][4] = 11;
                        if (stage >= 48) {
                            tileMap.tiles[24][13] = 11;
                            if (stage >= 49) {
                                tileMap.tiles[21][4] = 11;
                                if (stage >= 50) {
                                    tileMap.tiles[26][9] = 11;
                                    if (stage >= 51) {
                                        tileMap.tiles[27][16] = 11;
                                        if (stage >= 52) {
                                            tileMap.tiles[6][19] = 11;
                                            if (stage >= 53) {
                                                tileMap.tiles[21][24] = 11;
                                                if (stage >= 54) {
                                                    tileMap.tiles[6][11] = 11;
                                                    tileMap.tiles[9][15] = 0;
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
            tileMap.tiles[23][24] = codes[0];
            tileMap.tiles[26][26] = codes[1];
            tileMap.tiles[20][18] = codes[2];
            tileMap.tiles[12][19] = codes[3];
            tileMap.tiles[23][28] = codes[4];
            tileMap.tiles[17][15] = codes[5];
            tileMap.tiles[12][11] = codes[6];
            tileMap.tiles[13][4] = codes[7];
            tileMap.tiles[12][15] = codes[8];
            tileMap.tiles[5][27] = codes[9];

        }
        // Requests a collection after the images and grid have been replaced.
        System.gc();
        tickPaused = false;
    }

    // Prepares a new battle: picks the enemies, loads their images and rolls the rewards
    private void resetRound() {
        enemyFlags[0] = enemyFlags[1] = enemyFlags[2] = false;
        menuAnim = 15;
        oitarBlockTurns = 0;
        lingBlockTurns = 0;
        stagedSkill = 0;
        resultTimer = 30;
        countdown2 = 0;
        subMenu = 0;
        charmCount = 0;
        battleOver = false;
        bannerTimer = 0;
        actionStep = 0;
        groundRows = new int[11];
        for (int i = 0; i < 11; i++)
            groundRows[i] = Math.abs(random.nextInt() % 13) * 16;
        // A roll of 1 starts the battle at stage 0; a roll of 2 starts it directly at stage 2, the
        // first enemy turn handled by advanceState.
        cursor = Math.abs(random.nextInt() % 2) + 1;
        if (cursor == 1)
            turn = 0;
        else
            turn = 2;
        // Cleared so that unused enemy pairs read as row 0 with value 0.
        enemySlots = new int[] { 0, 0, 0, 0, 0, 0 };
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

        if (battleType == 2) {
            // Random encounter: one to three enemies
            enemyTotal = Math.abs(random.nextInt() % 3) + 1;
            for (int k = 0; k < enemyTotal * 2; k += 2) {
                cursor = Math.abs(random.nextInt() % 10) + 1;
                if (cursor > 5) {
                    if (chapter == 7) {
                        if (cursor > 9) {
                            enemySlots[k] = 3;
                            enemySlots[k + 1] = enemyTable[3][1];
                        } else {
                            enemySlots[k] = 0;
                            enemySlots[k + 1] = enemyTable[0][1];
                        }
                    } else {
                        enemySlots[k] = 0;
                        enemySlots[k + 1] = enemyTable[0][1];
                    }
                } else if (cursor > 2) {
                    enemySlots[k] = 1;
                    enemySlots[k + 1] = enemyTable[1][1];
                } else {
                    enemySlots[k] = 2;
                    enemySlots[k + 1] = enemyTable[2][1];
                }
            }
        } else {
            // Fixed encounter: always three enemies
            enemyTotal = 3;
            // Chapter 3 always gets three row 2 enemies, and so do chapters 4 and 6 when battleType is
            // 3; a chapter 1 fixed fight matches no branch and keeps the cleared pairs.
            if ((chapter == 4 || chapter == 6) && battleType == 3
                    || chapter == 3) {
                enemySlots[0] = 2;
                enemySlots[1] = enemyTable[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = enemyTable[2][1];
                enemySlots[4] = 2;
                enemySlots[5] = enemyTable[2][1];
            } else if (chapter == 4 || chapter == 5|| chapter == 2
                    || chapter == 6) {
                enemySlots[0] = 2;
                enemySlots[1] = enemyTable[2][1];
                enemySlots[2] = 2;
                enemySlots[3] = enemyTable[2][1];
                enemySlots[4] = 3;
                enemySlots[5] = enemyTable[3][1];
            } else if (chapter == 7) {
                enemySlots[0] = 3;
                enemySlots[1] = enemyTable[3][1];
                enemySlots[2] = 3;
                enemySlots[3] = enemyTable[3][1];
                enemySlots[4] = 4;
                enemySlots[5] = enemyTable[4][1];
                // Marks the chapter 7 fixed fight; nothing in this method sets battleType back.
                battleType = 10;
            }
        }

        int enemyImageIds[] = new int[3];
        int c[] = new int[3];
        // All three slots are mapped even when there are fewer enemies, so empty slots read row 0;
        // a column 0 value outside the cases leaves the image id at 0.
        for (int k = 0; k < 3; k++) {
            switch (enemyTable[enemySlots[k * 2]][0]) {
                case 1:
                    enemyImageIds[k] = 20164;
                    c[k] = 1614;
                    break;
                case 3:
                    enemyImageIds[k] = 15089;
                    c[k] = 1807;
                    break;
                case 5:
                    enemyImageIds[k] = 13088;
                    c[k] = 1997;
                    break;
                case 8:
                    enemyImageIds[k] = 9735;
                    c[k] = 1218;
                    break;
                case 10:
                case 20:
                case 51:
                    enemyImageIds[k] = 10957;
                    c[k] = 2127;
                    break;
                case 25:
                    enemyImageIds[k] = 5612;
                    c[k] = 1758;
                    break;
                case 30:
                case 40:
                case 60:
                    enemyImageIds[k] = 7374;
                    c[k] = 2357;
                    break;
                case 45:
                    enemyImageIds[k] = 2688;
                    c[k] = 1187;
                    break;
                case 50:
                case 100:
                    enemyImageIds[k] = 3879;
                    c[k] = 1729;
                    break;
                case 75:
                case 150:
                    enemyImageIds[k] = 18588;
                    c[k] = 1572;
                    break;
                case 500:
                    enemyImageIds[k] = 16900;
                    c[k] = 1684;
                    break;
            }
        }
        // Load failures are swallowed, so a battle frame that failed stays null and any other
        // image keeps its previous value.
        try {
            partyImage = getImage(46462);
            enemyImages = new Image[3];
            enemyImages[0] = getImage(enemyImageIds[0]);
            enemyImages[1] = getImage(enemyImageIds[1]);
            enemyImages[2] = getImage(enemyImageIds[2]);
            backgroundImage = getImage(0);
            commandIcons = getImage(42194);
            portraitImage = getImage(2270);
            bubbleImage = getImage(49505);
            cursorImage = getImage(39633);
            barImage = getImage(42693);
            effectImages = new Image[7];
            effectImages[0] = getImage(45875);
            effectImages[1] = getImage(45415);
            effectImages[2] = getImage(44733);
            effectImages[3] = getImage(44412);
            effectImages[4] = getImage(44177);
            effectImages[5] = getImage(43728);
            effectImages[6] = getImage(43025);
        } catch (Exception e) {
        }
        goldGain = 0;
        expGain = 0;
        // Experience adds each enemy's column 0 value and then doubles the total, so values 5 then
        // 10 give (5*2+10)*2 = 40. Gold adds, per enemy, a roll from 1 to ten times that value.
        for (int k = 0; k < enemyTotal * 2; k += 2) {
            expGain += enemyTable[enemySlots[k]][0];
            expGain *= 2;
            goldGain += Math.abs(random.nextInt() % (enemyTable[enemySlots[k]][0] * 10)) + 1;
        }
        // A cheatStep of 12 replaces the computed experience with 500.
        if (cheatStep == 12)
            expGain = 500;
        tickPaused = false;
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
        if (turn == 2) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        } else if (turn == 3) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        } else if (turn == 4) {
            cursor = pickTarget();
            applyEnemyTurn(cursor);
        }
        // Records the stage that just ran and the current cursor value; outside stages 2 to 4,
        // cursor keeps its last value.
        attacker = turn;
        target = cursor;

        // While further enemy turns can follow, the next stage belongs to the next enemy whose
        // odd-index enemySlots value is nonzero. With three enemies at stage 2, enemySlots[3] 0
        // and enemySlots[5] 12, stage 4 comes next; with two enemies only stage 2 passes this
        // test.
        if (turn < 1 + enemyTotal) {
            if (turn == 2 && enemySlots[3] != 0) {
                turn = 3;
            } else if (turn == 2 && enemySlots[3] == 0
                    && enemySlots[5] != 0) {
                turn = 4;
            } else if (turn == 3
                    && enemySlots[5] != 0) {
                turn = 4;
            } else if (oitarStats[0] != 0) {
                turn = 5;
            } else {
                turn = 6;
            }
        } else if (oitarStats[0] != 0) {
            turn = 5;
        } else {
            turn = 6;
        }
    }


/*
 * Battle and display helpers for a full-screen canvas game: enemy turns, map tile colours, battle
 * targets, enemy stat tables and dialog text, all sharing static fields. applyEnemyTurn uses the
 * enemyTable filled by loadEnemyTable, so that table must be loaded first. It takes a target from
 * pickTarget, rolls a random special action from the enemy's column-0 value and lowers the HP of
 * one or both targets. It then sets battleOver and the action and actionStep fields that
 * record what happened. setTileColor only sets the colour on the shared graphics, and loadDialog
 * only replaces dialogLines.
 */

	/**
	 * Shared drawing context that setTileColor writes to; it must be assigned before any colour
	 * lookup.
	 */

	/**
	 * Seeded from the clock, so enemy rolls and target choices differ between runs.
	 */

	/**
	 * One flag per target, set to true when a freeze hits both targets; index 0 matches
	 * oitarStats and index 1 matches lingStats.
	 */

	/**
	 * Text most recently chosen by loadDialog; it keeps its old contents when an unknown id is
	 * requested.
	 */

	/**
	 * Result code of the last enemy action: 1 plain hit, 2 strong hit, 3 critical, 4 freeze, 5
	 * charm, 6 heal, 7 instant kill.
	 */
	/**
	 * Damage of the last target hit; after a freeze it holds the second target's damage.
	 */
	/**
	 * While nonzero, halves damage to the first target and counts down by one per hit, except on a
	 * charm.
	 */
	/**
	 * Same as oitarBlockTurns, for the second target held in lingStats.
	 */
	/**
	 * For the first target, index 0 is current HP and index 3 is the defence used in the damage
	 * reduction.
	 */
	/**
	 * For the second target, index 0 is current HP and index 3 is its defence.
	 */
	/**
	 * Read in pairs per stage: slot (turn-1)*2-2 holds the enemyTable row of the acting
	 * enemy, and the next slot holds the HP that a heal raises.
	 */
	/**
	 * Rows from loadEnemyTable: column 0 picks the action set in applyEnemyTurn, column 1 is the
	 * heal cap and column 2 is base damage.
	 */

	/**
	 * Set to 4 for plain or strong hits and 8 for special actions, always together with playEffect
	 * 3 or 5.
	 */
	/**
	 * A charm only starts while this is 0 and then sets it to 3.
	 */


	/**
	 * turn must be at least 2 here, or the enemySlots index (turn-1)*2-2 is
	 * negative; with turn 2 the row comes from slot 0 and the heal goes to slot 1.
	 */
	private void applyEnemyTurn(int target) {
		int multiHit = 0;
		int restoreHp = 0;
		int baseDamage = enemyTable[enemySlots[(turn - 1) * 2 - 2]][2];
		switch (enemyTable[enemySlots[(turn - 1) * 2 - 2]][0]) {
			case 100:
			case 50:

				int roll;
				// The roll is 1 to 10, each value about equally likely. Here 9 or 10 gives a
				// strong hit at 1.5 times damage, and 7 or 8 tries a charm.
				if (((roll = Math.abs(random.nextInt() % 10) + 1) > 8)) {
					baseDamage += baseDamage / 2;
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);

				}else if(roll > 6) {

					// Without a charm in progress, a charm zeroes the damage, but silenceChannels
					// and playEffect still run either way.
					if (charmCount == 0) {
						baseDamage = 0;
						actionStep = 8;
						action = 5; //enemy charm
						charmCount = 3; // charmed for 3 turns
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
				if ((roll = Math.abs(random.nextInt() % 10) + 1) > 8) {
					baseDamage += baseDamage / 2;
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);

				}else if(roll > 7){ // critical attack
					action = 3;
					actionStep = 8;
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
				if (((roll = Math.abs(random.nextInt() % 10) + 1) > 8)) {
					baseDamage += baseDamage / 2;
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);

				}else if(roll > 6){
					multiHit = 1; //enemy freeze
					action = 4;
					actionStep = 8;
					silenceChannels();
					playEffect(5);
				}
				break;
			case 75:
			case 150:
				// 7 or 8 heals the enemy by half its base damage in the final block, without
				// changing the damage dealt.
				if ((roll = Math.abs(random.nextInt() % 10) + 1) > 8) {
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);
					baseDamage += baseDamage / 2;

				}else if(roll > 6){ // heal
					restoreHp = 1;
					action = 6;
					actionStep = 8;
					silenceChannels();
					playEffect(5);
				}
				break;
			case 500:
				// The strongest action set checks the roll from highest down, one outcome per
				// value: 9-10 strong, 8 heal, 7 charm, 6 freeze, 5 critical, 4 instant kill; 1 to
				// 3 leave a plain hit.
				if ((roll = Math.abs(random.nextInt() % 10) + 1) > 8) {
					baseDamage += baseDamage / 2;
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);

				}else if(roll > 7){ // heal
					restoreHp = 1;
					action = 6;
					actionStep = 8;
					silenceChannels();
					playEffect(5);

				}else if(roll > 6){

					if (charmCount == 0) {
						baseDamage = 0;
						actionStep = 8;
						action = 5; //enemy charm
						charmCount = 3; // charmed for 3 turns
					}
					silenceChannels();
					playEffect(5);

				}else if(roll > 5){
					multiHit = 1; //enemy freeze
					action = 4;
					actionStep = 8;
					silenceChannels();
					playEffect(5);

				}else if(roll > 4){ // critical attack
					action = 3;
					actionStep = 8;
					silenceChannels();
					playEffect(5);
					baseDamage += baseDamage;

				}else if(roll > 3){ // instant kill
					action = 7;
					actionStep = 8;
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
				if ((roll = Math.abs(random.nextInt() % 10) + 1) > 9) {
					baseDamage += baseDamage / 2;
					action = 2;
					actionStep = 4;
					silenceChannels();
					playEffect(3);
				}
				break;
			default:
				break;
		}
		// The first target is hit only if still alive, and only when chosen or when a freeze hits
		// both.
		if (oitarStats[0] != 0 && (multiHit == 1 || target == 1)) {
			// Defence reduces damage quadratically. Example: base 25 with oitarStats[3] = 10
			// gives 25 - (100/8 + 5) = 25 - 17 = 8.
			int finalDamage = baseDamage - (oitarStats[3] * oitarStats[3] / 8 + 5);

			if (multiHit == 1){
				partyFlags[0] = true;
			}
			// Damage still equal to the table value with no freeze or heal means no modifier
			// applied, so the turn is reported as a plain hit.
			if(baseDamage == enemyTable[enemySlots[(turn-1)*2-2]][2] && multiHit == 0 && restoreHp==0){
				action = 1; //enemy hit
				actionStep = 4;
				silenceChannels();
				playEffect(3);
			}

			// At least 1 point always lands, even when defence exceeds base damage or a charm
			// zeroed it.
			if (finalDamage < 1) {
				finalDamage = 1;
			}
			// The block halves after the minimum clamp, so 1 becomes 0 in integer division.
			if(oitarBlockTurns!=0 && action!=5){
				finalDamage=finalDamage/2;
				oitarBlockTurns--;
			}

			damage = finalDamage;
			// HP is clamped at 0, which pickTarget and the battleOver test rely on.
			oitarStats[0] = oitarStats[0] - finalDamage;
			if(oitarStats[0]<0)
				oitarStats[0]=0;
		}

		if (lingStats[0] != 0 && (multiHit == 1 || target == 2)) {

			// The second target uses a gentler reduction. Example: base 25 with lingStats[3] = 10
			// gives 25 - (100/10 + 2) = 13.
			int finalDamage = baseDamage - (lingStats[3] * lingStats[3] / 10 + 2);
			if (multiHit == 1){
				partyFlags[1] = true;
			}
			if(baseDamage == enemyTable[enemySlots[(turn-1)*2-2]][2] && multiHit == 0 && restoreHp == 0){
				action = 1;
				actionStep = 4;
				silenceChannels();
				playEffect(3);
			}
			if (finalDamage < 1) {
				finalDamage = 1;
			}

			if(lingBlockTurns!=0 && action!=5){
				finalDamage=finalDamage/2;
				lingBlockTurns--;
			}

			damage = finalDamage;
			lingStats[0] = lingStats[0] - finalDamage;
			if(lingStats[0]<0)
				lingStats[0]=0;
		}

		// Only both targets at 0 HP ends the battle.
		if(lingStats[0]==0 && oitarStats[0]==0) {
			battleOver = true;
		}

		if(restoreHp==1){
			// Example: in stage 5 a row with base damage 1100 heals 550, capped at that row's
			// column 1 value of 10000.
			enemySlots[(turn-1)*2-1]+=baseDamage/2;
			if(enemySlots[(turn-1)*2-1]>enemyTable[enemySlots[(turn-1)*2-2]][1]){
				enemySlots[(turn-1)*2-1]=enemyTable[enemySlots[(turn-1)*2-2]][1];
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

		if(oitarStats[0]==0){
			target = 2;
		}else if(lingStats[0]==0){
			target = 1;
		}
		return target;
	}

	/**
	 * Replaces enemyTable with the stats for battle stages 1 to 5; any other stage leaves the
	 * previous table in place. Each row's column 0 matches a case in applyEnemyTurn.
	 */
	private static void loadEnemyTable(int tableIndex) {
		if (tableIndex == 1) {
			enemyTable = new int[][]{
					{1,   10,	 3, 1},
					{3,   30,	 9, 3},
					{5,   50,	 15, 5},
					{10, 500,	 25, 19},
			};
		}else if (tableIndex == 2) {
			// Two rows here carry a fifth value, which applyEnemyTurn never reads since it uses
			// columns 0 to 2 only.
			enemyTable = new int[][]{
					{5,		100, 	20, 5},
					{8,    	300, 	50, 25, 8},
					{10,  	500, 	75, 30, 10},
					{30, 	2000,	150, 85},
			};
		}else if (tableIndex == 3) {
			enemyTable = new int[][]{
					{20,	1000, 125,  60},
					{25,	1500, 200,  100},
					{30,	2000, 250,  175},
					{50,	5000, 320,  300}
			};
		}else if (tableIndex == 4) {
			enemyTable = new int[][]{
					{40,	3000,  280, 200},
					{45,	4000,  400, 250},
					{50,	5000,  600, 300},
					{75,   20000,  800, 450},
			};
		}else if (tableIndex == 5) {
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
	private static void loadDialog(int dialogId) {
		if(dialogId==100){
			dialogLines = new String[]{"Marisol", "Would you like to",
					"take a rest?"
			};
		}else if(dialogId==120){
			dialogLines = new String[]{"Fenwick", "Hi! I can help you",
					"record your  journal,",
					"would you be",
					"interested?"
			};
		}else if(dialogId==101){
			dialogLines = new String[]{"Tove", "",
					"MMmmmmmm..."
			};
		}else if(dialogId==102){
			dialogLines = new String[]{"Quill", "Huh? I am not the old man",
					"you are looking for! He is",
					"staying south west of the",
					"village"
			};
		}else if(dialogId==103){
			dialogLines = new String[]{"Rook", "",
					"You May Not Pass"
			};
		}else if(dialogId==105){
			dialogLines = new String[]{"Bastian", "",
					"Psst!! Want to buy ",
					"any cheap potion?"
			};
		}else if(dialogId==106){
			dialogLines = new String[]{"Orrin", "She loves me...she loves",
					"me not... What??? Here,",
					"take this and leave me",
					"alone. Sigh..."
			};
		}else if(dialogId==107){
			dialogLines = new String[]{"Garrick", "",
					"We just got married and",
					"I love her very much"
			};
		}else if(dialogId==108){
			dialogLines = new String[]{"Unknown girl", "",
					"............................",
			};
		}else if(dialogId==109){
			dialogLines = new String[]{"Old Wise Man", "The information you seek",
					"lies at the ruins beyond",
					"the graveyard and the",
					"jungle. Do be careful."
			};
		}else if(dialogId==1){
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
		}else if(dialogId==2){
			dialogLines = new String[]{"Soothing aura that will",
					"heal vitality",
					"Call upon the gods to grant",
					"your companion another life",
			};
		}else if(dialogId==3){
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
		}else if(dialogId==110){
			dialogLines = new String[]{"Orrin", "",
					"Go Away!"
			};
		}else if(dialogId==111){
			dialogLines = new String[]{"", "",
					"The Door is locked!"
			};
		}else if(dialogId==112){
			dialogLines = new String[]{"", "",
					"Mmm what is this hole",
					"For??",
			};
		}else if(dialogId==113){
			dialogLines = new String[]{"", "",
					"Something opens"
			};
		}else if(dialogId==114){
			dialogLines = new String[]{"Skeleton King", "",
					"Die! Mortals!!"
			};
		}else if(dialogId==115){
			dialogLines = new String[]{"", "",
					"Nothing here",
			};
		}else if(dialogId==116){
			dialogLines = new String[]{"", "",
					"There is a bar here"
			};
		}else if(dialogId==117){
			dialogLines = new String[]{"VALE", "I would advice you",
					"to train here and",
					"prepare yourself before",
					"venturing any further."
			};
		}else if(dialogId==118){
			dialogLines = new String[]{"Hollis", "",
					"Thanks for paying",
					"respect"
			};
		}else if(dialogId==119){
			dialogLines = new String[]{"Corwin", "",
					"I lost something",
					"here."
			};
		}else if(dialogId==121) {
			dialogLines = new String[]{"Lorcan", "", "I miss someone so much."};
		}else if(dialogId==122) {
			dialogLines = new String[]{"Sefa", "I want to add the flower", "of death to my collection", "but the old granny guarding", "it wont let me pass."};
		}else if(dialogId==123) {
			dialogLines = new String[]{"Sefa", "Thank you for your help.", "Here, take one. You", "might need it."};
		}else if(dialogId==124) {
			dialogLines = new String[]{"Barnaby", "I am looking for the four", "element stones for my", "research, can you help", "me look for it?"};
		}else if(dialogId==125) {
			dialogLines = new String[]{"Barnaby", "Thanks", "My wife says you may", "pass."};
		}else if(dialogId==126) {
			dialogLines = new String[]{"Odile", "If you can help my", "husband finish his", "research, i will let you", "pass."};
		}else if(dialogId==127) {
			dialogLines = new String[]{"Wren", "I cannot return to my", "village because there is", "a werewolf there. Can you", "help me?"};
		}else if(dialogId==128) {
			dialogLines = new String[]{"Isolde", "It's too dangerous for her", "to get the flower alone", "the flower is between", "the rocks."};
		}else if(dialogId==129) {
			dialogLines = new String[]{"", "", "There is something", "strange about this rock"};
		}else if(dialogId==130) {
			dialogLines = new String[]{"", "", "MMmm.... These flower", "look strange."};
		}else if(dialogId==131) {
			dialogLines = new String[]{"Old Magi", "Kill all the skeletons", "and you may pass."};
		}else if(dialogId==132) {
			dialogLines = new String[]{"Thaddeus", "", "Do you need anything?"};
		}else if(dialogId==133) {
			dialogLines = new String[]{"Ambrose", "Great! You have passed", "the test. I wish you", "all the best."};
		}else if(dialogId==134) {
			dialogLines = new String[]{"Skeleton", "", "Kill! Kill! Kill!"};
		}else if(dialogId==135) {
			dialogLines = new String[]{"WereWolf", "", "Ahhh........", "Fresh Meat!!"};
		}else if(dialogId==136) {
			dialogLines = new String[]{"Ambrose", "", "There are still some", "skeletons left."};
		}else if(dialogId==137) {
			dialogLines = new String[]{"Percival", "Get on the blue", "box, press", "5 and you'll be ", "teleported to a new location. "};
		}else if(dialogId==138) {
			dialogLines = new String[]{"Lucan", "", "You may not pass!"};
		}else if(dialogId==139) {
			dialogLines = new String[]{"Everett", "", "Do you need some healing?"};
		}else if(dialogId==140) {
			dialogLines = new String[]{"Gargoyle", "", "......"};
		}else if(dialogId==141) {
			dialogLines = new String[]{"Soldier", "", "Your may not pass!"};
		}else if(dialogId==142) {
			dialogLines = new String[]{"Soldier", "", "Good luck!"};
		}else if(dialogId==143) {
			dialogLines = new String[]{"Cedric", "", "Would you like to save", "here?"};
		}else if(dialogId==144) {
			dialogLines = new String[]{"", "", "Something changes"};
		}else if(dialogId==145) {
			dialogLines = new String[]{"Gargoyle Stone", "", "....."};
		}else if(dialogId==146) {
			dialogLines = new String[]{"Dracula Queen", "", "Go away!!! Mortals!", "or suffer my wrath!"};
		}else if(dialogId==147) {
			dialogLines = new String[]{"", "", "Hmm... this is not the", "correct sequence."};
		}else if(dialogId==148) {
			dialogLines = new String[]{"", "", "The stone glows.", "I must be near now."};
		}else if(dialogId==149) {
			dialogLines = new String[]{"Dracula", "Wa ha ha ha......", "I never guess you", "would make it this far.", "But this ends now!!!"};
		}else if(dialogId==150) {
			dialogLines = new String[]{"CHEAT ENABLE", "", "CHEATER!!!"};
		}else if(dialogId == 60){
			// Ids 60 and 61 hold longer story text, including empty lines used as spacing.
			dialogLines = new String []{"Oitar, who is a half","ghost, yearns to be","fully human. Accompanied","by his companion, Ling,",
					"he begins his search for","the Potion of Exodas","which could complete",
					"his human form.","","",
					"KEY CONFIGURATION","","Keypad 2 - Move Up",
					"Keypad 4 - Move Left","Keypad 6 - Move Right",
					"Keypad 8 - Move Down"

			};
		}else if(dialogId == 61){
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




/*
 * A Nokia full-screen canvas whose static fields share the game's images, item counts and sound
 * player, and whose helpers build level grids, play sounds and draw bitmap text. buildLevelGrid
 * turns one hard-coded character string per level into a byte matrix sized by level number. Text
 * drawing is a two-step path: drawText first measures a string with glyphWidth to place it by
 * alignment, then draws each character by clipping to one cell of a font sheet and shifting the
 * sheet so the cell chosen by glyphIndex lands at the pen. loadFonts must have filled a font's
 * image before drawText uses that font. releaseImages clears the screen images but keeps the font
 * sheets.
 */


    /**
     * Shared by toggleSound, silenceChannels and playEffect; each wraps its use in a try block, so
     * calls made before this is set fail silently instead of throwing.
     */
    /**
     * Font sheets for drawText fonts 1, 2 and 3, with cells of 5x5, 7x9 and 20x15 pixels and ten
     * cells to a row; releaseImages leaves these three in place.
     */
    public static Image smallFontImage;
    public static Image mediumFontImage;
    public static Image largeFontImage;
    /**
     * Only slots 0-8 are ever read, so the array needs at least nine entries; a slot counts as
     * held whenever its value is non-zero.
     */
    public int awaitingKey;
    /**
     * Entry 2 holds the sound toggle's label, so the array needs at least three entries before
     * toggleSound runs.
     */
    /**
     * True while the canvas is hidden and false once it is shown again.
     */

    // Decodes a level layout: one character per cell, '1'-'9' and 'a'-'h' give tile ids 1-17, anything else stays 0.
    private static byte[][] buildLevelGrid(final int level) {
        // The level must be 1 to 7; any other value leaves data empty, and the first charAt in the
        // loop then throws StringIndexOutOfBoundsException.
        String data = "";
        if (level == 1) {
            data = "2222222223422222222210000000066000000001100000000000000000011600000000000000000110000000000000000001111111111110008a000111111000051000007001100000000001110000011000000000000111000110589a0000000000000110000000000008a00001100000000089a000000110000000650000000001100000000000000608a11100000000000000000111000000000008a8a0011100899a000000000001111070000000000000111111000000000000011111111111111111111111";
        } else if (level == 2) {
            data = "555955555555555555555555555555500705000000000000000000000005500005000000000000000000000005555355000000000000000000000005500000005555555555555555055005500000055000000000000005005005555555550000000000000005005005550000000000000000000005005005555000005555550555555555005005500008200005000000000005005005500000100005000000000005065005500000000000000000000005005005500000000000000000000005005005550555505555555555555005555005500050000000050000050000000005500050000000050000050000000005500050005000050000055555500555500000005000000000050000000005500000000000000000050000000005555555555555555500050000000005500000000000000500050200200205500000000000000500050100100105500000000000000500050000000005500000000000000500050280200205555055555555550500050100100105500000500000050500050000000005500000500000050000050200200205500800500000000000050100100105500000500000000000050000000005555a55555555555555555555555555";
        } else if (level == 3) {
            data = "59555555555555555555555555555555555555555555555955303333333333333333333334444444444444444554442440455000000333333333333333334444444444444445544005370550000000000000000000444444000000444000055400053005500000000000000000000000070000000000000550000530055333333333333444455555555000005000000005500055304553333333555555555555555550000550000000035005550045530000300000000050000000000055500000000350005500455320003000000000500005555555555000053333000005004553000000000050005000555555555500005333000000050045530000300000500050000000000050000000000000000500455300003000005000500000000000500000000000000005000553333330000050000000000000005000005555553333350005500000000000500000000000000050000000333335555500055000000000005555555555555500550000000000000555000550055555555555000000000005005533000000000000550005500000000000050555555555050055533000000000005500055000000000000505000000050500515533555500000005000555555555555005050555550505005545553335000000050005544440000000050505141505050005444555333300000500055440000000000505050000050500054444455553500005000554400000000005050555555505000544400000000000550005540003333333350500000000057005440000000000005500055400034444444505555555555500054000000000000055000554000344444445000000000000000540000000555500000005540003440604450000000000000005400000555500000000055400000000004333333333333333344000055555000055550554000000000044444444444444444400005533500000533505500000000000004444444444444000000553300000005005055000000000000000000000000000000003330000000050050550111150000000000000000000000553335300000000500505500000540000000000000005555555535053350000055005055111105400055555555555555555555000853500005500050550000054000000000055555550000000000535000550000005501111544000000000000000000000030055300055000000055000005544000000440000000000000335533005500000000551111005444000044444444444440000333300050005555355500000055444444444455555555550000000000500553355355001555555544455555503323333555000000005005000055550013333005555500000000033000055000000050050000055500330000000550000000000000000055000000505500000555003308000005005555555555000000053303335055005005550033300000050005333333355500000533003350000050055550033333330500000000000005500005333233500000500355500000000005000000000000005500055335335000005003551555555555555555555000000005000055333350000550035555444444444444444455555600050000055555555555000355000000000000000000000000005500000000000000000033550000000000000000000000000050000000000000000003335555a5555555555555555555555555555555555555555555555";
        } else if (level == 4) {
            data = "111111111111111111111111111911100000000000000000000000001801101111111111111111111111001001101444445444444400000031001001101444440000300000000001001001170000000000300000000001001001100000000001111111100001001001111111111111111111114001001001100000000000300040004001001001104444444444444040404001001001100000000001111040500001001001144444444001441000400001000001100000000001001000400001000001100444544441001111111111111111100000000001000000000000000371140000000001000000000000000401144444444001001111111111004401100000000001000000000000044401100000000001001000000000000001100000000001001001000000000001111111111331001001111111111111146000001001001000000000000051140000001000001000003100000441140001331000001000003111111441140001001000001000000000001111140001001111111111000000000031140001001345443111111000000001140001000000000000030000000001140001000000000000030000000001112111111111111111111111111111";
        } else if (level == 5) {
            data = "558555555555555555555555555555500000500000011441151140000025500000600000050314151400070005540001355500700001555300000005555555555550500000455500000005511101142455500000055555000035500000000011550000035554500005530000000000355000000451450005500550555000005000000001140005500455405550005530000000550005500045030040000555000000455005500005500000001530140003050535500003550000005000114500150045555555555555035000001055550455530014410554555000021000013055500141140050000000115000000555500002410050000000143000000535500000000050055555555000000505510000000150001500035500045005554000041150005100000500055005551000001150001300001500350005551111004510555550011540500005551000000453504450011555400005510000003451000155001554300005500011114551000015000555000005500100000551000015000005500005500100000755100001150005500005500000550055140000111534540005530005555001510200003155544255555555555594155555555555555555";
        } else if (level == 6) {
            data = "311111111111133a33113111111113270000060000727872742444444442200000000000020002002000000002200003000000020002002000000002200002000000033433003133031113311302000000020002000026000072240003111130020002000020000002200002000020024042000020000002200002000020020002000020000002203113403020420002000020000002200042002020024042000020000002200002002020020002000020000002200002402020420002000020000002311302002020024043134331313432240002002020020002700007270002200002402020420002000000200002200002002020024042000000200002203113002020020002006000200602200042402020420002000000200002200002002020024042000000200002200002002030020002000000200002311302402000420602000000200002240002002000020002000000200002200002002000020002000000200002313433343111133433111343334313270000000000000000000000000072200000000000007670000000000002200000000000000000000000000002200000000000000000000000000002hgggggggggggggh9hgggggggggggghbbcbbbbbcbbbcbebbbcbbbcbbbbbbcccbbbbbbbbbbcbbbbbcbbbbbbbbccbcccbbbbbbbbbcfbbbfcbbbbbbbbbbbcccccbbbbbbbcbcccbcbbbbbbbbbbbcccccccccccccdcccdcccccccccccc";
        } else if (level == 7) {
            data = "211111111111111111111111111112200000000000000002600006300062200031111130000003003000000002200000000020000000002000000002200000000020000000002000300002311414113031431113413111315732260080063028020902082600000062200000000020020002002000000002200000003020020002002000003002311414113020031713002000002002260080063020020002002000002002200000000020020002002000002002200000003037531713373000002002314373113020020002000000002002260200062020020002000000002002200200002020020002000031413002200200002020020002000026000002200200002030033732000020003002200200002000000002000020003413200200002000000002000020002062200311303111111113731131113002200086202600000000000000862002200000202000000000000000002002200000202003111111111115733573200000202002680000000000000002200000202002000000000000000002200311302802031414111111137313200000002002026080000000000062200000002002020000000000000002311111113113a31111111111111113";
        }
        // idx walks the string row by row, so each string needs at least h*w characters; anything
        // past that is ignored.
        int idx = 0;
        int h, w;
        // Level 1 reads 400 characters, level 3 reads 2500, level 6 reads 35 rows of 30 for 1050,
        // and the rest read 900.
        if (level == 1)      { h = 20; w = 20; }
        else if (level == 3) { h = 50; w = 50; }
        else if (level == 6) { h = 35; w = 30; }
        else                  { h = 30; w = 30; }
        // Indexed as grid[row][col]; the new array is zero-filled, so '0' and any character with
        // no case stay 0 without a write.
        final byte[][] grid = new byte[h][w];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                switch (data.charAt(idx)) {
                    case '1': case '2': case '3': case '4': case '5':
                    case '6': case '7': case '8': case '9':
                        // A digit maps to its own value, so '7' - '0' gives 7.
                        grid[row][col] = (byte) (data.charAt(idx) - '0');
                        break;
                    // Letters continue on from 9, so 'a' gives 10 and 'h' gives 17.
                    case 'a': grid[row][col] = 10; break;
                    case 'b': grid[row][col] = 11; break;
                    case 'c': grid[row][col] = 12; break;
                    case 'd': grid[row][col] = 13; break;
                    case 'e': grid[row][col] = 14; break;
                    case 'f': grid[row][col] = 15; break;
                    case 'g': grid[row][col] = 16; break;
                    case 'h': grid[row][col] = 17; break;
                }
                // idx moves on for every character, matched or not, so each cell stays lined up
                // with its character.
                idx++;
            }
        }
        return grid;
    }

    /**
     * Flips soundPlayer.soundOn and rewrites menuLabels[2] to match. Switching sound off runs
     * silenceChannels first, then clears the flag. In the else branch the flag is set before the
     * label is written, so if the label write throws, the flag has already changed and the
     * exception is swallowed.
     */
    private void toggleSound() {
        try {
            if (soundPlayer.soundOn) {
                silenceChannels();
                soundPlayer.soundOn = false;
                menuLabels[2] = "Sound On";
            } else {
                soundPlayer.soundOn = true;
                menuLabels[2] = "Sound Off";
            }
        } catch (Exception ex) { }
    }

    private static void silenceChannels() {
        // Covers channels 0-8, and each call has its own try, so one failing channel does not stop
        // the rest from being set to 0.
        for (int i = 0; i < 9; i++) {
            try {
                soundPlayer.setVolume(i, 0);
            } catch (Exception ex) { }
        }
    }

    private static void playEffect(final int sectionIndex) {
        try {
            // Passes the section index with fixed arguments 50, 1 and 1; any failure is ignored so
            // a sound problem never reaches the caller.
            soundPlayer.play(sectionIndex, 50, 1, 1);
        } catch (Exception ex) { }
    }

    /**
     * Counts non-zero slots among the first nine, giving 0 to 9; for counts {3,0,1,0,0,0,0,0,0} it
     * returns 2.
     */
    private static int countHeldItems() {
        int count = 0;
        for (int i = 0; i < 9; i++) {
            if (itemCounts[i] != 0) count++;
        }
        return count;
    }

    // Returns the slot of the index-th non-empty item; if there is none, the number of non-empty items minus one.
    private static int findHeldItemSlot(final int index) {
        // Starting at -1 makes the first non-zero slot count as 0. For counts {0,4,0,2,0,...} and
        // index 1, slot 1 brings counting to 0 and slot 3 brings it to 1, which matches, so it
        // returns 3. A miss returns a value that also looks like a slot number, so callers should
        // keep index below countHeldItems().
        int counting = -1;
        for (int i = 0; i < 9; i++) {
            if (itemCounts[i] != 0) counting++;
            if (counting == index) { counting = i; break; }
        }
        return counting;
    }

    /**
     * Nulling the references lets the images be collected once nothing else holds them, and
     * System.gc only asks for a collection. These fields read null until they are assigned again.
     */
    private static void releaseImages() {
        try {
            if (bgImage != null) bgImage = null;
            if (largeDigitFont != null) largeDigitFont = null;
            if (logoImage != null) logoImage = null;
            if (cursorImage != null) cursorImage = null;
            if (effectImages != null) effectImages = null;
            if (enemyImages != null) enemyImages = null;
            if (bubbleImage != null) bubbleImage = null;
            if (barImage != null) barImage = null;
        } catch (Exception ex) { }
        System.gc();
    }

    /**
     * The platform calls this when the canvas becomes visible; the flag is cleared and a repaint
     * is requested so the screen is redrawn.
     */
    public final void showNotify() {
        tickPaused = false;
        repaint();
    }

    /**
     * The platform calls this when the canvas is hidden; tickPaused records that state and a repaint is
     * still requested.
     */
    public final void hideNotify() {
        tickPaused = true;
        repaint();
    }

    /**
     * Uses the same advances drawText uses for alignment; for font 1, "Hi" gives 6 + 4 = 10. A
     * font other than 1-3 measures 0.
     */
    private int textWidth(final String text, final int font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += glyphWidth(text.charAt(i), font);
        }
        return width;
    }

    /**
     * Only a flag of exactly 1 loads that sheet, and other values keep the current image. All
     * three loads share one try, so an exception in one load skips every load after it.
     */
    private static void loadFonts(final int loadSmall, final int loadMedium, final int loadLarge) {
        try {
            if (loadSmall == 1) {
                smallFontImage = getImage(1170);
            }
            if (loadMedium == 1) {
                mediumFontImage = getImage(21782);
            }
            if (loadLarge == 1) {
                largeFontImage = getImage(39831);
            }
        } catch (Exception ex) { }
    }

    // align: 0 = left, 1 = centred, anything else = right-aligned at x.
    private void drawText(final Graphics g, final String text, int x, final int y, final int font, final int align) {
        // Right alignment moves the anchor one pixel left before measuring.
        if (align == 2) {
            x--;
        }
        // The caller's clip is saved and put back at the end.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        final int startX = x;
        // After this pass x equals startX plus the total advance, so x - startX is the string's
        // width.
        for (int i = 0; i < text.length(); i++) {
            x += glyphWidth(text.charAt(i), font);
        }
        int drawX;
        if (align == 0) {
            drawX = startX;
        } else if (align == 1) {
            // With startX 60 and width 20, centred text starts at 50; in the right-aligned branch
            // below it starts at 40 and ends at 60.
            drawX = startX - (x - startX) / 2;
        } else {
            drawX = startX - (x - startX);
        }
        for (int i = 0; i < text.length(); i++) {
            final int glyph = glyphIndex(text.charAt(i));
            final int advance = glyphWidth(text.charAt(i), font);
            // Clipping to one cell at the pen makes only that glyph of the sheet visible. The cell
            // can differ from the advance: small-font cells are 5 wide, but most advances are 6
            // and narrow ones are 2.
            if (font == 1) {
                g.setClip(drawX, y, 5, 5);
            } else if (font == 2) {
                g.setClip(drawX, y, 7, 9);
            } else {
                g.setClip(drawX, y, 20, 15);
            }
            // Font sheets hold 10 glyphs per row.
            final int row = glyph / 10;
            if (font == 1) {
                // Shifting the sheet left and up by the cell's position puts that cell at the pen.
                // For medium 'M', index 12 is row 1, column 2, so the sheet is drawn at drawX -
                // 14, y - 9.
                g.drawImage(smallFontImage, drawX - (glyph - 10 * row) * 5, y - 5 * row, Graphics.TOP | Graphics.LEFT);
            } else if (font == 2) {
                g.drawImage(mediumFontImage, drawX - (glyph - 10 * row) * 7, y - 9 * row, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(largeFontImage, drawX - (glyph - 10 * row) * 20, y - 15 * row, Graphics.TOP | Graphics.LEFT);
            }
            // The pen moves by the glyph's advance rather than the cell width, which gives
            // proportional spacing.
            drawX += advance;
        }
        // The clip is restored only after the last glyph, so everything drawn between the setClip
        // calls stays clipped to the current cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the pen advance in pixels for font 1, 2 or 3, and 0 for any other font. Upper and
     * lower case are listed together, so most letters advance the same in both cases. Characters
     * not listed default to 6, 6 and 12 for fonts 1, 2 and 3.
     */
    private static int glyphWidth(final char ch, final int font) {
        if (font == 1) {
            if (ch == ':' || ch == '.' || ch == '\'' || ch == ',' || ch == '!')
                return 2;
            if (ch == '[' || ch == ']' || ch == '-' || ch == 'I' || ch == 'i')
                return 4;
            return 6;
        }
        if (font == 2) {
            if (ch == ':' || ch == '.' || ch == '!' || ch == '\'')
                return 3;
            if (ch == ',' || ch == '[' || ch == ']')
                return 4;
            if (ch == 'I' || ch == 'i' || ch == 'J' || ch == 'j' || ch == '1')
                return 5;
            if (ch == '/' || ch == '&' || ch == '*' || ch == '#'
                    || ch == 'w' || ch == 'W' || ch == 'M' || ch == 'm'
                    || ch == 't' || ch == 'T')
                return 7;
            return 6;
        }
        if (font == 3) {
            if (ch == 'D' || ch == 'd' || ch == 'K' || ch == 'k'
                    || ch == 'N' || ch == 'n' || ch == 'Q' || ch == 'q'
                    || ch == 'X' || ch == 'x' || ch == '&')
                return 16;
            if (ch == '*' || ch == 'L' || ch == 'l' || ch == 'S'
                    || ch == 's' || ch == '2' || ch == '5'
                    || ch == '7' || ch == '9')
                return 11;
            if (ch == 'A' || ch == 'a' || ch == 'G' || ch == 'g'
                    || ch == 'O' || ch == 'o' || ch == 'U' || ch == 'u'
                    || ch == 'V' || ch == 'v' || ch == '@')
                return 15;
            if (ch == 'B' || ch == 'b' || ch == 'C' || ch == 'c'
                    || ch == 'E' || ch == 'e' || ch == 'Y' || ch == 'y')
                return 13;
            if (ch == 'R' || ch == 'r' || ch == 'T' || ch == 't'
                    || ch == 'Z' || ch == 'z')
                return 14;
            if (ch == ':' || ch == '.' || ch == '!')
                return 5;
            if (ch == '[' || ch == ']' || ch == '\'' || ch == ',')
                return 6;
            if (ch == 'J' || ch == 'j' || ch == '/' || ch == '?')
                return 8;
            if (ch == '1') return 9;
            if (ch == 'I' || ch == 'i' || ch == '-') return 7;
            if (ch == '3') return 10;
            if (ch == 'H' || ch == 'h') return 17;
            if (ch == 'M' || ch == 'm') return 18;
            if (ch == 'W' || ch == 'w') return 19;
            return 12;
        }
        return 0;
    }

    private static int glyphIndex(final char ch) {
        // Both cases of a letter share one cell, so 'C' and 'c' both give 2.
        if (ch >= 'A' && ch <= 'Z')
            return ch - 65;
        if (ch >= 'a' && ch <= 'z')
            return ch - 97;
        // '1' to '9' follow the letters at 26 to 34, so '5' gives 30 and lands in sheet row 3,
        // column 0.
        if (ch >= '1' && ch <= '9')
            return ch - 49 + 26;
        // '0' comes after '9', at 35.
        if (ch == '0')
            return 35;
        if (ch == ':')
            return 36;
        if (ch == '-')
            return 37;
        if (ch == '(')
            return 38;
        if (ch == ')')
            return 39;
        if (ch == '.')
            return 40;
        if (ch == '/')
            return 41;
        if (ch == '&')
            return 42;
        if (ch == '\'' || ch == '"')
            return 43;
        if (ch == '@')
            return 44;
        if (ch == '!')
            return 45;
        if (ch == ',')
            return 46;
        if (ch == '?')
            return 47;
        if (ch == '*')
            return 48;
        if (ch == '#')
            return 49;
        // Every other character, space included, uses cell 50, which is row 5, column 0 of a
        // sheet, so each sheet must hold at least 51 cells.
        return 50;
    }

}
