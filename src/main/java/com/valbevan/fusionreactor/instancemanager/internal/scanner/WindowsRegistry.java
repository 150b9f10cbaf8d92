package com.valbevan.fusionreactor.instancemanager.internal.scanner;

import com.valbevan.fusionreactor.toolkit.OSUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is a windows registry helper for reading and setting registry information, using the non public methods of
 * java.util.prefs.WindowsPreferences through reflection.
 */
public final class WindowsRegistry {

    /**
     * Access flags ORed into the open mode to pick the 32-bit or 64-bit registry view.
     */
    public final static int KEY_WOW64_32KEY = 0x0200;
    public final static int KEY_WOW64_64KEY = 0x0100;

    /**
     * This type relates to the HKEY_CURRENT_USER type, a constant defined in the registry
     */
    public final static int HKEY_CURRENT_USER = 0x80000001;

    /**
     * This type relates to the HKEY_LOCAL_MACHINE type, a constant defined in the registry
     */
    public final static int HKEY_LOCAL_MACHINE = 0x80000002;

    /** this is used to respect a successful resutn from the queries */
    private final static int REG_SUCCESS = 0;
    /** this is used to identify the location of the native handle in arrays retuned */
    private final static int NATIVE_HANDLE = 0;
    /** this is used to identify the location of the error code in the arrays retuned */
    private final static int ERROR_CODE = 1;
    /** this is constant from the windows registry for admin access */
    private static final int KEY_ALL_ACCESS = 0xf003f;
    /** constant code for registry flags when reading keys */
    private static final int KEY_READ = 0x20019;

    /** method to open a handle to a registry key for reading */
    private Method WindowsRegOpenKey = null;
    /** method to close a handle to a registry key for reading */
    private Method WindowsRegCloseKey = null;
    /** method to query for a registry key value */
    private Method WindowsRegQueryValueEx = null;
    /** method to set the value of an string in the registry */
    private Method WindowsRegSetValueEx = null;
    /** Method to convert to a byte[] */
    private Method stringToByteArray = null;
    /** Method to convert from a byte[] */
    private Method byteArrayToString = null;

    /**
     * False when not on Windows or when the reflective lookup failed; callers should check
     * isSupported before reading or writing.
     */
    private boolean supported = true;

    /**
     * Built eagerly when the class loads, so the reflection lookup happens once.
     */
    private final static WindowsRegistry instance = new WindowsRegistry();

    /** Consturctor */
    private WindowsRegistry() {
        // Reflection failures are turned into an unsupported registry instead of a failed class
        // initialisation.
        try {
            if (OSUtils.isWindows()) {
                initReflectionMethods();
            } else {
                this.supported = false;
            }
        } catch (ClassNotFoundException e) {
            supported = false;
        } catch (NoSuchMethodException e) {
            supported = false;
        }
    }

    /**
     * @return the one and only instance of te WindowsRegistry
     */
    public static WindowsRegistry getInstance() {
        return instance;
    }

    /**
     * this method will throw a number of exceptions and is called by the construction of the class, a response of controlled failure is need
     *
     * @throws ClassNotFoundException
     *             if the class cannot be found
     * @throws NoSuchMethodException
     *             if the method required does not exist
     */
    private void initReflectionMethods() throws ClassNotFoundException, NoSuchMethodException {
        // These are private members of the JDK preferences class; the lookup fails with
        // NoSuchMethodException if their names or signatures differ.
        Class wp = Class.forName("java.util.prefs.WindowsPreferences");
        WindowsRegOpenKey = wp.getDeclaredMethod("WindowsRegOpenKey", new Class[] { int.class, byte[].class, int.class });
        // setAccessible is needed because the methods are not public.
        WindowsRegOpenKey.setAccessible(true);
        WindowsRegCloseKey = wp.getDeclaredMethod("WindowsRegCloseKey", new Class[] { int.class });
        WindowsRegCloseKey.setAccessible(true);
        WindowsRegQueryValueEx = wp.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
        WindowsRegQueryValueEx.setAccessible(true);
        WindowsRegSetValueEx = wp.getDeclaredMethod("WindowsRegSetValueEx", new Class[] { int.class, byte[].class, byte[].class });
        WindowsRegSetValueEx.setAccessible(true);
        stringToByteArray = wp.getDeclaredMethod("stringToByteArray", new Class[] { String.class });
        stringToByteArray.setAccessible(true);
        byteArrayToString = wp.getDeclaredMethod("byteArrayToString", new Class[] { byte[].class });
        byteArrayToString.setAccessible(true);

    }

