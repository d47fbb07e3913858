/*
 * Holds the plain and zip target paths used for archiving, fixed at construction.
 */
package com.norravio.fydlox.common.dto;

import com.norravio.fydlox.common.exceptions.FydloxException;

public class SaveFolders {

	private final String saveFilePath;
	private final String saveZipFilePath;

	public SaveFolders(String saveFilePath, String saveZipFilePath) {
		this.saveFilePath = saveFilePath;
		this.saveZipFilePath = saveZipFilePath;
		// Either path alone may be null; the constructor throws only when both are null, and empty
		// strings pass this check.
		if (saveFilePath == null && saveZipFilePath == null) {
			throw new FydloxException("Cannot archive messages when all save file paths are null.");
		}
	}

	public String getSaveFilePath() {
		return saveFilePath;
	}

	public String getSaveZipFilePath() {
		return saveZipFilePath;
	}

}
