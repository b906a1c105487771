/*
 * Runs a user-written Jython script as a placeable map entity, forwarding game events (step
 * phases, alarms, link messages, hits, section changes, destruction, UI actions) to script
 * functions with fixed names. start() fills a per-instance PyStringMap with `this`, every named
 * map object and the ON/OFF/FAIL messages, then executes the compiled script in it so its
 * top-level functions land there; reset() calls the script's reset hook, clears that map and stops
 * dispatch. getCode compiles through a cache keyed by map and entity name and checked by a SHA-1
 * of the raw source, recompiling via preprocessor and compileAndSave on any miss. All instances
 * share one static interpreter, and every exec or call pushes the instance's locals on a static
 * stack and pops them afterwards, so a script call that reaches another script still resolves its
 * own names.
 */
package game.esoteric;

import game.Entity;
import game.SphereEntity;
import game.WorldEditor;
import game.environment.World;

import graphics.GFX;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.python.antlr.base.mod;
import org.python.apache.xerces.impl.dv.util.Base64;
import org.python.compiler.Module;
import org.python.core.BytecodeLoader;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

import util.ActionRelay;
import util.PN;
import util.Pair;
import util.SP;
import util.Triplet;
import util.V3D;

@Linkable.HelpText("The python script may send and receive messages from other linkables.\n"
	+ "A message from a FunctionInvoker object will execute the named function with true or false as the argument, depending on the trigger message.\n"
	+ "If another message is received, the push function will be called, if it is implemented by the script."
	+ "The push function takes 2 arguments: The sender object and the message. The message will typically be ON or OFF. The push function should return True if it was successful. "
	+ "If it returns any other value, then the trigger object may send a FAIL message signifying that it has canceled the operation. "
	+ "For example: If a TimedLever sends an ON event, and the push function returns False, then the lever will be jammed and send a FAIL message.\n"
	+ "To send a message from the script, use the this.broadcast function, which takes the message as argument. "
	+ "The this.broadcast function will return whether any of the linked objects responded positively to the message. The message should typically be ON or OFF. "
	+ "Alternatively, the this.send function may be used, which takes as arguments the recipient and the message. "
	+ "If the script has an initial state, then it should"
	+ "send the initial output in the sendInitialMessage function, which takes no arguments."
	
)
public class PythonScript extends Entity implements Placeable, Linkable, StartResettable, Customizable, AttackTarget.HitListener, ActionListener, DestructionListener, SectionMaskListener
{
	// Editable properties reported by getParameterNames; setParameterValue and getParameterValue
	// switch on these constants, SCRIPT carrying the Python source and STEP_ONLY_IN_SECTION the
	// stepOnlyInSection flag.
	enum Parameters
	{
		@PN("") @SP.Python 
		SCRIPT, 
		@PN("") 
		STEP_ONLY_IN_SECTION;
	}
	
	// Names looked up in locals at dispatch time; a script handles an event by defining a callable
	// with the matching name at top level, and a non-callable value under that name is ignored.
	final String FUNCTION_ALARM_TRIGGERED = "alarmTriggered";
	final String FUNCTION_IS_IN_SECTION = "isInSection";
	final String FUNCTION_STEP = "step";
	final String FUNCTION_BEGIN_STEP = "beginStep";
	final String FUNCTION_END_STEP = "endStep";
	final String FUNCTION_SEND_INITIAL_MESSAGE = "sendInitialMessage";
	final String FUNCTION_RESET = "reset";
	final String FUNCTION_PUSH = "push";
	final String FUNCTION_ACTION_PERFORMED = "actionPerformed";
	final String FUNCTION_HIT = "hit";
	final String FUNCTION_GET_LIFE = "getLife";
	final String FUNCTION_GET_MAX_LIFE = "getMaxLife";
	final String FUNCTION_INSTANCE_DESTROYED = "instanceDestroyed";
	// Readable signatures of the hook functions with their argument names, in the form a script
	// author should define them.
	public final String[] BUILTIN_FUNCTIONS = 
	{ 
		FUNCTION_ALARM_TRIGGERED + "(index)", FUNCTION_STEP + "()", FUNCTION_BEGIN_STEP + "()", FUNCTION_END_STEP + "()",
		FUNCTION_SEND_INITIAL_MESSAGE + "()", FUNCTION_RESET + "()", FUNCTION_PUSH + "(source, message)", 
		FUNCTION_ACTION_PERFORMED + "(event)",FUNCTION_INSTANCE_DESTROYED + "()", FUNCTION_HIT + "(sourceTarget, damage, impulseVector)",
		FUNCTION_GET_LIFE + "(sourceTarget)", FUNCTION_GET_MAX_LIFE + "(sourceTarget)"
	};
	