    /**
     * @return true if the registry is supported
     */
    public boolean isSupported() {
        return this.supported;
    }

    /**
     * This finds an entry in the registry if there
     *
     * @param topKey
     *            the top level key to read. This value should come from this classes constants
     * @param subKey
     *            the full sub key
     * @param value
     *            the key to find
     * @param flag
     *            this is a flag to preset registry handling in the system
     * @return the value of the key if there
     * @throws IllegalArgumentException
     *             if the arguments are wrong
     * @throws IllegalAccessException
     *             if the method cannot be accessed and therefore called
     * @throws InvocationTargetException
     *             if the underlying method throws an exception
     */
    public String readString(int topKey, String subKey, String value, int flag) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The open call returns an int array holding the native handle and an error code.
        int[] handles = (int[]) WindowsRegOpenKey.invoke(null, new Object[] { Integer.valueOf(topKey), stringToByteArray(subKey),
            Integer.valueOf(KEY_READ | flag) });
        // A key that cannot be opened yields null, the same as a missing value.
        if (handles[ERROR_CODE] != REG_SUCCESS) {
            return null;
        }

        // The handle is only closed on the success path; an exception here leaves it open.
        byte[] valb = (byte[]) WindowsRegQueryValueEx.invoke(null, new Object[] { Integer.valueOf(handles[NATIVE_HANDLE]), stringToByteArray(value) });
        WindowsRegCloseKey.invoke(null, new Object[] { Integer.valueOf(handles[NATIVE_HANDLE]) });
        // A null value array means the named value is absent.
        return (valb != null ? byteArrayToString(valb) : null);
    }

    /**
     * Write a value to the registry, a new value if it cant be found
     *
     * @param topKey
     *            the top level key to read. This value should come from this classes constants
     * @param subKey
     *            the sub key
     * @param name
     *            the name of the value to change
     * @param value
     *            the new value
     * @param flags
     *            system registry flags
     * @throws IllegalArgumentException
     *             if the arguments are wrong or the key cannot be opened for writing
     * @throws IllegalAccessException
     *             if the method cannot be accessed and therefore called
     * @throws InvocationTargetException
     *             if the underlying method throws an exception
     */
    public void writeStringValue(int topKey, String subKey, String name, String value, int flags) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Opens with full access ORed with the caller flags; a key that cannot be opened is
        // reported instead of writing through an invalid handle.
        int[] handles = (int[]) WindowsRegOpenKey.invoke(null, new Object[] { Integer.valueOf(topKey), stringToByteArray(subKey),
            Integer.valueOf(KEY_ALL_ACCESS | flags) });
        if (handles[ERROR_CODE] != REG_SUCCESS) {
            throw new IllegalArgumentException("Cannot open registry key " + subKey + " for writing, error " + handles[ERROR_CODE]);
        }
        // The name and value are converted through the JDK helper so they match the native byte
        // form it expects.
        WindowsRegSetValueEx.invoke(null, new Object[] { Integer.valueOf(handles[NATIVE_HANDLE]), stringToByteArray(name), stringToByteArray(value) });
        WindowsRegCloseKey.invoke(null, new Object[] { Integer.valueOf(handles[NATIVE_HANDLE]) });

    }

    /**
     * Convert a string to a byte[]
     *
     * @param str
     *            the string from which to extract data
     * @return byte[] the byte[] of data for the string
     * @throws IllegalArgumentException
     *             if the arguments are wrong
     * @throws IllegalAccessException
     *             if the method cannot be accessed and therefore called
     * @throws InvocationTargetException
     *             if the underlying method throws an exception
     */
    private byte[] stringToByteArray(String str) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Uses the preferences class conversion so strings have the layout the native calls
        // expect.
        return (byte[]) stringToByteArray.invoke(null, new Object[] { str });
    }

    /**
     * Convert a byte[] to a string
     *
     * @param ba
     *            the byte[] from which to extract a string
     * @return the string for the byte[]
     * @throws IllegalArgumentException
     *             if the arguments are wrong
     * @throws IllegalAccessException
     *             if the method cannot be accessed and therefore called
     * @throws InvocationTargetException
     *             if the underlying method throws an exception
     */
    private String byteArrayToString(byte[] ba) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Inverse of stringToByteArray, applied to bytes returned by the query call.
        return (String) byteArrayToString.invoke(null, new Object[] { ba });
    }

}
