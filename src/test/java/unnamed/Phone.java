package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts RPGMIDlet in MicroEmulator headless, in this process, as its host does: through
 * MicroEmulator's own class loader. The game's classes therefore live in that loader and are
 * reached by name.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MemoryRecordStoreManager store;
	final MIDlet midlet;
	private final ClassLoader loader;

	private Phone(MemoryRecordStoreManager store) throws Exception {
		this.store = store;
		new Headless();
		Common common = (Common) MIDletBridge.getMicroEmulator();
		common.setRecordStoreManager(store);
		common.initParams(new ArrayList<>(Arrays.asList("--quiet", "--resizableDevice", "240", "320", "unnamed.RPGMIDlet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		waitFor(() -> get("instance") != null);
	}

	/** A phone with an empty record store. */
	static Phone start() throws Exception {
		return new Phone(new MemoryRecordStoreManager());
	}

	/** The game started again on the same phone: its record stores are kept. */
	Phone restart() throws Exception {
		quit();
		return new Phone(store);
	}

	/** Starts and waits for the main menu, past the splash. */
	static Phone atMainMenu() throws Exception {
		Phone phone = start();
		phone.waitFor(() -> phone.num("gameState") == 11 && phone.num("pendingKey") == -1000 && !handling());
		return phone;
	}

	/**
	 * A new game past the activation check, which this test code grants, on chapter 0's map with
	 * the arrival dialog up.
	 */
	static Phone newGame() throws Exception {
		Phone phone = atMainMenu();
		phone.call("app.SmsSender.grant", 1);
		phone.press(FIRE);
		phone.waitFor(() -> phone.num("gameState") == 1 && phone.action() == 6 && !handling());
		return phone;
	}

	/** Presses fire while the running event waits on a dialog, a message or a caption. */
	void dismiss() {
		while (action() >= 6 && action() <= 8) {
			press(FIRE);
		}
	}

	/**
	 * Enters chapter n (1-4) as the end of chapter n - 1 does: from chapter 0's exit, with the
	 * chapter number, the flag and the open gate set by this test code. The arrival dialogs are
	 * dismissed.
	 */
	void enterChapter(int chapter) {
		set("chapterId", chapter - 1);
		put("flags", 10, 1);
		((byte[][]) of(stage(0), "tileGrid"))[8][7] = 1;
		moveTo(8, 7);
		press(DOWN);
		press(FIRE);
		waitFor(() -> num("gameState") == 1 && num("stepPending") == 0 && !handling());
		dismiss();
	}

	/** Puts the player on a tile, as a finished step leaves it. */
	void moveTo(int x, int y) {
		set("playerX", x);
		set("playerY", y);
		set("lastX", x);
		set("lastY", y);
	}

	/** Starts a random encounter with this enemy at the next step, through the stage's encounter table. */
	void encounter(int enemy, int type) {
		Object stage = stage(num("currentStage"));
		set(stage, "encounterEnemies", new byte[] { (byte) enemy });
		set(stage, "encounterTypes", new byte[] { (byte) type });
		set(stage, "encounterCount", (byte) 1);
		set("stepCount", 36);
		press(num("playerX") > 0 ? LEFT : RIGHT);
		waitFor(() -> num("gameState") == 2 && !handling());
	}

	Object stage(int index) {
		return ((Object[]) get("stages"))[index];
	}

	/** A field of a game object, such as a stage. */
	Object of(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Type of the action the running event is at, or -1 when no event runs. */
	int action() {
		int event = num("eventIndex");
		if (event < 0) {
			return -1;
		}
		return ((byte[]) of(stage(num("currentStage")), "actionType"))[step()];
	}

	/** Index of the stage action the running event is at. */
	int step() {
		return ((byte[][]) of(stage(num("currentStage")), "eventActions"))[num("eventIndex")][num("eventStep")];
	}

	/** The first record of a record store, or null without the store. */
	byte[] record(String store) throws Exception {
		if (this.store.listRecordStores() == null || !Arrays.asList(this.store.listRecordStores()).contains(store)) {
			return null;
		}
		javax.microedition.rms.RecordStore records = this.store.openRecordStore(store, false);
		try {
			return records.getRecord(1);
		} finally {
			records.closeRecordStore();
		}
	}

	/** The values a field takes while the action runs. */
	java.util.Set<Integer> watch(String name, Runnable action) throws InterruptedException {
		java.util.Set<Integer> seen = java.util.concurrent.ConcurrentHashMap.newKeySet();
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		Thread watcher = new Thread(() -> {
			while (!done.get()) {
				seen.add(num(name));
				sleep(2);
			}
		});
		watcher.start();
		action.run();
		done.set(true);
		watcher.join();
		return seen;
	}

	void quit() {
		set("exitRequested", true);
		waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	Class<?> type(String name) {
		try {
			return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A field of RpgCanvas (static or of the running canvas), or "Class.field" of another class. */
	Object get(String name) {
		try {
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				return field(type(name.substring(0, dot)), name.substring(dot + 1)).get(null);
			}
			Class<?> canvasType = type("RpgCanvas");
			Object canvas = field(canvasType, "instance").get(null);
			return field(canvasType, name).get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int num(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Number) value).intValue();
	}

	/** One element of a byte, short or boolean array field. */
	int at(String name, int index) {
		Object array = get(name);
		if (array instanceof boolean[]) {
			return ((boolean[]) array)[index] ? 1 : 0;
		}
		return ((Number) java.lang.reflect.Array.get(array, index)).intValue();
	}

	void put(String name, int index, int value) {
		Object array = get(name);
		if (array instanceof short[]) {
			((short[]) array)[index] = (short) value;
		} else if (array instanceof boolean[]) {
			((boolean[]) array)[index] = value != 0;
		} else {
			((byte[]) array)[index] = (byte) value;
		}
	}

	void set(String name, Object value) {
		try {
			int dot = name.lastIndexOf('.');
			Class<?> type = dot > 0 ? type(name.substring(0, dot)) : type("RpgCanvas");
			Field field = field(type, name.substring(dot + 1));
			Object owner = dot > 0 ? null : get("instance");
			if (field.getType() == byte.class) {
				field.setByte(owner, ((Number) value).byteValue());
			} else if (field.getType() == short.class) {
				field.setShort(owner, ((Number) value).shortValue());
			} else {
				field.set(owner, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the canvas, or "Class.method" statically. */
	Object call(String name, Object... args) {
		try {
			int dot = name.lastIndexOf('.');
			Class<?> type = dot > 0 ? type(name.substring(0, dot)) : type("RpgCanvas");
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.getName().equals(name.substring(dot + 1)) && method.getParameterCount() == args.length) {
						method.setAccessible(true);
						return method.invoke(dot > 0 ? null : get("instance"), args);
					}
				}
			}
			throw new AssertionError("no method " + name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key as the phone does, then waits until the game has handled it. */
	void press(int key) {
		call("keyPressed", key);
		call("keyReleased", key);
		waitFor(() -> num("pendingKey") == -1000 && !handling());
	}

	/** The game thread is inside handleKey. */
	static boolean handling() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("unnamed.RpgCanvas") && frame.getMethodName().equals("handleKey")) {
					return true;
				}
			}
		}
		return false;
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	/** Stands for the game's Random: nextInt always gives this value, so randomInt(n) gives value / 2 % n. */
	static final class Fixed extends java.util.Random {
		private final int value;

		Fixed(int value) {
			this.value = value;
		}

		@Override
		public int nextInt() {
			return value;
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
