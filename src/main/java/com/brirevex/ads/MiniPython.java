/*
 * Wraps a Jython PythonInterpreter. addModule registers Java objects. setCode then builds a fresh
 * interpreter, installs those objects as importable modules and runs the playback source.
 * callMethod invokes the functions that source defined. toPy and toJava convert values at every
 * crossing, recursing into maps and lists. Python errors become ExecutionError and reach the
 * Client before they are thrown. Modules must be added before setCode, since they are installed
 * only there.
 */
package com.brirevex.ads;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PySequenceList;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.PyType;
import org.python.util.PythonInterpreter;

/**
 * The Python VM that runs a playback, handed on to Jython. Values cross between Java and Python as
 * Map, List, String, Integer and Boolean; other Java objects cross as themselves.
 */
class MiniPython {

	/** Receives the playback's output and errors. */
	interface Client {
		void onError(ExecutionError error);
		void print(String text) throws ExecutionError;
	}

	/** A Python error, or a call that could not be made. */
	static class ExecutionError extends Exception {
		/**
		 * This is the exception class name without a module prefix, such as ValueError; makeModule
		 * looks it up among the builtins when raising it in Python.
		 */
		final String type;

		ExecutionError(String type, String message) {
			super(message);
			this.type = type;
		}

		@Override
		public String toString() {
			return type + ": " + getMessage();
		}
	}

	/**
	 * Jython's process-wide initialization runs once; setCode guards it with the class lock.
	 */
	private static boolean sInitialized;

	PythonInterpreter mInterpreter;
	private Client mClient;
	/**
	 * Insertion order sets the order of installation; adding a name a second time replaces its
	 * object.
	 */
	private final Map<String, Object> mModules = new LinkedHashMap<String, Object>();

	void setClient(Client client) {
		mClient = client;
	}

	/** Makes the public methods of object importable in the playback as module name. */
	void addModule(String name, Object object) {
		mModules.put(name, object);
	}

