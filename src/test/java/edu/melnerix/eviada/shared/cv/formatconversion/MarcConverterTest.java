/*
 * Builds marc4j authority records in memory and checks what MarcConverter takes from them. It
 * covers which subfields of heading and note fields join into a term's name and notes, how 4xx and
 * 5xx fields map to relationship types, and how the leader's character coding scheme decides
 * whether text is converted from MARC-8. The record and field builders are package-private
 * statics.
 */
package edu.melnerix.eviada.shared.cv.formatconversion;

import static org.junit.Assert.assertEquals;

import edu.melnerix.eviada.shared.cv.container.Term;
import edu.melnerix.eviada.shared.cv.container.Term.RelationshipType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.marc4j.marc.DataField;
import org.marc4j.marc.MarcFactory;
import org.marc4j.marc.Record;

/**
 * The tag and subfield rules by which MarcConverter reads an authority record.
 */
public class MarcConverterTest {

	/**
	 * One factory builds every record, field and subfield these tests use.
	 */
	private static final MarcFactory FACTORY = MarcFactory.newInstance();

	/** A record with the given character coding scheme (leader 09) and fields. */
	static Record record(char codingScheme, DataField... fields) {
		// Every record starts from the same leader, and its coding scheme position is then
		// overwritten with the argument.
		Record record = FACTORY.newRecord("00000nz  a2200000n  4500");
		record.getLeader().setCharCodingScheme(codingScheme);
		for (DataField field : fields) {
			record.addVariableField(field);
		}
		return record;
	}

	/** A field with subfield codes and values given in turn. */
	static DataField field(String tag, String... codesAndValues) {
		// Every field gets indicators ' ' and '0'. Arguments are read in code/value pairs, and
		// only the first character of each code is used. An odd count throws
		// ArrayIndexOutOfBoundsException on the last code.
		DataField field = FACTORY.newDataField(tag, ' ', '0');
		for (int i = 0; i < codesAndValues.length; i += 2) {
			field.addSubfield(FACTORY.newSubfield(codesAndValues[i].charAt(0), codesAndValues[i + 1]));
		}
		return field;
	}

	private static List<String> names(Record record, RelationshipType type) {
		// Copies into an ArrayList so assertEquals against List.of compares order and content,
		// whatever collection type the converter returns.
		return new ArrayList<String>(MarcConverter.extractTermNamesForRelationshipType(record, type));
	}

	@Test
	public void nameComesFrom1xxAndNotesFrom670And360And680() {
		Record record = record('a',
				field("100", "a", "Smith, John", "x", "Not a name part", "d", "1900-1980"),
				field("360", "i", "See also", "a", "Writers"),
				field("670", "a", "Who's who", "c", "not a note", "b", "p. 12"),
				field("680", "i", "Use for the person"));

		Term term = MarcConverter.extractTermData(record, new Term());

		// Traced: 100 keeps $a and $d and drops $x, joined with "--". 670 keeps $a and $b but not
		// $c. 360 ($i then $a) and 680 ($i) all feed the scope notes in field order.
		assertEquals("Smith, John--1900-1980", term.name);
		assertEquals("Who's who--p. 12", term.sourceNotes);
		assertEquals("See also--Writers--Use for the person", term.scopeNotes);
	}

	@Test
	public void each4xxFieldIsOneUsedForName() {
		Record record = record('a',
				field("150", "a", "Birds"),
				field("450", "a", "Aves"),
				field("450", "a", "Fowl", "x", "Wild", "5", "DLC"),
				field("410", "5", "DLC"));

		// Each 4xx field gives one name, whatever its tag, with $5 left out. So the 410 holding
		// only $5 still adds an empty string, and the 150 heading is not listed.
		assertEquals(List.of("Aves", "Fowl--Wild", ""), names(record, RelationshipType.UNAUTHORIZED));
	}

	@Test
	public void subfieldWOf5xxChoosesBroaderNarrowerOrRelated() {
		Record record = record('a',
				field("150", "a", "Birds"),
				field("550", "w", "g", "a", "Animals"),
				field("550", "w", "h", "a", "Songbirds", "x", "Europe"),
				field("550", "a", "Ornithology"),
				field("551", "a", "Aviaries"),
				field("550", "w", "a", "a", "Earlier heading"));

		// $w=g gives broader and $w=h gives narrower. A 550 without $w and the 551 both count as
		// related. $w=a appears in none of these lists, and no 5xx makes an authorized name.
		assertEquals(List.of("Animals"), names(record, RelationshipType.BROADER));
		assertEquals(List.of("Songbirds--Europe"), names(record, RelationshipType.NARROWER));
		assertEquals(List.of("Ornithology", "Aviaries"), names(record, RelationshipType.RELATED));
		assertEquals(List.of(), names(record, RelationshipType.AUTHORIZED));
	}

	@Test
	public void recordsNotMarkedUnicodeAreReadAsMarc8() {
		// in MARC-8 the combining acute (E2) stands before its letter
		DataField heading = field("150", "a", "Caf\u00E2e");

		// A blank coding scheme converts the field from MARC-8, which moves the combining mark
		// after its letter. 'a' leaves the text exactly as stored.
		assertEquals("Cafe\u0301", MarcConverter.extractTermData(record(' ', heading), new Term()).name);
		assertEquals("Caf\u00E2e", MarcConverter.extractTermData(record('a', heading), new Term()).name);
	}
}
