package com.renlavex.sapioutils.shared.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
	
	/**
	 * Builds a string that looks like words in a sentence from strings passed in.
	 * For example: if a set of strings contain "cat, dog, and bird", this will build the string: "cat, dog, and bird". 
	 * Note: uses a fragment word separator to separate out strings. So if you have a word that contains a comma in 
	 * it, this may not return the result you expected.
	 * 
	 * @param strings - words to build up the list of strings in a sentence format.
	 * @return a string generated from the strings passed in.
	 */
	public static String buildString(Set<String> strings) {
		return buildString(strings, null);
	}
	
	/**
	 * Builds a string that looks like words in a sentence from strings passed in.
	 * For example: if a set of strings contain "cat, dog, and bird", this will build the string: "cat, dog, and bird". 
	 * Note: uses a fragment word separator to separate out strings. So if you have a word that contains a comma in 
	 * it, this may not return the result you expected.
	 * 
	 * @param strings - words to build up the list of strings in a sentence format. 
	 * @return a string generated from the strings passed in. 
	 */
	public static String buildString(List<String> strings) {
		return buildString(strings, null);
	}
	
	/**
	 * Builds a string that looks like words in a sentence from strings passed in.
	 * For example: if a set of strings contain "cat, dog, and bird", this will build the string: "cat, dog, and bird". 
	 * Note: uses a fragment word separator to separate out strings. So if you have a word that contains a comma in 
	 * it, this may not return the result you expected.
	 * 
	 * @param strings - words to build up the list of strings in a sentence format.
	 * @param prefix - prefix to appended to the beginning of the resulting string built up in this method. This 
	 * could be something like "With arguments: " being the prefix and "cat, dog, and bird" being the list of strings.
	 * This prefix can be applied even if the string is empty and it will be the first thing added before the strings passed
	 * in. If the prefix is null, nothing will be added.
	 * @return a string generated from the strings passed in.
	 */
	public static String buildString(Set<String> strings, String prefix) {		
		return buildString(new ArrayList<>(strings), prefix);
	}
	
	/**
	 * Builds a string that looks like words in a sentence from strings passed in.
	 * For example: if a list of strings contain "cat, dog, and bird", this will build the string: "cat, dog, and bird". 
	 * Note: uses a fragment word separator to separate out strings. So if you have a word that contains a comma in 
	 * it, this may not return the result you expected.
	 * 
	 * @param strings - words to build up the list of strings in a sentence format.
	 * @param prefix - prefix to appended to the beginning of the resulting string built up in this method. This 
	 * could be something like "With arguments: " being the prefix and "cat, dog, and bird" being the list of strings. 
	 * This prefix can be applied even if the string is empty and it will be the first thing added before the strings passed
	 * in. If the prefix is null, nothing will be added.
	 * @return a string generated from the strings passed in.
	 */
	public static String buildString(List<String> strings, String prefix) {
		StringBuilder builder = new StringBuilder();
		// strings is checked through ArgsCheck before anything is used; the check itself is not
		// shown here.
		ArgsCheck.isNull(strings);
		
		if(prefix != null) {
			builder.append(prefix);
		}
		
		if(strings.isEmpty()) {
			return builder.toString();
		}
		
		int numberStrings = strings.size();
		// One item is appended as is; two items are joined with " and " and no comma.
		if(numberStrings == 1) return builder.append(strings.get(0)).toString();
		
		if(numberStrings == 2) {
			builder.append(strings.get(0)).append(" and ").append(strings.get(1));
			return builder.toString();
		}
			
		for(int index = 0; index < numberStrings; index++) {
			String string = strings.get(index);
			builder.append(string);
			
			if(index + 1 < numberStrings) {
				builder.append(", ");
				// The next-to-last item gets ", and ", so ["a","b","c"] becomes "a, b, and c".
				if(index + 2 == numberStrings) builder.append("and ");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Our method of setting the JFrame display message breaks apart message lines by spaces as
	 * apposed to using HTML tags so we will need a space consistent way of building up the
	 * spaces.
	 * @param numberOfSpaces - number of spaces needed for the staring string
	 * @return spaces - the string containing the right number of spaces. Note that these
	 * will show up as spaces in documents outside what we do however in java strings they will
	 * be represented as strange looking non-compiled strings.
	 */
	public static String getSpaces(int numberOfSpaces) {
		StringBuilder spacesString = new StringBuilder();
		for(int count = 0; count < numberOfSpaces; count++) {
			// Uses U+2002 (en space) instead of an ordinary space.
			spacesString.append('\u2002'); /*char for a space that this swing component will format correctly even for java strings*/
		}
		return spacesString.toString();
	}
	
	/**
	 * Formats a string correctly so that it displays correctly in in a JFrame message or dialog. The actual
	 * message should have new line text elements in it. That will cause the display message to do a line
	 * break. 
	 * @param message - the actual message. May or may not contain new lines.
	 * @param lineSize - the size each line should be
	 */
	public static String formatDisplayMessage(String message, Integer lineSize) {
		String formattedMessage = "";
		List<String> formattedLines = new ArrayList<>();
		/*Break up the message by line breaks because these are new lines that should be preserved*/
		String[] messageBrokenByNewLines = message.split("\\n");
		/*Now go through these new lines and break them up by spaces so that the message has a nice format*/
		for(int index = 0; index < messageBrokenByNewLines.length; index++) {
			// Splitting on whitespace drops the run of spaces between words; a leading space gives
			// an empty first word, which is appended with no separator.
			String[] brokenDownMessage = messageBrokenByNewLines[index].split("(\\s+)");
			String formattedLine = "";
			for(String word:brokenDownMessage){
				formattedLine = formattedLine + (formattedLine.isEmpty()?word:" "+word);
				/*Enforce the line length here*/
				if(formattedLine.length() >= lineSize) {
					formattedLines.add(formattedLine);
					formattedLine = "";
				}
			}
			/*Handle leftover message if the line length is greater than all of the words on the string*/
			if(!formattedLine.isEmpty()) {
				formattedLines.add(formattedLine);
			}
			/*Handle words that only consisted of spaces*/
			if(brokenDownMessage.length == 0 || (brokenDownMessage.length == 1 && brokenDownMessage[0].trim().isEmpty())) {
				formattedLines.add("");
			}
		}
		
		for(int index = 0; index < formattedLines.size(); index++) {
			// Lines are joined with "\n" and no newline after the last one.
			formattedMessage = formattedMessage + (index < formattedLines.size() - 1 ? formattedLines.get(index) + "\n" : formattedLines.get(index));
		}
		return formattedMessage;
	}
	
	/**
	 * Builds one indented, bulleted line per value, joined by new lines.
	 */
	public static <T> String getListWithBullets(List<T> valueList){
		String tab = StringUtil.getSpaces(4);
		List<String> formattedList = new ArrayList<>();
		for(T value:valueList) {
			// Each line is four U+2002 spaces, a bullet, and one more U+2002 space before the
			// value.
			formattedList.add(tab+"\u2022"+StringUtil.getSpaces(1)+(value == null?"null":value.toString()));
		}
		String listToReturn = "";
		for(String value:formattedList) {
			listToReturn = listToReturn + (listToReturn.isEmpty()?value:"\n"+value);
		}
		return listToReturn;
	}
	
	/**
	 * 
	 * @param strings - strings to replace blanks with an empty strings for.
	 */
	public static void replaceBlankWithEmptyString(String... strings) {
		if(strings == null) return;
		for(int index = 0; index < strings.length; index++) {
			// The array is changed in place, so the caller's array reflects the replacement when
			// it was passed as an array.
			if(StringUtils.isBlank(strings[index])) {
				strings[index] = "";
			}
		}
	}
	
	/**
	 * 
	 * @param strings - strings to replace blanks with an empty strings for.
	 */
	public static void replaceBlankWithEmptyString(List<String> strings) {
		if(strings == null) return;
		// Uses set so the list is changed in place; this needs a list that supports set.
		for(ListIterator<String> iterator = strings.listIterator(); iterator.hasNext();) {
			if(StringUtils.isBlank(iterator.next())) {
				iterator.set("");
			}
		}
	}
	
	/**
	 * Converts to a string, null safe
	 */
	public static String toString(Object obj) {
		if (obj == null) {
			return null;
		}
		return obj.toString();
	}
	
}
