/*
 * Captures text written to an error PrintStream and shows it in a Swing window with save and hide
 * buttons. createStream wraps a DetectorStream that copies each write into an in-memory buffer and
 * then calls detect. Once the buffer holds a line separator, detect empties it and hands the text
 * to the Swing event thread. The first batch builds a header from Main.printBasicInfo and
 * Main.gpuInfo and opens the window; later batches are appended to the same log. The volatile
 * hidden flag, set from the hide button, stops both buffering and display.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * This class handles errors piped into PrintStream error streams from the 
 * console.
 */
public class ErrorHandler implements ActionListener{
	PrintStream errStream;
	DetectorStream detectStream;
	ByteArrayOutputStream errOutput;
	StringBuilder errors;
	JTextArea textArea;
	JButton saveButton;
	JButton hideButton;
	JFrame frame;
	/**
	 * Starting point for the save dialog; it is replaced only after a successful write, so the
	 * next save opens in that folder.
	 */
	File lastFile = new File("./errors.txt");
	/**
	 * Volatile because the event thread sets it while threads writing to the error stream read it
	 * in DetectorStream.
	 */
	volatile boolean hidden = false;
	
	public PrintStream createStream(){
		// A handler owns one buffer, so a second call throws instead of replacing the stream
		// already handed out.
		if (errStream != null){
			throw new RuntimeException("Duplicate Error Handler");
		}
		errOutput = new ByteArrayOutputStream();
		detectStream = new DetectorStream(errOutput);
		errStream = new PrintStream(detectStream);
		return errStream;
	}
	
	protected void detect(){
		String message = errOutput.toString();
		String separator = System.getProperty("line.separator");
		// Text is held until a whole line has arrived. For example, print("x") stays buffered
		// until a later write adds the separator, then "x" plus the separator is shown as one
		// batch.
		if (message.contains(separator)){
			errOutput.reset();
			// The message is captured before the reset, so the queued task keeps its own copy
			// while new writes refill the buffer.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					if (!hidden){
						// A null log marks the first batch: the header, text area, buttons and
						// frame are created only here, and the else branch relies on them.
						if (errors == null){
							errors = new StringBuilder();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							PrintStream ps = new PrintStream(baos);
							Main.printBasicInfo(ps);
							ps.close();
							String basicInfo = baos.toString();
							baos = null;
							ps = null;
							errors.append("Error log for ");
							errors.append("Sulphur Nimbus");
							errors.append('\n');
							errors.append(basicInfo);
							errors.append('\n');
							errors.append("GPU Info: ");
							errors.append('\n');
							errors.append(Main.gpuInfo);
							errors.append('\n');
							errors.append('\n');
							errors.append(message);
							textArea = new JTextArea(24, 32);
							textArea.setText(errors.toString());
							textArea.setLineWrap(false);
							textArea.setForeground(Color.RED);
							JScrollPane scrollPane = new JScrollPane(textArea);
							saveButton = new JButton("Save As");
							saveButton.addActionListener(ErrorHandler.this);
							hideButton = new JButton("Shut Up");
							hideButton.addActionListener(ErrorHandler.this);
							
							JPanel buttonsBox = new JPanel();
							buttonsBox.setLayout(new GridLayout(1, 2));
							buttonsBox.add(saveButton);
							buttonsBox.add(hideButton);
							
							JPanel content = new JPanel(new BorderLayout());
							content.add(scrollPane, BorderLayout.CENTER);
							content.add(buttonsBox, BorderLayout.SOUTH);
							
							frame = new JFrame("Errors");
							frame.add(content);
							frame.pack();
							frame.setVisible(true);
							frame.setLocation(100, 100);
						} else{
							errors.append(message);
							textArea.setText(errors.toString());
							// A window the user closed reopens on the next error.
							if (!frame.isVisible()){
								frame.setVisible(true);
							}
						}
					}
				}
			});
		}
	}
	
	private class DetectorStream extends OutputStream{
		
		OutputStream dest;
		
		public DetectorStream(OutputStream dest){
			this.dest = dest;
		}

		@Override
		public void write(int value) throws IOException{
			// While hidden, bytes are dropped rather than buffered.
			if (!hidden){
				dest.write(value);
				detect();
			}
		}
		
		@Override
		public void write(byte[] bytes) throws IOException{
			if (!hidden){
				dest.write(bytes);
				detect();
			}
		}
		
		@Override
		public void write(byte[] bytes, int off, int len) throws IOException{
			if (!hidden){
				dest.write(bytes, off, len);
				detect();
			}
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent event){
		if (event.getSource() == hideButton){
			int result = JOptionPane.showConfirmDialog(frame, "This will hide all errors until you restart the game.", "Hide errors", JOptionPane.OK_CANCEL_OPTION);
			if (result == JOptionPane.OK_OPTION){
				hidden = true;
				frame.setVisible(false);
			}
		} else if (event.getSource() == saveButton){
			final JFileChooser jfc = new JFileChooser(lastFile.getParentFile());
			jfc.setSelectedFile(lastFile);
			jfc.setAcceptAllFileFilterUsed(true);
			jfc.setMultiSelectionEnabled(false);
			// Repeats the save dialog after a declined overwrite or a failed write; cancel or any
			// other result leaves the loop.
			choosing: while(true){
				int result = jfc.showSaveDialog(frame);
				switch (result){
				case JFileChooser.APPROVE_OPTION:
					File dst = jfc.getSelectedFile();
					if (dst.exists()){
						result = JOptionPane.showConfirmDialog(frame, "Are you sure you want to overwrite "+dst.getName()+"?", "Overwrite?", JOptionPane.YES_NO_OPTION);
						if (result != JOptionPane.YES_OPTION){
							continue choosing;
						}
					}
					PrintStream pos = null;
					try{
						pos = new PrintStream(dst);
						pos.print(errors.toString());
						// PrintStream does not throw on write errors, so checkError is the only
						// way to detect a failure. It is rethrown as IOException to reuse the
						// message dialog below.
						if (pos.checkError()){
							throw new IOException("Write failed");
						}
						lastFile = dst;
					} catch (IOException e){
						JOptionPane.showMessageDialog(frame, "Could not write to the file "+dst.getName()+"...\n"+e.getClass().getName()+": "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						continue choosing;
					} finally{
						if (pos != null){
							pos.close();
						}
					}
				// A successful save falls through from the approve case into this break, which
				// ends the loop.
				default:
					break choosing;
				}
			}
		}
	}

}
