/*
 * Panel for linkable objects that offers one button, which removes the links held by every
 * selected object. The button queues a runnable on the world editor that collects the selected
 * linkables plus everything they link to and snapshots their link data. It then breaks the links,
 * snapshots again, and executes the after-state with the before-state passed as the inverse.
 * parametersChanged does nothing, because the panel shows no values that could go stale.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import gui.HelpTextArea;
import gui.VerticalLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JLabel;

import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

/** Editor panel for linkable objects. */
public class LinkableEditor extends ObjectParamEditor<Linkable> implements ActionListener{
	
	private static final long serialVersionUID = -3331004894340079994L;
	
	final JButton removeAllButton;
	
	public LinkableEditor(Linkable target){
		super(target);
		setLayout(new VerticalLayout(5, 3));
		add(new JLabel("Please edit links in game window[L]"));
		removeAllButton = new JButton("Remove outgoing links");
		removeAllButton.addActionListener(this);
		add(removeAllButton);
		// The help text is optional and comes from an annotation on the target's runtime class.
		Linkable.HelpText annotation = target.getClass().getAnnotation(Linkable.HelpText.class);
		if(annotation != null){
			add(new HelpTextArea(annotation.value()));
		}
	}
	@Override
	public void parametersChanged(byte mask){
		//Nothing to do here
	}
	private void applyValues(){
		WorldEditor.me.enqueueRunnable(new Runnable(){
			@Override
			public void run(){
				//Prepare by getting a set of all the linkables
				//  linked to or from the selected ones
				Placeable[] ps = WorldEditor.me.getSelectedObjects();
				// A set keeps each linkable once, even when it is selected and also linked from
				// another selected object.
				HashSet<Linkable> relevantLinkables = new HashSet<Linkable>();
				for(Placeable p : ps){
					if(p instanceof Linkable){
						relevantLinkables.add((Linkable) p);
						for(Linkable l : ((Linkable) p).getLinks())
							relevantLinkables.add(l);
					}
				}
				
				//Set up array of objects for reverse operation
				Linkable [] set = new Linkable [relevantLinkables.size()];
				relevantLinkables.toArray(set);
				// This snapshot is taken before any link is broken, so it holds the state to
				// restore on undo. The forward snapshot taken afterwards covers the same objects
				// in the same array order.
				Operation.LinkOperation.LinkData [] invOps = new Operation.LinkOperation.LinkData[set.length];
				for(int i = 0; i < set.length; i ++){
					invOps[i] = new Operation.LinkOperation.LinkData(set[i]);
				}
				
				//Perform the actual operations
				for(Placeable p : ps){
					if(p instanceof Linkable){
						for(Linkable l : ((Linkable) p).getLinks()){
							((Linkable) p).breakLink(l);
						}
					}
				}
				//Set up array of objects for forward operation
				Operation.LinkOperation.LinkData [] ops = new Operation.LinkOperation.LinkData[set.length];
				for(int i = 0; i < set.length; i ++){
					ops[i] = new Operation.LinkOperation.LinkData(set[i]);
				}
				Operation.LinkOperation op = new Operation.LinkOperation(ops);
				Operation.LinkOperation invOp = new Operation.LinkOperation(invOps);
				WorldEditor.me.execute(op, invOp, "Destroyed all links from selected objects", true);
			}
		});
		
		
	}
	@Override
	public void actionPerformed(ActionEvent e){
		// Only the remove button registers this listener, so every event is taken to come from it.
		assert e.getSource() == removeAllButton;
		applyValues();
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en){
		removeAllButton.setEnabled(en);
	}
}
