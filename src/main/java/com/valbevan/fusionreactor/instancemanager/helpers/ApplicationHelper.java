/*
 * Static helpers the instance manager uses to inspect and control server instances. isRunning
 * works out an instance's state by trying to lock a lock file in its home directory, and
 * isStoppedWait and isRunningWait poll it at 500 ms intervals until the state is reached or a wait
 * limit runs out. Windows service lookups go through WindowsServices, and registry reads and
 * writes run reg.exe through CommandExecutorHelper. The version getters read a jar entry, a jar
 * manifest, a text file or a class loaded from a jar, and return the enum's UNKNOWN when that
 * fails. The only shared state is two wait limits and a precompiled pattern, all fixed when the
 * class loads.
 */
package com.valbevan.fusionreactor.instancemanager.helpers;

import com.valbevan.fusionreactor.instancemanager.IFrInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.Status;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;
import com.valbevan.fusionreactor.instancemanager.internal.ServerInstanceTracker;
import com.valbevan.fusionreactor.instancemanager.internal.option.Option;
import com.valbevan.fusionreactor.instancemanager.internal.option.OptionMethod;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.InstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.install.ManualInstallOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.ManualRestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.option.restart.RestartOption;
import com.valbevan.fusionreactor.instancemanager.internal.servers.Instance;
import com.valbevan.fusionreactor.instancemanager.version.APIManagerVersion;
import com.valbevan.fusionreactor.instancemanager.version.CFVersion;
import com.valbevan.fusionreactor.instancemanager.version.GlassfishVersion;
import com.valbevan.fusionreactor.instancemanager.version.JbossVersion;
import com.valbevan.fusionreactor.instancemanager.version.JettyVersion;
import com.valbevan.fusionreactor.instancemanager.version.LuceeVersion;
import com.valbevan.fusionreactor.instancemanager.version.RailoVersion;
import com.valbevan.fusionreactor.instancemanager.version.TomcatVersion;
import com.valbevan.fusionreactor.toolkit.win.CommandFinder;
import com.valbevan.fusionreactor.toolkit.win.WindowsServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A class for containing static helper methods used by the Instance Manager application.
 */
public class ApplicationHelper {

    /**
     * Wait limit in milliseconds for isRunningWait, read once at class load from the system
     * property fr.im.running.wait; Integer.getInteger falls back to 20000 when the property is
     * absent or not a valid integer.
     */
    public static final int RUNNING_WAIT = Integer.getInteger("fr.im.running.wait", 20000);
    /**
     * Wait limit in milliseconds for isStoppedWait, read the same way from fr.im.stopped.wait with
     * the same 20000 default.
     */
    public static final int STOPPED_WAIT = Integer.getInteger("fr.im.stopped.wait", 20000);

    /**
     * Polls isRunning every 500 ms until it reports STOPPED or STOPPED_WAIT has passed, so the
     * default 20000 gives about 40 probes. A null instance gives UNKNOWN without any polling.
     */
    public static Status isStoppedWait(final IFrInstance frInstance) {
        if (frInstance != null) {
            final long end = System.currentTimeMillis() + ApplicationHelper.STOPPED_WAIT;

            while (end > System.currentTimeMillis()) {
                if (ApplicationHelper.isRunning(frInstance) == Status.STOPPED) {
                    return Status.STOPPED;
                }
                ApplicationHelper.pause(500);
            }

            // One last probe after the deadline, so a stop that lands during the final pause is
            // still reported.
            if (ApplicationHelper.isRunning(frInstance) == Status.STOPPED) {
                return Status.STOPPED;
            }

            // Any final result other than STOPPED ends here, so an UNKNOWN from isRunning is
            // reported as RUNNING.
            return Status.RUNNING;
        }

        return Status.UNKNOWN;
    }