	// One interpreter for every instance; the namespace it uses is switched per call through
	// contextStack rather than by separate interpreters.
	static PythonInterpreter interpreter;
	static Stack<PyStringMap> contextStack;
	// Runs once when the class is initialized: starts Jython with the system properties, then
	// compiles and runs a tiny script so interpreter start-up cost is paid here and reported in
	// milliseconds.
	static 
	{
		System.out.print("Initializing Python interpreter... ");
		long t = System.currentTimeMillis();
		PythonInterpreter.initialize(System.getProperties(), null, null);
		interpreter = new PythonInterpreter();
		
		contextStack = new Stack<>();
		
		// A null directory means nothing is written to disk, and the null hash is simply carried
		// in the returned pair; the in-memory cache is not touched, so it may be created
		// afterwards.
		Pair<byte[], PyCode> code = compileAndSave(null, "HelloWorld", "print \"Hello World ~\"\n", null);
		interpreter.exec(code.b);
		
		System.out.println("Done: " + (System.currentTimeMillis() - t) + " ms");
		
		inMemoryCache = new HashMap<>();
	}
	// Makes ctx the interpreter's local namespace and remembers it, so a nested call (for example
	// a broadcast that lands in another script's push) can later restore the outer namespace.
	static void pushContext(PyStringMap ctx)
	{
		interpreter.setLocals(ctx);
		contextStack.push(ctx);
	}
	// Restores the namespace of the enclosing call; when the stack becomes empty the interpreter
	// keeps the namespace just popped.
	static void popContext()
	{
		contextStack.pop();
		if(!contextStack.isEmpty())
		{
			interpreter.setLocals(contextStack.peek());
		}
	}
	
	// Calling this empty static method forces class initialization, so the interpreter start-up in
	// the static block happens when the caller chooses rather than on first use.
	public static void init()
	{
	}
	Linkable.LinkState links = new Linkable.LinkState();
	String script; 

	// Per-instance script namespace: filled and executed into by start(), searched by every hook,
	// and emptied by reset().
	PyStringMap locals;
	public RSyntaxTextArea area;
	public ActionRelay areaRelay;
	// Set by broadcast and cleared by start; once the script has broadcast anything,
	// sendInitialMessage no longer calls the script.
	boolean hasTriggered;
	// True only between start() and reset(); every hook checks it so an idle script in the editor
	// runs no Python.
	boolean gameStarted = false;
	// The script starts empty, so an unedited entity compiles to an empty module at start.
	public PythonScript(V3D pos, @PN("Step events only in section") boolean stepOnlyInSection)
	{
		super(pos);
		
		this.stepOnlyInSection = stepOnlyInSection;
		
		setDepth(256);
		tex = GFX.tex("iconPython");
		locals = new PyStringMap();
		script = new String();
	}
	// Defaults stepOnlyInSection to true.
	public PythonScript(V3D pos)
	{
		this(pos, true);
	}
	
