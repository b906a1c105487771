package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/** Passes every event it receives on to all of its listeners, in the order they were added. */
public class ActionRelay implements ActionListener{
	private final ArrayList<ActionListener>listeners=new ArrayList<ActionListener>();

	public void addActionListener(final ActionListener l){
		listeners.add(l);
	}
	@Override
	public void actionPerformed(final ActionEvent e){
		for(final ActionListener l:new ArrayList<ActionListener>(listeners))
			l.actionPerformed(e);
	}
}
