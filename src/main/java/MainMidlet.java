import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Lifecycle calls go to Platform first; the local start, pause and exit work runs only when
 * Platform does not handle them.
 */
public class MainMidlet extends MIDlet implements CommandListener {
	public Display display=Display.getDisplay(this);
	public GameCanvas game;
	public Splash splash=new Splash(this);
	public TextField phoneField,passwordField;
	public Command loginCommand=new Command("Login",Command.HELP,1);
	public Command cancelCommand=new Command("Cancel",Command.BACK,1);
	public boolean isPlatformActive(){return Platform.active;}
	public void startGame() throws MIDletStateChangeException{
		// On a resume the loader is gone and the game is built: show the game again (setting the
		// canvas that is already shown would hide it in MicroEmulator).
		if(splash==null){if(display.getCurrent()!=game)display.setCurrent(game);return;}
		// A resume while the loader still runs shows it again: one loader thread per MIDlet.
		if(splash.thread!=null){if(display.getCurrent()!=splash)display.setCurrent(splash);return;}
		// The loader thread is made on the first start, so the splash paints while GameCanvas is built off
		// the UI thread.
		splash.thread=new Thread(splash);
		splash.thread.start();
		display.setCurrent(splash);
	}
	public void onPause(){}
	public void cleanup(boolean unconditional) throws MIDletStateChangeException{
		try{game.gameTimer.cancel();}catch(Exception ex){}
		System.gc();
	}
	/**
	 * Login copies the phone number, and the password only for upload step 2, into the score, then
	 * restarts the game thread with loadPhase 2 before showing the game.
	 */
	public void commandAction(Command c,Displayable d){if(c==cancelCommand)display.setCurrent(game);else if(c==loginCommand){game.data.phoneNumber=phoneField.getString();if(game.uploadStep==2)game.data.password=passwordField.getString();game.setScreen(51);game.loadPhase=2;game.worker=null;game.worker=new Thread(game);game.worker.start();display.setCurrent(game);}}
	/**
	 * Starts the upload chosen by the game's uploadStep: a Form asks for the phone, and in step 2 the
	 * password; step 3 logs in at once with what the score holds.
	 */
	public void upload(){
		Form form=new Form("Upload");phoneField=new TextField("Phone",game.data.phoneNumber,20,TextField.PHONENUMBER);form.append(phoneField);
		if(game.uploadStep==2){passwordField=new TextField("Password","",20,TextField.PASSWORD);form.append(passwordField);}
		form.addCommand(loginCommand);form.addCommand(cancelCommand);form.setCommandListener(this);
		if(game.uploadStep==3)commandAction(loginCommand,form);else display.setCurrent(form);
	}
	public void startApp() throws MIDletStateChangeException{if(!Platform.handleStart(this))startGame();}
	public void pauseApp(){if(!Platform.handlePause())onPause();}
	// Runs the shutdown work and swallows its state change refusal
	public void destroyApp(boolean unconditional){try{cleanup(unconditional);}catch(MIDletStateChangeException ex){}}
	public void checkExit(){if(!Platform.handleExit())notifyDestroyed();}
	public void callHyperlink(String url,boolean exit){Platform.handleRequest(url,exit);}
}