	// Appends a colon to block headers written without one, so scripts may omit it. A keyword
	// counts only as the first word on a line, and a word is a run of lowercase letters ended by
	// any other character. "try", "finally" and "else" always get a colon. "def" gets one after
	// its parenthesised arguments. "if", "elif", "while", "for" and "except" get one only when
	// everything after the keyword is a single parenthesised group: "if (x > 0)" becomes "if (x >
	// 0):", but "if x > 0" is left alone. On a parenthesis underflow the input is returned
	// unchanged.
	public static String preprocessor(String name, String input)
	{
		// Inserts missing colons after block headers (def, if, elif, for, try, else, ...)
		// so that writing them is optional in scripts
		byte
		NONE = 0,
		DECL = 1,
		KEYW = 2,
		EXPR = 3;
		
		// Keyword that set the current mode; at colon insertion it tells whether the header was a
		// for loop.
		String modeWord = null;
		
		// Each set selects a mode: DECL waits for the argument list to close, KEYW expects a colon
		// right away, EXPR accepts only one parenthesised group.
		HashSet<String> 
		decl = new HashSet<>(Arrays.asList("def")),
		keyw = new HashSet<>(Arrays.asList("try", "finally", "else")),
		expr = new HashSet<>(Arrays.asList("if", "elif", "while", "for", "except"));
		
		StringBuilder output = new StringBuilder();
		
		// firstParen and lastParen are indexes into output, not input, of the outermost opening
		// parenthesis and its matching closer; parens is the current nesting depth.
		int mode = NONE;
		int firstParen = -1;
		int lastParen = -1;
		int parens = 0;
		boolean expectColon = false;
		// Line indexes of inserted colons, collected only for the log message at the end.
		Queue<Integer> newColons = new LinkedList<>();
		
		
		boolean isEscaped = false;
		boolean isInString = false;
		char stringChar = 0;
		
		boolean isComment = false;
		
		boolean isClear = true;
		
		int lineNumber = 0;
		
		String word = "";
		// Per character: first finish any word and detect a keyword, then track newlines, then run
		// the comment/string/code state machine, and finally append the character, so an inserted
		// colon always lands just before the '#' or newline that triggered it.
		for (int i = 0; i < input.length(); i++)
		{
			char c = input.charAt(i);
			
			// Only lowercase ASCII letters build words, so "if(" ends the word at the parenthesis
			// and "IF" never matches a keyword.
			if(c >= 'a' && c <= 'z')
			{
				word += c;
			}
			else
			{
				// A keyword counts only while isClear holds, that is when nothing but whitespace
				// precedes it on the line: in "x = y if z", "if" is not a header.
				if (isClear && !isInString && !word.isEmpty())
				{
					if(decl.contains(word))
					{
						mode = DECL;
						modeWord = word;
					}
					else if(expr.contains(word))
					{
						mode = EXPR;
						modeWord = word;
					}
					else if (keyw.contains(word))
					{
						mode = KEYW;
						expectColon = true;
						modeWord = word;
					}
				}
				// Indentation keeps the line clear; the first word or non-whitespace character
				// ends that.
				if(!word.isEmpty() || !Character.isWhitespace(c))
				{
					isClear = false;
				}
				word = "";
			}
			
			if(c == '\n')
			{
				lineNumber++;
				isClear = true;
			}
			
			// A comment runs to the end of the line; characters inside it are copied unchanged and
			// take no part in header detection.
			if(isComment)
			{
				if(c == '\n')
				{
					isComment = false;
				}
			}
			else if(isInString)
			{
				// A string ends at the next unescaped quote of the kind that opened it;
				// backslashes toggle the escape flag, so in "a\\" the second backslash cancels the
				// first and the quote closes the string.
				if(c == stringChar && !isEscaped)
				{
					isInString = false;
				}
				if(c == '\\')
				{
					isEscaped = !isEscaped;
				}
				else
				{
					isEscaped = false;
				}
			}
			else
			{
				// For a for loop the outer parentheses are replaced by spaces, because a
				// parenthesised "x in y" is a comparison rather than a loop target: "for (x in
				// y)\n" becomes "for  x in y :\n".
				if(expectColon && (c == '#' || c == '\n'))
				{
					if(modeWord.equals("for"))
					{
						output.replace(firstParen, firstParen + 1, " ");
						output.replace(lastParen, lastParen + 1, " ");
					}
					
					newColons.add(lineNumber);
					output.append(':');
					parens = 0;
					firstParen = -1;
					lastParen = -1;
					mode = NONE;
					expectColon = false;
				}
				
				// Only reached outside comments and strings, so '#' or a quote inside a string
				// does not change state.
				if(c == '#')
				{
					isComment = true;
				}
				else if(c == '\'' || c == '"')
				{
					isInString = true;
					stringChar = c;
				}
				else if(c == ':')
				{
					parens = 0;
					firstParen = -1;
					lastParen = -1;
					mode = NONE;
					expectColon = false;
				}
				
				// Parentheses are tracked only for DECL and EXPR headers; KEYW headers already
				// expect a colon from their keyword.
				if (mode == EXPR || mode == DECL)
				{
					if(c == '(')
					{
						if(firstParen == -1)
						{
							firstParen = output.length();
						}
						parens++;
						expectColon = false;
					}
					else if(parens == 0 && mode == EXPR && !Character.isWhitespace(c))
					{
						parens = 0;
						firstParen = -1;
						lastParen = -1;
						mode = NONE;
						expectColon = false;
					}
					else if(c == ')')
					{
						// Closing the outermost group records its output index and arms the colon
						// for the end of the line.
						if(parens == 1)
						{
							lastParen = output.length();
						}
						if(--parens == 0)
						{
							expectColon = true;
						}
						else if(parens < 0)
						{
							System.err.println(name + ": Parentheses underflow in python script at line: " + lineNumber);
							return input;
						}
					}
				}
			}

			output.append(c);
		}
		
		if(!newColons.isEmpty())
		{
			System.out.println(name + ": Automatically inserted colons at lines: " + Arrays.toString(newColons.toArray()));
		}
		
		return output.toString();
	}
	
