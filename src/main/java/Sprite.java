import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{
	public void paint(Graphics g){}
	public Sprite(){}
	/**
	 * Frame size is the image size split by cols and rows, e.g. a 48x32 image with 3 cols and 2
	 * rows gives 16x16 frames.
	 */
	public Sprite(Image image,int frame,int fh,int delay,int cols,int rows,int x,int y,int vx,int vy,int ck1,int ck2,int ck3,int ck4){this.rows=rows;this.cols=cols;setPosition(x,y);
	w=image.getWidth()/cols;h=image.getHeight()/rows;move(vx,vy);direction=frame;animTimer=delay;animDelay=delay;minX=0;minY=0;
	}
	public final void setPosition(int x,int y){posX=x;posY=y;}
	public final void move(int vx,int vy){
		dx=vx;dy=vy;
	}
  public int w,h,minX,minY,dx,dy,posX,posY,rows,cols,animDelay,animTimer,direction;
  public boolean flag=false;
 }