    /**
     * Mirror of isStoppedWait: polls every 500 ms for RUNNING until RUNNING_WAIT runs out, then
     * probes once more; a null instance gives UNKNOWN.
     */
    public static Status isRunningWait(final IFrInstance frInstance) {
        if (frInstance != null) {
            final long end = System.currentTimeMillis() + ApplicationHelper.RUNNING_WAIT;

            while (end > System.currentTimeMillis()) {
                if (ApplicationHelper.isRunning(frInstance) == Status.RUNNING) {
                    return Status.RUNNING;
                }

                ApplicationHelper.pause(500);
            }

            if (ApplicationHelper.isRunning(frInstance) == Status.RUNNING) {
                return Status.RUNNING;
            }

            // Any final result other than RUNNING, UNKNOWN included, is reported as STOPPED.
            return Status.STOPPED;
        }

        return Status.UNKNOWN;
    }

    /**
     * Works out the state from fusionreactor.lock in the instance home: a live instance is taken
     * to hold an OS lock on it. If this process can take the lock, nobody holds it and the result
     * is STOPPED; if the lock is refused, the result is RUNNING. A missing file means STOPPED. An
     * unreadable directory or unwritable file means UNKNOWN, because the probe cannot be made.
     */
    public static Status isRunning(final IFrInstance frInstance) {
        if (frInstance != null) {
            final File frLockFile = new File(frInstance.getHome(), "fusionreactor.lock");

            // The parent is the instance home directory; without read access there, the file's
            // existence cannot be judged.
            if (!frLockFile.getParentFile().canRead()) {
                return Status.UNKNOWN;
            }

            if (!frLockFile.exists()) {
                return Status.STOPPED;
            }

            // The file is opened in "rw" mode below, and that needs write access, so without it
            // the lock cannot be tried.
            if (!frLockFile.canWrite()) {
                return Status.UNKNOWN;
            }

            RandomAccessFile raf;
            try {
                // Throws FileNotFoundException if the file cannot be opened, for example when it
                // disappears after the exists check; that case is handled at the outer catch as
                // STOPPED.
                raf = new RandomAccessFile(frLockFile, "rw");
                try {
                    final FileChannel channel = raf.getChannel();
                    FileLock lock = null;
                    try {
                        // tryLock does not block; it returns null when another process holds an
                        // overlapping lock, which is the RUNNING case.
                        lock = channel.tryLock();
                        if (lock != null && lock.isValid()) {
                            return Status.STOPPED;
                        }
                        return Status.RUNNING;
                    } finally {
                        // Releases the probe lock straight away so the instance being checked can
                        // still take it; the channel is closed either way.
                        if (lock != null) {
                            lock.release();
                        }
                        channel.close();
                    }
                } catch (final OverlappingFileLockException olfle) {
                    IMLog.warn("We already locked the file", olfle);
                } catch (final IOException e) {
                    // Do nothing for this error.
                } finally {
                    try {
                        raf.close();
                    } catch (final IOException e) {
                    }
                }
            } catch (final FileNotFoundException ioe) {
                return Status.STOPPED;
            }
            // Reached only after one of the two catches above, since the try block itself always
            // returns.
            return Status.RUNNING;
        }

        return Status.UNKNOWN;
    }

    /**
     * Finds the name of a service with a name that contains the instanceName (case insensitive).
     *
     * @param serviceNames a map whose keys are the service names.
     * @param instanceName the name of the instance we want to match.
     *
     * @return the mapped service name, or null if no matching service is found.
     */
    public static String matchServiceName(final Map<String, String> serviceNames, final String instanceName) {
        // Case-insensitive substring match, and the first hit in the map's iteration order wins.
        // For example, instanceName "app1" matches both "App1Service" and "App10Service", so which
        // one is returned depends on map order. An empty instanceName matches the first key.
        for (final String serviceName : serviceNames.keySet()) {
            if (serviceName.toLowerCase().contains(instanceName.toLowerCase())) {
                return serviceName;
            }
        }
        return null;
    }

