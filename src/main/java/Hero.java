import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite{
	/**
	 * The shared static img must be loaded by loadImage before any Hero is built.
	 */
	public Hero(int x,int y,int screenWidth,int screenHeight,int cols,int rows,int w2,int h2){super(img,0,1,2,cols,rows,x,y,0,0,12,screenWidth,screenHeight,0);this.w2=w2;this.h2=h2;moved=true;}
	public Hero(){}
	public final void paint(Graphics g){
		if(!flag){
			// Frame index runs across then down, e.g. frame 4 with 3 cols is column 1, row 1.
			int col=direction%cols;int row=direction/cols;
			int drawX=GameCanvas.tileMap.screenX(posX,w);int drawY=GameCanvas.tileMap.screenY(posY,h)-2;
			g.setClip(drawX,drawY,w,h);
			g.drawImage(img,drawX-col*w,drawY-row*h,Graphics.TOP|Graphics.LEFT);
		}
	}
	public final int update(){
		// Walking toggles between the two frames of a pair each time animTimer counts down.
		if(dx!=0||dy!=0)
			if(animDelay>0){animTimer--;if(animTimer<=0){animTimer=animDelay;if(direction%2==1)direction--;else direction++;}}
		if(GameCanvas.paused){
			return 1;
		}
		if(GameCanvas.screenId==GameCanvas.SCREEN_MAP){
			if(dx==0&&dy==0)
				return 0;
			int nx=posX;
			int ny=posY;
			nx+=dx;
			ny+=dy;
			// Clamps let the sprite hang past the map edge by half its w2 and its full h2.
			if(nx>GameCanvas.tileMap.pixelWidth-(w-w2/2))
				nx=GameCanvas.tileMap.pixelWidth-(w-w2/2);
			else
				if(nx<minX-w2/2)
					nx=minX-w2/2;
				if(ny>GameCanvas.tileMap.pixelHeight-h)
					ny=GameCanvas.tileMap.pixelHeight-h;
				else
					if(ny<minY-h2)
						ny=minY-h2;
						// A blocked move leaves the position unchanged and fires the trigger under
						// the tried cell instead.
						byte block=GameCanvas.tileMap.blockCheck(nx,ny,w,h);
						GameCanvas.checkChapterExit(block);
						if(block!=GameCanvas.tileMap.blockedValue)
							setPosition(nx,ny);
						else{
							byte trigger=GameCanvas.tileMap.triggerCheck(nx,ny,w,h);
							GameCanvas.handleTrigger(trigger);
							moved=true;
						}
			// Only a key press or repeat clears moved (onMapKey), so until then motion stops at each tile line.
			if(moved){
				dx=GameCanvas.tileMap.alignedDx(posX,w,dx);
				dy=GameCanvas.tileMap.alignedDy(posY,h,dy);
			}
			return 0;
		}
			setPosition(posX+dx,posY+dy);
		return 0;
	}
	public int w2,h2;
	public static Image img;
	public static void loadImage()throws IOException{img=GameCanvas.getImage(1450);}
	public boolean moved;
}
