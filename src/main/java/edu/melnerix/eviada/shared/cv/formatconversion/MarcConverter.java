/*
 * Pulls term text out of MARC records read with marc4j: the heading, source notes and scope notes
 * go into a Term, and used-for, broader, narrower and related names come back as lists. Each
 * public extractor first calls resolveConverter to pick a character converter from the record
 * leader. It then walks every data field and keeps fields whose tag matches one of the pattern
 * constants below. Within those fields it keeps subfields whose one-letter code matches the paired
 * subfield pattern, converts their data and joins the pieces with "--".
 * extractTermNamesForRelationshipType only routes a relationship type to one of the four list
 * extractors. No state is kept between calls beyond the compiled patterns, so the methods can be
 * called in any order.
 */
package edu.melnerix.eviada.shared.cv.formatconversion;

import edu.melnerix.eviada.shared.cv.container.Term;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import org.marc4j.converter.CharConverter;
import org.marc4j.converter.impl.AnselToUnicode;
import org.marc4j.marc.DataField;
import org.marc4j.marc.Record;
import org.marc4j.marc.Subfield;

/**
 * This class is a helper class that extracts term data from records in
 * MARC format.
 */
public class MarcConverter {
  /**
   * Tag patterns are used with matches(), so the whole tag must fit: "100" and "151" match, while
   * "10" or "1000" do not. Subfield patterns are tested against the one subfield code char turned
   * into a one-character string.
   */
  private final static Pattern TERM_NAME_TAG = Pattern.compile("1\\d\\d"); // Matches
                                                                           // 1xx
                                                                           // tags
  private final static Pattern TERM_NAME_VALID_SUBFIELDS = Pattern
      .compile("[abcdgq]");

  private final static Pattern USED_FOR_TERM_TAG = Pattern.compile("4\\d\\d"); // Matches
                                                                               // 4xx
                                                                               // tags
  private final static Pattern USED_FOR_TERM_VALID_SUBFIELDS = Pattern
      .compile("[avwxyz]");

  /**
   * A single pattern selects every 5xx field. The broader, narrower and related extractors tell
   * these fields apart by their w subfield, not by the tag.
   */
  private final static Pattern BROADER_NARROWER_RELATED_TERM_TAG = Pattern
      .compile("5\\d\\d"); // Matches 5xx tags
  /**
   * w is absent from these three sets, so the w marker that chooses the relationship never ends up
   * in a joined name. The used-for set below does include w.
   */
  private final static Pattern BROADER_TERM_VALID_SUBFIELDS = Pattern
      .compile("[avxyz]");
  private final static Pattern NARROWER_TERM_VALID_SUBFIELDS = Pattern
      .compile("[avxyz]");
  private final static Pattern RELATED_TERM_VALID_SUBFIELDS = Pattern
      .compile("[avxyz]");

  private final static Pattern SOURCE_NOTES_TAG = Pattern.compile("670");
  private final static Pattern SOURCE_NOTES_VALID_SUBFIELDS = Pattern
      .compile("[abu]");

  /**
   * A field tagged either 360 or 680 counts as a scope note field.
   */
  private final static Pattern SCOPE_NOTES_TAG = Pattern.compile("(360)|(680)");
  private final static Pattern SCOPE_NOTES_VALID_SUBFIELDS = Pattern
      .compile("[ia]");

  public static CharConverter resolveConverter(Record record) {
    // Pick an appropriate character converter based on the record's Char
    // Coding Scheme
    CharConverter converter;
    if (record.getLeader().getCharCodingScheme() == 'a') {
      // Already Unicode: pass data through unchanged
      converter = new CharConverter() {
        @Override
        public String convert(char[] s) {
          return new String(s);
        }
      };
    } else if (record.getLeader().getCharCodingScheme() == '#') {
      // '#' gets the same pass-through converter as 'a', which only wraps the chars in a String.
      converter = new CharConverter() {
        @Override
        public String convert(char[] s) {
          return new String(s);
        }
      };
    } else {
      // Any leader value other than 'a' or '#' is decoded as ANSEL.
      converter = new AnselToUnicode();
    }
    return converter;
  }
  
  /** Fills in the term's name, source notes and scope notes from the marc record. */
  public static Term extractTermData(Record record, Term term) {
    // The term is changed in place and also returned. A name or note that is already set is
    // extended rather than replaced, so running this twice on the same Term appends the same text
    // again.
    CharConverter cc = resolveConverter(record);

    // Get term name
    for (DataField df : record.getDataFields()) {
      if (TERM_NAME_TAG.matcher(df.getTag()).matches()) {
        for (Subfield sf : df.getSubfields()) {
          if (TERM_NAME_VALID_SUBFIELDS.matcher(String.valueOf(sf.getCode()))
              .matches()) {
            // Example: a 100 field with subfields a "Smith, John" and d "1900-" gives "Smith,
            // John--1900-". trim runs on the whole joined string, so only outer whitespace is
            // dropped; blanks next to "--" stay.
            if (term.name != null) {
              term.name = (term.name + "--" + cc.convert(sf.getData()))
                  .trim();
            } else {
              term.name = cc.convert(sf.getData()).trim();
            }
          }
        }
      }

      // Get term source notes
      if (SOURCE_NOTES_TAG.matcher(df.getTag()).matches()) {
        for (Subfield sf : df.getSubfields()) {
          if (SOURCE_NOTES_VALID_SUBFIELDS
              .matcher(String.valueOf(sf.getCode())).matches()) {
            // Subfields a, b and u of every 670 field are appended in record order, so several 670
            // fields merge into one "--" separated string.
            if (term.sourceNotes != null) {
                term.sourceNotes = (term.sourceNotes + "--" + cc
                        .convert(sf.getData())).trim();
            } else {
                term.sourceNotes = cc.convert(sf.getData()).trim();
            }
          }
        }
      }

      // Get term scope notes
      if (SCOPE_NOTES_TAG.matcher(df.getTag()).matches()) {
        for (Subfield sf : df.getSubfields()) {
          if (SCOPE_NOTES_VALID_SUBFIELDS.matcher(
              String.valueOf(sf.getCode())).matches()) {
            if (term.scopeNotes != null) {
                term.scopeNotes = (term.scopeNotes + "--" + cc
                        .convert(sf.getData())).trim();
            } else {
                term.scopeNotes = cc.convert(sf.getData()).trim();
            }
          }
        }
      }
    }

    return term;
  }

