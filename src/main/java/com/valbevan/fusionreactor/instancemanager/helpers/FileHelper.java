package com.valbevan.fusionreactor.instancemanager.helpers;

import com.valbevan.fusionreactor.instancemanager.IInstance;
import com.valbevan.fusionreactor.instancemanager.InstanceManagerException;
import com.valbevan.fusionreactor.instancemanager.internal.IMLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHelper {
	
	public static final String EOL = System.getProperty("line.separator");
	public static final String PATH_SEPARATOR = File.separator;

	/**
	 * Throws when the script is missing or not executable, and logs a warning before throwing;
	 * returns normally otherwise.
	 */
	public static void checkFileRestart(File file, String process) throws InstanceManagerException {
		if (!file.exists()) {
			IMLog.warn("File does not exist: " + file.getAbsolutePath());
			throw new InstanceManagerException("Unable to " + process + ". " + file.getAbsolutePath() + " not found");
		}

		if (!file.canExecute()) {
			IMLog.warn("Cannot execute file: " + file.getAbsolutePath());
			throw new InstanceManagerException("Unable to " + process + ". Could not execute file " + file.getAbsolutePath());
		}
	}

	/**
	 * Builds messages with HTML line breaks, so callers are expected to show them as HTML.
	 */
	public static void checkFileInstall(File file, String process, IInstance instance) throws InstanceManagerException {
		// Any process other than "install", compared without case, is worded as a removal in the
		// message.
		String manipulation = process.equalsIgnoreCase("install") ? "add" : "remove";

		if (!file.exists()) {
			String javaArgsWithBreaks;
			try {
				String[] parts = instance.getFrInstance().getOpts().split("name=");
				// Only the text on either side of the first "name=" survives: the pieces after a
				// second occurrence are dropped, and with no "name=" at all parts[1] throws and
				// the hint becomes empty.
				javaArgsWithBreaks = parts[0] + "<br />" + "name=" + parts[1];
			} catch (Exception e) {
				javaArgsWithBreaks = "";
			}

			IMLog.warn("File does not exist: " + file.getAbsolutePath());
			throw new InstanceManagerException("Unable to " + process + ". " + file.getAbsolutePath() + " not found <br/> "
					+ "Please " + manipulation + " the JVM Arguments manually: <br />" + javaArgsWithBreaks);
		}

		if (!file.canWrite()) {
			String javaArgsWithBreaks;
			try {
				String[] parts = instance.getFrInstance().getOpts().split("name=");
				javaArgsWithBreaks = parts[0] + "<br />" + "name=" + parts[1];
			} catch (Exception e) {
				javaArgsWithBreaks = "";
			}

			IMLog.warn("Cannot write file: " + file.getAbsolutePath());
			throw new InstanceManagerException("Unable to " + process + ". Could not write to file " + file.getAbsolutePath()
					+ "<br />" + "Please " + manipulation + " the arguments manually: <br />" + javaArgsWithBreaks);
		}
	}

	/**
	 * Creates a file and writes the given string to it.
	 * 
	 * @param file
	 *          the file to write to
	 * @param content
	 *          the contents to write to file
	 * @param overWrite
	 *          whether an existing file may be replaced
	 * @throws InstanceManagerException
	 *           if the file can't be deleted, created or written
	 */
	public static void writeFile(File file, String content, boolean overWrite) throws InstanceManagerException {
		// if the file already exists and we aren't expected to overwrite it then return
		if (file.exists() && !overWrite) {
			return;
		}
		if (file.exists()) {
			// try to delete the current file
			if (!file.delete()) {
				IMLog.error("Cannot write to file " + file.getAbsolutePath());
				throw new InstanceManagerException("Unable to delete the given file: " + file.getAbsolutePath());
			}
		}
		// At this point the file has either been deleted or never existed, so the two-argument
		// writeFile always starts from a new empty file.
		writeFile(file, content);
	}

	/**
	 * Creates a file and writes the given string to it.
	 * 
	 * @param file
	 *          the file to write to
	 * @param content
	 *          the contents to write to file
	 * @throws InstanceManagerException
	 *           if the file can't be created or written
	 */
	public static void writeFile(File file, String content) throws InstanceManagerException {
		// create the file if it doesn't exist yet
		if (!file.exists()) {
			// try to create the file
			try {
				// The boolean result is ignored; if another process creates the file first,
				// FileWriter below still opens and truncates it.
				file.createNewFile();
			} catch (IOException e) {
				IMLog.error("Cannot create new file " + file.getAbsolutePath(), e);
				throw new InstanceManagerException("Unable to create the file: " + file.getAbsolutePath());
			}
		}

		// Write the content to the file.
		// FileWriter uses the platform default charset and truncates any existing content.
		try (FileWriter fw = new FileWriter(file)) {
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(content);
			// Closing the buffered writer flushes it and closes the underlying FileWriter, so the
			// later fw.close() has no further effect.
			bw.close();
			fw.close();
			IMLog.info("Written data to " + file.getAbsolutePath());
		} catch (IOException ioe) {
			IMLog.error("Cannot write to file " + file.getAbsolutePath(), ioe);
			throw new InstanceManagerException("Unable to write to file " + file.getAbsolutePath());
		}
	}

	/**
	 * Every line, including the last, gets EOL appended, so a file without a trailing newline
	 * gains one and "\r\n" endings are rewritten to this platform's separator.
	 */
	public static String readFile(File file) throws InstanceManagerException {
		try (FileReader fr = new FileReader(file)) {
			BufferedReader br = new BufferedReader(fr);
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line).append(EOL);
				line = br.readLine();
			}
			br.close();
			fr.close();
			IMLog.debug("Read data from " + file.getAbsolutePath());
			return sb.toString();
		} catch (FileNotFoundException fnfe) {
			IMLog.error("Cannot read file " + file.getAbsolutePath(), fnfe);
			throw new InstanceManagerException("File does not exist or file is locked. File path: " + file.getAbsolutePath());
		} catch (IOException ioe) {
			IMLog.error("Cannot read file " + file.getAbsolutePath(), ioe);
			throw new InstanceManagerException("Cannot read from file: " + file.getAbsolutePath());
		}

	}

	/**
	 * Copy the given file to the given destination. The destination file must not already exist, it will be created. If it already exists, or
	 * cannot be created then an {@link InstanceManagerException} will be thrown
	 * 
	 * @param source
	 *          The source file
	 * @param destination
	 *          The destination file
	 * @throws InstanceManagerException
	 */
	public static void copy(File source, File destination) throws InstanceManagerException {

		if (!source.exists()) {
			IMLog.error("Copy failed, source does not exist : " + source.getAbsolutePath());
			throw new InstanceManagerException("The file " + source.getAbsolutePath() + " does not exist.");
		}

		// Refusing an existing destination means a copy never overwrites; use the three-argument
		// copy to replace.
		if (destination.exists()) {
			IMLog.error("Copy failed, destination already exists : " + destination.getAbsolutePath());
			throw new InstanceManagerException("The file " + destination.getAbsolutePath() + " already exists.");
		}

		if (!destination.exists()) {
			try {
				destination.createNewFile();
			} catch (IOException ioe) {
				IMLog.error("Copy failed, error creating destination file: " + destination.getAbsolutePath(), ioe);
				throw new InstanceManagerException("Error creating destination file: " + destination.getAbsolutePath());
			}
		}

		try {
			FileInputStream inputStream = new FileInputStream(source);

			try {
				FileOutputStream outputStream = new FileOutputStream(destination);

				try {
					FileChannel sourceChannel = inputStream.getChannel();
					FileChannel destinationChannel = outputStream.getChannel();

					try {
						// A single transferFrom call may move fewer bytes than requested, and the
						// count it returns is not checked.
						destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
					} catch (IOException ioe) {
						IMLog.error("Copy failed, error reading file " + source.getAbsolutePath() + " to " + destination.getAbsolutePath(), ioe);
						throw new InstanceManagerException("Copy failed " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
					}
				} finally {
					// The finally blocks close the output before the input, even when the transfer
					// throws.
					outputStream.close();
				}
			} finally {
				inputStream.close();
			}
		} catch (IOException ioe) {
			IMLog.error("Copy error", ioe);
			throw new InstanceManagerException("Copy failed " + source.getAbsolutePath() + " to " + destination.getAbsolutePath());
		}

	}

	/**
	 * Recursively delete the given directory
	 * 
	 * @param path
	 *          the directory to delete
	 * @return true if the directory is gone, false if it is not a directory or could not be deleted.
	 */
	public static boolean deleteDirectory(File path) {
		if (!path.exists()) {
			return true;
		}
		if (!path.isDirectory()) {
			return false;
		}
		// list() returns null on an I/O error or a race with another deleter, which makes the loop
		// throw.
		String[] files = path.list();
		for (String file : files) {
			File f = new File(path, file);
			if (f.isDirectory()) {
				// Failures of nested deletes are ignored; they only show up as the final
				// path.delete() returning false because the directory is not empty.
				deleteDirectory(f);
			} else {
				f.delete();
			}
		}
		return (path.delete());
	}

	/**
	 * Make sure the that the separators in the given string are of the correct type for this platform
	 */
	public static String normalizeSeparator(String absolutePath) {
		// Only backslashes are rewritten; on Windows "/" stays and "\\" maps to itself, so for
		// example "a\\b" becomes "a/b" only on Unix-like systems.
		return absolutePath.replace("\\", PATH_SEPARATOR);
	}

	public static void copy(File source, File destination, boolean replace) throws InstanceManagerException {
		if (replace && destination.exists()) {
			// The result of delete() is ignored; if it fails, copy throws because the destination
			// still exists.
			destination.delete();
		}
		copy(source, destination);
	}

}
