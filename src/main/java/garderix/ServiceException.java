/*
 * Checked exception tagged with one ErrorCode, so callers can branch on errorCode instead of
 * parsing the message.
 */
package garderix;

public class ServiceException extends Exception {
	public ErrorCode errorCode;

	public static enum ErrorCode {
		CELLNODE_ALREADY_EXISTS,
		CELLNODE_DOESNT_EXIST,
		KEY_DOESNT_EXIST,
		BAD_DATA_FILE,
		SERVER_ERROR,
		KEY_DOWNLOAD_INVALID,
		VALID_PIN_REQUIRED,
		PROG_JOB_NUMBER_REQD,
		PROG_JOB_NOT_FOUND,
		KEY_DATA_MISMATCH,
		KEY_ADDITION_DENIED,
		KEY_ALREADY_EXISTS,
		UNKNOWN_ISSUE_NUMBER,
		HIGH_SECURITY_BIT_SET,
		CATALOG_DOESNT_EXIST,
		KEY_UNINITIALIZED,
		USER_NOT_LOGGED_IN,
		AUTO_ISSUE_DENIED,
		GM_INFO_REQUIRED,
		MISSION_NOT_CACHED,
		LOCKLIST_EVENTS_MISMATCH,
		KEY_TYPE_MISMATCH,
		FW_UPDATE_NEEDED
	}

	public ServiceException(ErrorCode errorCode) {
		// The message is the constant's name, such as "KEY_DOESNT_EXIST". A null code throws
		// NullPointerException here, before the field is assigned.
		super(errorCode.toString());
		this.errorCode = errorCode;
	}
}
