package com.renlavex.sapioutils.shared.utilities.file;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.managers.AttachmentManager;
import com.renlavex.sapioutils.shared.managers.InstrumentUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.CiHashSet;
import com.renlavex.sapioutils.shared.utilities.CiSet;
import com.renlavex.util.ThrowableHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.universalchardet.UniversalDetector;

public class FileManager extends ManagerBase {

	private InstrumentUtilManager instrumentUtilManager;

	public FileManager(ManagerContext managerContext) {
		this.setManagerContext(managerContext);
		this.instrumentUtilManager = new InstrumentUtilManager(managerContext);

	}
	/**
	 * Determine the encoding of a file using Mozilla's Universal Charset Detector.
	 *
	 * @param fileContents The contents of the file to be read.
	 * @return The encoding of the string, or null if it could not be detected.
	 * @throws IOException
	 */
	public static String determineEncoding(final byte[] fileContents) throws IOException, ServerException {
		// Without file contents the encoding cannot be determined.
		if (fileContents == null) {
			throw new IllegalArgumentException("Cannot determine the encoding of a null file.");
		}

		// First, declare the string that will hold the encoding.
		String detectedEncoding = null;
		// Declare the "output" object, i.e., the Universal Charset Detector.
		UniversalDetector detector = new UniversalDetector(null);
		// Create a buffer for feeding the Universal Charset Detector.
		byte[] buffer = new byte[4096];
		// Create a stream to feed info into the Detector.
		try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileContents);) {
			// Read a number of bytes into the buffer.
			int numberOfBytesRead;
			// The loop ends when the stream is exhausted or the detector has seen enough, so large
			// inputs are fed only until detection is settled. An empty array feeds no bytes at all
			// and the result is whatever the detector reports after dataEnd with no data.
			while ((numberOfBytesRead = byteArrayInputStream.read(buffer)) > 0 && !detector.isDone()) {
				detector.handleData(buffer, 0, numberOfBytesRead);
			}
			// When done, indicate as such.
			detector.dataEnd();
			// Determine the encoding.
			detectedEncoding = detector.getDetectedCharset();
		}
		// Return the detected encoding.
		return detectedEncoding;
	}

	/**
	 * This method takes a list of files and extensions and creates a map of files
	 * keyed to file names. Only files with the provided extensions are added.
	 * 
	 * @param listOfAllFilesUploaded
	 * @param extensions The array of extensions to filter on. If null, no
	 *                   filtering happens.
	 *
	 * @return A map of Files keyed to the file names.
	 * @throws IOException
	 */
	private Map<String, File> createFileMap(final List<File> listOfAllFilesUploaded, final String... extensions)
			throws IOException {

		Map<String, File> returnValue = new HashMap<String, File>();
		CiSet<String> extensionSet = null;
		if (extensions != null) {
			// The set ignores case, so ".CSV" and ".csv" match each other.
			extensionSet = new CiHashSet(Arrays.asList(extensions));
		}

		for (File file : listOfAllFilesUploaded) {
			String fileName = file.getName();
			String extension = "";
			if (fileName.contains(".")) {
				// The extension keeps its leading dot, so "run.csv" gives ".csv". Callers must
				// pass extensions with the dot. A name without a dot gets "", which passes the
				// filter only if "" was passed as an extension.
				extension = file.getName().substring(fileName.lastIndexOf("."), fileName.length());
			}
			if (extensionSet != null) {
				if (!extensionSet.contains(extension)) {
					continue;
				}
			}
			// Keys are bare file names, so two files with the same name in different folders
			// collapse to one, and the later one in the list wins.
			returnValue.put(fileName, file);
		}
		return returnValue;
	}

	/**
	 * Prompts the user with a list of path files to select from. Most recently
	 * modified files are at the top.
	 * 
	 * @param listOfAllFilesUploaded
	 * @param extensions
	 * @return the user selected files
	 * @throws IOException when user file inputstream is bad
	 * @throws CancelException user cancels or fails to select valid file
	 * @throws ServerException a server error occured
	 */
	public List<FileUpload> listPrompt(final List<File> listOfAllFilesUploaded, final String... extensions)
			throws IOException, CancelException, ServerException {
		return this.listPrompt("Select a file to upload", listOfAllFilesUploaded, extensions);
	}

	/**
	 * Prompts the user with a list of path files to select from. Most recently
	 * modified files are at the top.
	 * 
	 * @param listOfAllFilesUploaded
	 * @param multiSelect
	 * @param extensions
	 * @return the user selected files
	 * @throws IOException when user file inputstream is bad
	 * @throws CancelException user cancels or fails to select valid file
	 * @throws ServerException a server error occured
	 */
	public List<FileUpload> listPrompt(final List<File> listOfAllFilesUploaded, final boolean multiSelect,
			final String... extensions) throws IOException, CancelException, ServerException {
		return this.listPrompt("Select a file to upload", listOfAllFilesUploaded, multiSelect, extensions);
	}

	/**
	 * Prompts the user with a list of path files to select from. Most recently
	 * modified files are at the top.
	 * 
	 * @param message
	 * @param listOfAllFilesUploaded
	 * @param extensions
	 * @return the user selected files
	 * @throws IOException when user file inputstream is bad
	 * @throws CancelException user cancels or fails to select valid file
	 * @throws ServerException a server error occured
	 */
	public List<FileUpload> listPrompt(String message, final List<File> listOfAllFilesUploaded,
			final String... extensions) throws IOException, CancelException, ServerException {
		return this.listPrompt(message, listOfAllFilesUploaded, false, extensions);
	}

	/**
	 * Prompts the user with a list of path files to select from. Most recently
	 * modified files are at the top.
	 * 
	 * @param message
	 * @param listOfAllFilesUploaded
	 * @param multiSelect
	 * @param extensions
	 * @return the user selected files
	 * @throws IOException      when user file inputstream is bad
	 * @throws CancelException  user cancels or fails to select valid file
	 * @throws ServerException  a server error occured
	 */
	public List<FileUpload> listPrompt(String message, final List<File> listOfAllFilesUploaded, boolean multiSelect,
			final String... extensions) throws IOException, CancelException, ServerException {
		// Create a list of FileUploads. This will be returned.
		ArrayList<FileUpload> fileUpload = new ArrayList<FileUpload>();
		// Declare the constant to be added to the top of the list.
		final String other = "[Manually select another file]";
		// Create the map with only files from the provided directory with the provided
		// extensions. If no extensions are provided, no filtering is performed.
		Map<String, File> mapOfFiles = this.createFileMap(listOfAllFilesUploaded, extensions);
		// Process the map if not null.
		if (mapOfFiles != null) {
			// Create the list of files, including the "[Manually select another file]"
			// item.
			List<String> listOfFiles = new ArrayList<String>(mapOfFiles.keySet());
			List<String> filesPicked = new ArrayList<String>();

			// Sort the files in descending order, placing the most recently modified file
			// at the top.
			// Also add the "[Manually select another file]" text.
			Collections.sort(listOfFiles, new Comparator<String>() {
				// Newest first by last-modified time. Equal times compare as 0, and the sort is
				// stable, so ties keep their order from the map's key set.
				@Override
				public int compare(final String s, final String s2) {
					File f1 = mapOfFiles.get(s);
					File f2 = mapOfFiles.get(s2);
					if (f1.lastModified() > f2.lastModified()) {
						return -1;
					} else if (f1.lastModified() == f2.lastModified()) {
						return 0;
					} else
						return 1;
				}
			});
			// The manual-selection item is inserted after sorting so it always stays first,
			// whatever the file times.
			listOfFiles.add(0, other);

			// Display a prompt list from which the user can choose a file.
			List<String> temp = clientCallback.showListDialog(message, listOfFiles, multiSelect, user);

			// If nothing was selected, treat it as a cancel.
			if (temp == null || temp.size() < 1) {
				// A null or empty selection is reported as a cancel rather than as an empty
				// result.
				throw new CancelException();
			}
			// If the manual item is picked together with listed files, only the manually chosen
			// file is returned and the listed picks are ignored.
			filesPicked.addAll(temp);

			// If the user chose to manually select another file.
			if (filesPicked.contains(other)) {
				// Get the filename to pull bytes from.
				String filePath = this.promptForFile(message);
				// Pull bytes from the filepath.
				byte[] bytes = StreamingUtil.readBytesFromUser(filePath, this.getExemplarContext());
				// Create the FileUpload from the file path and array
				// of bytes from said filepath.

				fileUpload.add(new FileUpload(filePath, bytes));
			} else {
				// Else, the user chose a non-"other" file. Retrieve the file path that is being
				// stored in the hashmap. Also, we need to get the bytes from the file. Instead
				// of opening an InputStream from the file and reading bytes that way, we'll use
				// a helper method.
				for (String fileName : filesPicked) {
					// Selected strings are the map keys shown in the dialog, so each one maps back
					// to its File. The manual item never reaches this loop.
					File file = mapOfFiles.get(fileName);
					FileUpload fileUp = new FileUpload(file.getCanonicalPath(),
							AttachmentManager.getBytesFromFile(file.getCanonicalPath()));
					fileUpload.add(fileUp);
				}
			}
		}
		return fileUpload;
	}

	/**
	 * Display a file selection dialog. User cannot cancel, else exception is
	 * thrown.
	 * 
	 * @return The path of the file that the user chose.
	 * @throws ServerException
	 * @throws CancelException
	 * @throws RemoteException
	 */
	public String promptForFile() throws ServerException, CancelException, RemoteException {
		return this.promptForFile("Select a file to upload");
	}

	/**
	 * Display a file selection dialog. User cannot cancel, else exception is
	 * thrown.
	 * 
	 * @param message
	 * @return The path of the file that the user chose.
	 * @throws ServerException
	 * @throws CancelException
	 * @throws RemoteException
	 */
	public String promptForFile(String message) throws ServerException, CancelException, RemoteException {
		// Prompt the user to find a file and get the path string.
		String filePath = clientCallback.showFileDialog(message, null);

		// If there is no path string do not continue with uploading a file.
		if (filePath == null || filePath.equals("")) {
			throw new CancelException("No file selected.");
		}

		// A path can be non-empty and still have no final name part, for example a bare root. That
		// case is rejected separately from a cancel.
		File selectedFile = new File(filePath);
		String name = selectedFile.getName();
		// If there is no name in the selected file, throw an exception.
		if (name == null || name.equals("")) {
			throw new IllegalStateException("File name is empty or null");
		}
		return filePath;
	}

	/**
	 * Returns a list of files from the given folder under the instrument's
	 * NetworkFilePath. If no files exist, then an empty list is returned.
	 * 
	 * @param folder     The name of the folder to search in.
	 * @param instrument The DataRecord of the instrument to load from
	 * @return A list of files from the folder.
	 *
	 */

	public ArrayList<File> getFilesFromInstrumentPath(final String folder, final DataRecord instrument)
			throws RemoteException, ServerException, IoError, NotFound {
		ArrayList<File> noFiles = new ArrayList<File>();
		if (StringUtils.isBlank(folder)) {
			this.logError("Folder is null or blank in getFilesFromInstrumentPath");
			return noFiles;
		}

		if (instrument == null) {
			return noFiles;
		}

		String networkFilePath = (String) instrument.getValue("NetworkFilePath", user);
		if (StringUtils.isBlank(networkFilePath)) {
			this.logError("NetworkFilePath is null or blank in getFilesFromInstrumentPath");
			return noFiles;

		}
		// Ensures exactly one separator between the configured path and the folder name when they
		// are concatenated.
		if (!networkFilePath.endsWith(File.separator)) {
			networkFilePath += File.separator;
		}

		return this.loadFromDirectory(networkFilePath + folder);
	}

	/**
	 * Returns a byte array representation of a file.
	 * 
	 * @param file to read
	 * @return The bytes of the file
	 * 
	 */
	public byte[] getFileBytes(File file) throws FileNotFoundException, IOException {

		// The buffer is sized from the file length at this moment. readFully fails with an
		// EOFException if fewer bytes can be read than that.
		byte[] fileData = new byte[(int) file.length()];
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = new DataInputStream(new FileInputStream(file));

			dataInputStream.readFully(fileData);
		} finally {

			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Throwable t) {
					throw new IOException("Failed to close dataInputStream", t);
				}
			}
		}
		return fileData;
	}

	/**
	 * Returns a list of files from the given directory. If the directory does not
	 * exist, then an empty list is returned.
	 * 
	 * @param fullPath The directory to load.
	 * @return A list of files that exist in that directory.
	 * @throws ServerException
	 */
	public ArrayList<File> loadFromDirectory(final String fullPath)
			throws ServerException, RemoteException, IoError, NotFound {

		ArrayList<File> listOfAllFilesUploaded = new ArrayList<File>();

		// Only the directory's direct children are listed; subfolders are not descended into. A
		// missing path yields an empty list.
		File workingDirectory = new File(fullPath.toString());

		if (workingDirectory.exists()) {
			listOfAllFilesUploaded.addAll(Arrays.asList(workingDirectory.listFiles()));

		}
		return listOfAllFilesUploaded;
	}

	/**
	 * Writes a new file to the NetworkFilePath. The new file is saved to the name
	 * of the NetworkFilePath concatinated with the folderName. Returns false if
	 * the instrument is null or has no NetworkFilePath.
	 * 
	 * @param fileName the name of the file
	 * @param folderName Name of the folder to save to in the NetworkFilePath
	 * @param includeDate Whether to append the current date to the folder name
	 * @param fileBytes The source bytes to write to the file.
	 * @param instrument The instrument DataRecord
	 */
	public boolean writeToInstrumentNetworkFilePath(String fileName, String folderName, boolean includeDate,
			byte[] fileBytes, final DataRecord instrument) throws ServerException, RemoteException, NotFound {

		// Check if the instrument records is null to protect ServerExceptions
		if (instrument == null) {
			this.logError("Instrument is null");
			return false;
		}

		// Get the filePath from NetworkFilePath field in the
		// Instrument record
		String filePath = Objects.toString(instrument.getValue("NetworkFilePath", user), "");

		// Check if the filePath is blank
		if (StringUtils.isBlank(filePath)) {
			this.logError("Network File Path is empty for instrument "+ instrument.getStringVal("InstrumentName", user));
			return false;
		}
		return this.writeToFilePath(fileName, folderName, includeDate, fileBytes, filePath);

	}

	/**
	 * Writes a new file to the given filePath. The new file is saved to the name of
	 * the filePath concatenated with the folderName. Returns false if the filePath,
	 * file name or folder name is blank, or if the file could not be written.
	 * 
	 * @param fileName    the name of the file
	 * @param folderName  Name of the folder to save to in the filePath
	 * @param includeDate Whether to append the current date to the folder name
	 * @param fileBytes   The source bytes to write to the file.
	 * @param networkFilePath The file path to save
	 */
	public boolean writeToFilePath(String fileName, String folderName, boolean includeDate, byte[] fileBytes,
			String networkFilePath) throws ServerException, RemoteException {

		// Blank path, file name or folder name all return false before anything is touched on
		// disk.
		if (StringUtils.isBlank(networkFilePath)) {
			this.logError("The network file path is blank.");
			return false;
		}

		if (StringUtils.isBlank(fileName)) {
			this.logError("The network file name is blank.");
			return false;
		}

		if (StringUtils.isBlank(folderName)) {
			this.logError("The network file folder name is blank.");
			return false;
		}

		if (!networkFilePath.endsWith(File.separator) && networkFilePath.length() != 0) {
			networkFilePath += File.separator;
		}

		if (networkFilePath.length() != 0) {
			// Both back and forward slashes become the platform separator. For example,
			// "\\srv\share/" becomes "//srv/share/" on a "/" platform.
			networkFilePath = networkFilePath.replaceAll("\\\\|/", Matcher.quoteReplacement(File.separator));
		}

		Date date = new Date();
		// Gives an eight-digit year-month-day string. It is appended to the folder name as "_"
		// plus the date only when includeDate is true.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		String formattedDate = format.format(date);

		StringBuilder workingFolder = new StringBuilder(networkFilePath + folderName + File.separator);

		if (includeDate) {

			workingFolder = new StringBuilder(networkFilePath + folderName + "_" + formattedDate + File.separator);

		}
		// Creates the directory if it is not found.
		File directory = new File(workingFolder.toString());
		// mkdir creates only the last level. Its result is not checked; a failure surfaces later
		// when the file is created.
		directory.mkdir();

		this.clientCallback.displayInfo("Saving files to: " + workingFolder.toString());

		StringBuilder fullpath = new StringBuilder(workingFolder.toString() + fileName);

		File outputFile = new File(fullpath.toString());

		// Delete file if it exists
		if (outputFile.exists()) {
			// Any existing file is removed first, so the write replaces the old content instead of
			// appending to it.
			outputFile.delete();
		}

		try {
			// Create and add a file if it does not exist
			if (!outputFile.createNewFile() && !outputFile.exists()) {
				this.displayWarning("Failed to create new file: " + workingFolder);
				return false;
			}
		} catch (IOException ioe) {
			this.displayWarning("Failed to create new file at this location: " + workingFolder);
			return false;
		}

		BufferedOutputStream out = null;

		// Print the result to a file
		try {
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			out.write(fileBytes);
			this.clientCallback.displayInfo("File Created: " + fullpath);
			// Returning inside the try still runs the finally block, so the stream is closed
			// before the caller sees true.
			return true;

		} catch (IOException fnfe) {

			this.displayWarning("Failed to create new file: " + fullpath);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
					this.displayWarning(
							"Failed to close BufferedOuputStream out \n" + ThrowableHelper.printStackTraceAsString(t));
				}
			}
		}

	}

	public String getInstrumentNameFromRecord(DataRecord record)
			throws RemoteException, ServerException, NotFound {
		return instrumentUtilManager.getInstrumentNameFromRecord(record);
	}

	public String getInstrumentName(ActiveTask theTask, DataRecord record) throws RemoteException, ServerException, NotFound {
		return instrumentUtilManager.getInstrumentName(theTask, record);
	}

	public DataRecord getActiveInstrument(ActiveTask task, DataRecord record) throws RemoteException, ServerException, IllegalCollectionException, NotFound, IoError {
		return instrumentUtilManager.getActiveInstrument(task, record);
	}
		
	public DataRecord getInstrumentByName(String name) throws RemoteException, IllegalCollectionException, NotFound, IoError, ServerException {
		return instrumentUtilManager.getInstrumentByName(name);
	}
	/**
	 * Creates а NEW attachment record and sets the formal fields of the Attachment
	 * DataType, linking it to the provided module.
	 * 
	 * @param parentRecord The parent record to link it to
	 * @param file         The file upload to attach
	 * @return The attachment record
	 * @throws RemoteException
	 * @throws IoError
	 * @throws InvalidValue
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws ServerException
	 */
	public DataRecord createAttachment(final DataRecord parentRecord, final FileUpload file)
			throws RemoteException, IoError, InvalidValue, NotFound, AlreadyExists, ServerException {

		ArgsCheck.isNull(parentRecord, file);

		DataRecord attachment;
		// With no parent, the attachment is created as a standalone record instead of a child.
		if (parentRecord == null)
			attachment = this.dataRecordManager.addDataRecord("Attachment", user);
		else
			attachment = parentRecord.addChild("Attachment", user);
		attachment.setDataField("AttachmentId", file.getFileName(), user);
		// Requires an active task on this manager, because its id is stored on every attachment
		// created here.
		attachment.setDataField("ActiveTaskId", this.activeTask.getActiveTaskId(), user);
		attachment.setDataField("FilePath", file.getFilePath(), user);

		// The record fields are set before the content is uploaded against that record.
		this.managerContext.getDataMgmtServer().getDataManager(user).uploadAttachment(this.user, attachment,
				file.getFileBytes(), file.getFileName(), null);

		return attachment;
	}

	/**
	 * Creates а NEW attachment record and sets the formal fields of the Attachment
	 * DataType, linking it to the provided module.
	 * 
	 * @param parentRecord The parent record to link it to.
	 * @param filePath The path of the file.
	 * @param fileBytes The byte array of file to attach.
	 * @return The attachment record
	 * @throws RemoteException
	 * @throws IoError
	 * @throws InvalidValue
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws ServerException
	 */
	public DataRecord createAttachment(final DataRecord parentRecord, final String filePath, final byte[] fileBytes)
			throws RemoteException, IoError, InvalidValue, NotFound, AlreadyExists, ServerException {

		ArgsCheck.isNull(fileBytes);

		FileUpload file = new FileUpload(filePath, fileBytes);
		DataRecord attachment;
		if (parentRecord == null)
			attachment = this.dataRecordManager.addDataRecord("Attachment", user);
		else
			attachment = parentRecord.addChild("Attachment", user);
		attachment.setDataField("AttachmentId", file.getFileName(), user);
		attachment.setDataField("ActiveTaskId", this.activeTask.getActiveTaskId(), user);
		attachment.setDataField("FilePath", file.getFilePath(), user);

		this.managerContext.getDataMgmtServer().getDataManager(user).uploadAttachment(this.user, attachment,
				file.getFileBytes(), file.getFileName(), null);

		return attachment;
	}

	/**
	 * Creates а NEW attachment record and sets the formal fields of the Attachment
	 * DataType, linking it to the provided module.
	 *
	 * @param fileName The name of the file.
	 * @param fileBytes The byte array of file to attach.
	 * @param parentRecord The parent record to link it to.
	 * @return The attachment record
	 * @throws RemoteException
	 * @throws IoError
	 * @throws InvalidValue
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws ServerException
	 */
	public DataRecord createAttachment(String fileName, byte[] fileBytes, final DataRecord parentRecord)
			throws RemoteException, IoError, AlreadyExists, ServerException, InvalidValue, NotFound {

		ArgsCheck.isNull(fileBytes);

		DataRecord attachment;
		if (parentRecord == null)
			attachment = this.dataRecordManager.addDataRecord("Attachment", user);
		else
			attachment = parentRecord.addChild("Attachment", user);

		// This overload sets no FilePath field, only the id and task.
		attachment.setDataField("AttachmentId", fileName, user);
		attachment.setDataField("ActiveTaskId", this.activeTask.getActiveTaskId(), user);

		this.managerContext.getDataMgmtServer().getDataManager(user).uploadAttachment(this.user, attachment, fileBytes,
				fileName, null);

		return attachment;
	}

	/**
	 * Checks a FileUpload bytes for keywords.
	 * 
	 * @param fileUpload  The FileUpload to check keywords for.
	 * @param whiteList   The whiteList of valid keyword.
	 * @param blackList   The invalid keywords.
	 * @return True if the file contains all valid keywords and no invalid keywords
	 *         otherwise false.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public boolean checkFileForKeyWords(FileUpload fileUpload, final List<String> whiteList, final List<String> blackList)
			throws FileNotFoundException, IOException {
		byte[] fileBytes = fileUpload.getFileBytes();
		return checkFileForKeyWords(fileBytes, null, whiteList, blackList);

	}

	/**
	 * Checks a byte array for keywords.
	 * 
	 * @param fileBytes   The file bytes to check keywords for.
	 * @param charsetName The charset name for the file bytes. If null will be
	 *                    default.
	 * @param whiteList   The whiteList of valid keyword.
	 * @param blackList   The invalid keywords.
	 * @return True if the file contains all valid keywords and no invalid keywords
	 *         otherwise false.
	 * @throws IOException
	 */
	public boolean checkFileForKeyWords(byte[] fileBytes, String charsetName, final List<String> whiteList,
			final List<String> blackList) throws IOException {

		Scanner scanner = null;
		String fileText = null;
		try {
			if (StringUtils.isBlank(charsetName)) {
				// With no charset name, the Scanner decodes with the platform default charset.
				scanner = new Scanner(new ByteArrayInputStream(fileBytes));
			} else {
				scanner = new Scanner(new ByteArrayInputStream(fileBytes), charsetName);
			}

			// Read the whole content as a single token.
			scanner.useDelimiter("\\Z");
			fileText = scanner.next();
		} finally {
			if (scanner != null) {
				try {
					scanner.close();
				} catch (Throwable t) {
					throw new IOException("Failed to close scanner", t);
				}
			}
		}
		if (fileText == null) {
			throw new IOException("Failed to read fileText");
		}

		// A null list is skipped and an empty whitelist always passes. Every whitelist keyword
		// must be present, and any single blacklist hit fails the check.
		if (whiteList != null) {
			for (String validKeyWord : whiteList) {
				if (!fileText.contains(validKeyWord)) {
					return false;
				}
			}
		}

		if (blackList != null) {
			for (String invalidKeyWord : blackList) {
				if (fileText.contains(invalidKeyWord)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Prompts the user to select a number of files (of the appropriate extension).
	 * 
	 * @param prompt The prompt to display to the user.
	 * @param fileExtension The file extension to filter by.
	 * @return The selected list of uploaded files as a list.
	 * @throws ServerException
	 * @throws IOException
	 */
	public List<FileUpload> promptForFileUploads(String prompt, String fileExtension)
			throws ServerException, IOException {
		String thePrompt = prompt;
		if (StringUtils.isBlank(thePrompt)) {
			thePrompt = "Select file(s)";
		}
		List<String> fileNames = clientCallback.showMultiFileDialog(thePrompt, fileExtension);
		if (fileNames == null) {
			// A null from the dialog is passed through as null, unlike an empty selection, which
			// gives an empty list.
			return null;
		}
		List<FileUpload> fileUploadList = new ArrayList<FileUpload>();

		for (String fileName : fileNames) {
			byte[] fileBytes;
			fileBytes = StreamingUtil.readBytesFromUser(fileName, this.getExemplarContext());

			// Unreadable or zero-length files are logged and left out, so the result can be
			// shorter than the selection.
			if (fileBytes == null || fileBytes.length < 1) {
				this.managerContext.getPluginLogger().logError("PromptForFiles: File " + fileName + " is null");
			} else {
				FileUpload fileUpload = new FileUpload(fileName, fileBytes);
				fileUploadList.add(fileUpload);

			}
		}
		return fileUploadList;
	}

	public static String extractTextFromFile(File file) throws IOException {
		return extractTextFromInputStream(new FileInputStream(file));
	}
	
	public static String extractTextFromInputStream(InputStream inputStream) throws IOException {
		// Decodes with the platform default charset. readLine drops line terminators, so
		// "a\r\nb\n" comes back as "a\nb" with no trailing newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String text = "";
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Separators are added only once text is non-empty, so leading empty lines vanish:
			// "\nb" comes back as "b".
			if (!text.isEmpty())
				text += "\n";
			text += line;
		}
		reader.close();
		return text;
	}
	
	
	public static byte[] generateZipFile(Map<String, byte[]> filesToZip) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zipOutStream = new ZipOutputStream(baos);
		for (String fileName : filesToZip.keySet()) {
			// Map keys become the entry names as given, including any folder parts in them.
			zipOutStream.putNextEntry(new ZipEntry(fileName));
			zipOutStream.write(filesToZip.get(fileName));
			zipOutStream.closeEntry();
		}
		zipOutStream.flush();
		zipOutStream.close();
		// Closing a ByteArrayOutputStream has no effect, and toByteArray still returns the full
		// buffer afterwards.
		baos.flush();
		baos.close();
		// The zip stream must be closed first so the central directory is written into baos before
		// the bytes are taken.
		return baos.toByteArray();
	}
	
	public static byte[] generateZipFile(Collection<File> files) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
		// Make a list for files which are added
		List<String> filesAdded = new ArrayList<String>();
		for (File file: files) {
			// An empty path starts each item at the top of the archive. A folder is walked via
			// addFolderToZip, a plain file is added under its own name.
			addFileToZip("", file.getPath(), zipOutputStream, false, filesAdded);	
		}
		zipOutputStream.flush();
		zipOutputStream.close();
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}

	// Adds a file, a directory's contents, or an empty folder entry to the zip
	private static void addFileToZip(String path, String srcFile, ZipOutputStream zip, boolean flag, List<String> filesAdded) throws IOException {
		// Create a new File object based on the path we have to zip
		File folder = new File(srcFile);
		// If the folder is empty add empty folder to the Zip file
		if (flag == true) {
			// A trailing separator is what marks the entry as an empty directory in the archive.
			String filename = path + "/" + folder.getName() + "/";
			// Both slash kinds are mapped to the platform separator, so entry names use "\" on
			// Windows and "/" elsewhere.
			filename = filename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
			// Entry names are deduplicated by their normalized form, so a repeated directory is
			// skipped silently.
			if (filesAdded.contains(filename)) {
				return;
			}
			zip.putNextEntry(new ZipEntry(filename));
			filesAdded.add(filename);
			
		} else {
			if (folder.isDirectory()) {
				addFolderToZip(path, srcFile, zip, filesAdded);
			} else { // Add file to zip
				String filename = (path.isEmpty() ? "" : path + "/") + folder.getName();
				filename = filename.replace('/', File.separatorChar).replace('\\', File.separatorChar);
				if (filesAdded.contains(filename)) {
					return;
				}
				byte[] buf = new byte[1024];
				int len;
				// The file is streamed in 1024-byte chunks, so the whole file is never held in
				// memory.
				FileInputStream in = new FileInputStream(srcFile);
				zip.putNextEntry(new ZipEntry(filename));
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
				in.close();
				// The name is recorded only after the content is written.
				filesAdded.add(filename);
			}
		}
	}

	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, List<String> filesAdded) throws IOException {
		File folder = new File(srcFolder);
		// Check if the folder is empty
		if (folder.list().length == 0) {
			addFileToZip(path, srcFolder, zip, true, filesAdded);
		} else {
			for (String fileName : folder.list()) {
				if (path.equals("")) {
					// At the top level, the folder's own path becomes the prefix, so entry names
					// include the source path as given. Deeper levels append only each folder's
					// name.
					addFileToZip(folder.getPath(), srcFolder + "/" + fileName, zip, false, filesAdded);
				} else {
					addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip, false, filesAdded);
				}
			}
		}
	}
}
