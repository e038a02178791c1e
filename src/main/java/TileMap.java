import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public int w,h,rows,cols,pixelWidth,pixelHeight,gridw,gridh;
	public void loadMap(Image image,int gw,int gh,Image overlay,int overW,int overH,int squareSize,int squareHeight,byte[][] tilegrid,byte[] blockings,byte[] triggers,byte[][] overgrid,int overlayint,int displayW,int displayH){
		// gridh takes overW, so overlay tiles are indexed by the overlay column count.
		img=image;overlayimg=overlay;gridw=gw;gridh=overW;this.tiles=tilegrid;w=squareSize;h=squareHeight;cols=tiles[0].length;rows=tilegrid.length;pixelWidth=cols*w;pixelHeight=rows*h;
		// Padding is the spare width per tileset column, e.g. a 200 pixel image with 10 columns of
		// 16 gives 4.
		padding=image.getWidth()-gw*squareSize;padding/=gw;vertPadding=image.getHeight()-gh*squareHeight;
		vertPadding/=gh;if(overlay!=null){overlaypadding=overlay.getWidth()-overW*squareSize;overlaypadding/=overW;overlayvertPadding=overlay.getHeight()-overH*squareHeight;overlayvertPadding/=overH;}
		blockings_=blockings;triggers_=triggers;overgrid_=overgrid;overlayint_=overlayint;int a=pixelWidth<displayW?pixelWidth:displayW;
		// h_ holds the view width and w_ the view height, each capped at the map size; x and y
		// centre the view on the display.
		int b=pixelHeight<displayH?pixelHeight:displayH;h_=a;w_=b;x=displayW-h_>>1;y=displayH-w_>>1;
		// The surface is made once, sized for the first map, and reused by later setups.
		if(buffer==null){surface=Image.createImage(h_+w,w_+h);buffer=surface.getGraphics();}
		// Resetting lastX to -1 forces the next draw to repaint every visible tile.
		lastX=-1;lastY=-1;
	}
	public int cameraX(int x,int width){
		// The sprite stays centred except near a map edge, where the camera stops and the sprite
		// moves off centre.
		int displayX=h_-width>>1;
		int x2=x;
		if(x>pixelWidth-(h_+width>>1))
			displayX+=x-(pixelWidth-(h_+width>>1)); 
		else if(x<h_-width>>1)
			displayX-=(h_-width>>1)-x2;
		displayX+=this.x;
		return displayX;
	}
	public int cameraY(int y,int height){
		int displayY=w_-height>>1;
		int y2=y;
		if(y>pixelHeight-(w_+height>>1))
			displayY+=y-(pixelHeight-(w_+height>>1)); 
		else if(y<w_-height>>1)
			displayY-=(w_-height>>1)-y2;
		displayY+=this.y;
		return displayY;
	}
	public int alignedDx(int x,int w,int dx){
		int x2=x;
		// Motion stops when the sprite is within a quarter tile past a column line, e.g. 16 pixel
		// tiles stop at offsets 0 to 3.
		int result=(x2+(w-this.w>>1))%this.w;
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
			for(int i=0;i<blockings_.length;i++)
				if(tiles[(y+h-this.h)/this.h][col]==blockings_[i]) {
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<blockings_.length;i++)
				if(tiles[(y+h-this.h)/this.h][(x-1+(w-this.w>>1)+this.w)/this.w]==blockings_[i]){
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<blockings_.length;i++)
				if(tiles[(y-1+h)/this.h][col]==blockings_[i]){
					result=clearValue;
					break;
				}
		}
		if(result==clearValue){
			result=blockedValue;
			for(int i=0;i<blockings_.length;i++)
				if(tiles[(y-1+h)/this.h][(x-1+(w-this.w>>1)+this.w)/this.w]==blockings_[i]){
					result=clearValue;
					break;
				}
		}
		int a,b,c,d,d2;
		if(result!=blockedValue){
			// Triggers are looked up around the centre of the footprint, not its corners.
			a=(x+(w-this.w>>1)+(this.w>>1))/this.w;
			b=(y+h-(this.h>>1))/this.h;
			c=(x-1+(w-this.w>>1)+(this.w>>1))/this.w;
			d=(y-1+h-(this.h>>1))/this.h;
			for(d2=0;d2<triggers_.length;d2++){
				if(tiles[b][a]==triggers_[d2]){
					return triggers_[d2];
				}
				if(tiles[b][c]==triggers_[d2]){
					return triggers_[d2];
				}
				if(tiles[d][a]==triggers_[d2]){
					return triggers_[d2];
				}
				if(tiles[d][c]==triggers_[d2]){
					return triggers_[d2];
				}
			}
		}
		return result;
	}
	/**
	 * Checks the four corner cells and returns the first trigger found, or clearValue.
	 */
	public byte triggerCheck(int x,int y,int w,int h){
		byte b=clearValue;
		int col=(x+(w-this.w>>1))/this.w;
		int c=(x-1+(w-this.w>>1)+this.w)/this.w;
		int b2=(y+h-this.h)/this.h;
		int b3=(y-1+h)/this.h;
		for(int i0=0;i0<triggers_.length;i0++){
			if(tiles[b2][col]==triggers_[i0]){
				b=triggers_[i0];
				break;
			}
			if(tiles[b2][c]==triggers_[i0]){
				b=triggers_[i0];
				break;
			}
			if(tiles[b3][col]==triggers_[i0]){
				b=triggers_[i0];
				break;
			}
			if(tiles[b3][c]==triggers_[i0]){
				b=triggers_[i0];
				break;
			}
		}
		return b;
	}
	public byte[][] tiles;
	public int padding,vertPadding,overlaypadding,overlayvertPadding;
	public Image img,overlayimg,surface;
	public byte []blockings_,triggers_;
	public byte[][] overgrid_;
	public int overlayint_;
	public int h_,w_,x,y;
	public Graphics buffer;
	public void draw(Graphics g,Image tileset,Sprite player,boolean tileAlways){
		int battx = 0;
		int damn=0;
		int w=player.w;
		int h=player.h;
		int battx2 = player.posX;
		int baty = player.posY;
		int tx=(battx2-1+(w-this.w>>1)+(w>>1))/this.w;
		int ty=(baty-1+h)/this.h;
		// Scroll offset clamps to 0 at the left edge and to pixelWidth minus view width at the
		// right edge.
		if(battx2<h_-w>>1)
			battx=0; 
		else if(battx2>=pixelWidth-(h_+w>>1))
			battx=pixelWidth-h_;
		else if(battx2>=h_-w>>1)
			battx=battx2-(h_-w>>1);
		if(baty<w_-h>>1)
			damn=0; 
		else if(baty>=pixelHeight-(w_+h>>1))
			damn=pixelHeight-w_;
		else if(baty>=w_-h>>1)
			damn=baty-(w_-h>>1);
		int sc;
		// Column and row ranges pad past the view by a tile or more so partly shown tiles are
		// drawn.
		sc = (battx - this.w) / this.w -1;
		if (sc < 0)
			sc = 0;
		int ec;
		ec = (battx + h_) / this.w + 1;
		if (ec > cols)
			ec = cols;
		int sr;
		sr = (damn - this.h) / this.h -1;
		if (sr < 0)
			sr = 0;
		int er;
		er = (damn + w_) / this.h + 2;
		if (er > rows)
			er = rows;
		// x2 and y2 are how far the view scrolled since the last draw; their sign picks the edge
		// strips to redraw.
		int x2 = lastX - battx;
		int y2 = lastY - damn;
		buffer.drawImage(tileset, this.w, this.h, 20);
		g.drawImage(surface, x2 - this.w, y2 - this.h, 20);
		for (int szX=sr; szX < er; ++szX)
			for (int szY=sc; szY < ec; ++szY) {
				int nx = szY * this.w - battx;
				int ny = szX * this.h - damn;
				if (nx > -this.w && nx < h_ && ny > -this.h && ny < w_ + this.h) {
					byte curTile = tiles[szX][szY];
					boolean alwaysDraw_ = true;
					for (int z0 = 0, n0 = blockings_.length; z0 < n0; ++z0)
						if (curTile == blockings_[z0]) {
							alwaysDraw_ = false;
							break;
						}
					// Only new edge strips, cells around the player, and tiles listed in
					// blockings_ or any tile when tileAlways is set are repainted.
					if (lastX == -1 || (x2 < 0 && szY >= ec - 3)
							|| (x2 > 0 && szY <= sc + 3)
							|| (y2 < 0 && szX >= er - 3)
							|| (y2 > 0 && szX <= sr + 3)
							|| (szY == tx || szY == tx - 1 || szY == tx + 1
									|| szY == tx + 2)
							&& (szX == ty || szX == ty - 1 || szX == ty + 1
									|| szX == ty - 2 || szX == ty - 3)
							|| alwaysDraw_
							|| tileAlways) {
						int index = curTile;
						// Negative tile values are left undrawn.
						if (index >= 0) {
							int szercol_ = index % this.gridw;
							int szerrow_ = index / this.gridw;
							// The clip shows one tile cell while the whole tileset is shifted so
							// the wanted cell falls under it.
							g.setClip(szY * this.w - battx - (this.padding >> 1)
									+ x, szX * this.h - damn - this.vertPadding
									+ y, this.w + this.padding, this.h
									+ this.vertPadding);
							g
							.drawImage(img, szY * this.w
									- (this.padding >> 1) - battx - (this.w + this.padding)
									* szercol_ + x, szX * this.h
									- this.vertPadding - damn
									- (this.h + this.vertPadding) * szerrow_
									+ y, 20);
						}
					}
				}
				// Overlay tiles and the player are drawn once per row at its last column, so they
				// cover that row's ground tiles.
				if (this.overgrid_ != null)
					for (int i0 = 0, n0 = this.overgrid_.length; i0 < n0; ++i0) {
						nx = this.overgrid_[i0][0] * this.w - battx;
						ny = this.overgrid_[i0][1] * this.h - damn;
						if (nx > -this.w && nx < h_ && ny > -this.h
								&& ny < w_)
							if (this.overgrid_[i0][1] == szX
									&& szY == ec - 1) {
								int index = this.overgrid_[i0][2]
								                          - this.overlayint_;
								int szercol = index % this.gridh;
								int szerrow = index / this.gridh;
								g.setClip(this.overgrid_[i0][0] * this.w - battx
										- (this.overlaypadding >> 1) + x, szX
										* this.h - damn - this.overlayvertPadding + y,
										this.w + this.overlaypadding, this.h
										+ this.overlayvertPadding);
								g
								.drawImage(
										this.overlayimg,
										this.overgrid_[i0][0]
										                   * this.w
										                   - (this.overlaypadding >> 1)
										                   - battx
										                   - (this.w + this.overlaypadding)
										                   * szercol
										                   + x,
										                   szX
										                   * this.h
										                   - this.overlayvertPadding
										                   - damn
										                   - (this.h + this.overlayvertPadding)
										                   * szerrow
										                   + y, 20);
							}
					}
				if (ty == szX && szY == ec - 1)
					player.paint(g);
			}
		// Saved offsets let the next draw know which strips came into view.
		lastX = battx;
		lastY = damn;
	}
	public TileMap(){};
	public int lastX=-1,lastY=-1;
}
