/*
 * The first test class to use this runner starts the headless emulator with GameAppBase, keeps the
 * MIDlet and its class loader, and records emulator messages. Every test class is then loaded
 * through that loader before BlockJUnit4ClassRunner scans it. load is synchronized so only one
 * emulator starts.
 */
import java.io.File;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs a test class inside MicroEmulator's headless device: GameAppBase is started once from
 * target/classes through the emulator's MIDlet class loader, as the README's run command does,
 * and the test class is loaded by that same loader so that it sees the running game.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
	/**
	 * Set once by load; GameTestBase reads it to reach the running game.
	 */
	public static MIDlet midlet;
	/** What MicroEmulator told the user, such as the URL of a platformRequest. */
	public static Vector messages = new Vector();
	private static ClassLoader loader;

	public MidletRunner(Class<?> testClass) throws Exception {
		// The class JUnit passed in is replaced by the copy from the emulator loader, so its
		// static fields are the ones the running game uses.
		super(load(testClass.getName()));
	}

	private static synchronized Class<?> load(String name) throws Exception {
		if (loader == null) {
			// Registered before the emulator starts so no message is missed.
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable throwable) {
					messages.addElement(text);
				}
			});
			// Both output folders go on the app classpath so test classes load beside the game
			// classes.
			String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
			// The device is sized 240 by 320, the size the tests paint at, and record stores stay
			// in memory.
			Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclasspath", path, "--resizableDevice", "240", "320", "GameAppBase"});
			midlet = MIDletBridge.getCurrentMIDlet();
			// The cast below relies on this being the emulator's MIDletClassLoader.
			loader = midlet.getClass().getClassLoader();
			// JUnit's annotations, this runner and the emulator's MIDlet bridge must stay the ones JUnit and the host know.
			String[] shared = {"org.junit.Test", "org.junit.Before", "org.junit.After", "org.junit.runner.RunWith", "MidletRunner", "org.microemu.MIDletBridge", "org.microemu.MIDletAccess"};
			for (int i = 0; i < shared.length; i++) {
				((MIDletClassLoader) loader).disableClassPreporcessing(shared[i]);
			}
		}
		// Later calls skip startup and only load the class.
		return loader.loadClass(name);
	}
}
