/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.util;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.io.RemoteInputStream;
import com.renlavex.api.user.User;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's in-memory client: what a plug-in shows is recorded in order ({@link #getDisplays()}),
 * and each dialog answers with the next answer that was queued for it beforehand
 * ({@link #answer(Object)}, one FIFO queue for all dialogs). With nothing queued, or with
 * {@link #answerCancel()} next, a dialog answers as a cancelled dialog does: null, or false for
 * the yes/no and ok/cancel dialogs.
 *
 * <p>Answers by dialog: yes/no and ok/cancel take a Boolean; a list dialog takes the picked
 * options (a Collection, or one option), each of which must be among the options shown; a field
 * entry dialog takes a {@code Map<String, Object>}; a table entry dialog takes a
 * {@code List<Map<String, Object>>}, the rows it answers (row i keeps the values shown in row i
 * that the answer does not set; a shorter list drops the rows after it); a file dialog takes the file name (see
 * {@link #answerFile(String, byte[])}, which also puts the file's bytes on the client); a
 * multi-file dialog takes a list of file names.
 */
public class HostClientCallback implements ClientCallbackRMI {

	/** Queue this to make the next dialog act as cancelled. */
	public static final Object CANCEL = new Object() {
		@Override
		public String toString() {
			return "CANCEL";
		}
	};

	/** One thing shown on the client, in the order shown. */
	public static final class Display {
		private final String kind;
		private final String title;
		private final String message;
		private final Object detail;
		private final Object answer;

		Display(String kind, String title, String message, Object detail, Object answer) {
			this.kind = kind;
			this.title = title;
			this.message = message;
			this.detail = detail;
			this.answer = answer;
		}

		/** The callback method that showed it, e.g. "displayError" or "showListDialog". */
		public String getKind() {
			return kind;
		}

		/** The title of a popup or dialog; null for plain messages. */
		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * What else was shown: the PopupType of a popup, the options of a list dialog, the
		 * definitions of an entry dialog, the rows of a table dialog, the extension of a file
		 * dialog, the percentage of a status update, the bytes of a written file.
		 */
		public Object getDetail() {
			return detail;
		}

		/** What the dialog answered (null for displays and cancelled dialogs). */
		public Object getAnswer() {
			return answer;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(kind).append('[');
			if (title != null) {
				sb.append(title).append(": ");
			}
			sb.append(message);
			if (answer != null) {
				sb.append(" -> ").append(answer);
			}
			return sb.append(']').toString();
		}
	}

	private final Deque<Object> answers = new ArrayDeque<>();
	private final List<Display> displays = new ArrayList<>();
	private final Map<String, byte[]> clientFiles = new HashMap<>();
	private final Map<String, byte[]> writtenFiles = new LinkedHashMap<>();
	private volatile boolean aborted;

	// ------------------------------------------------------------------------------------------
	// Host side: queue answers, read what was shown

	/** Queues the answer for the next dialog. */
	public synchronized HostClientCallback answer(Object answer) {
		answers.addLast(answer == null ? CANCEL : answer);
		return this;
	}

	/** Queues several answers, in order. */
	public synchronized HostClientCallback answers(Object... answersInOrder) {
		for (Object answer : answersInOrder) {
			answer(answer);
		}
		return this;
	}

	/** Makes the next dialog act as cancelled by the user. */
	public HostClientCallback answerCancel() {
		return answer(CANCEL);
	}

	/** Puts a file on the client and queues its name as the answer to the next file dialog. */
	public synchronized HostClientCallback answerFile(String fileName, byte[] content) {
		putClientFile(fileName, content);
		return answer(fileName);
	}

	/** Puts the files on the client and queues their names as the answer to the next multi-file dialog. */
	public synchronized HostClientCallback answerFiles(Map<String, byte[]> files) {
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			putClientFile(file.getKey(), file.getValue());
		}
		return answer(new ArrayList<>(files.keySet()));
	}

	/** Puts a file on the client, to be read through {@link #openFileInputStream(String)}. */
	public synchronized void putClientFile(String fileName, byte[] content) {
		clientFiles.put(fileName, content.clone());
	}

	/** The answers not used yet. */
	public synchronized int getPendingAnswerCount() {
		return answers.size();
	}

	/** Drops the answers not used yet. */
	public synchronized void clearAnswers() {
		answers.clear();
	}

	/** Sets what {@link #isAborted()} answers (the user pressed the abort button). */
	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	/** Everything shown so far, in order. */
	public synchronized List<Display> getDisplays() {
		return new ArrayList<>(displays);
	}

	/** What was shown by one callback method (e.g. "displayError"), in order. */
	public synchronized List<Display> getDisplays(String kind) {
		List<Display> found = new ArrayList<>();
		for (Display display : displays) {
			if (display.getKind().equals(kind)) {
				found.add(display);
			}
		}
		return found;
	}

	/** The messages shown by one callback method (e.g. "displayInfo"), in order. */
	public synchronized List<String> getMessages(String kind) {
		List<String> found = new ArrayList<>();
		for (Display display : getDisplays(kind)) {
			found.add(display.getMessage());
		}
		return found;
	}

	/** Forgets what was shown so far. */
	public synchronized void clearDisplays() {
		displays.clear();
	}

	/** The files the plug-ins handed to the client, by file name, in order. */
	public synchronized Map<String, byte[]> getWrittenFiles() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(writtenFiles));
	}

	/** The bytes last handed to the client under the file name, or null. */
	public synchronized byte[] getWrittenFile(String fileName) {
		return writtenFiles.get(fileName);
	}

	/** A client callback for plug-ins over this client. */
	public ClientCallbackOperations toOperations() {
		return new ClientCallbackOperations(this);
	}

	// ------------------------------------------------------------------------------------------
	// Client end

	private synchronized void record(String kind, String title, String message, Object detail, Object answer) {
		displays.add(new Display(kind, title, message, detail, answer));
	}

	/** The next queued answer, or null (cancelled) when nothing is queued. */
	private synchronized Object next() {
		Object answer = answers.pollFirst();
		return answer == CANCEL ? null : answer;
	}

	private static IllegalStateException wrongAnswer(String dialog, Object answer, String expected) {
		return new IllegalStateException("The answer queued for " + dialog + " is " + answer.getClass().getName()
				+ " (" + answer + "), expected " + expected);
	}

	@Override
	public void displayError(String message) {
		record("displayError", null, message, null, null);
	}

	@Override
	public void displayWarning(String message) {
		record("displayWarning", null, message, null, null);
	}

	@Override
	public void displayInfo(String message) {
		record("displayInfo", null, message, null, null);
	}

	@Override
	public void displayMessage(String message) {
		record("displayMessage", null, message, null, null);
	}

	@Override
	public void displayPopup(String title, String message, PopupType popupType) {
		record("displayPopup", title, message, popupType, null);
	}

	@Override
	public void updateStatus(String status, double percentComplete) {
		record("updateStatus", null, status, percentComplete, null);
	}

	@Override
	public void updatePercentComplete(double percentComplete) {
		record("updatePercentComplete", null, null, percentComplete, null);
	}

	@Override
	public void updateMessage(String message) {
		record("updateMessage", null, message, null, null);
	}

	@Override
	public boolean isAborted() {
		return aborted;
	}

	private synchronized boolean booleanDialog(String kind, String title, String message) {
		Object answer = next();
		if (answer != null && !(answer instanceof Boolean)) {
			throw wrongAnswer(kind + " \"" + title + "\"", answer, "a Boolean");
		}
		boolean result = Boolean.TRUE.equals(answer);
		record(kind, title, message, null, result);
		return result;
	}

	@Override
	public boolean showOkCancelDialog(String title, String message) {
		return booleanDialog("showOkCancelDialog", title, message);
	}

	@Override
	public boolean showYesNoDialog(String title, String message) {
		return booleanDialog("showYesNoDialog", title, message);
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> showListDialog(String title, List<?> options, boolean multiSelect, User user) {
		Object answer = next();
		List<T> picked = null;
		if (answer != null) {
			Collection<?> chosen = answer instanceof Collection ? (Collection<?>) answer : Collections.singletonList(answer);
			if (!multiSelect && chosen.size() > 1) {
				throw new IllegalStateException("The answer queued for the single-choice list dialog \"" + title
						+ "\" picks " + chosen.size() + " options: " + chosen);
			}
			picked = new ArrayList<>();
			for (Object choice : chosen) {
				if (options == null || !options.contains(choice)) {
					throw new IllegalStateException("The answer queued for the list dialog \"" + title + "\" picks "
							+ choice + ", which is not among the options " + options);
				}
				picked.add((T) choice);
			}
		}
		record("showListDialog", title, null, options == null ? null : new ArrayList<>(options), picked);
		return picked;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> showFieldEntryDialog(String title, String message, DataFieldDefinitions definitions) {
		Object answer = next();
		Map<String, Object> entered = null;
		if (answer != null) {
			if (!(answer instanceof Map)) {
				throw wrongAnswer("the field entry dialog \"" + title + "\"", answer, "a Map of field values");
			}
			entered = new HashMap<>((Map<String, Object>) answer);
			// The form comes back whole: the fields the user left as shown keep their default.
			if (definitions != null) {
				for (DataFieldDefinition def : definitions.getDataFieldDefinitionList()) {
					Object shown = shownValue(def);
					if (shown != null && !entered.containsKey(def.dataFieldName)) {
						entered.put(def.dataFieldName, shown);
					}
				}
			}
		}
		record("showFieldEntryDialog", title, message, definitions, entered);
		return entered;
	}

	/** The default of a field definition as a value of the field's type, or null. */
	private static Object shownValue(DataFieldDefinition def) {
		Object value;
		try {
			value = def.getClass().getField("defaultValue").get(def);
		} catch (ReflectiveOperationException e) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() < 0 ? null : value;
		}
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			return null;
		}
		String text = ((String) value).trim();
		try {
			switch (def.dataFieldType) {
				case 0: return Boolean.valueOf(text);
				case 1: return Double.valueOf(text);
				case 3: case 7: return Long.valueOf(text);
				case 4: return Integer.valueOf(text);
				case 5: return Short.valueOf(text);
				default: return value;
			}
		} catch (NumberFormatException e) {
			return value;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> showTableEntryDialog(String title, String message,
			DataFieldDefinitions definitions, List<Map<String, Object>> rows) {
		Object answer = next();
		List<Map<String, Object>> entered = null;
		if (answer != null) {
			if (!(answer instanceof List)) {
				throw wrongAnswer("the table entry dialog \"" + title + "\"", answer, "a List of row Maps");
			}
			entered = new ArrayList<>();
			List<Object> answeredRows = (List<Object>) answer;
			for (int i = 0; i < answeredRows.size(); i++) {
				Object row = answeredRows.get(i);
				if (!(row instanceof Map)) {
					throw wrongAnswer("a row of the table entry dialog \"" + title + "\"", row, "a Map of field values");
				}
				// The user edits the rows shown: row i keeps the values shown in row i that the
				// answer does not change.
				Map<String, Object> values = new HashMap<>();
				if (rows != null && i < rows.size() && rows.get(i) != null) {
					values.putAll(rows.get(i));
				}
				values.putAll((Map<String, Object>) row);
				entered.add(values);
			}
		}
		record("showTableEntryDialog", title, message, rows == null ? null : new ArrayList<>(rows), entered);
		return entered;
	}

	@Override
	public synchronized String showFileDialog(String title, String fileExtension) {
		Object answer = next();
		if (answer != null && !(answer instanceof String)) {
			throw wrongAnswer("the file dialog \"" + title + "\"", answer, "a file name");
		}
		record("showFileDialog", title, null, fileExtension, answer);
		return (String) answer;
	}

	@Override
	public synchronized List<String> showMultiFileDialog(String title, String fileExtension) {
		Object answer = next();
		List<String> names = null;
		if (answer != null) {
			if (answer instanceof String) {
				names = new ArrayList<>(Collections.singletonList((String) answer));
			} else if (answer instanceof Collection) {
				names = new ArrayList<>();
				for (Object name : (Collection<?>) answer) {
					names.add(String.valueOf(name));
				}
			} else {
				throw wrongAnswer("the multi-file dialog \"" + title + "\"", answer, "a list of file names");
			}
		}
		record("showMultiFileDialog", title, null, fileExtension, names);
		return names;
	}

	@Override
	public synchronized RemoteInputStream openFileInputStream(String filePath) {
		byte[] content = filePath == null ? null : clientFiles.get(filePath);
		if (content == null) {
			return null;
		}
		return new RemoteInputStream(new ByteArrayInputStream(content));
	}

	/** The bytes of a file on the client, or null. */
	public synchronized byte[] readClientFile(String filePath) {
		byte[] content = filePath == null ? null : clientFiles.get(filePath);
		return content == null ? null : content.clone();
	}

	@Override
	public synchronized void writeBytes(byte[] bytes, String fileName) {
		byte[] copy = bytes == null ? new byte[0] : bytes.clone();
		writtenFiles.put(fileName, copy);
		record("writeBytes", null, fileName, copy, null);
	}
}
