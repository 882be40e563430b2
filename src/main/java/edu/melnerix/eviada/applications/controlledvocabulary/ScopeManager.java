/*
 * Scope bit flags, one bit per constant, combined with bitwise OR into a BitFlagScope; for example
 * TERM_SCOPE_FLAG (0x02) | THESAURUS_SCOPE_FLAG (0x04) gives 0x06.
 */
package edu.melnerix.eviada.applications.controlledvocabulary;

public class ScopeManager {

    public static final int TERM_SCOPE_FLAG = 0x02;
    public static final int THESAURUS_SCOPE_FLAG = 0x04;
    public static final int AUTHORITY_SCOPE_FLAG = 0x08;
    public static final int APPLICATION_SCOPE_FLAG = 0x10;
    public static final int SEARCH_RESULTS_SCOPE_FLAG = 0x20;
    public static final int TERM_DISPLAY_SCOPE_FLAG = 0x40;
    public static final int DATABASE_SCOPE_FLAG = 0x80; 
    public static final int THESAURUS_REPRESENTATION_SCOPE_FLAG = 0x100;
    public static final int CONFIGURATION_SCOPE = 0x200;
    public static final int AUTHORITY_REPRESENTATION_SCOPE_FLAG = 0x400;
    
}
