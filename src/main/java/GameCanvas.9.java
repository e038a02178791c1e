/*
 * A full-screen game canvas that also runs the score-upload exchange on a background thread and
 * keeps shared static game state. run builds a form-encoded body from the mode2 step, POSTs it to
 * the "url" application property, parses a reply of the form number, optionally followed by '|'
 * and text, writes the outcome into the three status strings and into data, waits, then either
 * starts the next step or calls setScreen(50). Every thread compares itself with worker at several
 * checkpoints and returns quietly once it has been replaced. The static members track the current
 * chapter and its exit transitions, roll a random event, and lazily load 38 images from one
 * resource.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Status lines that run writes and then repaints: infoText carries the main message,
     * headerText the ranking, and bodyText either the server text after '|' or the "email"
     * application property after a failure.
     */
    public String infoText = "";
    public String headerText = "";
	public String bodyText = "";
		
	/**
	 * Set by run on any failure. It decides how long run waits, whether the stored credentials are
	 * cleared, and whether step 2 goes on to step 3.
	 */
	public boolean failed;
	/**
	 * The thread that currently owns the upload. Assigning another thread or null makes a running
	 * run return at its next checkpoint without touching the screen again.
	 */
	public Thread worker;
	
	// Mode: 1. send ph
	//       2. send ph, pw
	//       3. send score, information
	public int mode2 = 1;
	/**
	 * Sent as "f" in step 3 and reset to 0 once a step-3 reply has been read.
	 */
	public int score;

	public void run()
	{
		infoText = "Connecting...";
        headerText = "";
        bodyText = "";
		repaint();
		
		failed = false;

		// Captured once so that the later checks can tell whether worker has been replaced since
		// this run began.
		Thread current = Thread.currentThread();
		String url = "";
		String content = "";
		try
		{
			url = midlet.getAppProperty("url");
			
			if (mode2 == 1)
			{
				content = "pn=" + data.phoneNumber;
			}
			else if (mode2 == 2)
			{
				content = "pn=" + data.phoneNumber + "&pw=" + data.password +
					"&gid=" + midlet.getAppProperty("gid");
			}
			else
			{
				// Any mode2 other than 1 or 2 takes this branch; "pm" comes from the standard
				// platform system property.
				content = "pm=" + System.getProperty("microedition.platform") +
		            "&uid=" + data.userId +
					"&gid=" + midlet.getAppProperty("gid") +
		            "&vc=" + data.versionCode +
		            "&sc=" + data.stats[1] +
		            "&f=" + score;
			}
		}
		catch (Exception ex)
		{
			// Failed is set here, so the whole network block is skipped and no request is made.
			infoText = "Authentication Failed";
			try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
			
			repaint();
			failed = true;
		}
		if (!failed)
		{
			HttpConnection conn = null;
			OutputStream out = null;
			InputStream in = null;
			try
			{
				// If url is null or malformed, the exception reaches the outer catch and shows
				// "Connection error.".
				conn = (HttpConnection)Connector.open(url);
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("IF-Modified-Since", "20 Nov 2001 16:33:19 GMT");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
		        conn.setRequestProperty("Content-Language", "en-US");
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        
		        if (current != worker) return;
		        	        
		        try
		        {
		        	out = conn.openOutputStream();
		        	if (current != worker) return;
		        	
		        	if (content != null)
					{
						out.write(content.getBytes());
					}
		        }
		        catch (IOException exio)
		        {
		            // The finally block closes the output stream first, then this exception
		            // reaches the outer catch.
		            throw new IOException("Connection error.");
		        }
		        finally
		        {
		            try
		            {
		                if (out != null)
		                {
		                    out.close();
		                }
		            }
		            catch (IOException exe)
		            {
		            }
		            
		            // Cleared so that the outer finally does not close the stream a second time.
		            out = null;
		        }
		        
		        if (current != worker) return;
		        
		        // Any status other than 200 fails without reading the body.
		        int responseCode = conn.getResponseCode();
		        
		        if (responseCode != HttpConnection.HTTP_OK)
		        {
		        	infoText = "Connection error.";
					try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
		        	failed = true;
		        }
		        else
		        {
		        	infoText = "Retrieving data...";
					repaint();
			        in = conn.openInputStream();
			        
			        if (current != worker) return;
			        
			        if (in != null)
					{
						try
						{
							int ch;
				            StringBuffer buffer = new StringBuffer();
				            // Reads one byte at a time until end of stream and casts each byte to
				            // char, so only single-byte text comes through unchanged.
				            while ((ch = in.read()) != -1)
				            {
				                buffer.append((char)ch);
				            }
				            
				            if (mode2 == 3) score = 0;
				            
				            int value;
				            String strValue = buffer.toString();
				            
				            try
				            {
								// For example, "12|abc" gives strValue "12" and bodyText "abc".
								// Without a '|', the whole body is parsed as the number and
								// bodyText stays empty, as set at the start of run.
								if ((value = strValue.indexOf('|')) != -1)
								{
									strValue = buffer.toString().substring(0, value);
									bodyText = buffer.toString().substring(value + 1);
								}
				            }
				            catch (Exception ex) { System.out.println("Data passing error!!!"); }
				            
				            // A non-numeric reply throws here and lands in the catch below as
				            // "Failed to retrive data.".
				            value = Integer.parseInt(strValue);
				            // Zero means the server rejected the request, so the stored phone
				            // number and password are wiped.
				            if (value == 0)
				            {
				            	data.phoneNumber = "";
								data.password = "";
								
								// The if/else chooses only between the two messages. The email
								// lookup and failed = true below run in both cases.
								if (mode2 == 1)
								
				            	infoText = "Invalid phone number";
								
								else
									
									infoText = "Authentication Failed";
									
								try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
				            	failed = true;
				            }
				            else if (value > 100)
				            {
				            	infoText = "Your Ranking:";
				                headerText = "over 100";
				            }
				            else if (mode2 == 1)
				            {
				            	infoText = "Successfully send";
				            	bodyText = "You will receive a password via SMS " +
				                	"shortly.  Once you get your " +
				                	"password, try uploading your " +
				                	"score again.";
				            }
				            else if (mode2 == 2)
				            {
				                infoText = "Successfully verified";
				                headerText = "Please wait...";
				                // On successful verification, the text after '|' becomes the user
				                // id that step 3 sends as "uid".
				                data.userId = bodyText;
				            }
				            else if (mode2 == 3)
				            {
				            	infoText = "Your Ranking:";				            	
				                headerText = strValue.toString();
				            }
				            
				            // Runs after every parsed reply, including 0. The second argument is 1
				            // only in step 3 with a nonzero value.
				            data.saveResult(data.stats[1], 
				                (mode2 == 3 && value != 0) ? 1 : 0,
				            	data.userId, data.phoneNumber);
						}
						catch (Exception ex)
						{
							infoText = "Failed to retrive data.";
							try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
				            failed = true;
						}
						
						repaint();
					}
					else
					{
						infoText = "Connection error.";
						try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
					    failed = true;
					}
		        }
			}
			catch (Exception ex)
			{
				infoText = "Connection error.";
				try { bodyText = midlet.getAppProperty("email"); } catch (Exception e) { }
			    failed = true;
			}
			finally
			{
				try
				{
    	        	// Closes the connection and any streams still open, ignoring errors from each
    	        	// close.
    	        	if (conn != null)
					{
						conn.close();
					}
					if (in != null)
					{
						in.close();
					}
					if (out != null)
					{
						out.close();
					}
				}
				catch (Exception ex) { }
			}
			
			repaint();
		}
		
		if (current != worker) return;
		
		// A failure in steps 1 or 2 wipes and saves the credentials, so the next attempt starts
		// with none stored. A failure in step 3 keeps them.
		if (failed && mode2 < 3)
		{
			data.phoneNumber = "";
			data.password = "";
			
			data.saveResult(data.stats[1], 
                0,
            	data.userId, data.phoneNumber);
		}
		
		// The pause in milliseconds before moving on: 3 s by default, 10 s after a failed step 1,
		// 5 s after a failed step 2, and 0 after a successful step 2 so that step 3 starts at
		// once.
		int second = 3000;
		
		if (mode2 == 1 && failed)
		{
			second = 10000;
		}
		else if (mode2 == 2)
		{
			if (failed)
				second = 5000;
			else
				second = 0;
		}
		
		try
		{
			Thread.currentThread().sleep(second);
		}
		catch (Exception ex)
		{
		}
		
		if (current != worker) return;
		
		// Worker is reassigned before start, so the new thread passes its own checkpoints. This
		// thread then skips straight to the final gc.
		if (mode2 == 2 && !failed)
		{
			mode2 = 3;
			worker = null;
			
			worker = new Thread(this);
			worker.start();
		}
		else
		{
			setScreen(50);
			
			repaint();
		}
		
	   System.gc();
    }// run
    // ==================================================================================

	public MainMidlet midlet;
    
    public GameLogic data;

    /**
     * Static tile map; rollRandomEvent reads tileData by [row][column] indexes.
     */
    public static TileMap gameState;
    
    /**
     * Stays true until all 38 images decode, so a failed load is retried on the next getImage
     * call.
     */
    public static boolean unopenedImages = true;
    /**
     * Ten tile values snapshotted by rollRandomEvent in chapter 7.
     */
    public static byte codes[] = new byte[10];
    public static Image[] images;
    public Random random = new Random(System.currentTimeMillis());
    public static GameWorld hero;

	public static int chapter;

	/**
	 * Hero position saved when a random event fires.
	 */
	public static int playerX;
    public static int playerY;
    
	/**
	 * Set by advanceState whenever the chapter actually changes; it is never cleared in this
	 * class.
	 */
	public static boolean hasItems;
	public static boolean eventTriggered;

	public int frame;
	public int timer;
	public int step;
	public int count;
	public int index;

