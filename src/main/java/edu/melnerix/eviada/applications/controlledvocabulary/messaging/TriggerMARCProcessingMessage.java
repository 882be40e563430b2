/*
 * Hands a list of parsed MARC records, read from a named file, over for processing against one
 * thesaurus, as an asynchronous message in the caller's scope.
 */
package edu.melnerix.eviada.applications.controlledvocabulary.messaging;

import edu.melnerix.eviada.shared.cv.container.Thesaurus;
import edu.melnerix.eviada.shared.messaging.AsynchronousMessage;
import edu.melnerix.eviada.shared.messaging.Scope;
import edu.melnerix.eviada.shared.utils.LocalizationHelper;

import java.util.List;

import org.marc4j.marc.Record;

public class TriggerMARCProcessingMessage extends AsynchronousMessage {
	private List<Record> records;
	private Thesaurus thesaurus;
	
	public TriggerMARCProcessingMessage(String filename, List<Record> records, Thesaurus thesaurus, Scope scope) {
		// Only the description depends on the count. More than one record uses
		// descriptionPluralRecords with the filename and the count, e.g. 3 records gives
		// (filename, 3). Zero or one record uses descriptionSingleRecord with the filename alone.
		// A null list throws on size().
		super(
			records.size() > 1 ? 
				LocalizationHelper.getString(TriggerMARCProcessingMessage.class, "descriptionPluralRecords", new Object[]{filename, new Integer(records.size())}) :
				LocalizationHelper.getString(TriggerMARCProcessingMessage.class, "descriptionSingleRecord", new Object[]{filename}), 
			scope);
		this.records = records;
		this.thesaurus = thesaurus;
	}
	
	public List<Record> getMarcRecords() { return records; }
	public Thesaurus getThesaurus() { return thesaurus; }
}
