/*
 * Draws the game's three screens into the shared static graphics context, picked by currentState:
 * 0 is the tile map with an optional dialog box, an item-received banner and repaint countdowns; 1
 * is the menu with its pop-ups and the chapter mini-map; 2 is the shop's buy and sell lists.
 * Inside the menu and the shop, animFrame picks the sub-view or pop-up, and in the shop its parity
 * picks Buy or Sell. drawFrame paints every boxed panel as nested filled rectangles, keyed by a
 * style number. All layout assumes a 176x208 screen, so graphics, tileMap, the images and the
 * string arrays must be set before rendering.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold screen state shared with the rest of the game; renderScreen only reads them,
 * except that it changes itemCursor, active, enemyCount and cursor.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public static Graphics graphics;
	public static Image cursorImage;
	public static Image portraitImage;
	public static TileMap tileMap;
	public static GameWorld hero;
	public static Image background2;
	public int byteLimit = 8;
	/**
	 * Quantity picked in the shop; it is multiplied by the item price to show the total.
	 */
	public int tryCount;
	public static String[] dialogLines;
	public static int frameCounter;
	public static String[] menuLabels;
	/**
	 * When zero, the Sell tab shows no list and no total.
	 */
	public int choiceCount;
	public static String[] itemNames;
	public static String[] itemPrices;
	public static int[] itemCounts;
	public static int gold;
	/**
	 * Frames left for the item-received banner; each render takes one off.
	 */
	public static int itemCursor;
	/**
	 * Index of the highlighted side-menu button, 0 to 7.
	 */
	public static int menuCursor;
	public int scrollOffset;
	public int rowHeight = 12;
	/**
	 * In the shop, the highlighted list row; in the map view, the value 1 requests one full map
	 * redraw.
	 */
	public int cursor;
	public static int chapter;
	public static int playerX;
	public static int playerY;
	public static int currentState;
	public static int animFrame = 0;
	/**
	 * Play time in seconds, shown as hours:minutes:seconds.
	 */
	public static int bonusCount;
	public int counter;
	public static boolean isTarget;
	/**
	 * Picks the banner text, 1 to 5; any other value leaves the banner frame empty.
	 */
	public static int enemyHp;
	/**
	 * Each render takes one off and asks for another repaint until it reaches zero.
	 */
	public static int enemyCount;
	public static boolean active;
	public static boolean dialogIndex;
	

	
	/**
	 * Reads the shared state and branches on currentState, then on animFrame, to draw one whole
	 * frame. It draws boxes with drawFrame and text with drawText. Some branches also count state
	 * down and force extra repaints.
	 */
	private void renderScreen() {
		if (currentState == 0) {
			tileMap.draw(graphics, background2, hero, active);
			if (isTarget == true) {
				hero.moveBy(0, 0);
				drawFrame(graphics, 0, 163, 176, 7, 1);
				drawFrame(graphics, 0, 170, 176, 38, 2);
				int lineCount = dialogLines.length;
				int stopX = 0;
				int i=0;
				int temp = 168;
				drawText(graphics, dialogLines[i], 5, 160, 2, stopX);
				while (i < (lineCount-1)) {
					int dialog2 = temp + 7 * (i+1);
					drawText(graphics, dialogLines[i+1], 88, dialog2, 1, 1);
					i++;
				}
				if (dialogIndex == true) {
					drawText(graphics, "Ok", 3, 200, 1, 0);
					drawText(graphics, "No", 173, 200, 1, 2);
				}
			}
			if (itemCursor > 0) {
				drawFrame(graphics, 20, 10, 140, 16, 3);
				switch (enemyHp) {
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
				// When the countdown reaches zero, active is set and serviceRepaints forces the
				// repaint to finish before this method goes on.
				itemCursor--;
				if (itemCursor == 0) {
					active = true;
					repaint();
					serviceRepaints();
				}
			}
			// This runs after the banner step, so if enemyCount is already zero, the active flag
			// just set there is cleared again in the same pass.
			if (active == true && enemyCount == 0) {
				active = false;
			}
			if (enemyCount != 0) {
				enemyCount = enemyCount - 1;
				repaint();
				serviceRepaints();
			}
		}
		else if (currentState == 1) {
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
				drawText(graphics,""+(bonusCount/3600)+":"+(bonusCount/60%60)+":"+(bonusCount%60),151,136,2,1);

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
							int math3 = tileMap.tiles[a][b];
							setTileColor(chapter, math3);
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
		else if (currentState == 2) {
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
				drawText(graphics, (tryCount * Integer.parseInt(itemPrices[cursor])) + " G", 150, 168, 2, 2);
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
						drawText(graphics, tryCount + "/" + itemCounts[b], 143, 45+b*12, 1, 1);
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
					// goes through findUnlockedSlot before indexing itemPrices.
					drawText(graphics, (tryCount * Integer.parseInt(itemPrices[findUnlockedSlot(cursor)]) / 2) + " G", 150, 168, 2, 2);
					// only owned items are listed when selling
					int temp = 0;
				// temp packs only the items that have a count into consecutive rows, so row
				// numbers differ from item indices.
				for ( int b = 0 ; b < 9 ; b++ ) {
					if (itemCounts[b] != 0) {
						drawText(graphics, itemNames[b], 5, 45+12*temp, 1, 0);	
						drawText(graphics, itemPrices[b], 105, 45+12*temp, 1, 2);
						if (cursor == temp) {
							drawText(graphics, tryCount + "/" + itemCounts[b], 143, 45+temp*12, 1, 1);
						}
						else drawText(graphics, "0" + "/" + itemCounts[b], 143, 45+temp*12, 1, 1);
						temp++;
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
}