    /**
     * Looks up the service name for a service with the given displayName.
     * <p>
     * If the service name cannot be resolved, will simply return the original display name.
     *
     * @param displayName the name of the service to resolve.
     *
     * @return the resolved service name, the display name if service cannot be resolved.
     */
    public static String serviceNameforDisplayName(final String displayName) {
        try {
            // Exact, case-sensitive comparison against every installed service's display name.
            // When displayName is null, displayName.equals throws the NullPointerException caught
            // below. Every error is logged, and the input is returned unchanged.
            final Collection<WindowsServices.IService> services = WindowsServices.getServices();
            for (final WindowsServices.IService service : services) {
                if (displayName.equals(service.getDisplayName())) {
                    return service.getServiceName();
                }
            }
        } catch (final IOException ex) {
            IMLog.error("WinServices error", ex);
        } catch (final ParserConfigurationException ex) {
            IMLog.error("WinServices error", ex);
        } catch (final SAXException ex) {
            IMLog.error("WinServices error", ex);
        } catch (NullPointerException npe) {
            IMLog.error("Display name is null, this is probably due to a corrupt config file.", npe);
        }
        return displayName;
    }

    /**
     * Get windows services display names that run in directory
     *
     * @return a list of windows services display names that run in directory.
     */
    public static List getDisplayNames(final File directory) {
        // Raw list of String display names of the services whose path is under the directory.
        // Lookup errors are logged rather than thrown, so the caller gets whatever was collected,
        // possibly an empty list.
        final List names = new ArrayList();

        try {
            final Collection<WindowsServices.IService> services = WindowsServices.getServicesWithPath(directory);
            for (final WindowsServices.IService service : services) {
                names.add(service.getDisplayName());
            }
        } catch (final IOException ex) {
            IMLog.error("WinServices error", ex);
        } catch (final ParserConfigurationException ex) {
            IMLog.error("WinServices error", ex);
        } catch (final SAXException ex) {
            IMLog.error("WinServices error", ex);
        }

        if (!names.isEmpty()) {
            IMLog.info("Services for " + directory.getAbsolutePath() + " = " + names);
        }

        return names;
    }

    /**
     * Runs "reg Query <keyPath> /v <valueName>" and returns the command's raw output text
     * unparsed, so the caller must pull the value out of it. An interrupted wait is propagated as
     * InterruptedException.
     */
    public static String readKeyFromReg(final String keyPath, final String valueName)
        throws InstanceManagerException, InterruptedException {

        final CommandFinder windowsRegCommandFinder = new CommandFinder("reg.exe");

        if (windowsRegCommandFinder == null) {
            throw new InstanceManagerException("Unable to Install FusionReactor", //NON-NLS
                "Could not locate reg.exe command", //NON-NLS
                "Installation Failed" //NON-NLS
            );
        }

        return CommandExecutorHelper.execute(windowsRegCommandFinder.find(),
            new String[]{"Query", keyPath, "/v", valueName});
    }

    /**
     * Runs "reg export <keyPath> <path>", which writes the key to the file at path, and returns
     * the command's output text.
     */
    public static String exportKeyWithReg(final String keyPath, final String path)
        throws InstanceManagerException, InterruptedException {
        final CommandFinder windowsRegCommandFinder = new CommandFinder("reg.exe");

        if (windowsRegCommandFinder == null) {
            throw new InstanceManagerException("Unable to Install FusionReactor", //NON-NLS
                "Could not locate reg.exe command", //NON-NLS
                "Installation Failed" //NON-NLS
            );
        }

        return CommandExecutorHelper.execute(windowsRegCommandFinder.find(),
            new String[]{"export", keyPath, path});
    }

    /**
     * Runs "reg Add" with /f, which overwrites without prompting, and stores newString as a
     * REG_MULTI_SZ value. Interruption is logged here and not rethrown, so the method returns
     * normally whatever the command's outcome.
     */
    public static void writeKeyToReg(final String keyPath, final String valueName, final String newString)
        throws InstanceManagerException {
        final CommandFinder windowsRegCommandFinder = new CommandFinder("reg.exe");

        if (windowsRegCommandFinder == null) {
            throw new InstanceManagerException("Unable to Install FusionReactor", //NON-NLS
                "Could not locate reg.exe command", //NON-NLS
                "Installation Failed" //NON-NLS
            );
        }

        try {
            CommandExecutorHelper.execute(windowsRegCommandFinder.find(),
                new String[]{"Add", keyPath, "/f", "/v", valueName, "/t", "REG_MULTI_SZ", "/d",
                    newString});
        } catch (final InterruptedException e) {
            IMLog.error("error in command execution", e);
        }
    }

