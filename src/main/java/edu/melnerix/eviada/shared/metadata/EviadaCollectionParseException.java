/*
 * Signals a failure to read a collection metadata document, identified by one of the integer
 * reason codes below; the message comes from LocalizationHelper, keyed by the reason code.
 */
package edu.melnerix.eviada.shared.metadata;

import edu.melnerix.eviada.shared.utils.LocalizationHelper;

public class EviadaCollectionParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Each code n selects the message key "reason" plus n, so INVALID_URL looks up "reason4".
	 */
	public static final int UNSUPPORTED_SCHEMA_VERSION_1 = 1;
	public static final int UNEXPECTED_ELEMENT = 2;
	public static final int INVALID_DATE = 3;
	public static final int INVALID_URL = 4;
	public static final int INVALID_STRUCTURE = 5;
	public static final int VALIDATED_TERMS_UNSUPPORTED = 6;
	public static final int VALIDATED_CATEGORIES_UNSUPPORTED = 7;
	public static final int CACHE_DATING_UNSUPPORTED = 8;
	public static final int UNEXPECTED_CV_LOCAL_COMPONENT = 9;

	public EviadaCollectionParseException(int reason) {
		this(reason, null, null);
	}
	
	public EviadaCollectionParseException(int reason, String additionalInformation) {
		this(reason, null, additionalInformation);
	}
	
	public EviadaCollectionParseException(int reason, Throwable nestedThrowable, String additionalInformation) {
		// The additional information is passed as the only message argument and may be null, as
		// the shorter constructors pass; nestedThrowable becomes the cause.
		super(LocalizationHelper.getString(EviadaCollectionParseException.class, "reason" + reason, new Object[] { additionalInformation }), nestedThrowable);
	}
	
}
