/*
 * Records a save point (save name, map, checkpoint, timestamp and key state) and stores it with
 * Kryo as a file in the save directory. save writes one instance per file. loadList reads back
 * every file in that directory, keeps only the SaveState objects and returns them newest first.
 * shuntAutosaves moves the numbered autosave files up one slot so a new autosave can take the
 * unnumbered slot.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.WorldEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import util.Calc;

public class SaveState {
	private static final String SAVE_EXT = ".dat";
	private static final File SAVE_DIR = new File("save");
	private static final int MAX_AUTOSAVES = 16;
	public static final String AUTOSAVE_NAME = "autosave";
	public String saveName,mapName,checkpointName;
	public long timeStamp;
	public GlobalKeys.GlobalKeysState keySets;
	/**
	 * Gives Kryo a no-argument constructor to build instances when reading.
	 */
	private SaveState(){}
	public SaveState(String saveName,long timeStamp,String mapName,String checkpointName,GlobalKeys.GlobalKeysState keys) {
		this.saveName=saveName;
		this.timeStamp=timeStamp;
		this.mapName=mapName;
		this.checkpointName=checkpointName;
		this.keySets=keys;
	}
	/**
	 * String representation. Formatted as: "MMM dd HH:mm - saveName".
	 */
	@Override
	public String toString(){
		Date d = new Date(timeStamp);
		// The English locale keeps the month abbreviation the same whatever the system locale is.
		return new SimpleDateFormat("MMM dd HH:mm",Locale.ENGLISH).format(d)+" - "+saveName;
	}
	/**
	 * Precondition: this method assumes that autosaves are stored in files named
	 * AUTOSAVE_NAME + # + SAVE_EXT
	 */
	public static void shuntAutosaves(){
		// Starts at the oldest slot, autosave16.dat, and deletes it so the file from slot 15 can
		// move in.
		File dst=new File(SAVE_DIR,AUTOSAVE_NAME+MAX_AUTOSAVES+SAVE_EXT),src;
		if (dst.exists())
			dst.delete();
		// Walks downward so each move lands in a slot that was just vacated: 15 goes to 16, then
		// 14 to 15, and so on until slot 1 goes to autosave2.dat.
		for (int i=MAX_AUTOSAVES-1;i>0;i--){
			// Slot 1 is the unnumbered autosave.dat, which this loop moves to autosave2.dat last.
			src=i==1?new File(SAVE_DIR,AUTOSAVE_NAME+SAVE_EXT):new File(SAVE_DIR,AUTOSAVE_NAME+i+SAVE_EXT);
			if (src.exists()){
				try {
					Calc.move(src,dst);
				} catch (IOException e) {
					System.err.println("Failed to move autosave from "+src+" to "+dst);
					e.printStackTrace();
				}
			}
			// Each source becomes the destination for the next lower slot.
			dst=src;
		}
	}
	/**
	 * Writes this save state to the SAVE_DIR directory.
	 * @return true if save was successful
	 */
	public boolean save(String fname){
		Output o = null;
		try{ 
			File f = new File(SAVE_DIR,fname+SAVE_EXT);
			System.out.println("Saving "+f);
			Calc.ensureWritable(f);
			Kryo k = WorldEditor.getKryo(true,true);
			o = new Output(new FileOutputStream(f));
			// writeClassAndObject stores the class together with the data, which lets loadList use
			// readClassAndObject and check the type it gets back.
			k.writeClassAndObject(o,this);
			return true;
		} catch (Exception e) {
			System.err.println("Failed to save "+fname+"!");
			e.printStackTrace();
			return false;
		} finally {
			// The finally block also runs on the success path, so the stream is closed before true
			// reaches the caller.
			if (o!= null)
				o.close();
		}
	}
	public static SaveState[] loadList(){
		if (SAVE_DIR.exists() && SAVE_DIR.isDirectory()){
			ArrayList<SaveState> states = new ArrayList<SaveState>();
			Kryo k = WorldEditor.getKryo(true,true);
			for (File f: SAVE_DIR.listFiles()){
				Input in = null;
				try{
					in = new Input(new FileInputStream(f));
					Object o = k.readClassAndObject(in);
					if (!(o instanceof SaveState))
						throw new IOException("Read "+o+", expected "+SaveState.class.getSimpleName()+"!");
					states.add((SaveState) o);
				} catch (Exception e) {
					System.err.println("Failed to read "+f+"!");
					e.printStackTrace();
				} finally {
					if (in != null)
						in.close();
				}
			}
			SaveState[] ret = states.toArray(new SaveState[states.size()]);
			// newest first
			Arrays.sort(ret,new Comparator<SaveState>(){
				@Override
				public int compare(SaveState o1, SaveState o2) {
					if (o1.timeStamp<o2.timeStamp)
						return 1;
					else if (o1.timeStamp>o2.timeStamp)
						return -1;
					else return 0;
				}});
			return ret;
		}
		// Returns an empty array, not null, when the save directory is absent.
		return new SaveState[0];
	}
}
