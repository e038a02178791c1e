import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public int w,h,rows,cols,pixelWidth,pixelHeight,tilesetCols,overlayCols;
	public void loadMap(Image image,int gw,int gh,Image overlay,int overW,int overH,int squareSize,int squareHeight,byte[][] tilegrid,byte[] walkable,byte[] triggers,byte[][] overgrid,int overlayint,int displayW,int displayH){
		// overlayCols takes overW, so overlay tiles are indexed by the overlay column count.
		img=image;overlayimg=overlay;tilesetCols=gw;overlayCols=overW;this.tiles=tilegrid;w=squareSize;h=squareHeight;cols=tiles[0].length;rows=tilegrid.length;pixelWidth=cols*w;pixelHeight=rows*h;
		// Padding is the spare width per tileset column, e.g. a 200 pixel image with 10 columns of
		// 16 gives 4.
		padding=image.getWidth()-gw*squareSize;padding/=gw;vertPadding=image.getHeight()-gh*squareHeight;
		vertPadding/=gh;if(overlay!=null){overlaypadding=overlay.getWidth()-overW*squareSize;overlaypadding/=overW;overlayvertPadding=overlay.getHeight()-overH*squareHeight;overlayvertPadding/=overH;}
		walkableTiles=walkable;triggerTiles=triggers;overlayCells=overgrid;overlayFirstTile=overlayint;
		// viewWidth and viewHeight hold the view size, each capped at the map size; x and y
		// centre the view on the display.
		viewWidth=pixelWidth<displayW?pixelWidth:displayW;viewHeight=pixelHeight<displayH?pixelHeight:displayH;x=displayW-viewWidth>>1;y=displayH-viewHeight>>1;
		// The surface is made once, sized for the first map, and reused by later setups.
		if(buffer==null){surface=Image.createImage(viewWidth+w,viewHeight+h);buffer=surface.getGraphics();}
		// Resetting lastX to -1 forces the next draw to repaint every visible tile.
		lastX=-1;lastY=-1;
	}
	public int screenX(int x,int width){
		// The sprite stays centred except near a map edge, where the camera stops and the sprite
		// moves off centre.
		int displayX=viewWidth-width>>1;
		if(x>pixelWidth-(viewWidth+width>>1))
			displayX+=x-(pixelWidth-(viewWidth+width>>1)); 
		else if(x<viewWidth-width>>1)
			displayX-=(viewWidth-width>>1)-x;
		displayX+=this.x;
		return displayX;
	}
	public int screenY(int y,int height){
		int displayY=viewHeight-height>>1;
		if(y>pixelHeight-(viewHeight+height>>1))
			displayY+=y-(pixelHeight-(viewHeight+height>>1)); 
		else if(y<viewHeight-height>>1)
			displayY-=(viewHeight-height>>1)-y;
		displayY+=this.y;
		return displayY;
	}
	public int alignedDx(int x,int w,int dx){
		// Motion stops when the sprite is within a quarter tile past a column line, e.g. 16 pixel
		// tiles stop at offsets 0 to 3.
		int result=(x+(w-this.w>>1))%this.w;
		if(result<this.w/4)
			return 0;
		return dx;
	}
	public int alignedDy(int y,int h,int dy){
		int result;
		if((result=(y+h-this.h)%this.h)<this.h/4)
			return 0;
		return dy;
	}
	public byte clearValue=-1,blockedValue=-2;
	// Returns blockedValue, or a trigger tile under the centre, or clearValue
	public byte blockCheck(int x,int y,int w,int h){
		byte result=clearValue;
		int col=(x+(w-this.w>>1))/this.w;
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<walkableTiles.length;i++)
				if(tiles[(y+h-this.h)/this.h][col]==walkableTiles[i]) {
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<walkableTiles.length;i++)
				if(tiles[(y+h-this.h)/this.h][(x-1+(w-this.w>>1)+this.w)/this.w]==walkableTiles[i]){
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<walkableTiles.length;i++)
				if(tiles[(y-1+h)/this.h][col]==walkableTiles[i]){
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<walkableTiles.length;i++)
				if(tiles[(y-1+h)/this.h][(x-1+(w-this.w>>1)+this.w)/this.w]==walkableTiles[i]){
					result=clearValue;
					break;
				}
		}
		int centreCol,centreRow,leftCol,upperRow,i;
		if(result!=blockedValue){
			// Triggers are looked up around the centre of the footprint, not its corners.
			centreCol=(x+(w-this.w>>1)+(this.w>>1))/this.w;
			centreRow=(y+h-(this.h>>1))/this.h;
			leftCol=(x-1+(w-this.w>>1)+(this.w>>1))/this.w;
			upperRow=(y-1+h-(this.h>>1))/this.h;
			for(i=0;i<triggerTiles.length;i++){
				if(tiles[centreRow][centreCol]==triggerTiles[i]){
					return triggerTiles[i];
				}
				if(tiles[centreRow][leftCol]==triggerTiles[i]){
					return triggerTiles[i];
				}
				if(tiles[upperRow][centreCol]==triggerTiles[i]){
					return triggerTiles[i];
				}
				if(tiles[upperRow][leftCol]==triggerTiles[i]){
					return triggerTiles[i];
				}
			}
		}
		return result;
	}
	/**
	 * Checks the four corner cells and returns the first trigger found, or clearValue.
	 */
	public byte triggerCheck(int x,int y,int w,int h){
		byte result=clearValue;
		int leftCol=(x+(w-this.w>>1))/this.w;
		int rightCol=(x-1+(w-this.w>>1)+this.w)/this.w;
		int topRow=(y+h-this.h)/this.h;
		int bottomRow=(y-1+h)/this.h;
		for(int i0=0;i0<triggerTiles.length;i0++){
			if(tiles[topRow][leftCol]==triggerTiles[i0]){
				result=triggerTiles[i0];
				break;
			}
			if(tiles[topRow][rightCol]==triggerTiles[i0]){
				result=triggerTiles[i0];
				break;
			}
			if(tiles[bottomRow][leftCol]==triggerTiles[i0]){
				result=triggerTiles[i0];
				break;
			}
			if(tiles[bottomRow][rightCol]==triggerTiles[i0]){
				result=triggerTiles[i0];
				break;
			}
		}
		return result;
	}
	public byte[][] tiles;
	public int padding,vertPadding,overlaypadding,overlayvertPadding;
	public Image img,overlayimg,surface;
	public byte []walkableTiles,triggerTiles;
	public byte[][] overlayCells;
	public int overlayFirstTile;
	public int viewWidth,viewHeight,x,y;
	public Graphics buffer;
	public void draw(Graphics g,Image screenImage,Sprite player,boolean tileAlways){
		int scrollX = 0;
		int scrollY=0;
		int w=player.w;
		int h=player.h;
		int spriteX = player.posX;
		int spriteY = player.posY;
		int tx=(spriteX-1+(w-this.w>>1)+(w>>1))/this.w;
		int ty=(spriteY-1+h)/this.h;
		// Scroll offset clamps to 0 at the left edge and to pixelWidth minus view width at the
		// right edge.
		if(spriteX<viewWidth-w>>1)
			scrollX=0; 
		else if(spriteX>=pixelWidth-(viewWidth+w>>1))
			scrollX=pixelWidth-viewWidth;
		else if(spriteX>=viewWidth-w>>1)
			scrollX=spriteX-(viewWidth-w>>1);
		if(spriteY<viewHeight-h>>1)
			scrollY=0; 
		else if(spriteY>=pixelHeight-(viewHeight+h>>1))
			scrollY=pixelHeight-viewHeight;
		else if(spriteY>=viewHeight-h>>1)
			scrollY=spriteY-(viewHeight-h>>1);
		int sc;
		// Column and row ranges pad past the view by a tile or more so partly shown tiles are
		// drawn.
		sc = (scrollX - this.w) / this.w -1;
		if (sc < 0)
			sc = 0;
		int ec;
		ec = (scrollX + viewWidth) / this.w + 1;
		if (ec > cols)
			ec = cols;
		int sr;
		sr = (scrollY - this.h) / this.h -1;
		if (sr < 0)
			sr = 0;
		int er;
		er = (scrollY + viewHeight) / this.h + 2;
		if (er > rows)
			er = rows;
		// scrollDx and scrollDy are how far the view scrolled since the last draw; their sign picks the edge
		// strips to redraw.
		int scrollDx = lastX - scrollX;
		int scrollDy = lastY - scrollY;
		buffer.drawImage(screenImage, this.w, this.h, Graphics.TOP | Graphics.LEFT);
		g.drawImage(surface, scrollDx - this.w, scrollDy - this.h, Graphics.TOP | Graphics.LEFT);
		for (int row=sr; row < er; ++row)
			for (int col=sc; col < ec; ++col) {
				int nx = col * this.w - scrollX;
				int ny = row * this.h - scrollY;
				if (nx > -this.w && nx < viewWidth && ny > -this.h && ny < viewHeight + this.h) {
					byte curTile = tiles[row][col];
					boolean alwaysDraw = true;
					for (int z0 = 0, n0 = walkableTiles.length; z0 < n0; ++z0)
						if (curTile == walkableTiles[z0]) {
							alwaysDraw = false;
							break;
						}
					// Only new edge strips, cells around the player, and tiles not listed in
					// walkableTiles or any tile when tileAlways is set are repainted.
					if (lastX == -1 || (scrollDx < 0 && col >= ec - 3)
							|| (scrollDx > 0 && col <= sc + 3)
							|| (scrollDy < 0 && row >= er - 3)
							|| (scrollDy > 0 && row <= sr + 3)
							|| (col == tx || col == tx - 1 || col == tx + 1
									|| col == tx + 2)
							&& (row == ty || row == ty - 1 || row == ty + 1
									|| row == ty - 2 || row == ty - 3)
							|| alwaysDraw
							|| tileAlways) {
						int index = curTile;
						// Negative tile values are left undrawn.
						if (index >= 0) {
							int tileCol = index % this.tilesetCols;
							int tileRow = index / this.tilesetCols;
							// The clip shows one tile cell while the whole screenImage is shifted so
							// the wanted cell falls under it.
							g.setClip(col * this.w - scrollX - (this.padding >> 1)
									+ x, row * this.h - scrollY - this.vertPadding
									+ y, this.w + this.padding, this.h
									+ this.vertPadding);
							g
							.drawImage(img, col * this.w
									- (this.padding >> 1) - scrollX - (this.w + this.padding)
									* tileCol + x, row * this.h
									- this.vertPadding - scrollY
									- (this.h + this.vertPadding) * tileRow
									+ y, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				// Overlay tiles and the player are drawn once per row at its last column, so they
				// cover that row's ground tiles.
				if (this.overlayCells != null)
					for (int i0 = 0, n0 = this.overlayCells.length; i0 < n0; ++i0) {
						nx = this.overlayCells[i0][0] * this.w - scrollX;
						ny = this.overlayCells[i0][1] * this.h - scrollY;
						if (nx > -this.w && nx < viewWidth && ny > -this.h
								&& ny < viewHeight)
							if (this.overlayCells[i0][1] == row
									&& col == ec - 1) {
								int index = this.overlayCells[i0][2]
								                          - this.overlayFirstTile;
								int overlayCol = index % this.overlayCols;
								int overlayRow = index / this.overlayCols;
								g.setClip(this.overlayCells[i0][0] * this.w - scrollX
										- (this.overlaypadding >> 1) + x, row
										* this.h - scrollY - this.overlayvertPadding + y,
										this.w + this.overlaypadding, this.h
										+ this.overlayvertPadding);
								g
								.drawImage(
										this.overlayimg,
										this.overlayCells[i0][0]
										                   * this.w
										                   - (this.overlaypadding >> 1)
										                   - scrollX
										                   - (this.w + this.overlaypadding)
										                   * overlayCol
										                   + x,
										                   row
										                   * this.h
										                   - this.overlayvertPadding
										                   - scrollY
										                   - (this.h + this.overlayvertPadding)
										                   * overlayRow
										                   + y, Graphics.TOP | Graphics.LEFT);
							}
					}
				if (ty == row && col == ec - 1)
					player.paint(g);
			}
		// Saved offsets let the next draw know which strips came into view.
		lastX = scrollX;
		lastY = scrollY;
	}
	public TileMap(){}
	public int lastX=-1,lastY=-1;
}
