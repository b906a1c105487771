package io.controllers;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * A public stand-in for JInput's package-private default environment. Each instance loads the
 * platform plugins afresh, so a new instance finds the controllers connected at that time, while
 * JInput's own default environment keeps the controllers it found first. Controllers creates it
 * by name through a fresh class loader.
 * <p>
 * The plugins are named by the system properties {@code jinput.plugins} and
 * {@code net.java.games.input.plugins}, plus the plugin of the operating system unless
 * {@code jinput.useDefaultPlugin} or {@code net.java.games.input.useDefaultPlugin} is "false".
 * The plugins load their native libraries from {@code net.java.games.input.librarypath}.
 */
public class DefaultControllerEnvironment extends ControllerEnvironment {
	private static final Logger log = Logger.getLogger(ControllerEnvironment.class.getName());

	private Controller[] controllers = null;

	public DefaultControllerEnvironment() {
	}

	@Override
	public synchronized Controller[] getControllers() {
		if (controllers == null) {
			ArrayList<Controller> found = new ArrayList<>();
			ArrayList<String> loaded = new ArrayList<>();
			StringTokenizer names = new StringTokenizer(getPluginNames(), " \t\n\r\f,;:");
			while (names.hasMoreTokens()) {
				String name = names.nextToken();
				if (loaded.contains(name))
					continue;
				try {
					// The plugins come from JInput's own class loader, so their native libraries
					// are loaded only once however often the environment is rebuilt.
					Class<?> c = Class.forName(name, true, ControllerEnvironment.class.getClassLoader());
					ControllerEnvironment plugin = (ControllerEnvironment) c.getDeclaredConstructor().newInstance();
					if (plugin.isSupported()) {
						for (Controller controller : plugin.getControllers())
							found.add(controller);
						loaded.add(name);
					} else {
						log.info(name + " is not supported");
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			controllers = found.toArray(new Controller[found.size()]);
		}
		return controllers;
	}

	private static String getPluginNames() {
		String names = System.getProperty("jinput.plugins", "") + " " + System.getProperty("net.java.games.input.plugins", "");
		if (System.getProperty("jinput.useDefaultPlugin", "true").toLowerCase().trim().equals("false")
				|| System.getProperty("net.java.games.input.useDefaultPlugin", "true").toLowerCase().trim().equals("false"))
			return names;
		String os = System.getProperty("os.name", "").trim();
		if (os.equals("Linux")) {
			names += " net.java.games.input.LinuxEnvironmentPlugin";
		} else if (os.equals("Mac OS X")) {
			names += " net.java.games.input.OSXEnvironmentPlugin";
		} else if (os.equals("Windows 98") || os.equals("Windows 2000")) {
			names += " net.java.games.input.DirectInputEnvironmentPlugin";
		} else if (os.startsWith("Windows")) {
			names += " net.java.games.input.DirectAndRawInputEnvironmentPlugin";
		} else {
			log.warning("Trying to use default plugin, OS name " + os + " not recognised");
		}
		return names;
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
