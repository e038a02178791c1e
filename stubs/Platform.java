/*
 * Stand-in for the distribution platform's layer that the MIDlet hands its lifecycle calls to.
 * It handles none of them, so the MIDlet's own start, pause and exit run, and it opens a request
 * through the MIDlet's platformRequest.
 */
import javax.microedition.midlet.MIDlet;

public final class Platform {
	public static boolean active;
	private static MIDlet midlet;
	public static boolean handleStart(MIDlet m){midlet=m;return false;}
	public static boolean handlePause(){return false;}
	public static boolean handleExit(){return false;}
	public static void handleRequest(String url,boolean exit){
		try{midlet.platformRequest(url);}catch(Exception ex){}
	}
}