    /**
     * Searches the jar's entries for "railo/version", reads its first line and maps the numeric
     * value of the first character only. For example, "4.2.1" gives 4, while "10.0" would give 1.
     * An IOException gives UNKNOWN with the exception logged; a jar without the entry gives
     * UNKNOWN with a warning naming the file.
     */
    public static RailoVersion getRailoVersion(final File versionFile) {
        JarEntry je = null;
        // try-with-resources closes the jar on every path, including the early return from inside
        // the loop.
        try (final JarFile jf = new JarFile(versionFile)) {
            final Enumeration<JarEntry> entry = jf.entries();
            while (entry.hasMoreElements()) {
                je = entry.nextElement();
                if (je.getName().equals("railo/version")) {
                    final InputStream is = jf.getInputStream(je);
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {
                        final String line = reader.readLine();
                        return RailoVersion.versionForValue(
                            Character.getNumericValue(line.charAt(0)));
                    } finally {
                        reader.close();
                    }
                }
            }
        } catch (final IOException e) {
            IMLog.warn("Cannot get railo version", e);
            return RailoVersion.UNKNOWN;
        }
        IMLog.warn("Cannot get railo version from " + versionFile.getAbsolutePath());
        return RailoVersion.UNKNOWN;

    }

    /**
     * Same approach as getRailoVersion, for the "lucee/version" entry: for example, a first line
     * of "5.3.9" maps through value 5.
     */
    public static LuceeVersion getLuceeVersion(final File versionFile) {
        JarEntry je = null;
        try (final JarFile jf = new JarFile(versionFile)) {
            final Enumeration<JarEntry> entry = jf.entries();
            while (entry.hasMoreElements()) {
                je = entry.nextElement();
                if (je.getName().equals("lucee/version")) {
                    final InputStream is = jf.getInputStream(je);
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try {
                        final String line = reader.readLine();
                        return LuceeVersion.versionForValue(
                            Character.getNumericValue(line.charAt(0)));
                    } finally {
                        reader.close();
                    }
                }
            }
        } catch (final IOException e) {
            IMLog.warn("Cannot get lucee version", e);
            return LuceeVersion.UNKNOWN;
        }
        IMLog.warn("Cannot get lucee version from " + versionFile.getAbsolutePath());
        return LuceeVersion.UNKNOWN;

    }

    /**
     * Reads at most the first 10 lines of the readme and returns the version of the first marker
     * phrase found. A file that is missing or unreadable gives UNKNOWN with a warning. Any
     * exception while reading is logged and also gives UNKNOWN.
     */
    public static CFVersion getCFVersion(final File readme) {
        BufferedReader in = null;

        try {
            if (readme.exists() && readme.canRead()) {
                in = new BufferedReader(new FileReader(readme));
                // Only the first 10 lines are searched, because the marker is expected near the
                // top of the readme.
                for (int i = 0; i < 10; i++) {
                    String line = in.readLine();
                    if (line.contains("Welcome to Macromedia ColdFusion MX 6")) {
                        return CFVersion.CF6;
                    }
                    if (line.contains("Welcome to Macromedia ColdFusion MX 7")) {
                        return CFVersion.CF7;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion 8")) {
                        return CFVersion.CF8;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion 9")) {
                        return CFVersion.CF9;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion 10")) {
                        return CFVersion.CF10;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion 11")) {
                        return CFVersion.CF11;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion 2016")) {
                        return CFVersion.CF2016;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion (2018 release)")) {
                        return CFVersion.CF2018;
                    }
                    // This marker phrase can also appear in a later release's readme, so reading
                    // continues past it for a more specific heading line. A 2021 heading gives
                    // CF2021, and a 2023 heading ends the loop with CF2023. If anything fails on
                    // the way, such as reaching the end of the file, the result falls back to
                    // CF2021.
                    if (line.contains("Welcome to Adobe ColdFusion (2021 release)")) {
                        try {
                            do {
                                line = in.readLine();
                                if (line.contains(
                                    "<P class=welcome align=center>Welcome to <span class=\"adobe\">ADOBE</span> <span class=\"coldfusion\">COLDFUSION 2021</span></P>")) {
                                    return CFVersion.CF2021;
                                }
                            } while (!line.contains(
                                "<P class=welcome align=center>Welcome to <span class=\"adobe\">ADOBE</span> <span class=\"coldfusion\">COLDFUSION (2023 release)</span></P>"));
                            return CFVersion.CF2023;
                        } catch (final Throwable t) {
                            IMLog.warn("Cannot find specific cold fusion version, falling back to 2021", t);
                            return CFVersion.CF2021;
                        }
                    }
                    if (line.contains("Welcome to Adobe ColdFusion (2023 release)")) {
                        return CFVersion.CF2023;
                    }
                    if (line.contains("Welcome to Adobe ColdFusion (2025 release)")) {
                        return CFVersion.CF2025;
                    }
                }
            }
            IMLog.warn("Cannot get cold fusion version via " + readme.getAbsolutePath());
            return CFVersion.UNKNOWN;
        }
        catch (final Exception ex) {
            IMLog.warn("Cannot get cold fusion version", ex);
            return CFVersion.UNKNOWN;
        } finally {
            // The reader is closed on every path, and errors while closing are ignored so they
            // cannot replace the result already chosen.
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (final Throwable e) {
            }
        }
    }