	/** Runs a playback's code, which defines the functions callMethod calls. */
	void setCode(InputStream code) throws ExecutionError, IOException {
		synchronized (MiniPython.class) {
			if (!sInitialized) {
				Properties props = new Properties();
				props.setProperty("python.import.site", "false");
				props.setProperty("python.cachedir.skip", "true");
				props.setProperty("python.console.encoding", "UTF-8");
				// Turns off site import and the package cache, and sets UTF-8 console output, for
				// every interpreter in the process.
				PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
				sInitialized = true;
			}
		}
		// Any earlier playback is cleaned up first, so none of its state reaches the new code.
		clear();
		mInterpreter = new PythonInterpreter();
		// Print output is split on newlines, and each complete line goes to the client without its
		// newline. Text after the last newline stays buffered until another newline arrives, since
		// flush does nothing.
		mInterpreter.setOut(new Writer() {
			private final StringBuilder mLine = new StringBuilder();

			@Override
			public void write(char[] cbuf, int off, int len) throws IOException {
				for (int i = off; i < off + len; i++) {
					if (cbuf[i] != '\n') mLine.append(cbuf[i]);
					else flushLine();
				}
			}

			private void flushLine() throws IOException {
				String text = mLine.toString();
				mLine.setLength(0);
				if (mClient != null) try {
					mClient.print(text);
				} catch (ExecutionError e) {
					// IOException is the only checked type that Writer.write may throw.
					throw new IOException(e);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		for (Map.Entry<String, Object> module : mModules.entrySet()) {
			// An entry in sys.modules lets the playback's import of that name resolve to the
			// generated module.
			mInterpreter.getSystemState().modules.__setitem__(module.getKey(), makeModule(module.getKey(), module.getValue()));
		}
		String source = Ads.inputStreamToString(code);
		try {
			// The code runs in the interpreter's own namespace, so top-level defs land in its
			// locals, where callMethod looks them up.
			mInterpreter.exec(source);
		} catch (PyException e) {
			throw report(e);
		}
	}

	/**
	 * Calls a function of the playback, or a builtin such as apply.
	 * @return the result as Java values
	 */
	Object callMethod(String name, Object... args) throws ExecutionError {
		PythonInterpreter interpreter = mInterpreter;
		// Thrown before any setCode or after clear.
		if (interpreter == null) throw new ExecutionError("RuntimeError", "no playback loaded");
		PyObject function = interpreter.getLocals().__finditem__(name);
		// Playback names shadow builtins: a playback function named apply is found first.
		if (function == null) function = interpreter.getSystemState().getBuiltins().__finditem__(name);
		if (function == null) throw new ExecutionError("NameError", "name '" + name + "' is not defined");
		PyObject[] pyargs = new PyObject[args.length];
		// Each argument is converted with toPy, so a Java Map arrives as a new dict and the caller
		// never sees the function's changes to it.
		for (int i = 0; i < args.length; i++) pyargs[i] = toPy(args[i]);
		try {
			return toJava(function.__call__(pyargs));
		} catch (PyException e) {
			throw report(e);
		}
	}

	/** Drops the playback and its state. */
	void clear() {
		// After this, callMethod fails with RuntimeError until setCode runs again.
		if (mInterpreter != null) mInterpreter.cleanup();
		mInterpreter = null;
	}

	/** Raises a Python error of the given type in the playback that called into Java. */
	void signalError(String type, String message) throws ExecutionError {
		// makeModule turns this into a Python exception of the named builtin type.
		throw new ExecutionError(type, message);
	}

	/** @return the Python type name of a Java value, such as "dict" for a Map */
	static String toPyTypeString(Object value) {
		// The value is converted first, so an Integer gives int and a List gives list.
		return toPy(value).getType().fastGetName();
	}

	/** @return the Python repr of a Java value */
	String toPyString(Object value) {
		return toPy(value).__repr__().toString();
	}

	private ExecutionError report(PyException e) {
		// Example: a name such as a.b.ValueError is cut after the last dot to ValueError; a name
		// without a dot is kept whole, since lastIndexOf returns -1.
		String type = e.type instanceof PyType ? ((PyType) e.type).fastGetName() : String.valueOf(e.type);
		type = type.substring(type.lastIndexOf('.') + 1);
		ExecutionError error = new ExecutionError(type, e.toString());
		// The client hears of every Python error first; the same error is returned for the caller
		// to throw.
		if (mClient != null) mClient.onError(error);
		return error;
	}

	static PyObject toPy(Object value) {
		if (value == null) return Py.None;
		if (value instanceof PyObject) return (PyObject) value;
		if (value instanceof Boolean) return Py.newBoolean((Boolean) value);
		if (value instanceof Integer) return Py.newInteger((Integer) value);
		if (value instanceof Long) return Py.newLong((Long) value);
		// Integer and Long are tested first; any other Number, such as Short or Double, becomes a
		// Python float.
		if (value instanceof Number) return Py.newFloat(((Number) value).doubleValue());
		if (value instanceof String) return Py.newUnicode((String) value);
		if (value instanceof Map) {
			PyDictionary dict = new PyDictionary();
			// Keys are converted too, so a Map with Integer keys gives a dict with int keys.
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				dict.__setitem__(toPy(entry.getKey()), toPy(entry.getValue()));
			return dict;
		}
		if (value instanceof List) {
			PyList list = new PyList();
			for (Object item : (List<?>) value) list.append(toPy(item));
			return list;
		}
		// Any other object is wrapped as a Java object whose methods the playback can call.
		return Py.java2py(value);
	}

	static Object toJava(PyObject value) {
		if (value == null || value == Py.None) return null;
		// Jython's PyBoolean extends PyInteger, so this test must come first or True would come
		// back as 1.
		if (value instanceof PyBoolean) return ((PyBoolean) value).getBooleanValue();
		if (value instanceof PyInteger) return ((PyInteger) value).getValue();
		if (value instanceof PyLong) {
			long l = ((PyLong) value).getValue().longValue();
			// Longs that fit an int come back as Integer: 5L gives 5, while 2**40 gives the Long
			// 1099511627776.
			return l == (int) l ? (Object) (int) l : (Object) l;
		}
		if (value instanceof PyFloat) return ((PyFloat) value).getValue();
		if (value instanceof PyString) return ((PyString) value).getString();
		if (value instanceof PyDictionary || value instanceof PyStringMap) {
			// A HashMap does not keep the dict's key order.
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (PyObject key : value.asIterable()) map.put(toJava(key), toJava(value.__getitem__(key)));
			return map;
		}
		// In Jython PyTuple is also a PySequenceList, so tuples come back as List as well.
		if (value instanceof PySequenceList) {
			List<Object> list = new ArrayList<Object>();
			for (PyObject item : value.asIterable()) list.add(toJava(item));
			return list;
		}
		// Wrapped Java objects unwrap to themselves. A Python object with no Java form is returned
		// as the PyObject itself, which toPy later passes back unchanged.
		Object java = value.__tojava__(Object.class);
		return java == Py.NoConversion ? value : java;
	}

	/** A module whose functions call the public methods that object's own class declares. */
	private static PyModule makeModule(String name, final Object object) {
		PyModule module = new PyModule(name);
		// Only methods declared by the object's own class are listed, so inherited methods are not
		// exposed. Overloads share one name, and whichever is listed last wins.
		for (final Method method : object.getClass().getDeclaredMethods()) {
			if (!Modifier.isPublic(method.getModifiers())) continue;
			// Without this, invoke refuses a public method of a class that is not itself public.
			method.setAccessible(true);
			module.__setattr__(method.getName(), new PyObject() {
				@Override
				public PyObject __call__(PyObject[] args, String[] keywords) {
					Class<?>[] types = method.getParameterTypes();
					// Keywords are ignored and only the positional count is checked, so there are
					// no default arguments.
					if (args.length != types.length)
						throw Py.TypeError(method.getName() + "() takes " + types.length + " arguments (" + args.length + " given)");
					Object[] javaArgs = new Object[args.length];
					// A Python list arrives as a new ArrayList, which the write-back below
					// compares against.
					for (int i = 0; i < args.length; i++) javaArgs[i] = toJava(args[i]);
					try {
						PyObject result = toPy(method.invoke(object, javaArgs));
						// A list crossed as a copy: what the method changed in it goes back to the playback's list.
						for (int i = 0; i < args.length; i++)
							if (args[i] instanceof PyList && !javaArgs[i].equals(toJava(args[i])))
								args[i].__setslice__(Py.None, Py.None, toPy(javaArgs[i]));
						// Only PyList arguments are written back; a dict that the method changed
						// stays as it was in the playback.
						return result;
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						// An ExecutionError, such as one from signalError, is raised as the
						// builtin of that name, such as KeyError, so the playback can catch it by
						// type. An unknown name becomes RuntimeError.
						if (cause instanceof ExecutionError) {
							ExecutionError error = (ExecutionError) cause;
							PyObject type = Py.getSystemState().getBuiltins().__finditem__(error.type);
							throw new PyException(type != null ? type : Py.RuntimeError, error.getMessage());
						}
						// Any other Java exception reaches Python as a Java error wrapping the
						// cause.
						throw Py.JavaError(cause);
					} catch (IllegalArgumentException e) {
						// invoke throws this when a converted value does not fit a parameter, such
						// as a Double from a Python float passed for an int.
						throw Py.TypeError(method.getName() + "(): " + e.getMessage());
					} catch (IllegalAccessException e) {
						throw Py.JavaError(e);
					}
				}
			});
		}
		return module;
	}
}
