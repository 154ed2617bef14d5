package com.selralor.plugin.map;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.map.MapView;

/**
 * Read access to a {@link MapView}'s {@code byte[128*128]}.
 *
 * <p>The Bukkit API has <em>no public getter</em> for a map's pixels, so the
 * field is found by its shape rather than its name: a {@code byte[]} of exactly
 * 16384 bytes on the view or on one of its fields' objects. Two levels are
 * searched, no deeper.
 *
 * <p>A found path is cached per view class, so the search runs once per class
 * that succeeds.
 */
final class MapPixels {

	static final int SIZE = 128 * 128;

	/** A path of fields from the view to the buffer, per view class. */
	private static final Map<Class<?>, Field[]> paths = new ConcurrentHashMap<>();
	private static final Field[] NONE = new Field[0];

	private MapPixels() {}

	/**
	 * Returns a copy of {@code view}'s pixels, or {@code null} when they cannot
	 * be had this way: never throws, never logs, and caches only paths that were
	 * found.
	 */
	static byte[] read(MapView view) {
		try {
			Field[] path = paths.get(view.getClass());
			if (path == null) {
				path = find(view);
				// A failed search is not cached, so it runs again on the next call for that class.
				if (path.length == 0) return null;
				paths.put(view.getClass(), path);
			}
			Object at = view;
			for (Field f : path) {
				if ((at = f.get(at)) == null) return null;
			}
			byte[] px = (byte[]) at; // the path ends at a byte[] field, see find()
			// The length is checked again on every read, and the clone keeps callers from writing
			// into the live map buffer.
			return px.length == SIZE ? px.clone() : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			// Caught wide on purpose: reflection failures must not escape to the caller.
			return null;
		}
	}

	/**
	 * Finds the buffer by shape: the first {@code byte[]} of exactly {@link #SIZE}
	 * bytes on the view, or else on an object held by one of its fields. Fields of
	 * primitive, array and {@code java.*} types are not searched into.
	 */
	private static Field[] find(Object view) throws IllegalAccessException {
		for (Field f : fields(view.getClass())) {
			Object v = f.get(view);
			if (v instanceof byte[] a && a.length == SIZE) return new Field[]{f};
		}
		// One hop: look one field deeper.
		for (Field f : fields(view.getClass())) {
			// Primitive, array and java.* fields are not entered, which keeps the one-hop search
			// narrow.
			if (f.getType().isPrimitive() || f.getType().isArray() || f.getType().getName().startsWith("java.")) continue;
			Object holder = f.get(view);
			if (holder == null) continue;
			for (Field g : fields(holder.getClass())) {
				// Only byte[] fields are read on the holder object.
				if (g.getType() != byte[].class) continue;
				Object v = g.get(holder);
				if (v instanceof byte[] a && a.length == SIZE) return new Field[]{f, g};
			}
		}
		return NONE;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> out = new ArrayList<>();
		// Fields declared on superclasses are included, stopping before Object.
		while (c != null && c != Object.class) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are skipped, as are fields that cannot be made accessible.
				if (Modifier.isStatic(f.getModifiers())) continue;
				try {
					// Under module access rules this can throw InaccessibleObjectException, which
					// is a RuntimeException.
					f.setAccessible(true);
					out.add(f);
				} catch (RuntimeException ignored) {}
			}
			c = c.getSuperclass();
		}
		return out;
	}
}