  /**
   * Retrieves all the term names that are unauthorized (used for) from the
   * provided MARC record
   */
  public static Collection<String> extractUsedForTermNames(Record record) {
    CharConverter cc = resolveConverter(record);
    Collection<String> usedForNames = new ArrayList<String>();

    // Each 4xx field adds one entry, in record order. A 4xx field with no a, v, w, x, y or z
    // subfield still adds an empty string.
    for (DataField usedFor : record.getDataFields()) {
      if (USED_FOR_TERM_TAG.matcher(usedFor.getTag()).matches()) {
        StringBuffer sb = new StringBuffer();
        for (Subfield sf : usedFor.getSubfields()) {
          if (USED_FOR_TERM_VALID_SUBFIELDS.matcher(
              String.valueOf(sf.getCode())).matches()) {
            // The separator goes only between pieces, so subfields a then x give "a--x".
            if (sb.length() != 0) {
                sb.append("--");
            }
            sb.append(cc.convert(sf.getData()));
          }
        }
        usedForNames.add(sb.toString().trim());
      }
    }

    return usedForNames;
  }

  public static Collection<String> extractBroaderTermNames(Record record) {
    CharConverter cc = resolveConverter(record);
    Collection<String> broaderTermNames = new ArrayList<String>();

    for (DataField df : record.getDataFields()) {
      if (BROADER_NARROWER_RELATED_TERM_TAG.matcher(df.getTag()).matches()) {
        // Only a w subfield whose data is exactly "g" marks a broader term.
        if ((df.getSubfield('w') != null)
            && df.getSubfield('w').getData().equals("g")) {
          StringBuffer sb = new StringBuffer();
          for (Subfield sf : df.getSubfields()) {
            if (BROADER_TERM_VALID_SUBFIELDS.matcher(
                String.valueOf(sf.getCode())).matches()) {
              if (sb.length() != 0) {
                sb.append("--");
              }
              sb.append(cc.convert(sf.getData()));
            }
          }
          broaderTermNames.add(sb.toString().trim());
        }
      }
    }
    return broaderTermNames;
  }

  public static Collection<String> extractNarrowerTermNames(Record record) {
    CharConverter cc = resolveConverter(record);
    Collection<String> narrowerTermNames = new ArrayList<String>();

    for (DataField df : record.getDataFields()) {
      if (BROADER_NARROWER_RELATED_TERM_TAG.matcher(df.getTag()).matches()) {
        // Only a w of exactly "h" marks a narrower term. 5xx fields whose w holds any other value
        // are returned by none of the three 5xx extractors.
        if ((df.getSubfield('w') != null)
            && df.getSubfield('w').getData().equals("h")) {
          StringBuffer sb = new StringBuffer();
          for (Subfield sf : df.getSubfields()) {
            if (NARROWER_TERM_VALID_SUBFIELDS.matcher(
                String.valueOf(sf.getCode())).matches()) {
              if (sb.length() != 0) {
                sb.append("--");
              }
              sb.append(cc.convert(sf.getData()));
            }
          }
          narrowerTermNames.add(sb.toString().trim());
        }
      }
    }
    return narrowerTermNames;
  }

  public static Collection<String> extractRelatedTermNames(Record record) {
    CharConverter cc = resolveConverter(record);
    Collection<String> relatedTermNames = new ArrayList<String>();

    for (DataField df : record.getDataFields()) {
      if (BROADER_NARROWER_RELATED_TERM_TAG.matcher(df.getTag()).matches()) {
        // Related terms are the 5xx fields that have no w subfield at all.
        if (df.getSubfield('w') == null) {
          StringBuffer sb = new StringBuffer();
          for (Subfield sf : df.getSubfields()) {
            if (RELATED_TERM_VALID_SUBFIELDS.matcher(
                String.valueOf(sf.getCode())).matches()) {
              if (sb.length() != 0) {
                sb.append("--");
              }
              sb.append(cc.convert(sf.getData()));
            }
          }
          relatedTermNames.add(sb.toString().trim());
        }
      }
    }
    return relatedTermNames;
  }

  public static Collection<String> extractTermNamesForRelationshipType(
      Record record, Term.RelationshipType type) {
    // A null type throws NullPointerException at the switch. Any constant not listed here falls
    // through to the empty list.
    switch (type) {
    case BROADER:
      return extractBroaderTermNames(record);
    case NARROWER:
      return extractNarrowerTermNames(record);
    case RELATED:
      return extractRelatedTermNames(record);
    case UNAUTHORIZED:
      return extractUsedForTermNames(record);
    }
    return new ArrayList<String>();
  }
}
