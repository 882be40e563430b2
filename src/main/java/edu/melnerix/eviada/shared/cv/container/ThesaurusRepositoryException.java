/*
 * Checked exception for repository failures that also carries a flag, fixed at construction,
 * telling whether the failed action was aborted successfully; the three constructors differ only
 * in taking a message, a cause, or both.
 */
package edu.melnerix.eviada.shared.cv.container;

public class ThesaurusRepositoryException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Set in each constructor and only read through wasActionSuccessfullyAborted; no method here
     * changes it afterwards.
     */
    private boolean actionSuccessfullyAborted;

    public ThesaurusRepositoryException(String message,
                                        Throwable cause,
                                        boolean actionSuccessfullyAborted) {
        super(message, cause);
        this.actionSuccessfullyAborted = actionSuccessfullyAborted;
    }

    public ThesaurusRepositoryException(String message,
                                        boolean actionSuccessfullyAborted) {
        super(message);
        this.actionSuccessfullyAborted = actionSuccessfullyAborted;
    }

    public ThesaurusRepositoryException(Throwable cause,
                                        boolean actionSuccessfullyAborted) {
        super(cause);
        this.actionSuccessfullyAborted = actionSuccessfullyAborted;
    }

    public boolean wasActionSuccessfullyAborted() {
        return this.actionSuccessfullyAborted;
    }
}