    /**
     * Loads coldfusion.Version from the given jar in its own URLClassLoader, calls its static
     * getMajor reflectively and maps "CF" plus the result through valueOf. For example, "2021"
     * gives CF2021. Any failure gives UNKNOWN: a missing class or method, a non-String result, or
     * a name with no enum constant (IllegalArgumentException).
     */
    public static CFVersion getCFVersionFromJar(File cfJar) {
        if (cfJar != null && cfJar.exists() && cfJar.isFile()) {
            try (URLClassLoader loader = new URLClassLoader(new URL[]{cfJar.toURI().toURL()})) {
                Class<?> versionClass = loader.loadClass("coldfusion.Version");
                // invoke is given the Class object as its receiver, which a static method ignores.
                String version = (String) versionClass.getDeclaredMethod("getMajor").invoke(versionClass);
                return CFVersion.valueOf("CF" + version);
            }
            catch (Throwable e) {
                // we ignore any of these, and simply mark it as Unknown
            }
        }
        return CFVersion.UNKNOWN;
    }

    /**
     * Reads the resource.properties entry of the core jar and looks for "2016" on its second line,
     * which gives APIM2016. Any other content, or an unreadable file, ends in a warning and
     * UNKNOWN, while an IOException is logged and returns UNKNOWN directly.
     */
    public static APIManagerVersion getApiManagerVersion(final File coreJarFile) {
        if (coreJarFile.canRead()) {
            try {
                final JarFile jarFile = new JarFile(coreJarFile);
                final JarEntry resources = jarFile
                    .getJarEntry("com/adobe/amp/productinfo/resource.properties");

                final InputStream is = jarFile.getInputStream(resources);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                try {
                    // The first line is skipped, because the version text is expected on the
                    // second line.
                    reader.readLine();
                    final String line = reader.readLine();
                    if (line.contains("2016")) {
                        return APIManagerVersion.APIM2016;
                    }
                } finally {
                    reader.close();
                }
            } catch (final IOException e) {
                IMLog.warn("Cannot get api manager version", e);
                return APIManagerVersion.UNKNOWN;
            }
        }
        IMLog.warn("Cannot get api manager version from " + coreJarFile.getAbsolutePath());
        return APIManagerVersion.UNKNOWN;
    }

    /**
     * Whole-name, case-insensitive match: "tomcat", then exactly one digit, then anything, ending
     * in ".exe". For example, "Tomcat9w.exe" matches, but "tomcat.exe" does not, because the digit
     * is required.
     */
    private static final Pattern TOMCAT_PATTERN = Pattern.compile("tomcat(\\d).*\\.exe", Pattern.CASE_INSENSITIVE);

