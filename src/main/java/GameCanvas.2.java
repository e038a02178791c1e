/*
 * Builds the game's full-screen canvas and renders every screen into one shared 176x208 off-screen
 * image before copying it to the display. The constructor fills the menu and shop tables, resets
 * images and fonts, starts the world and hero, and creates the off-screen buffer only when none
 * exists yet. paint() resets the buffer's clip, picks a drawing routine from the static screenId,
 * then copies the buffer to the real screen. Most game state is held in static fields, so every
 * instance and every drawing routine reads and writes the same values.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main canvas. Screens are drawn into an off-screen image, which paint() then copies
// to the display.
public final class GameCanvas extends FullCanvas implements Runnable
{
    public boolean failed;
    public Thread worker;
    public String infoText = "";
    public String headerText = "";
    public String bodyText = "";
    public int gameMode = 1;
    public int loadPhase = 0;
    public int score;
    public MainMidlet midlet;
    public GameLogic data;
    public static TileMap gameState;
    public Timer gameTimer;
    public static boolean imagesPending = true;
    public static Image[] animFrames;
    public static boolean isPaused = false;
    public static byte[] codes = new byte[10];
    public static GameSession player;
    /**
     * Graphics of the off-screen buffer; static, so all canvases draw into the same image.
     */
    public static Graphics graphics;
    public Random random = new Random(System.currentTimeMillis());
    public static GameWorld hero;
    public static Image iconImage;
    public static Image background;
    public static Image bgTile;
    public static Image background2;
    public static Image portraitImage;
    public static Image logoImage;
    public static Image cursorImage;
    public static Image bgImage;
    public static Image largeDigitFont;
    public static Image dialogImage;
    public static Image frameImage;
    public static Image[] battleFrames;
    public static Image[] digitFonts;
    public static boolean[] partyFlags = new boolean[3];
    public static boolean[] inactive = new boolean[2];
    public static String[] dialogLines;
    public static int itemCursor;
    public static int screenId;
    public static int menuCursor;
    public static int animFrame;
    public static int stage;
    public static int chapter;
    public static int countdown;
    public static int inputMode;
    public static int frameCounter;
    public static int goldGain;
    public static int enemyCount;
    public static int bounceOffset;
    public static int bonusCount;
    public static int activeSlot;
    public static int playerX;
    public static int chapter2;
    public static int defBonus;
    public static int fadeAlpha;
    public static int downCount;
    public static int hpBonus;
    public static int element2;
    public static int element1;
    public static int blockCountA;
    public static int blockCountB;
    public static int lastDamage;
    public static int difficultyStep;
    public static int battleStage;
    public static int gold;
    public static boolean active;
    public static boolean battleOver;
    public static boolean hasItems;
    public static boolean battleActive;
    public static boolean dialogActive;
    public static boolean dialogOpen;
    public static int[] items;
    public static int[] gold2;
    public static int[] itemCounts;
    public static int[] equip;
    public static int[] effect;
    public static int[] partyHealth;
    public static int[][] enemyTable;
    public int animating;
    public int characterId;
    public int choiceCount;
    public int counter;
    public int cursorIndex = 0;
    public int cursorSlot;
    public int cursor;
    public int bounceCount;
    public int axis;
    public int actionCost;
    public int columns = 4;
    public int lineHeight = 8;
    public int delay;
    public int actionKind;
    public int leftMargin = 10;
    public int topMargin = 12;
    public int comboCount;
    public int actionKind2;
    public int tryCount;
    public String[] menuLabels;
    public String[] itemNames;
    public String[] itemPrices;
    public boolean dirty;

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
        loadDigitFonts(1, 1, 1);

        dialogOpen = false;

        dirty = false;
        gold = 0;
        
        // If init or the hero construction throws, the exception is discarded and hero keeps its
        // previous value, which is null on the first construction.
        try
        {
            GameWorld.init();
            hero = new GameWorld(-100, -100, 176, 208, 4, 2, 0, 10);
        }
        catch (Exception exception) {}

        gameState = new TileMap();

        // Only the first canvas allocates the buffer; later instances reuse the same static image
        // and Graphics.
        if (graphics == null)
        {
            background2 = Image.createImage(176, 208);
            graphics = background2.getGraphics();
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
            case 60:
            case 61:
                drawScreen(3);
                break;

            case 11:
            case 12:
                drawScreen(2);
                break;

            case 30:
            case 31:
                drawScreen(4);
                break;

            case 20:
            case 21:
                drawScreen(1);
                break;

            case 50:
                drawScreen(5);
                break;

            case 51:
                drawScreen(6);
                break;

            case 90:
                renderScreen();
                break;

            case 91:
                drawBattleScene();
                break;
        }

        // Here graphics is the display's parameter, not the static field. Anchor 0 counts as
        // top-left, so the whole buffer lands at the screen origin.
        graphics.drawImage(background2, 0, 0, 0);
    }

    /**
     * Draws the status panel for the selected character. When animating is 1 it shows the skill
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
        int labelOffset;

        if (characterId == 1)
        {
            drawText(graphics, "Name : Oitar", 60, 27, 1, 0);
            labelOffset = 0;
        }
        else
        {
            drawText(graphics, "Name : Ling", 60, 27, 1, 0);
            labelOffset = 10;
        }

        drawText(graphics, (new StringBuffer()).append("LEVEL ").append(getStat(4 + labelOffset)).toString(), 60, 19, 1, 0);
        drawText(graphics, (new StringBuffer()).append("HP   : ").append(getStat(1 + labelOffset)).append("/").append(getStat(5 + labelOffset)).toString(), 60, 35, 1, 0);
        drawText(graphics, (new StringBuffer()).append("MP   : ").append(getStat(2 + labelOffset)).append("/").append(getStat(6 + labelOffset)).toString(), 60, 43, 1, 0);
        drawText(graphics, (new StringBuffer()).append("EXP  : ").append(getStat(3 + labelOffset)).append("/").append(getStat(9 + labelOffset)).toString(), 60, 51, 1, 0);
        drawText(graphics, "DESC", 3, 154, 2, 0);

        if (animating == 1)
        {
            // The highlight bar is drawn only when at least one skill is known: stage above 4 for
            // character 1, or gold2[3] above 10 for character 2.
            if ((stage > 4) && (characterId == 1) || (gold2[3] > 10) && (characterId == 2))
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
                if (gold2[3] > 10)
                {
                    drawText(graphics, "Heal", 22, 89, 1, 0);
                    drawText(graphics, "150 MP", 115, 89, 1, 0);
                }

                if (gold2[3] > 35)
                {
                    drawText(graphics, "Revive", 22, 97, 1, 0);
                    drawText(graphics, "1000 MP", 115, 97, 1, 0);
                }
            }

            drawText(graphics, "SKILL", 4, 69, 3, 0);

            if ((stage > 4) && (characterId == 1) || (gold2[3] > 10) && (characterId == 2))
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
}
