/*
 * Deflates the big-endian bytes of a float array and inflates them back; decompress reverses
 * compress.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Packs float arrays into deflated bytes and back. */
public final class Compression{
	private Compression(){
	}
	/** The floats' bytes, deflated. */
	public static byte[]compress(final float[]data){
		final ByteBuffer raw=ByteBuffer.allocate(data.length*4);
		// The float view writes through to raw's backing array, so raw.array() holds every float,
		// four bytes each.
		raw.asFloatBuffer().put(data);
		final Deflater d=new Deflater();
		d.setInput(raw.array());
		d.finish();
		final ByteArrayOutputStream out=new ByteArrayOutputStream();
		final byte[]buf=new byte[4096];
		// Each deflate call fills at most 4096 bytes, so it repeats until finish() has flushed all
		// output.
		while(!d.finished())
			out.write(buf,0,d.deflate(buf));
		d.end();
		return out.toByteArray();
	}
	/** The floats that {@link #compress} packed into data. */
	public static float[]decompress(final byte[]data){
		final Inflater inf=new Inflater();
		inf.setInput(data);
		final ByteArrayOutputStream out=new ByteArrayOutputStream();
		final byte[]buf=new byte[4096];
		try{
			while(!inf.finished()){
				final int n=inf.inflate(buf);
				// No output and no more input means a truncated stream; without this check the
				// loop would never end.
				if(n==0&&(inf.needsInput()||inf.needsDictionary()))
					throw new IllegalArgumentException("Truncated data");
				out.write(buf,0,n);
			}
		}catch(final DataFormatException e){
			throw new IllegalArgumentException("Not data from Compression.compress",e);
		}finally{
			inf.end();
		}
		// Leftover bytes short of a whole float are dropped.
		final float[]r=new float[out.size()/4];
		ByteBuffer.wrap(out.toByteArray()).asFloatBuffer().get(r);
		return r;
	}
}