	// The alarm index is passed to the script as a Python int; before start() nothing is called.
	@Override
	public void alarmTriggered(int index)
	{
		if (gameStarted && locals.has_key(FUNCTION_ALARM_TRIGGERED))
		{
			PyObject alarmFunction = locals.get(Py.java2py(FUNCTION_ALARM_TRIGGERED));
			if(alarmFunction != null && alarmFunction.isCallable())
			{
				tryCall(alarmFunction, index);
			}
		}
	}
	// The script's step runs before the inherited step logic, while beginStep below runs after it
	// and endStep before it.
	@Override
	public void step()
	{
		if (gameStarted && locals.has_key(FUNCTION_STEP))
		{
			PyObject stepFunction = locals.get(Py.java2py(FUNCTION_STEP));
			if(stepFunction != null && stepFunction.isCallable())
			{
				tryCall(stepFunction);
			}
		}
		
		super.step();
	}
	@Override
	public void beginStep()
	{
		super.beginStep();
		
		if (gameStarted && locals.has_key(FUNCTION_BEGIN_STEP))
		{
			PyObject stepFunction = locals.get(Py.java2py(FUNCTION_BEGIN_STEP));
			if(stepFunction != null && stepFunction.isCallable())
			{
				tryCall(stepFunction);
			}
		}
	}
	@Override
	public void endStep()
	{
		if (gameStarted && locals.has_key(FUNCTION_END_STEP))
		{
			PyObject stepFunction = locals.get(Py.java2py(FUNCTION_END_STEP));
			if(stepFunction != null && stepFunction.isCallable())
			{
				tryCall(stepFunction);
			}
		}
		
		super.endStep();
	}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException 
	{
		links.addIfAccepted(this, other);
	}
	@Override
	public boolean acceptLink(Linkable source) 
	{
		links.failIfRecursive(source);
		return true;
	}
	@Override
	public void breakLink(Linkable other) 
	{
		links.breakLink(other);
	}
	@Override
	public Linkable[] getLinks() 
	{
		return links.getLinks();
	}
	@Override
	public void setLinks(Linkable[] links) 
	{
		this.links.setLinks(links);
	}
	
	
	// FunctionInvoker messages bypass push: they name a script function and carry its boolean
	// argument, and the function's result (null if it raised) is returned as is. Other senders
	// reach the script's push(source, message), whose result counts as success only when it is
	// exactly Python True, so a truthy value such as 1 yields false.
	@Override
	public Object push(Linkable source, Object message) 
	{
		if(source instanceof FunctionInvoker)
		{
			if(!gameStarted)
			{
				return false;
			}
			// The assert is checked only with assertions enabled; otherwise a non-Pair message
			// fails at the cast below with an uncaught ClassCastException.
			assert message instanceof Pair;
			@SuppressWarnings("unchecked")
			String functionName = ((Pair<String, Boolean>) message).a;
			boolean argument = ((Pair<String, Boolean>) message).b;
	
			if(locals.has_key(functionName))
			{
				PyObject function = locals.get(Py.java2py(functionName));
				return tryCall(function, argument);
			}
			else
			{
				// A missing function is reported with the current local names and a stack trace,
				// and the message is refused.
				System.err.println("Warning: Trying to exectute: " + functionName + ", but no such function was defined.");
		    	System.err.println("Locals: " + Arrays.toString(locals.keys().toArray()));
		    	new Throwable().printStackTrace();
		    	return false;
			}
		}
		if (gameStarted && locals.has_key(FUNCTION_PUSH))
		{
			PyObject pushFunction = locals.get(Py.java2py(FUNCTION_PUSH));
			if(pushFunction != null && pushFunction.isCallable())
			{
				if(tryCall(pushFunction, source, message) == Py.True)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}
	// The script is asked for its initial output only if it has not broadcast since start().
	@Override
	public void sendInitialMessage()
	{
		if (!hasTriggered && gameStarted && locals.has_key(FUNCTION_SEND_INITIAL_MESSAGE))
		{
			PyObject initialMessageFunction = locals.get(Py.java2py(FUNCTION_SEND_INITIAL_MESSAGE));
			if (initialMessageFunction != null && initialMessageFunction.isCallable())
			{
				PyObject sendInitialMessageFunction = locals.get(Py.java2py(FUNCTION_SEND_INITIAL_MESSAGE));
				tryCall(sendInitialMessageFunction);
			}
		}
	}
	
	@Override
	public void transformationChanged(byte mask)
	{
		
	}
	
	// True only when the recipient returns Boolean.TRUE; null or any other value counts as
	// refusal.
	public boolean send(Linkable recipient, Object message)
	{
		return Boolean.TRUE.equals(recipient.push(this, message));
	}
	
	// Every link receives the message even after one has accepted, and hasTriggered is set even
	// when there are no links.
	public boolean broadcast(Object message)
	{
		hasTriggered = true;
		boolean r = false;
		for(Linkable l : links)
		{
			if(Boolean.TRUE.equals(l.push(this, message)))
			{
				r = true;
			}
		}
		return r;
	}
	
	// Names are bound before the script runs so its top-level code can use them; later bindings
	// win, so a map object named ON is replaced by the message while one named this replaces the
	// script itself.
	@Override
	public void start() 
	{
		hasTriggered = false;
		// Fill the local variables
		gameStarted = true;
		visible = false;
		
		locals.__setitem__("this", Py.java2py(this));
		
		// Look through entities on map for names
		for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects())
		{
			locals.__setitem__(p.a.getName(), Py.java2py(p.a));
		}
		
		// Load the default messages into local scope
		locals.__setitem__("ON", Py.java2py(DefaultMessage.TriggerOn));
		locals.__setitem__("OFF", Py.java2py(DefaultMessage.TriggerOff));
		locals.__setitem__("FAIL", Py.java2py(DefaultMessage.TriggerFail));
		
		// toString() is the cache name, so the source must be compiled again for each start but is
		// served from the cache when unchanged.
		PyCode code = getCode(toString(), script);
		if (code != null)
		{
			tryExec(code);
		}
		
		// Receive section changes
		World.me.addSectionMaskListener(this);
	}
	
	// Signals that a cached entry was compiled from different source; getCode logs its message as
	// the reason for recompiling.
	private static class HashMismatchException extends IllegalArgumentException
	{
		private static final long serialVersionUID = 1592823671897864950L;
		public HashMismatchException(byte[] hash, byte[] cmp)
		{
			super(Base64.encode(hash) + " did not match " + Base64.encode(cmp));
		}
	}
	// Keyed by "mapName/entityName.dat"; the value pairs the SHA-1 of the raw source with its
	// compiled code. An entry is replaced only when a recompile had a hash to store.
	private static HashMap<String, Pair<byte[], PyCode>> inMemoryCache;
	// For map "Level1" and name n, the cache file is res/generated/pyCache/Level1/n.dat. Memory is
	// tried first, then the file, and the stored hash must equal the SHA-1 of the current script;
	// any failure falls through to preprocessing and recompiling. Returns null only when
	// compilation fails.
	private static PyCode getCode(String name, String script)
	{
		String dname = World.me.getCurrentMapData().name;
		// A map without a name uses a directory literally called "null".
		if(dname == null) dname = "null";
		String fname = name + ".dat";
		String uname = dname + "/" + fname;
		
		File dir = new File("res/generated/pyCache", dname);
		boolean hasDir = false;
		
		byte[] hash = null;
		try
		{
			if(dir.exists() && !dir.isDirectory())
			{
				throw new IOException(dir + " exists but is not a directory!");
			}
			if (!dir.exists() && !dir.mkdirs())
			{
				throw new IOException(dir + " did not exist and could not be created!");
			}
			hasDir = true;
			
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			
			// The hash is calculated from the unprepared script.
			hash = md.digest(script.getBytes());
			
			
			Pair<byte[], PyCode> p = inMemoryCache.get(uname);
			if(p == null)
			{
				// loadBin throws FileNotFoundException when no file exists, so nothing is cached
				// in memory unless loading succeeded.
				p = loadBin(dir, fname);
				inMemoryCache.put(uname, p);
			}
			
			if(!Arrays.equals(hash, p.a))
			{
				throw new HashMismatchException(hash, p.a);
			}
			
			return p.b;
		}
		catch(Exception e)
		{
			// A stale hash or absent file is the expected reason for recompiling and goes to
			// standard output; anything else is logged as an error, but both paths recompile.
			if(!(e instanceof HashMismatchException) && !(e instanceof FileNotFoundException))
			{
				System.err.println("Warning: Unexpected error reading Python cache file for " + name + ":");
				e.printStackTrace();
			}
			else
			{
				System.out.println(name + " has to be recompiled because: " + e.getMessage());
			}

			// File does not exist, not valid or not accessible, compile it
			try
			{
				script = preprocessor(name, script);
				
				// Without a usable directory the code is compiled but not written to disk.
				Pair<byte[], PyCode> p = compileAndSave(hasDir ? dir : null, fname, script, hash);
				if(hash != null) inMemoryCache.put(uname, p);
				
				return p.b;
			}
			catch(Exception err)
			{
				System.err.println("Error in compiling python script:");
				err.printStackTrace();
				
				return null;
			}
		}
	}
	// File layout: one unsigned byte giving the hash length, the hash, an unsigned big-endian
	// 16-bit bytecode length, then the bytecode. A 20-byte SHA-1 with 3000 bytes of code gives a
	// 3023-byte file.
	private static Pair<byte[], PyCode> loadBin(File dir, String fname) throws FileNotFoundException, IOException
	{
		FileInputStream fis = null;
		DataInputStream dis = null;
		
		try
		{
			fis = new FileInputStream(new File(dir, fname));
			dis = new DataInputStream(fis);
			
			// Masking turns the signed byte into 0..255, and the short below into 0..65535.
			int hashLength = dis.readByte() & 0xFF;
			byte[] hashBytes = new byte[hashLength];
			dis.readFully(hashBytes);
	
			int codeLength = dis.readShort() & 0xFFFF;
			byte[] bytecode = new byte[codeLength];
			dis.readFully(bytecode);
			
			PyCode code = BytecodeLoader.makeCode(fname, bytecode, fname);
			
			Pair<byte[], PyCode> p = new Pair<byte[], PyCode>(hashBytes, code);
					
			return p;
		}
		catch (FileNotFoundException e)
		{
			// The message of this exception is what getCode prints as the reason for recompiling.
			throw new FileNotFoundException("The Python cache file " + fname + " does not exist.");
		}
		catch (Exception | LinkageError e)
		{
			// Bytecode the JVM refuses (e.g. cut short by the 16-bit length) throws an Error
			throw new IOException("There was a problem reading the Python cache file " + fname, e);
		}
		finally
		{
			// Closing the DataInputStream also closes the FileInputStream, so the second close has
			// no further effect.
			try
			{
				if(dis != null)
				{
					dis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if(fis != null)
				{
					fis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// Binds the interpreter's system state to the current thread, parses the source in exec mode,
	// compiles it to class bytes in memory, optionally writes them in loadBin's layout, and loads
	// them as a PyCode. Parse and compile errors propagate to the caller.
	private static Pair<byte[], PyCode> compileAndSave(File dir, String fname, String script, byte[] hash)
	{
        Py.setSystemState(interpreter.getSystemState());
        CompilerFlags cflags = new CompilerFlags();
        mod node = ParserFacade.parse(script, CompileMode.exec, fname, cflags);
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        try
        {
            Module.compile(node, ostream, fname, fname, true, false, cflags);
        }
        catch (Throwable t)
        {
            // fixParseError turns the compiler's throwable into a Python exception naming the
            // script.
            throw ParserFacade.fixParseError(null, t, fname);
        }
        byte[] bytecode = ostream.toByteArray();
        
        // A failed write is only logged; the in-memory code returned below is still usable.
        if(dir != null)
        {
        	FileOutputStream fos = null; 
        	DataOutputStream dos = null;
        	
			try
			{
				fos = new FileOutputStream(new File(dir, fname));
				dos = new DataOutputStream(fos);
				
			    dos.writeByte(hash.length);
			    dos.write(hash);
				
				dos.writeShort(bytecode.length);
				dos.write(bytecode);
			}
			catch (Exception e)
			{
				System.err.println("Warning: Could not save Python cache file "  + fname + ":");
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if(dos != null)
					{
						dos.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					if(fos != null)
					{
						fos.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
        }
        
        PyCode code = BytecodeLoader.makeCode(fname, bytecode, fname);
        
        Pair<byte[], PyCode> p = new Pair<byte[], PyCode>(hash, code);
        		
		return p;
	}
	
	// Executes with this instance's locals as the namespace, so top-level definitions become
	// hooks. Errors are logged and reported as false, and the finally block pops the context even
	// on failure so the stack stays balanced.
	private boolean tryExec(PyCode code)
	{
		try
		{
			pushContext(locals);
			interpreter.exec(code);
		}
		catch(Exception e)
		{
			System.err.println("Error in python script " + this + ": ");
			e.printStackTrace();
			return false;
		}
		finally
		{
			popContext();
		}
		return true;
	}
	// Each Java argument is wrapped with Py.java2py, for example a boolean becomes a Python bool
	// and an entity a wrapped Java object. Returns the function's result, or null after logging
	// when the script raises.
	private PyObject tryCall(PyObject function, Object ... args)
	{
		try
		{
			pushContext(locals);
			PyObject[] pyArgs = new PyObject[args.length];
			for(int i = 0; i < args.length; i++)
			{
				pyArgs[i] = Py.java2py(args[i]);
			}
			PyObject r = function.__call__(pyArgs);
			return r;
		}
		catch(Exception err)
		{
			System.err.println("Error in python script " + this + ": ");
			err.printStackTrace();
			return null;
		}
		finally
		{
			popContext();
		}
	}
	
	// The script's reset hook runs before locals are cleared, since it needs its own names;
	// afterwards the entity is visible again and all alarms are zeroed.
	@Override
	public void reset() 
	{
		World.me.removeSectionMaskListener(this);
		isInSection = true;
		if (gameStarted && locals.has_key(FUNCTION_RESET))
		{
			PyObject resetFunction = locals.get(Py.java2py(FUNCTION_RESET));
			if (resetFunction != null && resetFunction.isCallable())
			{
				tryCall(resetFunction);
			}
		}
		
		locals.clear();
		visible = true;
		for(int i = 0; i < alarm.length; i++)
		{
			alarm[i] = 0;
		}
		gameStarted = false;
	}
	// A String[] value is joined with newlines behind a "#Converted" comment line, so {"a=1",
	// "b=2"} becomes "#Converted\na=1\nb=2". A new script takes effect at the next start(), when
	// getCode runs.
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException 
	{
		if(propertyName.equals(Parameters.SCRIPT))
		{
			if(value instanceof String[])
			{
				script = "#Converted";
				for(String s : (String[]) value)
					script += "\n" + s;
			}
			else
				script = (String) value;
		}
		else if(propertyName.equals(Parameters.STEP_ONLY_IN_SECTION))
		{
			stepOnlyInSection = (Boolean) value;
		}
	}
	// Returns null for any property not in Parameters.
	@Override
	public Object getParameterValue(Enum<?> propertyName) 
	{
		if(propertyName.equals(Parameters.SCRIPT))
		{
			return script;
		}
		else if(propertyName.equals(Parameters.STEP_ONLY_IN_SECTION))
		{
			return stepOnlyInSection;
		}
		
		return null;
	}
	@Override
	public Enum<?>[] getParameterNames() 
	{
		return Parameters.values();
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) 
	{
		return true;
	}
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if (gameStarted && locals.has_key(FUNCTION_ACTION_PERFORMED))
		{
			PyObject actionFunction = locals.get(Py.java2py(FUNCTION_ACTION_PERFORMED));
			if(actionFunction != null && actionFunction.isCallable())
			{
				tryCall(actionFunction, e);
			}
		}
	}
	// A destruction notice before start() means a registration from an earlier run was left
	// behind, so it is reported rather than passed to the script.
	@Override
	public void instanceDestroyed(Entity e) 
	{
		if(!gameStarted)
		{
			System.err.println("Warning: PythonScript object has not cleared up destructionListeners on map objects");
			new Throwable().printStackTrace();
		}
		else if (locals.has_key(FUNCTION_INSTANCE_DESTROYED))
		{
			PyObject instanceDestroyedFunction = locals.get(Py.java2py(FUNCTION_INSTANCE_DESTROYED));
			if(instanceDestroyedFunction != null && instanceDestroyedFunction.isCallable())
			{
				tryCall(instanceDestroyedFunction, e);
			}
		}
	}
	// Always reported, since no revival is expected while a script is running.
	@Override
	public void instanceRevived(Entity e) 
	{
		// Objects cannot be revived while this script is active
		System.err.println("Warning: PythonScript object has not cleared up destructionListeners on map objects");
		new Throwable().printStackTrace();
	}
	// Only the world's section changes count. The entity is in the current section when its mask
	// shares a bit with the new mask: mask 0b0100 against 0b0110 gives true, against 0b0011 false;
	// the result is passed to the script's isInSection hook.
	@Override
	public void sectionChanged(Entity source, long oldMask, long newMask)
	{
		if(source != World.me || !gameStarted) return;
		
		if(gameStarted)
		{
			isInSection = (newMask & getSectionMask()) != 0;
			
			if (locals.has_key(FUNCTION_IS_IN_SECTION))
			{
				PyObject sectionFunction = locals.get(Py.java2py(FUNCTION_IS_IN_SECTION));
				if(sectionFunction != null && sectionFunction.isCallable())
				{
					tryCall(sectionFunction, isInSection);
				}
			}
		}
	}
	// Public flag updated on section changes and set back to true by reset().
	public boolean isInSection;
	// The script receives source, damage and impulse; its result must convert to AttackTarget.Hit.
	// A missing hook, a script error, a null or a wrong type all end in Hit.FALSE.
	@Override
	public AttackTarget.Hit hit(SphereEntity source, float damage, V3D impulse, double multiplicator)
	{
		if (gameStarted && locals.has_key(FUNCTION_HIT))
		{
			PyObject hitFunction = locals.get(Py.java2py(FUNCTION_HIT));
			if(hitFunction != null && hitFunction.isCallable())
			{
				PyObject r = tryCall(hitFunction, source, damage, impulse);
				
				try
				{
					AttackTarget.Hit h = (AttackTarget.Hit) Py.tojava(r, AttackTarget.Hit.class);
					if(h == null)
					{
						throw new IllegalArgumentException(FUNCTION_HIT + " cannot return null!");
					}
					return h;
				}
				catch(Exception e)
				{
					System.err.println(this + ": Return value from " + FUNCTION_HIT  + 
							" was not an instance of " + AttackTarget.Hit.class.getSimpleName() + ": " + r);
					e.printStackTrace();
				}
			}
		}
		
		return AttackTarget.Hit.FALSE;
	}
	// The result is converted to Float; a missing hook, an error or an unconvertible value yields
	// 0.
	@Override
	public float getLife(SphereEntity source) 
	{
		if (gameStarted && locals.has_key(FUNCTION_GET_LIFE))
		{
			PyObject getLifeFunction = locals.get(Py.java2py(FUNCTION_GET_LIFE));
			if(getLifeFunction != null && getLifeFunction.isCallable())
			{
				PyObject r = tryCall(getLifeFunction, source);
				
				try
				{
					Float life = (Float) Py.tojava(r, Float.class);
					if(life == null)
					{
						throw new IllegalArgumentException(FUNCTION_GET_LIFE + " cannot return null!");
					}
					return life;
				}
				catch(Exception e)
				{
					System.err.println(this + ": Return value from " + FUNCTION_GET_LIFE  + 
							" was not an instance of " + Float.class.getSimpleName() + ": " + r);
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	// Same conversion and fallback to 0 as getLife, for the maximum life.
	@Override
	public float getMaxLife(SphereEntity source) 
	{
		if (gameStarted && locals.has_key(FUNCTION_GET_MAX_LIFE))
		{
			PyObject getMaxLifeFunction = locals.get(Py.java2py(FUNCTION_GET_MAX_LIFE));
			if(getMaxLifeFunction != null && getMaxLifeFunction.isCallable())
			{
				PyObject r = tryCall(getMaxLifeFunction, source);
				
				try
				{
					Float life = (Float) Py.tojava(r, Float.class);
					if(life == null)
					{
						throw new IllegalArgumentException(FUNCTION_GET_MAX_LIFE + " cannot return null!");
					}
					return life;
				}
				catch(Exception e)
				{
					System.err.println(this + ": Return value from " + FUNCTION_GET_MAX_LIFE  + 
							" was not an instance of " + Float.class.getSimpleName() + ": " + r);
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
}