    /**
     * Looks in locationRoot/bin for executables matching TOMCAT_PATTERN. listFiles returns null
     * when bin is missing or is not a directory, and that case, like no match at all, gives the
     * default "tomcat.exe".
     */
    public static String findTomcatExe(final File locationRoot) {
        final File bin = new File(locationRoot, "/bin");
        final File[] files = bin.listFiles(new FileFilter() {
            public boolean accept(final File pathname) {
                final Matcher m = ApplicationHelper.TOMCAT_PATTERN.matcher(pathname.getName());
                if (m.matches()) {
                    return true;
                }
                return false;
            }
        });

        // If the file was not found, then we should just return
        // the tomcat.exe.
        if (files == null || files.length == 0) {
            return "tomcat.exe";
        }
        // The File API does not fix listing order, so with several matches, such as "tomcat9.exe"
        // and "tomcat9w.exe", either may be returned.
        return files[0].getName(); // grab the first exe.
    }

    /**
     * Takes the part of the manifest's Implementation-Version before the first dot as the major
     * version. For example, "9.0.41" gives 9 and so TOMCAT9. Majors outside 6 to 10 leave the
     * switch and end in a warning and UNKNOWN. A missing manifest, a missing attribute or a
     * non-numeric major throws, and the exception is logged before returning UNKNOWN.
     */
    public static TomcatVersion getTomcatVersion(final File file) {
        try (final JarFile jar = new JarFile(file)) {
            final Manifest manifest = jar.getManifest();
            final Attributes attributes = manifest.getMainAttributes();
            // String.valueOf turns a missing attribute into the text "null", so Integer.valueOf
            // below throws NumberFormatException, which is caught as UNKNOWN.
            final String version = String.valueOf(attributes.getValue("Implementation-Version"));

            final String[] splitVersion = version.split("\\.");
            final Integer major = Integer.valueOf(splitVersion[0]);

            switch (major) {
                case 6:
                    return TomcatVersion.TOMCAT6;
                case 7:
                    return TomcatVersion.TOMCAT7;
                case 8:
                    return TomcatVersion.TOMCAT8;
                case 9:
                    return TomcatVersion.TOMCAT9;
                case 10:
                    return TomcatVersion.TOMCAT10;
            }
        } catch (final Exception e) {
            IMLog.warn("Cannot get Tomcat version", e);
            return TomcatVersion.UNKNOWN;
        }
        IMLog.warn("Cannot get Tomcat version from " + file.getAbsolutePath());
        return TomcatVersion.UNKNOWN;
    }

    /**
     * Same manifest parsing as getTomcatVersion, but the major is mapped by
     * JbossVersion.versionForValue, and any exception gives UNKNOWN without logging.
     */
    public static JbossVersion getJbossVersion(final File file) {
        try (final JarFile jar = new JarFile(file)) {
            final Manifest manifest = jar.getManifest();
            final Attributes attributes = manifest.getMainAttributes();
            final String version = String.valueOf(attributes.getValue("Implementation-Version"));

            final String[] splitVersion = version.split("\\.");
            return JbossVersion.versionForValue(Integer.valueOf(splitVersion[0]));
        } catch (final Exception e) {
            return JbossVersion.UNKNOWN;
        }
    }

    /**
     * Scans the file line by line in lower case for the first line that is "jetty-" followed
     * directly by digits. For example, "Jetty-9.4.x" gives 9. A line such as "jetty-x" has the
     * prefix but fails the regex, so scanning carries on. No match, or an unreadable file, gives
     * UNKNOWN; an exception is logged and also gives UNKNOWN.
     */
    public static JettyVersion getJettyVersion(final File versionFile) {
        try {
            if (versionFile.exists() && versionFile.canRead()) {
                final Scanner in = new Scanner(versionFile);
                while (in.hasNext()) {
                    String line = in.nextLine();
                    line = line.toLowerCase();
                    if (line.startsWith("jetty-")) {
                        final Pattern jettyPattern = Pattern.compile("jetty-(\\d+).*");
                        final Matcher matcher = jettyPattern.matcher(line);
                        if (matcher.matches()) {
                            final String group = matcher.group(1);
                            // The Scanner is closed before the early return, because it is not in
                            // a try-with-resources block.
                            in.close();
                            return JettyVersion.versionForValue(Integer.valueOf(group));
                        }
                    }
                }
                in.close();
            }
            return JettyVersion.UNKNOWN;
        } catch (final Exception ex) {
            IMLog.warn("Cannot get jetty version", ex);
            return JettyVersion.UNKNOWN;
        }
    }