// ========================================================================== //

   // maps a value to a character code, 0 for unknown values
   private static int lookupCode(int value)
   {
	   // Values that share a case return the same code: 10 and 45 both give 47, and an unlisted
	   // value such as 2 gives 0.
	   switch (value)
	   {
		case 1:
		case 3:
			return 48;
		case 5:
		case 10:
		case 20:
		case 45:
		case 51:
			return 47;
		case 8:
		case 500:
			return 49;
		case 25:
			return 46;
		case 30:
		case 40:
		case 50:
		case 60:
		case 100:
			return 50;
		case 75:
		case 150:
			return 37;
		default:
			return 0;
	   }
   }

   // 5% chance (except in chapter 1) to save the hero position and start event 91
   private int rollRandomEvent()
   {
	   int roll;
	   // random.nextInt() % 100 lies in -99..99, so abs plus 1 gives 1..100 and no overflow is
	   // possible. Rolls 96 to 100 pass, which is five values out of 100.
	   if ((roll = Math.abs(random.nextInt() % 100) + 1) > 95 && chapter != 1)
	   {
		   playerX = hero.posX;
		   playerY = hero.posY;
		   eventTriggered = true;
		   if (chapter == 7)
		   {
			   // Only chapter 7 fills codes, copying these ten fixed tile positions in this order.
			   codes[0] = gameState.tileData[23][24];
			   codes[1] = gameState.tileData[26][26];
			   codes[2] = gameState.tileData[20][18];
			   codes[3] = gameState.tileData[12][19];
			   codes[4] = gameState.tileData[23][28];
			   codes[5] = gameState.tileData[17][15];
			   codes[6] = gameState.tileData[12][11];
			   codes[7] = gameState.tileData[13][4];
			   codes[8] = gameState.tileData[12][15];
			   codes[9] = gameState.tileData[5][27];
		   }
		   // Returns 1 when the event started and 2 otherwise.
		   changeState(91);
		   return 1;
	   }
	   return 2;
   }
   
   /**
    * A transition table keyed by the current chapter and the exit x. For example, chapter 3 with x
    * = 9 goes to 4 when hero.posX is below 160 and to 5 otherwise, and chapter 6 with x = 13
    * splits the same way at 256. An unlisted pair leaves the chapter unchanged.
    */
   public static void advanceState(int x) 
   {
	   int previousState = chapter;
	   
	   switch (chapter) 
	   {
		case 1:
			if (x == 3 || x == 4)
	        {
	        	chapter = 2;
	        }
			break;
		case 2:
			if (x == 10)
			{
				chapter = 1;
			}
			else if (x == 9)
			{
				chapter = 3;
			}
			break;
		case 3:
			if (x == 10)
	        {
	        	chapter = 2;
	        }
			else if (x == 9 && hero.posX < 160)
	        {
	        	chapter = 4;
	        }
			else if (x == 9)
			{
				chapter = 5;
			}
			break;
		case 4:
			if (x == 2)
	        {
	        	chapter = 3;
	        }
			else if (x == 9)
	        {
	        	chapter = 6;
	        } 
			break;
		case 5:
			if (x == 8)
	        {
	        	chapter = 6;
	        }
			else if (x == 9)
	        {
	        	chapter = 3;
	        } 
			break;
		case 6:
			if (x == 13 && hero.posX < 256)
	        {
	        	chapter = 4;
	        }
			else if (x == 13)
	        {
	        	chapter = 5;
	        }
			else if (x == 10)
			{
				chapter = 7;
			}
			break;
		case 7:
			if (x == 10)
			{
				chapter = 6;
			}
			break;

		default:
			break;
	        
	   }// switch
	   if (previousState != chapter)
	   {
		   hasItems = true;
	   }// if
   } // advanceState
  
   // loads the 38 length-prefixed images from /d.dat on first use and picks one by id
   public static Image getImage(int coords)
   { 
	   if (unopenedImages)
	   {
		   // If the resource is missing, getResourceAsStream returns null, the first read throws,
		   // and the catch returns null with nothing loaded.
		   InputStream inputStream = "/d.dat".getClass().getResourceAsStream("/d.dat");
		   images = new Image[38];
		   
		   try
		   {
			   for (int i = 0; i < 38; i++)
			   {
				   
				   // Each image is preceded by a 4-byte big-endian length; for example, bytes 00
				   // 00 01 2C give 300.
				   int len = (inputStream.read() & 0xff) << 24 | (inputStream.read() & 0xff) << 16 |
								(inputStream.read()  & 0xff) << 8 | (inputStream.read() & 0xff);
				   byte[] buffer = new byte[len];
				   inputStream.read(buffer, 0 , len);
				   images[i] = Image.createImage(buffer, 0, len);  
				   
			   }
			   
			   // Reached only after all 38 images decode, so a partial load is never marked as
			   // done.
			   inputStream.close();
			   unopenedImages = false;
			   System.gc();
			   
		   }
		   catch (Exception ex)
		   {
			   ex.printStackTrace();
			   System.gc();
			   return null;
			   
		   }
	   }
	   // Maps fixed ids to images 0 through 36. Any other id, including a negative one, falls
	   // through to images[37].
	   if (coords == 0)		 
		   return images[0];
	   if (coords == 1170)		 
		   return images[1];
	   if (coords == 1450)		 
		   return images[2];
	   if (coords == 2270)		 
		   return images[3];
	   if (coords == 2688)		 
		   return images[4];
	   if (coords == 3879)		 
		   return images[5];
	   if (coords == 5612)		 
		   return images[6];
	   if (coords == 7374)		 
		   return images[7];
	   if (coords == 9735)		 
		   return images[8];
	   if (coords == 10957)		 
		   return images[9];
	   if (coords == 13088)		 
		   return images[10];
	   if (coords == 15089)		 
		   return images[11];
	   if (coords == 16900)		 
		   return images[12];
	   if (coords == 18588)		 
		   return images[13];
	   if (coords == 20164)		 
		   return images[14];
	   if (coords == 21782)		 
		   return images[15];
	   if (coords == 22300)		 
		   return images[16];
	   if (coords == 23744)		 
		   return images[17];
	   if (coords == 26479)		 
		   return images[18];
	   if (coords == 27804)		 
		   return images[19];
	   if (coords == 29497)		 
		   return images[20];
	   if (coords == 31011)		 
		   return images[21];
	   if (coords == 32403)		 
		   return images[22];
	   if (coords == 34016)		 
		   return images[23];
	   if (coords == 39633)		 
		   return images[24];
	   if (coords == 39831)		 
		   return images[25];
	   if (coords == 42194)		 
		   return images[26];
	   if (coords == 42693)		 
		   return images[27];
	   if (coords == 43025)		 
		   return images[28];
	   if (coords == 43728)		 
		   return images[29];
	   if (coords == 44177)		 
		   return images[30];
	   if (coords == 44412)		 
		   return images[31];
	   if (coords == 44733)		 
		   return images[32];
	   if (coords == 45415)		 
		   return images[33];
	   if (coords == 45875)		 
		   return images[34];
	   if (coords == 46104)		 
		   return images[35];
	   if (coords == 46462)		 
		   return images[36];
	   return images[37];            
	   
   }
   
   // ======================================================================================
   
}
