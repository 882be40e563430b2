/*
 * Wraps a collection of terms as one drag-and-drop payload that answers the multi-term flavor with
 * the whole collection and Term's single-term flavor with its first element, so targets that know
 * only single terms still accept it.
 */
package edu.melnerix.eviada.shared.cv.container;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;

/**
 * Transferable implementation for transferring multiple terms.
 */
public class TermGroupTransferable implements Transferable {
    public static DataFlavor MULTITERM_FLAVOR = new DataFlavor(edu.melnerix.eviada.shared.cv.container.Term.class, "Multiple Controlled Vocabulary Terms");
    private Collection<Term> terms;

    public TermGroupTransferable(Collection<Term> terms) {
        // Keeps the caller's collection by reference; later changes to it show in the transfer.
        this.terms = terms;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { MULTITERM_FLAVOR, Term.TERM_FLAVOR };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Reference comparison as in Term, so only these two instances match.
        return (flavor == MULTITERM_FLAVOR) || (flavor == Term.TERM_FLAVOR);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Under TERM_FLAVOR an empty collection makes iterator().next() throw
        // NoSuchElementException.
        if (flavor == MULTITERM_FLAVOR)
            return terms;
        else if (flavor == Term.TERM_FLAVOR)
            return terms.iterator().next();     // single-term flavor yields the first term
        else
            throw new UnsupportedFlavorException(flavor);
    }
}
