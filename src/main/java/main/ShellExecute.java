/*
 * Starts the given shell as a process, writes one command line to its stdin and blocks until it
 * exits, returning the exit code. Standard output is gathered on its own thread and handed to the
 * callback. Standard error is read and discarded on another thread so the process is not stalled
 * by a full pipe.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

class ShellExecute {
	
	public static int execute(String shell, String command, ShellRunnable onComplete) {
		int returnCode;
		try{
			Process p = Runtime.getRuntime().exec(shell);
			// The callback runs on this pipe thread once stdout ends, which may be after execute
			// returns.
			new Thread(new SyncPipe(p.getInputStream(), onComplete)).start();
			final InputStream stderr = p.getErrorStream();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						final byte[] discard = new byte[1024];
						while(stderr.read(discard) != -1);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			}).start();
			PrintWriter stdin = new PrintWriter(p.getOutputStream());
			stdin.println(command);
			// Closing stdin sends end-of-file, so the shell exits after the command.
			stdin.close();
			returnCode = p.waitFor();
		}catch(Exception e){
			// If starting or waiting fails, the callback gets null output and the exception on the
			// calling thread, and -1 is returned.
			onComplete.run(null, e);
			returnCode = -1;
		}
		return returnCode;
	}
	
	public static interface ShellRunnable{
		void run(String output, Exception error);
	}
	
	private static class SyncPipe implements Runnable{

		private final ShellRunnable output;
		private final InputStream istrm;

		public SyncPipe(InputStream istrm, ShellRunnable output) {
			this.istrm  = istrm;
			this.output = output;
		}

		@Override
		public void run() {
			try{
				final byte[] buffer = new byte[1024];
				final ByteArrayOutputStream subOutBuffer = new ByteArrayOutputStream();
				// Reads until end of stream, then decodes the bytes with the platform default
				// charset.
				for(int length = 0; (length = istrm.read(buffer)) != -1; )
					subOutBuffer.write(buffer, 0, length);
				output.run(subOutBuffer.toString(), null);
			}catch (Exception e){
				e.printStackTrace();
				output.run(null, e);
			}
		}
	}
	
}
