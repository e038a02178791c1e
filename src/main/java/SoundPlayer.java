/*
 * The game's sound player. Sound sections 0-8 (0 menu, 1 screen change, 2 talk, 3 hit, 5 skill,
 * 6 defeat, 7 victory, 8 battle) each play on the channel of the same number. The game's sounds
 * are missing, so every section plays a placeholder: three rising square-wave notes whose pitch
 * depends on the section, built in memory as a WAV and played through an MMAPI Player.
 * MicroEmulator 2.0.4 has no tone device (createPlayer(String) returns null) and its
 * Manager.playTone plays silence, so a WAV player is the only way to hear anything.
 * soundOn is true while sound is on: toggleSound clears it and silences the channels when sound
 * is switched off, and the main menu starts on "Sound Off", so a new game starts with it true.
 * Nothing the sound system throws leaves this class; without a sound card nothing plays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	public boolean soundOn=true;
	private final Player[] channels=new Player[9];
	// Volume 0 stops and closes what plays on the channel; other volumes go to its VolumeControl, if it has one.
	public synchronized void setVolume(int channel,int volume){
		try{
			Player p=channels[channel];
			if(p==null)return;
			if(volume<=0){channels[channel]=null;p.close();}
			else{VolumeControl vc=(VolumeControl)p.getControl("VolumeControl");if(vc!=null)vc.setLevel(volume);}
		}catch(Throwable t){}
	}
	// Starts section's tones at volume (0-100), times over; the last argument is unused. Does nothing while sound is off.
	public synchronized void play(int section,int volume,int times,int unused){
		if(!soundOn||section<0||section>8)return;
		setVolume(section,0);
		try{
			Player p=Manager.createPlayer(new ByteArrayInputStream(tones(section,volume,times)),"audio/x-wav");
			if(p==null)return;
			channels[section]=p;
			p.realize();p.prefetch();p.start();
		}catch(Throwable t){channels[section]=null;}
	}
	// 16-bit mono 8 kHz WAV: notes at base, 5/4 and 3/2 of base, 1/12 s each.
	private static byte[] tones(int section,int volume,int times){
		int rate=8000,note=rate/12,n=note*3*Math.max(1,Math.min(times,4)),base=262+40*section;
		int amp=Math.max(0,Math.min(volume,100))*200;
		byte[] w=new byte[44+n*2];
		System.arraycopy("RIFF    WAVEfmt ".getBytes(),0,w,0,16);
		System.arraycopy("data".getBytes(),0,w,36,4);
		le(w,4,36+n*2,4);le(w,16,16,4);le(w,20,1,2);le(w,22,1,2);le(w,24,rate,4);le(w,28,rate*2,4);le(w,32,2,2);le(w,34,16,2);le(w,40,n*2,4);
		for(int i=0;i<n;i++)le(w,44+i*2,(long)i*(base*(4+i/note%3)/4)*2/rate%2==0?amp:-amp,2);
		return w;
	}
	private static void le(byte[] w,int off,int v,int len){for(int i=0;i<len;i++)w[off+i]=(byte)(v>>8*i);}
}