    /**
     * Reads the major version from the manifest's Bundle-Version instead of
     * Implementation-Version. For example, "4.1.2" gives GF4. Only majors 3 and 4 are mapped;
     * others end in a warning and UNKNOWN, and exceptions are logged and give UNKNOWN.
     */
    public static GlassfishVersion getGlassfishVersion(final File file) {
        try (final JarFile jar = new JarFile(file)) {
            final Manifest manifest = jar.getManifest();
            final Attributes attributes = manifest.getMainAttributes();
            final String version = String.valueOf(attributes.getValue("Bundle-Version"));

            final String[] splitVersion = version.split("\\.");

            final Integer major = Integer.valueOf(splitVersion[0]);

            switch (major) {
                case 3:
                    return GlassfishVersion.GF3;
                case 4:
                    return GlassfishVersion.GF4;
            }
        } catch (final Exception e) {
            IMLog.warn("Cannot get Glassfish version", e);
            return GlassfishVersion.UNKNOWN;
        }
        IMLog.warn("Cannot get Glassfish version from " + file.getAbsolutePath());
        return GlassfishVersion.UNKNOWN;
    }

    /**
     * Helper method to pause execution of the current thread.
     *
     * @param time the time to wait.
     */
    public static void pause(final int time) {
        // The time is in milliseconds. An interrupt ends the sleep early and is swallowed, so the
        // caller returns normally and the wait loops simply probe sooner.
        try {
            Thread.sleep(time);
        } catch (final InterruptedException e) {
        }
    }

    /**
     * Checks whether the string contains a FusionReactor javaagent reference.
     *
     * @param content the string to check for FR args
     *
     * @return true if {@code content} contains a FR javaagent reference
     */
    public static boolean containsFRArgs(final String content) throws InstanceManagerException {
        // Both substrings are checked anywhere in the text, not as one argument. For example,
        // "-javaagent:/opt/other.jar -Dx=fusionreactor.jar" also returns true.
        if (content.contains("fusionreactor.jar") && content.contains("-javaagent")) {
            return true;
        }
        return false;
    }

    /**
     * Utility method to return an appropriate restart option for the given instance, if one is available matching
     * the OptionMethod given, else returns a ManualRestartOption to encourage manual intervention.
     *
     * @param instance being checked.
     * @param method   being checked.
     *
     * @return a restart option.
     */
    public static RestartOption matchRestartMethod(final Instance instance, final OptionMethod method) {
        // Looks up the tracker for the instance's server type and returns the first restart option
        // whose method is the same reference as the given method. A matching element that is not a
        // RestartOption would throw ClassCastException at the cast.
        for (final Option option : ServerInstanceTracker.find(instance.getServer().getType())
            .getRestartOptions(instance)) {
            if (option.getMethod() == method) {
                return (RestartOption) option;
            }
        }
        return new ManualRestartOption();
    }

    /**
     * Utility method to return an appropriate install option for the given instance, if one is available matching
     * the OptionMethod given, else returns a ManualInstallOption to encourage manual intervention.
     *
     * @param instance being checked.
     * @param method   being checked.
     *
     * @return an install option.
     */
    public static InstallOption matchInstallMethod(final Instance instance, final OptionMethod method) {
        // Same lookup as matchRestartMethod, over the tracker's install options, with
        // ManualInstallOption as the fallback.
        for (final Option option : ServerInstanceTracker.find(instance.getServer().getType())
            .getInstallOptions(instance)) {
            if (option.getMethod() == method) {
                return (InstallOption) option;
            }
        }
        return new ManualInstallOption();
    }

}
