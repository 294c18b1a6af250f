/*
 * Package-private Stream base storing the constructor's source for its subclasses here.
 */
package app.result;

import K0.k_2;
import app.reactive.Stream;

abstract class BaseResult extends Stream {

    protected final k_2 source;

    BaseResult(k_2 source) {
        this.source = source;
    }
}
