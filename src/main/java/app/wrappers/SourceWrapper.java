package app.wrappers;

import app.reactive.Single;
import app.reactive.SingleOnSubscribe;

/**
 * Wrapper for source-based single.
 *
 */
public final class SourceWrapper extends Single {

    /**
     * Subscribe callback for this single, fixed at construction.
     */
    final SingleOnSubscribe source;

    public SourceWrapper(SingleOnSubscribe source) {
        this.source = source;
    }
}
