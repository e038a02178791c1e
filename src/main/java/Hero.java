import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite{
	/**
	 * The shared static img must be loaded by loadImage before any Hero is built.
	 */
	public Hero(int x,int y,int a,int b,int c,int d,int w,int h){super(img,0,1,2,c,d,x,y,0,0,12,a,b,0);this.w2=w;this.h2=h;moved=true;}
	public Hero(){};
	public final void paint(Graphics g){
		if(!flag){
			// Frame index runs across then down, e.g. frame 4 with 3 cols is column 1, row 1.
			int col=frame%cols;int row=frame/cols;
			int scrollX=Game.tileMap.cameraX(x,w);int scrollY=Game.tileMap.cameraY(y,h)-2;
			g.setClip(scrollX,scrollY,w,h);
			g.drawImage(img,scrollX-col*w,scrollY-row*h,20);
		}
	}
	public final int update(){
		// Walking toggles between the two frames of a pair each time animt counts down.
		if(dx!=0||dy!=0)
			if(animDelay>0){animt--;if(animt<=0){animt=animDelay;if(frame%2==1)frame--;else frame++;}}
		if(Game.halted){
			return 1;
		}
		if(Game.mode==90){
			if(dx==0&&dy==0)
				return 0;
			int nx=x;
			int ny=y;
			nx+=dx;
			ny+=dy;
			// Clamps let the sprite hang past the map edge by half its w2 and its full h2.
			if(nx>Game.tileMap.pixelWidth-(w-w2/2))
				nx=Game.tileMap.pixelWidth-(w-w2/2);
			else
				if(nx<minX-w2/2)
					nx=minX-w2/2;
				if(ny>Game.tileMap.pixelHeight-h)
					ny=Game.tileMap.pixelHeight-h;
				else
					if(ny<minY-h2)
						ny=minY-h2;
						// A blocked move leaves the position unchanged and fires the trigger under
						// the tried cell instead.
						byte c=Game.tileMap.blockCheck(nx,ny,w,h);
						Game.handleCollision(c);
						if(c!=Game.tileMap.blockedValue)
							setPosition(nx,ny);
						else{
							byte t=Game.tileMap.triggerCheck(nx,ny,w,h);
							Game.handleTrigger(t);
							moved=true;
						}
			// Once moved is set it stays set, so motion keeps stopping at each tile line.
			if(moved){
				dx=Game.tileMap.alignedDx(x,w,dx);
				dy=Game.tileMap.alignedDy(y,h,dy);
			}
			return 0;
		}
			int a=x;
			int b=y;
			setPosition(a+dx,b+dy);
		return 0;
	}
	public int w2,h2;
	public static Image img;
	public static void loadImage()throws IOException{img=Game.loadImage(1450);}
	public boolean moved;
}
