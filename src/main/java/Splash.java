/*
 * A white full-screen splash showing one image while run, meant for another thread, builds the
 * GameCanvas, stores it on the midlet and opens its title screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Splash extends FullCanvas implements Runnable{
	public Splash(MainMidlet parentMidlet){
		midlet=parentMidlet;
		img=GameCanvas.getImage(46104);
	}
	public MainMidlet midlet;
	public Thread thread;
	public Image img;
	public void paint(Graphics g){
		g.setColor(255,255,255);
    	g.fillRect(0,0,getWidth(),getHeight());
		// A bottom anchor at mid-height plus half the image height centres the image vertically.
		g.drawImage(img,getWidth()/2,getHeight()/2+img.getHeight()/2,Graphics.HCENTER|Graphics.BOTTOM);
	}
	public void run(){
		// GameCanvas is built on this thread; midlet.game stays null until the constructor returns.
		midlet.game=new GameCanvas(midlet);
		midlet.game.setScreen(GameCanvas.SCREEN_TITLE);
		System.gc();
	}
}
