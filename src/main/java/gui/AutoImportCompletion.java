/*
 * Autocompletion entry for a Java class. When the entry is applied, the supplied listener gets an
 * "Auto Import" action event and the class's simple name is inserted. getImportString builds a
 * line of the form "from package import Name;".
 */
package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.fife.ui.autocomplete.AbstractCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/** Completion for classes that will be automatically imported when added. */
public class AutoImportCompletion extends AbstractCompletion {
	private Class<?>		type;
	private ActionListener	invocationListener;
	private boolean			insertName;

	public AutoImportCompletion(ActionListener invocationListener, CompletionProvider provider, Class<?> type, boolean insertName) {
		super(provider);
		this.invocationListener = invocationListener;
		this.type = type;
		this.insertName = insertName;
	}

	@Override
	public String getInputText() {
		// With insertName false, a class such as V3D inserts "V3D.", so typing can continue with a
		// member.
		return insertName ? type.getSimpleName() : (type.getSimpleName() + ".");
	}

	@Override
	public String getReplacementText() {
		// The listener fires every time the replacement text is requested, before the text is
		// returned.
		invocationListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Auto Import"));
		return getInputText();
	}

	@Override
	public String toString() {
		return insertName ? super.toString() : ("Import " + type.getName());
	}

	@Override
	public String getSummary() {
		return "Java Class: " + type.getName();
	}

	public Class<?> getType() {
		return type;
	}

	public String getImportString() {
		return "from " + type.getPackage().getName() + " import " + type.getSimpleName() + ";\n";
	}

	public ActionListener getInvocationListener() {
		return invocationListener;
	}

}
