package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Remembers which of a number of indices (e.g. editor tabs) were used most recently, and keeps
 * that order in a file in res/generated between runs.
 */
public class IndexPrioritizer{
	/** Tells whether an index can be chosen now. */
	public interface AvailabilityEvaluator{
		boolean isAvailable(int index);
	}

	private static final String DIR="res/generated";

	/** The indices 0..n-1, most recently used first. */
	private final ArrayList<Integer>order=new ArrayList<Integer>();
	private final File file;

	/**
	 * Reads the order from the file if it exists. Indices the file does not name (or all of
	 * them, without a file) follow in increasing order.
	 */
	public IndexPrioritizer(final int numIndices,final String fileName){
		file=new File(DIR,fileName);
		if(file.isFile()){
			try(DataInputStream in=new DataInputStream(new FileInputStream(file))){
				while(true){
					final int i=in.readInt();
					if(i>=0&&i<numIndices&&!order.contains(i))
						order.add(i);
				}
			}catch(final EOFException e){
				// end of the list
			}catch(final IOException e){
				System.err.println("Warning: could not read "+file+": "+e);
			}
		}
		for(int i=0;i<numIndices;i++)
			if(!order.contains(i))
				order.add(i);
	}
	/** The most recently used index that is available, or -1 if none is. */
	public int getPreferredIndex(final AvailabilityEvaluator evaluator){
		for(final int i:order)
			if(evaluator.isAvailable(i))
				return i;
		return -1;
	}
	/** Marks index as the most recently used one. */
	public void jump(final int index){
		if(order.remove(Integer.valueOf(index)))
			order.add(0,index);
	}
	/** Writes the order to the file. Errors are reported, not thrown. */
	public void dumpToFile(){
		file.getParentFile().mkdirs();
		try(DataOutputStream out=new DataOutputStream(new FileOutputStream(file))){
			for(final int i:order)
				out.writeInt(i);
		}catch(final IOException e){
			System.err.println("Warning: could not write "+file+": "+e);
		}
	}
}
